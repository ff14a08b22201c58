package com.dalnovex.cloud.traces.example;

import com.dalnovex.cloud.traces.annotations.InvokingChainMonitor;
import com.dalnovex.cloud.traces.annotations.InvokingChainTags;

import org.springframework.stereotype.Service;

/**
 * Every method is traced under the layer "Service"; hello names its own span and adds a tag.
 */
@Service
@InvokingChainMonitor(value = "Service", tags = @InvokingChainTags(key = "layer", value = "service"))
public class GreetingService {

    /**
     * Replaces the span name after the layer, giving "Service.hello", and adds a greeting tag.
     */
    @InvokingChainMonitor(value = "hello", tags = @InvokingChainTags(key = "greeting", value = "hello"))
    public String hello(String name) {
        return "hello " + name;
    }

    public String plain(String name) {
        return "plain " + name;
    }
}
