/*
 * Runs a gravity node under the layer gravity.node, whose tags are expressions read from the
 * NodeRequest argument. It returns the node's class and method, for example executed
 * Orders.submit.
 */
package com.dalnovex.cloud.traces.example;

import com.dalnovex.cloud.traces.annotations.InvokingChainMonitor;
import com.dalnovex.cloud.traces.annotations.InvokingChainTags;
import com.dalnovex.cloud.traces.example.Workflow.NodeRequest;

import org.springframework.stereotype.Service;

/**
 * A gravity node: its span and tags are read from the request argument.
 */
@Service
@InvokingChainMonitor(value = "gravity.node", tags = {
        @InvokingChainTags(key = "uri", value = "request.getUri"),
        @InvokingChainTags(key = "nodeId", value = "request.getNodeDefinition"),
        @InvokingChainTags(key = "clazz", value = "request.getNodeDefinition"),
        @InvokingChainTags(key = "method", value = "request.getNodeDefinition")})
public class GravityNodeService {

    public String execute(NodeRequest request) {
        // Needs a non-null node definition, since both getters are called on it.
        return "executed " + request.getNodeDefinition().getClassName() + "." + request.getNodeDefinition().getMethod();
    }
}
