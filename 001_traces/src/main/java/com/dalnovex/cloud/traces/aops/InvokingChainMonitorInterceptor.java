/*
 * Wraps each method matched by the InvokingChainMonitor annotation, placed on the method or on its
 * declaring type, in a Brave scoped span that is reported to Zipkin. afterPropertiesSet must run
 * first. It reads the trace settings from the Spring Environment and either reuses the process's
 * current Tracing or builds one with its own HTTP sender and async reporter, which destroy later
 * closes. For each call, around derives a span name and a per-thread tag map from the class-level
 * and then the method-level annotation. For gravity nodes it also fills tags by reflection on the
 * call's arguments, then starts and tags the span, runs the target, and finishes the span whatever
 * the outcome.
 */
package com.dalnovex.cloud.traces.aops;

import brave.ScopedSpan;
import brave.Span;
import brave.Tracing;
import brave.propagation.B3Propagation;
import brave.propagation.ExtraFieldPropagation;
import brave.propagation.ThreadLocalCurrentTraceContext;
import brave.sampler.Sampler;

import com.dalnovex.cloud.traces.annotations.InvokingChainMonitor;
import com.dalnovex.cloud.traces.annotations.InvokingChainTags;

import java.lang.reflect.Method;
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
 * Advice on any thread shares this instance's Tracing; only the tag map is kept per thread, so
 * concurrent calls don't mix their tags.
 */
@Aspect
@EnableAspectJAutoProxy
public class InvokingChainMonitorInterceptor implements InitializingBean, DisposableBean {

    /**
     * The enabled flag is only logged; the sample rate is the sampler of a tracer built here.
     */
    private String zipkinAddress;
    private String zipkinSampleRate;
    private Boolean isTraceEnabled;
    private String appName;

    private static final Logger logger = LoggerFactory.getLogger(InvokingChainMonitorInterceptor.class);
    private Map<String,Object> braveContextData = new ConcurrentHashMap<String,Object>();
    Sender sender;
    AsyncReporter asyncReporter;
    Tracing tracing;

    /**
     * Per-thread scratch map of tag key to value, built up before the span exists and emptied once
     * its entries are copied onto the span.
     */
    ThreadLocal<Map<String,String>> tagMap = new ThreadLocal<>();
    ThreadLocal<Stack<Span>> spanInfo = SpanCache.spanInfo;

    @Autowired
    private Environment env;

    public void afterPropertiesSet() throws Exception {
        // Defaults apply when a property is absent: a local collector on port 9411, sampling of
        // every trace, tracing flagged off, and service name "default".
        this.zipkinAddress = this.env.getProperty("cloud.trace.url", "http://localhost:9411");
        this.zipkinSampleRate = this.env.getProperty("cloud.trace.probability", "1.0");
        this.isTraceEnabled = this.env.getProperty("cloud.trace.enabled", boolean.class,Boolean.FALSE);
        this.appName = this.env.getProperty("spring.application.name","default");
        logger.info("chain monitor interceptor setting properties.{},{},{},{}",appName,zipkinAddress,zipkinSampleRate,isTraceEnabled);
        // Tracing.current() returns a Tracing already built in this process, if any, so every
        // reporter and sender field stays null when one is reused.
        tracing = Tracing.current();
        if(tracing==null) {
            logger.info("chain monitor null context!");
            sender = OkHttpSender.create(this.zipkinAddress+"/api/v2/spans");
            // Spans are queued and sent in batches as JSON v2 off the calling thread; on close the
            // reporter waits up to 5 seconds to flush what is pending.
            asyncReporter = AsyncReporter.builder(sender).closeTimeout(5000,TimeUnit.MILLISECONDS).build(SpanBytesEncoder.JSON_V2);
            // B3 headers carry the trace ids plus the extra "user-name" field, and the sampler
            // keeps roughly that fraction of traces, so "0.25" keeps about one in four; a
            // non-numeric value or one outside 0 to 1 throws and fails bean startup.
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
            // The tracer is closed first, then the reporter, which flushes through the sender, so
            // the sender has to be closed last.
            tracing.close();
            asyncReporter.close();
            sender.close();
        }
    }

    /**
     * Matches methods carrying the annotation, and every method of a type carrying it.
     */
    @Pointcut("@annotation(com.dalnovex.cloud.traces.annotations.InvokingChainMonitor) || @within(com.dalnovex.cloud.traces.annotations.InvokingChainMonitor)")
    public void tracedMethod() {
    }

    @Before("tracedMethod()")
    public void before() {
        logger.debug("chain monitor method start "+this.getClass().getName());
    }


    @After("tracedMethod()")
    public void after() {
        logger.debug("chain monitor method after");
    }

    public void AfterReturning(){
        logger.debug("chain monitor method AfterReturning");
    }

    public void AfterThrowing(){
        logger.debug("chain monitor method AfterThrowing");
    }

    /**
     * Span name starts as simple class name plus method name, is replaced by a non-empty
     * method-level annotation value or gravity tags, and is finally prefixed by the token name. On
     * an exception the span is still finished, and the exception is rethrown unless the first
     * argument is Boolean false.
     */
    @Around("tracedMethod()")
    public Object around(ProceedingJoinPoint pjp) throws Throwable{
        ScopedSpan span = null;
        MethodSignature signature = (MethodSignature)pjp.getSignature();
        String methodName = signature.getMethod().getName();
        String className = signature.getDeclaringType().getCanonicalName();
        // For "com.acme.OrderService" the text after the last dot is "OrderService"; a name with
        // no dot gives lastIndexOf -1 and is kept whole.
        String simpleClassName = className.substring(className.lastIndexOf(".")+1);
        String spanName = simpleClassName + "." + methodName;
        // Serves both as the tag key below and as the span name prefix, unless a class-level
        // annotation value replaces it.
        String tokenName = "InvokingChainMonitor";
        boolean isGravity = false;
        String gravityMethod = null;
        String gravityUrl = null;
        String gravityId = null;
        // The map is per thread and kept across calls. It is cleared here too, so tags that an
        // earlier call left when it failed before tagging do not reach this span.
        if(tagMap.get()==null) {
            tagMap.set(new HashMap<String,String>());
        }
        tagMap.get().clear();
        logger.debug("chain monitor around..");
        // Added before the annotation tags, so an annotation tag using the same key overwrites
        // this "true".
        tagMap.get().put(tokenName,"true");
        // Only the annotation on the declaring type is read here; a non-empty value becomes the
        // token name, and a value of "gravity.node" (any case) turns on the gravity branch.
        InvokingChainMonitor cm = (InvokingChainMonitor)signature.getDeclaringType().getAnnotation(InvokingChainMonitor.class);
        if(cm != null) {
            logger.debug("chain monitor: get class:{},{}",spanName,cm.value());
            if(!StringUtils.isEmpty(cm.value())) {
                tokenName = cm.value();//展示层名称
                if(tokenName.equalsIgnoreCase("gravity.node")){
                    isGravity = true;
                }
            }
            if(cm.tags()!=null&&cm.tags().length>0) {
                for(InvokingChainTags tags :cm.tags()) {
                    logger.debug("chain monitor: class tags {}:{}",tags.key(),tags.value());
                    tagMap.get().put(tags.key(),tags.value());
                }
            }
        }
        // Read after the class annotation, so its tags overwrite class tags with the same key, and
        // its non-empty value replaces the span name.
        cm = signature.getMethod().getAnnotation(InvokingChainMonitor.class);
        if(cm != null) {
            logger.debug("chain monitor: get mothod:{},{}",spanName,cm.value());
            if(!StringUtils.isEmpty(cm.value())) {
                spanName = cm.value();
            }
            if(cm.tags()!=null&&cm.tags().length>0) {
                for(InvokingChainTags tags :cm.tags()) {
                    logger.debug("chain monitor: method tags {}:{}",tags.key(),tags.value());
                    tagMap.get().put(tags.key(),tags.value());
                }
            }
        }
        if(isGravity==true){
            Object[] pjpArgs = pjp.getArgs();
            String[] paramNames = signature.getParameterNames();
            // Pairs each parameter name with the argument at the same index, so a tag value such
            // as "request.getUri" can find the argument named "request".
            Map keyToObj = new HashMap<String, Object>();
            if(paramNames.length > 0){
                for(int i=0; i<paramNames.length; i++){
                    keyToObj.put(paramNames[i], pjpArgs[i]);
                }
            }
            if(tagMap.get().size()>0){
                // Each put below reuses a key already in the map, which only replaces the value,
                // so this iteration over the same map is not disturbed.
                for(Map.Entry<String,String> entry : tagMap.get().entrySet()){
                    String strKey = entry.getKey();
                    String strValAll = entry.getValue();
                    if(strValAll.contains(".")){
                        logger.debug("get val:{}----", strValAll);
                        // For "request.getUri", strValPre is "request". The getter after the dot
                        // is not read: the tag key decides which getter is called.
                        String strValPre = strValAll.split("\\.")[0];
                        if(strValPre != null && keyToObj.get(strValPre) != null){
                            if(strKey.equalsIgnoreCase("uri")){
                                // getDeclaredMethod sees only methods declared on the argument's
                                // own runtime class, not inherited ones; a missing method throws
                                // before any span is started.
                                Method uriMethod = keyToObj.get(strValPre).getClass().getDeclaredMethod("getUri");
                                String uri = (String) uriMethod.invoke(keyToObj.get(strValPre));
                                tagMap.get().put(strKey,uri);
                            } else if(strKey.equalsIgnoreCase("nodeId")){
                                Method interNodeMethod = keyToObj.get(strValPre).getClass().getDeclaredMethod("getNodeDefinition");
                                Object interNode = interNodeMethod.invoke(keyToObj.get(strValPre));

                                // The id getter is looked up one level up, on the superclass of
                                // the node definition's runtime class.
                                Method nodeIdMethod = interNode.getClass().getSuperclass().getDeclaredMethod("getId");
                                String nodeId = (String) nodeIdMethod.invoke(interNode);
                                tagMap.get().put(strKey, nodeId);
                            } else if(strKey.equalsIgnoreCase("clazz")){
                                Method interNodeMethod = keyToObj.get(strValPre).getClass().getDeclaredMethod("getNodeDefinition");
                                Object interNode = interNodeMethod.invoke(keyToObj.get(strValPre));

                                Method clazzMethod = interNode.getClass().getDeclaredMethod("getClassName");
                                String clazzName = (String) clazzMethod.invoke(interNode);
                                tagMap.get().put(strKey, clazzName);
                                // The clazz and method tags also replace the class and method
                                // parts of the span name rebuilt below.
                                simpleClassName = clazzName;
                            } else if(strKey.equalsIgnoreCase("method")){
                                Method interNodeMethod = keyToObj.get(strValPre).getClass().getDeclaredMethod("getNodeDefinition");
                                Object interNode = interNodeMethod.invoke(keyToObj.get(strValPre));

                                Method methodMethod = interNode.getClass().getDeclaredMethod("getMethod");
                                String curmethodName = (String) methodMethod.invoke(interNode);
                                tagMap.get().put(strKey, curmethodName);
                                methodName = curmethodName;
                            }
                        }
                    }
                }
            }
            // With tags clazz "PayNode" and method "run", the span name becomes "PayNode.run", and
            // the prefix below makes it "gravity.node.PayNode.run".
            spanName = simpleClassName + "." + methodName;
            tagMap.get().put("GravityNode", "true");
        }
        if(!StringUtils.isEmpty(tokenName)) {
            // With no annotation values, OrderService.submit is traced as
            // "InvokingChainMonitor.OrderService.submit".
            spanName = tokenName+"."+spanName;
        }
        // A scoped span becomes the current trace context on this thread, so traced calls made
        // inside the target become its children.
        span = tracing.tracer().startScopedSpan(spanName);
        if(tagMap.get().size()>0) {
            for (Map.Entry<String,String> entry : tagMap.get().entrySet()) {
                span.tag(entry.getKey(), entry.getValue());
            }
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
                    // Returning here still runs the finally block, so the span is finished even
                    // when the failure is swallowed.
                    return null;
                }
            }
            throw throwable;
        }finally{
            logger.info("chain monitor stack finish.{},{}",span.toString(),Thread.currentThread().getId());
            // Ending the span in finally closes its scope, which restores the parent context on
            // this thread on every exit path.
            span.finish();
        }
        return result;
    }

}
