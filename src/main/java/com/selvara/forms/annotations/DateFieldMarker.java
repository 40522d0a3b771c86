/*
 * Runtime-retained field marker for a date field: a format string, an initial value as a string
 * and a required flag.
 */
package com.selvara.forms.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to describe a Date field
 * 
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DateFieldMarker {
	public String format() default "";
	
	public String initialValue() default "";	

	public boolean required() default false;
}
