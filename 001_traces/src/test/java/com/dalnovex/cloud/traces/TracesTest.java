/*
 * Starts the test application once and checks, through the spans its loopback server collects,
 * that the starter registers its aspects, rewrites the Sleuth and Zipkin properties from
 * cloud.trace settings, and names, tags and nests spans for monitored, cache, Feign and
 * load-balanced calls. Each test drives beans of the shared context, then polls the collected
 * spans by name, since a span may reach the server after the call returns. Some tests start a
 * second context with other arguments and close it in try-with-resources. Tracing.current() is
 * cleared before the shared start and before such a second start, so the aspects of that context
 * build a tracer from its own settings.
 */
package com.dalnovex.cloud.traces;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import brave.Tracing;
import brave.sampler.Sampler;

import com.dalnovex.cloud.traces.aops.CacheEvictInterceptor;
import com.dalnovex.cloud.traces.aops.CachePutInterceptor;
import com.dalnovex.cloud.traces.aops.CacheableInterceptor;
import com.dalnovex.cloud.traces.aops.FeignInterceptor;
import com.dalnovex.cloud.traces.aops.InvokingChainMonitorInterceptor;
import com.dalnovex.cloud.traces.aops.LoadBalancedInterceptor;
import com.dalnovex.cloud.traces.app.TracesTestApp;
import com.dalnovex.cloud.traces.app.TracesTestApp.CacheService;
import com.dalnovex.cloud.traces.app.TracesTestApp.EchoClient;
import com.dalnovex.cloud.traces.app.TracesTestApp.GravityService;
import com.dalnovex.cloud.traces.app.TracesTestApp.LayerService;
import com.dalnovex.cloud.traces.app.TracesTestApp.NodeDefinition;
import com.dalnovex.cloud.traces.app.TracesTestApp.NodeRequest;
import com.dalnovex.cloud.traces.sleuth.modifiers.SleuthBeanCapture;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.sleuth.sampler.SamplerProperties;
import org.springframework.cloud.sleuth.zipkin2.ZipkinProperties;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;

import zipkin2.Span;

/**
 * Each job of the starter, through an application that loads it from spring.factories. Spans are
 * read as Zipkin would get them: posted to the loopback server of {@link TracesTestApp}.
 */
class TracesTest {

    /**
     * The seven bean types the starter contributes; the autoconfiguration test expects each
     * exactly once in an enabled context and none when cloud.trace.enabled is false.
     */
    static final List<Class<?>> STARTER_BEANS = Arrays.asList(InvokingChainMonitorInterceptor.class,
            FeignInterceptor.class, LoadBalancedInterceptor.class, CacheableInterceptor.class,
            CachePutInterceptor.class, CacheEvictInterceptor.class, SleuthBeanCapture.class);

    /**
     * Shared by every test. Spans from earlier tests stay in TracesTestApp.SPANS, so lookups match
     * by name and take the first hit rather than counting all spans.
     */
    static ConfigurableApplicationContext context;

    static ConfigurableApplicationContext start(String... args) {
        // echo.url goes in as a default property, so the Feign client of TracesTestApp targets the
        // loopback /echo; the arguments are parsed as command-line properties and win over the
        // defaults.
        return new SpringApplicationBuilder(TracesTestApp.class).properties("echo.url=" + TracesTestApp.URL).run(args);
    }

    /** Tracing.current() is process-wide: none may be left, so that the first aspect builds its own. */
    static void closeEveryTracing() {
        // Closes whatever current() returns until it returns null, in case more than one instance
        // is open.
        while (Tracing.current() != null) {
            Tracing.current().close();
        }
    }

    @BeforeAll
    static void startApplication() {
        // Without this, a Tracing left open by another context in the same JVM would be used by
        // the aspects instead of one built from these properties.
        closeEveryTracing();
        // The name traces-test becomes the local service name that
        // aspectWithoutTracingReportsToCloudTraceUrl checks; spring.zipkin.base-url is given a
        // different port so that cloudTracePropertiesOverrideSleuthProperties can see
        // cloud.trace.url win.
        context = start("--spring.application.name=traces-test", "--cloud.trace.url=" + TracesTestApp.URL,
                "--spring.zipkin.base-url=http://localhost:19411");
    }

    @AfterAll
    static void stopApplication() {
        // Only the context stops here; the loopback server started by TracesTestApp keeps running
        // for the rest of the JVM.
        context.close();
    }

    /** Waits until Zipkin has got the given number of spans of that name, and returns them. */
    static List<Span> spans(String name, int count) throws InterruptedException {
        List<Span> found = null;
        // Up to 100 polls 100 ms apart, about ten seconds in all, and a name matches regardless of
        // case. For example, spans("Layer.LayerService.fail", 2) returns as soon as two such spans
        // are in, and the list may hold more than count.
        for (int i = 0; i < 100; i++) {
            found = TracesTestApp.SPANS.stream().filter(s -> name.equalsIgnoreCase(s.name())).collect(Collectors.toList());
            if (found.size() >= count) {
                return found;
            }
            Thread.sleep(100);
        }
        // found holds the last poll's matches, so the message shows how many came in against all
        // spans received.
        throw new AssertionError(count + " spans " + name + " expected, got " + found + " of " + TracesTestApp.SPANS);
    }

    static Span span(String name) throws InterruptedException {
        // Takes the first match, so a name that several tests produce still resolves.
        return spans(name, 1).get(0);
    }

    @Test
    void autoConfigurationRegistersTheAspectsUnlessDisabled() {
        for (Class<?> type : STARTER_BEANS) {
            assertThat(context.getBeanNamesForType(type)).hasSize(1);
        }
        // A second, independent context; try-with-resources closes it before the test ends so its
        // beans do not linger beside the shared ones.
        try (ConfigurableApplicationContext disabled = start("--cloud.trace.enabled=false")) {
            for (Class<?> type : STARTER_BEANS) {
                assertThat(disabled.getBeanNamesForType(type)).isEmpty();
            }
            // With tracing off, the starter is expected to switch Zipkin and Sleuth off too, not
            // only drop its aspects.
            assertThat(disabled.getEnvironment().getProperty("spring.zipkin.enabled")).isEqualTo("false");
            assertThat(disabled.getEnvironment().getProperty("spring.sleuth.enabled")).isEqualTo("false");
        }
    }

    @Test
    void cloudTracePropertiesOverrideSleuthProperties() {
        Environment env = context.getEnvironment();
        // cloud.trace.url replaced the spring.zipkin.base-url passed as an argument, and both
        // enable flags come out true although neither was given.
        assertThat(env.getProperty("spring.zipkin.base-url")).isEqualTo(TracesTestApp.URL);
        assertThat(env.getProperty("spring.zipkin.enabled")).isEqualTo("true");
        assertThat(env.getProperty("spring.sleuth.enabled")).isEqualTo("true");
    }

    @Test
    void samplerAndZipkinSettingsComeFromCloudTrace() {
        // the application of startApplication leaves cloud.trace.enabled out
        assertThat(context.getBean(SamplerProperties.class).getProbability()).isEqualTo(1.0f);
        // The second context must build fresh tracers; with the shared context's Tracing still
        // current, its aspects would not pick up probability 0.
        closeEveryTracing();
        try (ConfigurableApplicationContext never = start("--cloud.trace.enabled=true", "--cloud.trace.probability=0",
                "--cloud.trace.url=http://localhost:19411", "--spring.zipkin.service.name=orders")) {
            // cloud.trace.probability=0 reaches Sleuth's sampler, so trace id 42 is not sampled.
            assertThat(never.getBean(SamplerProperties.class).getProbability()).isEqualTo(0f);
            assertThat(never.getBean(Sampler.class).isSampled(42L)).isFalse();
            // cloud.trace.url becomes the Zipkin base URL, while spring.zipkin.service.name is
            // kept as given.
            assertThat(never.getBean(ZipkinProperties.class).getBaseUrl()).isEqualTo("http://localhost:19411");
            assertThat(never.getBean(ZipkinProperties.class).getService().getName()).isEqualTo("orders");
            // the aspects built their own tracer, with the same probability
            assertThat(never.getBean(LayerService.class).sampled()).isFalse();
        }
    }

    @Test
    void monitoredMethodsAreTracedWithLayerNameAndTags() throws Exception {
        LayerService service = context.getBean(LayerService.class);
        service.named();
        service.plain();
        // A method-level monitor names the span with the class-level layer plus its own value,
        // Layer.renamed, and its shared tag replaces the class's value.
        Span named = span("Layer.renamed");
        assertThat(named.tags()).containsEntry("InvokingChainMonitor", "true")
                .containsEntry("shared", "method").containsEntry("own", "method");
        // Without a method-level monitor the name is layer, simple class name and method,
        // Layer.LayerService.plain, and only the class tags apply.
        Span plain = span("Layer.LayerService.plain");
        assertThat(plain.tags()).containsEntry("shared", "class").doesNotContainKey("own");
    }

    @Test
    void gravityNodeTagsAreReadFromTheArgument() throws Exception {
        // All three of nodeId, clazz and method use the expression request.getNodeDefinition, yet
        // are expected to yield the id, class name and method. The value literal names no argument
        // and is expected to stay as text.
        context.getBean(GravityService.class).run(new NodeRequest("/orders", new NodeDefinition("n7", "Orders", "submit")));
        // The span name joins the layer with the node's class name and method: gravity.node,
        // Orders, submit.
        assertThat(span("gravity.node.Orders.submit").tags()).containsEntry("uri", "/orders")
                .containsEntry("nodeId", "n7").containsEntry("clazz", "Orders").containsEntry("method", "submit")
                .containsEntry("plain", "literal").containsEntry("GravityNode", "true");
    }

    @Test
    void cacheAnnotatedMethodsAreTraced() throws Exception {
        CacheService cache = context.getBean(CacheService.class);
        // Plain cache annotations with no monitor are traced by the three cache aspects, each span
        // named from the annotation, the simple class name and the method.
        cache.read("k");
        cache.update("k", "v");
        cache.evict("k");
        assertThat(span("Cacheable.CacheService.read").tags()).containsEntry("Cacheable", "true");
        assertThat(span("CachePut.CacheService.update").tags()).containsEntry("CachePut", "true");
        assertThat(span("CacheEvict.CacheService.evict").tags()).containsEntry("CacheEvict", "true");
    }

    @Test
    void feignCallIsTheParentOfTheRemoteCall() throws Exception {
        // The loopback /echo answers with the raw query, so echo("hi") returns q=hi.
        assertThat(context.getBean(EchoClient.class).echo("hi")).isEqualTo("q=hi");
        Span feign = span("FeignClient.EchoClient.echo");
        assertThat(feign.tags()).containsEntry("FeignClient", "true");
        // GET is the HTTP client span of the Feign call; its parent id equals the Feign span's id,
        // so the aspect's span was current when the request went out.
        Span remote = span("GET");
        assertThat(remote.kind()).isEqualTo(Span.Kind.CLIENT);
        assertThat(remote.parentId()).isEqualTo(feign.id());
    }

    @Test
    void loadBalancedBeanMethodIsTracedAtStart() throws Exception {
        // The restTemplate bean method runs while the context starts, so its span is reported
        // before any test runs.
        assertThat(span("LoadBalanced.TracesTestApp.restTemplate").tags()).containsEntry("LoadBalanced", "true");
    }

    /**
     * localServiceName comes from the spring.application.name that startApplication passed.
     */
    @Test
    void aspectWithoutTracingReportsToCloudTraceUrl() throws Exception {
        // startApplication closed every Tracing, so the first aspect built its own
        assertThat(span("LoadBalanced.TracesTestApp.restTemplate").localServiceName()).isEqualTo("traces-test");
    }

    @Test
    void spansFinishOnFailureAndNestAsChildren() throws Exception {
        LayerService service = context.getBean(LayerService.class);
        // The body of fail throws for either argument. The assertions expect true to rethrow and
        // false to return null, with each call still reporting a finished span, hence the wait for
        // two.
        assertThatThrownBy(() -> service.fail(true)).hasMessage("failed");
        assertThat(service.fail(false)).isNull();
        assertThat(spans("Layer.LayerService.fail", 2)).hasSize(2);
        CacheService cache = context.getBean(CacheService.class);
        // Same rule, checked for the CacheEvict aspect.
        assertThatThrownBy(() -> cache.clear(true)).hasMessage("failed");
        cache.clear(false);
        assertThat(spans("CacheEvict.CacheService.clear", 2)).hasSize(2);
        // outer calls inner through the injected InnerService proxy, so the inner span opens while
        // the outer one is current and becomes its child.
        service.outer();
        Span outer = span("Layer.LayerService.outer");
        assertThat(span("InvokingChainMonitor.InnerService.inner").parentId()).isEqualTo(outer.id());
    }
}
