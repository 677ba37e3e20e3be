/*
 * Serves the audit log under /audit and also consumes audit records from several RabbitMQ queues.
 * Records posted over REST and records from every queue all go through
 * AuditLogService.processAndAddRecordLogs, so any change to validation or storage there covers
 * both paths. Read endpoints pass the caller's filter map to the service unchanged. Each
 * listener's consumer count comes from a SpEL expression that calls the ConcurrencyConfig bean by
 * its default name concurrencyConfig.
 */
package com.cyderia.auditlog.controller;

import com.cyderia.application.config.ConcurrencyConfig;
import com.cyderia.auditlog.dao.LookupRepository;
import com.cyderia.auditlog.model.RecordLog;
import com.cyderia.auditlog.service.AuditLogService;
import com.cyderia.auditlog.util.Consts;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/audit")
public class AuditLogController {
    @Autowired
    AuditLogService auditLogService;

    @Autowired
    LookupRepository lookupRepository;

    @Autowired
    private ConcurrencyConfig concurrencyConfig;

    static final Logger logger = LoggerFactory.getLogger(AuditLogController.class);

    @RequestMapping(method= RequestMethod.GET, value="/operations")
    public List<String> getAllOperations(@RequestParam(defaultValue = "all") String operationType) {
        List<Consts.Operation> operationToReturn;
        switch (operationType) {
            case "module_detail":
                operationToReturn = Consts.OperationGroup.MODULE_DETAIL.operations;
                break;
            case "picklist":
                operationToReturn = Consts.OperationGroup.PICKLIST.operations;
                break;
            case "model_metadata":
                operationToReturn = Consts.OperationGroup.MODEL_METADATA.operations;
                break;
            default:
                // For example "all", "foo" or an empty string returns the name of every Operation
                // constant, while "picklist" returns only the PICKLIST group's operations.
                return Stream.of(Consts.Operation.values())
                        .map(Consts.Operation::toString)
                        .collect(Collectors.toList());
        }
        // Group members are turned into strings with toString, as in the default branch, so both
        // branches return the same kind of names.
        return operationToReturn
                .stream()
                .map(x -> x.toString())
                .collect(Collectors.toList());
    }

    @RequestMapping(method = RequestMethod.POST, value = "/activities")
    public Map<String, Object> getAllAuditActivites(@RequestBody Map<String, Object> filterParams) {

        // The filter map's keys and the shape of the result are defined entirely by the service.
        return auditLogService.getSliceOfActivites(filterParams);
    }

    @RequestMapping(method = RequestMethod.POST, value = "/activities/count")
    public Map<String, Object> getAllAuditActivitesCount(@RequestBody Map<String, Object> filterParams) {

        return auditLogService.getFilteredAuditActivitesCount(filterParams);
    }

    @RequestMapping(method = RequestMethod.POST, value = "/activities/delete")
    public void deleteAuditActivites(@RequestBody Map<String, Object> filterParams) {

        // Deletion by filter runs first; if it throws, the lookup table below is left untouched.
        auditLogService.deleteAuditActivities(filterParams);

        // All lookup rows are cleared whatever filter was applied to the activities.
        lookupRepository.deleteAll();
    }

    @RequestMapping(method = RequestMethod.GET, value = "/activities/{id}")
    public RecordLog getAuditActivity(@PathVariable("id") Integer id) {

        // The id comes from the path as an Integer, so Spring rejects a non-numeric segment before
        // this method runs.
        return auditLogService.getAuditLogById(id);
    }

    @RequestMapping(method = RequestMethod.POST, value = "/timeline/record")
    public void addCustomLogs(@RequestBody List<RecordLog> recordLogs) {

        // The same service method the broker listeners use, so REST and queue records are handled
        // alike.
        auditLogService.processAndAddRecordLogs(recordLogs);
    }

    /**
     * The SpEL concurrency value is read when the listener container is created, so a change in
     * the properties file takes effect only after a restart.
     */
    @RabbitListener(queues = "cyops.gateway.crudhub.data",
            concurrency = "#{concurrencyConfig.getCrudhubEventConcurrency()}")
    public void receiveCustomRecordLogsFromBroker(final List<RecordLog> recordLogs) {

        auditLogService.processAndAddRecordLogs(recordLogs);
    }

    @RabbitListener(queues = "cyops.gateway.das.event",
            concurrency = "#{concurrencyConfig.getDasEventConcurrency()}")
    public void receiveDasEventLogsFromBroker(final List<RecordLog> recordLogs) {

        auditLogService.processAndAddRecordLogs(recordLogs);
    }

    @RabbitListener(queues = "cyops.gateway.postman.event",
            concurrency = "#{concurrencyConfig.getPostmanEventConcurrency()}")
    public void receivePostmanEventLogsFromBroker(final List<RecordLog> recordLogs) {

        auditLogService.processAndAddRecordLogs(recordLogs);
    }

    @RabbitListener(queues = "cyops.gateway.sealab.event",
            concurrency = "#{concurrencyConfig.getSealabEventConcurrency()}")
    public void receiveSealabEventLogsFromBroker(final List<RecordLog> recordLogs) {

        auditLogService.processAndAddRecordLogs(recordLogs);
    }

    @RabbitListener(queues = "cyops.gateway.sdk.event",
            concurrency = "#{concurrencyConfig.getSdkEventConcurrency()}")
    public void receiveSdkEventLogsFromBroker(final List<RecordLog> recordLogs) {

        auditLogService.processAndAddRecordLogs(recordLogs);
    }

    /**
     * This queue's name uses the fsr prefix rather than cyops, and it must match the queue
     * declared on the broker.
     */
    @RabbitListener(queues = "fsr.gateway.archival.event",
            concurrency = "#{concurrencyConfig.getArchivalEventConcurrency()}")
    public void receiveArchivalEventLogsFromBroker(final List<RecordLog> recordLogs) {

        auditLogService.processAndAddRecordLogs(recordLogs);
    }

    @RabbitListener(queues = "cyops.gateway.agent.event",
            concurrency = "#{concurrencyConfig.getAgentEventConcurrency()}")
    public void receiveAgentEventLogsFromBroker(final List<RecordLog> recordLogs) {

        auditLogService.processAndAddRecordLogs(recordLogs);
    }
}
