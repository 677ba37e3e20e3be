/*
 * Finishes incoming audit records in place and returns the one record in a list. It attaches the
 * acting user and teams, and retitles manual-input resume events with the playbook and target
 * record. It also appends solution pack names to the title of created rules or channels that carry
 * an importedBy list.
 */
package com.cyderia.auditlog.service;

import com.cyderia.auditlog.model.Lookup;
import com.cyderia.auditlog.model.ModelMetadata;
import com.cyderia.auditlog.model.RecordLog;
import com.cyderia.auditlog.util.Consts.Operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SealabRecordLogProcessor implements RecordLogProcessor {

  @Autowired CacheService cacheService;

  static final Logger logger = LoggerFactory.getLogger(SealabRecordLogProcessor.class);

  @Override
  public List<RecordLog> processRecordLog(RecordLog recordLog) {
    List<RecordLog> processedRecordLogs = new ArrayList<>();

    String crudhubUuid = recordLog.getUserId();

    // Any failure in this block, such as a null or non-UUID user id or a failed cache lookup, goes
    // to the catch. The catch keeps the raw id as the user name and assigns the single team
    // cs-non-ownable.
    try {
      // Check to see if the user id is a valid UUID
      UUID.fromString(crudhubUuid);

      Map<String, Object> userDetails = cacheService.getCrudhubUserForCrudhubUuid(crudhubUuid);
      String user = (String) userDetails.get("displayName");
      recordLog.setUser(user);
      Set<String> teamIris = (Set<String>) userDetails.get("teamIris");
      recordLog.setTeamIris(teamIris);
    } catch (Exception ex) {
      recordLog.setUser(crudhubUuid);
      recordLog.setTeamIris(Stream.of("cs-non-ownable").collect(Collectors.toSet()));
    }

    // Resume events get a title naming the playbook and the record it runs on, resolved through
    // /api/3/<entityType>/<entityUuid>.
    if (Operation.RESUME.toString().equals(recordLog.getOperation())) {
      ModelMetadata modelMetadata = cacheService.getModelMetadataWithAttributeListConvertedToMap(
          recordLog.getEntityType());

      String iri = "/api/3/" + recordLog.getEntityType() + "/" + recordLog.getEntityUuid();
      Lookup recordLookup = cacheService.resolveLookup(iri, modelMetadata);
      recordLog.setDisplayName(recordLookup.getDisplayName());

      String title =
          "Manual Input Provided To Resume Playbook [" + recordLog.getPlaybookName() + "] on " +
              modelMetadata.getDescriptions()
                  .getSingular() + " [" + recordLookup.getDisplayName() + "]";
      recordLog.setEntitySingularName(modelMetadata.getDescriptions().getSingular());
      recordLog.setTitle(title);
    }

    // Only create events on rules or channels are checked, and importedBy entries' name values are
    // gathered into a set so a repeated pack appears once.
    if (Arrays.asList("rules", "channels").contains(recordLog.getEntityType()) &&
        Operation.CREATE.toString().equals(recordLog.getOperation())) {
      Set<String> solutionPackNames = new HashSet<>();
      Map<String, Object> data = recordLog.getData();
      if (data != null && data.containsKey("importedBy")) {
        try {
          // If importedBy is not a list of maps, the cast failure is swallowed and any names
          // gathered before it are still used.
          for (Map<String, String> importedBy : (List<Map<String, String>>) data.get("importedBy")) {
            solutionPackNames.add(importedBy.get("name"));
          }
        } catch (ClassCastException cce) {
        }
        if (solutionPackNames.size() > 0) {
          // The set's own text form is appended, so a single pack PackA adds as Part of Solution
          // Pack [PackA] to the existing title.
          recordLog.setTitle(recordLog.getTitle() + " as Part of Solution Pack " + solutionPackNames);
        }
      }
    }
    processedRecordLogs.add(recordLog);

    return processedRecordLogs;
  }
}
