/*
 * One tag entry: a key and a value, both required strings.
 */
package com.dalnovex.cloud.traces.annotations;

public @interface InvokingChainTags {

    String key();
    String value();
}
