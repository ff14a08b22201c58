package com.dalnovex.cloud.traces.aops;

import brave.Span;

import java.util.Stack;

/**
 * Holds a per-thread span stack shared by the interceptors.
 */
public class SpanCache {
    /**
     * Created lazily per thread; a thread's first get() returns null.
     */
    public static ThreadLocal<Stack<Span>> spanInfo = new ThreadLocal<>();
}
