/*
 * Traces calls to methods or types marked with Spring Cloud's LoadBalanced annotation as Brave
 * scoped spans sent to Zipkin. afterPropertiesSet must run first: it reads the same trace settings
 * from the Environment and either reuses the current Tracing or builds one with its own sender and
 * async reporter, which destroy closes. around names each span from a fixed token, the class and
 * the method. It tags the span with that token, runs the target, and finishes the span on every
 * exit.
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

/**
 * Advice on any thread shares one Tracing; the tag map is kept per thread.
 */
@Aspect
@EnableAspectJAutoProxy
public class LoadBalancedInterceptor implements InitializingBean, DisposableBean {
    /**
     * The enabled flag is only logged; the sample rate is the sampler of a tracer built here.
     */
    private String zipkinAddress;
    private String zipkinSampleRate;
    private Boolean isTraceEnabled;
    private String appName;

    private static final Logger logger = LoggerFactory.getLogger(LoadBalancedInterceptor.class);
    private Map<String,Object> braveContextData = new ConcurrentHashMap<String,Object>();
    Sender sender;
    AsyncReporter asyncReporter;
    Tracing tracing;

    ThreadLocal<Map<String,String>> tagMap = new ThreadLocal<>();
    ThreadLocal<Stack<Span>> spanInfo = SpanCache.spanInfo;

    @Autowired
    private Environment env;

    public void afterPropertiesSet() throws Exception {
        // Unset properties fall back to a local collector, full sampling, tracing flagged off and
        // the service name "default".
        this.zipkinAddress = this.env.getProperty("cloud.trace.url", "http://localhost:9411");
        this.zipkinSampleRate = this.env.getProperty("cloud.trace.probability", "1.0");
        this.isTraceEnabled = this.env.getProperty("cloud.trace.enabled", boolean.class,Boolean.FALSE);
        this.appName = this.env.getProperty("spring.application.name","default");
        logger.info("chain monitor interceptor setting properties.{},{},{},{}",appName,zipkinAddress,zipkinSampleRate,isTraceEnabled);
        // A Tracing already built in this process is reused, and then none of the sender and
        // reporter fields are set.
        tracing = Tracing.current();
        if(tracing==null) {
            logger.info("chain monitor null context!");
            sender = OkHttpSender.create(this.zipkinAddress+"/api/v2/spans");
            asyncReporter = AsyncReporter.builder(sender).closeTimeout(5000,TimeUnit.MILLISECONDS).build(SpanBytesEncoder.JSON_V2);
            // The sample rate must parse as a float between 0 and 1, otherwise building the
            // sampler throws during startup.
            tracing = Tracing.newBuilder().localServiceName(appName).spanReporter(asyncReporter)
                    .propagationFactory(
                            ExtraFieldPropagation.newFactory(B3Propagation.FACTORY, "user-name")
                    )
                    .currentTraceContext(ThreadLocalCurrentTraceContext.create())
                    .sampler(Sampler.create(Float.parseFloat(zipkinSampleRate)))
                    .build();
        }
        logger.info("chain monitor invoking chain monitor collector ");
    }

    public void destroy() throws Exception {
        // Only what was built in afterPropertiesSet is closed; a reused Tracing is left to its owner.
        if(asyncReporter!=null) {
            // Closing the reporter flushes pending spans through the sender, so the sender is
            // closed after it.
            tracing.close();
            asyncReporter.close();
            sender.close();
        }
    }

    /**
     * Matches methods annotated LoadBalanced and every method of a type annotated with it.
     */
    @Pointcut("@annotation(org.springframework.cloud.client.loadbalancer.LoadBalanced) || @within(org.springframework.cloud.client.loadbalancer.LoadBalanced)")
    public void tracedMethod() {
    }

    @Before("tracedMethod()")
    public void before() {
        logger.debug("method start "+this.getClass().getName());
    }


    @After("tracedMethod()")
    public void after() {
        logger.debug("method after");
    }

    public void AfterReturning(){
        logger.debug("method AfterReturning");
    }

    public void AfterThrowing(){
        logger.debug("method AfterThrowing");
    }

    /**
     * No annotation values are read, so the only tag is "LoadBalanced" = "true" and the name is
     * fixed by the target's class and method.
     */
    @Around("tracedMethod()")
    public Object around(ProceedingJoinPoint pjp) throws Throwable{
        ScopedSpan span = null;
        MethodSignature signature = (MethodSignature)pjp.getSignature();
        String methodName = signature.getMethod().getName();
        String className = signature.getDeclaringType().getCanonicalName();
        // Takes the text after the last dot of the canonical name, so "com.acme.RestConfig"
        // becomes "RestConfig".
        String simpleClassName = className.substring(className.lastIndexOf(".")+1);
        String spanName = simpleClassName + "." + methodName;
        String tokenName = "LoadBalanced";
        if(tagMap.get()==null) {
            tagMap.set(new HashMap<String,String>());
        }
        tagMap.get().put(tokenName,"true");
        if(!StringUtils.isEmpty(tokenName)) {
            // The token is a non-empty constant, so a bean method RestConfig.restTemplate is
            // traced as "LoadBalanced.RestConfig.restTemplate".
            spanName = tokenName+"."+spanName;
        }
        // Starting a scoped span makes it current on this thread, so spans started inside the
        // target nest under it.
        span = tracing.tracer().startScopedSpan(spanName);
        if(tagMap.get().size()>0) {
            for (Map.Entry<String,String> entry : tagMap.get().entrySet()) {
                span.tag(entry.getKey(), entry.getValue());
            }
            // Clearing after tagging keeps this thread's map empty for the next call.
            tagMap.get().clear();
        }
        logger.info("chain monitor stack new.{},{},{}",spanName,span.toString(),Thread.currentThread().getId());
        Object result = null;
        try{
            result = pjp.proceed();
        }catch(Throwable throwable) {
            logger.debug("chain monitor  exception");
            // a false Boolean first argument swallows the failure
            if(pjp.getArgs().length>0) {
                if (pjp.getArgs()[0] instanceof Boolean && (Boolean) pjp.getArgs()[0] == false) {
                    // The finally block still runs on this early return, so the span is finished.
                    return null;
                }
            }
            throw throwable;
        }finally{
            logger.info("chain monitor stack finish.{},{}",span.toString(),Thread.currentThread().getId());
            // Finishing in finally closes the scope on every exit path and restores the parent
            // context on this thread.
            span.finish();
        }
        return result;
    }

}
