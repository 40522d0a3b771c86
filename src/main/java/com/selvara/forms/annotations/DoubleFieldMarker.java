/*
 * Runtime-retained field marker for a double field. Its bounds default to -Double.MAX_VALUE and
 * Double.MAX_VALUE, the full finite range, and it also carries an initial value string and a
 * required flag.
 */
package com.selvara.forms.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to describe a double field
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DoubleFieldMarker {

	
	public double maxValue() default Double.MAX_VALUE;
	
	public double minValue() default -Double.MAX_VALUE;
	
	public String initialValue() default "";	

	public boolean required() default false;
}
