/*
 * Static helpers for an audit log, plus one instance method. They compare old and new record data
 * and shape the differences into oldData/newData pairs. They check inputs and throw
 * InvalidAuditException with a failure code, and decide whether a RecordLog passes a syslog
 * forwarding filter tree. getPrimaryDataResolved converts a raw record map into a readable one
 * keyed by attribute singular names. To do that it resolves IRIs, picklists and dates through the
 * injected CacheService, so it needs a Spring-managed instance; every other method is static.
 */
package com.cyderia.auditlog.util;

import com.cyderia.auditlog.exceptions.InvalidAuditException;
import com.cyderia.auditlog.model.Attribute;
import com.cyderia.auditlog.model.Filter;
import com.cyderia.auditlog.model.Lookup;
import com.cyderia.auditlog.model.ModelMetadata;
import com.cyderia.auditlog.model.RecordLog;
import com.cyderia.auditlog.model.SyslogConfig;
import com.cyderia.auditlog.service.CacheService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Util {

    static final Logger logger = LoggerFactory.getLogger(Util.class);

    /**
     * Used only by getPrimaryDataResolved; calling that method on an instance created with new
     * leaves this null.
     */
    @Autowired
    private CacheService cacheService;

    /**
     * Both values may be null; the pair is stored as it is, so a created key shows oldData null.
     */
    public static Map<String, Object> getDiffRecord(Object oldValue, Object newValue) {
        Map<String, Object> diffRecord = new HashMap<>();
        diffRecord.put("oldData", oldValue);
        diffRecord.put("newData", newValue);
        return diffRecord;
    }

    /**
     * Accepts exactly four path segments after the leading slash, e.g. "/api/3/alerts/abc" splits
     * into ["", "api", "3", "alerts", "abc"], length 5. A trailing slash such as "/api/3/alerts/"
     * drops the empty tail and gives length 4, so it is rejected.
     */
    public static Boolean isIri(String iri) {
        if (iri != null && iri.startsWith("/api/3/") && iri.split("/").length == 5) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Null and malformed IRIs are told apart: null gives FSR_AUDIT_004, anything isIri rejects
     * gives FSR_AUDIT_006.
     */
    public static void raiseInvalidAuditExceptionIfIRINotValid(String iri) {
        if (iri == null) {
            throw new InvalidAuditException(Consts.FailureCode.FSR_AUDIT_004, " IRI cannot be null");
        } else if (!isIri(iri)) {
            throw new InvalidAuditException(Consts.FailureCode.FSR_AUDIT_006, " invalid iri: " + iri);
        }
    }

    /**
     * A detail without "itemValue" adds null to the result; a non-String itemValue throws
     * ClassCastException.
     */
    public static List<String> getPicklistNamesFromPicklistDetails(List<Map<String, Object>> picklistDetails) {
        List<String> picklistNames = new ArrayList<>();
        for (Map<String, Object> picklistDetail : picklistDetails) {
            picklistNames.add((String) picklistDetail.get("itemValue"));
        }
        return picklistNames;
    }

    /**
     * Collectors.toMap throws IllegalStateException when two maps share the same uniqueKey value,
     * so callers must pass lists whose keys are distinct.
     */
    public static Map<String, Map<String, Object>> convertListOfMapsToMapOfMaps(List<Map<String, Object>> listOfMaps, String uniqueKey) {
        // this method is similar to getPicklistNamesFromPicklistDetails except we are retaining the entire object
        return listOfMaps.stream().collect(Collectors.toMap(s -> (String) s.get(uniqueKey), s -> s));
    }

    /**
     * Mandatory keys always get a pair, even when the value is unchanged, and a key in both
     * mandatoryKeys and diffKeys is simply written twice with the same pair. Without diffKeys,
     * only keys present in newMap are checked, so a key that exists only in oldMap never shows up
     * as removed. excludeKeys is ignored when diffKeys is given.
     */
    public static Map<String, Object> getMapDiff(Map<String, Object> oldMap, Map<String, Object> newMap,
                                                 List<String> excludeKeys, List<String> diffKeys,
                                                 List<String> mandatoryKeys) {
        Map<String, Object> diff = new HashMap<>();
        if (mandatoryKeys != null) {
            for (String key : mandatoryKeys) {
                Object newValue = newMap.get(key);
                Object oldValue = oldMap.get(key);
                diff.put(key, getDiffRecord(oldValue, newValue));
            }
        }

        if (diffKeys != null) { // If diffKeys list is provided, we need to check only these keys diff
            for (String key : diffKeys) {

                Object newValue = newMap.get(key);
                Object oldValue = oldMap.get(key);
                if (notEqual(newValue, oldValue)) {
                    diff.put(key, getDiffRecord(oldValue, newValue));
                }
            }
        } else { // If diffKeys are not provided, diff will be find out for all other keys except exclude keys
            for (Map.Entry<String, Object> entry : newMap.entrySet()) {
                String key = entry.getKey();

                if (excludeKeys == null || !excludeKeys.contains(key)) {
                    Object newValue = entry.getValue();
                    Object oldValue = oldMap.get(key);
                    if (notEqual(newValue, oldValue)) {
                        diff.put(key, getDiffRecord(oldValue, newValue));
                    }
                }
            }
        }
        return diff;
    }

    /**
     * Null-aware inequality: both null is equal, null versus non-null either way is unequal,
     * otherwise equals decides.
     */
    public static boolean notEqual(Object newValue, Object oldValue) {
        return (newValue == null && oldValue != null)
                || (newValue != null && !newValue.equals(oldValue));
    }

    /**
     * Returns a map with CREATE, UPDATE and DELETE entries, each a list. Example with key "id":
     * old [{id:1,a:x},{id:2}] and new [{id:1,a:y},{id:3}] give UPDATE [{a:{oldData:x,newData:y}}],
     * CREATE [{id:3}] and DELETE [{id:2}]. An UPDATE entry holds only the diff, so the id itself
     * appears only if it is among the mandatory keys.
     */
    public static Map<String, Object> getListOfMapsDiff(List<Map<String, Object>> oldListOfMaps,
                                                        List<Map<String, Object>> newListOfMaps,
                                                        String uniqueKey, List<String> excludeKeys,
                                                        List<String> diffKeys, List<String> mandatoryKeys) {
        Map<String, Object> listOfMapsDiff = new HashMap<>();
        if (oldListOfMaps == null) {
            oldListOfMaps = new ArrayList<>();
        }
        if (newListOfMaps == null) {
            newListOfMaps = new ArrayList<>();
        }

        // removing the maps common to both lists; the remaining ones are created, updated or deleted

        List<Map<String, Object>> commonMaps = new ArrayList<>(oldListOfMaps);
        // Identical maps are dropped first so unchanged items never yield an empty UPDATE diff.
        // The removals act on the caller's own lists whenever those were non-null, so callers see
        // them shrink and must pass mutable lists.
        commonMaps.retainAll(newListOfMaps);
        oldListOfMaps.removeAll(commonMaps);
        newListOfMaps.removeAll(commonMaps);

        Map<String, Map<String, Object>> oldMapOfMaps = Util.convertListOfMapsToMapOfMaps(oldListOfMaps, uniqueKey);
        Map<String, Map<String, Object>> newMapOfMaps = Util.convertListOfMapsToMapOfMaps(newListOfMaps, uniqueKey);

        List<Map<String, Object>> mapsCreated = new ArrayList<>();
        List<Map<String, Object>> mapsDeleted = new ArrayList<>();
        List<Map<String, Object>> mapsUpdated = new ArrayList<>();

        for (Map.Entry<String, Map<String, Object>> entry : newMapOfMaps.entrySet()) {
            String key = entry.getKey();
            Map<String, Object> newMap = entry.getValue();
            if (oldMapOfMaps.containsKey(key)) { // if the id is present in both, then it will be considered updated
                Map<String, Object> oldMap = oldMapOfMaps.get(key);
                Map<String, Object> diff = Util.getMapDiff(oldMap, newMap, excludeKeys, diffKeys, mandatoryKeys);
                mapsUpdated.add(diff);
            } else { // The id is not present in the old list, its newly created
                mapsCreated.add(newMap);
            }
        }
        for (Map.Entry<String, Map<String, Object>> entry : oldMapOfMaps.entrySet()) { // Any id which is in the old list and not in the new list is considered deleted
            if (!newMapOfMaps.containsKey(entry.getKey()))
                mapsDeleted.add(entry.getValue());
        }

        listOfMapsDiff.put(Consts.Operation.CREATE.toString(), mapsCreated);
        listOfMapsDiff.put(Consts.Operation.UPDATE.toString(), mapsUpdated);
        listOfMapsDiff.put(Consts.Operation.DELETE.toString(), mapsDeleted);

        return listOfMapsDiff;
    }

    /**
     * A null modelMetadata means a picklist record: "name" wins over "itemValue" when both are
     * present, and with neither the result is the empty string.
     */
    public static String generateDisplayNameValueFromRecord(ModelMetadata modelMetadata, Map<String, Object> record) {
        String displayName = "";
        if (modelMetadata == null) { //picklist case
            if (record.containsKey("itemValue")) {
                displayName = (String) record.get("itemValue");
            }
            if (record.containsKey("name")) {
                displayName = (String) record.get("name");
            }
        } else {
            try {
                String displayNameTemplate = modelMetadata.getDisplayName();

                // Pattern to match {{XYZ}} where XYZ is any value inside the braces
                StringBuffer buffer = new StringBuffer();
                // Each {{key}} placeholder is replaced by the record value for the trimmed key.
                // For example, "{{name}} - {{ id }}" with name Foo and id 7 gives "Foo - 7". A
                // missing or null value becomes empty text, and quoteReplacement keeps $ and \ in
                // values literal.
                Matcher matcher = Pattern.compile("\\{\\{([^{}]+)\\}\\}").matcher(displayNameTemplate);

                while (matcher.find()) {
                    Object matchedValue = record.get(matcher.group(1).trim());
                    if (matchedValue != null) {
                        matcher.appendReplacement(buffer, Matcher.quoteReplacement(matchedValue.toString()));
                    } else {
                        matcher.appendReplacement(buffer, "");
                    }
                }
                matcher.appendTail(buffer);
                displayName = buffer.toString();

            } catch (Exception exception) {
                logger.warn("Error while resolving display name template for module: " + modelMetadata.getType());
                displayName = (String) record.get("@id");
            }
        }
        return displayName;
    }

    /**
     * Class.cast accepts null, so a null object passes this check without throwing.
     */
    public static <T> void raiseErrorIfNotCastable(Class<T> type, Object object, Consts.FailureCode failureCode) {
        try {
            type.cast(object);
        } catch (ClassCastException e) {
            String details = "Object of type " + object.getClass() + " cannot be cast to " + type;
            throw new InvalidAuditException(failureCode, details);
        }
    }

    /**
     * Same check as raiseErrorIfNotCastable but always with FSR_AUDIT_005 and the offending key
     * named in the details.
     */
    public static <T> void raiseInvalidAuditExceptionIfObjectIfNotCastable(Class<T> type, Object object, String keyValue) {
        try {
            type.cast(object);
        } catch (ClassCastException e) {
            String details = keyValue + " with type " + object.getClass() + " cannot be cast to " + type;
            throw new InvalidAuditException(Consts.FailureCode.FSR_AUDIT_005, details);
        }
    }

    public static void raiseErrorWithMessageIfObjectIsNull(Object object, Consts.FailureCode failureCode) {
        if (object == null) {
            throw new InvalidAuditException(failureCode);
        }
    }

    public static void raiseInvalidAuditExceptionIfObjectIsNull(Object object, String keyValue) {
        if (object == null) {
            // With a null keyValue the exception is built with a null message rather than "null
            // cannot be null".
            String message = keyValue != null ? keyValue + " cannot be null" : null;
            throw new InvalidAuditException(Consts.FailureCode.FSR_AUDIT_004, message);
        }
    }

    /**
     * The message is passed exactly as given; keyValue plays no part in it.
     */
    public static void raiseInvalidAuditExceptionIfObjectIsNull(Object object, String keyValue, String message) {
        if (object == null) {
            throw new InvalidAuditException(Consts.FailureCode.FSR_AUDIT_004, message);
        }
    }

    /**
     * Runs an external Python script with the encrypted value as an argument and reads only the
     * first line of its standard output. A missing line or one without "Password" is logged and
     * yields null. Otherwise every "Password:" is removed and surrounding whitespace stays as the
     * script printed it. An IOException while starting the process or reading its output also
     * yields null.
     */
    public static String decryptPassword(String encPassword) {
        String[] command = {"python3", "/opt/cyops/scripts/manage_passwords.py", "--decrypt", encPassword, "<DECRYPTION_KEY>"};
        String password = null;

        try {
            Process process = Runtime.getRuntime().exec(command);

            BufferedReader stdInput =
                    new BufferedReader(new InputStreamReader(process.getInputStream()));
            String output = stdInput.readLine();
            if (output == null || !output.contains("Password")) {
                logger.error("Password decrypt failed with error: " + output);
            } else {
                password = output.replace("Password:", "");
            }
        } catch (IOException error) {
            logger.error("Password decrypt failed", error);
        }
        return password;
    }


    /**
     * The type is the fourth path segment, e.g. "alerts" for "/api/3/alerts/abc". An IRI with
     * fewer segments throws ArrayIndexOutOfBoundsException.
     */
    public static Map<String, String> createLinkEntityDetails(String iri, String entitySingularName, String displayName) {
        String type = iri.split("/")[3];
        Map<String, String> details = new HashMap<>();
        details.put("iri", iri);
        details.put("type", type);
        details.put("singularName", entitySingularName);
        details.put("displayName", displayName);
        return details;
    }

    public static Set<String> getIrisFromDetails(Object details) {
        Set<String> iris = new HashSet<>();
        if (details instanceof List<?> listOfMapsOrIris && !listOfMapsOrIris.isEmpty()) {
            Object firstElement = listOfMapsOrIris.get(0);
            if (firstElement instanceof String) { // Case of list of Iris
                for (Object element : listOfMapsOrIris) {
                    if (element instanceof String) {
                        iris.add((String) element);
                    }
                }
            } else if (firstElement instanceof Map) { // Case of list of objects containing iris
                for (Object element : listOfMapsOrIris) {
                    if (element instanceof Map<?, ?> map) {
                        Object iri = map.get("@id");
                        if (iri instanceof String && iri != null) {
                            iris.add((String) iri);
                        }
                    }
                }
            }
        }
        return iris;
    }

    /**
     * Both tag lists must be non-null and mutable, because the common tags are removed from the
     * caller's lists. What is left in oldTags counts as deleted and what is left in newTags as
     * added. The title appends "d" to the operation, so "update" reads "updated".
     */
    public static RecordLog auditTagsUpdate(RecordLog recordLog, List<String> oldTags, List<String> newTags) {

        RecordLog tagsRecordLog = recordLog.createCopy();

        List<String> commonTags = new ArrayList<>(oldTags);
        commonTags.retainAll(newTags);
        oldTags.removeAll(commonTags);
        newTags.removeAll(commonTags);

        tagsRecordLog.setTitle("Attribute(s) [Tags] " + tagsRecordLog.getOperation() + "d in " +
                tagsRecordLog.getEntitySingularName() + " [" + tagsRecordLog.getDisplayName() + "]");

        Map<String, Object> updateData = new HashMap<>();
        // Setting the tagsDeleted and TagsAdded meta fields
        if (oldTags != null && !oldTags.isEmpty()) {
            // Keeps the fifth path segment of each tag IRI, e.g. "/api/3/tags/urgent" becomes
            // "urgent".
            updateData.put("tagsDeleted", oldTags.stream().map(s -> s.split("/")[4]).collect(Collectors.toList()));
        }
        if (newTags != null && !newTags.isEmpty()) {
            updateData.put("tagsAdded", newTags.stream().map(s -> s.split("/")[4]).collect(Collectors.toList()));
        }
        tagsRecordLog.setData(updateData);
        return tagsRecordLog;
    }

    /**
     * Unknown operators return false. For "in" and "nin" a null value list also returns false.
     * "eq" and "neq" call equals on operand1, so a null field value throws, and
     * isSelectedForForwarding's catch turns that into false.
     */
    private static <T> boolean getOperatorResult(String operator, T operand1, Object operand2) {
        switch (operator) {
            case "in":
                List<T> valuesIn = (List<T>) operand2;
                if (valuesIn != null && valuesIn.contains(operand1))
                    return true;
                break;
            case "nin":
                List<T> valuesNotIn = (List<T>) operand2;
                if (valuesNotIn != null && !valuesNotIn.contains(operand1))
                    return true;
                break;
            case "eq":
                if (operand1.equals(operand2)) {
                    return true;
                }
                break;
            case "neq":
                if (!operand1.equals(operand2)) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Evaluates a filter tree recursively. "and" stops at the first failing child and "or" at the
     * first passing one. Either with no children is logged and treated as not selected, while a
     * null filter selects everything.
     */
    public static boolean isSelectedForForwarding(Filter filter, RecordLog recordLog) {
        if (filter == null) { // When filters are null, it will be considered as applied on all
            return true;
        }

        String operator = filter.getOperator();
        if ("and".equals(operator)) {
            if (filter.getFilters() != null && !filter.getFilters().isEmpty()) {
                for (Filter andFilterComponent : filter.getFilters()) {
                    if (!isSelectedForForwarding(andFilterComponent, recordLog)) {
                        return false;
                    }
                }
                return true;
            } else {
                logger.error("operands missing for AND operator");
                return false;
            }
        } else if ("or".equals(operator)) {
            if (filter.getFilters() != null && !filter.getFilters().isEmpty()) {
                for (Filter orFilterComponent : filter.getFilters()) {
                    if (isSelectedForForwarding(orFilterComponent, recordLog)) {
                        return true;
                    }
                }
                return false;
            } else {
                logger.error("operands missing for OR operator");
                return false;
            }
        } else {
            try {
                // The filter key must name a field declared directly on RecordLog;
                // getDeclaredField does not see inherited fields. An unknown key throws
                // NoSuchFieldException, which is caught and yields false.
                Field field = RecordLog.class.getDeclaredField(filter.getKey());
                field.setAccessible(true); // make it accessible, works specially for private fields
                Object value = field.get(recordLog);
                return Util.getOperatorResult(filter.getOperator(), value, filter.getValue());
            } catch (Exception e) {
                logger.error("Syslog forward filtering failed", e);
                return false;
            }
        }
    }

    /**
     * Matches on server and port only and returns the first match's uuid, or null when none
     * matches. Both getters are called with equals, so a null server or port on a listed config
     * throws.
     */
    public static String findUuidForSyslogConfig(List<SyslogConfig> syslogConfigs, SyslogConfig syslogConfig) {
        for (SyslogConfig config : syslogConfigs) {
            if (config.getServer().equals(syslogConfig.getServer()) &&
                    config.getPort().equals(syslogConfig.getPort())) {
                return config.getUuid();
            }
        }
        return null;
    }


    @SuppressWarnings("unchecked")
    public Map<String, Object> getPrimaryDataResolved(Map<String, Object> recordData) {
        Map<String, Object> processedRecordData = new HashMap<>();

        String recordIri = (String) recordData.getOrDefault("@id", null);
        // Model metadata is fetched only when "@id" is a valid IRI; otherwise the type stays
        // "Unknown" and every metadata-based rule below is skipped.
        String type = Util.isIri(recordIri) ? recordIri.split("/")[3] : "Unknown";
        ModelMetadata modelMetadata = null;

        if (!"Unknown".equals(type)) {
            modelMetadata = cacheService.getModelMetadataWithAttributeListConvertedToMap(type);
        }

        for (Iterator<Map.Entry<String, Object>> iterator = recordData.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, Object> entry = iterator.next();
            String attributeName = entry.getKey();
            String attributeSingularName = attributeName;
            Object attributeValue = entry.getValue();

            Attribute attributeMetadata = null;

            if (Consts.IGNORED_ATTRIBUTES.contains(attributeName)) {
                continue;
            }
            // Only ArrayList values enter this branch; other List implementations are handled like
            // scalars.
            if (attributeValue instanceof ArrayList) {
                List<Object> relationsOrSpecialTypes = (List<Object>) attributeValue;
                // Tags, and filterArray on reporting or dashboard records, are taken out of
                // recordData but still written unchanged to the result, since no continue follows.
                if (attributeName.equals("recordTags") || (type.equals("reporting") || type.equals("dashboard")) && attributeName.equals("filterArray")) { // Tags and report/dashboard filter arrays are kept as they are
                    iterator.remove();
                } else if (!relationsOrSpecialTypes.isEmpty()) {
                    List<Object> relationsOrMultiSelectPicklists = (List<Object>) attributeValue;
                    // A list whose first element is a String containing "picklists" is treated as
                    // picklist IRIs, and each one is resolved through the cache.
                    if (relationsOrMultiSelectPicklists.get(0) instanceof String && ((String) relationsOrMultiSelectPicklists.get(0)).contains("picklists")) { // IRI of multiselect picklist
                        List<String> multiSelectPicklists = new ArrayList<>();
                        for (Object multiSelectPicklistObject : relationsOrMultiSelectPicklists) {
                            String multiSelectPicklistIri = (String) multiSelectPicklistObject;
                            multiSelectPicklists.add(cacheService.resolvePicklist(multiSelectPicklistIri));
                        }
                        attributeValue = multiSelectPicklists;
                        iterator.remove();
                    } else if (relationsOrMultiSelectPicklists.get(0) instanceof Map) { // Object of multiselect picklist or relation type
                        List<Map<String, Object>> relationsOrMultiSelectPicklistsObjects = (List<Map<String, Object>>) attributeValue;
                        Map<String, Object> firstRelationOrMultiSelectPicklist = relationsOrMultiSelectPicklistsObjects.get(0);
                        // For a list of maps, a first "@id" containing "picklists" turns the list
                        // into item values; other map lists fall through and are kept as they are.
                        if (firstRelationOrMultiSelectPicklist.containsKey("@id") && ((String) firstRelationOrMultiSelectPicklist.get("@id")).contains("picklists")) { // Possibility of a multiselect picklist
                            List<String> multiSelectPicklists = new ArrayList<>();
                            for (Map<String, Object> multiSelectPicklistObject : relationsOrMultiSelectPicklistsObjects) {
                                multiSelectPicklists.add((String) multiSelectPicklistObject.get("itemValue"));
                            }
                            attributeValue = multiSelectPicklists;
                            iterator.remove();
                        }
                    } else if (modelMetadata == null || !modelMetadata.getAttributesMap().containsKey(attributeName) ||
                            !"object".equals(modelMetadata.getAttributesMap().get(attributeName).getFormType())) { // Other lists are kept only for attributes of form type "object"
                        continue;
                    }
                } else {
                    continue;
                }
            }

            if (Consts.FIXED_ATTRIBUTE_SINGULAR_NAMES.containsKey(attributeName)) {
                attributeSingularName = Consts.FIXED_ATTRIBUTE_SINGULAR_NAMES.get(attributeName);
            }

            if (modelMetadata != null && modelMetadata.getAttributesMap().containsKey(attributeName)) {
                attributeMetadata = modelMetadata.getAttributesMap().get(attributeName);
            }

            if (attributeMetadata != null) {
                // Metadata's singular description overrides any fixed name, with '.' and '$'
                // replaced by '_'. Two attributes sharing a singular name overwrite each other in
                // the result, and the one iterated last wins.
                attributeSingularName = attributeMetadata.getDescriptions().getSingular().replace('.', '_').replace('$', '_');

                if (Boolean.TRUE.equals(attributeMetadata.getEncrypted())) {
                    attributeValue = "<encrypted>";
                }

                // The password mask is applied after the encrypted mask, so a password field that
                // is also encrypted shows asterisks.
                if ("password".equals(attributeMetadata.getFormType())) {
                    attributeValue = "********";
                }
            }


            if (attributeValue != null &&
                    (attributeName.equals("createDate") || attributeName.equals("deletedAt") ||
                            (attributeMetadata != null && ("datetime".equals(attributeMetadata.getFormType()) || "livesync".equals(attributeMetadata.getFormType()))))
            ) {
                // Output looks like "01-02-1970 12:00 AM UTC".
                SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy hh:mm a zzz");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                // String input must be ISO-8601 with an offset. Unparseable text, including an
                // already masked "<encrypted>", is logged and left unchanged.
                if (attributeValue instanceof String) {
                    try {
                        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
                        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        Date date = isoFormat.parse((String) attributeValue);
                        attributeValue = sdf.format(date);
                    } catch (Exception e) {
                        logger.error("Unexpected attributeValue type: " + attributeValue.getClass().getName());
                    }
                } else if (attributeValue instanceof Double) {
                    // Double values are treated as seconds with a fraction: 1.5 becomes 1500 ms
                    // before formatting.
                    attributeValue = Math.round((Double) attributeValue * 1000);
                    attributeValue = sdf.format(new Date((Long) attributeValue));
                } else if (attributeValue instanceof Long) {
                    // Long values are treated as milliseconds, unlike Integer values below.
                    attributeValue = sdf.format(new Date((Long) attributeValue));
                } else if (attributeValue instanceof Integer) {
                    // Integer values are seconds: 86400 becomes 86400000 ms, formatted as
                    // "01-02-1970 12:00 AM UTC".
                    attributeValue = sdf.format(new Date((Integer) attributeValue * 1000L));
                } else {
                    logger.error("Unexpected attributeValue type: " + attributeValue.getClass().getName());
                }
            } else if (attributeValue instanceof String && !attributeName.equals("@id") && Util.isIri((String) attributeValue)) { // For Relation and single select picklist
                String iri = (String) attributeValue;
                if (iri.contains("picklists")) {
                    attributeValue = cacheService.resolvePicklist(iri);
                } else {
                    // Non-picklist IRIs are relations. The target type's metadata is loaded and
                    // the lookup's display name replaces the IRI.
                    String lookupType = iri.split("/")[3];
                    ModelMetadata lookupModelMetadata = cacheService.getModelMetadataWithAttributeListConvertedToMap(lookupType);
                    Lookup lookup = cacheService.resolveLookup(iri, lookupModelMetadata);
                    attributeValue = lookup.getDisplayName();
                }
            }
            processedRecordData.put(attributeSingularName, attributeValue);
        }
        return processedRecordData;
    }
}
