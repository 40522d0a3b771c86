package com.selvara.orm.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation BooleanField used
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BooleanFieldMarker {

    /**
     * Receiver class values
     * @return Class
     */
    Class<?> receiverClass() default Boolean.class;

    /**
     * Whether to create a SQL index to speed up requests.
     */
    boolean dbIndex() default false;

    /**
     * Is primary key
     * @return boolean
     */
    boolean primaryKey() default false;

    /**
     * True if the field is allowed to be NULL in the database.
     */
    boolean nullable() default false;

    /**
     * True if a form field is allowed to be left blank.
     */
    boolean blank() default false;

    /**
     * True to add a unique constraint on this field
     */
    boolean unique() default false;
}
