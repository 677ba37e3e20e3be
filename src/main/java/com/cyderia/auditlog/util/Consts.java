/*
 * Holds the fixed strings, numbers, lists, maps and enums that the audit log code compares
 * against, such as JSON keys, record-type names, component and channel names, configuration keys,
 * filter operator codes and two model-description JSON texts. Three of the enums keep display text
 * in a field and return it from toString, so concatenation and logging print labels like "Soft
 * Delete" or "Unknown Cause" rather than constant identifiers. SECOND_FORM_MAP is keyed by the
 * exact Operation labels, so a label and its map key have to change together or the lookup returns
 * null. Several lists repeat strings as literals that other constants in this class also hold, so
 * such pairs need to be edited together. All values are set during class initialization, and the
 * only methods are enum constructors and toString overrides.
 */
package com.cyderia.auditlog.util;

import static java.util.Map.entry;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Everything in the class is static except the failuresThatCanBeReProcessed list, which is an
 * instance field: each Consts object builds its own copy, and reading it needs an instance made
 * through the implicit public no-argument constructor. That list holds FSR_AUDIT_000,
 * FSR_AUDIT_003 and FSR_AUDIT_007. It comes from Arrays.asList, so it is fixed-size: set on an
 * element works, but add and remove throw UnsupportedOperationException.
 */
public final class Consts {

    // A list of failures for which the FSR logs should be reprocessed
    public final List<FailureCode> failuresThatCanBeReProcessed = Arrays.asList(
            FailureCode.FSR_AUDIT_000,
            FailureCode.FSR_AUDIT_003,
            FailureCode.FSR_AUDIT_007);

    /**
     * Maps an Operation label, as returned by Operation.toString, to its past-tense display text;
     * Operation.SOFT_DELETE prints "Soft Delete", which looks up "Moved to bin". Lookup is exact
     * and case-sensitive, so "soft delete" returns null. Labels with no entry, such as "Bulk
     * Delete", "Comment", "Login Success", "Upgrade", "Validate", "Replication Failed", "Start" or
     * "Stop", also return null from get, so callers need their own fallback. Map.ofEntries builds
     * an unmodifiable map and throws IllegalArgumentException during class initialization if a key
     * is duplicated. Values may repeat, as "Updated" does for both "Update" and
     * "Pre-Processing(Update)".
     */
    public static Map<String, String> SECOND_FORM_MAP = Map.ofEntries(
            entry("Create", "Created"),
            entry("Update", "Updated"),
            entry("Delete", "Deleted"),
            entry("Soft Delete", "Moved to bin"),
            entry("Restore", "Restored from bin"),
            entry("Link", "Linked"),
            entry("Unlink", "Unlinked"),
            entry("Trigger", "Triggered"),
            entry("Resume", "Resumed"),
            entry("Retry", "Rerun"),
            entry("Terminate", "Terminated"),
            entry("Version Created", "Version Created"),
            entry("Version Deleted", "Version Deleted"),
            entry("Install", "Installed"),
            entry("Uninstall", "Uninstalled"),
            entry("AddConfig", "Config Added"),
            entry("UpdateConfig", "Config Updated"),
            entry("DeleteConfig", "Config Deleted"),
            entry("Executed Action", "Action Executed"),
            entry("Activate", "Activated"),
            entry("Deactivate", "Deactivated"),
            entry("Publish", "Published"),
            entry("Import", "Imported"),
            entry("Update During Import", "Updated During Import"),
            entry("Overwrite During Import", "Overwritten During Import"),
            entry("Clone", "Cloned"),
            entry("Revert", "Reverted"),
            entry("Pre-Processing(Drop)", "Dropped"),
            entry("Pre-Processing(Update)", "Updated"),
            entry("Pre-Processing(Fail)", "Failed"));

    // List of all allowed operations in CS
    public enum Operation {
        /**
         * Each constant stores its display label in name, and toString returns that label;
         * Operation.LOGOUT prints "Log Out". The built-in name() and valueOf still work on the
         * constant identifier, so valueOf("Log Out") throws IllegalArgumentException while
         * valueOf("LOGOUT") succeeds. Mapping a stored label back to a constant therefore means
         * scanning values() and comparing toString. Because SECOND_FORM_MAP is keyed by these
         * labels, editing a label here requires the same edit to the matching key there.
         */
        CREATE("Create"),
        UPDATE("Update"),
        DELETE("Delete"),
        /**
         * The bulk and archival labels from here through ARCHIVAL_FAILURE have no SECOND_FORM_MAP
         * entry, so a past-tense lookup for any of them yields null.
         */
        BULK_DELETE("Bulk Delete"),
        BULK_INSERT("Bulk Insert"),
        /**
         * The label "Soft Delete" is not the same text as the outer SOFT_DELETE key "softDelete",
         * so the two cannot stand in for each other in lookups.
         */
        SOFT_DELETE("Soft Delete"),
        ARCHIVAL_START("Archival Start"),
        ARCHIVAL_FAILURE("Archival Failure"),
        RESTORE("Restore"),
        LINK("Link"),
        UNLINK("Unlink"),
        IMPORT("Import"),
        UPDATE_DURING_IMPORT("Update During Import"),
        /**
         * The label reads "Overwrite During Import", not a delete wording, so code matching on the
         * label has to use this text; SECOND_FORM_MAP turns it into "Overwritten During Import".
         */
        DELETE_DURING_IMPORT("Overwrite During Import"),
        /**
         * Neither "Comment" nor "Event" is a key in SECOND_FORM_MAP, although COMMENT is one of
         * the operations in OperationGroup.MODULE_DETAIL.
         */
        COMMENT("Comment"),
        EVENT("Event"),
        TRIGGER("Trigger"),
        RESUME("Resume"),
        /**
         * SECOND_FORM_MAP gives "Rerun" for "Retry", not a suffixed form, so past-tense text
         * cannot be derived by appending "ed" to a label; "Terminate" to "Terminated" happens to
         * fit that pattern, and "Retry" does not.
         */
        RETRY("Retry"),
        TERMINATE("Terminate"),
        /**
         * These two labels are already past tense; SECOND_FORM_MAP maps "Version Created" and
         * "Version Deleted" to themselves, so the display text stays unchanged.
         */
        VERSION_CREATED("Version Created"),
        VERSION_DELETED("Version Deleted"),
        /**
         * The three session labels, "Login Success", "Login Failed" and "Log Out", are absent from
         * SECOND_FORM_MAP. The identifier LOGOUT and its label also differ in spacing.
         */
        LOGIN_SUCCESS("Login Success"),
        LOGIN_FAILED("Login Failed"),
        LOGOUT("Log Out"),
        INSTALL("Install"),
        UNINSTALL("Uninstall"),
        UPGRADE("Upgrade"),
        /**
         * These three labels are single words with no space, "AddConfig", "DeleteConfig" and
         * "UpdateConfig", unlike most labels here. SECOND_FORM_MAP matches them only in that exact
         * form, so "Add Config" finds nothing.
         */
        ADD_CONFIG("AddConfig"),
        DELETE_CONFIG("DeleteConfig"),
        UPDATE_CONFIG("UpdateConfig"),
        /**
         * Listed in OperationGroup.MODULE_DETAIL; SECOND_FORM_MAP reorders its words to "Action
         * Executed" rather than changing the verb in place.
         */
        EXECUTED_ACTION("Executed Action"),
        ACTIVATE("Activate"),
        DEACTIVATE("Deactivate"),
        VALIDATE("Validate"),

        /**
         * Of the constants from here to STOP, REPLICATION_FAILED is the one listed in
         * OperationGroup.MODULE_DETAIL. PUBLISH, CLONE and REVERT have SECOND_FORM_MAP entries,
         * while "Replication Failed", "Collect", "Start" and "Stop" do not.
         */
        REPLICATION_FAILED("Replication Failed"),
        PUBLISH("Publish"),
        CLONE("Clone"),
        REVERT("Revert"),
        COLLECT("Collect"),
        START("Start"),
        STOP("Stop"),

        /**
         * These labels contain parentheses, as in "Pre-Processing(Drop)", and must be matched
         * character for character. SECOND_FORM_MAP reduces the three to "Dropped", "Updated" and
         * "Failed", so the display text of RULE_UPDATE is identical to that of a plain UPDATE.
         */
        RULE_DROP("Pre-Processing(Drop)"),
        RULE_UPDATE("Pre-Processing(Update)"),
        RULE_FAILED("Pre-Processing(Fail)");

        /**
         * Holds the label. It shares its identifier with the inherited final name() method but not
         * its value, because name() still returns the constant identifier such as "SOFT_DELETE".
         */
        private final String name;

        Operation(final String name) {
            this.name = name;
        }

        /**
         * Because toString returns the label, string concatenation and String.valueOf print "Soft
         * Delete" rather than "SOFT_DELETE"; code that needs the stable identifier gets it from
         * name().
         */
        @Override
        public String toString() {
            return this.name;
        }
    }

    // List of all possible combinations of record type for which all fields are
    // checked
    public enum OperationGroup {
        /**
         * Each group pairs a record-type string with the operations that belong to it. Membership
         * is tested through the list, so
         * OperationGroup.PICKLIST.operations.contains(Operation.DELETE) is false. The first
         * argument reads Consts.MODULE_DETAIL, a String constant declared further down in the
         * outer class with a literal initializer; Java inlines such compile-time constants, so its
         * value is present when this enum initializes regardless of declaration order.
         * MODULE_DETAIL lists ten operations covering create, update, linking, comments, triggers,
         * imports, replication failure and executed actions, but not DELETE, SOFT_DELETE or
         * RESTORE.
         */
        MODULE_DETAIL(Consts.MODULE_DETAIL, Arrays.asList(
                Operation.CREATE,
                Operation.UPDATE,
                Operation.LINK,
                Operation.UNLINK,
                Operation.COMMENT,
                Operation.TRIGGER,
                Operation.IMPORT,
                Operation.UPDATE_DURING_IMPORT,
                Operation.REPLICATION_FAILED,
                Operation.EXECUTED_ACTION)),
        /**
         * PICKLIST and MODEL_METADATA cover only CREATE and UPDATE, so any other operation on
         * those record types is outside the group.
         */
        PICKLIST(Consts.PICKLIST, Arrays.asList(Operation.CREATE, Operation.UPDATE)),
        MODEL_METADATA(Consts.MODEL_METADATA, Arrays.asList(Operation.CREATE, Operation.UPDATE));

        /**
         * Public copy of the record-type string, for example "picklist" for PICKLIST; toString
         * returns it, while name() returns the identifier "PICKLIST".
         */
        public final String name;
        /**
         * Public and final, but the Arrays.asList list is fixed-size rather than unmodifiable: set
         * on an element is allowed and changes the group for every reader of the enum, while add
         * and remove throw UnsupportedOperationException.
         */
        public final List<Operation> operations;

        OperationGroup(final String name, final List<Operation> operations) {
            this.name = name;
            this.operations = operations;
        }

        /**
         * Returns the lowercase record-type string, so toString().equals on a group compares
         * directly against MODULE_DETAIL, PICKLIST or MODEL_METADATA.
         */
        @Override
        public String toString() {
            return this.name;
        }
    }

    // Audit Log GUI
    public static final String MODULE_DETAIL = "module_detail";
    /**
     * PICKLIST ("picklist") differs from PICKLISTS ("picklists") further down only by the trailing
     * s, and PICKLIST_NAMES is a third separate string, so the three cannot be used
     * interchangeably.
     */
    public static final String PICKLIST = "picklist";
    public static final String MODEL_METADATA = "model_metadata";

    /**
     * DEFAULT_USER and DEFAULT_USER_ID hold identical text, so an equals check against either
     * matches a value filled from the other.
     */
    public static final String DEFAULT_SOURCE = "127.0.0.1";
    public static final String DEFAULT_USER = "SYSTEM";
    public static final String DEFAULT_USER_ID = "SYSTEM";
    public static final String DEFAULT_TEAM = "cs-non-ownable";

    /**
     * Ends with a slash, so a permission name such as AUDIT_LOG_PERMISSION can be appended
     * directly to form the path; adding another leading slash to the appended part would double
     * it.
     */
    public static final String PERMISSION_URL = "/api/permissions/";
    public static final String AUDIT_LOG_PERMISSION = "activities";
    /**
     * PICKLISTS is not in SYSTEM_MODULES below, while PICKLIST_NAMES is, so a contains check on
     * SYSTEM_MODULES gives different answers for the two.
     */
    public static final String PICKLISTS = "picklists";
    public static final String PICKLIST_NAMES = "picklist_names";
    public static final String SYSTEM_SETTINGS = "system_settings";
    /**
     * Display form of SYSTEM_SETTINGS; the two differ in case and separator, so comparing one
     * against the other with equals is always false.
     */
    public static final String SYSTEM_SETTINGS_SINGULAR = "System Settings";

    /**
     * Exact, case-sensitive list of eleven module strings; contains("Roles") is false. Only
     * SYSTEM_SETTINGS and PICKLIST_NAMES are referenced as constants, and the other entries are
     * literals that repeat the text of ROLES, COMMENTS_TYPE, WORKFLOWS, WORKFLOW_VERSIONS,
     * EMAIL_TEMPLATES, SVT_TYPE, RULE_TYPE, WIDGETS_TYPE and WORKFLOW_GROUPS. Changing one of
     * those constants therefore leaves this list unchanged, and both places need the same edit.
     * The list is fixed-size: add and remove throw UnsupportedOperationException.
     */
    public static final List<String> SYSTEM_MODULES = Arrays.asList(
            SYSTEM_SETTINGS,
            "roles",
            "comments",
            PICKLIST_NAMES,
            "workflows",
            "workflow_versions",
            "email_templates",
            "system_view_templates",
            "rules",
            "widgets",
            "workflow_groups");

    /**
     * Same text as the "comments" entry in SYSTEM_MODULES, so a record of this type is found in
     * that list. OLD_COMMENT and NEW_COMMENT are camelCase keys, while COMMENT_CONTENT is the
     * plain lowercase "content".
     */
    public static final String COMMENTS_TYPE = "comments";
    public static final String COMMENT_CONTENT = "content";
    public static final String OLD_COMMENT = "oldComment";
    public static final String NEW_COMMENT = "newComment";

    /**
     * The plural WIDGETS_TYPE matches the "widgets" entry of SYSTEM_MODULES, but the singular
     * WIDGET_TYPE does not, so a contains check with WIDGET_TYPE returns false.
     */
    public static final String WIDGETS_TYPE = "widgets";
    public static final String WIDGET_TYPE = "widget";

    public static final String FILE_TYPE = "files";
    public static final String FILENAME = "filename";

    /**
     * TENANT_TYPE equals the top-level type in TENANT_MODEL_METADATA_ENCODED_AS_STRING and the
     * type of the router JSON's tenants attribute; ROUTER_TYPE likewise equals the router JSON's
     * top-level type and the tenant JSON's router attribute type. These strings are not linked to
     * the JSON text, so changing one value here does not change the embedded JSON.
     */
    public static final String TENANT_TYPE = "tenants";
    public static final String ROUTER_TYPE = "routers";
    /**
     * The solution pack strings differ in case and spacing: SOLUTIONPACK_TYPE is "solutionpacks",
     * EXPORT_SOLUTIONPACK is camelCase "solutionPack", and SOLUTIONPACK_SINGULAR_NAME splits the
     * words, so none of them equals another.
     */
    public static final String SOLUTIONPACK_TYPE = "solutionpacks";
    public static final String EXPORTTEMPLATE_SINGULAR_NAME = "Export Template";
    public static final String SOLUTIONEXPORT_RECORDTYPE = "SolutionPack Export";
    public static final String EXPORT_SOLUTIONPACK = "solutionPack";
    public static final String SOLUTIONPACK_SINGULAR_NAME = "Solution Pack";

    /**
     * OLD_DATA and NEW_DATA are camelCase keys while DATA is the bare "data". RESTORE ("restore")
     * and SOFT_DELETE ("softDelete") are key strings, distinct from the Operation labels "Restore"
     * and "Soft Delete", so passing them to SECOND_FORM_MAP returns null.
     */
    public static final String OLD_DATA = "oldData";
    public static final String DATA = "data";
    public static final String ENTITY_TYPE = "entityType";
    public static final String RESTORE = "restore";
    public static final String SOFT_DELETE = "softDelete";
    public static final String NEW_DATA = "newData";
    
    /**
     * The stored key is "changeData", without the d that the constant name carries, so hand-typed
     * keys or text searches must use this exact spelling.
     */
    public static final String CHANGED_DATA = "changeData";

    /**
     * Both limits are 100 but are separate constants, so raising one leaves the other unchanged.
     */
    public static final int MAX_RELATION_COUNT = 100;
    public static final int MAX_UUIDS = 100;

    /**
     * These three strings also appear as literals in SYSTEM_MODULES, which does not refer to these
     * constants, so the two must be edited together.
     */
    public static final String WORKFLOWS = "workflows";
    public static final String WORKFLOW_GROUPS = "workflow_groups";
    public static final String WORKFLOW_VERSIONS = "workflow_versions";

    /**
     * EMAIL_TEMPLATES repeats the SYSTEM_MODULES entry; the singular name "EmailTemplate" has no
     * space, unlike "Export Template" or "Solution Pack".
     */
    public static final String EMAIL_TEMPLATES = "email_templates";
    public static final String EMAIL_TEMPLATES_SINGULAR_NAME = "EmailTemplate";

    /**
     * Neither DASHBOARD_TYPE nor REPORT_TYPE below is in SYSTEM_MODULES, and REPORT_TYPE is
     * "reporting" rather than a plural of its singular name.
     */
    public static final String DASHBOARD_TYPE = "dashboard";
    public static final String DASHBOARD_SINGULAR_NAME = "Dashboard";

    public static final String REPORT_TYPE = "reporting";
    public static final String REPORT_SINGULAR_NAME = "Report";

    /**
     * Matches the "system_view_templates" entry of SYSTEM_MODULES. TEMPLATE_SINGULAR_NAME and
     * SVT_SINGULAR_NAME are two different display strings, one spaced-free PascalCase and one a
     * single word.
     */
    public static final String SVT_TYPE = "system_view_templates";
    public static final String TEMPLATE_SINGULAR_NAME = "Template";
    public static final String SVT_SINGULAR_NAME = "SystemViewTemplate";
    /**
     * Pairs the fixed identifier "app" with the display text in NAVIGATION_TEMPLATE; an equals
     * check against a uuid value matches only that exact lowercase word.
     */
    public static final String NAVIGATION_TEMPLATE_UUID = "app";
    public static final String NAVIGATION_TEMPLATE = "Navigation";

    /**
     * RULE_TYPE matches the "rules" entry of SYSTEM_MODULES; CHANNEL_TYPE and CONNECTOR_TYPE are
     * not in that list, and CONNECTOR_TYPE is the singular "connector" unlike the plural type
     * strings around it.
     */
    public static final String RULE_TYPE = "rules";
    public static final String CHANNEL_TYPE = "channels";
    public static final String RULE_SINGULAR_NAME = "Rule";
    public static final String CONNECTOR_TYPE = "connector";
    public static final String CONNECTOR_SINGULAR_NAME = "Connector";

    /**
     * Singular "license", the same text as the license attribute name inside
     * TENANT_MODEL_METADATA_ENCODED_AS_STRING.
     */
    public static final String LICENSE_TYPE = "license";

    // Fixed attribute Ids
    public static final String CREATE_DATE = "createDate";
    /**
     * Of the fixed attribute ids in this group, only CREATE_DATE has an entry in
     * FIXED_ATTRIBUTE_SINGULAR_NAMES; DELETED_AT and PUBLISHED_DATE return null from that map.
     */
    public static final String DELETED_AT = "deletedAt";
    public static final String PUBLISHED_DATE = "publishedDate";

    /**
     * Maps attribute ids to display names; get("createDate") returns "Created On", and an id that
     * is not a key, such as "modifyDate", returns null. The literal "createUser" equals
     * CREATE_USER, and "teams" and "roles" equal TEAMS and ROLES, but the map does not refer to
     * those constants. Map.ofEntries makes the map unmodifiable and rejects duplicate keys during
     * class initialization.
     */
    public static final Map<String, String> FIXED_ATTRIBUTE_SINGULAR_NAMES = Map.ofEntries(
            entry(CREATE_DATE, "Created On"),
            entry("createUser", "Created By"),
            entry("id", "Id"),
            entry("teams", "Teams"),
            entry("roles", "Roles"));

    /**
     * Same text as the "createUser" key written literally in FIXED_ATTRIBUTE_SINGULAR_NAMES above;
     * that map does not read this constant, so changing it here does not change the map.
     */
    public static final String CREATE_USER = "createUser";

    public static final List<String> IGNORED_ATTRIBUTES = Arrays.asList("@context", "@settings", "modifyDate", "@type",
            "modifyUser");
    public static final String IRI = "@id";
    public static final String TYPE = "@type";
    /**
     * NAME_FIELD and DESCRIPTION_FIELD match attribute names in the embedded metadata JSON: "name"
     * in both texts and "description" in the tenant one. TEAM_DESCRIPTION_FIELD further down holds
     * the same "description" text.
     */
    public static final String NAME_FIELD = "name";
    public static final String DESCRIPTION_FIELD = "description";
    public static final String ACTORS_FIELD = "actors";
    /**
     * Same text as the "displayName" key used at top level and inside every attribute of the
     * embedded metadata JSON, where its value is a double-brace template such as "{{name}}" naming
     * an attribute.
     */
    public static final String DISPLAY_NAME_FIELD = "displayName";
    public static final String ITEMVALUE = "itemValue";

    // For fields with multiple owners
    public static final String OWNERS = "owners";
    /**
     * OWNERS, USER_OWNERS and TEAM_IRIS are three separate keys; a value stored under one is not
     * found under the others.
     */
    public static final String USER_OWNERS = "userOwners";
    public static final String TEAM_IRIS = "teamIris";

    // User Information
    public static final String PEOPLE = "people";
    /**
     * PEOPLE is the lowercase plural key and PERSON the capitalised singular; TEAM and ROLE
     * further down follow the capitalised form, while TEAMS and ROLES are lowercase.
     */
    public static final String PERSON = "Person";

    public static final String APPLIANCES = "appliances";
    /**
     * TEAMS and ROLES repeat the "teams" and "roles" keys of FIXED_ATTRIBUTE_SINGULAR_NAMES, and
     * ROLES also equals the "roles" entry of SYSTEM_MODULES. TAGS holds "recordTags", not "tags".
     */
    public static final String TEAMS = "teams";
    public static final String ROLES = "roles";
    public static final String TAGS = "recordTags";

    // Query Field
    public static final String FILTER_ARRAY = "filterArray";
    public static final String OBJECT = "object";

    // Team Field
    public static final String TEAM_DESCRIPTION_FIELD = "description";
    public static final String TEAM_CHILDREN_FIELD = "children";
    public static final String TEAM_PARENTS_FIELD = "parents";
    public static final String TEAM_SIBLINGS_FIELD = "siblings";
    /**
     * Built from the three constants above, so changing one of their values also changes this
     * list. TEAM_DESCRIPTION_FIELD is not part of it, so contains("description") is false. The
     * list is fixed-size.
     */
    public static final List<String> TEAM_HIERARCHY_FIELDS = Arrays.asList(TEAM_CHILDREN_FIELD, TEAM_PARENTS_FIELD,
            TEAM_SIBLINGS_FIELD);
    public static final String TEAM = "Team";
    public static final String ROLE = "Role";

    public static final String DATETIME = "datetime";

    // Audit Log Sources
    public static final String LIVESYNC = "livesync";
    /**
     * Lowercase source names compared with case-sensitive equals. The middle segment of several
     * channel names further down spells the same word: crudhub, das, postman, sealab, sdk, agent
     * and archival each appear there.
     */
    public static final String CRUDHUB_COMPONENT = "crudhub";
    public static final String DAS_COMPONENT = "das";
    public static final String POSTMAN_COMPONENT = "postman";
    public static final String SEALAB_COMPONENT = "sealab";
    public static final String SDK_COMPONENT = "sdk";
    public static final String AGENT_COMPONENT = "agent";
    public static final String CUSTOM_AUDIT = "custom";
    public static final String ARCHIVAL_AUDIT = "archival";

    // Subcomponents
    public static final String ENTITY_RECORD_SUBCOMPONENT = "EntityRecord";
    /**
     * Subcomponent names are PascalCase, unlike the lowercase component names above;
     * STAGING_MODELMETADATA_SUBCOMPONENT is MODEL_METADATA_SUBCOMPONENT with a "Staging" prefix,
     * so a startsWith or contains check on "ModelMetadata" matches both.
     */
    public static final String MODEL_METADATA_SUBCOMPONENT = "ModelMetadata";
    public static final String STAGING_MODELMETADATA_SUBCOMPONENT = "StagingModelMetadata";

    // Model metadata keys
    public static final String ATTRIBUTES = "attributes";
    /**
     * PASSWORD, VALIDATION, BULK_ACTION, VISIBILITY and TYPE_FIELD all occur in the embedded
     * metadata JSON, either as an attribute name ("password") or as a key present in every
     * attribute object. ATTRIBUTES is the top-level key holding that array. UUID_FIELD ("uuid")
     * occurs nowhere in those JSON texts. The formType value matching MANYTOMANY_FORM_TYPE does
     * not appear there either; the JSON uses "lookup" and "oneToMany".
     */
    public static final String PASSWORD = "password";
    public static final String VALIDATION = "validation";
    public static final String BULK_ACTION = "bulkAction";
    public static final String VISIBILITY = "visibility";
    public static final String TYPE_FIELD = "type";
    public static final String UUID_FIELD = "uuid";

    // For retrieving formType manyToMany
    public static final String MANYTOMANY_FORM_TYPE = "manyToMany";

    // RecordLog Configurations
    public static final String RECORD_LOG_QUEUE = "cyops.gateway.crudhub.data";
    /**
     * RECORD_LOG_QUEUE and EVENT_LOG_QUEUE differ only in their last segment, data versus event.
     * The crudhub, das, postman, sealab, sdk and agent names share one prefix, while
     * COMMON_EVENT_LOG_QUEUE and ARCHIVAL_EVENT_LOG_QUEUE use another. "common" has no matching
     * component constant.
     */
    public static final String EVENT_LOG_QUEUE = "cyops.gateway.crudhub.event";
    public static final String DAS_EVENT_LOG_QUEUE = "cyops.gateway.das.event";
    public static final String POSTMAN_EVENT_LOG_QUEUE = "cyops.gateway.postman.event";
    public static final String SEALAB_EVENT_LOG_QUEUE = "cyops.gateway.sealab.event";
    public static final String SDK_EVENT_LOG_QUEUE = "cyops.gateway.sdk.event";
    public static final String AGENT_EVENT_LOG_QUEUE = "cyops.gateway.agent.event";
    public static final String COMMON_EVENT_LOG_QUEUE = "fsr.gateway.common.event";
    public static final String ARCHIVAL_EVENT_LOG_QUEUE = "fsr.gateway.archival.event";

    // Logging Configurations
    public static final String SYSLOG_SECTION = "SYSLOG";
    /**
     * SYSLOG_SECTION is uppercase while its keys are lowercase; IS_ENABLED holds the plain word
     * "enabled" with no section prefix, so it identifies a setting only together with a section
     * name.
     */
    public static final String IS_ENABLED = "enabled";
    public static final String IS_STANDARD_CEF = "is_standard_cef";
    public static final String INCLUDE_DATA = "include_data";

    // Filter content
    public static final String FILTER = "filter";
    /**
     * Ends with an underscore, so a suffix appended directly produces the full key with no extra
     * separator.
     */
    public static final String AUDIT_FILTER_SETTING_PREFIX = "audit_filter_setting_";

    // Audit log level
    public static final String AUDIT_CONFIG_SECTION = "AUDIT_CONFIG";
    /**
     * The two level values are capitalised, "Detailed" and "Restricted"; equals against lowercase
     * input fails, while equalsIgnoreCase would match.
     */
    public static final String AUDIT_LOG_LEVEL = "audit_log_level";
    public static final String AUDIT_DETAILED_LOG_LEVEL = "Detailed";
    public static final String AUDIT_RESTRICTED_LOG_LEVEL = "Restricted";

    // Filter Operators
    public static final String EQUAL_OPERATOR = "eq";
    /**
     * Negated operators add an n prefix (eq and neq, in and nin), and the inclusive range forms
     * add a trailing e (gt and gte, lt and lte). All codes, including and and or, are lowercase.
     */
    public static final String NOT_EQUAL_OPERATOR = "neq";
    public static final String IN_OPERATOR = "in";
    public static final String NOT_IN_OPERATOR = "nin";
    public static final String GREATER_THAN_OPERATOR = "gt";
    public static final String GREATER_THAN_EQUAL_OPERATOR = "gte";
    public static final String LESS_THAN_OPERATOR = "lt";
    public static final String LESS_THAN_EQUAL_OPERATOR = "lte";
    public static final String AND_OPERATOR = "and";
    public static final String OR_OPERATOR = "or";
    /**
     * OPERATIONS holds "operations", the same word as the OperationGroup.operations field name,
     * but it is only a key string and is not linked to that field.
     */
    public static final String OPERATIONS = "operations";
    public static final String ENTITY_SINGULAR_NAMES = "entitySingularNames";

    // For Relationship Fields
    public static final String PLAYBOOK_IRIS = "playbookIris";
    public static final String USERS = "users";

    // For non relationship fields
    public static final String RECORD_TYPES_FIELD = "recordTypes";
    public static final String RECORD_TYPE_RULES_FIELD = "recordTypeRules";
    /**
     * Starts with RECORD_TYPES_FIELD and RECORD_TYPE_RULES_FIELD and adds six literals, eight
     * entries in all. Lookups are exact, so "RecordTypes" is not found. The list is fixed-size.
     */
    public static final List<String> NON_RELATIONSHIP_FIELDS = Arrays.asList(RECORD_TYPES_FIELD, RECORD_TYPE_RULES_FIELD,
            "options", "importedBy", "dependencies", "draftOptions", "installedOptions", "featuredTags");

    /**
     * A plain enum with no label field, so name() and toString both give the uppercase identifier;
     * valueOf("AUDIT") works and valueOf("audit") throws IllegalArgumentException.
     */
    public enum FilterType {
        SYSLOG,
        AUDIT,
        PURGE
    }

    /**
     * Like FilterType, it has no label, so conversion from text needs the exact uppercase
     * identifier, for example "AUDIT_FILTER_SETTING".
     */
    public enum DataType {
        STRING,
        INTEGER,
        BOOLEAN,
        FILTER,
        AUDIT_FILTER_SETTING
    }

    /**
     * Lowercase constants, unlike most enums here, so name() yields "tcp", "udp" or "relp" and
     * valueOf accepts exactly those lowercase strings; valueOf("TCP") throws
     * IllegalArgumentException.
     */
    public enum Protocol {
        tcp,
        udp,
        relp
    }

    /**
     * Same convention as Protocol: valueOf accepts "audit" and "application" only in lowercase.
     */
    public enum SyslogFilter {
        audit,
        application
    }

    /**
     * toString returns the reason text, not the code: FSR_AUDIT_003 prints "Failed to retrieve
     * record", while name() gives "FSR_AUDIT_003". The instance list failuresThatCanBeReProcessed
     * near the top of the class holds FSR_AUDIT_000, FSR_AUDIT_003 and FSR_AUDIT_007, so a
     * contains check on 001, 002, 004, 005 or 006 returns false.
     */
    public enum FailureCode {
        /**
         * Constants are declared in numeric order from 000 to 007, so ordinal() equals the numeric
         * suffix for each of them; FSR_AUDIT_006 has ordinal 6. Reordering the constants would
         * break that match.
         */
        FSR_AUDIT_000("Unknown Cause"),
        FSR_AUDIT_001("No valid component(das/crudhub/sealab) specified"),
        FSR_AUDIT_002("Invalid crudhub operation specified"),
        FSR_AUDIT_003("Failed to retrieve record"),
        FSR_AUDIT_004("Null pointer Exception"),
        FSR_AUDIT_005("Class Cast Exception"),
        FSR_AUDIT_006("Invalid IRI"),
        FSR_AUDIT_007("Could not establish connection with crudhub");

        /**
         * Holds the reason text that toString returns; the code identifier is available only
         * through name().
         */
        private final String failureReason;

        FailureCode(final String failureReason) {
            this.failureReason = failureReason;
        }

        @Override
        public String toString() {
            return this.failureReason;
        }
    }

    /**
     * Model description of the routers type held as JSON text, with \r\n line breaks and uneven
     * indentation that do not change its JSON meaning. It declares nine attributes: certificate,
     * password, username, vhost, tcpPort, apiPort, address, name and tenants. The tenants
     * attribute has type "tenants", formType "lookup" and dataSource.model "tenants", with
     * ownsRelationship false. The owning side is the router attribute of
     * TENANT_MODEL_METADATA_ENCODED_AS_STRING, whose ownsRelationship is true and whose
     * inversedField names this tenants attribute. Every attribute here has collection false and
     * encrypted false.
     */
    public static final String ROUTER_MODEL_METADATA_ENCODED_AS_STRING = "{\r\n" +
            "    \"type\" : \"routers\",\r\n" +
            "    \"tableName\" : \"routers\",\r\n" +
            "    \"ownable\" : true,\r\n" +
            "    \"trackable\" : true,\r\n" +
            "    \"defaultSort\" : [],\r\n" +
            "    \"indexable\" : true,\r\n" +
            "    \"writable\" : true,\r\n" +
            "    \"displayName\" : \"{{name}}\",\r\n" +
            "    \"descriptions\" : {\r\n" +
            "        \"singular\" : \"Router\",\r\n" +
            "        \"plural\" : \"Routers\"\r\n" +
            "    },\r\n" +
            "    \"attributes\" : [ \r\n" +
            "        {\r\n" +
            "       \"type\" : \"string\",\r\n" +
            "            \"name\" : \"certificate\",\r\n" +
            "            \"formType\" : \"textarea\",\r\n" +
            "            \"searchable\" : true,\r\n" +
            "            \"system\" : false,\r\n" +
            "            \"encrypted\" : false,\r\n" +
            "            \"gridColumn\" : true,\r\n" +
            "            \"collection\" : false,\r\n" +
            "            \"ownsRelationship\" : false,\r\n" +
            "            \"validation\" : {\r\n" +
            "                \"required\" : false,\r\n" +
            "                \"minlength\" : 0,\r\n" +
            "                \"maxlength\" : 10485761,\r\n" +
            "                \"_enableRange\" : false\r\n" +
            "            },\r\n" +
            "            \"bulkAction\" : {\r\n" +
            "                \"allow\" : false,\r\n" +
            "                \"buttonText\" : \"\",\r\n" +
            "                \"buttonIcon\" : \"\",\r\n" +
            "                \"buttonClass\" : \"btn btn-default btn-sm\"\r\n" +
            "            },\r\n" +
            "            \"tooltip\" : \"\",\r\n" +
            "            \"visibility\" : true,\r\n" +
            "            \"readable\" : true,\r\n" +
            "            \"writeable\" : true,\r\n" +
            "            \"identifier\" : false,\r\n" +
            "            \"unique\" : false,\r\n" +
            "            \"displayName\" : \"{{ certificate }}\",\r\n" +
            "            \"descriptions\" : {\r\n" +
            "                \"singular\" : \"Certificate\"\r\n" +
            "            }\r\n" +
            "        }, \r\n" +
            "        {\r\n" +
            "       \"type\" : \"string\",\r\n" +
            "            \"name\" : \"password\",\r\n" +
            "            \"formType\" : \"password\",\r\n" +
            "            \"searchable\" : false,\r\n" +
            "            \"system\" : false,\r\n" +
            "            \"encrypted\" : false,\r\n" +
            "            \"gridColumn\" : true,\r\n" +
            "            \"collection\" : false,\r\n" +
            "            \"ownsRelationship\" : false,\r\n" +
            "            \"validation\" : {\r\n" +
            "                \"required\" : false,\r\n" +
            "                \"minlength\" : 0,\r\n" +
            "                \"maxlength\" : 10485761\r\n" +
            "            },\r\n" +
            "            \"bulkAction\" : {\r\n" +
            "                \"allow\" : false,\r\n" +
            "                \"buttonText\" : \"\",\r\n" +
            "                \"buttonIcon\" : \"\",\r\n" +
            "                \"buttonClass\" : \"btn btn-default btn-sm\"\r\n" +
            "            },\r\n" +
            "            \"defaultValue\" : \"\",\r\n" +
            "            \"tooltip\" : \"\",\r\n" +
            "            \"visibility\" : true,\r\n" +
            "            \"readable\" : true,\r\n" +
            "            \"writeable\" : true,\r\n" +
            "            \"identifier\" : false,\r\n" +
            "            \"unique\" : false,\r\n" +
            "            \"displayName\" : \"{{ password }}\",\r\n" +
            "            \"descriptions\" : {\r\n" +
            "                \"singular\" : \"Password\"\r\n" +
            "            }\r\n" +
            "        }, \r\n" +
            "        {\r\n" +
            "       \"type\" : \"string\",\r\n" +
            "            \"name\" : \"username\",\r\n" +
            "            \"formType\" : \"text\",\r\n" +
            "            \"searchable\" : false,\r\n" +
            "            \"system\" : false,\r\n" +
            "            \"encrypted\" : false,\r\n" +
            "            \"gridColumn\" : true,\r\n" +
            "            \"collection\" : false,\r\n" +
            "            \"ownsRelationship\" : false,\r\n" +
            "            \"validation\" : {\r\n" +
            "                \"required\" : false,\r\n" +
            "                \"minlength\" : 0,\r\n" +
            "                \"maxlength\" : 10485761\r\n" +
            "            },\r\n" +
            "            \"bulkAction\" : {\r\n" +
            "                \"allow\" : false,\r\n" +
            "                \"buttonText\" : \"\",\r\n" +
            "                \"buttonIcon\" : \"\",\r\n" +
            "                \"buttonClass\" : \"btn btn-default btn-sm\"\r\n" +
            "            },\r\n" +
            "            \"defaultValue\" : \"\",\r\n" +
            "            \"tooltip\" : \"\",\r\n" +
            "            \"visibility\" : true,\r\n" +
            "            \"readable\" : true,\r\n" +
            "            \"writeable\" : true,\r\n" +
            "            \"identifier\" : false,\r\n" +
            "            \"unique\" : false,\r\n" +
            "            \"displayName\" : \"{{ username }}\",\r\n" +
            "            \"descriptions\" : {\r\n" +
            "                \"singular\" : \"User Name\"\r\n" +
            "            }\r\n" +
            "        }, \r\n" +
            "        {\r\n" +
            "       \"type\" : \"string\",\r\n" +
            "            \"name\" : \"vhost\",\r\n" +
            "            \"formType\" : \"text\",\r\n" +
            "            \"searchable\" : false,\r\n" +
            "            \"system\" : false,\r\n" +
            "            \"encrypted\" : false,\r\n" +
            "            \"gridColumn\" : true,\r\n" +
            "            \"collection\" : false,\r\n" +
            "            \"ownsRelationship\" : false,\r\n" +
            "            \"validation\" : {\r\n" +
            "                \"required\" : false,\r\n" +
            "                \"minlength\" : 0,\r\n" +
            "                \"maxlength\" : 10485761\r\n" +
            "            },\r\n" +
            "            \"bulkAction\" : {\r\n" +
            "                \"allow\" : false,\r\n" +
            "                \"buttonText\" : \"\",\r\n" +
            "                \"buttonIcon\" : \"\",\r\n" +
            "                \"buttonClass\" : \"btn btn-default btn-sm\"\r\n" +
            "            },\r\n" +
            "            \"defaultValue\" : \"\",\r\n" +
            "            \"tooltip\" : \"\",\r\n" +
            "            \"visibility\" : true,\r\n" +
            "            \"readable\" : true,\r\n" +
            "            \"writeable\" : true,\r\n" +
            "            \"identifier\" : false,\r\n" +
            "            \"unique\" : false,\r\n" +
            "            \"displayName\" : \"{{ vhost }}\",\r\n" +
            "            \"descriptions\" : {\r\n" +
            "                \"singular\" : \"Virtual Host\"\r\n" +
            "            }\r\n" +
            "        }, \r\n" +
            "        {\r\n" +
            "       \"type\" : \"integer\",\r\n" +
            "            \"name\" : \"tcpPort\",\r\n" +
            "            \"formType\" : \"integer\",\r\n" +
            "            \"searchable\" : true,\r\n" +
            "            \"system\" : false,\r\n" +
            "            \"encrypted\" : false,\r\n" +
            "            \"gridColumn\" : true,\r\n" +
            "            \"collection\" : false,\r\n" +
            "            \"ownsRelationship\" : false,\r\n" +
            "            \"validation\" : {\r\n" +
            "                \"required\" : false,\r\n" +
            "                \"minlength\" : 0,\r\n" +
            "                \"maxlength\" : 10485761\r\n" +
            "            },\r\n" +
            "            \"bulkAction\" : {\r\n" +
            "                \"allow\" : false,\r\n" +
            "                \"buttonText\" : \"\",\r\n" +
            "                \"buttonIcon\" : \"\",\r\n" +
            "                \"buttonClass\" : \"btn btn-default btn-sm\"\r\n" +
            "            },\r\n" +
            "            \"tooltip\" : \"\",\r\n" +
            "            \"visibility\" : true,\r\n" +
            "            \"readable\" : true,\r\n" +
            "            \"writeable\" : true,\r\n" +
            "            \"identifier\" : false,\r\n" +
            "            \"unique\" : false,\r\n" +
            "            \"displayName\" : \"{{ tcpPort }}\",\r\n" +
            "            \"descriptions\" : {\r\n" +
            "                \"singular\" : \"TCP Port\"\r\n" +
            "            }\r\n" +
            "        }, \r\n" +
            "        {\r\n" +
            "       \"type\" : \"integer\",\r\n" +
            "            \"name\" : \"apiPort\",\r\n" +
            "            \"formType\" : \"integer\",\r\n" +
            "            \"searchable\" : true,\r\n" +
            "            \"system\" : false,\r\n" +
            "            \"encrypted\" : false,\r\n" +
            "            \"gridColumn\" : true,\r\n" +
            "            \"collection\" : false,\r\n" +
            "            \"ownsRelationship\" : false,\r\n" +
            "            \"validation\" : {\r\n" +
            "                \"required\" : false,\r\n" +
            "                \"minlength\" : 0,\r\n" +
            "                \"maxlength\" : 10485761\r\n" +
            "            },\r\n" +
            "            \"bulkAction\" : {\r\n" +
            "                \"allow\" : false,\r\n" +
            "                \"buttonText\" : \"\",\r\n" +
            "                \"buttonIcon\" : \"\",\r\n" +
            "                \"buttonClass\" : \"btn btn-default btn-sm\"\r\n" +
            "            },\r\n" +
            "            \"tooltip\" : \"\",\r\n" +
            "            \"visibility\" : true,\r\n" +
            "            \"readable\" : true,\r\n" +
            "            \"writeable\" : true,\r\n" +
            "            \"identifier\" : false,\r\n" +
            "            \"unique\" : false,\r\n" +
            "            \"displayName\" : \"{{ apiPort }}\",\r\n" +
            "            \"descriptions\" : {\r\n" +
            "                \"singular\" : \"RabbitMQ Management Port\"\r\n" +
            "            }\r\n" +
            "        }, \r\n" +
            "        {\r\n" +
            "       \"type\" : \"string\",\r\n" +
            "            \"name\" : \"address\",\r\n" +
            "            \"formType\" : \"text\",\r\n" +
            "            \"searchable\" : false,\r\n" +
            "            \"system\" : false,\r\n" +
            "            \"encrypted\" : false,\r\n" +
            "            \"gridColumn\" : true,\r\n" +
            "            \"collection\" : false,\r\n" +
            "            \"ownsRelationship\" : false,\r\n" +
            "            \"validation\" : {\r\n" +
            "                \"required\" : false,\r\n" +
            "                \"minlength\" : 0,\r\n" +
            "                \"maxlength\" : 10485761\r\n" +
            "            },\r\n" +
            "            \"bulkAction\" : {\r\n" +
            "                \"allow\" : false,\r\n" +
            "                \"buttonText\" : \"\",\r\n" +
            "                \"buttonIcon\" : \"\",\r\n" +
            "                \"buttonClass\" : \"btn btn-default btn-sm\"\r\n" +
            "            },\r\n" +
            "            \"defaultValue\" : \"\",\r\n" +
            "            \"tooltip\" : \"\",\r\n" +
            "            \"visibility\" : true,\r\n" +
            "            \"readable\" : true,\r\n" +
            "            \"writeable\" : true,\r\n" +
            "            \"identifier\" : false,\r\n" +
            "            \"unique\" : false,\r\n" +
            "            \"displayName\" : \"{{ address }}\",\r\n" +
            "            \"descriptions\" : {\r\n" +
            "                \"singular\" : \"Router Address\"\r\n" +
            "            }\r\n" +
            "        }, \r\n" +
            "        {\r\n" +
            "       \"type\" : \"string\",\r\n" +
            "            \"name\" : \"name\",\r\n" +
            "            \"formType\" : \"text\",\r\n" +
            "            \"searchable\" : false,\r\n" +
            "            \"system\" : false,\r\n" +
            "            \"encrypted\" : false,\r\n" +
            "            \"gridColumn\" : true,\r\n" +
            "            \"collection\" : false,\r\n" +
            "            \"ownsRelationship\" : false,\r\n" +
            "            \"validation\" : {\r\n" +
            "                \"required\" : false,\r\n" +
            "                \"minlength\" : 0,\r\n" +
            "                \"maxlength\" : 10485761\r\n" +
            "            },\r\n" +
            "            \"bulkAction\" : {\r\n" +
            "                \"allow\" : false,\r\n" +
            "                \"buttonText\" : \"\",\r\n" +
            "                \"buttonIcon\" : \"\",\r\n" +
            "                \"buttonClass\" : \"btn btn-default btn-sm\"\r\n" +
            "            },\r\n" +
            "            \"defaultValue\" : \"\",\r\n" +
            "            \"tooltip\" : \"\",\r\n" +
            "            \"visibility\" : true,\r\n" +
            "            \"readable\" : true,\r\n" +
            "            \"writeable\" : true,\r\n" +
            "            \"identifier\" : false,\r\n" +
            "            \"unique\" : false,\r\n" +
            "            \"displayName\" : \"{{ name }}\",\r\n" +
            "            \"descriptions\" : {\r\n" +
            "                \"singular\" : \"Name\"\r\n" +
            "            }\r\n" +
            "        }, \r\n" +
            "        {\r\n" +
            "       \"type\" : \"tenants\",\r\n" +
            "            \"name\" : \"tenants\",\r\n" +
            "            \"formType\" : \"lookup\",\r\n" +
            "            \"dataSource\" : {\r\n" +
            "                \"model\" : \"tenants\"\r\n" +
            "            },\r\n" +
            "            \"searchable\" : false,\r\n" +
            "            \"system\" : false,\r\n" +
            "            \"encrypted\" : false,\r\n" +
            "            \"gridColumn\" : true,\r\n" +
            "            \"collection\" : false,\r\n" +
            "            \"ownsRelationship\" : false,\r\n" +
            "            \"validation\" : {\r\n" +
            "                \"required\" : false,\r\n" +
            "                \"minlength\" : 0,\r\n" +
            "                \"maxlength\" : 10485761\r\n" +
            "            },\r\n" +
            "            \"bulkAction\" : {\r\n" +
            "                \"allow\" : false,\r\n" +
            "                \"buttonText\" : \"\",\r\n" +
            "                \"buttonIcon\" : \"\",\r\n" +
            "                \"buttonClass\" : \"btn btn-default btn-sm\"\r\n" +
            "            },\r\n" +
            "            \"defaultValue\" : \"\",\r\n" +
            "            \"tooltip\" : \"\",\r\n" +
            "            \"visibility\" : true,\r\n" +
            "            \"readable\" : true,\r\n" +
            "            \"writeable\" : true,\r\n" +
            "            \"identifier\" : false,\r\n" +
            "            \"unique\" : false,\r\n" +
            "            \"displayName\" : \"{{ tenants }}\",\r\n" +
            "            \"descriptions\" : {\r\n" +
            "                \"singular\" : \"Tenants\"\r\n" +
            "            }\r\n" +
            "        }\r\n" +
            "    ]\r\n" +
            "}";

    /**
     * Tenant model description in the same layout, with nineteen attributes; "final static" means
     * the same as "static final". Its router attribute is the only one with collection true and
     * ownsRelationship true, and it uses formType "oneToMany", dataSource.model "routers",
     * inversedField "tenants" and an empty bulkAction object, unlike the filled bulkAction of
     * every other attribute. configState is an integer, active and ssl are booleans with formType
     * checkbox, router is typed "routers", and the rest are strings. The password, username and
     * vhost entries repeat the router JSON's entries of the same name.
     */
    public final static String TENANT_MODEL_METADATA_ENCODED_AS_STRING = "{\r\n" +
            "    \"type\" : \"tenants\",\r\n" +
            "    \"tableName\" : \"tenants\",\r\n" +
            "    \"ownable\" : true,\r\n" +
            "    \"trackable\" : true,\r\n" +
            "    \"defaultSort\" : [],\r\n" +
            "    \"indexable\" : true,\r\n" +
            "    \"writable\" : true,\r\n" +
            "    \"displayName\" : \"{{name}}\",\r\n" +
            "    \"descriptions\" : {\r\n" +
            "        \"singular\" : \"Tenant\",\r\n" +
            "        \"plural\" : \"Tenants\"\r\n" +
            "    },\r\n" +
            "    \"attributes\" : [ \r\n" +
            "        {\r\n" +
            "       \"type\" : \"string\",\r\n" +
            "            \"name\" : \"region\",\r\n" +
            "            \"formType\" : \"text\",\r\n" +
            "            \"searchable\" : false,\r\n" +
            "            \"system\" : false,\r\n" +
            "            \"encrypted\" : false,\r\n" +
            "            \"gridColumn\" : true,\r\n" +
            "            \"collection\" : false,\r\n" +
            "            \"ownsRelationship\" : false,\r\n" +
            "            \"validation\" : {\r\n" +
            "                \"required\" : false,\r\n" +
            "                \"minlength\" : 0,\r\n" +
            "                \"maxlength\" : 10485761\r\n" +
            "            },\r\n" +
            "            \"bulkAction\" : {\r\n" +
            "                \"allow\" : false,\r\n" +
            "                \"buttonText\" : \"\",\r\n" +
            "                \"buttonIcon\" : \"\",\r\n" +
            "                \"buttonClass\" : \"btn btn-default btn-sm\"\r\n" +
            "            },\r\n" +
            "            \"defaultValue\" : \"\",\r\n" +
            "            \"tooltip\" : \"\",\r\n" +
            "            \"visibility\" : true,\r\n" +
            "            \"readable\" : true,\r\n" +
            "            \"writeable\" : true,\r\n" +
            "            \"identifier\" : false,\r\n" +
            "            \"unique\" : false,\r\n" +
            "            \"displayName\" : \"{{ region }}\",\r\n" +
            "            \"descriptions\" : {\r\n" +
            "                \"singular\" : \"Region\"\r\n" +
            "            }\r\n" +
            "        }, \r\n" +
            "        {\r\n" +
            "       \"type\" : \"string\",\r\n" +
            "            \"name\" : \"otherFields2\",\r\n" +
            "            \"formType\" : \"text\",\r\n" +
            "            \"searchable\" : false,\r\n" +
            "            \"system\" : false,\r\n" +
            "            \"encrypted\" : false,\r\n" +
            "            \"gridColumn\" : true,\r\n" +
            "            \"collection\" : false,\r\n" +
            "            \"ownsRelationship\" : false,\r\n" +
            "            \"validation\" : {\r\n" +
            "                \"required\" : false,\r\n" +
            "                \"minlength\" : 0,\r\n" +
            "                \"maxlength\" : 10485761\r\n" +
            "            },\r\n" +
            "            \"bulkAction\" : {\r\n" +
            "                \"allow\" : false,\r\n" +
            "                \"buttonText\" : \"\",\r\n" +
            "                \"buttonIcon\" : \"\",\r\n" +
            "                \"buttonClass\" : \"btn btn-default btn-sm\"\r\n" +
            "            },\r\n" +
            "            \"defaultValue\" : \"\",\r\n" +
            "            \"tooltip\" : \"\",\r\n" +
            "            \"visibility\" : true,\r\n" +
            "            \"readable\" : true,\r\n" +
            "            \"writeable\" : true,\r\n" +
            "            \"identifier\" : false,\r\n" +
            "            \"unique\" : false,\r\n" +
            "            \"displayName\" : \"{{ otherFields2 }}\",\r\n" +
            "            \"descriptions\" : {\r\n" +
            "                \"singular\" : \"Other Fields 2\"\r\n" +
            "            }\r\n" +
            "        }, \r\n" +
            "        {\r\n" +
            "       \"type\" : \"string\",\r\n" +
            "            \"name\" : \"otherFields\",\r\n" +
            "            \"formType\" : \"text\",\r\n" +
            "            \"searchable\" : false,\r\n" +
            "            \"system\" : false,\r\n" +
            "            \"encrypted\" : false,\r\n" +
            "            \"gridColumn\" : true,\r\n" +
            "            \"collection\" : false,\r\n" +
            "            \"ownsRelationship\" : false,\r\n" +
            "            \"validation\" : {\r\n" +
            "                \"required\" : false,\r\n" +
            "                \"minlength\" : 0,\r\n" +
            "                \"maxlength\" : 10485761\r\n" +
            "            },\r\n" +
            "            \"bulkAction\" : {\r\n" +
            "                \"allow\" : false,\r\n" +
            "                \"buttonText\" : \"\",\r\n" +
            "                \"buttonIcon\" : \"\",\r\n" +
            "                \"buttonClass\" : \"btn btn-default btn-sm\"\r\n" +
            "            },\r\n" +
            "            \"defaultValue\" : \"\",\r\n" +
            "            \"tooltip\" : \"\",\r\n" +
            "            \"visibility\" : true,\r\n" +
            "            \"readable\" : true,\r\n" +
            "            \"writeable\" : true,\r\n" +
            "            \"identifier\" : false,\r\n" +
            "            \"unique\" : false,\r\n" +
            "            \"displayName\" : \"{{ otherFields }}\",\r\n" +
            "            \"descriptions\" : {\r\n" +
            "                \"singular\" : \"Other Fields\"\r\n" +
            "            }\r\n" +
            "        }, \r\n" +
            "        {\r\n" +
            "       \"type\" : \"string\",\r\n" +
            "            \"name\" : \"industry\",\r\n" +
            "            \"formType\" : \"text\",\r\n" +
            "            \"searchable\" : false,\r\n" +
            "            \"system\" : false,\r\n" +
            "            \"encrypted\" : false,\r\n" +
            "            \"gridColumn\" : true,\r\n" +
            "            \"collection\" : false,\r\n" +
            "            \"ownsRelationship\" : false,\r\n" +
            "            \"validation\" : {\r\n" +
            "                \"required\" : false,\r\n" +
            "                \"minlength\" : 0,\r\n" +
            "                \"maxlength\" : 10485761\r\n" +
            "            },\r\n" +
            "            \"bulkAction\" : {\r\n" +
            "                \"allow\" : false,\r\n" +
            "                \"buttonText\" : \"\",\r\n" +
            "                \"buttonIcon\" : \"\",\r\n" +
            "                \"buttonClass\" : \"btn btn-default btn-sm\"\r\n" +
            "            },\r\n" +
            "            \"defaultValue\" : \"\",\r\n" +
            "            \"tooltip\" : \"\",\r\n" +
            "            \"visibility\" : true,\r\n" +
            "            \"readable\" : true,\r\n" +
            "            \"writeable\" : true,\r\n" +
            "            \"identifier\" : false,\r\n" +
            "            \"unique\" : false,\r\n" +
            "            \"displayName\" : \"{{ industry }}\",\r\n" +
            "            \"descriptions\" : {\r\n" +
            "                \"singular\" : \"Industry\"\r\n" +
            "            }\r\n" +
            "        }, \r\n" +
            "        {\r\n" +
            "       \"type\" : \"string\",\r\n" +
            "            \"name\" : \"otherNotes\",\r\n" +
            "            \"formType\" : \"text\",\r\n" +
            "            \"searchable\" : false,\r\n" +
            "            \"system\" : false,\r\n" +
            "            \"encrypted\" : false,\r\n" +
            "            \"gridColumn\" : true,\r\n" +
            "            \"collection\" : false,\r\n" +
            "            \"ownsRelationship\" : false,\r\n" +
            "            \"validation\" : {\r\n" +
            "                \"required\" : false,\r\n" +
            "                \"minlength\" : 0,\r\n" +
            "                \"maxlength\" : 10485761\r\n" +
            "            },\r\n" +
            "            \"bulkAction\" : {\r\n" +
            "                \"allow\" : false,\r\n" +
            "                \"buttonText\" : \"\",\r\n" +
            "                \"buttonIcon\" : \"\",\r\n" +
            "                \"buttonClass\" : \"btn btn-default btn-sm\"\r\n" +
            "            },\r\n" +
            "            \"defaultValue\" : \"\",\r\n" +
            "            \"tooltip\" : \"\",\r\n" +
            "            \"visibility\" : true,\r\n" +
            "            \"readable\" : true,\r\n" +
            "            \"writeable\" : true,\r\n" +
            "            \"identifier\" : false,\r\n" +
            "            \"unique\" : false,\r\n" +
            "            \"displayName\" : \"{{ otherNotes }}\",\r\n" +
            "            \"descriptions\" : {\r\n" +
            "                \"singular\" : \"Other Notes\"\r\n" +
            "            }\r\n" +
            "        }, \r\n" +
            "        {\r\n" +
            "       \"type\" : \"integer\",\r\n" +
            "            \"name\" : \"configState\",\r\n" +
            "            \"formType\" : \"integer\",\r\n" +
            "            \"searchable\" : true,\r\n" +
            "            \"system\" : false,\r\n" +
            "            \"encrypted\" : false,\r\n" +
            "            \"gridColumn\" : true,\r\n" +
            "            \"collection\" : false,\r\n" +
            "            \"ownsRelationship\" : false,\r\n" +
            "            \"validation\" : {\r\n" +
            "                \"required\" : false,\r\n" +
            "                \"minlength\" : 0,\r\n" +
            "                \"maxlength\" : 10485761\r\n" +
            "            },\r\n" +
            "            \"bulkAction\" : {\r\n" +
            "                \"allow\" : false,\r\n" +
            "                \"buttonText\" : \"\",\r\n" +
            "                \"buttonIcon\" : \"\",\r\n" +
            "                \"buttonClass\" : \"btn btn-default btn-sm\"\r\n" +
            "            },\r\n" +
            "            \"tooltip\" : \"\",\r\n" +
            "            \"visibility\" : true,\r\n" +
            "            \"readable\" : true,\r\n" +
            "            \"writeable\" : true,\r\n" +
            "            \"identifier\" : false,\r\n" +
            "            \"unique\" : false,\r\n" +
            "            \"displayName\" : \"{{ configState }}\",\r\n" +
            "            \"descriptions\" : {\r\n" +
            "                \"singular\" : \"Configure State\"\r\n" +
            "            }\r\n" +
            "        }, \r\n" +
            "        {\r\n" +
            "       \"type\" : \"string\",\r\n" +
            "            \"name\" : \"license\",\r\n" +
            "            \"formType\" : \"text\",\r\n" +
            "            \"searchable\" : false,\r\n" +
            "            \"system\" : false,\r\n" +
            "            \"encrypted\" : false,\r\n" +
            "            \"gridColumn\" : true,\r\n" +
            "            \"collection\" : false,\r\n" +
            "            \"ownsRelationship\" : false,\r\n" +
            "            \"validation\" : {\r\n" +
            "                \"required\" : false,\r\n" +
            "                \"minlength\" : 0,\r\n" +
            "                \"maxlength\" : 10485761\r\n" +
            "            },\r\n" +
            "            \"bulkAction\" : {\r\n" +
            "                \"allow\" : false,\r\n" +
            "                \"buttonText\" : \"\",\r\n" +
            "                \"buttonIcon\" : \"\",\r\n" +
            "                \"buttonClass\" : \"btn btn-default btn-sm\"\r\n" +
            "            },\r\n" +
            "            \"defaultValue\" : \"\",\r\n" +
            "            \"tooltip\" : \"\",\r\n" +
            "            \"visibility\" : true,\r\n" +
            "            \"readable\" : true,\r\n" +
            "            \"writeable\" : true,\r\n" +
            "            \"identifier\" : false,\r\n" +
            "            \"unique\" : false,\r\n" +
            "            \"displayName\" : \"{{ license }}\",\r\n" +
            "            \"descriptions\" : {\r\n" +
            "                \"singular\" : \"License\"\r\n" +
            "            }\r\n" +
            "        }, \r\n" +
            "        {\r\n" +
            "       \"type\" : \"string\",\r\n" +
            "            \"name\" : \"configuration\",\r\n" +
            "            \"formType\" : \"richtext\",\r\n" +
            "            \"searchable\" : true,\r\n" +
            "            \"system\" : false,\r\n" +
            "            \"encrypted\" : false,\r\n" +
            "            \"gridColumn\" : true,\r\n" +
            "            \"collection\" : false,\r\n" +
            "            \"ownsRelationship\" : false,\r\n" +
            "            \"validation\" : {\r\n" +
            "                \"required\" : false,\r\n" +
            "                \"minlength\" : 0,\r\n" +
            "                \"maxlength\" : 10485761,\r\n" +
            "                \"_enableRange\" : false\r\n" +
            "            },\r\n" +
            "            \"bulkAction\" : {\r\n" +
            "                \"allow\" : false,\r\n" +
            "                \"buttonText\" : \"\",\r\n" +
            "                \"buttonIcon\" : \"\",\r\n" +
            "                \"buttonClass\" : \"btn btn-default btn-sm\"\r\n" +
            "            },\r\n" +
            "            \"tooltip\" : \"\",\r\n" +
            "            \"visibility\" : true,\r\n" +
            "            \"readable\" : true,\r\n" +
            "            \"writeable\" : true,\r\n" +
            "            \"identifier\" : false,\r\n" +
            "            \"unique\" : false,\r\n" +
            "            \"displayName\" : \"{{ configuration }}\",\r\n" +
            "            \"descriptions\" : {\r\n" +
            "                \"singular\" : \"Configuration\"\r\n" +
            "            }\r\n" +
            "        }, \r\n" +
            "        {\r\n" +
            "       \"type\" : \"string\",\r\n" +
            "            \"name\" : \"description\",\r\n" +
            "            \"formType\" : \"richtext\",\r\n" +
            "            \"searchable\" : true,\r\n" +
            "            \"system\" : false,\r\n" +
            "            \"encrypted\" : false,\r\n" +
            "            \"gridColumn\" : true,\r\n" +
            "            \"collection\" : false,\r\n" +
            "            \"ownsRelationship\" : false,\r\n" +
            "            \"validation\" : {\r\n" +
            "                \"required\" : false,\r\n" +
            "                \"minlength\" : 0,\r\n" +
            "                \"maxlength\" : 10485761,\r\n" +
            "                \"_enableRange\" : false\r\n" +
            "            },\r\n" +
            "            \"bulkAction\" : {\r\n" +
            "                \"allow\" : false,\r\n" +
            "                \"buttonText\" : \"\",\r\n" +
            "                \"buttonIcon\" : \"\",\r\n" +
            "                \"buttonClass\" : \"btn btn-default btn-sm\"\r\n" +
            "            },\r\n" +
            "            \"tooltip\" : \"\",\r\n" +
            "            \"visibility\" : true,\r\n" +
            "            \"readable\" : true,\r\n" +
            "            \"writeable\" : true,\r\n" +
            "            \"identifier\" : false,\r\n" +
            "            \"unique\" : false,\r\n" +
            "            \"displayName\" : \"{{ description }}\",\r\n" +
            "            \"descriptions\" : {\r\n" +
            "                \"singular\" : \"Description\"\r\n" +
            "            }\r\n" +
            "        }, \r\n" +
            "        {\r\n" +
            "       \"type\" : \"string\",\r\n" +
            "            \"name\" : \"role\",\r\n" +
            "            \"formType\" : \"text\",\r\n" +
            "            \"searchable\" : false,\r\n" +
            "            \"system\" : false,\r\n" +
            "            \"encrypted\" : false,\r\n" +
            "            \"gridColumn\" : true,\r\n" +
            "            \"collection\" : false,\r\n" +
            "            \"ownsRelationship\" : false,\r\n" +
            "            \"validation\" : {\r\n" +
            "                \"required\" : false,\r\n" +
            "                \"minlength\" : 0,\r\n" +
            "                \"maxlength\" : 10485761\r\n" +
            "            },\r\n" +
            "            \"bulkAction\" : {\r\n" +
            "                \"allow\" : false,\r\n" +
            "                \"buttonText\" : \"\",\r\n" +
            "                \"buttonIcon\" : \"\",\r\n" +
            "                \"buttonClass\" : \"btn btn-default btn-sm\"\r\n" +
            "            },\r\n" +
            "            \"defaultValue\" : \"\",\r\n" +
            "            \"tooltip\" : \"\",\r\n" +
            "            \"visibility\" : true,\r\n" +
            "            \"readable\" : true,\r\n" +
            "            \"writeable\" : true,\r\n" +
            "            \"identifier\" : false,\r\n" +
            "            \"unique\" : false,\r\n" +
            "            \"displayName\" : \"{{ role }}\",\r\n" +
            "            \"descriptions\" : {\r\n" +
            "                \"singular\" : \"Role\"\r\n" +
            "            }\r\n" +
            "        }, \r\n" +
            "        {\r\n" +
            "       \"type\" : \"string\",\r\n" +
            "            \"name\" : \"siemUsed\",\r\n" +
            "            \"formType\" : \"text\",\r\n" +
            "            \"searchable\" : false,\r\n" +
            "            \"system\" : false,\r\n" +
            "            \"encrypted\" : false,\r\n" +
            "            \"gridColumn\" : true,\r\n" +
            "            \"collection\" : false,\r\n" +
            "            \"ownsRelationship\" : false,\r\n" +
            "            \"validation\" : {\r\n" +
            "                \"required\" : false,\r\n" +
            "                \"minlength\" : 0,\r\n" +
            "                \"maxlength\" : 10485761\r\n" +
            "            },\r\n" +
            "            \"bulkAction\" : {\r\n" +
            "                \"allow\" : false,\r\n" +
            "                \"buttonText\" : \"\",\r\n" +
            "                \"buttonIcon\" : \"\",\r\n" +
            "                \"buttonClass\" : \"btn btn-default btn-sm\"\r\n" +
            "            },\r\n" +
            "            \"defaultValue\" : \"\",\r\n" +
            "            \"tooltip\" : \"\",\r\n" +
            "            \"visibility\" : true,\r\n" +
            "            \"readable\" : true,\r\n" +
            "            \"writeable\" : true,\r\n" +
            "            \"identifier\" : false,\r\n" +
            "            \"unique\" : false,\r\n" +
            "            \"displayName\" : \"{{ siemUsed }}\",\r\n" +
            "            \"descriptions\" : {\r\n" +
            "                \"singular\" : \"Siem Used\"\r\n" +
            "            }\r\n" +
            "        }, \r\n" +
            "        {\r\n" +
            "       \"type\" : \"boolean\",\r\n" +
            "            \"name\" : \"active\",\r\n" +
            "            \"formType\" : \"checkbox\",\r\n" +
            "            \"searchable\" : true,\r\n" +
            "            \"system\" : false,\r\n" +
            "            \"encrypted\" : false,\r\n" +
            "            \"gridColumn\" : true,\r\n" +
            "            \"collection\" : false,\r\n" +
            "            \"ownsRelationship\" : false,\r\n" +
            "            \"validation\" : {\r\n" +
            "                \"required\" : false,\r\n" +
            "                \"minlength\" : 0,\r\n" +
            "                \"maxlength\" : 10485761\r\n" +
            "            },\r\n" +
            "            \"bulkAction\" : {\r\n" +
            "                \"allow\" : false,\r\n" +
            "                \"buttonText\" : \"\",\r\n" +
            "                \"buttonIcon\" : \"\",\r\n" +
            "                \"buttonClass\" : \"btn btn-default btn-sm\"\r\n" +
            "            },\r\n" +
            "            \"tooltip\" : \"\",\r\n" +
            "            \"visibility\" : true,\r\n" +
            "            \"readable\" : true,\r\n" +
            "            \"writeable\" : true,\r\n" +
            "            \"identifier\" : false,\r\n" +
            "            \"unique\" : false,\r\n" +
            "            \"displayName\" : \"{{ active }}\",\r\n" +
            "            \"descriptions\" : {\r\n" +
            "                \"singular\" : \"Active\"\r\n" +
            "            }\r\n" +
            "        }, \r\n" +
            "        {\r\n" +
            "       \"type\" : \"boolean\",\r\n" +
            "            \"name\" : \"ssl\",\r\n" +
            "            \"formType\" : \"checkbox\",\r\n" +
            "            \"searchable\" : true,\r\n" +
            "            \"system\" : false,\r\n" +
            "            \"encrypted\" : false,\r\n" +
            "            \"gridColumn\" : true,\r\n" +
            "            \"collection\" : false,\r\n" +
            "            \"ownsRelationship\" : false,\r\n" +
            "            \"validation\" : {\r\n" +
            "                \"required\" : false,\r\n" +
            "                \"minlength\" : 0,\r\n" +
            "                \"maxlength\" : 10485761,\r\n" +
            "                \"_enableRange\" : false\r\n" +
            "            },\r\n" +
            "            \"bulkAction\" : {\r\n" +
            "                \"allow\" : false,\r\n" +
            "                \"buttonText\" : \"\",\r\n" +
            "                \"buttonIcon\" : \"\",\r\n" +
            "                \"buttonClass\" : \"btn btn-default btn-sm\"\r\n" +
            "            },\r\n" +
            "            \"tooltip\" : \"\",\r\n" +
            "            \"visibility\" : true,\r\n" +
            "            \"readable\" : true,\r\n" +
            "            \"writeable\" : true,\r\n" +
            "            \"identifier\" : false,\r\n" +
            "            \"unique\" : false,\r\n" +
            "            \"displayName\" : \"{{ ssl }}\",\r\n" +
            "            \"descriptions\" : {\r\n" +
            "                \"singular\" : \"SSL\"\r\n" +
            "            }\r\n" +
            "        }, \r\n" +
            "        {\r\n" +
            "       \"type\" : \"string\",\r\n" +
            "            \"name\" : \"password\",\r\n" +
            "            \"formType\" : \"password\",\r\n" +
            "            \"searchable\" : false,\r\n" +
            "            \"system\" : false,\r\n" +
            "            \"encrypted\" : false,\r\n" +
            "            \"gridColumn\" : true,\r\n" +
            "            \"collection\" : false,\r\n" +
            "            \"ownsRelationship\" : false,\r\n" +
            "            \"validation\" : {\r\n" +
            "                \"required\" : false,\r\n" +
            "                \"minlength\" : 0,\r\n" +
            "                \"maxlength\" : 10485761\r\n" +
            "            },\r\n" +
            "            \"bulkAction\" : {\r\n" +
            "                \"allow\" : false,\r\n" +
            "                \"buttonText\" : \"\",\r\n" +
            "                \"buttonIcon\" : \"\",\r\n" +
            "                \"buttonClass\" : \"btn btn-default btn-sm\"\r\n" +
            "            },\r\n" +
            "            \"defaultValue\" : \"\",\r\n" +
            "            \"tooltip\" : \"\",\r\n" +
            "            \"visibility\" : true,\r\n" +
            "            \"readable\" : true,\r\n" +
            "            \"writeable\" : true,\r\n" +
            "            \"identifier\" : false,\r\n" +
            "            \"unique\" : false,\r\n" +
            "            \"displayName\" : \"{{ password }}\",\r\n" +
            "            \"descriptions\" : {\r\n" +
            "                \"singular\" : \"Password\"\r\n" +
            "            }\r\n" +
            "        }, \r\n" +
            "        {\r\n" +
            "       \"type\" : \"string\",\r\n" +
            "            \"name\" : \"username\",\r\n" +
            "            \"formType\" : \"text\",\r\n" +
            "            \"searchable\" : false,\r\n" +
            "            \"system\" : false,\r\n" +
            "            \"encrypted\" : false,\r\n" +
            "            \"gridColumn\" : true,\r\n" +
            "            \"collection\" : false,\r\n" +
            "            \"ownsRelationship\" : false,\r\n" +
            "            \"validation\" : {\r\n" +
            "                \"required\" : false,\r\n" +
            "                \"minlength\" : 0,\r\n" +
            "                \"maxlength\" : 10485761\r\n" +
            "            },\r\n" +
            "            \"bulkAction\" : {\r\n" +
            "                \"allow\" : false,\r\n" +
            "                \"buttonText\" : \"\",\r\n" +
            "                \"buttonIcon\" : \"\",\r\n" +
            "                \"buttonClass\" : \"btn btn-default btn-sm\"\r\n" +
            "            },\r\n" +
            "            \"defaultValue\" : \"\",\r\n" +
            "            \"tooltip\" : \"\",\r\n" +
            "            \"visibility\" : true,\r\n" +
            "            \"readable\" : true,\r\n" +
            "            \"writeable\" : true,\r\n" +
            "            \"identifier\" : false,\r\n" +
            "            \"unique\" : false,\r\n" +
            "            \"displayName\" : \"{{ username }}\",\r\n" +
            "            \"descriptions\" : {\r\n" +
            "                \"singular\" : \"User Name\"\r\n" +
            "            }\r\n" +
            "        }, \r\n" +
            "        {\r\n" +
            "       \"type\" : \"string\",\r\n" +
            "            \"name\" : \"vhost\",\r\n" +
            "            \"formType\" : \"text\",\r\n" +
            "            \"searchable\" : false,\r\n" +
            "            \"system\" : false,\r\n" +
            "            \"encrypted\" : false,\r\n" +
            "            \"gridColumn\" : true,\r\n" +
            "            \"collection\" : false,\r\n" +
            "            \"ownsRelationship\" : false,\r\n" +
            "            \"validation\" : {\r\n" +
            "                \"required\" : false,\r\n" +
            "                \"minlength\" : 0,\r\n" +
            "                \"maxlength\" : 10485761\r\n" +
            "            },\r\n" +
            "            \"bulkAction\" : {\r\n" +
            "                \"allow\" : false,\r\n" +
            "                \"buttonText\" : \"\",\r\n" +
            "                \"buttonIcon\" : \"\",\r\n" +
            "                \"buttonClass\" : \"btn btn-default btn-sm\"\r\n" +
            "            },\r\n" +
            "            \"defaultValue\" : \"\",\r\n" +
            "            \"tooltip\" : \"\",\r\n" +
            "            \"visibility\" : true,\r\n" +
            "            \"readable\" : true,\r\n" +
            "            \"writeable\" : true,\r\n" +
            "            \"identifier\" : false,\r\n" +
            "            \"unique\" : false,\r\n" +
            "            \"displayName\" : \"{{ vhost }}\",\r\n" +
            "            \"descriptions\" : {\r\n" +
            "                \"singular\" : \"Virtual Host\"\r\n" +
            "            }\r\n" +
            "        }, \r\n" +
            "        {\r\n" +
            "       \"type\" : \"string\",\r\n" +
            "            \"name\" : \"tenantId\",\r\n" +
            "            \"formType\" : \"text\",\r\n" +
            "            \"searchable\" : false,\r\n" +
            "            \"system\" : false,\r\n" +
            "            \"encrypted\" : false,\r\n" +
            "            \"gridColumn\" : true,\r\n" +
            "            \"collection\" : false,\r\n" +
            "            \"ownsRelationship\" : false,\r\n" +
            "            \"validation\" : {\r\n" +
            "                \"required\" : false,\r\n" +
            "                \"minlength\" : 0,\r\n" +
            "                \"maxlength\" : 10485761\r\n" +
            "            },\r\n" +
            "            \"bulkAction\" : {\r\n" +
            "                \"allow\" : false,\r\n" +
            "                \"buttonText\" : \"\",\r\n" +
            "                \"buttonIcon\" : \"\",\r\n" +
            "                \"buttonClass\" : \"btn btn-default btn-sm\"\r\n" +
            "            },\r\n" +
            "            \"defaultValue\" : \"\",\r\n" +
            "            \"tooltip\" : \"\",\r\n" +
            "            \"visibility\" : true,\r\n" +
            "            \"readable\" : true,\r\n" +
            "            \"writeable\" : true,\r\n" +
            "            \"identifier\" : false,\r\n" +
            "            \"unique\" : false,\r\n" +
            "            \"displayName\" : \"{{ tenantId }}\",\r\n" +
            "            \"descriptions\" : {\r\n" +
            "                \"singular\" : \"Tenant Id\"\r\n" +
            "            }\r\n" +
            "        }, \r\n" +
            "        {\r\n" +
            "       \"type\" : \"routers\",\r\n" +
            "            \"name\" : \"router\",\r\n" +
            "            \"formType\" : \"oneToMany\",\r\n" +
            "            \"dataSource\" : {\r\n" +
            "                \"model\" : \"routers\"\r\n" +
            "            },\r\n" +
            "            \"searchable\" : false,\r\n" +
            "            \"system\" : false,\r\n" +
            "            \"encrypted\" : false,\r\n" +
            "            \"gridColumn\" : true,\r\n" +
            "            \"collection\" : true,\r\n" +
            "            \"inversedField\" : \"tenants\",\r\n" +
            "            \"ownsRelationship\" : true,\r\n" +
            "            \"validation\" : {\r\n" +
            "                \"required\" : false,\r\n" +
            "                \"minlength\" : 0,\r\n" +
            "                \"maxlength\" : 10485761,\r\n" +
            "                \"_enableRange\" : false\r\n" +
            "            },\r\n" +
            "            \"bulkAction\" : {},\r\n" +
            "            \"defaultValue\" : \"\",\r\n" +
            "            \"tooltip\" : \"\",\r\n" +
            "            \"visibility\" : true,\r\n" +
            "            \"readable\" : true,\r\n" +
            "            \"writeable\" : true,\r\n" +
            "            \"identifier\" : false,\r\n" +
            "            \"unique\" : false,\r\n" +
            "            \"displayName\" : \"{{ router }}\",\r\n" +
            "            \"descriptions\" : {\r\n" +
            "                \"singular\" : \"Router\"\r\n" +
            "            }\r\n" +
            "        }, \r\n" +
            "        {\r\n" +
            "       \"type\" : \"string\",\r\n" +
            "            \"name\" : \"name\",\r\n" +
            "            \"formType\" : \"text\",\r\n" +
            "            \"searchable\" : false,\r\n" +
            "            \"system\" : false,\r\n" +
            "            \"encrypted\" : false,\r\n" +
            "            \"gridColumn\" : true,\r\n" +
            "            \"collection\" : false,\r\n" +
            "            \"ownsRelationship\" : false,\r\n" +
            "            \"validation\" : {\r\n" +
            "                \"required\" : false,\r\n" +
            "                \"minlength\" : 0,\r\n" +
            "                \"maxlength\" : 10485761,\r\n" +
            "                \"_enableRange\" : false\r\n" +
            "            },\r\n" +
            "            \"bulkAction\" : {\r\n" +
            "                \"allow\" : false,\r\n" +
            "                \"buttonText\" : \"\",\r\n" +
            "                \"buttonIcon\" : \"\",\r\n" +
            "                \"buttonClass\" : \"btn btn-default btn-sm\"\r\n" +
            "            },\r\n" +
            "            \"defaultValue\" : \"\",\r\n" +
            "            \"tooltip\" : \"\",\r\n" +
            "            \"visibility\" : true,\r\n" +
            "            \"readable\" : true,\r\n" +
            "            \"writeable\" : true,\r\n" +
            "            \"identifier\" : false,\r\n" +
            "            \"unique\" : false,\r\n" +
            "            \"displayName\" : \"{{ name }}\",\r\n" +
            "            \"descriptions\" : {\r\n" +
            "                \"singular\" : \"Name\"\r\n" +
            "            }\r\n" +
            "        }\r\n" +
            "    ]\r\n" +
            "}";

    public static final String ESCAPE_CHARS_KEY = "escapeChars";
    /**
     * A single comma-separated string; splitting on "," gives six entries: =, -, +, @, a tab and a
     * carriage return. The \t and \r are real control characters in the Java string, not backslash
     * sequences. A comma cannot be part of the set in this form, because it is the separator.
     */
    public static final String ESCAPE_CHARS = "=,-,+,@,\t,\r";

}
