/*
 * Registers a SleuthBeanCapture bean-factory post-processor and six interceptor beans for the
 * tracing module. The whole class applies only when cloud.trace.enabled is true or unset, and
 * Spring Boot processes it before Sleuth's TraceAutoConfiguration. Each bean is guarded by
 * @ConditionalOnMissingBean, so an application that defines its own bean of the same type keeps
 * that bean and skips the default.
 */
package com.dalnovex.cloud.traces.configs;

import com.dalnovex.cloud.traces.aops.CacheEvictInterceptor;
import com.dalnovex.cloud.traces.aops.CachePutInterceptor;
import com.dalnovex.cloud.traces.aops.CacheableInterceptor;
import com.dalnovex.cloud.traces.aops.FeignInterceptor;
import com.dalnovex.cloud.traces.aops.InvokingChainMonitorInterceptor;
import com.dalnovex.cloud.traces.aops.LoadBalancedInterceptor;
import com.dalnovex.cloud.traces.sleuth.modifiers.SleuthBeanCapture;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.sleuth.autoconfig.TraceAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 注册链路监控所需的bean，在Sleuth自动配置之前生效
 */
@Configuration
@ConditionalOnProperty(value = "cloud.trace.enabled", matchIfMissing = true)
@AutoConfigureBefore(TraceAutoConfiguration.class)
public class TraceAutoConfig {


    /**
     * The returned object is a BeanFactoryPostProcessor, so Spring creates and runs it early in
     * context refresh, before ordinary singletons such as Sleuth's property beans are created.
     */
    @Bean
    @ConditionalOnMissingBean
    SleuthBeanCapture sleuthBeanCapture() {
        return new SleuthBeanCapture();
    }

    /**
     * 获取注册实例
     */
    @Bean
    @ConditionalOnMissingBean
    InvokingChainMonitorInterceptor invokingChainMonitorInterceptor() {
        // As with every bean below, this default is skipped if the context already holds a bean of
        // this type.
        return new InvokingChainMonitorInterceptor();
    }

    /**
     * 获取注册实例
     */
    @Bean
    @ConditionalOnMissingBean
    FeignInterceptor feignInterceptor() {
        return new FeignInterceptor();
    }


    /**
     * 获取注册实例
     */
    @Bean
    @ConditionalOnMissingBean
    LoadBalancedInterceptor loadBalancedInterceptor() {
        return new LoadBalancedInterceptor();
    }
    /**
     * 获取注册实例
     */
    @Bean
    @ConditionalOnMissingBean
    CacheableInterceptor cacheableInterceptor() {
        return new CacheableInterceptor();
    }
    /**
     * 获取注册实例
     */
    @Bean
    @ConditionalOnMissingBean
    CachePutInterceptor cachePutInterceptor() {
        return new CachePutInterceptor();
    }
    /**
     * 获取注册实例
     */
    @Bean
    @ConditionalOnMissingBean
    CacheEvictInterceptor cacheEvictInterceptor() {
        return new CacheEvictInterceptor();
    }





}
