/*
 * Normalises an agent's audit record before it is stored. Install and uninstall start and
 * completion event names are collapsed to the INSTALL or UNINSTALL operation, and completion
 * events borrow user, user id and source from a recent matching entry in the repository. Users
 * other than the default ones are resolved to a display name and team IRIs through CacheService,
 * and a missing entity singular name is filled from cached model metadata. The record is changed
 * in place and returned as the only element of the list.
 */
package com.cyderia.auditlog.service;

import com.cyderia.auditlog.dao.AuditLogRepository;
import com.cyderia.auditlog.model.ModelMetadata;
import com.cyderia.auditlog.model.RecordLog;
import com.cyderia.auditlog.util.Consts;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@SuppressWarnings("unchecked")
public class AgentAuditLogProcessor implements RecordLogProcessor {

    public static final String INSTALL_START = "Install Start";
	public static final String INSTALL_SUCCESS = "Install Success";
	public static final String INSTALL_FAILED = "Install Failed";
	public static final String UNINSTALL_START = "Uninstall Start";
	public static final String UNINSTALL_SUCCESS = "Uninstall Success";
	public static final String UNINSTALL_FAILED = "Uninstall Failed";
	public static final List<String> START_EVENTS = Arrays.asList(INSTALL_START, UNINSTALL_START);
	public static final List<String> COMPLETION_EVENTS = Arrays.asList(INSTALL_SUCCESS, INSTALL_FAILED, UNINSTALL_SUCCESS, UNINSTALL_FAILED);
	/**
	 * Users with these names are not looked up in the user cache.
	 */
	public static final List<String> DEFAULT_USERS = Arrays.asList("Master", "Agent");

    @Autowired
    CacheService cacheService;
    
	@Autowired
	AuditLogRepository auditLogRepository;
    
    static final Logger logger = LoggerFactory.getLogger(AgentAuditLogProcessor.class);
    
	@Override
	public List<RecordLog> processRecordLog(RecordLog recordLog) {
    	List<RecordLog> processedRecordLogs = new ArrayList<>();

		if (START_EVENTS.contains(recordLog.getOperation())) {
			String operation = INSTALL_START.equals(recordLog.getOperation()) ? Consts.Operation.INSTALL.toString() : Consts.Operation.UNINSTALL.toString();
			recordLog.setOperation(operation);		
		}
		
		// Start events were already renamed above, so only completion events still match here. For
		// example, Install Failed becomes INSTALL, and the lookup below searches with INSTALL.
		if (COMPLETION_EVENTS.contains(recordLog.getOperation())) {
			String operation = Arrays.asList(INSTALL_SUCCESS, INSTALL_FAILED).contains(recordLog.getOperation()) ? Consts.Operation.INSTALL.toString() : Consts.Operation.UNINSTALL.toString();
			recordLog.setOperation(operation);
			
			// The lookup is skipped only when data holds has_start_event set to false; with no
			// data or no such key, it still runs.
			if (recordLog.getData() == null || !recordLog.getData().containsKey("has_start_event") || (Boolean) recordLog.getData().get("has_start_event") == true) {
				// 210000 ms is 3.5 minutes before now, passed as the lower bound on
				// transactionDate in epoch milliseconds. The newest entry above it is the one
				// used.
				long transactionDateThreshold = Instant.now().toEpochMilli() - 210000; // 3 minutes 30 seconds. 210 seconds

			    RecordLog previousAuditEntry = auditLogRepository.findFirstByEntityUuidAndOperationAndTransactionDateGreaterThanOrderByTransactionDateDesc(
			    		recordLog.getEntityUuid(), recordLog.getOperation(), transactionDateThreshold);
			    if (previousAuditEntry != null) {
			    	recordLog.setUser(previousAuditEntry.getUser());
			    	recordLog.setUserId(previousAuditEntry.getUserId());
			    	recordLog.setSource(previousAuditEntry.getSource());
			    }
			}
		}
		
		// Runs after the copy above, so a user id borrowed from the earlier entry is what gets
		// resolved. A null or blank id leaves the user unchanged.
		if (!DEFAULT_USERS.contains(recordLog.getUser())) {
            String crudhubUuid = recordLog.getUserId();
            if (crudhubUuid != null && !crudhubUuid.trim().isEmpty()) {
                Map<String, Object> userDetails = cacheService.getCrudhubUserForCrudhubUuid(crudhubUuid);
                String user = (String) userDetails.get("displayName");
                recordLog.setUser(user);
                Set<String> teamIris = (Set<String>) userDetails.get("teamIris");
                recordLog.setTeamIris(teamIris);
            }
		}
        // Only a null or empty name is filled, from the metadata of the record's entity type.
        if (recordLog.getEntitySingularName() == null || recordLog.getEntitySingularName().isEmpty()) {
            ModelMetadata modelMetadata = cacheService.getModelMetadataWithAttributeListConvertedToMap(recordLog.getEntityType());
            recordLog.setEntitySingularName(modelMetadata.getDescriptions().getSingular());
        }
		processedRecordLogs.add(recordLog);
		return processedRecordLogs;
	}

}
