/*
 * Wraps a MongoTemplate for the audit log store. It resolves and maintains IRI lookups in the
 * Lookup collection, and reads model metadata, either as a reduced copy for caching or as a
 * snapshot copied into a second collection. It also runs paged, filtered queries over audit
 * records and parks records that failed processing in an error collection, from which they are
 * later read back and removed. It manages a TTL index that expires records by createDate. Each
 * method goes straight to the injected template, so the class holds no other state.
 */
package com.cyderia.auditlog.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.cyderia.auditlog.model.Attribute;
import com.cyderia.auditlog.model.FailedRecordLog;
import com.cyderia.auditlog.model.ModelMetadata;
import com.cyderia.auditlog.model.RecordLog;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.index.Index;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.TextCriteria;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

/**
 * Repository class that handles all process related with MongoDb.
 */
@Repository
public class MongoRepository {

    /**
     * Injected by Spring; every query and write in this class goes through this template.
     */
    @Autowired
    MongoTemplate mongoTemplate;

    final static Logger logger = LoggerFactory.getLogger(MongoRepository.class);
    /**
     * Keys read from the filter map passed to getFilteredAuditActivites.
     */
    private static final String PAGE = "page";
    private static final String LIMIT = "limit";
    /**
     * The same field serves as both the sort key and the date-range field of filtered queries.
     */
    private static final String DEFAULT_SORT_FIELD = "transactionDate";
    private static final String TRANSACTION_DATE = "transactionDate";
    private static final String START_DATE = "startDate";
    private static final String END_DATE = "endDate";
    private static final String SEARCH_CRITERIA = "search";
    private static final String INCLUDE_DATA = "includeData";
    /**
     * Collection names are public so other classes can address the same collections.
     */
    public static final String AUDIT_LOG_COLLECTION = "AuditLog";
    public static final String AUDIT_LOG_ERROR_COLLECTION = "AuditLogError";
    public static final String MODEL_METADATA_COLLECTION = "ModelMetadata";
    public static final String AUDIT_MODEL_METADATA_COLLECTION = "AuditModelMetadata";
    public static final String LOOKUP_COLLECTION = "Lookup";
    public static final String LOOKUP_KEY = "lookup";
    public static final String TTL_INDEX = "ttl";

    /**
     * Each of these keys that is present in the filter map adds an exact string match on the field
     * of the same name.
     */
    private static final List<String> FILTER_PARAMS = new ArrayList<String>(
                                         Arrays.asList("entityUuid", "entityType", "component", "subComponent", "userId", "operation"));

    /**
     * This method is used to lookup iri
     * @param String
     * @return String
     */
    public String lookupIri(String iri) {
        // Read as a raw Map, so the lookup document needs no mapped class; it is matched on its
        // '@id' field.
        Map<String, String> lookup = mongoTemplate.findOne(
                                            query(where("@id").is(iri)),
                                            Map.class,
                                            LOOKUP_COLLECTION);
        // A missing document is logged and yields null; a found document without the lookup key
        // also yields null.
        if (lookup == null) {
            logger.error("Iri " + iri + " could not be resolved");
            return null;
        } else {
            return lookup.getOrDefault(LOOKUP_KEY, null);
        }
    }

    /**
     * This method is used to save the iri lookup
     *
     * @param iri, lookupValue
     * @return void
     */
    public void saveIriLookup(String iri, String lookupValue) {
        Query query = new Query(where("@id").is(iri));
        // Both fields are set, so an upsert that inserts writes '@id' as well as the value, and
        // later saves overwrite only the value.
        Update update = new Update()
                            .set("@id", iri)
                            .set(LOOKUP_KEY, lookupValue);

        mongoTemplate.upsert(query, update, LOOKUP_COLLECTION);
    }

    /**
     * This method is used to remove the iri lookup
     *
     * @param iri
     * @return void
     */
    public void removeIriLookup(String iri) {
        Query query = new Query();
        query.addCriteria(where("@id").is(iri));
        // Removes every document whose '@id' matches; an unknown IRI removes nothing.
        mongoTemplate.remove(query, LOOKUP_COLLECTION);
    }

    /**
     * This method is used to fetch the ModelMetadata for caching
     *
     * @param moduleType
     * @return ModelMetadata
     */
    public ModelMetadata getModelMetadataForCaching(String moduleType) {
        
        // Builds a reduced copy with only the display name and descriptions, plus each attribute's
        // descriptions, form type and encrypted flag; null is returned when no metadata of this
        // type exists.
        ModelMetadata modelMetadata = mongoTemplate.findOne(query(where("type").is(moduleType)), ModelMetadata.class, MODEL_METADATA_COLLECTION);
        ModelMetadata cachedModelMetadata = null;

        if (modelMetadata != null) {
            cachedModelMetadata = new ModelMetadata();
            cachedModelMetadata.setDisplayName(modelMetadata.getDisplayName());
            cachedModelMetadata.setDescriptions(modelMetadata.getDescriptions());

            Map<String, Attribute> attributesMap = new HashMap<>();

            for (Attribute attribute : modelMetadata.getAttributes()) {

                Attribute cachedAttribute = new Attribute();
                cachedAttribute.setDescriptions(attribute.getDescriptions());
                cachedAttribute.setFormType(attribute.getFormType());
                cachedAttribute.setEncrypted(attribute.getEncrypted());

                // Keyed by attribute name, so a later attribute with the same name replaces an
                // earlier one.
                attributesMap.put(attribute.getName(), cachedAttribute);
            }

            cachedModelMetadata.setAttributesMap(attributesMap);

        }

        return cachedModelMetadata;
    }

    /**
     * This method is used to fetch all ModelMetadata(s)
     *
     * @return List<ModelMetadata>
     */
    public List<ModelMetadata> getCurrentModelMetadata() {
        return mongoTemplate.findAll(ModelMetadata.class, MODEL_METADATA_COLLECTION);
    }

    /**
     * This method is used to save the ModelMetadata(s)
     *
     * @return void
     */
    public void saveNewModelMetadata() {
        // The current metadata is read before the snapshot collection is cleared, then saved
        // document by document, so the snapshot mirrors ModelMetadata as of this call.
        List<ModelMetadata> modelMetadatas = getCurrentModelMetadata();
        mongoTemplate.remove(new Query(), AUDIT_MODEL_METADATA_COLLECTION);
        for(ModelMetadata modelMetadata: modelMetadatas) {
            mongoTemplate.save(modelMetadata, AUDIT_MODEL_METADATA_COLLECTION);
        }
    }

    /**
     * This method is used to fetch all Audited ModelMetadata(s)
     *
     * @return List<ModelMetadata>
     */
    public List<ModelMetadata> getOldModelMetadata() {
        // Returns the snapshot last written by saveNewModelMetadata.
        return mongoTemplate.findAll(ModelMetadata.class, AUDIT_MODEL_METADATA_COLLECTION);
    }
    
    /**
     * This method is used get all the audit Activity filtered by start date, end date and entity
     *
     * @param Map<String, Object> - filter parameters
     * @return Page<RecordLog>
     */
    public Page<RecordLog> getFilteredAuditActivites(Map<String, Object> filterParams) {
        // Defaults are the first page, ten records, and a range from 0 up to the current time in
        // epoch seconds, so with no dates every record up to now is in range.
        int page = 0;
        int limit = 10;
        long startDate = 0;
        long endDate = Instant.now().getEpochSecond();

        if (filterParams.containsKey(PAGE)) {
            page = (Integer) filterParams.get(PAGE);
        }
        if (filterParams.containsKey(LIMIT)) {
            limit = (Integer) filterParams.get(LIMIT);
        }
        if (filterParams.containsKey(START_DATE)) {
            // Dates may arrive as Integer or Long; an Integer is widened, and any other type fails
            // the Long cast with ClassCastException.
            if (Boolean.TRUE.equals(filterParams.get(START_DATE) instanceof Integer)) {
                startDate = ((Integer) filterParams.get(START_DATE)).longValue();
            } else {
                startDate = (Long) filterParams.get(START_DATE);
            }
        }
        if (filterParams.containsKey(END_DATE)) {
            if (Boolean.TRUE.equals(filterParams.get(END_DATE) instanceof Integer)) {
                endDate = ((Integer) filterParams.get(END_DATE)).longValue();
            } else {
                endDate = (Long) filterParams.get(END_DATE);
            }
        }

        // Newest first; pages are zero-based, so page 2 with limit 10 skips 20 records.
        PageRequest pageRequest = PageRequest.of(page, limit, Sort.Direction.DESC, DEFAULT_SORT_FIELD);
        Query query = new Query();

        // The data field is left out unless includeData is given and is not false.
        if (!filterParams.containsKey(INCLUDE_DATA) || filterParams.get(INCLUDE_DATA).equals(false)) {
            query.fields().exclude("data");
        }

        // Both bounds are inclusive.
        query.addCriteria(Criteria.where(TRANSACTION_DATE).gte(startDate).lte(endDate));

        query.with(pageRequest);

        // All criteria are ANDed, so each extra key narrows the result.
        for (String filterParam: FILTER_PARAMS) {
            if (filterParams.containsKey(filterParam)) {
                query.addCriteria(Criteria.where(filterParam).is((String) filterParams.get(filterParam)));
            }
        }

        if (filterParams.containsKey(SEARCH_CRITERIA)) {
            // A text criterion needs a text index on the collection; the search string is matched
            // with the default language.
            TextCriteria criteria = TextCriteria.forDefaultLanguage().matching((String) filterParams.get(SEARCH_CRITERIA));
            query.addCriteria(criteria);
        }

        List<RecordLog> records = mongoTemplate.find(query, RecordLog.class, AUDIT_LOG_COLLECTION);
        // A copy of the query with limit and skip reset, so the count covers all matches rather
        // than one page; with 35 matches and limit 10, PageImpl reports 4 pages.
        long total = mongoTemplate.count(Query.of(query).limit(-1).skip(-1), RecordLog.class, AUDIT_LOG_COLLECTION);
        Page<RecordLog> recordLogPage = new PageImpl<RecordLog>(records, pageRequest, total);

        return recordLogPage;
    }

    /**
     * This method is used get RecordLog by id
     *
     * @param String
     * @return RecordLog
     */
    public RecordLog getRecordLogById(String id) {
        // Returns null when no record has this id.
        return mongoTemplate.findOne(query(where("id").is(id)), RecordLog.class,  AUDIT_LOG_COLLECTION);
    }
    

    public void saveFailedRecordLog(RecordLog recordLog) {
        try  {
            // The wrapper stamps the current time as the fail date, which later retries select on.
            FailedRecordLog failedRecordLog = new FailedRecordLog(new Date(), recordLog);
            mongoTemplate.save(failedRecordLog, AUDIT_LOG_ERROR_COLLECTION);
        } catch(Exception error) {
            logger.error(error.getMessage(), error);
            logger.error("Coult not save failed record log: \n"+ recordLog.toString());
        }
    }

    public List<FailedRecordLog> retrieveAndDeleteFailedRecordLogs(Date uptoDate, int page) {

        Query query = new Query();
        // Selects entries that failed at or before uptoDate, in pages of 100, and removes exactly
        // the documents it returns.
        query.addCriteria(where("failDate").lte(uptoDate));
        PageRequest pageRequest = PageRequest.of(page, 100);
        query.with(pageRequest);

        return mongoTemplate.findAllAndRemove(query, FailedRecordLog.class, AUDIT_LOG_ERROR_COLLECTION);

    }

        
    /**
     * This method is used to clean audit logs older than the specified date.
     *
     * @param long
     * @return void
     */
    public void deleteAuditActivitiesTillDate(long uptoDate) {
        Query query = new Query();
        // Strictly less than, so records whose transactionDate equals uptoDate are kept.
        query.addCriteria(where(TRANSACTION_DATE).lt(uptoDate));
        mongoTemplate.remove(query, RecordLog.class, AUDIT_LOG_COLLECTION);
    }

    /**
     * This method is used to delete Index TTL
     *
     * @return void
     */
    public void deleteTTLIndex() {
        // Throws when no index with this name exists; createTTLIndex catches that.
        mongoTemplate.indexOps(RecordLog.class).dropIndex(TTL_INDEX);
        logger.info("Deleted TTL Index");
    }

    /**
     * This method is used to create an index with TTL in RecordLog
     *
     * @param ttl - map holding the TTL in days under "ttlDays"
     * @return void
     */
    public void createTTLIndex(Map<String, Integer> ttl) {

        Integer ttlValueInDays = ttl.get("ttlDays");

        try {
            // Dropping first lets a changed TTL take effect, since MongoDB rejects an index of the
            // same name with different options; a failed drop, as when no index exists yet, is
            // only logged.
            deleteTTLIndex();
        } catch (Exception error) {
            logger.error("Drop TTL index failed with error: " + error.getMessage());
        }

        logger.info("Setting TTL value for audit logs to: " + ttlValueInDays.toString() + " days");
        // Days become seconds: 30 days gives 30*24*60*60 = 2,592,000, after which MongoDB removes
        // a document once its createDate is that old.
        mongoTemplate.indexOps(RecordLog.class).ensureIndex (
               new Index().on("createDate", Sort.Direction.ASC).expire(ttlValueInDays * 24 * 60 * 60).named(TTL_INDEX));
    }

    /**
     * This method is used to check whether the default fixtures have been audited or not
     *
     * @return Boolean
     */
    public Boolean defaultFixturesAudited() {
        // Saving into the snapshot collection creates it, so its existence is taken as the sign
        // that the snapshot has been written.
        return mongoTemplate.collectionExists(AUDIT_MODEL_METADATA_COLLECTION);
    }

}
