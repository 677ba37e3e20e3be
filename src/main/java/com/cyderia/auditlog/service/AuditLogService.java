/*
 * Turns incoming audit records into stored rows: each record is routed by its component string to
 * a processor, and the results are bulk-saved and then forwarded in CEF form over a native Unix
 * socket when they match the syslog audit filter. Records that fail processing are saved as failed
 * entries, and processFailedRecordLogs later feeds them back through the same path. The query side
 * builds one JPA Specification from a filter map and uses it to count, page or delete records; a
 * deletion writes its own purge record. syslogAuditFiltersMap is filled by
 * updateSyslogAuditFiltersMap and read by handleSyslogForwarding, so nothing is forwarded until
 * one of its loading operations has run. The audit log level that loadAuditLogLevelConfig puts in
 * the cache at startup decides whether record data is stripped before saving.
 */
package com.cyderia.auditlog.service;

import com.cyderia.auditlog.dao.AuditLogRepository;
import com.cyderia.auditlog.dao.FailedAuditLogRepository;
import com.cyderia.auditlog.dao.RecordLogSpecifications;
import com.cyderia.auditlog.dao.SlicedRepositoryImpl;
import com.cyderia.auditlog.exceptions.InvalidAuditException;
import com.cyderia.auditlog.model.AuditFilterSetting;
import com.cyderia.auditlog.model.Config;
import com.cyderia.auditlog.model.FailedRecordLog;
import com.cyderia.auditlog.model.RecordLog;
import com.cyderia.auditlog.model.SyslogConfig;
import com.cyderia.auditlog.syslog.NativeUnixSocketClient;
import com.cyderia.auditlog.util.CLIWrapper;
import com.cyderia.auditlog.util.CefConverter;
import com.cyderia.auditlog.util.Consts;
import com.cyderia.auditlog.util.Util;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;
import jakarta.transaction.Transactional;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.SingletonMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Slice;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service("recordLogService")
public class AuditLogService {

    final static Logger logger = LoggerFactory.getLogger(AuditLogService.class);
    /**
     * Keys read from the filter map passed to getSliceOfActivites and getSpecificationForFilter.
     */
    private static final String PAGE = "page";
    private static final String LIMIT = "limit";
    private static final String CSV_NEUTRALIZATION = "csvNeutralization";
    private static final String START_DATE = "startDate";
    private static final String END_DATE = "endDate";
    private static final String IS_ADMIN = "isAdmin";

    @Autowired
    CrudhubRecordLogProcessor crudhubRecordLogProcessor;

    @Autowired
    DasRecordLogProcessor dasRecordLogProcessor;

    @Autowired
    PostmanRecordLogProcessor postmanRecordLogProcessor;

    @Autowired
    SealabRecordLogProcessor sealabRecordLogProcessor;

    @Autowired
    SdkRecordLogProcessor sdkRecordLogProcessor;

    @Autowired
    AgentAuditLogProcessor agentAuditLogProcessor;

    @Autowired
    AuditLogRepository recordLogRepository;

    @Autowired
    SlicedRepositoryImpl<RecordLog> slicedAuditsRepository;

    @Autowired
    FailedAuditLogRepository failedRecordLogRepository;

    @Autowired
    NativeUnixSocketClient nativeUnixSocketClient;

    @Autowired
    CefConverter cefConverter;

    /**
     * Set only after openSocket returns without throwing, so the socket is opened once for the
     * life of this bean and then reused by every forwarding call.
     */
    Boolean isSocketInitialized = false;

    @Autowired
    ConfigService configService;

    @Autowired
    CacheService cacheService;

    @Autowired
    private Environment env;

    @Autowired
    ModelMetadataService modelMetadataService;

    /**
     * Keys are "audit_filter_setting_" plus a syslog target uuid. It stays null until an
     * UpdateEntry, ReloadMap or LoadMap operation creates it. Because it is a LinkedHashMap,
     * insertion order decides which entry handleSyslogForwarding treats as first.
     */
    Map<String, AuditFilterSetting> syslogAuditFiltersMap;

    @PostConstruct
    public void loadAuditLogLevelConfig() {
        // Runs once after injection; if no stored row exists, the cache keeps whatever level it
        // already had, and processAndAddRecordLogs reads that level.
        Config auditLogLevelConfig = configService.findConfigBySectionAndKey("AUDIT_CONFIG", "audit_log_level");
        if (auditLogLevelConfig != null) {
            cacheService.updateConfig(auditLogLevelConfig);
        }
    }

    private void handleSyslogForwarding(List<RecordLog> list) {
        try {
            // The socket is opened before the filter map is checked, so it is opened even when no
            // filters are loaded yet.
            if (!isSocketInitialized) {
                nativeUnixSocketClient.openSocket();
                isSocketInitialized = true;
            }

            if (syslogAuditFiltersMap == null || syslogAuditFiltersMap.isEmpty()) {
                return;
            }

            // Only the first entry's settings are used for every record, even when several syslog
            // targets are configured.
            Map.Entry<String, AuditFilterSetting> firstEntry = syslogAuditFiltersMap.entrySet().iterator().next();
            AuditFilterSetting auditFilterSetting = firstEntry.getValue();

            for (RecordLog recordLog : list) {
                if (Util.isSelectedForForwarding(auditFilterSetting.getAuditFilter(), recordLog)) {
                    logger.debug("Calling Native Method");

                    nativeUnixSocketClient.write(
                            cefConverter.convertToCefFormat(recordLog, auditFilterSetting.getIsStandardCEF(), auditFilterSetting.getIncludeData())
                    );
                }
            }

        } catch (Exception e) {
            // Any failure, including a failed openSocket, is logged and swallowed, so the records
            // already saved by the caller stay saved. If openSocket threw, the flag is still false
            // and the next call tries to open it again.
            logger.error("Syslog forward failed", e);
        }
    }

    /**
     * Accepts the operations "DeleteEntry", "UpdateEntry", "ReloadMap" and "LoadMap"; any other
     * string changes nothing. DeleteEntry does nothing when the map was never created.
     */
    public void updateSyslogAuditFiltersMap(String uuid, AuditFilterSetting filterSetting, String operation) {
        if ("DeleteEntry".equals(operation) && syslogAuditFiltersMap != null) {
            syslogAuditFiltersMap.remove("audit_filter_setting_" + uuid);
            return;
        } else if ("UpdateEntry".equals(operation)) {
            if (filterSetting == null) {
                return;
            }
            if (syslogAuditFiltersMap == null) {
                syslogAuditFiltersMap = new LinkedHashMap<>();
            }
            syslogAuditFiltersMap.put("audit_filter_setting_" + uuid, filterSetting);
        }

        // ReloadMap brings the stored SYSLOG configs in line with the targets that CLIWrapper
        // reports, removing stale rows and cache entries first.
        if ("ReloadMap".equals(operation)) {
            if (syslogAuditFiltersMap == null) {
                syslogAuditFiltersMap = new LinkedHashMap<>();
            }
            List<SyslogConfig> syslogConfigList = CLIWrapper.getSyslogConfigs();
            List<Config> syslogAuditFilterConfigs = configService.findConfigBySectionAndKeyStartsWith("SYSLOG", "audit_filter_setting_");

            // Clean up the Stale Configs
            for (Config config : syslogAuditFilterConfigs) {
                boolean isStaleConfig = true;

                for (SyslogConfig syslogConfig : syslogConfigList) {
                    // A config counts as live when its key ends with a target's uuid; the match is
                    // a suffix test, not an equality test.
                    if (config.getKey().endsWith(syslogConfig.getUuid())) {
                        isStaleConfig = false;
                        break;
                    }
                }

                if (isStaleConfig) {
                    configService.deleteConfig(config.getId());
                    syslogAuditFiltersMap.remove(config.getKey());
                }
            }

            for (SyslogConfig syslogConfig : syslogConfigList) {
                Config currentConfig = configService.findConfigBySectionAndKey("SYSLOG", "audit_filter_setting_" + syslogConfig.getUuid());
                // Three cases per target. If the target has the audit filter but no stored parsed
                // value, a default setting is saved and cached; for uuid "a" this caches the key
                // audit_filter_setting_a. If a row is stored but the target has dropped the audit
                // filter, the row and the cache entry are removed. If a row is stored and the
                // target still audits, the stored parsed value is cached.
                if ((currentConfig == null || currentConfig.getParsedValue() == null) && syslogConfig.getSyslog_filters().contains(Consts.SyslogFilter.audit)) {
                    AuditFilterSetting newFilterSetting = new AuditFilterSetting();
                    configService.addOrUpdateSyslogAuditFilterSetting(syslogConfig.getUuid(), newFilterSetting);
                    syslogAuditFiltersMap.put("audit_filter_setting_" + syslogConfig.getUuid(), newFilterSetting);
                } else if (currentConfig != null && !syslogConfig.getSyslog_filters().contains(Consts.SyslogFilter.audit)) {
                    configService.deleteConfig(currentConfig.getId());
                    syslogAuditFiltersMap.remove(currentConfig.getKey());
                } else if (currentConfig != null && syslogConfig.getSyslog_filters().contains(Consts.SyslogFilter.audit)) {
                    syslogAuditFiltersMap.put("audit_filter_setting_" + syslogConfig.getUuid(), (AuditFilterSetting) currentConfig.getParsedValue());
                }
            }
        }

        // LoadMap adds an entry for every target, whatever its syslog filters are, and falls back
        // to a default setting when no row is stored. Existing entries are overwritten but never
        // removed.
        if ("LoadMap".equals(operation)) {
            logger.info("Loading AuditFilterSetting");
            if (syslogAuditFiltersMap == null) {
                syslogAuditFiltersMap = new LinkedHashMap<>();
            }
            List<SyslogConfig> syslogConfigList = CLIWrapper.getSyslogConfigs();
            Config currentConfig;
            for (SyslogConfig syslogConfig : syslogConfigList) {
                AuditFilterSetting newFilterSetting = new AuditFilterSetting();
                currentConfig = configService.findConfigBySectionAndKey("SYSLOG", "audit_filter_setting_" + syslogConfig.getUuid());
                //Convert it to AuditFilterSetting Class
                if (currentConfig != null) {
                    ObjectMapper objectMapper = new ObjectMapper();
                    // Converts the raw stored value with Jackson, whereas ReloadMap casts
                    // getParsedValue directly.
                    newFilterSetting = objectMapper.convertValue(currentConfig.getValue(), AuditFilterSetting.class);
                }
                syslogAuditFiltersMap.put("audit_filter_setting_" + syslogConfig.getUuid(), newFilterSetting);
            }
        }

    }


    /**
     * Processes the records, optionally strips their data, bulk-saves them and only then forwards
     * them. A save failure is logged with the input records and is not rethrown.
     */
    public void processAndAddRecordLogs(List<RecordLog> recordLogs) {
        List<RecordLog> recordLogList = processRecordLogs(recordLogs);
        // Compared without regard to case; a null level leaves data in place because
        // equalsIgnoreCase(null) is false.
        if ("Restricted".equalsIgnoreCase(cacheService.getAuditLogLevel())) {
            recordLogList.forEach((recordLogObj) -> recordLogObj.setData(null));
        }
        try {
            recordLogRepository.bulkSave(recordLogList);
            handleSyslogForwarding(recordLogList);
        } catch (Exception exception) {
            logger.error("Failed to persist the audit log: " + recordLogs.toString());
            logger.error("The error occurred is: " + exception.getMessage());
        }
    }

    /**
     * Each input may yield any number of output records from its processor. Inputs that throw are
     * recorded as failures instead of stopping the loop, so one bad record does not block the
     * rest.
     */
    public List<RecordLog> processRecordLogs(List<RecordLog> recordLogs) {
        List<RecordLog> recordLogsToSave = new ArrayList<>();
        for (RecordLog recordLog : recordLogs) {
            // The copy taken before dispatch is what gets stored if processing fails.
            RecordLog failedRecordLog = recordLog.createCopy();
            try {
                if ("crudhub".equals(recordLog.getComponent())) {
                    recordLogsToSave.addAll(crudhubRecordLogProcessor.processRecordLog(recordLog));
                } else if ("das".equals(recordLog.getComponent())) {
                    recordLogsToSave.addAll(dasRecordLogProcessor.processRecordLog(recordLog));
                } else if ("postman".equals(recordLog.getComponent())) {
                    recordLogsToSave.addAll(postmanRecordLogProcessor.processRecordLog(recordLog));
                } else if ("sealab".equals(recordLog.getComponent())) {
                    recordLogsToSave.addAll(sealabRecordLogProcessor.processRecordLog(recordLog));
                } else if ("sdk".equals(recordLog.getComponent())) {
                    recordLogsToSave.addAll(sdkRecordLogProcessor.processRecordLog(recordLog));
                } else if ("agent".equals(recordLog.getComponent())) {
                    recordLogsToSave.addAll(agentAuditLogProcessor.processRecordLog(recordLog));
                } else if ("custom".equals(recordLog.getComponent())) {
                    // custom processor
                    recordLogsToSave.addAll(Arrays.asList(recordLog));
                } else if ("archival".equals(recordLog.getComponent())) {
                    recordLogsToSave.addAll(Arrays.asList(recordLog));
                } else {
                    // An unknown or null component becomes a failure with code FSR_AUDIT_001.
                    throw new InvalidAuditException(Consts.FailureCode.FSR_AUDIT_001);
                }
            } catch (Exception exception) {
                // Exceptions other than InvalidAuditException get code FSR_AUDIT_000. An
                // InvalidAuditException carrying code 000 is logged with its stack trace, while
                // other codes log only the message.
                String failCode = Consts.FailureCode.FSR_AUDIT_000.name();
                if (exception instanceof InvalidAuditException) {
                    failCode = ((InvalidAuditException) exception).getFailureCode().name();
                }
                if (exception instanceof InvalidAuditException) {
                    if (!Consts.FailureCode.FSR_AUDIT_000.equals(((InvalidAuditException) exception).getFailureCode())) {
                        logger.error(((InvalidAuditException) exception).getMessage());
                    } else {
                        logger.error(((InvalidAuditException) exception).getMessage(), exception);
                    }
                } else {
                    logger.error(exception.getMessage(), exception);
                }
                // processFailedRecordLogs sets this id back to null before reprocessing, so the
                // value is not kept on a retried record.
                failedRecordLog.setId(1);
                // The failure is stamped with the current time, so it is picked up only by a retry
                // run whose cutoff comes later.
                failedRecordLogRepository.save(new FailedRecordLog(new Date(), failedRecordLog, failCode));
            }
        }

        return recordLogsToSave;
    }

    public Boolean defaultModelMetadataAudited() {
        return modelMetadataService.defaultModelMetadataAudited();
    }

    public void saveAll(List<RecordLog> recordLogs) {
        recordLogRepository.saveAll(recordLogs);
    }

    /**
     * Runs on Spring's async executor. It drains failed records in pages of 100 until no row older
     * than the cutoff remains.
     */
    @Async
    public void processFailedRecordLogs() {
        // logs that fail again are stored anew with a later date and wait for the next run
        final Date uptoDate = new Date();
        while (true) {
            // each page read is deleted, so the next rows are always on the first page
            final Page<FailedRecordLog> failedRecordLogs = failedRecordLogRepository
                    .findByFailDateLessThan(uptoDate, PageRequest.of(0, 100));
            // Rows are deleted before they are reprocessed; deleting an empty page does nothing,
            // and the check below then ends the loop.
            failedRecordLogRepository.deleteAll(failedRecordLogs);

            if (failedRecordLogs.isEmpty()) {
                break;
            }

            List<RecordLog> recordLogs = new ArrayList<>();
            for (FailedRecordLog failedRecordLog : failedRecordLogs) {
                RecordLog recordLog = failedRecordLog.getRecordLog();
                // Clearing the id makes the repository save the record as a new row.
                recordLog.setId(null);
                recordLogs.add(recordLog);
            }

            processAndAddRecordLogs(recordLogs);
        }
    }

    /**
     * Dates are epoch milliseconds given as Integer or Long; any other type throws
     * ClassCastException. The range defaults to 0 through now. For example, startDate 1000 as an
     * Integer becomes 1000L with endDate set to the current time.
     */
    public Specification<RecordLog> getSpecificationForFilter(Map<String, Object> filters) {
        long minTransactionDate = 0;
        long maxTransactionDate = Instant.now().toEpochMilli();
        if (filters.containsKey(START_DATE)) {
            if (filters.get(START_DATE) instanceof Integer) {
                minTransactionDate = ((Integer) filters.get(START_DATE)).longValue();
            } else {
                minTransactionDate = ((Long) filters.get(START_DATE));
            }
        }

        if (filters.containsKey(END_DATE)) {
            if (filters.get(END_DATE) instanceof Integer) {
                maxTransactionDate = ((Integer) filters.get(END_DATE)).longValue();
            } else {
                maxTransactionDate = ((Long) filters.get(END_DATE));
            }
        }

        List<String> teams = (List<String>) filters.get("teams");
        String currentUser = (String) filters.get("current_user");


        // Ownership by teams and current_user, the date range and attribute equality over the
        // whole filter map are all ANDed together.
        return Specification.where(RecordLogSpecifications.checkForOwnership(teams, currentUser)).and(RecordLogSpecifications.transactionDateBetween(minTransactionDate, maxTransactionDate).and(RecordLogSpecifications.attributeEquals(filters)));
    }

    public Map<String, Object> getFilteredAuditActivitesCount(Map<String, Object> filters) {
        long count = recordLogRepository.count(this.getSpecificationForFilter(filters));
        // Returns a single-entry map of the form {"total": count}.
        return new SingletonMap("total", count);
    }

    /**
     * Defaults are page 0 and limit 10. The limit is capped at audits.max.limit, or 10000 when
     * that property is unset, so a requested limit of 50000 with no property set becomes 10000.
     */
    public Map<String, Object> getSliceOfActivites(Map<String, Object> filters) {
        int page = 0;
        int limit = 10;
        boolean setSourceNull = false;
        boolean csvNeutralization = false;
        int max_limit = env.getProperty("audits.max.limit") == null ? 10000 : Integer.valueOf(env.getProperty("audits.max.limit"));
        if (filters.containsKey(PAGE)) {
            page = (int) filters.get(PAGE);
        }
        if (filters.containsKey(LIMIT)) {
            limit = (int) filters.get(LIMIT);
        }
        // Limiting the page size to the configured maximum
        if (limit > max_limit) {
            limit = max_limit;
        }
        // Source is hidden unless isAdmin is present and true.
        if (!filters.containsKey(IS_ADMIN) || (filters.containsKey(IS_ADMIN) && !(Boolean) filters.get(IS_ADMIN))) {
            setSourceNull = true;
        }
        // These copies are effectively final so the lambda below can read them.
        final boolean finalCsvNeutralization = (boolean) filters.getOrDefault(CSV_NEUTRALIZATION, false);
        final boolean finalSetSourceNull = setSourceNull;

        String[] escapeChars = getEscapeVals();

        Slice<RecordLog> audits = null;
        try {
            audits = slicedAuditsRepository.findAll(this.getSpecificationForFilter(filters),
                    PageRequest.of(page, limit, Sort.Direction.DESC, "transactionDate"), RecordLog.class);

            // Changes are made to the entities in the slice, so the returned content reflects
            // them.
            audits.forEach(auditLog -> {
                if (finalSetSourceNull) {
                    auditLog.setSource(null);
                }
                if(finalCsvNeutralization) {
                    auditLog.setTitle(this.neutralizeString(auditLog.getTitle(), escapeChars));
                    auditLog.setUser(this.neutralizeString(auditLog.getUser(), escapeChars));
                }
            });
        } catch (Exception e) {
            logger.error("Find all failed with error: ",e);
        }
        // The response carries the page content, whether it is the first page and the page number;
        // no total is included, because a Slice does not count rows.
        Map<String, Object> response = new HashMap<>();
        response.put("content", audits.getContent());
        response.put("first", !audits.hasPrevious());
        response.put("number", audits.getPageable().getPageNumber());
        return response;
    }

    public String[] getEscapeVals(){
        // The property is split on commas, so a comma itself can never be an escape value. The
        // default yields =, -, +, @, tab and carriage return.
        String escapeCharsString = env.getProperty("escapeChars", String.class, "=,-,+,@,\t,\r");
        return escapeCharsString.split(",");
    }

    /**
     * Prefixes an apostrophe when an escape value appears anywhere in the text, not only at its
     * start, so "a-b" becomes "'a-b". Text that already starts with an apostrophe is returned
     * unchanged, so neutralizing twice adds only one prefix.
     */
    public String neutralizeString(final String data, String[] escapeVals) {
        if (data == null) {
            return null;
        }
        String neutralizeData = String.valueOf(data);
        if(neutralizeData.startsWith("'")) {
            return neutralizeData;
        }
        for(String escapeVal: escapeVals) {
            if(neutralizeData.contains(escapeVal)) {
                return "'"+ neutralizeData;
            }
        }
        return neutralizeData;
    }

    @Transactional
    @Async
    public void deleteAuditActivities(Map<String, Object> filters) {
        // The purge record is saved after the filtered delete, so that delete cannot remove it.
        recordLogRepository.filteredDelete(filters);
        auditPurgeActivity(filters);
    }

    /**
     * Builds a record of the purge from the same map: user, userId and source come from its
     * entries, and the whole filter map is stored as the data.
     */
    private void auditPurgeActivity(Map<String, Object> filters) {
        RecordLog purgeAuditLog = new RecordLog();
        purgeAuditLog.setComponent("Audit Log");
        purgeAuditLog.setEntitySingularName("Logs");
        purgeAuditLog.setEntityType("Logs");
        purgeAuditLog.setTitle("Audit Logs deleted");
        purgeAuditLog.setUser((String) filters.get("user"));
        purgeAuditLog.setUserId((String) filters.get("userId"));
        purgeAuditLog.setOperation("Delete");
        purgeAuditLog.setTransactionDate(Instant.now().toEpochMilli());
        purgeAuditLog.setSource((String) filters.get("source"));
        purgeAuditLog.setData(filters);
        recordLogRepository.save(purgeAuditLog);
    }

    public RecordLog getAuditLogById(Integer id) {
        return recordLogRepository.findOneById(id);
    }

    public void auditDefaultModelMetadata() {
        // Saves whatever records the model metadata service returns for its default metadata.
        this.saveAll(modelMetadataService.auditDefaultModelMetadata());
    }
}
