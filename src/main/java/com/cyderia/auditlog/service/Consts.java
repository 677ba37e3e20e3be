/*
 * Holds shared string keys and labels for the audit service. They cover record field names,
 * '@'-prefixed metadata keys, and the operation names that also key diff results. They also cover
 * component and subcomponent names and a queue name. The class has no behavior, and all members
 * are public static final.
 */
package com.cyderia.auditlog.service;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Class that stores all constant variables used in other classes
 */
public final class Consts {
    public static final String PICKLISTS = "picklists";
    public static final String PICKLIST_NAMES = "picklist_names";
    public static final String COMMENTS_TYPE = "comments";
    public static final String COMMENT_CONTENT = "content";
    public static final String FILE_TYPE = "files";
    public static final String FILENAME = "filename";
    public static final String OLD_DATA = "oldData";
    public static final String NEW_DATA = "newData";
    public static final String MODIFY_DATE = "modifyDate";
    public static final String CREATE_DATE = "createDate";
    public static final String MODIFY_USER = "modifyUser";
    public static final String CREATE_USER = "createUser";

    /**
     * Maps fixed record attribute keys to display labels; ImmutableMap keeps the builder's order,
     * rejects later changes and fails at build time on a duplicate key.
     */
    public static final Map<String,String> FIXED_ATTRIBUTE_SINGULAR_NAMES = ImmutableMap.<String,String>builder()
                                                            .put(MODIFY_DATE, "Modified On")
                                                            .put(CREATE_DATE, "Created On")
                                                            .put(MODIFY_USER, "Modified By")
                                                            .put(CREATE_USER, "Created By")
                                                            .put("id", "Id")
                                                            .put("teams", "Teams")
                                                            .put("roles", "Roles")
                                                            .build();
    /**
     * Keys prefixed with '@' name metadata entries in a record; IRI is the identifying key of
     * lookup and picklist entries.
     */
    public static final String IRI = "@id";
    public static final String CONTEXT = "@context";
    public static final String SETTINGS = "@settings";
    public static final String PERMISSIONS = "@permissions";
    public static final String TYPE = "@type";
    public static final String UUID = "@uuid";
    public static final String DISPLAY_NAME = "@displayName";
    public static final String SINGULAR = "@singular";
    public static final String NAME_FIELD = "name";
    /**
     * Picklist items are identified by IRI and itemValue, and Util keeps only these two keys when
     * it trims or diffs picklists.
     */
    public static final String ITEMVALUE = "itemValue";
    public static final String OWNERS = "owners";
    public static final String PEOPLE = "people";
    public static final String TEAMS = "teams";
    public static final String ROLES = "roles";
    public static final String TEAM = "Team";
    public static final String ROLE = "Role";
    public static final String DATETIME = "datetime";

    /**
     * Create, Update and Delete also serve as the keys of the map returned by
     * Util.getListOfMapsDiff.
     */
    public static final String CREATE_OPERATION = "Create";
    public static final String UPDATE_OPERATION = "Update";
    public static final String DELETE_OPERATION = "Delete";
    public static final String LINK_OPERATION = "Link";
    public static final String UNLINK_OPERATION = "Unlink";
    public static final String COMMENT_OPERATION = "Comment";
    public static final String TRIGGER_OPERATION = "Trigger";
    public static final String EVENT_OPERATION = "Event";

    /**
     * Only records whose component equals this value are processed by RecordLogService; all others
     * are stored as failed records.
     */
    public static final String CRUDHUB_COMPONENT = "crudhub";

    public static final String ENTITY_RECORD_SUBCOMPONENT = "EntityRecord";
    public static final String MODEL_METADATA_SUBCOMPONENT = "ModelMetadata";
    public static final String STAGING_MODELMETADATA_SUBCOMPONENT = "StagingModelMetadata";

    public static final String ATTRIBUTES = "attributes";
    public static final String VALIDATION = "validation";

    public static final String BULK_ACTION = "bulkAction";
    public static final String VISIBILITY = "visibility";

    /**
     * Plain field names, unlike the '@'-prefixed TYPE and UUID keys above.
     */
    public static final String TYPE_FIELD = "type";
    public static final String UUID_FIELD = "uuid";

    public static final String AUDIT_LOG_QUEUE = "cyops.gateway.crudhub.data";
}
