/*
 * Runtime-retained annotation for types and methods that carries an optional string value and any
 * number of key/value tag pairs, which reflection can read.
 */
package com.dalnovex.cloud.traces.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** chain invoking trace
 */
@Documented
@Retention(value=RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface InvokingChainMonitor {

    // Set to an empty string when the annotation omits it.
    String value() default "";

    /**
     * tags as key/value pairs
     * @return the tags
     */
    InvokingChainTags[] tags() default {};
}
