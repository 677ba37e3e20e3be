/*
 * Turns an audit RecordLog into a CEF line wrapped in a syslog-style header. The device version
 * comes from a JSON file read once in the static block. The serial number and tenant are fetched
 * from the license REST call whenever a message is built while the serial number is still empty,
 * and are kept in static fields shared by all instances. convertToCefFormat builds the header and
 * then key=value extensions escaped by escapeSpecialCharactersInExtension, whose quoting and field
 * names depend on isStandardCef. Configured extra keys and the full data payload are appended
 * before the priority and timestamp are prefixed.
 */
package com.cyderia.auditlog.util;

import com.cyderia.auditlog.model.RecordLog;
import com.cyderia.util.RestClient;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.util.ResourceUtils;

@Component
public class CefConverter {
    @Autowired
    RestClient restClient;

    @Autowired
    private Environment env;

    static final Logger logger = LoggerFactory.getLogger(CefConverter.class);

    public static final String CEF_VERSION = "1.0";
    public static final String DEVICE_VENDOR = "Example Vendor Inc";
    public static final String DEVICE_PRODUCT = "ExampleProduct";
    /**
     * Filled by the static block from the version file; stays empty if that file cannot be read.
     */
    public static String DEVICE_VERSION = "";
    public static final String TYPE = "Audit Log";
    public static final String ENTERPRISE_VD = "enterprise";
    public static final String SEVERITY_WARNING = "warning";
    public static final String SEVERITY_INFO = "info";
    /**
     * The static block sets this shared formatter to UTC; it produces the non-standard
     * eventTimeStr value.
     */
    public static DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss.SSS");

    /**
     * Empty until license details load; convertToCefFormat retries the license call on each
     * message while it still holds this initial empty value.
     */
    public static String DEVICE_SN = "";
    /*
      Value of the "vd" field in the CEF message.
      null until the license details have been loaded; otherwise the first
      license role, or an empty string when no role can be read.
    */
    public static String TENANT = null;

    /**
     * When the REST call returns null nothing changes, so TENANT stays null and messages fall back
     * to the enterprise vd. A missing serial_no sets DEVICE_SN to null, which stops further
     * retries and is written as an empty devid.
     */
    private void updateLicenseDetails() {
        Map<String, Object> licenseDetails = restClient.getLicenseDetails();
        if (licenseDetails != null) {
            Map<String, Object> nodeDetails = (Map<String, Object>) licenseDetails.get("nodes");
            // Only the first entry of the nodes map is read, in whatever order the map iterates.
            Map.Entry<String, Object> nodeEntry = nodeDetails.entrySet().iterator().next();
            Map<String, Object> nodeEntryValue = (Map<String, Object>) nodeEntry.getValue();
            Map<String, Object> detailsSection = (Map<String, Object>) nodeEntryValue.get("details");
            DEVICE_SN = (String) detailsSection.get("serial_no");
            // The role attribute may be missing or empty.
            try {
                // The catch turns a missing role (null), an empty list or a non-list value into an
                // empty tenant.
                TENANT = (String) ((ArrayList) detailsSection.get("role")).get(0);
            } catch (Exception e) {
                TENANT = "";
            }
        }
    }

    static {
        // Only the part of the version before the first hyphen is kept, e.g. "7.4.0-123" gives
        // "7.4.0". Any read or parse failure is printed and leaves DEVICE_VERSION empty.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            File file = ResourceUtils.getFile("/opt/cyops-ui/cyops_version.json");
            String content = new String(Files.readAllBytes(file.toPath()));
            ObjectMapper mapper = new ObjectMapper();
            JsonNode actualObj = mapper.readTree(content);
            JsonNode versionNode = actualObj.get("version");

            String version = versionNode.textValue();
            String[] versionParts = version.split("-");
            DEVICE_VERSION = versionParts[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns warning for the listed failure and removal operations and info for everything else,
     * including a null operation.
     */
    private static String getSeverity(RecordLog recordLog) {
        if (Consts.Operation.LOGIN_FAILED.toString().equals(recordLog.getOperation())
                || Consts.Operation.DELETE.toString().equals(recordLog.getOperation())
                || Consts.Operation.UNLINK.toString().equals(recordLog.getOperation())
                || Consts.Operation.TERMINATE.toString().equals(recordLog.getOperation())
                || Consts.Operation.VERSION_DELETED.toString().equals(recordLog.getOperation())
                || Consts.Operation.UNINSTALL.toString().equals(recordLog.getOperation())
                || Consts.Operation.DELETE_CONFIG.toString().equals(recordLog.getOperation())
                || Consts.Operation.DEACTIVATE.toString().equals(recordLog.getOperation())
                || Consts.Operation.REPLICATION_FAILED.toString().equals(recordLog.getOperation())) {

            return SEVERITY_WARNING;
        }
        return SEVERITY_INFO;
    }

    /**
     * Null becomes an empty value. Backslashes are doubled before "=" is escaped, so the backslash
     * added for "=" is not doubled itself: a=b\c becomes a\=b\\c. A null isStandardCef counts as
     * non-standard, so the value is quoted.
     */
    private String escapeSpecialCharactersInExtension(String cefMessage, Boolean isStandardCef) {
        if (cefMessage == null) {
            cefMessage = "";
        } else {
            // Escape backslashes and equals signs in extension values
            cefMessage = cefMessage.replace("\\", "\\\\");
            cefMessage = cefMessage.replace("=", "\\=");
        }

        if (isStandardCef == null || !isStandardCef) {
            // The non-standard format encloses the value within quotation marks
            cefMessage = "\"" + cefMessage + "\"";
        }
        return cefMessage;
    }

    /**
     * Escapes backslashes first and then pipes, e.g. a|b\c becomes a\|b\\c; null yields an empty
     * string.
     */
    private String escapeSpecialCharactersInPrefix(String cefMessage) {
        if (cefMessage == null) {
            return "";
        }
        cefMessage = cefMessage.replace("\\", "\\\\");
        cefMessage = cefMessage.replace("|", "\\|");
        return cefMessage;
    }

    /**
     * The event name fills two header fields in a row, and the header's last field is the constant
     * "1". Extensions are added in a fixed order: device and tenant first, then record fields,
     * configured extra keys, time and playbook fields, and finally optional data.
     */
    public String convertToCefFormat(RecordLog auditLog, Boolean isStandardCef, Boolean includeData) {
        String cefMessage = "CEF:0" +
                "|" + DEVICE_VENDOR +
                "|" + DEVICE_PRODUCT +
                "|" + DEVICE_VERSION +
                "|" + getEventName(auditLog) +
                "|" + getEventName(auditLog) +
                "|" +
                "1" +
                "|"
                ;

        // License details are fetched lazily here rather than at startup, and again on later
        // messages while the serial number stays empty.
        if (DEVICE_SN == "") {
            updateLicenseDetails();
        }
        cefMessage += "devid=" + escapeSpecialCharactersInExtension(DEVICE_SN, isStandardCef);

        // TENANT is null only when license details have never loaded successfully.
        if (TENANT != null) {
            cefMessage += " vd=" + escapeSpecialCharactersInExtension(TENANT, isStandardCef);
        } else {
            // In case we cant retrieve the license we show the VD as enterprise
            cefMessage += " vd=" + escapeSpecialCharactersInExtension(ENTERPRISE_VD, isStandardCef);
        }

        cefMessage += " level=" + escapeSpecialCharactersInExtension(getSeverity(auditLog), isStandardCef);
        cefMessage += " type=" + escapeSpecialCharactersInExtension(TYPE, isStandardCef);
        cefMessage += " msg=" + escapeSpecialCharactersInExtension(auditLog.getTitle(), isStandardCef);
        cefMessage += " src=" + escapeSpecialCharactersInExtension(auditLog.getSource(), isStandardCef);
        cefMessage += " suid=" + escapeSpecialCharactersInExtension(auditLog.getUserId(), isStandardCef);
        cefMessage += " suser=" + escapeSpecialCharactersInExtension(auditLog.getUser(), isStandardCef);

        // Spring converts the property into an array, split on commas. With no property set, the
        // array is empty and this whole block is skipped.
        String[] keysToAdd = env.getProperty("syslog.additional.keys", String[].class, new String[]{});
        if(keysToAdd.length > 0) {
            String dataToConsider = "newData";
            // Deletions read the record's previous state from "oldData"; every other operation
            // reads "newData".
            if(Consts.Operation.DELETE.toString().equals(auditLog.getOperation()) ||
                    Consts.Operation.BULK_DELETE.toString().equals(auditLog.getOperation())) {
                dataToConsider = "oldData";
            }
            if (auditLog.getRawData() != null && auditLog.getRawData().containsKey(dataToConsider) && auditLog.getRawData().get(dataToConsider) != null) {
                Map<String, Object> data = (Map<String, Object>) auditLog.getRawData().get(dataToConsider);
                ObjectMapper objectMapper = new ObjectMapper();
                for (String key : keysToAdd) {
                    if (data.containsKey(key) && data.get(key) != null) {
                        // Strings are added unchanged and other values as JSON, e.g. keys
                        // name,owner with newData {name: "x", owner: {id: 1}} add name=x and
                        // owner={"id":1} before escaping. A serialization failure leaves the value
                        // empty, but the key is still appended.
                        String jsonData = "";
                        try {
                            Object value = data.get(key);
                            if (value instanceof String) {
                                jsonData = (String) value;
                            } else {
                                jsonData = objectMapper.writeValueAsString(data.get(key));
                            }
                        } catch (JsonProcessingException e) {
                            logger.error("Failed to serialize audit data", e);
                        }
                        cefMessage += " " + key + "=" + escapeSpecialCharactersInExtension(jsonData, isStandardCef);
                    }
                }
            }
        }

        // For standard CEF printing different custom variables with labels for playbook info
        if (isStandardCef != null && isStandardCef) {
            // Standard output carries the transaction date in end and puts the playbook fields
            // into cs1 and cs2 with fixed labels. The non-standard branch uses its own field names
            // and adds a UTC-formatted copy of the time.
            cefMessage += " end=" + auditLog.getTransactionDate();
            cefMessage += " cs1=" + escapeSpecialCharactersInExtension(auditLog.getPlaybookName(), isStandardCef);
            cefMessage += " cs2=" + escapeSpecialCharactersInExtension(auditLog.getPlaybookIri(), isStandardCef);
            cefMessage += " cs1Label=" + "Playbook Name";
            cefMessage += " cs2Label=" + "Playbook ID";
        } else {
            cefMessage += " datetime=" + auditLog.getTransactionDate();
            cefMessage += " playbookName=" + escapeSpecialCharactersInExtension(auditLog.getPlaybookName(), isStandardCef);
            cefMessage += " playbookId=" + escapeSpecialCharactersInExtension(auditLog.getPlaybookIri(), isStandardCef);
            cefMessage += " eventTimeStr=" + escapeSpecialCharactersInExtension(dateFormat.format(new Date(auditLog.getTransactionDate())), isStandardCef);
        }

        // The whole data payload is serialized as JSON; on failure an empty data value is still
        // appended.
        if (includeData != null && includeData) {
            ObjectMapper objectMapper = new ObjectMapper();
            String jsonData = "";
            try {
                jsonData = objectMapper.writeValueAsString(auditLog.getData());
            } catch (JsonProcessingException e) {
                logger.error("Failed to serialize audit data", e);
            }
            cefMessage += " data=" + escapeSpecialCharactersInExtension(jsonData, isStandardCef);
        }

        // This formatter has no time zone set, so the syslog timestamp uses the JVM default zone,
        // unlike eventTimeStr, which is UTC.
        String currentDatetime = new SimpleDateFormat("MMM dd HH:mm:ss")
                .format(new Date());

        // The priority comes from the auditlog_syslog_priority property, with "182" when it is
        // unset, and is placed between angle brackets ahead of the timestamp and tag.
        String messagePriority = (env.getProperty("auditlog_syslog_priority") == null) ? "182" : env.getProperty("auditlog_syslog_priority");
        cefMessage = new StringBuilder("<")
                .append(messagePriority)
                .append(">")
                .append(currentDatetime)
                .append(" exampleproduct-audit-logs: ")
                .append(cefMessage)
                .toString();
        return cefMessage;
    }

    /**
     * Operations listed in SECOND_FORM_MAP use their mapped wording, and login and logout
     * operations are returned as they are. Any other operation gets "d" appended, e.g. entity
     * "Alert" with operation "Archive" gives "Alert Archived".
     */
    private String getEventName(RecordLog auditLog) {
        if (Consts.SECOND_FORM_MAP.containsKey(auditLog.getOperation())) {
            return auditLog.getEntitySingularName() + " " + Consts.SECOND_FORM_MAP.get(auditLog.getOperation());
        } else if (Consts.Operation.LOGIN_SUCCESS.toString().equals(auditLog.getOperation()) ||
                Consts.Operation.LOGIN_FAILED.toString().equals(auditLog.getOperation()) ||
                Consts.Operation.LOGOUT.toString().equals(auditLog.getOperation())) {
            return auditLog.getOperation();
        } else {
            return auditLog.getEntitySingularName() + " " + auditLog.getOperation() + "d";
        }
    }
}
