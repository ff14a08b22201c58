/*
 * Boots the starter with one bean for each kind of traced call, plus a JDK HttpServer on a
 * loopback port that serves as both the Zipkin collector and the Feign client's remote end. The
 * server starts when the class is initialised, before any context exists. The tests feed its URL
 * into cloud.trace.url and echo.url, and every span it receives is decoded into SPANS, which the
 * tests poll.
 */
package com.dalnovex.cloud.traces.app;

import com.dalnovex.cloud.traces.annotations.InvokingChainMonitor;
import com.dalnovex.cloud.traces.annotations.InvokingChainTags;
import com.sun.net.httpserver.HttpServer;

import brave.propagation.ThreadLocalCurrentTraceContext;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Service;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.client.RestTemplate;

import zipkin2.Span;
import zipkin2.codec.SpanBytesDecoder;

/**
 * The application of the tests: it puts each part of the starter to use. A loopback HTTP server
 * plays Zipkin (it keeps the spans posted to /api/v2/spans) and the remote end of the Feign client.
 */
@SpringBootApplication
@EnableCaching
@EnableFeignClients
public class TracesTestApp {

    /**
     * Written by the server's handler thread and read by test threads, hence a copy-on-write list;
     * it is declared before URL so it exists before the server starts.
     */
    public static final List<Span> SPANS = new CopyOnWriteArrayList<>();
    public static final String URL = startServer();

    static String startServer() {
        try {
            // Port 0 lets the system pick a free port, which is read back when building the URL;
            // backlog 0 means the system default.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/api/v2/spans", exchange -> {
                InputStream body = exchange.getRequestBody();
                // Reporters may gzip the body; any other encoding is read as is.
                if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                    body = new GZIPInputStream(body);
                }
                // Decodes a JSON v2 span list; spans are only ever added, never removed.
                SPANS.addAll(SpanBytesDecoder.JSON_V2.decodeList(StreamUtils.copyToByteArray(body)));
                // 202 Accepted with length -1 sends no response body.
                exchange.sendResponseHeaders(202, -1);
                exchange.close();
            });
            server.createContext("/echo", exchange -> {
                // The raw query is echoed, for example q=hi for echo("hi"), so one string shows
                // both the parameter name and its value.
                byte[] answer = exchange.getRequestURI().getQuery().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            });
            server.start();
            // No trailing slash, so paths such as /echo and /api/v2/spans can be appended
            // directly.
            return "http://127.0.0.1:" + server.getAddress().getPort();
        } catch (Exception e) {
            // A failure here fails class initialisation, so nothing that needs URL can run without
            // the server.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The call of this bean method during startup is what the LoadBalanced aspect traces.
     */
    @Bean
    @LoadBalanced
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }

    /**
     * Layer and the tag shared=class apply to each public method that has no monitor of its own.
     */
    @Service
    @InvokingChainMonitor(value = "Layer", tags = @InvokingChainTags(key = "shared", value = "class"))
    public static class LayerService {
        /**
         * An injected proxy, so the call in outer passes through the aspect and yields a child
         * span.
         */
        @Autowired
        InnerService inner;

        /**
         * Overrides the span name and the shared tag, and adds the tag own.
         */
        @InvokingChainMonitor(value = "renamed", tags = {@InvokingChainTags(key = "shared", value = "method"),
                @InvokingChainTags(key = "own", value = "method")})
        public String named() {
            return "named";
        }

        public String plain() {
            return "plain";
        }

        public String outer() {
            return inner.inner();
        }

        /**
         * The body throws for either argument; the test expects true to surface the exception and
         * false to return null.
         */
        public String fail(Boolean rethrow) {
            throw new IllegalStateException("failed");
        }

        /** Whether the span of this call is sampled. */
        public Boolean sampled() {
            // Reads the trace context current on this thread during the call, which the test
            // expects to be the span this class's monitor opened.
            return ThreadLocalCurrentTraceContext.create().get().sampled();
        }
    }

    @Service
    public static class InnerService {
        /**
         * No value and no tags; the test expects the span name
         * InvokingChainMonitor.InnerService.inner.
         */
        @InvokingChainMonitor
        public String inner() {
            return "inner";
        }
    }

    @Service
    public static class CacheService {
        @Cacheable("values")
        public String read(String key) {
            return "read";
        }

        /**
         * #key names the parameter key, so value is stored under that key.
         */
        @CachePut(value = "values", key = "#key")
        public String update(String key, String value) {
            return value;
        }

        @CacheEvict("values")
        public void evict(String key) {
        }

        /**
         * allEntries empties the whole cache; the body throws for either argument, just like
         * LayerService.fail.
         */
        @CacheEvict(value = "values", allEntries = true)
        public void clear(Boolean rethrow) {
            throw new IllegalStateException("failed");
        }
    }

    /**
     * url is resolved from echo.url, which the tests set to the loopback server.
     */
    @FeignClient(name = "echo", url = "${echo.url}")
    public interface EchoClient {
        @GetMapping("/echo")
        String echo(@RequestParam("q") String q);
    }

    @Service
    @InvokingChainMonitor(value = "gravity.node", tags = {@InvokingChainTags(key = "uri", value = "request.getUri"),
            @InvokingChainTags(key = "nodeId", value = "request.getNodeDefinition"),
            @InvokingChainTags(key = "clazz", value = "request.getNodeDefinition"),
            @InvokingChainTags(key = "method", value = "request.getNodeDefinition"),
            @InvokingChainTags(key = "plain", value = "literal")})
    public static class GravityService {
        // The tag expressions start with request, this parameter's name.
        public String run(NodeRequest request) {
            return "ran";
        }
    }

    /**
     * A getter-only holder; getUri and getNodeDefinition are the getters that the tag expressions
     * name.
     */
    public static class NodeRequest {
        private final String uri;
        private final NodeDefinition nodeDefinition;

        public NodeRequest(String uri, NodeDefinition nodeDefinition) {
            this.uri = uri;
            this.nodeDefinition = nodeDefinition;
        }

        public String getUri() {
            return uri;
        }

        public NodeDefinition getNodeDefinition() {
            return nodeDefinition;
        }
    }

    /**
     * getId lives here, so the nodeId tag, expected to be n7, has to come from a getter that
     * NodeDefinition inherits.
     */
    public static class BaseNode {
        private final String id;

        public BaseNode(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    public static class NodeDefinition extends BaseNode {
        private final String className;
        private final String method;

        public NodeDefinition(String id, String className, String method) {
            super(id);
            this.className = className;
            this.method = method;
        }

        public String getClassName() {
            return className;
        }

        public String getMethod() {
            return method;
        }
    }
}
