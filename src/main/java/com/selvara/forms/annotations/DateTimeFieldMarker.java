/*
 * Runtime-retained field marker for a date-time field: a format string, a timezone that defaults
 * to "UTC", an initial value as a string and a required flag.
 */
package com.selvara.forms.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to describe a date-time field
 * 
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DateTimeFieldMarker {
	public String format() default "";
	
	public String timezone() default "UTC";
	
	public String initialValue() default "";	

	public boolean required() default false;
}
