/*
 * Exposes one GET, PUT or DELETE endpoint for each traced path of the starter: the monitored
 * greeting service, the cached price service, a Feign call back to its own /echo, and a gravity
 * node built from request parameters. Each handler only forwards to an injected bean, so the spans
 * come from the beans' aspects.
 */
package com.dalnovex.cloud.traces.example;

import com.dalnovex.cloud.traces.example.Workflow.NodeDefinition;
import com.dalnovex.cloud.traces.example.Workflow.NodeRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.Bean;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * An application that loads the cloud-traces starter and calls each of its traced parts from an
 * HTTP endpoint.
 */
@SpringBootApplication
@EnableCaching
@EnableFeignClients
@RestController
public class ExampleApplication {

    @Autowired
    private GreetingService greetingService;

    @Autowired
    private PriceService priceService;

    @Autowired
    private EchoClient echoClient;

    @Autowired
    private GravityNodeService gravityNodeService;

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * Traced by the LoadBalanced aspect when the context starts.
     */
    @Bean
    @LoadBalanced
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }

    @GetMapping("/hello")
    public String hello(@RequestParam String name) {
        // hello has a method-level monitor while plain relies on the class-level one, so these two
        // endpoints show both naming cases.
        return greetingService.hello(name);
    }

    @GetMapping("/plain")
    public String plain(@RequestParam String name) {
        return greetingService.plain(name);
    }

    @GetMapping("/price")
    public String readPrice(@RequestParam String item) {
        // The first read of an item misses and gets a time-based price; later reads return the
        // cached one until a PUT or DELETE changes it.
        return priceService.read(item);
    }

    @PutMapping("/price")
    public String updatePrice(@RequestParam String item, @RequestParam String price) {
        // Replaces the cached price; for example, PUT ?item=tea&price=3 stores and returns tea at
        // 3.
        return priceService.update(item, price);
    }

    @DeleteMapping("/price")
    public String evictPrice(@RequestParam String item) {
        // Evicts only this item's entry; the next GET makes up a new price.
        priceService.evict(item);
        return "evicted " + item;
    }

    /**
     * The remote end that the Feign client calls.
     */
    @GetMapping("/echo")
    public String echo(@RequestParam String text) {
        return "echo " + text;
    }

    @GetMapping("/feign")
    public String feign(@RequestParam String text) {
        // Goes out through Feign to /echo of this same server, so /feign?text=x answers echo x.
        return echoClient.echo(text);
    }

    @GetMapping("/node")
    public String node(@RequestParam String uri, @RequestParam String id, @RequestParam String className,
                       @RequestParam String method) {
        // All four parameters are required; they fill the request whose getters the gravity node's
        // tags read.
        return gravityNodeService.execute(new NodeRequest(uri, new NodeDefinition(id, className, method)));
    }
}
