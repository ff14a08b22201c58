/*
 * A bean-factory post-processor with top priority that adjusts Sleuth's SamplerProperties and
 * ZipkinProperties beans once bean definitions are loaded. Spring passes in the context through
 * setApplicationContext before postProcessBeanFactory runs, and that method reads the environment
 * from it. Each properties bean is first bound from its spring.* prefix, then its probability,
 * base URL and enabled flag are overwritten with the cloud.trace.* values. Nothing is changed when
 * cloud.trace.enabled is false or when the factory is not a DefaultListableBeanFactory.
 */
package com.dalnovex.cloud.traces.sleuth.modifiers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.cloud.sleuth.sampler.SamplerProperties;
import org.springframework.cloud.sleuth.zipkin2.ZipkinProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.PriorityOrdered;
import org.springframework.core.env.Environment;

/**
 * 获取应用属性，附加某些属性，并重新设置一些bean对象
 */
public class SleuthBeanCapture implements BeanFactoryPostProcessor, ApplicationContextAware, PriorityOrdered {

    private static final Logger logger = LoggerFactory.getLogger(SleuthBeanCapture.class);

    @Autowired
    private ApplicationContext context;

    @Autowired
    private Environment env;

    private String zipkinAddress;
    private String zipkinSampleRate;
    private Boolean isTraceEnabled;
    private String appName;

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory configurableListableBeanFactory) throws BeansException {
        // Any other bean factory type is skipped entirely, leaving Sleuth's settings as Spring
        // binds them.
        if (!(configurableListableBeanFactory instanceof DefaultListableBeanFactory)) {
            return;
        }

        //这里使用Environment获取应用属性
        env = context.getEnvironment();
        zipkinAddress = env.getProperty("cloud.trace.url", "http://localhost:9411");
        zipkinSampleRate = env.getProperty("cloud.trace.probability", "1.0");
        // Defaults to true, as in the listener and TraceAutoConfig.
        isTraceEnabled = env.getProperty("cloud.trace.enabled", boolean.class, Boolean.TRUE);

        // These two flags only feed the log line below. They default to false when neither the
        // listener's property source nor the config sets them.
        boolean isEnabled = env.getProperty("spring.zipkin.enabled", boolean.class, Boolean.FALSE);
        boolean isEnabledSleuth = env.getProperty("spring.sleuth.enabled", boolean.class, Boolean.FALSE);

        appName = env.getProperty("spring.application.name", "default");

        logger.info("chain monitor sleuth setting properties.{},{},{},{},{},{}", appName, zipkinAddress, zipkinSampleRate,isTraceEnabled,isEnabled,isEnabledSleuth);

        // The getProperty call above falls back to a default, so unboxing here cannot hit null.
        if (isTraceEnabled) {
            SamplerProperties sbean = context.getBean(SamplerProperties.class);
            if (sbean != null) {
                // Created here before the binding post-processor exists, so bound by hand.
                Binder.get(env).bind("spring.sleuth.sampler", Bindable.ofInstance(sbean));
                // Setting this after binding makes cloud.trace.probability override
                // spring.sleuth.sampler.probability. For example, "0.1" gives 0.1f, while a
                // non-numeric value throws NumberFormatException out of this method and stops the
                // context refresh.
                sbean.setProbability(Float.parseFloat(zipkinSampleRate));
            }

            ZipkinProperties zbean = context.getBean(ZipkinProperties.class);
            if (zbean != null) {
                // Binding runs first so the setters below win over any spring.zipkin.base-url or
                // spring.zipkin.enabled value.
                Binder.get(env).bind("spring.zipkin", Bindable.ofInstance(zbean));
                zbean.setBaseUrl(zipkinAddress);
                // Inside this branch isTraceEnabled is always true, so Zipkin is enabled here.
                zbean.setEnabled(isTraceEnabled);
            }
        }

    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.context = applicationContext;
    }

    @Override
    public int getOrder() {
        // Integer.MIN_VALUE is the highest precedence, so this runs before other PriorityOrdered
        // post-processors.
        return Integer.MIN_VALUE;
    }
}
