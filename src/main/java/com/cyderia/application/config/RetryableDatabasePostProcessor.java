/*
 * Spring hands every bean to postProcessBeforeInitialization before that bean's init callbacks
 * run. Any DataSource is swapped for a RetryableDataSource built around the original, so later
 * processing and every injection point get the wrapper instead of the raw pool.
 */
package com.cyderia.application.config;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * This post processor will wrap all DataSource beans
 * with a retryable wrapper.
 */
@Order(Ordered.HIGHEST_PRECEDENCE)
@Component
public class RetryableDatabasePostProcessor implements BeanPostProcessor {
    static final Logger logger = LoggerFactory.getLogger(RetryableDatabasePostProcessor.class);

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        if (bean instanceof DataSource) {
            logger.debug("-----> configuring a retryable datasource for beanName = {}", beanName);
            // The original bean is not returned; it is held only inside the wrapper.
            return new RetryableDataSource((DataSource) bean);
        }
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // The bean passes through unchanged, so each DataSource is wrapped once, in the earlier
        // phase.
        return bean;
    }
}
