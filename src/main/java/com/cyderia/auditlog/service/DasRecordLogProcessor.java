/*
 * Fills an incoming audit RecordLog with crudhub user data. The acting user's id and name are
 * replaced with the crudhub user's. An entity whose uuid matches a crudhub user gets its uuid,
 * display name, title and team IRIs filled in, and people records get their user as owner. User
 * lookups first try the id as a crudhub uuid and then fall back to treating it as a DAS uuid. The
 * result is a one-element list holding the same, modified record.
 */
package com.cyderia.auditlog.service;

import com.cyderia.auditlog.model.Lookup;
import com.cyderia.auditlog.model.ModelMetadata;
import com.cyderia.auditlog.model.RecordLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;

@Component
public class DasRecordLogProcessor implements RecordLogProcessor {

    @Autowired
    CacheService cacheService;

    static final Logger logger = LoggerFactory.getLogger(DasRecordLogProcessor.class);

    /**
     * A 404 for the crudhub uuid triggers a retry as a DAS uuid, and a second 404 is logged. Any
     * other client error status from either call is also caught and yields null, while other
     * exception types propagate.
     */
    private Map<String, Object> getCrudhubUser(String uuid) {
        Map<String, Object> crudhubUser = null;
        try {
            crudhubUser = cacheService.getCrudhubUserForCrudhubUuid(uuid);
        } catch (HttpClientErrorException exception1) {
            if (exception1.getStatusCode() == HttpStatus.NOT_FOUND) {
                try {
                    crudhubUser = cacheService.getCrudhubUserForDasUuid(uuid);
                } catch (HttpClientErrorException exception2) {
                    if (exception2.getStatusCode() == HttpStatus.NOT_FOUND) {
                        logger.warn("User with uuid " + uuid + " not found in the system");
                    }
                }
            }
        }
        return crudhubUser;
    }

    @Override
    public List<RecordLog> processRecordLog(RecordLog recordLog) {
        List<RecordLog> recordLogs = new ArrayList<>();
        String userUuid = recordLog.getUserId();
        if (userUuid != null && !userUuid.isEmpty()) {
            Map<String, Object> crudhubUser = getCrudhubUser(userUuid);

            if (crudhubUser != null) {
                recordLog.setUser((String) crudhubUser.get("displayName"));
                recordLog.setUserId((String) crudhubUser.get("uuid"));
            }
        }

        String entityUuid = recordLog.getEntityUuid();
        if (entityUuid != null && !entityUuid.isEmpty()) {
            try {
                // Only checks the format. An entity uuid that is not a UUID throws
                // IllegalArgumentException, caught below, and the entity part is skipped.
                UUID.fromString(entityUuid);

                Map<String, Object> crudhubUser = getCrudhubUser(entityUuid);

                if (crudhubUser != null) {
                    recordLog.setEntityUuid((String) crudhubUser.get("uuid"));

                    String displayName = recordLog.getDisplayName();
                    // A non-empty display name on the record is replaced by the crudhub user's. An
                    // empty or null one is resolved through the entity's metadata and lookup
                    // below.
                    if (displayName != null && !displayName.isEmpty()) {
                        displayName = (String) crudhubUser.get("displayName");
                    }
                    String title = recordLog.getTitle();
                    if (displayName == null || displayName.isEmpty()) {
                        String entityType = recordLog.getEntityType();
                        if (entityType != null && !entityType.isEmpty()) {
                            ModelMetadata modelMetadata = cacheService
                                    .getModelMetadataWithAttributeListConvertedToMap(entityType);
                            if (modelMetadata != null) {
                                // Built as /api/3/ plus type plus uuid so that resolveLookup's
                                // split takes the crudhub uuid from the fifth piece.
                                String recordIri = "/api/3/" + entityType + "/" + crudhubUser.get("uuid");
                                Lookup lookup = cacheService.resolveLookup(recordIri, modelMetadata);
                                displayName = lookup.getDisplayName();
                            }
                        }
                    }
                    recordLog.setDisplayName(displayName);
                    if (displayName != null && title != null) {
                        // Fills the { displayName } placeholder in the title once a name is known.
                        title = title.replace("{ displayName }", displayName);
                    }
                    recordLog.setTitle(title);

                    recordLog.setTeamIris((Set<String>) crudhubUser.get("teamIris"));
                }
            } catch (IllegalArgumentException e) {
                // entity uuid is not a valid UUID
            }
        }

        // Uses the user id after any replacement above, so a people record's owner IRI points at
        // the crudhub uuid when one was found.
        if (("people".equals(recordLog.getEntityType()) || "Person".equals(recordLog.getEntityType()))
                && recordLog.getUserId() != null) {
            recordLog.setUserOwnerIris(new HashSet<>(Arrays.asList("/api/3/people/" + recordLog.getUserId())));
        }
        recordLogs.add(recordLog);
        return recordLogs;
    }
}
