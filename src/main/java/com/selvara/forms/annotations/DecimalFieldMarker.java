/*
 * Runtime-retained field marker for a decimal field. Unlike the other numeric markers, its bounds
 * and initial value are strings, and all are empty by default.
 */
package com.selvara.forms.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to describe a decimal field
 * 
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DecimalFieldMarker {

	
	public String maxValue() default "";
	
	public String minValue() default "";
	
	public String initialValue() default "";	

	public boolean required() default false;
}
