/*
 * Binds the PostgreSQL connection settings from the YAML database config file, which is parsed
 * through YamlPropertyLoaderFactory, into this bean. Keys under the postgres prefix, such as
 * postgres.pg_host, reach the fields through the matching setters. Unlike the gateway file, this
 * property source has no ignoreResourceNotFound, so Spring fails at startup when the file is
 * absent.
 */
package com.cyderia.application.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@PropertySource(value="file:${db_config:/opt/cyops/configs/database/db_config.yml}", factory = YamlPropertyLoaderFactory.class)
@ConfigurationProperties(prefix = "postgres")
public class PostgresConfig {
    private String pg_host;
    /**
     * The port is kept as text and is not checked or parsed here.
     */
    private String pg_port;
    private String pg_user;
    private String pg_password;
    /**
     * The SSL flag also stays a raw string, so callers decide how to read it.
     */
    private String pg_use_ssl;
    private String pg_ssl_cert_path;

    public String getPg_host() {
        return pg_host;
    }

    public void setPg_host(String pg_host) {
        this.pg_host = pg_host;
    }

    public String getPg_port() {
        return pg_port;
    }

    public void setPg_port(String pg_port) {
        this.pg_port = pg_port;
    }

    public String getPg_user() {
        return pg_user;
    }

    public void setPg_user(String pg_user) {
        this.pg_user = pg_user;
    }

    public String getPg_password() {
        return pg_password;
    }

    public void setPg_password(String pg_password) {
        this.pg_password = pg_password;
    }

    public String getPg_use_ssl() {
        return pg_use_ssl;
    }

    public void setPg_use_ssl(String pg_use_ssl) {
        this.pg_use_ssl = pg_use_ssl;
    }

    public String getPg_ssl_cert_path() {
        return pg_ssl_cert_path;
    }

    public void setPg_ssl_cert_path(String pg_ssl_cert_path) {
        this.pg_ssl_cert_path = pg_ssl_cert_path;
    }
}
