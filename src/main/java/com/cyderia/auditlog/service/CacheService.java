/*
 * Caches lookups, picklist values, model metadata, user id mappings, user maps and config rows in
 * Spring caches. The data comes from the audit-log repositories, a REST client and the config and
 * metadata services. Each cache pairs a @Cacheable reader that loads on a miss with @CachePut
 * methods that store a value the caller already holds and @CacheEvict methods that drop one or all
 * entries. Lookups come from the newest audit record first, then the persisted lookup table, then
 * a remote fetch. Workflow step types are held in an instance field rather than a Spring cache.
 */
package com.cyderia.auditlog.service;

import com.cyderia.auditlog.dao.AuditLogRepository;
import com.cyderia.auditlog.dao.LookupRepository;
import com.cyderia.auditlog.model.Config;
import com.cyderia.auditlog.model.Lookup;
import com.cyderia.auditlog.model.ModelMetadata;
import com.cyderia.auditlog.model.RecordLog;
import com.cyderia.auditlog.util.Util;
import com.cyderia.util.RestClient;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Lazy;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Component;

@Lazy
@Component
public class CacheService {

    @Autowired
    RestClient restClient;

    @Autowired
    AuditLogRepository recordLogRepository;

    @Autowired
    LookupRepository lookupRepository;

    @Autowired
    ConfigService configService;

    @Autowired
    ModelMetadataService modelMetadataService;

    private Map<String, Object> playbookStepTypes = null;

    public final static List<String> MODULES_WITHOUT_TEAMS = Arrays
            .asList(new String[] { "system_settings", "teams", "roles", "picklists", "picklist_names" });

    /**
     * Caches only when the metadata type is people, roles or teams; lookups for other types are
     * resolved again on every call.
     */
    @Cacheable(value = "owner", key = "#iri", condition = "#modelMetadata !=null && ('people'.equals(#modelMetadata.type) || 'roles'.equals(#modelMetadata.type) || 'teams'.equals(#modelMetadata.type) )")
    public Lookup resolveLookup(String iri, ModelMetadata modelMetadata) {
        Util.raiseInvalidAuditExceptionIfIRINotValid(iri);
        // The IRI is split on slashes and the fifth piece is taken as the record uuid:
        // /api/3/people/abc splits into "", api, 3, people and abc, giving abc.
        String uuid = iri.split("/")[4];
        RecordLog recordLog = recordLogRepository.findFirstByEntityUuidOrderByTransactionDateDesc(uuid);
        Lookup lookup = null;
        // With no audit history for the uuid, the persisted lookup table is tried next and only
        // then the remote record.
        if (recordLog == null) {
            List<Lookup> lookups = lookupRepository.findByIri(iri);
            if (lookups.size() > 0) {
                lookup = lookups.get(0);
            }
            if (lookup == null) {
                lookup = new Lookup();
                lookup.setIri(iri);
                Map<String, Object> lookupRecordData = restClient.retrieveRecord(iri);
                // A missing remote record still produces a lookup, with a placeholder name, and it
                // is saved like any other.
                if (lookupRecordData == null) {
                    lookup.setDisplayName("<RECORD NOT FOUND>");
                } else {
                    String displayName = Util.generateDisplayNameValueFromRecord(modelMetadata, lookupRecordData);
                    if (lookupRecordData.get("owners") != null) {
                        lookup.setTeamIris(new HashSet<>((List<String>) lookupRecordData.get("owners")));
                    }
                    // When a record carries both owners and teams, the teams list wins because it
                    // is applied second.
                    if (lookupRecordData.get("teams") != null) {
                        lookup.setTeamIris(new HashSet<>((List<String>) lookupRecordData.get("teams")));
                    }
                    if (lookupRecordData.get("userOwners") != null) {
                        lookup.setUserOwnerIris(new HashSet<>((List<String>) lookupRecordData.get("userOwners")));
                    }
                    lookup.setDisplayName(displayName);
                }
                // A constraint violation on save is swallowed, so the lookup built here is still
                // returned.
                try {
                    lookupRepository.save(lookup);
                } catch (DataIntegrityViolationException e) {
                    // ignored
                }
            }
        } else {
            lookup = new Lookup();

            String displayName = recordLog.getDisplayName();
            // When the audit record has no display name, it is cut from the title. With singular
            // name Alert, operation Created and title Alert [Foo] Created, the text between "Alert
            // [" and "] Created" is Foo. If that pattern is absent, the second attempt ends at the
            // first "]" instead.
            if (displayName == null) {
                displayName = StringUtils.substringBetween(recordLog.getTitle(),
                        recordLog.getEntitySingularName() + " [", "] " + recordLog.getOperation());
            }
            if (displayName == null) {
                displayName = StringUtils.substringBetween(recordLog.getTitle(),
                        recordLog.getEntitySingularName() + " [", "]");
            }
            lookup.setDisplayName(displayName);
            lookup.setIri(iri);
            lookup.setTeamIris(recordLog.getTeamIris());
            lookup.setUserOwnerIris(recordLog.getUserOwnerIris());
        }
        return lookup;
    }

    /**
     * Besides dropping the cache entry, deletes the persisted lookup row, so the next resolution
     * rebuilds it from audit history or the remote record.
     */
    @CacheEvict(value = "owner", key = "#iri")
    public void removeLookupFromCache(String iri) {
        lookupRepository.deleteByIri(iri);
    }

    /**
     * Stores the given lookup in the cache while deleting the persisted row for the IRI.
     */
    @CachePut(value = "owner", key = "#iri")
    public Lookup updateLookup(String iri, Lookup lookup) {
        lookupRepository.deleteByIri(iri);
        return lookup;
    }

    @Cacheable(value = "picklist", key = "#iri")
    public String resolvePicklist(String iri) {
        Map<String, Object> picklistMap = restClient.retrieveRecord(iri);
        // Returns the record's itemValue, or the same not-found placeholder used for lookups when
        // no record comes back.
        return picklistMap == null ? "<RECORD NOT FOUND>" : (String) picklistMap.get("itemValue");
    }

    @CacheEvict(value = "picklist", key = "#iri")
    public void removePicklistFromCache(String iri) {
    }

    @Cacheable(value = "modelMetadata", key = "#moduleType")
    public ModelMetadata getModelMetadataWithAttributeListConvertedToMap(String moduleType) {
        return modelMetadataService.getModelMetadataForCaching(moduleType);
    }

    @CachePut(value = "modelMetadata", key = "#moduleType")
    public ModelMetadata updateModelMetadata(ModelMetadata modelMetadata, String moduleType) {
        return modelMetadata;
    }

    @CacheEvict(value = "modelMetadata", key = "#moduleType")
    public void removeModelMetadataFromCache(String moduleType) {
    }

    @CacheEvict(value = "modelMetadata", allEntries = true)
    public void evictAllModelMetadataCacheValues() {
    }

    /**
     * With no explicit key, Spring's default key for this one-argument method is dasUuid itself,
     * the same key the put method below uses. Returns null when no user matches.
     */
    @Cacheable(value = "dasUuidToCrudhubUuid")
    public String getCrudhubUuidForDasUuid(String dasUuid) {
        Map<String, Object> userData = restClient.getCrudhubUserForDasUuid(dasUuid);
        if (userData == null) {
            return null;
        }
        String crudhubUuid = (String) userData.get("uuid");
        updateCrudhubUserForCrudhubUuid(crudhubUuid, userData);
        return crudhubUuid;
    }

    @CachePut(value = "dasUuidToCrudhubUuid", key = "#dasUuid")
    public String updateCrudhubUuidForDasUuid(String dasUuid, String crudhubUuid) {
        return crudhubUuid;
    }

    @Cacheable(value = "userMap")
    public Map<String, Object> getCrudhubUserForCrudhubUuid(String crudhubUuid) {
        Map<String, Object> userData = restClient.getCrudhubUserForCrudhubUuid(crudhubUuid);
        String dasUuid = (String) userData.get("dasUuid");
        updateCrudhubUuidForDasUuid(dasUuid, crudhubUuid);
        return userData;
    }

    @CachePut(value = "userMap", key = "#crudhubUuid")
    public Map<String, Object> updateCrudhubUserForCrudhubUuid(String crudhubUuid, Map<String, Object> userData) {
        return userData;
    }

    /**
     * Entries are keyed by section and key joined with no separator, so AUDIT_CONFIG and
     * audit_log_level give AUDIT_CONFIGaudit_log_level. updateConfig and removeConfig build the
     * same string.
     */
    @Cacheable(cacheNames = "config", key = "#section + #key")
    public Config getConfigBySectionAndKey(String section, String key) {
        Config config = configService.findConfigBySectionAndKey(section, key);
        return config;
    }

    @CachePut(cacheNames = "config", key = "#config.section + #config.key")
    public Config updateConfig(Config config) {
        return config;
    }

    @CacheEvict(cacheNames = "config", key = "#section + #key")
    public void removeConfig(String section, String key) {
    }

    public String getAuditLogLevel() {
        Config config = getConfigBySectionAndKey("AUDIT_CONFIG", "audit_log_level");
        // Falls back to Detailed when no audit_log_level row exists.
        return config != null ? (String) config.getParsedValue() : "Detailed";
    }

    public Map<String, Object> getCrudhubUserForDasUuid(String dasUuid) {
        // Resolves in two steps, from DAS uuid to crudhub uuid and then from crudhub uuid to user
        // map. A null from the first step is passed on unchanged.
        String crudhubUuid = getCrudhubUuidForDasUuid(dasUuid);
        return getCrudhubUserForCrudhubUuid(crudhubUuid);
    }

    public Map<String, Object> getPlaybookStepTypes() {
        // Fetched once and kept in this field. A null result leaves the field null, so the next
        // call fetches again.
        if (playbookStepTypes == null) {
            playbookStepTypes = restClient.getWorkflowStepTypes();
        }
        return playbookStepTypes;
    }

}
