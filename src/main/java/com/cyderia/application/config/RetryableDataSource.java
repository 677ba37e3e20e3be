package com.cyderia.application.config;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.DelegatingDataSource;
import org.springframework.retry.support.RetryTemplate;

/**
 * Wraps a DataSource so that getting a connection is retried while the database is not reachable.
 */
public class RetryableDataSource extends DelegatingDataSource {
    static final Logger logger = LoggerFactory.getLogger(RetryableDataSource.class);

    private final RetryTemplate retryTemplate = RetryTemplate.builder()
            .maxAttempts(10)
            .exponentialBackoff(1000, 2, 30000)
            .retryOn(SQLException.class)
            .build();

    public RetryableDataSource(DataSource dataSource) {
        super(dataSource);
    }

    @Override
    public Connection getConnection() throws SQLException {
        return retryTemplate.execute(context -> {
            if (context.getRetryCount() > 0) {
                logger.warn("Retrying to get a database connection, attempt {}", context.getRetryCount() + 1);
            }
            return super.getConnection();
        });
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return retryTemplate.execute(context -> super.getConnection(username, password));
    }
}
