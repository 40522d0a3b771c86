/*
 * Runtime-retained field marker for a short field. Its bounds default to the full short range,
 * Short.MIN_VALUE to Short.MAX_VALUE, and it also carries an initial value string and a required
 * flag.
 */
package com.selvara.forms.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to describe a short field
 * 
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ShortFieldMarker {

	
	public short maxValue() default Short.MAX_VALUE;
	
	public short minValue() default Short.MIN_VALUE;
	
	public String initialValue() default "";	

	public boolean required() default false;
}
