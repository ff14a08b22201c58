/*
 * A Feign client that calls /echo on this same application, on whatever port server.port resolves
 * to.
 */
package com.dalnovex.cloud.traces.example;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Calls the example's own /echo endpoint.
 */
@FeignClient(name = "echo", url = "http://localhost:${server.port}")
public interface EchoClient {

    @GetMapping("/echo")
    String echo(@RequestParam("text") String text);
}
