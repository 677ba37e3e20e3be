package com.cyderia.auditlog.service;

import com.cyderia.auditlog.model.Lookup;
import com.cyderia.auditlog.model.ModelMetadata;
import com.cyderia.auditlog.model.RecordLog;
import com.cyderia.auditlog.util.Consts;
import com.cyderia.auditlog.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds audit logs for system modules. Most handlers fill in and return the caller's RecordLog
 * itself. Comment, widget and team handlers return copies, and some of them still change the
 * caller's log first.
 */
@Component
public class SystemModuleAuditor {
    final static Logger logger = LoggerFactory.getLogger(SystemModuleAuditor.class);
    @Autowired
    CacheService cacheService;
    @Autowired
    SystemSettingsAuditor systemSettingsAuditor;
    @Autowired
    Util util;

    /**
     * This method contains the logic to process all types of system module records
     * to be audited while creating or deleting the records
     * 
     * @param recordLog  record log which contains all the meta data about the
     *                   record which can be used to audit records of all system
     *                   modules.
     * @param data       Data needed to be audited.
     * @param moduleType system module type of the record
     * @return the audited record log, or null for an unhandled module type
     */
    public RecordLog auditSystemModuleRecordCreateOrDelete(RecordLog recordLog, Map<String, Object> data,
            String moduleType) {
        // A null module type throws from the switch. Unknown types return null. "system_settings"
        // is handled only on update, and "workflow_versions" and "email_templates" only here.
        switch (moduleType) {
            case "comments":
                return auditCommentsCreateOrDelete(recordLog, data);

            case "picklist_names":
                return auditPicklistsCreateOrDelete(recordLog, data);

            case "teams":
                return auditTeamsCreateOrDelete(recordLog, data);

            case "roles":
                return auditRolesCreateOrDelete(recordLog, data);

            case "workflows":
                return auditWorkflowsCreateOrDelete(recordLog, data);

            case "workflow_versions":
                return auditWorkflowVersionsCreateOrDelete(recordLog, data);

            case "email_templates":
                return auditEmailTemplatesCreateOrDelete(recordLog, data);

            case "dashboard":
                return auditDashboardCreateOrDelete(recordLog, data);

            case "reporting":
                return auditReportCreateOrDelete(recordLog, data);

            case "system_view_templates":
                return auditSVTCreateOrDelete(recordLog, data);

            case "rules":
                return auditRuleCreateOrDelete(recordLog, data);

            case "widgets":
                return auditWidgetCreateOrDelete(recordLog, data);

            case "workflow_groups":
                return auditWorkflowGroupCreateOrDelete(recordLog, data);

            default:
                return null;
        }
    }

    /**
     * This method contains logic to audit all changed records of all system module
     * 
     * @param recordLog  record log which contains all the meta data about the
     *                   record which can be used to audit records of all system
     *                   modules.
     * @param oldData    old record data
     * @param newData    new record data
     * @param moduleType system module type of the record
     * @return the audited record logs, or null for an unhandled module type
     */
    public List<RecordLog> auditSystemModuleRecordUpdate(RecordLog recordLog, Map<String, Object> oldData,
            Map<String, Object> newData, String moduleType) {
        // Unknown types return null; callers must tell that apart from an empty list, which some
        // handlers return when nothing changed.
        switch (moduleType) {
            case "comments":
                return auditCommentsUpdate(recordLog, oldData, newData);

            case "picklist_names":
                return auditPicklistUpdate(recordLog, oldData, newData);

            case "teams":
                return auditTeamUpdate(recordLog, oldData, newData);

            case "roles":
                return auditRoleUpdate(recordLog, oldData, newData);

            case "system_settings":
                return systemSettingsAuditor.auditSystemSettingsUpdate(recordLog, oldData, newData);

            case "workflows":
                return auditWorkflowsUpdate(recordLog, oldData, newData);
            
            case "dashboard":
                return auditDashboardUpdate(recordLog, oldData, newData);

            case "reporting":
                return auditReportUpdate(recordLog, oldData, newData);
            
            case "system_view_templates":
                return auditSVTUpdate(recordLog, oldData, newData);

            case "rules":
                return auditRuleUpdate(recordLog, oldData, newData);
                
            case "widgets":
                return auditWidgetUpdate(recordLog, oldData, newData);

            case "workflow_groups":
                return auditWorkflowGroupUpdate(recordLog, oldData, newData);


            default:
                return null;
        }
    }

    /**
     * This method contains the logic to process any comment to be audited while
     * creating or deleting the records
     * 
     * @param recordLog  record log which contains all the meta data about the
     *                   record which can be used to audit records of all system
     *                   modules.
     * @param recordData comment data needed to be audited.
     * @return
     */
    private RecordLog auditCommentsCreateOrDelete(RecordLog recordLog, Map<String, Object> recordData) {
        String commentContent = (String) recordData.get("content");
        // Only the first non-empty ArrayList value other than "owners" is used, and the method
        // returns inside the loop on its first element. Null is returned when no such entry
        // exists.
        for (Map.Entry<String, Object> entry : recordData.entrySet()) {
            // commentedRecordIri is a list and can contain more than 1 value, but only
            // the first commented record is used to build the record log
            if (entry.getValue() instanceof ArrayList && !((List<String>) entry.getValue()).isEmpty()
                    && !entry.getKey().equals("owners")) {
                Set<String> commentedRecordIris = Util.getIrisFromDetails(entry.getValue());
                for (Iterator iterator = commentedRecordIris.iterator(); iterator.hasNext();) {
                    String commentedRecordIri = (String) iterator.next();
                    RecordLog auditRecordLog = recordLog.createCopy();
                    String type = "";
                    String uuid = "";
                    ModelMetadata modelMetadata = null;
                    Lookup lookup = null;
                    String displayNameValue = "";
                    String singular = "";
                    // The IRI splits on "/" so that, for "/api/3/teams/abc", index 3 is "teams"
                    // and index 4 is "abc". A value that is not an IRI still yields a log, with
                    // empty type, uuid and singular and no suffix on the title.
                    if (Util.isIri(commentedRecordIri)) {
                        // extract entity type which is present at 4th index
                        type = commentedRecordIri.split("/")[3];
                        // extract uuid which is present at 5th index
                        uuid = commentedRecordIri.split("/")[4];
                        modelMetadata = cacheService.getModelMetadataWithAttributeListConvertedToMap(type);
                        lookup = cacheService.resolveLookup(commentedRecordIri, modelMetadata);
                        singular = modelMetadata.getDescriptions().getSingular();
                        displayNameValue = lookup.getDisplayName();
                    }
                    String title = "";
                    String operation = recordLog.getOperation();

                    if (Consts.Operation.CREATE.toString().equals(operation)) {
                        title = "New comment Added";
                    } else if (Consts.Operation.DELETE.toString().equals(operation)) {
                        title = "Comment Deleted";
                    } else if (Consts.Operation.SOFT_DELETE.toString().equals(operation)) {
                        title = "Comment Soft Deleted";
                    }
                    // The entity suffix is added only when the title, singular name and display
                    // name are all non-empty. A create reads " to ", the delete kinds read " from
                    // ", e.g. "Comment Deleted from Team [Ops]". Any other operation leaves the
                    // title empty.
                    if (!title.isEmpty() && singular != null && !singular.isEmpty() && displayNameValue != null
                            && !displayNameValue.isEmpty()) {
                        title += (Consts.Operation.CREATE.toString().equals(operation) ? " to " : " from ") + singular
                                + " [" + displayNameValue + "]";
                    }

                    // commentContent is effectively final, which lets the initializer block read
                    // it.
                    Map<String, Object> commentData = new HashMap<String, Object>() {
                        {
                            put("content", commentContent);
                        }
                    };
                    auditRecordLog.setTitle(title);
                    auditRecordLog.setEntitySingularName(singular);
                    auditRecordLog.setEntityType(type);
                    auditRecordLog.setEntityUuid(uuid);
                    // The operation is forced to COMMENT on the copy only. The title above was
                    // already built from the original operation read off recordLog.
                    auditRecordLog.setOperation(Consts.Operation.COMMENT.toString());
                    auditRecordLog.setDisplayName(displayNameValue);
                    auditRecordLog.setData(commentData);
                    return auditRecordLog;
                }

            }
        }
        return null;
    }

    /**
     * This method contains the logic to audit the picklist to be audited while
     * creating or deleting the picklist
     * 
     * @param recordLog record log which contains all the meta data about the record
     *                  which can be used to audit records of all system modules.
     * @param data      picklist data needed to be audited.
     * @return
     */
    private RecordLog auditPicklistsCreateOrDelete(RecordLog recordLog, Map<String, Object> data) {
        String displayName = (String) data.get("name");
        recordLog.setDisplayName(displayName);
        // extract picklist details
        List<Map<String, Object>> picklistsDetails = (ArrayList) data.get("picklists");
        Map<String, Object> resolvedRecordData = new HashMap<String, Object>();
        // The verb defaults to the operation plus "d", e.g. "Create" gives "Created";
        // SECOND_FORM_MAP supplies the forms this rule cannot build.
        String operationVerb = recordLog.getOperation() + "d";
        if (Consts.SECOND_FORM_MAP.containsKey(recordLog.getOperation())) {
            operationVerb = Consts.SECOND_FORM_MAP.get(recordLog.getOperation());
        }
        String title = "Picklist [" + recordLog.getDisplayName() + "] " + operationVerb;
        // Without a "picklists" entry the title has no item list and the stored data is an empty
        // map.
        if (picklistsDetails != null) {
            List<String> picklists = Util.getPicklistNamesFromPicklistDetails(picklistsDetails);
            title += " with items " + picklists.toString();
            resolvedRecordData.put("picklists", picklists);
        }
        recordLog.setTitle(title);
        recordLog.setData(resolvedRecordData);
        recordLog.setEntitySingularName("Picklist");
        return recordLog;
    }

    /**
     * This method contains the logic to audit the team to be audited while creating
     * or deleting the team records
     * 
     * @param recordLog record log which contains all the meta data about the record
     *                  which can be used to audit records of all system modules.
     * @param data      team data needed to be audited.
     * @return
     */
    private RecordLog auditTeamsCreateOrDelete(RecordLog recordLog, Map<String, Object> data) {
        String displayName = (String) data.get("name");
        recordLog.setDisplayName(displayName);
        recordLog.setEntitySingularName("Team");
        recordLog.setTitle(
                recordLog.getEntitySingularName() + " [" + displayName + "] " + recordLog.getOperation() + "d ");
        recordLog.setData(null);
        return recordLog;
    }

    /**
     * This method contains the logic to audit the role to be audited while creating
     * or deleting the role records
     * 
     * @param recordLog record log which contains all the meta data about the record
     *                  which can be used to audit records of all system modules.
     * @param data      role data needed to be audited.
     * @return
     */
    private RecordLog auditRolesCreateOrDelete(RecordLog recordLog, Map<String, Object> data) {
        String displayName = (String) data.get("name");
        recordLog.setDisplayName(displayName);
        recordLog.setEntitySingularName("Role");
        recordLog.setTitle(
                recordLog.getEntitySingularName() + " [" + displayName + "] " + recordLog.getOperation() + "d ");
        recordLog.setData(null);
        return recordLog;
    }

    /**
     * This method contains the logic to audit the playbook to be audited while
     * creating or deleting the playbook records
     * 
     * @param recordLog record log which contains all the meta data about the record
     *                  which can be used to audit records of all system modules.
     * @param data      playbook data needed to be audited.
     * 
     * @return
     */
    private RecordLog auditWorkflowsCreateOrDelete(RecordLog recordLog, Map<String, Object> data) {
        String displayName = (String) data.get("name");
        recordLog.setDisplayName(displayName);
        recordLog.setEntitySingularName("Playbook");
        recordLog.setEntityType("playbooks");
        String operationVerb = recordLog.getOperation() + "d";
        if (Consts.SECOND_FORM_MAP.containsKey(recordLog.getOperation())) {
            operationVerb = Consts.SECOND_FORM_MAP.get(recordLog.getOperation());
        }
        recordLog.setTitle(recordLog.getEntitySingularName() + " [" + displayName + "] " + operationVerb);
        // A create stores no data. Any other operation stores the playbook wrapped as a
        // collection.
        if (recordLog.getOperation().equals(Consts.Operation.CREATE.toString())) {
            recordLog.setData(null);
        } else {
            // The IRIs must be replaced before wrapping, so the stored collection carries bare
            // uuids. replaceAtIdWithUuid alters the passed map itself.
            recordLog.setData(createCollection(replaceAtIdWithUuid(data)));
        }
        return recordLog;
    }

    /**
     * This method contains the logic to audit the playbook versions to be audited
     * while creating or deleting the playbook versions records
     * 
     * @param recordLog
     * @param data
     * @return
     */
    private RecordLog auditWorkflowVersionsCreateOrDelete(RecordLog recordLog, Map<String, Object> data) {
        String operation = "Version " + recordLog.getOperation() + "d";
        String playbookName = "";
        // The workflow may arrive as an embedded map with its name, or as an IRI string that is
        // resolved through the lookup cache with empty metadata.
        if (data.get("workflow") instanceof Map) {
            Map<String, Object> workflowDetails = (Map<String, Object>) data.get("workflow");
            playbookName = (String) workflowDetails.get("name");
        } else {
            String playbookIRI = (String) data.get("workflow");
            ModelMetadata playbookMMD = new ModelMetadata();
            Lookup lookup = cacheService.resolveLookup(playbookIRI, playbookMMD);
            playbookName = lookup.getDisplayName();

        }
        // The default "" applies only when "note" is absent. A note key mapped to null is
        // concatenated as "null".
        String title = "Version [" + (String) data.getOrDefault("note", "") + "] " + recordLog.getOperation()
                + "d For Playbook [" + playbookName + "]";
        recordLog.setDisplayName(playbookName);
        recordLog.setEntitySingularName("Playbook");
        recordLog.setEntityType("playbooks");
        recordLog.setTitle(title);
        // The operation is overwritten only after the title is built, because the title needs the
        // plain operation, e.g. "Version [note] Deleted For Playbook [X]".
        recordLog.setOperation(operation);
        recordLog.setData(null);
        return recordLog;
    }

    /**
     * This method contains the logic to audit the emailtemplate to be audited while
     * creating or deleting the emailtemplates
     * 
     * @param recordLog record log which contains all the meta data about the record
     *                  which can be used to audit records of all system modules.
     * @param data      emailtemplate data needed to be audited.
     * @return
     */
    private RecordLog auditEmailTemplatesCreateOrDelete(RecordLog recordLog, Map<String, Object> data) {
        String displayName = (String) data.get("name");
        recordLog.setDisplayName(displayName);
        recordLog.setEntitySingularName("EmailTemplate");
        recordLog.setTitle(
                recordLog.getEntitySingularName() + " [" + displayName + "] " + recordLog.getOperation() + "d ");
        // Only content and subject are kept from the template data.
        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("content", data.get("content"));
        dataMap.put("subject", data.get("subject"));
        recordLog.setData(dataMap);
        return recordLog;
    }

    /**
     * This method contains the logic to audit the dashboard records to be audited
     * while creating or deleting the dashboard records
     * 
     * @param recordLog recordLog which contains primary data associated with
     *                  entityType.
     * @param data      dashboard record to be audited.
     * @return
     */
    private RecordLog auditDashboardCreateOrDelete(RecordLog recordLog, Map<String, Object> data) {
        String displayName = (String) data.get("displayName");
        recordLog.setDisplayName(displayName);
        recordLog.setEntitySingularName("Dashboard");
        recordLog.setTitle(
                recordLog.getEntitySingularName() + " [" + displayName + "] " + recordLog.getOperation() + "d ");
        recordLog.setData(null);
        return recordLog;
    }

    /**
     * This method contains the logic to audit the report records to be audited
     * while creating or deleting the report records
     * 
     * @param recordLog recordLog which contains primary data associated with
     *                  entityType.
     * @param data      report record to be audited.
     * @return
     */
    private RecordLog auditReportCreateOrDelete(RecordLog recordLog, Map<String, Object> data) {
        String displayName = (String) data.get("displayName");
        recordLog.setDisplayName(displayName);
        recordLog.setEntitySingularName("Report");
        recordLog.setTitle(
                recordLog.getEntitySingularName() + " [" + displayName + "] " + recordLog.getOperation() + "d ");
        // The whole report data map is stored as is.
        recordLog.setData(data);
        return recordLog;
    }

    /**
     * This method contains the logic to audit SVT system modules at the time of svt
     * creation and deletion
     * 
     * @param recordLog record log which contains all the meta data about the
     *                  record which can be used to audit records of all system
     *                  modules.
     * @param data      system view template data needed to be audited.
     * @return
     */
    private RecordLog auditSVTCreateOrDelete(RecordLog recordLog, Map<String, Object> data) {
        recordLog.setEntitySingularName("SystemViewTemplate");
        String uuid = (String) data.get("uuid");
        recordLog.setEntityUuid(uuid);
        String title = "";
        String operationVerb = recordLog.getOperation() + "d";
        if (Consts.SECOND_FORM_MAP.containsKey(recordLog.getOperation())) {
            operationVerb = Consts.SECOND_FORM_MAP.get(recordLog.getOperation());
        }
        // The "app" uuid is audited as the navigation template. Other uuids must have at least
        // three dash-separated parts, e.g. "x-alerts-list" gives module "alerts" and type "list".
        if ("app".equals(uuid)) {
            title = "Template [Navigation] " + operationVerb;
        } else {
            String moduleType = uuid.split("-")[1];
            String svtType = uuid.split("-")[2];
            title = "Template [" + svtType + "] " + operationVerb + " for module [" + moduleType + "]";
        }
        recordLog.setTitle(title);
        recordLog.setData(data);
        recordLog.setDisplayName(uuid);
        return recordLog;

    }

    /**
     * This method contains the logic to audit rule system modules at the time of
     * rule creation and deletion
     * 
     * @param recordLog record log which contains all the meta data about the record
     *                  which can be used to audit records of all system modules.
     * @param data      rule data needed to be audited.
     * @return
     */
    private RecordLog auditRuleCreateOrDelete(RecordLog recordLog, Map<String, Object> data) {
        String displayName = (String) data.get("name");
        recordLog.setDisplayName(displayName);
        recordLog.setEntitySingularName("Rule");
        recordLog.setTitle(
                recordLog.getEntitySingularName() + " [" + displayName + "] " + recordLog.getOperation() + "d ");
        recordLog.setData(null);
        return recordLog;
    }

    /**
     * This method contains the logic to audit widget records while creating or
     * deleting them; a delete is audited as an uninstall
     * 
     * @param recordLog
     * @param data
     * @return
     */
    private RecordLog auditWidgetCreateOrDelete(RecordLog recordLog, Map<String, Object> data) {
        // The IRI is captured up front because it is needed for cache eviction after the operation
        // may have been rewritten.
        String recordIri = (String) data.getOrDefault("@id", null);
        ModelMetadata modelMetadata = cacheService
                .getModelMetadataWithAttributeListConvertedToMap(recordLog.getEntityType());
        recordLog.setDisplayName(Util.generateDisplayNameValueFromRecord(modelMetadata, data));
        recordLog.setEntitySingularName(modelMetadata.getDescriptions().getSingular());
        // get the primary data resolved
        Map<String, Object> primaryDataResolved = util.getPrimaryDataResolved(data);
        // The caller's log itself is switched from DELETE to UNINSTALL before copying. The copy,
        // the verb and the cache check below all see UNINSTALL.
        if (Consts.Operation.DELETE.toString().equals(recordLog.getOperation())) {
            recordLog.setOperation(Consts.Operation.UNINSTALL.toString());
        }
        RecordLog createOrDeleteAuditRecordLog = recordLog.createCopy();
        createOrDeleteAuditRecordLog.setData(primaryDataResolved);
        String operationVerb = createOrDeleteAuditRecordLog.getOperation() + "d";
        if (Consts.SECOND_FORM_MAP.containsKey(createOrDeleteAuditRecordLog.getOperation())) {
            operationVerb = Consts.SECOND_FORM_MAP.get(createOrDeleteAuditRecordLog.getOperation());
        }
        createOrDeleteAuditRecordLog.setTitle(createOrDeleteAuditRecordLog.getEntitySingularName() + " "
                + "[" + createOrDeleteAuditRecordLog.getDisplayName() + "] "
                + operationVerb);

        // Only uninstall and delete-during-import evict the lookup, so later resolutions of this
        // IRI do not return the removed widget's cached display name. A create leaves the cache as
        // it is.
        if (Consts.Operation.UNINSTALL.toString().equals(createOrDeleteAuditRecordLog.getOperation())
                || Consts.Operation.DELETE_DURING_IMPORT.toString().equals(createOrDeleteAuditRecordLog.getOperation())) {
            cacheService.removeLookupFromCache(recordIri);
        }
        return createOrDeleteAuditRecordLog;
    }

    /**
     * This method contains the logic to audit playbook block records while
     * creating or deleting them
     * 
     * @param recordLog
     * @param data
     * @return
     */
    private RecordLog auditWorkflowGroupCreateOrDelete(RecordLog recordLog, Map<String, Object> data) {
        String displayName = (String) data.get("name");
        String description = (String) data.get("description");
        List<String> tags = null;
        // Tags are kept only when they arrive as an ArrayList; any other shape is dropped.
        if (data.get("recordTags") != null && data.get("recordTags") instanceof ArrayList<?>) {
            tags = (List<String>) data.get("recordTags");
        }
        recordLog.setDisplayName(displayName);
        recordLog.setEntitySingularName("Playbook Block");
        recordLog.setEntityType("workflow_groups");
        Map<String, Object> workflowGroupData = new HashMap<String, Object>();
        workflowGroupData.put("name",displayName);
        workflowGroupData.put("description",description);
        // The uuid comes from the incoming log, not from the data map.
        workflowGroupData.put("uuid",recordLog.getEntityUuid());
        if(tags!=null) {
            workflowGroupData.put("recordTags", tags);
        }
        String operationVerb = recordLog.getOperation() + "d";
        if (Consts.SECOND_FORM_MAP.containsKey(recordLog.getOperation())) {
            operationVerb = Consts.SECOND_FORM_MAP.get(recordLog.getOperation());
        }
        recordLog.setTitle(recordLog.getEntitySingularName() + " [" + displayName + "] " + operationVerb);
        recordLog.setData(workflowGroupData);
        return recordLog;
    }

    /**
     * This method contains the logic to audit the comment records to be audited
     * while updating the comment record
     * 
     * @param recordLog recordLog which contains primary data associated with
     *                  entityType.
     * @param oldData   old comment record to be audited.
     * @param newData   new comment record to be audited.
     * @return
     */
    private List<RecordLog> auditCommentsUpdate(RecordLog recordLog, Map<String, Object> oldData,
            Map<String, Object> newData) {
        List<RecordLog> processedRecordLogs = new ArrayList<>();
        Map<String, Object> newPrimaryDataResolved = util.getPrimaryDataResolved(newData);
        Map<String, Object> oldPrimaryDataResolved = util.getPrimaryDataResolved(oldData);
        Map<String, Object> commentDiff = null;
        // The diff is set only when the resolved data differ; otherwise whatever data the incoming
        // log carried is kept on every copy.
        if (!oldPrimaryDataResolved.equals(newPrimaryDataResolved)) {
            commentDiff = Util.getMapDiff(oldPrimaryDataResolved, newPrimaryDataResolved, null, null, null);
            recordLog.setData(commentDiff);
        }
        // "owners" must be present in the new data as a list; a null value makes the HashSet
        // constructor throw.
        Set<String> teamIris = new HashSet<String>((List<String>) newData.get("owners"));
        recordLog.setTeamIris(teamIris);
        // Unlike create or delete, every IRI in every qualifying list gets its own log. Non-IRI
        // values are only logged at debug level. The result is an empty list, never null, when
        // nothing qualifies.
        for (Map.Entry<String, Object> entry : newData.entrySet()) {
            if (entry.getValue() instanceof ArrayList && !((List<String>) entry.getValue()).isEmpty()
                    && !entry.getKey().equals("owners")) {
                List<String> commentedRecordIris = (List<String>) entry.getValue();
                for (String commentedRecordIri : commentedRecordIris) {
                    if (Util.isIri(commentedRecordIri)) {
                        RecordLog auditRecordLog = recordLog.createCopy();
                        String type = commentedRecordIri.split("/")[3];
                        String uuid = commentedRecordIri.split("/")[4];
                        ModelMetadata modelMetadata = cacheService
                                .getModelMetadataWithAttributeListConvertedToMap(type);
                        Lookup lookup = cacheService.resolveLookup(commentedRecordIri, modelMetadata);
                        String displayNameValue = lookup.getDisplayName();
                        String singular = modelMetadata.getDescriptions().getSingular();
                        String title = "Comment Edited on " + singular + " [" + displayNameValue + "]";

                        auditRecordLog.setEntitySingularName(singular);
                        auditRecordLog.setEntityType(type);
                        auditRecordLog.setEntityUuid(uuid);
                        auditRecordLog.setOperation(Consts.Operation.COMMENT.toString());
                        auditRecordLog.setTitle(title);
                        auditRecordLog.setDisplayName(displayNameValue);
                        processedRecordLogs.add(auditRecordLog);
                    } else {
                        logger.debug(commentedRecordIri + " is not an IRI");
                    }
                }
            }
        }
        return processedRecordLogs;
    }

    /**
     * This method contains the logic to process any picklist to be audited while
     * updating the picklist
     * 
     * @param recordLog record log which contains all the meta data about the record
     *                  which can be used to audit records of all system modules.
     * @param oldData   old picklist record to be audited.
     * @param newData   new picklist record to be audited.
     * @return
     */
    private List<RecordLog> auditPicklistUpdate(RecordLog recordLog, Map<String, Object> oldData,
            Map<String, Object> newData) {
        String displayName = (String) newData.get("name");
        recordLog.setDisplayName(displayName);
        List<Map<String, Object>> oldPicklists = (ArrayList) oldData.get("picklists");
        List<Map<String, Object>> newPicklists = (ArrayList) newData.get("picklists");
        // retainAll on each keySet removes every other key from the caller's picklist maps, not
        // from a copy. Only the IRI, value and colour take part in the comparison and in the
        // stored diff.
        List<String> usedPicklistKeys = Arrays.asList("@id", "itemValue", "color");
        if (oldPicklists != null) {
            oldPicklists.stream().forEach(element -> {
                element.keySet().retainAll(usedPicklistKeys);
            });
        }
        if (newPicklists != null) {
            newPicklists.stream().forEach(element -> {
                element.keySet().retainAll(usedPicklistKeys);
            });
        }
        // An unchanged list returns null rather than an empty list. When the old list is null,
        // processing goes on even if the new one is null too.
        if (oldPicklists != null && oldPicklists.equals(newPicklists)) {
            return null;
        }

        // This first diff only lists changed items by IRI so their cached picklists can be
        // evicted. Each updated entry holds "@id" as a map with "oldData". The full diff stored on
        // the log is computed again below.
        Map<String, Object> listOfMapDiff = Util.getListOfMapsDiff(oldPicklists, newPicklists, "@id", null,
                Arrays.asList("@id"), null);
        List<Map<String, Object>> changedPicklistIris = (List<Map<String, Object>>) listOfMapDiff
                .get(Consts.Operation.UPDATE.toString());
        if (changedPicklistIris != null && !changedPicklistIris.isEmpty()) {
            for (Map<String, Object> element : changedPicklistIris) {
                Object item = element.get("@id");
                if (item instanceof Map) {
                    String iri = ((Map<String, String>) item).get("oldData");
                    if (iri != null) {
                        cacheService.removePicklistFromCache(iri);
                    }
                }
            }
        }
        recordLog.setData(Util.getListOfMapsDiff(oldPicklists, newPicklists, "@id", null, null, null));
        recordLog.setEntitySingularName("Picklist");
        String operationVerb = recordLog.getOperation() + "d";
        if (Consts.SECOND_FORM_MAP.containsKey(recordLog.getOperation())) {
            operationVerb = Consts.SECOND_FORM_MAP.get(recordLog.getOperation());
        }
        String title = "Picklist [" + recordLog.getDisplayName() + "] " + operationVerb;
        recordLog.setTitle(title);
        return Arrays.asList(recordLog);
    }

    /**
     * This method contains the logic to process the creation of collection for
     * playbook
     * 
     * @param workflow playbook data
     * @return
     */
    private Map<String, Object> createCollection(Map<String, Object> workflow) {
        // The playbook is wrapped as the single workflow of a single collection named after it,
        // e.g. "Triage" becomes "Triage-Restored".
        String playbookName = (String) workflow.get("name");
        Map<String, Object> collection = new HashMap<String, Object>();
        collection.put("type", "workflow_collections");
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("@type", "WorkflowCollection");
        data.put("name", playbookName + "-Restored");
        data.put("description", null);
        data.put("visible", true);
        data.put("workflows", new ArrayList<Map<String, Object>>(Arrays.asList(workflow)));
        collection.put("data", new ArrayList<Map<String, Object>>(Arrays.asList(data)));
        return collection;
    }

    /**
     * This method contains the logic to process the replacing the @id with uuid in
     * playbook
     * 
     * @param data workflow data
     * @return
     */
    private Map<String, Object> replaceAtIdWithUuid(Map<String, Object> data) {
        // The map and its nested steps and routes are rewritten in place and recursively. "@id" is
        // replaced by "uuid" holding segment 4, e.g. "/api/3/workflows/abc" gives "abc". A null or
        // empty "@id" is moved across unchanged.
        if (data.containsKey("@id")) {
            String value = (String) data.get("@id");
            if (value != null && !value.isEmpty()) {
                value = value.split("/")[4];
            }
            data.remove("@id");
            data.put("uuid", value);
        }
        if (data.containsKey("steps")) {
            List<Map<String, Object>> steps = (List<Map<String, Object>>) data.get("steps");
            List<Map<String, Object>> updatedSteps = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> step : steps) {
                updatedSteps.add(replaceAtIdWithUuid(step));
            }
            data.put("steps", updatedSteps);
        }
        if (data.containsKey("routes")) {
            List<Map<String, Object>> routes = (List<Map<String, Object>>) data.get("routes");
            List<Map<String, Object>> updatedRoutes = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> route : routes) {
                updatedRoutes.add(replaceAtIdWithUuid(route));
            }
            data.put("routes", updatedRoutes);
        }
        return data;
    }

    /**
     * This method contains the logic to audit an actor linked to or unlinked from
     * a team while updating the team record
     * 
     * @param recordLog     record log which contains all the meta data about the
     *                      record which can be used to audit records of all system
     *                      modules.
     * @param actorIri      IRI of the linked or unlinked actor
     * @param teamName      name of the team
     * @param operationType link or unlink operation
     * @return RecordLog of type RecordLog
     */
    private RecordLog auditTeamUpdateEntry(RecordLog recordLog, String actorIri, String teamName,
            String operationType) {
        // The actor IRI follows the same layout, with type at segment 3 and uuid at segment 4. The
        // log is filed under the actor, with the actor's own team IRIs, and links back to the
        // team.
        String moduleType = actorIri.split("/")[3];
        ModelMetadata actorModelMetadata = cacheService.getModelMetadataWithAttributeListConvertedToMap(moduleType);
        RecordLog actorAuditLog = recordLog.createCopy();
        Lookup actor = cacheService.resolveLookup(actorIri, actorModelMetadata);
        String actorUuid = actorIri.split("/")[4];
        String actorType = actorIri.split("/")[3];

        actorAuditLog.setDisplayName(actor.getDisplayName());
        actorAuditLog.setEntitySingularName(actorModelMetadata.getDescriptions().getSingular());
        actorAuditLog.setOperation(operationType);
        actorAuditLog.setEntityUuid(actorUuid);
        actorAuditLog.setEntityType(actorType);
        actorAuditLog.setTeamIris(actor.getTeamIris());
        actorAuditLog.setData(null);
        String title = "Team [" + teamName + "] Linked to " + actorModelMetadata.getDescriptions().getSingular()
                + " [" + actor.getDisplayName() + "]";
        actorAuditLog.setLinkEntityDetails(
                Util.createLinkEntityDetails("/api/3/teams/" + recordLog.getEntityUuid(), "Team", teamName));
        actorAuditLog.setTitle(title);
        return actorAuditLog;
    }

    /**
     * This method contains the logic to audit the team attached to entity to be
     * audited while updating the team record
     * 
     * @param recordLog record log which contains all the meta data about the record
     *                  which can be used to audit records of all system modules.
     * @param oldData   old team record to be audited.
     * @param newData   new team record to be audited.
     * @return List of type RecordLog
     */
    private List<RecordLog> auditTeamUpdate(RecordLog recordLog, Map<String, Object> oldData,
            Map<String, Object> newData) {
        List<RecordLog> teamUpdateAuditLogs = new ArrayList<RecordLog>();

        String teamName = (String) newData.get("name");

        List<String> teamHierarchyKeys = Arrays.asList("parents", "siblings", "children");
        List<String> teamDetailKeys = Arrays.asList("name", "description");

        // Hierarchy keys and detail keys are diffed separately, so one update can produce up to
        // two team logs plus one log per linked or unlinked actor.
        Map<String, Object> teamHierarchyDiff = Util.getMapDiff(oldData, newData, null, teamHierarchyKeys, null);
        Map<String, Object> teamDetailDiff = Util.getMapDiff(oldData, newData, null, teamDetailKeys, null);

        if (!teamHierarchyDiff.isEmpty()) {
            RecordLog teamHierarchyAuditLog = recordLog.createCopy();
            teamHierarchyAuditLog.setTitle("Hierarchy for Team [" + teamName + "] Updated");
            teamHierarchyAuditLog.setEntitySingularName("Team");
            teamHierarchyAuditLog.setData(teamHierarchyDiff);
            teamUpdateAuditLogs.add(teamHierarchyAuditLog);
        }
        if (!teamDetailDiff.isEmpty()) {
            RecordLog teamDetailAuditLog = recordLog.createCopy();
            teamDetailAuditLog.setTitle("Attribute(s) [" + String.join(", ", teamDetailDiff.keySet()) + "] Updated in Team [" + teamName + "]");
            teamDetailAuditLog.setEntitySingularName("Team");
            teamDetailAuditLog.setData(teamDetailDiff);
            teamUpdateAuditLogs.add(teamDetailAuditLog);
        }

        List<String> oldActorIris = (List<String>) oldData.get("actors");
        List<String> newActorIris = (List<String>) newData.get("actors");
        // The old and new actor lists from the caller's maps are changed in place: common IRIs are
        // stripped from both, so only unlinked and newly linked actors remain. When old actors
        // exist, new actors must not be null, or retainAll throws. When old actors are null, no
        // link or unlink logs are produced at all.
        if (oldActorIris != null) {
            ArrayList<String> commonActorIris = new ArrayList<String>(oldActorIris);
            commonActorIris.retainAll(newActorIris);
            oldActorIris.removeAll(commonActorIris);
            newActorIris.removeAll(commonActorIris);

            for (String oldActorIri : oldActorIris) {
                RecordLog removedActorAuditLog = auditTeamUpdateEntry(recordLog, oldActorIri, teamName,
                        Consts.Operation.UNLINK.toString());
                teamUpdateAuditLogs.add(removedActorAuditLog);
            }
            for (String newActorIri : newActorIris) {
                RecordLog addActorAuditLog = auditTeamUpdateEntry(recordLog, newActorIri, teamName,
                        Consts.Operation.LINK.toString());
                teamUpdateAuditLogs.add(addActorAuditLog);
            }

        }

        return teamUpdateAuditLogs;
    }

    /**
     * This method contains the logic to audit the role to be audited while updating
     * the role record
     * 
     * @param recordLog record log which contains all the meta data about the record
     *                  which can be used to audit records of all system modules.
     * @param oldData   old role record to be audited.
     * @param newData   new role record to be audited.
     * @return List of type RecordLog
     */
    private List<RecordLog> auditRoleUpdate(RecordLog recordLog, Map<String, Object> oldData,
            Map<String, Object> newData) {
        List<RecordLog> roleUpdateAuditLogs = new ArrayList<RecordLog>();
        String displayName = (String) newData.get("name");
        recordLog.setDisplayName(displayName);
        recordLog.setEntitySingularName("Role");
        recordLog.setTitle(
                recordLog.getEntitySingularName() + " [" + displayName + "] " + recordLog.getOperation() + "d ");
        // Role updates always give exactly one log and leave any existing data on it untouched.
        roleUpdateAuditLogs.add(recordLog);
        return roleUpdateAuditLogs;
    }

    /**
     * This method contains the logic to audit the playbook records to be audited
     * while updating the playbook record
     * 
     * @param recordLog recordLog which contains primary data associated with
     *                  entityType.
     * @param oldData   old playbook record to be audited.
     * @param newData   new playbook record to be audited.
     * @return
     */
    private List<RecordLog> auditWorkflowsUpdate(RecordLog recordLog, Map<String, Object> oldData,
            Map<String, Object> newData) {
        
        List<Map<String, Object>> oldSteps = (ArrayList) oldData.get("steps");
        String playbookName = (String) newData.get("name");
        String playbookIRI = (String) newData.get("@id");
        List<Map<String, Object>> newSteps = (ArrayList) newData.get("steps");
        List<String> diffKeys = Arrays.asList("name", "arguments", "stepType");
        List<String> mandatoryKeys = Arrays.asList("name", "stepType");
        List<String> excludeKeys = Arrays.asList("routes", "modifyDate", "modifyUser");
        // Steps are matched by "@id" and compared on name, arguments and step type. Name and step
        // type are the mandatory keys for each entry.
        Map<String, Object> stepsMapDiff = Util.getListOfMapsDiff(oldSteps, newSteps, "@id", null, diffKeys,
                mandatoryKeys);
        Map<String, Object> stepsMapDiffResult = new HashMap<>();
        for (Map.Entry<String, Object> entry : stepsMapDiff.entrySet()) {
            List<Map<String, Object>> tempSteps = new ArrayList();
            String key = entry.getKey();
            List<Map<String, Object>> steps = (ArrayList) entry.getValue();
            // Updated steps carry per-key old/new maps, so the type id is read from the old side.
            // Created and deleted steps are raw step maps whose stepType is the id itself.
            if ("Update".equals(key)) {
                for (Map<String, Object> step : steps) {
                    Map<String, Object> stepData = new HashMap<>();
                    Map<String, Object> stepName = (Map) step.get("name");
                    String stepTypeId = (String) ((Map) step.get("stepType")).get("oldData");
                    Map<String, Object> playbookStepTypeNames = cacheService.getPlaybookStepTypes();
                    // Step type ids are translated to names through the cache; an id not in the
                    // map yields a null type.
                    String stepType = (String) playbookStepTypeNames.get(stepTypeId);
                    Map<String, Object> argumentsMap = (Map) step.getOrDefault("arguments", null);
                    stepData.put("stepName", stepName);
                    stepData.put("stepType", stepType);
                    if (argumentsMap!=null){
                        stepData.put("arguments", argumentsMap);
                    }
                    tempSteps.add(stepData);
                }
            } else {
                for (Map<String, Object> step : steps) {
                    Map<String, Object> stepNameType = new HashMap<>();
                    String stepName = (String) step.get("name");
                    String stepTypeId = (String) step.get("stepType");
                    Map<String, Object> playbookStepTypeNames = cacheService.getPlaybookStepTypes();
                    String stepType = (String) playbookStepTypeNames.get(stepTypeId);
                    stepNameType.put("stepName", stepName);
                    stepNameType.put("stepType", stepType);
                    tempSteps.add(stepNameType);
                }
            }
            // The diff keys become past-tense labels: "Update" maps to "Updated", and "Create"
            // plus "d" gives "Created". These labels are what the checks below look up.
            String operationVerb = key + "d";
            if(Consts.SECOND_FORM_MAP.containsKey(key)){
                operationVerb = Consts.SECOND_FORM_MAP.get(key);
            }
            stepsMapDiffResult.put(operationVerb, tempSteps);
        }
        Map<String, Object> diff = new HashMap<>();
        // The top-level diff ignores routes and modification stamps. Steps are reported separately
        // through the step summary.
        if (!oldData.equals(newData)) {
            diff = Util.getMapDiff(oldData, newData, excludeKeys, null, null);
            // On a rename the cached lookup is evicted and resolved again. The display-name
            // attribute is set to "name" so the cache is refilled with the new playbook name.
            if (diff.containsKey("name")) {
                cacheService.removeLookupFromCache(playbookIRI);
                ModelMetadata playbookMMD = new ModelMetadata();
                playbookMMD.setDisplayName("name");
                cacheService.resolveLookup(playbookIRI, playbookMMD);
            }
        }
        // Each of the three lists must be present in the step summary; a missing key leaves a null
        // list here, and isEmpty on it throws. So the step diff is expected to yield Update,
        // Create and Delete entries, even when they are empty.
        List<Map<String, Object>> updated = (ArrayList) stepsMapDiffResult.get("Updated");
        List<Map<String, Object>> created = (ArrayList) stepsMapDiffResult.get("Created");
        List<Map<String, Object>> deleted = (ArrayList) stepsMapDiffResult.get("Deleted");
        // Null means no attribute and no step changed. Callers get null, not an empty list, in
        // that case.
        if(diff.isEmpty() && updated.isEmpty() && created.isEmpty() && deleted.isEmpty()){
            return null;
        }
        // The step summary is attached even when the attribute diff is empty.
        diff.put("steps", stepsMapDiffResult);
        recordLog.setData(diff);
        recordLog.setDisplayName(playbookName);
        String operationVerb = recordLog.getOperation() + "d";
        if(Consts.SECOND_FORM_MAP.containsKey(recordLog.getOperation())){
            operationVerb = Consts.SECOND_FORM_MAP.get(recordLog.getOperation());
        }
        String title = new StringBuilder("Playbook [").append(playbookName).append("] ").append(operationVerb).toString();

        recordLog.setTitle(title);
        recordLog.setEntitySingularName("Playbook");
        recordLog.setEntityType("playbooks");
        return Arrays.asList(recordLog);
    }

    /**
     * This method contains the logic to audit dashboard records while updating
     * the dashboard records
     * 
     * @param recordLog recordLog which contains primary data associated with
     *                  entityType.
     * @param oldData   old dashboard record to be audited.
     * @param newData   new dashboard record to be audited.
     * @return
     */
    private List<RecordLog> auditDashboardUpdate(RecordLog recordLog, Map<String, Object> oldData,
            Map<String, Object> newData) {
        List<RecordLog> dashboardUpdateAuditLogs = new ArrayList<RecordLog>();
        String displayName = (String) newData.get("displayName");
        recordLog.setDisplayName(displayName);
        recordLog.setEntitySingularName("Dashboard");
        recordLog.setTitle(
                recordLog.getEntitySingularName() + " [" + displayName + "] " + recordLog.getOperation() + "d ");
        // Dashboard updates always give one log and record no data.
        recordLog.setData(null);
        dashboardUpdateAuditLogs.add(recordLog);
        return dashboardUpdateAuditLogs;
    }

    /**
     * This method contains the logic to audit report records while updating the
     * report records
     * 
     * @param recordLog recordLog which contains primary data associated with
     *                  entityType.
     * @param oldData   old report record to be audited.
     * @param newData   new report record to be audited.
     * @return
     */
    private List<RecordLog> auditReportUpdate(RecordLog recordLog, Map<String, Object> oldData,
            Map<String, Object> newData) {
        List<RecordLog> reportUpdateAuditLogs = new ArrayList<RecordLog>();
        String displayName = (String) newData.get("displayName");
        recordLog.setDisplayName(displayName);
        recordLog.setEntitySingularName("Report");
        recordLog.setTitle(
                recordLog.getEntitySingularName() + " [" + displayName + "] " + recordLog.getOperation() + "d ");
        recordLog.setData(null);
        reportUpdateAuditLogs.add(recordLog);
        return reportUpdateAuditLogs;
    }

    /**
     * This method contains the logic to audit SVT system modules at the time of
     * svt updation
     * 
     * @param recordLog record log which contains all the meta data about the record
     *                  which can be used to audit records of all system modules.
     * @param oldData   old svt data
     * @param newData   new svt data
     */
    private List<RecordLog> auditSVTUpdate(RecordLog recordLog, Map<String, Object> oldData,
            Map<String, Object> newData) {
        List<RecordLog> svtUpdateAuditLogs = new ArrayList<RecordLog>();
        String uuid = (String) newData.get("uuid");
        String title = "";
        if ("app".equals(uuid)) {
            title = "Template [Navigation] " + recordLog.getOperation() + "d";
        } else {
            // Same uuid rule as on create: "app" or at least three dash-separated parts. The verb
            // here is always the operation plus "d", with no SECOND_FORM_MAP lookup.
            String moduleType = uuid.split("-")[1];
            String svtType = uuid.split("-")[2];
            title = "Template [" + svtType + "] " + recordLog.getOperation() + "d for module [" + moduleType + "]";
        }
        recordLog.setDisplayName(uuid);
        recordLog.setEntityUuid(uuid);
        recordLog.setEntitySingularName("SystemViewTemplate");
        recordLog.setTitle(title);
        svtUpdateAuditLogs.add(recordLog);
        return svtUpdateAuditLogs;
    }

    /**
     * This method contains the logic to audit rule records while updating the rule
     * records
     * 
     * @param recordLog recordLog which contains primary data associated with
     *                  entityType.
     * @param oldData   old rule record to be audited.
     * @param newData   new rule record to be audited.
     * @return
     */
    private List<RecordLog> auditRuleUpdate(RecordLog recordLog, Map<String, Object> oldData,
            Map<String, Object> newData) {
        List<RecordLog> ruleUpdateAuditLogs = new ArrayList<RecordLog>();
        String displayName = (String) newData.get("name");
        recordLog.setDisplayName(displayName);
        recordLog.setEntitySingularName("Rule");
        recordLog.setTitle(
                recordLog.getEntitySingularName() + " [" + displayName + "] " + recordLog.getOperation() + "d ");
        ruleUpdateAuditLogs.add(recordLog);
        return ruleUpdateAuditLogs;
    }

    /**
     * This method contains the logic to audit widget records while updating them;
     * a widget switched to installed is audited as published
     * 
     * @param recordLog
     * @param oldData
     * @param newData
     * @return
     */
    private List<RecordLog> auditWidgetUpdate(RecordLog recordLog, Map<String, Object> oldData,
            Map<String, Object> newData) {
        ModelMetadata modelMetadata = cacheService
                .getModelMetadataWithAttributeListConvertedToMap(recordLog.getEntityType());
        recordLog.setDisplayName(Util.generateDisplayNameValueFromRecord(modelMetadata, newData));
        recordLog.setEntitySingularName(modelMetadata.getDescriptions().getSingular());
        List<RecordLog> createOrDeleteAuditRecordLog = new ArrayList<RecordLog>();
        Map<String, Object> newPrimaryDataResolved = util.getPrimaryDataResolved(newData);
        Map<String, Object> oldPrimaryDataResolved = util.getPrimaryDataResolved(oldData);
        if (!oldPrimaryDataResolved.equals(newPrimaryDataResolved)) {
            Map<String, Object> diff = Util.getMapDiff(oldPrimaryDataResolved, newPrimaryDataResolved, null, null,
                    null);
            // The verb comes from SECOND_FORM_MAP only, without the "d" fallback. An operation
            // missing from the map yields "null" in the title.
            String operationVerb = Consts.SECOND_FORM_MAP.get(recordLog.getOperation());
            recordLog.setTitle("Attribute(s) " + diff.keySet().toString() + " " + operationVerb + " in "
                    + recordLog.getEntitySingularName() + " [" + recordLog.getDisplayName() + "]");
            recordLog.setData(diff);
        }
        // A missing "installed" in the old data counts as false. Only a change from false to true
        // becomes PUBLISH, and its title replaces any attribute title set above.
        if (Boolean.FALSE.equals(oldData.get("installed") == null ? Boolean.FALSE : oldData.get("installed"))
                && Boolean.TRUE.equals(newData.get("installed"))) {
            recordLog.setOperation(Consts.Operation.PUBLISH.toString());
            recordLog.setTitle("Widget [" + recordLog.getDisplayName() + "] "
                    + recordLog.getOperation() + "ed");
        }

        // The log is returned even when no attribute changed and no publish happened.
        createOrDeleteAuditRecordLog.add(recordLog);

        return createOrDeleteAuditRecordLog;
    }

    /**
     * This method contains the logic to audit the workflow_group records to be
     * audited while updating the workflow_group record
     * 
     * @param recordLog recordLog which contains primary data associated with
     *                  entityType.
     * @param oldData   old workflow_group record to be audited.
     * @param newData   new workflow_group record to be audited.
     * @return
     */
    private List<RecordLog> auditWorkflowGroupUpdate(RecordLog recordLog, Map<String, Object> oldData,
            Map<String, Object> newData) {
        List<RecordLog> processedRecordLogs = new ArrayList<>();
        Map<String, Object> newPrimaryDataResolved = util.getPrimaryDataResolved(newData);
        Map<String, Object> oldPrimaryDataResolved = util.getPrimaryDataResolved(oldData);
        Map<String, Object> workflowGroupDiff = null;
        recordLog.setEntitySingularName("Playbook Block");
        recordLog.setEntityType("workflow_groups");
        // Nothing is returned for an unchanged block: the list is empty, not null. The display
        // name comes from the incoming log, not from the new data.
        if (!oldPrimaryDataResolved.equals(newPrimaryDataResolved)) {
            workflowGroupDiff = Util.getMapDiff(oldPrimaryDataResolved, newPrimaryDataResolved, null, null, null);
            recordLog.setData(workflowGroupDiff);
            // As with widgets, the verb relies on SECOND_FORM_MAP alone.
            String operationVerb = Consts.SECOND_FORM_MAP.get(recordLog.getOperation());
            recordLog.setTitle("Attribute(s) " + workflowGroupDiff.keySet().toString() + " " + operationVerb + " in "
                    + recordLog.getEntitySingularName() + " [" + recordLog.getDisplayName() + "]");
            processedRecordLogs.add(recordLog);
        }
        return processedRecordLogs;
    }

}
