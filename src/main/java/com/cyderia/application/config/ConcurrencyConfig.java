/*
 * Reads one concurrency setting per event source from the gateway properties file, and each
 * setting falls back to "1" when its key or the whole file is missing, since
 * ignoreResourceNotFound is set. AuditLogController reads the getters by bean name in the
 * concurrency SpEL expressions of its RabbitMQ listeners, so each value sets how many consumers
 * one queue gets.
 */
package com.cyderia.application.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@PropertySource(value = "file:${gateway.properties:/opt/cyops/configs/cyops-gateway/gateway.properties}", ignoreResourceNotFound = true)
public class ConcurrencyConfig {
    /**
     * Kept as a String because Spring AMQP's concurrency attribute takes text such as "3" or a
     * range "2-5"; the default "1" gives a single consumer.
     */
    @Value("${crudhub.event.concurrency:1}")
    private String crudhubEventConcurrency;

    @Value("${das.event.concurrency:1}")
    private String dasEventConcurrency;

    @Value("${sdk.event.concurrency:1}")
    private String sdkEventConcurrency;

    @Value("${agent.event.concurrency:1}")
    private String agentEventConcurrency;

    @Value("${sealab.event.concurrency:1}")
    private String sealabEventConcurrency;

    @Value("${postman.event.concurrency:1}")
    private String postmanEventConcurrency;

    @Value("${archival.event.concurrency:1}")
    private String archivalEventConcurrency;

    public String getCrudhubEventConcurrency() {
        return crudhubEventConcurrency;
    }

    public String getDasEventConcurrency() {
        return dasEventConcurrency;
    }

    public String getSdkEventConcurrency() {
        return sdkEventConcurrency;
    }

    public String getAgentEventConcurrency() {
        return agentEventConcurrency;
    }

    public String getSealabEventConcurrency() {
        return sealabEventConcurrency;
    }

    public String getPostmanEventConcurrency() {
        return postmanEventConcurrency;
    }

    public String getArchivalEventConcurrency() {
        return archivalEventConcurrency;
    }
}
