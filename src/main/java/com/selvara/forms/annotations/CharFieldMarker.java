/*
 * Runtime-retained field marker that gives a character field's length bounds, its initial value as
 * a string and a required flag. The length defaults span 0 to Integer.MAX_VALUE.
 */
package com.selvara.forms.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to describe a character field
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CharFieldMarker {

	public int maxLength() default Integer.MAX_VALUE;
	
	public int minLength() default 0;
	
	public String initialValue() default "";	

	public boolean required() default false;
}
