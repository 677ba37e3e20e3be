package com.cyderia.auditlog.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a utility class for used through out the module.
 */
public final class Util {
    final static Logger logger = LoggerFactory.getLogger(Util.class);
    private Util() {}

    /**
     * Creates a dictionary for holding audit logs which records update or delete operation.
     *
     * @param oldValue - old data that is changing
     * @param newValue - new data that is being saved
     * @return the audit log dictonary
     */
    public static Map<String, Object> getDiffRecord(Object oldValue, Object newValue) {

        Map<String, Object> diffRecord = new HashMap<>();

        diffRecord.put(Consts.OLD_DATA, oldValue);
        diffRecord.put(Consts.NEW_DATA, newValue);

        return diffRecord;
    }
    /**
     * This is a utility method for checking if the string value is a Iri.
     *
     * @param String
     * @return Boolean
     */
    public static Boolean isIri(String iri) {
        // Accepts paths of the form /api/3/<type>/<id>: "/api/3/alerts/abc" splits into ["",
        // "api", "3", "alerts", "abc"], five parts. split drops trailing empties, so a trailing
        // slash also passes.
        if (iri.startsWith("/api/3/") && iri.split("/").length == 5) {
            return true;
        }
        return false;
    }

    /**
     * This is a utility method for getting Team names from Team details.
     *
     * @param List<Map<String, String>>
     * @return List<String>
     */
    public static List<String> getTeamNamesFromTeamDetails(List<Map<String,String>> teamDetails) {

        List<String> teamNames = new ArrayList<String>();

        for (Map<String,String> teamDetail: teamDetails) {

            // A detail without a name adds null to the list.
            teamNames.add(teamDetail.get(Consts.NAME_FIELD));
        }

        return teamNames;
    }

    /**
     * This is a utility method for getting picklist names from picklist details.
     *
     * @param List<Map<String, Object>>
     * @return List<String>
     */
    public static List<String> getPicklistNamesFromPicklistDetails(List<Map<String,Object>> picklistDetails) {

        List<String> teamNames = new ArrayList<String>();

        for (Map<String,Object> teamDetail: picklistDetails) {

            teamNames.add((String) teamDetail.get(Consts.ITEMVALUE));
        }

        return teamNames;
    }

    /**
     * This is a utility method for trimming the Picklist Details to only @id and itemValue.
     *
     * @param Map<String, Object>
     * @return Map<String, String>
     */
    private static Map<String,String> trimPicklistDetail(Map<String, Object> picklistDetail) {
        Map<String,String> trimmedDetail = new HashMap<>();
        // Missing keys are stored as null; a non-String value fails the cast.
        trimmedDetail.put(Consts.IRI, (String) picklistDetail.get(Consts.IRI));
        trimmedDetail.put(Consts.ITEMVALUE, (String) picklistDetail.get(Consts.ITEMVALUE));
        return trimmedDetail;
    }

    /**
     * This is a utility method for trimming picklists details.
     *
     * @param List<Map<String, Object>>
     * @return List<Map<String, String>>
     */
    public static List<Map<String,String>> trimPicklistsDetails(List<Map<String,Object>> picklistsDetails) {
        List<Map<String,String>> trimmedDetails = new ArrayList<>();
        for (Map<String,Object> picklistDetail: picklistsDetails) {
            trimmedDetails.add(trimPicklistDetail(picklistDetail));
        }
        return trimmedDetails;
    }

    /**
     * This is a utility method for converting a list of maps into a map of maps.
     *
     * @param List<Map<String, Object>>
     * @param String
     * @return Map<String, Map<String, Object>>
     */
    public static Map<String,Map<String,Object>> convertListOfMapsToMapOfMaps(List<Map<String,Object>> listOfMaps, String uniqueKey) {
        Map<String,Map<String,Object>> mapOfMaps = new HashMap<>();
        for (Map<String,Object> map: listOfMaps) {
            // A later map with the same key replaces an earlier one; maps lacking the key all
            // share the null key.
            mapOfMaps.put((String) map.get(uniqueKey), map);
        }
        return mapOfMaps;
    }
    /**
     * This is a utility method for getting the difference between two Maps.
     *
     * @param Map<String, Object>
     * @param Map<String, Object>
     * @return Map<String, Object>
     */
    public static Map<String, Object> getMapDiff(Map<String, Object> oldMap, Map<String, Object> newMap) {
        Map<String, Object> diff = new HashMap<>();
        
        for(Map.Entry<String, Object> entry: newMap.entrySet()) {
            String key = entry.getKey();
            Object newValue = entry.getValue();
            Object oldValue = oldMap.get(key);
            
            // Only keys present in newMap are checked, so keys removed from oldMap are not
            // reported. Null to null is no change. Example: {a:1,b:2} to {a:1,b:3} gives
            // {b:{oldData:2,newData:3}}.
            if ((newValue == null && oldValue != null) ||(newValue != null && !newValue.equals(oldValue))) {
                    diff.put(key, getDiffRecord(oldValue, newValue));
                
            }
        }
        return diff;
    }
    /**
     * This is a utility method for getting the difference between picklists.
     *
     * @param List<Map<String, Object>>
     * @param List<Map<String, Object>>
     * @param String
     * @return Map<String, Object>
     */
    public static Map<String, Object> getPicklistsDiff(List<Map<String,Object>> oldListOfMaps, List<Map<String,Object>> newListOfMaps, String uniqueKey) {
        List<String> usedPicklistKeys = Arrays.asList(Consts.IRI, Consts.ITEMVALUE);
        // Mutates the caller's maps in place: every key but @id and itemValue is removed, so only
        // those two fields are compared.
        oldListOfMaps.stream().forEach(element -> element.keySet().retainAll(usedPicklistKeys));
        newListOfMaps.stream().forEach(element -> element.keySet().retainAll(usedPicklistKeys));
        return getListOfMapsDiff(oldListOfMaps, newListOfMaps, uniqueKey);
    }
    
    /**
     * This is a utility method for getting the difference between two List of maps.
     *
     * @param List<Map<String, Object>>
     * @param List<Map<String, Object>>
     * @param String
     * @return Map<String, Object>
     */
    public static Map<String, Object> getListOfMapsDiff(List<Map<String,Object>> oldListOfMaps, List<Map<String,Object>> newListOfMaps, String uniqueKey) {
        Map<String, Object> listOfMapsDiff = new HashMap<>();

        // Maps equal in every entry are removed from both input lists, which the caller sees
        // modified. The remaining maps are paired by uniqueKey.
        List<Map<String, Object>> commonMaps = new ArrayList<>(oldListOfMaps);
        commonMaps.retainAll(newListOfMaps);
        oldListOfMaps.removeAll(commonMaps);
        newListOfMaps.removeAll(commonMaps);

        Map<String, Map<String,Object>> oldMapOfMaps = convertListOfMapsToMapOfMaps(oldListOfMaps, uniqueKey);
        Map<String, Map<String,Object>> newMapOfMaps = convertListOfMapsToMapOfMaps(newListOfMaps, uniqueKey);

        List<Map<String,Object>> mapsCreated = new ArrayList<>();
        List<Map<String,Object>> mapsDeleted = new ArrayList<>();
        List<Map<String,Object>> mapsUpdated = new ArrayList<>();
        
        for (Map.Entry<String, Map<String,Object>> entry: newMapOfMaps.entrySet()) {
            String key = entry.getKey();
            Map<String,Object> newMap = entry.getValue();
            // A key on both sides goes to Update as a diff of changed fields only, without the key
            // itself; new keys go to Create, keys only on the old side to Delete. Example: old
            // [{@id:a,v:1}], new [{@id:a,v:2},{@id:b,v:3}] gives Update
            // [{v:{oldData:1,newData:2}}], Create [{@id:b,v:3}], Delete [].
            if (oldMapOfMaps.containsKey(key)) {
                Map<String, Object> oldMap = oldMapOfMaps.get(key);
                Map<String, Object> diff = getMapDiff(oldMap, newMap);
                mapsUpdated.add(diff);
            } else {
                mapsCreated.add(newMap);
            }
        }
        for (Map.Entry<String, Map<String,Object>> entry: oldMapOfMaps.entrySet()) {
            if (!newMapOfMaps.containsKey(entry.getKey())) {
                mapsDeleted.add(entry.getValue());
            }
        }
        listOfMapsDiff.put(Consts.CREATE_OPERATION, mapsCreated);
        listOfMapsDiff.put(Consts.UPDATE_OPERATION, mapsUpdated);
        listOfMapsDiff.put(Consts.DELETE_OPERATION, mapsDeleted);
        return listOfMapsDiff;
    }

    /**
     * This is a utility method for getting generating the displayName using template and record.
     *
     * @param String
     * @param Map<String, Object>
     * @return String
     */
    public static String generateDisplayNameValueFromRecord(String displayName, Map<String, Object> record) {
        StringBuffer buffer = new StringBuffer();
        // Replaces each {{name}} with the record value under the trimmed name, e.g. "{{ first
        // }}-{{last}}" with first="x" and no last gives "x-". Missing or null values become empty;
        // non-String values fail the cast.
        Matcher matcher = Pattern.compile("\\{\\{([^{}]+)\\}\\}").matcher(displayName);
        while (matcher.find()) {
            String matchedValue = (String) record.get(matcher.group(1).trim());
            if (matchedValue != null) {
                // record values are inserted literally, so '$' and '\' must not be treated as group references
                matcher.appendReplacement(buffer, Matcher.quoteReplacement(matchedValue));
            } else {
                matcher.appendReplacement(buffer, "");
            }
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }


    /**
     * A null object always passes, since Class.cast accepts null. The new exception carries only
     * the given message.
     */
    public static <T> void raiseErrorIfNotCastable(Class<T> type, Object object, String message) {
        try {
            type.cast(object);
        } catch (ClassCastException exception) {
            throw new ClassCastException(message);
        }
    }

    /**
     * A key mapped to null counts as present.
     */
    public static void raiseErrorWithMessageIfKeyNotExist(Map<String, Object> map, String key, String message) {
        if (!map.containsKey(key)) {
            throw new IllegalStateException(message);
        }
    }

    public static void raiseErrorWithMessageIfObjectIsNull(Object object, String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
    }
}
