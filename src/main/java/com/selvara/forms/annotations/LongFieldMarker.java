/*
 * Runtime-retained field marker for a long field. Its bounds default to the full long range,
 * Long.MIN_VALUE to Long.MAX_VALUE, and it also carries an initial value string and a required
 * flag.
 */
package com.selvara.forms.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to describe a long field
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface LongFieldMarker {

	
	public long maxValue() default Long.MAX_VALUE;
	
	public long minValue() default Long.MIN_VALUE;
	
	public String initialValue() default "";	

	public boolean required() default false;
}
