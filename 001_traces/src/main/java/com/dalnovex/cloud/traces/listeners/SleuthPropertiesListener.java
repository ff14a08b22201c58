/*
 * Copies the application's cloud.trace.* settings onto Spring's spring.zipkin.* and
 * spring.sleuth.* keys as soon as the environment is prepared, before any bean exists. Defaults
 * apply when a key is unset: a local Zipkin URL, a rate of 1.0 and tracing enabled. The new
 * property source goes to the front, so these values override the same keys set in application
 * files.
 */
package com.dalnovex.cloud.traces.listeners;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertiesPropertySource;

/**
 * 在springboot环境初始化前，为SleuthProperties设置属性
 */
public class SleuthPropertiesListener implements ApplicationListener<ApplicationEnvironmentPreparedEvent> {

    private static final Logger logger = LoggerFactory.getLogger(SleuthPropertiesListener.class);


    @Override
    public void onApplicationEvent(ApplicationEnvironmentPreparedEvent event) {
        ConfigurableEnvironment environment = event.getEnvironment();
        String zipkinAddress = environment.getProperty("cloud.trace.url", "http://localhost:9411");
        String zipkinSampleRate = environment.getProperty("cloud.trace.probability", "1.0");
        String isTraceEnabled = environment.getProperty("cloud.trace.enabled", "true");
        // Only a case-insensitive "true" yields true, so a value such as "yes" or "1" disables
        // both Sleuth and Zipkin.
        boolean bEnabled = Boolean.parseBoolean(isTraceEnabled);

        logger.info("chain monitor SleuthPropertiesListener setting properties.{},{},{},{}", zipkinAddress, zipkinSampleRate,isTraceEnabled,bEnabled);

        Properties props = new Properties();
        props.put("spring.zipkin.enabled", bEnabled);
        props.put("spring.sleuth.enabled", bEnabled);
        props.put("spring.zipkin.base-url", zipkinAddress);

        // addFirst gives this source the highest precedence in the environment.
        environment.getPropertySources().addFirst(new PropertiesPropertySource("myProps", props));
    }
}
