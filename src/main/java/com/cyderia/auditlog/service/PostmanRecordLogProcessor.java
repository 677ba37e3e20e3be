package com.cyderia.auditlog.service;

import com.cyderia.auditlog.model.RecordLog;
import com.cyderia.auditlog.util.Consts.Operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PostmanRecordLogProcessor implements RecordLogProcessor {

  /**
   * Events whose userId equals this value skip the user cache lookup in the staging and model
   * metadata handlers, so their user stays as received.
   */
  static final String MASTER_TENANT_UUID = "4312510d-9b52-4fc4-995a-754f76290fb6";
  static final Logger logger = LoggerFactory.getLogger(PostmanRecordLogProcessor.class);

  @Autowired
  CacheService cacheService;

  /** Types of events sent from Postman. */
  public static final String WORKFLOW_STATUS = "workflow_publish_status";

  public static final String DATA_REPLICATION_STATUS = "data_replication_status";
  public static final String STAGING_MMD_STATUS = "staging_mmd_status";
  public static final String MMD_STATUS = "mmd_status";

  public static final String PICKLIST_STATUS = "picklist_status";

  /**
   * Process audit log record for workflow publish failure.
   *
   * @param recordLog Audit log event as received from Postman shell.
   * @return finalized record log
   */
  private RecordLog processWorkflowPublishAuditLog(RecordLog recordLog) {
    // Only the title is set. All other fields pass through as received from Postman.
    recordLog.setTitle("Workflow Push Request Failed");

    return recordLog;
  }

  /**
   * Process audit log record for Data Replication Status from source to destination
   *
   * @param recordLog Audit log event as received from Postman shell.
   * @return finalized record log
   */
  private List<RecordLog> processDataReplicationFailureAuditLog(RecordLog recordLog) {
    List<RecordLog> processedRecordLogs = new ArrayList<>();

    // The error is read once from the envelope and copied into every per-record entry built below.
    String errorMessage = (String) recordLog.getData().get("error");
    if (Operation.CREATE.toString().equals(recordLog.getOperation())
        || Operation.UPDATE.toString().equals(recordLog.getOperation())) {
      // For create and update, "data" is a list of record maps, and each map becomes its own audit
      // entry.
      List<Map<String, Object>> records = (List<Map<String, Object>>) recordLog.getData().get("data");
      for (Map<String, Object> record : records) {
        // This writes the error into the received record map itself, and that map then becomes the
        // entry's data.
        record.put("error", errorMessage);
        // Without "uuid", the fifth "/"-separated segment of "@id" is used. For example,
        // "/api/3/alerts/abc" splits into "", "api", "3", "alerts", "abc", giving "abc". An "@id"
        // with fewer segments throws ArrayIndexOutOfBoundsException.
        String uuid = record.get("uuid") != null ? (String) record.get("uuid")
            : ((String) record.get("@id")).split("/")[4];

        // A separate copy per record lets each entry carry its own uuid, data and title.
        RecordLog processedRecordLog = recordLog.createCopy();
        processedRecordLog.setEntityUuid(uuid);
        processedRecordLog.setData(record);
        processedRecordLog.setOperation("Replication Failed");
        processedRecordLog.setTitle(
            "Remote " + recordLog.getOperation().toLowerCase() + " failed for record " + uuid);

        processedRecordLogs.add(processedRecordLog);
      }
    }

    // For delete, "data" is a list of plain uuid strings, so a small data map holding just uuid
    // and error is built for each one.
    if (Operation.DELETE.toString().equals(recordLog.getOperation())) {
      List<String> recordUuids = (List<String>) recordLog.getData().get("data");
      for (String recordUuid : recordUuids) {
        RecordLog processedRecordLog = recordLog.createCopy();
        processedRecordLog.setEntityUuid(recordUuid);
        Map<String, Object> data = new HashMap<>();
        data.put("uuid", recordUuid);
        data.put("error", errorMessage);
        processedRecordLog.setData(data);
        processedRecordLog.setOperation("Replication Failed");
        processedRecordLog.setTitle("Remote delete failed for record " + recordUuid);

        processedRecordLogs.add(processedRecordLog);
      }
    }

    // Any other operation yields an empty list, so nothing is logged for it.
    return processedRecordLogs;
  }

  /**
   * Process audit log record for Staging Model Metadata Status from source to destination
   *
   * @param recordLog Audit log event as received from Postman shell.
   * @return finalized record log
   */
  private List<RecordLog> processStagingMMDAuditLog(RecordLog recordLog) {
    List<RecordLog> processedRecordLogs = new ArrayList<>();

    String crudhubUuid = recordLog.getUserId();
    if (!MASTER_TENANT_UUID.equals(crudhubUuid)) {
      // The cached user's displayName replaces the user on the record.
      Map<String, Object> userDetails = cacheService.getCrudhubUserForCrudhubUuid(crudhubUuid);
      String user = (String) userDetails.get("displayName");
      recordLog.setUser(user);
    }

    // The subComponent is overwritten only after dispatch in processRecordLog, so the switch has
    // already used the Postman event type.
    recordLog.setSubComponent("StagingModelMetadata");
    Map<String, Object> data = recordLog.getData();
    // The event's "message" becomes the title unchanged. If there is no message, the title is
    // null.
    String title = (String) data.get("message");
    recordLog.setTitle(title);
    processedRecordLogs.add(recordLog);

    return processedRecordLogs;
  }

  /**
   * Process audit log record for Model Metadata Status from source to destination
   *
   * @param recordLog Audit log event as received from Postman shell.
   * @return finalized record log
   */
  private List<RecordLog> processMMDAuditLog(RecordLog recordLog) {
    List<RecordLog> processedRecordLogs = new ArrayList<>();

    String crudhubUuid = recordLog.getUserId();
    if (!MASTER_TENANT_UUID.equals(crudhubUuid)) {
      Map<String, Object> userDetails = cacheService.getCrudhubUserForCrudhubUuid(crudhubUuid);
      String user = (String) userDetails.get("displayName");
      recordLog.setUser(user);
    }

    // This mirrors the staging handler and differs only in the subComponent value set here.
    recordLog.setSubComponent("ModelMetadata");
    Map<String, Object> data = recordLog.getData();
    String title = (String) data.get("message");
    recordLog.setTitle(title);
    processedRecordLogs.add(recordLog);

    return processedRecordLogs;
  }

    /**
   * Process audit log record for Picklist Status from source to destination
   *
   * @param recordLog Audit log event as received from Postman shell.
   * @return finalized record log
   */
  private List<RecordLog> processPicklistAuditLog(RecordLog recordLog) {
    List<RecordLog> processedRecordLogs = new ArrayList<>();

    Map<String, Object> data = recordLog.getData();
    String title = (String) data.get("message");
    recordLog.setTitle(title);
    processedRecordLogs.add(recordLog);

    return processedRecordLogs;
  }

  /**
   * @param recordLog Audit log event as received from Postman shell.
   * @return list of finalized record log objects.
   */
  @Override
  public List<RecordLog> processRecordLog(RecordLog recordLog) {
    List<RecordLog> processedRecordLogs = new ArrayList<>();

    // A missing subComponent falls through to the default branch
    switch (recordLog.getSubComponent() == null ? "" : recordLog.getSubComponent()) {
      case WORKFLOW_STATUS:
        processedRecordLogs.add(processWorkflowPublishAuditLog(recordLog));
        break;
      case DATA_REPLICATION_STATUS:
        processedRecordLogs.addAll(processDataReplicationFailureAuditLog(recordLog));
        break;
      case STAGING_MMD_STATUS:
        processedRecordLogs.addAll(processStagingMMDAuditLog(recordLog));
        break;
      case MMD_STATUS:
        processedRecordLogs.addAll(processMMDAuditLog(recordLog));
        break;
      case PICKLIST_STATUS:
        processedRecordLogs.addAll(processPicklistAuditLog(recordLog));
        break;
      // An unknown or missing subComponent only logs an error, and the method returns an empty
      // list.
      default:
        if (recordLog.getSubComponent() != null) {
          logger.error("Invalid Audit Event sent from Postman. Recieved subComponent: " +
              recordLog.getSubComponent());
        } else {
          logger.error("Invalid Audit Event sent from Postman. Recieved empty subComponent");
        }
    }
    return processedRecordLogs;
  }
}
