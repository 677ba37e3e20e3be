/*
 * Turns model-metadata (schema) change events into audit RecordLogs, and keeps a repository
 * snapshot of the last published schemas to diff against. In the publish flow, a log without data
 * stores the publisher details in static fields; the next log with data (unless its status is a
 * failure) compares the metadata fetched from the rest client with the stored snapshot and emits
 * one create, update or delete log per type, then replaces the snapshot and evicts the metadata
 * cache. Staging logs carry old and new data in one record and become a single log. Update titles
 * are built through the static attributeTitle, which the caller resets, the attribute diff appends
 * to, and the caller then reads. The class also fills SYSTEM_FIXTURES with system type names and
 * builds reduced metadata copies for caching.
 */
package com.cyderia.auditlog.service;

import com.cyderia.auditlog.dao.ModelMetadataRepository;
import com.cyderia.auditlog.exceptions.InvalidAuditException;
import com.cyderia.auditlog.model.Attribute;
import com.cyderia.auditlog.model.ModelMetadata;
import com.cyderia.auditlog.model.RecordLog;
import com.cyderia.auditlog.util.Consts.FailureCode;
import com.cyderia.auditlog.util.Consts.Operation;
import com.cyderia.auditlog.util.Util;
import com.cyderia.util.RestClient;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;

@Service("modelMetadataService")
public class ModelMetadataService {

    static final Logger logger = LoggerFactory.getLogger(ModelMetadataService.class);

    /**
     * Shared title buffer: callers set it to "" before diffing, getAttributesDiffAndCreateTitle
     * appends attribute phrases, and the caller reads it right after, so those three steps must
     * run in that order.
     */
    private static String attributeTitle = "";

    /**
     * These publisher fields are written by a data-less publish log and copied onto every later
     * publish log with data, so that data-less log must arrive first.
     */
    private static String publishSource = "";

    /**
     * Until a data-less publish log arrives, publish logs get the time this class was loaded as
     * their transaction date.
     */
    private static long publishDate = Instant.now().toEpochMilli();

    private static String publishUser = "";

    private static String publishUserId = "";

    private static final String PUBLISH_FAILURE = "Failure";

    @Autowired
    ModelMetadataRepository modelMetadataRepository;

    /**
     * A lazy proxy is injected here, so CacheService is resolved on first use rather than when
     * this bean is created.
     */
    @Lazy
    @Autowired
    CacheService cacheService;

    @Autowired
    RestClient restClient;

    /**
     * Replaced as a whole list by loadSystemTypes; it is left unchanged when the fetch returns no
     * types.
     */
    public static List<String> SYSTEM_FIXTURES = new ArrayList<>();


    /**
     * Spring Retry repeats the call on InvalidAuditException, with attempt count and delay taken
     * from the sysMmdRetry properties.
     */
    @Retryable(retryFor = InvalidAuditException.class,
               maxAttemptsExpression = "${sysMmdRetry.maxAttempts}",
               backoff = @Backoff(delayExpression = "${sysMmdRetry.maxDelay}"))
    public void loadSystemTypes() {
        // Stays null when the fetch returns an empty list, so the null check at the end is reached
        // with null in that case.
        List<String> systemTypeNames = null;
        try {
            List<ModelMetadata> modelMetadatas = restClient.getAllModelMetadataForSystemType();
            if (!modelMetadatas.isEmpty()) {
                systemTypeNames = new ArrayList<>();
                for (ModelMetadata modelMetadata : modelMetadatas) {
                    systemTypeNames.add(modelMetadata.getType());
                }
                SYSTEM_FIXTURES = systemTypeNames;
                logger.debug("SYSTEM_FIXTURES list populated with " + systemTypeNames.size() + " type(s)");
            }
        } catch (RestClientException e) {
            logger.debug(FailureCode.FSR_AUDIT_007.toString());
            throw new InvalidAuditException(FailureCode.FSR_AUDIT_007, " failed to fetch system fixtures from crudhub");
        }
        Util.raiseInvalidAuditExceptionIfObjectIsNull(systemTypeNames, "system fixtures", "Could not fetch Model Metadata for system fixtures");
    }

    public Boolean defaultModelMetadataAudited() {
        // True once any snapshot row exists, which saveNewModelMetadata and
        // auditDefaultModelMetadata write.
        return modelMetadataRepository.count() > 0;
    }

    public List<RecordLog> processPublishedModelMetadataRecordLog(RecordLog recordLog) {
        recordLog.setSubComponent("ModelMetadata");
        List<RecordLog> recordLogs = new ArrayList<>();
        // A publish log without data only carries publisher details; they are stored for the logs
        // that follow and no audit log is produced for it.
        if (recordLog.getData() == null) {
            publishSource = recordLog.getSource();
            publishDate = recordLog.getTransactionDate();
            publishUser = recordLog.getUser();
            publishUserId = recordLog.getUserId();
            return recordLogs;
        }

        recordLog.setSource(publishSource);
        recordLog.setTransactionDate(publishDate);
        recordLog.setUser(publishUser);
        recordLog.setUserId(publishUserId);
        String status = (String) recordLog.getData().get("status");
        // A failed publish is recorded as-is under a fixed title; the snapshot and cache are left
        // untouched.
        if (PUBLISH_FAILURE.equals(status)) {
            recordLog.setTitle("Publish Failed");
            recordLogs.add(recordLog);
            return recordLogs;
        }

        List<ModelMetadata> newModelMetadatas = getCurrentModelMetadata();
        List<ModelMetadata> oldModelMetadatas = getOldModelMetadata();

        // The set copy is taken before oldModelMetadatas is reduced, so the new list is compared
        // against the full old list; both removals rely on ModelMetadata equality. Example: old
        // {A,B,C}, new {A,B',D} leaves old {B,C} and new {B',D}.
        Set<ModelMetadata> oldModelMetadataSet = new HashSet<>(oldModelMetadatas);
        oldModelMetadatas.removeAll(newModelMetadatas);
        newModelMetadatas.removeAll(oldModelMetadataSet);

        // Keyed by type; if two entries share a type, the later one wins. Continuing the example,
        // B becomes an UPDATE, D a CREATE and C a DELETE.
        Map<String, ModelMetadata> oldModelMetadatasMap =
                oldModelMetadatas.stream().collect(Collectors.toMap(x -> x.getType(), x -> x, (x1, x2) -> x2));
        Map<String, ModelMetadata> newModelMetadatasMap =
                newModelMetadatas.stream().collect(Collectors.toMap(x -> x.getType(), x -> x, (x1, x2) -> x2));


        ObjectMapper objectMapper = new ObjectMapper();
        // each schema change gets its own audit log, copied from the publish log
        final RecordLog publishRecordLog = recordLog.createCopy();
        // Each remaining new type is an update when a changed old entry has the same type, and a
        // creation otherwise.
        for (String moduleType : newModelMetadatasMap.keySet()) {
            recordLog = publishRecordLog.createCopy();
            ModelMetadata newModelMetadata = newModelMetadatasMap.get(moduleType);
            // The entity is converted to a plain map so that it can be diffed key by key and
            // stored as log data.
            Map<String, Object> newModelMetadataMap = objectMapper.convertValue(newModelMetadatasMap.get(moduleType), Map.class);
            recordLog.setEntitySingularName(newModelMetadata.getDescriptions().getSingular());
            recordLog.setEntityType(newModelMetadata.getType());
            recordLog.setEntityUuid(newModelMetadata.getUuid());
            if (oldModelMetadatasMap.containsKey(moduleType)) {
                Map<String, Object> oldModelMetadata = objectMapper.convertValue(oldModelMetadatasMap.get(moduleType), Map.class);
                // Reset before the diff, because getAttributesDiffAndCreateTitle appends to this
                // shared field.
                attributeTitle = "";

                Map<String, Object> diff = getModelMetadataDiffAndCreatTitle(oldModelMetadata, newModelMetadataMap);
                recordLog.setOperation(Operation.UPDATE.toString());
                // With no attribute changes the title is just "Schema [X] updated"; otherwise the
                // attribute phrases follow " with ".
                attributeTitle = "Schema [" + newModelMetadata.getDescriptions().getSingular() + "] updated" + (!attributeTitle.isEmpty() ? " with " + attributeTitle : "");
                recordLog.setTitle(attributeTitle);
                recordLog.setData(diff);

            } else {
                recordLog.setOperation(Operation.CREATE.toString());
                recordLog.setTitle("Schema [" + newModelMetadata.getDescriptions().getSingular() + "] created");
                recordLog.setData(newModelMetadataMap);
            }
            recordLogs.add(recordLog);
        }

        // Types found only in the old snapshot become deletions; these logs keep the publish log's
        // data rather than schema data.
        for (String moduleType : oldModelMetadatasMap.keySet()) {
            if (!newModelMetadatasMap.containsKey(moduleType)) {
                recordLog = publishRecordLog.createCopy();
                ModelMetadata oldModelMetadata = oldModelMetadatasMap.get(moduleType);
                recordLog.setOperation(Operation.DELETE.toString());
                recordLog.setTitle("Schema [" + oldModelMetadata.getDescriptions().getSingular() + "] deleted");
                recordLog.setEntitySingularName(oldModelMetadata.getDescriptions().getSingular());
                recordLog.setEntityType(oldModelMetadata.getType());
                recordLog.setEntityUuid(oldModelMetadata.getUuid());
                recordLogs.add(recordLog);
            }
        }

        // Store the new snapshot and reset the cached model metadata
        saveNewModelMetadata();
        cacheService.evictAllModelMetadataCacheValues();

        return recordLogs;
    }

    public List<RecordLog> processStagingModelMetadata(RecordLog recordLog) {
        List<RecordLog> processedRecordLogs = new ArrayList<>();
        // A staging log's data must hold oldData and newData maps; CREATE reads only newData,
        // DELETE only oldData, and UPDATE reads both.
        Map<String, Object> oldData = (Map<String, Object>) recordLog.getData().get("oldData");
        Map<String, Object> newData = (Map<String, Object>) recordLog.getData().get("newData");
        ObjectMapper mapper = new ObjectMapper();
        // Unknown keys in the raw maps are ignored, so extra fields in the staging payload do not
        // break the conversion.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        if (recordLog.getOperation().equals(Operation.CREATE.toString())) {
            ModelMetadata modelMetadata = mapper.convertValue(newData, ModelMetadata.class);
            recordLog.setEntityType(modelMetadata.getType());
            recordLog.setEntityUuid(modelMetadata.getUuid());
            recordLog.setEntitySingularName(modelMetadata.getDescriptions().getSingular());
            recordLog.setTitle("Schema [" + recordLog.getEntitySingularName() + "] created");
            recordLog.setData(newData);
        } else if (recordLog.getOperation().equals(Operation.DELETE.toString())) {
            ModelMetadata modelMetadata = mapper.convertValue(oldData, ModelMetadata.class);
            recordLog.setEntityType(modelMetadata.getType());
            recordLog.setEntityUuid(modelMetadata.getUuid());
            recordLog.setEntitySingularName(modelMetadata.getDescriptions().getSingular());
            recordLog.setTitle("Schema [" + recordLog.getEntitySingularName() + "] deleted");
        } else if (recordLog.getOperation().equals(Operation.UPDATE.toString())) {
            attributeTitle = "";

            Map<String, Object> diff = getModelMetadataDiffAndCreatTitle(oldData, newData);
            ModelMetadata modelMetadata = mapper.convertValue(newData, ModelMetadata.class);
            recordLog.setEntityType(modelMetadata.getType());
            recordLog.setEntityUuid(modelMetadata.getUuid());
            recordLog.setEntitySingularName(modelMetadata.getDescriptions().getSingular());
            attributeTitle = "Schema [" + recordLog.getEntitySingularName() + "] updated" + (!attributeTitle.isEmpty() ? " with " + attributeTitle : "");
            recordLog.setTitle(attributeTitle);
            recordLog.setData(diff);
        }
        // An operation other than CREATE, DELETE or UPDATE passes through unchanged, still as a
        // one-element list.
        processedRecordLogs.add(recordLog);
        return processedRecordLogs;
    }

    /**
     * Only keys present in the new map are compared, so a key that exists only in the old map is
     * not reported. A key counts as changed when exactly one side is null or the values differ by
     * equals; both null counts as unchanged.
     */
    private Map<String, Object> getModelMetadataDiffAndCreatTitle(Map<String, Object> oldMetadata, Map<String, Object> newMetadata) {
        Map<String, Object> diff = new HashMap<>();
        for (Entry<String, Object> entry : newMetadata.entrySet()) {
            String key = entry.getKey();
            Object newValue = entry.getValue();
            Object oldValue = oldMetadata.get(key);
            if ((newValue == null && oldValue != null) || (newValue != null && !newValue.equals(oldValue))) {
                if (key.equals("attributes")) {
                    List<Map<String, Object>> oldAttributes = (List<Map<String, Object>>) oldMetadata.get(key);
                    List<Map<String, Object>> newAttributes = (List<Map<String, Object>>) newMetadata.get(key);
                    // Attributes equal on both sides are removed from both lists, which changes
                    // the lists inside the input maps. An attribute edited in place stays in both
                    // lists under the same uuid and is later reported as updated.
                    List<Map<String, Object>> unchangedAttributes = new ArrayList<>(oldAttributes);
                    unchangedAttributes.retainAll(newAttributes);
                    oldAttributes.removeAll(unchangedAttributes);
                    newAttributes.removeAll(unchangedAttributes);
                    Map<String, Map<String, Object>> oldAttributesMap = convertAttributeListToMapWithUuidAsKey(oldAttributes);
                    Map<String, Map<String, Object>> newAttributesMap = convertAttributeListToMapWithUuidAsKey(newAttributes);
                    Map<String, Object> attributeDiff = getAttributesDiffAndCreateTitle(oldAttributesMap, newAttributesMap);
                    if (attributeDiff != null && !attributeDiff.isEmpty()) {
                        diff.put(key, attributeDiff);
                    }
                } else {
                    // Every other changed top-level key gets the record that Util.getDiffRecord
                    // builds from the old and new values.
                    diff.put(key, Util.getDiffRecord(oldValue, newValue));
                }
            }
        }
        return diff;
    }

    /**
     * Attributes are matched by uuid: present in both maps means updated, only in the new map
     * means created, and only in the old map means deleted. The returned map always holds all
     * three operation keys, even when a list is empty.
     */
    private Map<String, Object> getAttributesDiffAndCreateTitle(Map<String, Map<String, Object>> oldAttributesMap, Map<String, Map<String, Object>> newAttributesMap) {
        List<Map<String, Object>> attributesCreated = new ArrayList<>();
        List<Map<String, Object>> attributedDeleted = new ArrayList<>();
        List<Map<String, Object>> attributesUpdated = new ArrayList<>();
        List<String> createdAttributeNames = new ArrayList<>();
        List<String> updatedAttributeNames = new ArrayList<>();
        List<String> deletedAttributeNames = new ArrayList<>();
        for (Entry<String, Map<String, Object>> entry : newAttributesMap.entrySet()) {
            String key = entry.getKey();
            Map<String, Object> newAttribute = entry.getValue();
            if (oldAttributesMap.containsKey(key)) {
                Map<String, Object> diff = getAttributeDiff(oldAttributesMap.get(key), newAttribute);
                attributesUpdated.add(diff);
                // The name is taken from the old attribute, so a renamed attribute is listed under
                // its previous name.
                String attributeName = (String) oldAttributesMap.get(key).get("name");
                updatedAttributeNames.add(attributeName);
            } else {
                attributesCreated.add(newAttribute);
                String attributeName = (String) newAttribute.get("name");
                createdAttributeNames.add(attributeName);
            }
        }

        for (Entry<String, Map<String, Object>> entry : oldAttributesMap.entrySet()) {
            if (!newAttributesMap.containsKey(entry.getKey())) {
                attributedDeleted.add(entry.getValue());
                String attributeName = (String) entry.getValue().get("name");
                deletedAttributeNames.add(attributeName);
            }
        }
        Map<String, Object> attributesDiff = new HashMap<>();
        attributesDiff.put(Operation.CREATE.toString(), attributesCreated);
        attributesDiff.put(Operation.UPDATE.toString(), attributesUpdated);
        attributesDiff.put(Operation.DELETE.toString(), attributedDeleted);

        // Each phrase starts with a space. ", " joins the created and updated phrases, and " and "
        // comes before the deleted phrase whenever created or updated names exist. Example:
        // created [a] and deleted [c] give " attribute(s) [a] created and  attribute(s) [c]
        // deleted".
        attributeTitle = attributeTitle + (!createdAttributeNames.isEmpty() ? " attribute(s) " + createdAttributeNames.toString() + " created" : "");
        attributeTitle = attributeTitle + (!createdAttributeNames.isEmpty() && !updatedAttributeNames.isEmpty() ? ", " : "");
        attributeTitle = attributeTitle + (!updatedAttributeNames.isEmpty() ? " attribute(s) " + updatedAttributeNames.toString() + " updated" : "");

        attributeTitle = attributeTitle + (((!updatedAttributeNames.isEmpty() && !deletedAttributeNames.isEmpty()) || (!createdAttributeNames.isEmpty() && !deletedAttributeNames.isEmpty())) ? " and " : "");

        attributeTitle = attributeTitle + (!deletedAttributeNames.isEmpty() ? " attribute(s) " + deletedAttributeNames.toString() + " deleted" : "");

        return attributesDiff;
    }

    /**
     * Returns one entry per key of the new attribute whose value changed, using the same
     * null-and-equals test as the schema diff; keys present only in the old attribute are not
     * reported.
     */
    private Map<String, Object> getAttributeDiff(Map<String, Object> oldAttribute, Map<String, Object> newAttribute) {
        Map<String, Object> diff = new HashMap<>();
        for (Entry<String, Object> entry : newAttribute.entrySet()) {
            String key = entry.getKey();
            Object newValue = entry.getValue();
            Object oldValue = oldAttribute.get(key);
            if ((newValue == null && oldValue != null) || (newValue != null && !newValue.equals(oldValue))) {
                if (key.equals("validation") || key.equals("bulkAction") || key.equals("visibility")) {
                    diff.put(key, Util.getDiffRecord(oldValue, newValue));
                } else {
                    diff.put(key, Util.getDiffRecord(oldValue, newValue));
                }
            }
        }
        return diff;
    }

    /**
     * Attributes with the same uuid collapse into one entry, with the later attribute kept.
     */
    private Map<String, Map<String, Object>> convertAttributeListToMapWithUuidAsKey(List<Map<String, Object>> attributeList) {
        Map<String, Map<String, Object>> attributesMap = new HashMap<>();
        for (Map<String, Object> attribute : attributeList) {
            attributesMap.put((String) attribute.get("uuid"), attribute);
        }
        return attributesMap;
    }

    /**
     * Emits a CREATE log stamped with the current time for every schema currently served, then
     * stores those schemas as the snapshot that later publish diffs compare against.
     */
    public List<RecordLog> auditDefaultModelMetadata() {
        List<ModelMetadata> modelMetadatas = getCurrentModelMetadata();
        List<RecordLog> recordLogs = new ArrayList<>();
        for (ModelMetadata modelMetadata : modelMetadatas) {
            RecordLog recordLog = new RecordLog();
            recordLog.setComponent("crudhub");
            recordLog.setSubComponent("ModelMetadata");
            recordLog.setOperation(Operation.CREATE.toString());
            recordLog.setEntityUuid(modelMetadata.getUuid());
            recordLog.setEntityType(modelMetadata.getType());
            recordLog.setEntitySingularName(modelMetadata.getDescriptions().getSingular());
            recordLog.setTitle("Schema [" + recordLog.getEntitySingularName() + "] created");
            recordLog.setTransactionDate(Instant.now().toEpochMilli());
            ObjectMapper mapper = new ObjectMapper();
            Map<String, Object> data = mapper.convertValue(modelMetadata, Map.class);
            recordLog.setData(data);
            recordLogs.add(recordLog);
        }
        saveNewModelMetadata();
        return recordLogs;
    }

    /*
    Fetches the model metadata of the given type and reduces it to the form kept in cache.
    The system types are loaded first if they are not known yet.
    */
    public ModelMetadata getModelMetadataForCaching(String moduleType) {
        if (SYSTEM_FIXTURES.isEmpty()) {
            loadSystemTypes();
        }
        ModelMetadata modelMetadata = restClient.getModelMetadataForType(moduleType);
        return prepareModelMetadataForCaching(modelMetadata);
    }


    /*
    Copies only the required subset of the model metadata, with the attributes keyed by name.
    */
    public ModelMetadata prepareModelMetadataForCaching(ModelMetadata modelMetadata) {
        // A null input gives a null result.
        ModelMetadata cachedModelMetadata = null;
        if (modelMetadata != null) {
            cachedModelMetadata = new ModelMetadata();
            cachedModelMetadata.setDisplayName(modelMetadata.getDisplayName());
            cachedModelMetadata.setDescriptions(modelMetadata.getDescriptions());
            cachedModelMetadata.setType(modelMetadata.getType());
            cachedModelMetadata.setOwnable(modelMetadata.getOwnable());

            Map<String, Attribute> attributesMap = new HashMap<>();
            // The cached copy keeps only descriptions, form type, encryption and orphan-removal
            // flags for each attribute, keyed by attribute name; attributes sharing a name
            // collapse into the last one.
            for (Attribute attribute : modelMetadata.getAttributes()) {
                Attribute cachedAttribute = new Attribute();
                cachedAttribute.setDescriptions(attribute.getDescriptions());
                cachedAttribute.setFormType(attribute.getFormType());
                cachedAttribute.setEncrypted(attribute.getEncrypted());
                cachedAttribute.setOrphanRemoval(attribute.getOrphanRemoval());
                attributesMap.put(attribute.getName(), cachedAttribute);
            }
            cachedModelMetadata.setAttributesMap(attributesMap);
        }
        return cachedModelMetadata;
    }

    public void saveNewModelMetadata() {
        // The current metadata is fetched before deleteAll, so a failing fetch leaves the existing
        // snapshot in place.
        List<ModelMetadata> modelMetadatas = getCurrentModelMetadata();
        // The snapshot is replaced wholesale rather than merged, so types removed upstream also
        // disappear from it.
        modelMetadataRepository.deleteAll();
        for (ModelMetadata modelMetadata : modelMetadatas) {
            modelMetadataRepository.save(modelMetadata);
        }
    }

    private List<ModelMetadata> getOldModelMetadata() {
        // The stored snapshot from the last publish or default audit, which serves as the old side
        // of the publish diff.
        return modelMetadataRepository.findAll();
    }

    private List<ModelMetadata> getCurrentModelMetadata() {
        // The live metadata from the rest client, which serves as the new side of the diff and the
        // source of each snapshot.
        return restClient.getModelMetadata();
    }
}
