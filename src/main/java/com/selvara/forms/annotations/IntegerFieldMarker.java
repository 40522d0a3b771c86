/*
 * Runtime-retained field marker for an integer field. Its bounds default to the full int range,
 * Integer.MIN_VALUE to Integer.MAX_VALUE, and it also carries an initial value string and a
 * required flag.
 */
package com.selvara.forms.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to describe an integer field
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface IntegerFieldMarker {

	
	public int maxValue() default Integer.MAX_VALUE;
	
	public int minValue() default Integer.MIN_VALUE;
	
	public String initialValue() default "";	

	public boolean required() default false;
}
