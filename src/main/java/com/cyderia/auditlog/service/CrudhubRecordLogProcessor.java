/*
 * Turns one incoming audit RecordLog into zero or more finished audit entries. processRecordLog
 * sends model-metadata changes to ModelMetadataService, drops a fixed set of entity types, and
 * passes the rest to processEntityRecordLog, which branches on the operation string. The
 * create/delete and update paths split a record snapshot into a primary entry plus link/unlink
 * entries for each related IRI, and processRelationship builds those from metadata and lookups
 * fetched through CacheService. The incoming RecordLog is changed in place and is itself returned
 * in several branches; createCopy carries whatever fields are already set into derived entries, so
 * setters must run before copying. IRIs are split on "/" with index 3 as the entity type and index
 * 4 as the UUID.
 */
package com.cyderia.auditlog.service;

import com.cyderia.auditlog.dao.AuditLogRepository;
import com.cyderia.auditlog.exceptions.InvalidAuditException;
import com.cyderia.auditlog.model.Attribute;
import com.cyderia.auditlog.model.Lookup;
import com.cyderia.auditlog.model.ModelMetadata;
import com.cyderia.auditlog.model.RecordLog;
import com.cyderia.auditlog.util.Consts;
import com.cyderia.auditlog.util.Util;
import com.cyderia.util.RestClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Apart from the logger, every field is an injected collaborator or the constant ignore list, so
 * calls keep no per-call state in this object.
 */
@Component
public class CrudhubRecordLogProcessor implements RecordLogProcessor {

    final static Logger logger = LoggerFactory.getLogger(CrudhubRecordLogProcessor.class);

    @Autowired
    ModelMetadataService modelMetadataService;

    @Autowired
    CacheService cacheService;

    @Autowired
    RestClient restClient;

    @Autowired
    SystemModuleAuditor systemModuleAuditor;

    @Autowired
    AuditLogRepository recordLogRepository;

    @Autowired
    Util util;

    /**
     * Entity types whose logs yield no audit entries. isIgnoredEntity matches them without regard
     * to case, so "tag" and "TAG" are both dropped. The check runs only on the generic path, after
     * the two metadata types have been ruled out.
     */
    private final List<String> IGNORED_ENTITIES = Arrays.asList(
            "RuleCollection",
            "Schedule",
            "Picklist",
            "Avatar",
            "Image",
            "File",
            "UserQuery",
            "SystemQuery",
            "Tag",
            "ManualInput"
    );

    /**
     * A null type is not ignored, so a log without an entity type still reaches
     * processEntityRecordLog and is judged by its operation checks.
     */
    private boolean isIgnoredEntity(String type) {
        if (type == null) return false;

        return IGNORED_ENTITIES.stream().anyMatch(ignoreItem -> ignoreItem.equalsIgnoreCase(type));
    }

    /**
     * Exact, case-sensitive matches on the entity type choose the delegate. The sub-component is
     * set before delegating, so the delegate and any copies it makes carry it. An ignored type
     * returns the empty list created here.
     */
    @Override
    public List<RecordLog> processRecordLog(RecordLog recordLog) {
        List<RecordLog> processedRecordLogs = new ArrayList<>();
        if ("ModelMetadata".equals(recordLog.getEntityType())) {
            recordLog.setSubComponent("ModelMetadata");
            processedRecordLogs = modelMetadataService.processPublishedModelMetadataRecordLog(recordLog);
        } else if ("StagingModelMetadata".equals(recordLog.getEntityType())) {
            recordLog.setSubComponent("StagingModelMetadata");
            processedRecordLogs = modelMetadataService.processStagingModelMetadata(recordLog);
        } else {
            if (isIgnoredEntity(recordLog.getEntityType())) return processedRecordLogs;

            recordLog.setSubComponent("EntityRecord");
            processedRecordLogs = processEntityRecordLog(recordLog);
        }

        return processedRecordLogs;
    }

    /**
     * Each operation branch either adds entries to the list or returns early. An operation
     * matching no branch logs FSR_AUDIT_002 and throws InvalidAuditException, with null details
     * when the operation itself is null. The data null check below runs before any branching, so
     * every operation needs a non-null data map, even EVENT, which discards it.
     */
    public List<RecordLog> processEntityRecordLog(RecordLog recordLog) {

        //When the entity is Person, record the userowneriri. entityName might come as Person or people.
        if ("Person".equals(recordLog.getEntityType()) || "people".equals(recordLog.getEntityType())) {
            // A person is recorded as its own user owner, for example userId "abc" gives
            // "/api/3/people/abc". Without a userId the owner IRIs are left as received.
            if (recordLog.getUserId() != null) {
                recordLog.setUserOwnerIris(new HashSet<>(Arrays.asList(("/api/3/people/" + recordLog.getUserId()))));
            }
        }

        List<RecordLog> processedRecordLogs = new ArrayList<>();
        Util.raiseInvalidAuditExceptionIfObjectIsNull(recordLog.getData(), "data");

        if (Consts.Operation.CREATE.toString().equals(recordLog.getOperation())
                || Consts.Operation.INSTALL.toString().equals(recordLog.getOperation())
                || Consts.Operation.IMPORT.toString().equals(recordLog.getOperation())) {

            // CREATE, INSTALL and IMPORT are all audited from the newData snapshot, and a soft
            // delete is never flagged here.
            Map<String, Object> newData = (Map<String, Object>) recordLog.getData().getOrDefault("newData", null);
            Util.raiseInvalidAuditExceptionIfObjectIsNull(newData, "newData");
            Util.raiseInvalidAuditExceptionIfObjectIfNotCastable(Map.class, newData, "newData");
            processedRecordLogs.addAll(processCreateOrDeleteRecordLog(recordLog, newData, false));
        } else if (Consts.Operation.UPDATE.toString().equals(recordLog.getOperation())
                || Consts.Operation.UPDATE_DURING_IMPORT.toString().equals(recordLog.getOperation())) {
            processedRecordLogs.addAll(processUpdateRecordLog(recordLog));
        } else if (Consts.Operation.DELETE.toString().equals(recordLog.getOperation())
                || Consts.Operation.DELETE_DURING_IMPORT.toString().equals(recordLog.getOperation())) {

            Map<String, Object> oldData = (Map<String, Object>) recordLog.getData().getOrDefault("oldData", null);
            Util.raiseInvalidAuditExceptionIfObjectIsNull(oldData, "oldData");
            Util.raiseInvalidAuditExceptionIfObjectIfNotCastable(Map.class, oldData, "oldData");
            // softDelete may be absent. It is then null, and downstream code tests it only with
            // Boolean.TRUE.equals, so null acts like a hard delete.
            Boolean isSoftDelete = (Boolean) recordLog.getData().get("softDelete");
            processedRecordLogs.addAll(processCreateOrDeleteRecordLog(recordLog, oldData, isSoftDelete));
        } else if(Consts.Operation.BULK_DELETE.toString().equals(recordLog.getOperation())) {

            // For a bulk delete, oldData is a list of maps that each carry a "uuid" key, not a
            // record snapshot.
            Map<String,Object> data = recordLog.getData();
            Util.raiseInvalidAuditExceptionIfObjectIsNull(data, "oldData");
            List<Map<String,String>> UUIDsMap = (List)data.getOrDefault("oldData", null);
            Util.raiseInvalidAuditExceptionIfObjectIsNull(UUIDsMap, "oldData");

            // An empty list yields no audit entry at all.
            int totalUUIDs = UUIDsMap.size();
            if(totalUUIDs == 0) {
                return processedRecordLogs;
            }
            // Only the first MAX_UUIDS entries are kept. For example, with 250 UUIDs and a smaller
            // cap, the stored list holds the cap's worth while the title below still reports 250.
            int maxElements = (UUIDsMap.size() > Consts.MAX_UUIDS) ? Consts.MAX_UUIDS : UUIDsMap.size();
            UUIDsMap = UUIDsMap.subList(0, maxElements);

            List<String> UUIDs = new ArrayList<>();
            for(Map<String,String> UUIDMap : UUIDsMap) {
                // A map without a "uuid" key adds null to the list.
                UUIDs.add(UUIDMap.get("uuid"));
            }

            ModelMetadata modelMetadata = cacheService.getModelMetadataWithAttributeListConvertedToMap(recordLog.getEntityType());

            recordLog.setEntitySingularName(modelMetadata.getDescriptions().getSingular());
            // The title uses the total count before truncation and the type's plural description.
            recordLog.setTitle("Bulk Delete of " + String.valueOf(totalUUIDs) + " " + modelMetadata.getDescriptions().getPlural());
            // The note is added only when truncation happened. Map.of builds an immutable map, so
            // this log's data cannot be changed afterwards.
            if(totalUUIDs > maxElements) {
                recordLog.setData(Map.of("note", "A maxmium of 100 UUIDs will be listed if more than 100 records are deleted", "UUIDs", UUIDs));
            } else {
                recordLog.setData(Map.of("UUIDs", UUIDs));
            }
            recordLog.setOperation(Consts.Operation.BULK_DELETE.toString());
            processedRecordLogs.add(recordLog);

        } else if(Consts.Operation.BULK_INSERT.toString().equals(recordLog.getOperation())) {

            Map<String,Object> data = recordLog.getData();
            Util.raiseInvalidAuditExceptionIfObjectIsNull(data, "data");
            // Unlike bulk delete, a bulk insert sends newData as a flat list of UUID strings. A
            // null or empty list returns no entry.
            List<String> allUUIDs = (List<String>)data.getOrDefault("newData", null);

            if(allUUIDs == null || allUUIDs.size() == 0) {
                return processedRecordLogs;
            }
            Util.raiseInvalidAuditExceptionIfObjectIsNull(allUUIDs, "newData");
            int maxElements = (allUUIDs.size() > Consts.MAX_UUIDS) ? Consts.MAX_UUIDS : allUUIDs.size();
            // List.copyOf takes an immutable copy of the capped prefix, detached from the input
            // list, and throws NullPointerException if any kept UUID is null.
            List<String> selectedUUIDs = List.copyOf(allUUIDs.subList(0, maxElements));

            ModelMetadata modelMetadata = cacheService.getModelMetadataWithAttributeListConvertedToMap(recordLog.getEntityType());

            recordLog.setEntitySingularName(modelMetadata.getDescriptions().getSingular());
            recordLog.setTitle("Bulk Ingestion of " + String.valueOf(allUUIDs.size()) + " " + modelMetadata.getDescriptions().getPlural());
            if(allUUIDs.size() > maxElements) {
                recordLog.setData(Map.of("note", "A maxmium of 100 UUIDs will be listed if more than 100 records are ingested", "UUIDs", selectedUUIDs));
            } else {
                recordLog.setData(Map.of("UUIDs", selectedUUIDs));
            }
            recordLog.setOperation(Consts.Operation.BULK_INSERT.toString());
            processedRecordLogs.add(recordLog);

        } else if (Consts.Operation.TRIGGER.toString().equals(recordLog.getOperation())) {
            // A playbook trigger fans out to one entry per triggered record.
            processedRecordLogs.addAll(processPlaybookTriggerAuditLog(recordLog));
        } else if (Consts.Operation.EVENT.toString().equals(recordLog.getOperation())) {
                recordLog.setData(null); //setting to null since we don't want to save the ingested data in audit log
                // The entry is retyped as a people record whatever entity type arrived.
                recordLog.setEntityType("people");
                recordLog.setEntitySingularName("Person");
                processedRecordLogs.add(recordLog);
        } else if (Consts.Operation.RULE_DROP.toString().equalsIgnoreCase(recordLog.getOperation()) || Consts.Operation.RULE_UPDATE.toString().equalsIgnoreCase(recordLog.getOperation())) {

            // Both rule operations are matched without regard to case. The past-tense word for the
            // title is looked up in SECOND_FORM_MAP with the operation string as received.
            Map<String, Object> data = recordLog.getData();
            Util.raiseInvalidAuditExceptionIfObjectIsNull(data, "entityType");
            ModelMetadata modelMetadata = cacheService.getModelMetadataWithAttributeListConvertedToMap(recordLog.getEntityType());
            recordLog.setTitle(String.format("Record %s due to Pre-Processing rule",
                    Consts.SECOND_FORM_MAP.get(recordLog.getOperation())));
            // The display name comes from the data map, read through the entity type's metadata.
            recordLog.setDisplayName(Util.generateDisplayNameValueFromRecord(modelMetadata, data));
            recordLog.setEntitySingularName(modelMetadata.getDescriptions().getSingular());
            processedRecordLogs.add(recordLog);
        } else if (Consts.Operation.RULE_FAILED.toString().equalsIgnoreCase(recordLog.getOperation())) {

            Map<String, Object> data = recordLog.getData();
            Util.raiseInvalidAuditExceptionIfObjectIsNull(data, "entityType");
            ModelMetadata modelMetadata = cacheService.getModelMetadataWithAttributeListConvertedToMap(recordLog.getEntityType());
            recordLog.setTitle((String.format("Pre-Processing rule execution %s",
                    Consts.SECOND_FORM_MAP.get(recordLog.getOperation()))));
            recordLog.setDisplayName(Util.generateDisplayNameValueFromRecord(modelMetadata, data));
            recordLog.setEntitySingularName(modelMetadata.getDescriptions().getSingular());
            processedRecordLogs.add(recordLog);
        } else {
            // Fallback for operations this processor does not audit.
            String operation = recordLog.getOperation();
            String details = (operation != null) ? " audit not supported for operation " + operation : null;
            logger.error(Consts.FailureCode.FSR_AUDIT_002.toString());
            throw new InvalidAuditException(Consts.FailureCode.FSR_AUDIT_002, details);
        }
        return processedRecordLogs;
    }

    private List<RecordLog> processPlaybookTriggerAuditLog(RecordLog recordLog) {
        List<Map<String, Object>> triggeredRecords = (List<Map<String, Object>>) recordLog.getData()
                .getOrDefault("newData", null);
        Util.raiseInvalidAuditExceptionIfObjectIsNull(triggeredRecords, "newData");

        List<RecordLog> auditedRecordLogs = new ArrayList<>();
        for (Map<String, Object> triggeredRecord : triggeredRecords) {
            String iri = (String) triggeredRecord.get("@id");
            Util.raiseInvalidAuditExceptionIfIRINotValid(iri);
            // For example "/api/3/alerts/1234" splits into "", "api", "3", "alerts", "1234", so
            // index 3 gives "alerts" and index 4 gives "1234".
            String type = iri.split("/")[3];
            String uuid = iri.split("/")[4];

            ModelMetadata modelMetadata = cacheService.getModelMetadataWithAttributeListConvertedToMap(type);
            String displayName = Util.generateDisplayNameValueFromRecord(modelMetadata, triggeredRecord);

            // The incoming log is never changed in this loop, so every copy starts from the same
            // base fields.
            RecordLog auditedRecordLog = recordLog.createCopy();
            auditedRecordLog.setEntityUuid(uuid);
            auditedRecordLog.setEntityType(type);
            auditedRecordLog.setEntitySingularName(modelMetadata.getDescriptions().getSingular());
            auditedRecordLog.setTitle("Playbook [" + auditedRecordLog.getPlaybookName()
                    + "] triggered on " + auditedRecordLog.getEntitySingularName()
                    + " [" + displayName + "]");

            // The record's contents are replaced by just the two IRIs, so the entry does not store
            // the triggered record's fields.
            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put("recordIri", iri);
            dataMap.put("playbookIri", auditedRecordLog.getPlaybookIri());
            auditedRecordLog.setData(dataMap);

            auditedRecordLog.setDisplayName(displayName);

            auditedRecordLogs.add(auditedRecordLog);
        }
        return auditedRecordLogs;
    }

    /**
     * data is the record snapshot: newData for a create and oldData for a delete. The incoming
     * log's entity type and team IRIs are set first. System modules are then handed to
     * SystemModuleAuditor. Other types produce a primary entry, LINK or UNLINK entries for each
     * related IRI, and, on a hard delete, extra delete entries for related records removed as
     * orphans.
     */
    private List<RecordLog> processCreateOrDeleteRecordLog(RecordLog recordLog, Map<String, Object> data, Boolean isSoftDelete) {
        List<RecordLog> processedRecordLogs = new ArrayList<>();
        String recordIri = (String)data.getOrDefault("@id", null);
        // "Unknown" is kept when @id is missing or not an IRI. In that case no metadata is fetched
        // and no display or singular name is set, so titles use whatever the log already held.
        String moduleType = "Unknown";
        if (Util.isIri(recordIri)) {
            String[] splitData = recordIri.split("/");
            moduleType = splitData[3];
        }
        recordLog.setEntityType(moduleType);
        if (data.containsKey("owners")) {
            recordLog.setTeamIris(Util.getIrisFromDetails(data.get("owners")));
        }
        // When both keys are present, teams is applied last and is the value kept.
        if (data.containsKey("teams")) {
            recordLog.setTeamIris(Util.getIrisFromDetails(data.get("teams")));
        }

        // Names come from the "name" of each importedBy entry. The set removes duplicates, and its
        // toString, for example "[Pack A, Pack B]", is what gets appended to titles.
        Set<String> solutionPackNames = new HashSet<>();
        if(data.containsKey("importedBy") && data.get("importedBy") != null) {
            try {
                List<Map<String, String>> oldImportedBy = (List<Map<String, String>>) data.get("importedBy");
                for( Map<String, String> importedBy : oldImportedBy) {
                    solutionPackNames.add(importedBy.get("name"));
                }
            } catch(java.lang.ClassCastException e) {
//                ignore regarding the importedBy field if it is not in correct from
            }
        }

        // On the system-module path a soft delete changes the incoming log's operation before the
        // auditor sees it. Only CREATE or INSTALL results get the solution pack suffix.
        if(Consts.SYSTEM_MODULES.contains(moduleType)) {
            if (Boolean.TRUE.equals(isSoftDelete)) {
                recordLog.setOperation(Consts.Operation.SOFT_DELETE.toString());
            }
            RecordLog auditedSystemRecordLogs = systemModuleAuditor.auditSystemModuleRecordCreateOrDelete(recordLog, data, moduleType);
            if (auditedSystemRecordLogs != null) {
                processedRecordLogs.add(auditedSystemRecordLogs);
            }
            if(solutionPackNames.size() > 0) {
                processedRecordLogs = processedRecordLogs.stream()
                        .map(log -> {
                            if (Consts.Operation.CREATE.toString().equals(log.getOperation()) || Consts.Operation.INSTALL.toString().equals(log.getOperation())) {
                                log.setTitle(log.getTitle() + " as Part of Solution Pack " + solutionPackNames);
                            }
                            return log;
                        }).collect(Collectors.toList());
            }
        } else {
            ModelMetadata modelMetadata = null;
            if (!"Unknown".equals(moduleType)) {
                modelMetadata = cacheService.getModelMetadataWithAttributeListConvertedToMap(moduleType);
                recordLog.setDisplayName(Util.generateDisplayNameValueFromRecord(modelMetadata, data));
                recordLog.setEntitySingularName(modelMetadata.getDescriptions().getSingular());
            }

            // Only the resolved primary fields are stored on the entry. Relationship fields are
            // audited separately in the loop below.
            Map<String, Object> primaryDataResolved = util.getPrimaryDataResolved(data);

            // The copy is taken after the display and singular names are set, so it carries them.
            // The soft-delete flag changes only the copy, not the incoming log.
            RecordLog createOrDeleteAuditRecordLog = recordLog.createCopy();
            createOrDeleteAuditRecordLog.setData(primaryDataResolved);
            if (Boolean.TRUE.equals(isSoftDelete)) {
                createOrDeleteAuditRecordLog.setOperation(Consts.Operation.SOFT_DELETE.toString());
            }
            // The default past tense appends "d", which turns a value such as "Delete" into
            // "Deleted". SECOND_FORM_MAP overrides it for operations it lists.
            String operationVerb = createOrDeleteAuditRecordLog.getOperation() + "d";
            if (Consts.SECOND_FORM_MAP.containsKey(createOrDeleteAuditRecordLog.getOperation())) {
                operationVerb = Consts.SECOND_FORM_MAP.get(createOrDeleteAuditRecordLog.getOperation());
            }
            // This gives, for example, "Alert [A-1] Created". Without a display name the brackets
            // are left out and two spaces separate the name from the verb.
            String title = createOrDeleteAuditRecordLog.getEntitySingularName() + " ";

            if (createOrDeleteAuditRecordLog.getDisplayName() != null) {
                title += "[" + createOrDeleteAuditRecordLog.getDisplayName() + "]";
            }

            title += " " + operationVerb;

            createOrDeleteAuditRecordLog.setTitle(title);

            // A hard delete also evicts the cached lookup for the deleted record's IRI.
            if (Consts.Operation.DELETE.toString().equals(createOrDeleteAuditRecordLog.getOperation())
                    || Consts.Operation.DELETE_DURING_IMPORT.toString().equals(createOrDeleteAuditRecordLog.getOperation())) {
                processedRecordLogs.add(createOrDeleteAuditRecordLog);
                cacheService.removeLookupFromCache(recordIri);
            }

            // INSTALL is in neither condition, so an install gets no primary entry here, only
            // relationship entries.
            if (Consts.Operation.CREATE.toString().equals(createOrDeleteAuditRecordLog.getOperation())
                    || Consts.Operation.IMPORT.toString().equals(createOrDeleteAuditRecordLog.getOperation())
                    || Consts.Operation.SOFT_DELETE.toString().equals(createOrDeleteAuditRecordLog.getOperation())) {
                processedRecordLogs.add(createOrDeleteAuditRecordLog);
            }

            // The first two checks read the incoming log, whose operation the soft-delete flag
            // never changed. Create-type operations link related records, and every other
            // operation, including soft delete, unlinks them.
            String linkUnlinkOperation = (recordLog.getOperation().equals(Consts.Operation.CREATE.toString())
                    || Consts.Operation.INSTALL.toString().equals(recordLog.getOperation())
                    || Consts.Operation.IMPORT.toString().equals(createOrDeleteAuditRecordLog.getOperation()))
                    ? Consts.Operation.LINK.toString()
                    : Consts.Operation.UNLINK.toString();

            // Every field of the snapshot is scanned. Non-relationship fields, object-form
            // attributes, null values, owners, and values that are not an ArrayList (such as a
            // single lookup map) are skipped.
            for (Map.Entry<String, Object> relationshipEntry : data.entrySet()) {
                String attributeName = relationshipEntry.getKey();
                Object attributeValue = relationshipEntry.getValue();
                Attribute attributeMmd = null;
                if (modelMetadata != null) {
                    attributeMmd = modelMetadata.getAttributesMap().get(attributeName);
                }

                if (Consts.NON_RELATIONSHIP_FIELDS.contains(attributeName)
                        || (attributeMmd != null && "object".equals(attributeMmd.getFormType()))
                        || attributeValue == null || "owners".equals(attributeName)) {
                    continue;
                }
                if (!(attributeValue instanceof ArrayList)) {
                    continue;
                }
                Set<String> relationIris = Util.getIrisFromDetails(attributeValue);
                if (relationIris == null) {
                    continue;
                }

                for (String relationIri : relationIris) {
                    // An invalid IRI throws and ends the whole call, discarding entries built so
                    // far.
                    Util.raiseInvalidAuditExceptionIfIRINotValid(relationIri);
                    String entityUuid = relationIri.split("/")[4];
                    String entityType = relationIri.split("/")[3];

                    // break leaves the loop for this attribute at the first comments IRI, so any
                    // IRIs the set yields after it are skipped too.
                    if ("comments".equals(entityType)) break;
                    processedRecordLogs.addAll(processRelationship(attributeName, recordLog, recordIri, relationIri, linkUnlinkOperation, true));

                    if (Consts.Operation.DELETE.toString().equals(createOrDeleteAuditRecordLog.getOperation())
                            || Consts.Operation.DELETE_DURING_IMPORT.toString().equals(createOrDeleteAuditRecordLog.getOperation())) {
                        // Only on a hard delete, and only for attributes whose metadata sets
                        // orphanRemoval to true, does each related record get its own delete
                        // entry. A null orphanRemoval counts as false.
                        if (attributeMmd != null
                                && attributeMmd.getOrphanRemoval() != null && attributeMmd.getOrphanRemoval()) {

                            ModelMetadata relationModelMetadata = cacheService.getModelMetadataWithAttributeListConvertedToMap(entityType);

                            // The related record's latest stored entry supplies its teams and
                            // display name. Without one, the UUID stands in as the display name
                            // and teams are null.
                            RecordLog orphanRemovedRecordLatestAuditLog = recordLogRepository.findFirstByEntityUuidOrderByTransactionDateDesc(entityUuid);
                            RecordLog orphanRemovedAuditLog = recordLog.createCopy();
                            orphanRemovedAuditLog.setEntityUuid(entityUuid);
                            orphanRemovedAuditLog.setEntityType(entityType);
                            orphanRemovedAuditLog.setOperation(createOrDeleteAuditRecordLog.getOperation());
                            orphanRemovedAuditLog.setLinkEntityDetails(null);
                            orphanRemovedAuditLog.setData(null);
                            orphanRemovedAuditLog.setEntitySingularName(relationModelMetadata.getDescriptions().getSingular());

                            if (orphanRemovedRecordLatestAuditLog != null) {
                                orphanRemovedAuditLog.setTeamIris(orphanRemovedRecordLatestAuditLog.getTeamIris());
                                orphanRemovedAuditLog.setDisplayName(orphanRemovedRecordLatestAuditLog.getDisplayName());
                            } else {
                                orphanRemovedAuditLog.setTeamIris(null);
                                orphanRemovedAuditLog.setDisplayName(entityUuid);
                            }

                            // For example "Comment [C-7] Deleted (As part of parent deletion)",
                            // with the verb built by appending "d" to the operation.
                            orphanRemovedAuditLog.setTitle(orphanRemovedAuditLog.getEntitySingularName()
                                    + " [" + orphanRemovedAuditLog.getDisplayName() + "] "
                                    + orphanRemovedAuditLog.getOperation() + "d (As part of parent deletion)");
                            processedRecordLogs.add(orphanRemovedAuditLog);
                        }
                    }
                }
            }
            // Here the suffix goes only on entries whose operation is CREATE, and never when the
            // entity type is solutionpacks. Link entries carry LINK and are left unchanged.
            if(!"solutionpacks".equals(recordLog.getEntityType()) && solutionPackNames.size() > 0) {
                processedRecordLogs = processedRecordLogs.stream()
                        .map(log -> {
                            if (Consts.Operation.CREATE.toString().equals(log.getOperation())) {
                                log.setTitle(log.getTitle() + " as Part of Solution Pack " + solutionPackNames);
                            }
                            return log;
                        }).collect(Collectors.toList());
            }
        }
        return processedRecordLogs;
    }

    /**
     * The order is: validate the snapshots; derive the IRI and type; set the display and singular
     * names; fill owners from the lookup; refresh the cache; apply explicit owner keys. Then come
     * early-return cases for soft delete, system modules, solution pack installs and widgets.
     * Otherwise a field diff entry is produced, followed by relationship entries.
     */
    private List<RecordLog> processUpdateRecordLog(RecordLog recordLog) {
        Map<String, Object> newData = (Map<String, Object>) recordLog.getData().getOrDefault("newData", null);
        Util.raiseInvalidAuditExceptionIfObjectIsNull(newData, "newData");
        Util.raiseInvalidAuditExceptionIfObjectIfNotCastable(Map.class, newData, "newData");
        Map<String, Object> oldData = (Map<String, Object>) recordLog.getData().get("oldData");
        Util.raiseInvalidAuditExceptionIfObjectIsNull(oldData, "oldData");
        Util.raiseInvalidAuditExceptionIfObjectIfNotCastable(Map.class, oldData, "oldData");
        // changeData is optional, and each later use checks it for null.
        Map<String, Object> changeData = (Map<String, Object>) recordLog.getData().get("changeData");
        List<RecordLog> processRecordLogs = new ArrayList<>();
        String recordIri = (String) newData.getOrDefault("@id", null);

        // A SystemViewTemplate's IRI is rebuilt from its uuid, replacing any @id it carried.
        if (newData.containsKey("@type") && "SystemViewTemplate".equals(newData.get("@type"))) {
            recordIri = "/api/3/system_view_templates/" + newData.get("uuid");
        }

        Util.raiseInvalidAuditExceptionIfObjectIsNull(recordIri, "@id");
        Util.raiseInvalidAuditExceptionIfIRINotValid(recordIri);
        String moduleType = recordIri.split("/")[3];
        recordLog.setEntityType(moduleType);
        ModelMetadata modelMetadata = cacheService.getModelMetadataWithAttributeListConvertedToMap(moduleType);
        recordLog.setDisplayName(Util.generateDisplayNameValueFromRecord(modelMetadata, newData));
        recordLog.setEntitySingularName(modelMetadata.getDescriptions().getSingular());
        // && binds tighter than ||, so the lookup runs when newData has neither owners nor teams,
        // or whenever it lacks userOwners. For people, the lookup leaves the user owners alone,
        // keeping the self-owner set earlier.
        if (!newData.containsKey("owners") && !newData.containsKey("teams") || !newData.containsKey("userOwners")) {
            Lookup lookup = cacheService.resolveLookup(recordIri, modelMetadata);
            recordLog.setTeamIris(lookup.getTeamIris());
            if (!"Person".equals(recordLog.getEntityType()) && !"people".equals(recordLog.getEntityType())) {
                recordLog.setUserOwnerIris(lookup.getUserOwnerIris());
            }
        }

        // The eviction runs after the lookup above has already read the cache. Explicit owner keys
        // in newData then override what the lookup supplied.
        if(changeData != null && (changeData.containsKey("owners") || changeData.containsKey("teams") || changeData.containsKey("userOwners"))) {
            cacheService.removeLookupFromCache(recordIri);
        }

        // The cached display name of people, teams and roles is replaced with the new one. The
        // fresh Lookup holds only a display name and an IRI.
        if (Arrays.asList("people", "teams", "roles").contains(recordLog.getEntityType())) {
            String newDisplayName = Util.generateDisplayNameValueFromRecord(modelMetadata, newData);
            Lookup lookup = new Lookup();
            lookup.setDisplayName(newDisplayName);
            lookup.setIri(recordIri);
            cacheService.updateLookup(recordIri, lookup);
        }

        // As on create, teams overrides owners when newData has both.
        if (newData.containsKey("owners")) {
            recordLog.setTeamIris(Util.getIrisFromDetails(newData.get("owners")));
        }

        if (newData.containsKey("teams")) {
            recordLog.setTeamIris(Util.getIrisFromDetails(newData.get("teams")));
        }

        if (newData.containsKey("userOwners")) {
            recordLog.setUserOwnerIris(Util.getIrisFromDetails(newData.get("userOwners")));
        }

        // An isDeleted change turns the update into a soft delete for every module type, not just
        // system modules. It is audited from the old snapshot and returns at once, so no diff or
        // relationship entries follow.
        if (changeData != null && changeData.containsKey("isDeleted") && (Boolean) changeData.get("isDeleted")) {
            recordLog.setOperation(Consts.Operation.SOFT_DELETE.toString());
            RecordLog auditedSystemRecordLogs = systemModuleAuditor.auditSystemModuleRecordCreateOrDelete(recordLog, oldData, moduleType);
            if (auditedSystemRecordLogs != null) {
                processRecordLogs.add(auditedSystemRecordLogs);
            }
            return processRecordLogs;
        }

        // System modules hand all update auditing to SystemModuleAuditor and skip the generic
        // diff.
        if (Consts.SYSTEM_MODULES.contains(moduleType)) {
            List<RecordLog> auditedSystemRecordLogs = systemModuleAuditor.auditSystemModuleRecordUpdate(recordLog, oldData, newData, moduleType);
            if (auditedSystemRecordLogs != null) {
                processRecordLogs.addAll(auditedSystemRecordLogs);
            }
            return processRecordLogs;
        }

        // An install is detected only when the installed flag goes from false to true on a
        // solution pack.
        if ("solutionpacks".equals(recordLog.getEntityType()) && (newData != null && Boolean.TRUE.equals(newData.get("installed")))
                && (oldData != null && Boolean.FALSE.equals(oldData.get("installed")))) {

            if (newData.containsKey("type") && "connector".equals(newData.get("type"))) {
                return processRecordLogs;
            }

            // The lookup is resolved before the widget check, and its display name, not newData's,
            // goes into the title.
            Lookup lookup = cacheService.resolveLookup(recordIri, modelMetadata);

            if (newData != null && "widget".equals(newData.get("type"))) {
                return processRecordLogs;
            }

            recordLog.setTitle(modelMetadata.getDescriptions().getSingular() + " [" + lookup.getDisplayName() + "] Installed");
            recordLog.setOperation(Consts.Operation.INSTALL.toString());
            recordLog.setEntitySingularName(modelMetadata.getDescriptions().getSingular());
            processRecordLogs.add(recordLog);
            return processRecordLogs;
        }

        if ("widgets".equals(recordLog.getEntityType())) {
            // The verb is computed from the operation before any branch below changes it, and only
            // the final else branch uses it.
            String operationVerb = recordLog.getOperation() + "d";
            if (Consts.SECOND_FORM_MAP.containsKey(recordLog.getOperation())) {
                operationVerb = Consts.SECOND_FORM_MAP.get(recordLog.getOperation());
            }

            // A widget operation from changeData gets its first letter capitalised, for example
            // "publish" becomes "Publish". That form is then both the stored operation and the key
            // for the past-tense lookup. An empty string throws in charAt.
            if (changeData != null && changeData.containsKey("widgetOperation")) {
                String operation = (String) changeData.get("widgetOperation");
                operation = Character.toUpperCase(operation.charAt(0)) + operation.substring(1);
                recordLog.setOperation(operation);
                recordLog.setTitle("Widget [" + recordLog.getDisplayName() + "] " + Consts.SECOND_FORM_MAP.get(operation));
            } else if (Boolean.FALSE.equals(newData.get("draft")) && Boolean.TRUE.equals(newData.get("installed"))) {
                recordLog.setOperation(Consts.Operation.PUBLISH.toString());
                recordLog.setTitle("Widget [" + recordLog.getDisplayName() + "] " + recordLog.getOperation() + "ed");
            } else if (Boolean.TRUE.equals(newData.get("draft")) && Boolean.FALSE.equals(newData.get("installed"))
                    && Boolean.TRUE.equals(oldData.get("installed"))) {
                recordLog.setOperation(Consts.Operation.UNINSTALL.toString());
                recordLog.setTitle("Widget [" + recordLog.getDisplayName() + "] " + recordLog.getOperation() + "ed");
            } else {
                recordLog.setOperation(Consts.Operation.UPDATE.toString());
                recordLog.setTitle("Widget [" + recordLog.getDisplayName() + "] " + operationVerb);
            }
            processRecordLogs.add(recordLog);
            return processRecordLogs;
        }

        // An entry is produced only when the resolved primary fields differ, and its data becomes
        // just the diff.
        Map<String, Object> newPrimaryDataResolved = util.getPrimaryDataResolved(newData);
        Map<String, Object> oldPrimaryDataResolved = util.getPrimaryDataResolved(oldData);

        if (!oldPrimaryDataResolved.equals(newPrimaryDataResolved)) {
            Map<String, Object> diff = Util.getMapDiff(oldPrimaryDataResolved, newPrimaryDataResolved, null, null, null);

            // A truthy restore flag in the incoming data relabels the change as a restore.
            if (Boolean.TRUE.equals(recordLog.getData().get("restore"))) {
                recordLog.setOperation(Consts.Operation.RESTORE.toString());
                recordLog.setTitle(recordLog.getEntitySingularName() + " [" + recordLog.getDisplayName() + "] " +
                        Consts.SECOND_FORM_MAP.get(recordLog.getOperation()));
            } else {
                // An export template of type "SolutionPack Export" is re-attributed to its
                // solution pack. The UUID comes from index 4 of the solutionPack IRI and the
                // display name from the pack's lookup.
                if (recordLog.getEntitySingularName() != null && recordLog.getEntitySingularName().equals("Export Template")
                        && newData.containsKey("type") && newData.get("type") != null
                        && newData.get("type").equals("SolutionPack Export")) {

                    if (newData.containsKey("solutionPack") && newData.get("solutionPack") != null) {
                        String entityIRI =  (String)newData.get("solutionPack");
                        String entityUuid = entityIRI.split("/")[4];
                        recordLog.setEntityUuid(entityUuid);
                        ModelMetadata solutionModelMetadata = cacheService.getModelMetadataWithAttributeListConvertedToMap("solutionpacks");
                        Lookup solutionPackLookup = cacheService.resolveLookup(entityIRI, solutionModelMetadata);
                        recordLog.setDisplayName(solutionPackLookup.getDisplayName());
                    }
                    recordLog.setEntityType("solutionpacks");
                    recordLog.setEntitySingularName("Solution Pack");
                }
                // With changed keys name and status, the title reads "Attribute(s) [name,
                // status]", then the verb, then for example "in Alert [A-1]". Key order follows
                // the diff map.
                String operationVerb = Consts.SECOND_FORM_MAP.get(recordLog.getOperation());
                recordLog.setTitle("Attribute(s) " + diff.keySet()
                        .toString() + " " + operationVerb + " in " + recordLog.getEntitySingularName() + " [" + recordLog.getDisplayName() + "]");
            }
            recordLog.setData(diff);
            processRecordLogs.add(recordLog);
        }

        // Only keys present in newData are visited, and only ArrayList values that differ from the
        // old value and are not object-form attributes lead to link changes.
        if (!"comments".equals(moduleType)) {
            for(Map.Entry<String, Object> entry: newData.entrySet()) {
                String key = entry.getKey();
                Object newValue = entry.getValue();
                Object oldValue = oldData.get(key);

                if (Consts.NON_RELATIONSHIP_FIELDS.contains(key)) {
                    continue;
                }

                if (!(newValue instanceof ArrayList)) {
                    continue;
                }

                if (newValue == null || newValue.equals(oldValue)) {
                    continue;
                }

                if (modelMetadata != null && modelMetadata.getAttributesMap().containsKey(key)
                        && "object".equals(modelMetadata.getAttributesMap().get(key).getFormType())) {
                    continue;
                }

                // On the first team hierarchy key with a non-empty diff, a single hierarchy entry
                // is added and the method returns. Any keys after it get no relationship entries,
                // while the diff entry added above is kept.
                if (recordLog.getEntityType().equals("teams") && Consts.TEAM_HIERARCHY_FIELDS.contains(key)) {
                    Map<String, Object> teamHierarchyDiff = Util.getMapDiff(oldData, newData, null, Consts.TEAM_HIERARCHY_FIELDS, null);
                    if (!teamHierarchyDiff.isEmpty()) {
                        RecordLog teamHierarchyAuditLog = recordLog.createCopy();
                        teamHierarchyAuditLog.setTitle("Hierarchy for Team [" + teamHierarchyAuditLog.getDisplayName() + "] Updated");
                        teamHierarchyAuditLog.setData(teamHierarchyDiff);
                        processRecordLogs.add(teamHierarchyAuditLog);
                        return processRecordLogs;
                    }
                }

                // processRelationships may modify these sets in place.
                Set<String> oldRelationIris = Util.getIrisFromDetails(oldValue);
                Set<String> newRelationIris = Util.getIrisFromDetails(newValue);
                processRecordLogs.addAll(processRelationships(key, recordLog, oldRelationIris, newRelationIris, recordIri, key, changeData));
            }
        }
        return processRecordLogs;
    }

    /**
     * attributeName and key receive the same value from the caller. When both sides are under
     * MAX_RELATION_COUNT, the change is the set difference: old {a, b} and new {b, c} unlink a and
     * link c. Otherwise the explicit __link and __unlink lists for this key in changeData are
     * used, and a missing list means nothing happens on that side.
     */
    private List<RecordLog> processRelationships(String attributeName, RecordLog recordLog, Set<String> oldRelationIris, Set<String> newRelationIris, String recordIri, String key, Map<String, Object> changeData) {

        List<RecordLog> processRelationshipRecordLogs = new ArrayList<>();
        if (oldRelationIris.size() < Consts.MAX_RELATION_COUNT && newRelationIris.size() < Consts.MAX_RELATION_COUNT) {
            ArrayList<String> commonRelationIds = new ArrayList<>(oldRelationIris);
            commonRelationIds.retainAll(newRelationIris);
            // removeAll modifies the caller's sets rather than copies.
            oldRelationIris.removeAll(commonRelationIds);
            newRelationIris.removeAll(commonRelationIds);
        } else {
            if (changeData != null && changeData.containsKey("__link")) {
                List<Object> linkedValues = ((Map<String, List<Object>>) changeData.get("__link")).get(key);
                if (linkedValues != null) {
                    newRelationIris = Util.getIrisFromDetails(linkedValues);
                } else {
                    newRelationIris = new HashSet<>();
                }
            } else {
                newRelationIris = new HashSet<>();
            }

            if (changeData != null && changeData.containsKey("__unlink")) {
                List<Object> unlinkedValues = ((Map<String, List<Object>>) changeData.get("__unlink")).get(key);
                if (unlinkedValues != null) {
                    oldRelationIris = Util.getIrisFromDetails(unlinkedValues);
                } else {
                    oldRelationIris = new HashSet<>();
                }
            } else {
                oldRelationIris = new HashSet<>();
            }
        }

        // All unlink entries come before link entries in the result.
        for (String oldRelationIri : oldRelationIris) {
            processRelationshipRecordLogs.addAll(processRelationship(
                    attributeName, recordLog, recordIri, oldRelationIri, Consts.Operation.UNLINK.toString(), true));
        }

        for (String newRelationIri : newRelationIris) {
            processRelationshipRecordLogs.addAll(processRelationship(
                    attributeName, recordLog, recordIri, newRelationIri, Consts.Operation.LINK.toString(), true));
        }
        return processRelationshipRecordLogs;
    }

    /**
     * Builds up to two entries for one relationship: one in the parent record's history
     * (relation1) and one in the related record's history (relation2). A side is skipped when its
     * type is teams or roles and isTwoWay is true, which every caller here passes. userOwners
     * changes yield a single entry on the parent.
     */
    private List<RecordLog> processRelationship(String attributeName, RecordLog parentRecordLog, String relation1Iri,
                                                String relation2Iri, String operation, Boolean isTwoWay) {
        Util.raiseInvalidAuditExceptionIfIRINotValid(relation1Iri);
        Util.raiseInvalidAuditExceptionIfIRINotValid(relation2Iri);

        String relation2Type = relation2Iri.split("/")[3];
        String relation2Uuid = relation2Iri.split("/")[4];

        ModelMetadata relation2ModelMetadata = cacheService.getModelMetadataWithAttributeListConvertedToMap(relation2Type);

        // The lookup provides the related record's display name and its team IRIs. The teams are
        // used on the entry written to the related record's history.
        Lookup relation2Lookup = cacheService.resolveLookup(relation2Iri, relation2ModelMetadata);
        String relation2DisplayName = relation2Lookup.getDisplayName();
        String relation2EntitySingularName = relation2ModelMetadata.getDescriptions().getSingular();

        Set<String> relation2RecordTeamIris = relation2Lookup.getTeamIris();

        // This word gives titles such as "... to Alert [A-1]" for a link and "... from Alert
        // [A-1]" for an unlink.
        String stringToFrom = operation.equals(Consts.Operation.LINK.toString()) ? "to" : "from";

        String title = "";
        List<RecordLog> recordLogs = new ArrayList<>();
        if ("userOwners".equals(attributeName)) {
            // The copy keeps the parent's operation, data and type, and only its title changes.
            RecordLog userOwnerRecordLog = parentRecordLog.createCopy();
            if (operation.equals(Consts.Operation.LINK.toString())) {
                userOwnerRecordLog.setTitle("User [" + relation2DisplayName + "] added to owners of " + parentRecordLog.getEntitySingularName()
                        + " [" + parentRecordLog.getDisplayName() + "]");
            } else {
                userOwnerRecordLog.setTitle("User [" + relation2DisplayName + "] removed from owners of " + parentRecordLog.getEntitySingularName()
                        + " [" + parentRecordLog.getDisplayName() + "]");
            }
            recordLogs.add(userOwnerRecordLog);
            return recordLogs;
        }

        // This is the parent-side entry, for example "Indicator [X]" plus the operation with "ed",
        // then "to Alert [Y]". Its data and link details point at the related record.
        if (!(parentRecordLog.getEntityType().equals("teams") || parentRecordLog.getEntityType().equals("roles")) || !isTwoWay) {
            Map<String, Object> relation2RecordData = new HashMap<>();
            relation2RecordData.put("@id", relation2Iri);
            relation2RecordData.put("displayName", relation2DisplayName);

            RecordLog relation1RecordLog = parentRecordLog.createCopy();
            relation1RecordLog.setOperation(operation);
            relation1RecordLog.setLinkEntityDetails(Util.createLinkEntityDetails(relation2Iri, relation2EntitySingularName, relation2DisplayName));
            relation1RecordLog.setData(relation2RecordData);
            title = relation2EntitySingularName + " [" + relation2DisplayName + "] " + operation + "ed "
                    + stringToFrom + " " + relation1RecordLog.getEntitySingularName() +
                    " [" + relation1RecordLog.getDisplayName() + "]";
            relation1RecordLog.setTitle(title);
            recordLogs.add(relation1RecordLog);
        }

        // This is the related-side entry, retyped to the related record's UUID, type, names and
        // teams. Its data and link details point back at the parent.
        if (!(relation2Type.equals("teams") || relation2Type.equals("roles")) || !isTwoWay) {
            Map<String, Object> relation1RecordData = new HashMap<>();
            relation1RecordData.put("@id", relation1Iri);
            relation1RecordData.put("displayName", parentRecordLog.getDisplayName());

            RecordLog relation2RecordLog = parentRecordLog.createCopy();
            relation2RecordLog.setOperation(operation);
            relation2RecordLog.setEntityUuid(relation2Uuid);
            relation2RecordLog.setEntityType(relation2Type);
            relation2RecordLog.setEntitySingularName(relation2EntitySingularName);
            relation2RecordLog.setDisplayName(relation2DisplayName);
            relation2RecordLog.setTeamIris(relation2RecordTeamIris);
            relation2RecordLog.setLinkEntityDetails(Util.createLinkEntityDetails(
                    relation1Iri, parentRecordLog.getEntitySingularName(), parentRecordLog.getDisplayName()));
            relation2RecordLog.setData(relation1RecordData);
            title = parentRecordLog.getEntitySingularName() + " [" + parentRecordLog.getDisplayName()
                    + "] " + operation + "ed " + stringToFrom + " " + relation2EntitySingularName +
                    " [" + relation2DisplayName + "]";
            relation2RecordLog.setTitle(title);
            recordLogs.add(relation2RecordLog);
        }
        return recordLogs;
    }
}
