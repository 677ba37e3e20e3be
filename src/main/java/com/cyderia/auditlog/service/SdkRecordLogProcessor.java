/*
 * Finishes audit records for connector actions run through the SDK. The acting user's name and
 * team IRIs come from the cache. The record is then labelled either as a connector-level event or
 * as an action on a specific record, and it is returned alone in a list.
 */
package com.cyderia.auditlog.service;

import com.cyderia.auditlog.model.Lookup;
import com.cyderia.auditlog.model.ModelMetadata;
import com.cyderia.auditlog.model.RecordLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SdkRecordLogProcessor implements RecordLogProcessor {

  @Autowired CacheService cacheService;
  static final Logger logger = LoggerFactory.getLogger(SdkRecordLogProcessor.class);

  @Override
  public List<RecordLog> processRecordLog(RecordLog recordLog) {
    List<RecordLog> processedRecordLogs = new ArrayList<>();

    // The user id goes to the cache with no format check, and the returned map must hold
    // displayName and a Set under teamIris.
    String crudhubUuid = recordLog.getUserId();
    Map<String, Object> userDetails = cacheService.getCrudhubUserForCrudhubUuid(crudhubUuid);
    String user = (String) userDetails.get("displayName");
    recordLog.setUser(user);
    Set<String> teamIris = (Set<String>) userDetails.get("teamIris");
    recordLog.setTeamIris(teamIris);

    // No entity UUID means the action did not target a record, so the record is filed under the
    // connector itself; e.g. connector mail and action send give the title Connector [mail]'s
    // action [send] executed.
    if (recordLog.getEntityUuid() == null || recordLog.getEntityUuid().isEmpty()) {
      recordLog.setEntityType("connector");
      recordLog.setEntitySingularName("Connector");
      String connectorName = (String) recordLog.getData().get("connector");
      String connectorAction = (String) recordLog.getData().get("action");
      recordLog.setDisplayName(connectorName);
      String title =
          "Connector [" + connectorName + "]'s action [" + connectorAction + "] executed";
      recordLog.setTitle(title);
    } else {
      ModelMetadata modelMetadata = cacheService.getModelMetadataWithAttributeListConvertedToMap(
          recordLog.getEntityType());

      // The IRI follows /api/3/<entityType>/<entityUuid>, so type alerts and UUID abc resolve
      // /api/3/alerts/abc against that type's metadata to get the record's display name for the
      // title.
      String iri = "/api/3/" + recordLog.getEntityType() + "/" + recordLog.getEntityUuid();
      Lookup recordLookup = cacheService.resolveLookup(iri, modelMetadata);
      recordLog.setDisplayName(recordLookup.getDisplayName());

      String connector = (String) recordLog.getData().get("connector");
      String connectorAction = (String) recordLog.getData().get("action");
      String title =
          "Connector [" + connector + "]'s action [" + connectorAction + "] executed on " +
              modelMetadata.getDescriptions()
                  .getSingular() + " [" + recordLookup.getDisplayName() + "]";

      recordLog.setEntitySingularName(modelMetadata.getDescriptions().getSingular());
      recordLog.setTitle(title);
    }

    processedRecordLogs.add(recordLog);
    return processedRecordLogs;
  }
}
