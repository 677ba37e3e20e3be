/*
 * Turns incoming audit records into stored ones. Each record goes to the crudhub processor, which
 * may return several records, and the results are saved together in one batch. A record that fails
 * is copied to the error collection instead. processFailedRecordLogs drains that collection page
 * by page and sends the records back through the same path, so a record that fails again is parked
 * once more with a new fail date.
 */
package com.cyderia.auditlog.service;

import com.cyderia.auditlog.dao.MongoRepository;
import com.cyderia.auditlog.dao.RecordLogRepository;
import com.cyderia.auditlog.model.FailedRecordLog;
import com.cyderia.auditlog.model.RecordLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("recordLogService")
public class RecordLogService {

    final static Logger logger = LoggerFactory.getLogger(RecordLogService.class);


    @Autowired
    CrudhubRecordLogProcessor crudhubRecordLogProcessor;

    @Autowired
    private RecordLogRepository recordLogRepository;

    @Autowired
    CacheService cacheService;

    @Autowired
    MongoRepository mongoRepository;

    public void processAndAddRecordLogs(List<RecordLog> recordLogs) {
        recordLogRepository.save(processRecordLogs(recordLogs));
    }


    public List<RecordLog> processRecordLogs(List<RecordLog> recordLogs) {
        List<RecordLog> processedRecordLogs = new ArrayList<>();
        for (RecordLog recordLog: recordLogs) {
            // Copied before processing, so the error collection gets the record as it arrived, not
            // as the processor may have changed it.
            RecordLog originalRecordLog = recordLog.createCopy();
            try {
                if (Consts.CRUDHUB_COMPONENT.equals(recordLog.getComponent())) {
                    processedRecordLogs.addAll(crudhubRecordLogProcessor.processRecordLog(recordLog));
                } else {
                    // Records from any other component go to the catch block like any other
                    // processing failure.
                    throw new IllegalArgumentException("No valid component(das/crudhub/sealab) specified");
                }
            } catch(Exception error) {
                logger.error(error.getMessage(), error);
                mongoRepository.saveFailedRecordLog(originalRecordLog);
            }
        }
        return processedRecordLogs;
    }

    public Boolean defaultFixturesAudited() {
        return mongoRepository.defaultFixturesAudited();
    }

    public void saveAll(List<RecordLog> recordLogs) {
        // Saves the records as given, without processing.
        recordLogRepository.save(recordLogs);
    }

    public void processFailedRecordLogs() {
        // Fixed once, so records that fail again during this run get a later fail date and are not
        // fetched again by this loop.
        Date now = new Date();
        int page = 0;
        while(true) {
            List<FailedRecordLog> failedRecordLogs = mongoRepository.retrieveAndDeleteFailedRecordLogs(now, page);
            if (failedRecordLogs.isEmpty()) {
                break;
            }
            List<RecordLog> recordLogs = new ArrayList<>();
            for (FailedRecordLog failedRecordLog: failedRecordLogs) {
                recordLogs.add(failedRecordLog.getRecordLog());
            }
            processAndAddRecordLogs(recordLogs);
            page += 1;
        }

    }
}
