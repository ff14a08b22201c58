/*
 * Traces every Spring bean method with @Cacheable, on the method or its type, as a Brave span
 * named "Cacheable.<SimpleClass>.<method>" with the tag Cacheable=true. When the bean is created,
 * afterPropertiesSet loads the trace settings from the Environment. It reuses the open Tracing
 * from Tracing.current(), or otherwise builds one that sends JSON v2 spans over OkHttp, and
 * destroy closes only what it built. The around advice creates the span, calls the target and
 * finishes the span in every case. A thrown failure reaches the caller unless the first argument
 * is Boolean false.
 */
package com.dalnovex.cloud.traces.aops;

import brave.ScopedSpan;
import brave.Span;
import brave.Tracing;
import brave.propagation.B3Propagation;
import brave.propagation.ExtraFieldPropagation;
import brave.propagation.ThreadLocalCurrentTraceContext;
import brave.sampler.Sampler;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.core.env.Environment;
import org.springframework.util.StringUtils;

import zipkin2.codec.SpanBytesEncoder;
import zipkin2.reporter.AsyncReporter;
import zipkin2.reporter.Sender;
import zipkin2.reporter.okhttp3.OkHttpSender;

@Aspect
@EnableAspectJAutoProxy
public class CacheableInterceptor implements InitializingBean, DisposableBean {
    private String zipkinAddress;
    private String zipkinSampleRate;
    private Boolean isTraceEnabled;
    private String appName;

    private static final Logger logger = LoggerFactory.getLogger(CacheableInterceptor.class);
    private Map<String, Object> braveContextData = new ConcurrentHashMap();

    Sender sender;
    AsyncReporter asyncReporter;
    Tracing tracing ;
    /**
     * Each thread gets its own map, created on first use and reused afterwards.
     */
    ThreadLocal<Map<String,String>> tagMap = new  ThreadLocal();
    ThreadLocal<Stack<Span>> spanInfo =  SpanCache.spanInfo;

    @Autowired
    private Environment env;

    @Override
    public void afterPropertiesSet() throws Exception {
        //系统自定义的属性
        zipkinAddress = env.getProperty("cloud.trace.url", "http://localhost:9411");
        // Read as text; when a Tracing is built here it must be a float from 0 to 1, or
        // initialization throws.
        zipkinSampleRate = env.getProperty("cloud.trace.probability", "1.0");
        isTraceEnabled = env.getProperty("cloud.trace.enabled", boolean.class, Boolean.FALSE);
        appName = env.getProperty("spring.application.name","default");
        logger.info("chain monitor interceptor setting properties.{},{},{},{}",
                appName,  zipkinAddress, zipkinSampleRate, isTraceEnabled);

        // Brave keeps the last built, still-open Tracing as current, so an existing one is shared
        // and not duplicated.
        tracing = Tracing.current();

        if(tracing == null){
            logger.info("chain monitor null context!");
            sender = OkHttpSender.create(zipkinAddress + "/api/v2/spans");
            // Background reporter; closing it allows up to 5000 ms for queued spans to be sent.
            asyncReporter = AsyncReporter
                    .builder(sender)
                    .closeTimeout(5000, TimeUnit.MILLISECONDS)
                    .build(SpanBytesEncoder.JSON_V2);


            // Trace state is held per thread, and the "user-name" field is propagated next to the
            // B3 headers.
            tracing = Tracing.newBuilder()
                    .localServiceName(appName)
                    .spanReporter(asyncReporter)
                    .propagationFactory(ExtraFieldPropagation.newFactory(B3Propagation.FACTORY,
                            "user-name"
                    ))
                    .currentTraceContext(ThreadLocalCurrentTraceContext.create())
                    .sampler(Sampler.create(Float.parseFloat(zipkinSampleRate)))
                    .build();
        }
        logger.info("chain monitor invoking chain monitor collector ");
    }

    @Override
    public void destroy() throws Exception {
        // Only what was built in afterPropertiesSet is closed; a reused Tracing is left to its owner.
        if (asyncReporter != null) {
            tracing.close();
            // Reporter before sender, so queued spans flush while the sender is still usable.
            asyncReporter.close();
            sender.close();
        }
    }

    @Pointcut(value = "@annotation(org.springframework.cache.annotation.Cacheable) || " +
            "@within(org.springframework.cache.annotation.Cacheable)")
    public void tracedMethod() {
    }

    //前置增强
    @Before(value = "tracedMethod()")
    public void before() {
        logger.debug("method start " + this.getClass().getName());
    }

    //后置增强
    @After(value = "tracedMethod()")
    public void after() {
        logger.debug("method after");
    }

    public void AfterReturning() {
        logger.debug("method AfterReturning");
    }

    public void AfterThrowing() {
        logger.debug("method AfterThrowing");
    }

    @Around(value = "tracedMethod()")
    public Object around(ProceedingJoinPoint pjp) throws Throwable {
        ScopedSpan span = null;
        // 初始化属性

        MethodSignature signature = (MethodSignature) pjp.getSignature();
        String methodName = signature.getMethod().getName();
        String className = signature.getDeclaringType().getCanonicalName();
        // E.g. "com.acme.PriceService" gives "PriceService", and a name with no dot is kept whole.
        String simpleClassName = className.substring(className.lastIndexOf(".") + 1);
        String spanName = simpleClassName + "." + methodName;

        String tokenName = "Cacheable";
        if (tagMap.get() == null) {
            tagMap.set(new HashMap<String, String>());
        }
        tagMap.get().put(tokenName, "true");

        if (!StringUtils.isEmpty(tokenName)) {
            spanName = tokenName + "." + spanName;
        }


        // The span is a child of the span current on this thread and becomes current in its place;
        // it must be finished on this thread.
        span = tracing.tracer().startScopedSpan(spanName);
        if (tagMap.get().size() > 0) {
            for (Map.Entry<String, String> entry : tagMap.get().entrySet()) {
                span.tag(entry.getKey(), entry.getValue());
            }
            // Clearing prevents these tags leaking onto the next span started by this thread.
            tagMap.get().clear();
        }
        logger.info("chain monitor stack new.{},{},{}", spanName, span.toString(), Thread.currentThread().getId());

        Object result = null;
        try {
            result = pjp.proceed();
        } catch (Throwable throwable) {
            logger.debug("chain monitor  exception");
            // 首个参数为 Boolean 时决定是否抛出异常
            Boolean flag = true;
            // Only a non-null Boolean first argument can override the default.
            if (pjp.getArgs().length > 0 && pjp.getArgs()[0] instanceof Boolean) {
                flag = (Boolean) pjp.getArgs()[0];
            }
            // e.g. find(false, id) failing returns null to the caller; without a Boolean first
            // argument the failure is rethrown.
            if (flag) {
                throw throwable;
            }
        } finally {
            logger.info("chain monitor stack finish.{},{}", span.toString(), Thread.currentThread().getId());
            // Finishing in finally closes the scope on every path.
            span.finish();
        }
        return result;
    }

}
