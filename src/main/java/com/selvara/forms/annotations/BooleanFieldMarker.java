/*
 * Runtime-retained field marker that carries a boolean field's initial value as a string and a
 * required flag, both readable through reflection.
 */
package com.selvara.forms.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to describe a boolean field
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface BooleanFieldMarker {

	
	public String initialValue() default "";	

	public boolean required() default false;
}
