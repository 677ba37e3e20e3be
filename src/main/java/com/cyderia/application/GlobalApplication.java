/*
 * Boot entry point that scans every com.cyderia subpackage and turns off Spring Boot's Mongo and
 * Redis auto-configuration, leaving Mongo to the mongoTemplate bean in AppConfig. Extending
 * SpringBootServletInitializer lets it be deployed as a WAR in an external servlet container,
 * while main starts it standalone.
 */
package com.cyderia.application;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.autoconfigure.data.redis.RedisRepositoriesAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;

@SpringBootApplication(exclude = { MongoAutoConfiguration.class, MongoDataAutoConfiguration.class,
        RedisAutoConfiguration.class, RedisRepositoriesAutoConfiguration.class}, scanBasePackages = {"com.cyderia.*"})

public class GlobalApplication extends SpringBootServletInitializer {

    public static void main(String[] args) {
        SpringApplication.run(GlobalApplication.class, args);
    }
}
