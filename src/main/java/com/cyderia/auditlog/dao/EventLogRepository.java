package com.cyderia.auditlog.dao;

import com.cyderia.auditlog.model.EventLog;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Spring Data derives each finder's query from its method name, so Component, UserId and
 * TransactionDate must stay equal to EventLog property names. Renaming a method changes or breaks
 * its query.
 */
public interface EventLogRepository extends org.springframework.data.mongodb.repository.MongoRepository<EventLog, String> {
    /**
     * 
     * @return list of all EventLog entities.
     */
    @Override
    List<EventLog> findAll();

    /**
     *
     * @param Component
     * @param pageable object which contains page and limits
     * @return page of EventLog entities by Component
     */
    Page<EventLog> findByComponent(String Component, Pageable pageable);

    /**
     *
     * @param userId
     * @param pageable object which contains page and limits
     * @return page of EventLog entities by userId
     */
    Page<EventLog> findByUserId(String userId, Pageable pageable);

    /**
     *
     * @param startDate
     * @param endDate
     * @param pageable object which contains page and limits
     * @return page of EventLog entities by startDate and endDate
     */
    Page<EventLog> findByTransactionDateBetween(long startDate, long endDate, Pageable pageable);

}
