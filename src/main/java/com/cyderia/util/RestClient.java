/*
 * Wraps every outgoing call this service makes to the crudhub host in crudhubUrl, turning JSON
 * responses into maps, ModelMetadata objects, sets of IRIs or strings. Each call follows the same
 * steps: build the URL from crudhubUrl plus a path template, ask csHmac for a token over the body
 * bytes, URL and method, set it as the Authorization header through buildHttpHeaders, then send
 * with the shared RestTemplate. Collection responses are read from their "hydra:member" list. The
 * cluster methods turn a map into a string with serialize once, and that one string is both signed
 * and sent. Failure handling differs by method: some return an empty set, null or an empty string,
 * some log and rethrow, and some let exceptions reach the caller.
 */
package com.cyderia.util;

import com.cyderia.auditlog.exceptions.InvalidAuditException;
import com.cyderia.auditlog.model.ModelMetadata;
import com.cyderia.auditlog.service.ModelMetadataService;
import com.cyderia.auditlog.util.Consts;
import com.cyderia.auditlog.util.Util;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;

@Component
public class RestClient {
	static final Logger logger = LoggerFactory.getLogger(RestClient.class);
	
    /**
     * The %d placeholders take the page number, then the page size. getModelMetadataForType
     * formats them as 1 and 1, and getModelMetadata formats them as the current page and 10.
     */
    public static final String MODEL_METADATA_API = "/api/query/model_metadatas?$relationships=true&$page=%d&$limit=%d";
    /**
     * The %s takes the system type name, which is inserted into the path as given.
     */
    public static final String SYSTEM_FIXTURES_API = "/api/system/fixtures/%s";
    public static final String ALL_SYSTEM_FIXTURES_API = "/api/system/fixtures";
    public static final String USER_DETAILS_USING_DAS_UUID_API = "/api/query/actors?$relationships=true";
    public static final String GET_CRUDHUB_USER= "/api/3/actors/%s?$relationships=true";
    /**
     * The limit of 100000 lets one GET return the step types; getWorkflowStepTypes makes no
     * further page requests.
     */
    public static final String WORKFLOW_STEP_TYPE_API = "/api/3/workflow_step_types?$limit=100000";
    /**
     * Used by both restartTomcatOnOtherClusterNodes and runApiOnOtherClusterNodes; each posts a
     * differently shaped payload to it.
     */
    public static final String ADD_COMMAND_TO_CLUSTER_API = "/api/auth/clustercommand";
    public static final String ADD_CLUSTER_SHARED_DATA_API = "/api/auth/cluster/shareddata";
    public static final String GET_LICENSE_DETAILS_API = "/api/auth/license/?param=license_details";
    public static final String SYSTEM_SETTINGS_API = "/api/3/system_settings";
    /**
     * Produces the Authorization value for every request from the body bytes (or null for GET),
     * the full URL and the method name.
     */
    @Autowired
    CSHmac csHmac;

    @Autowired
    RestTemplate restTemplate;

    /**
     * Base of every URL; the expression lowercases the configured host once at injection, and each
     * path is appended by plain concatenation with no separator added.
     */
    @Value("#{'${crudhub_host}'.toLowerCase()}")
    String crudhubUrl;

    /**
     * Retrieve the owners for the record identified by the provided iri in crudhub
     * @param iri iri of the record
     * @return a Set containing the teams iri of all the owners, the set will be empty if an error occurs
     */
    @SuppressWarnings("unchecked")
    public Set<String> retrieveOwners(final String iri, final String relationshipField) {
        final Set<String> teamIris = new HashSet<>();
        // $__selectFields narrows the response to the owner fields; the iri is appended directly
        // to the host, so it carries its own leading separator.
        final String url = crudhubUrl + iri + "?$__selectFields=owners,teams,userOwners";
        final String authToken = csHmac.createAuthToken(null, url, HttpMethod.GET.name());
        final HttpHeaders headers = buildHttpHeaders(authToken);
        final HttpEntity<String> entity = new HttpEntity<String>(null, headers);
        try{
            final ResponseEntity<HashMap<String, Object>> response = restTemplate
                .exchange( url,HttpMethod.GET,
                            entity, (Class<HashMap<String, Object>>) new HashMap<String, Object>().getClass());

            final Map<String, Object> responseData =  response.getBody();
            // Each member's @id is added to the set, so an owner listed twice appears once.
            final List<Map<String, Object>> teamDetails = (List<Map<String, Object>>) responseData.get("hydra:member");
            for(final Map<String, Object> teamDetail: teamDetails){
                teamIris.add((String) teamDetail.get("@id"));
            }
        } catch(final HttpClientErrorException error) {
            logger.error("Could not retrieve owners details for iri: "+iri);
        }
        return teamIris;
    }

    /**
     * Retrieve the record identified by the provided iri and the selected fields
     * @param iri iri of the record
     * @return Map containing the data for the record
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> retrieveRecord(final String iri) {
        // Splits at the last slash: "/api/3/alerts/ab12" gives firstPart "/api/3/alerts" and uuid
        // "ab12". An iri with no slash gives index -1, and substring(0, -1) throws.
        final int lastIndexOfSlash = iri.lastIndexOf('/');
        final String firstPart = iri.substring(0, lastIndexOfSlash);
        final String uuid = iri.substring(lastIndexOfSlash + 1, iri.length());
        // The record is fetched by querying its collection with a uuid filter rather than by its
        // own path. Only the listed fields are requested.
        final String url = crudhubUrl + firstPart + "?uuid="+uuid+"&$__selectFields=id,owners,teams,userOwners,fsr_primary&$asJson=true";
        final String authToken = csHmac.createAuthToken(null, url, HttpMethod.GET.name());
        final HttpHeaders headers = buildHttpHeaders(authToken);
        final HttpEntity<String> entity = new HttpEntity<String>(null, headers);
        try{
            final ResponseEntity<HashMap<String, Object>> response = restTemplate
                .exchange( url,HttpMethod.GET,
                            entity, (Class<HashMap<String, Object>>) new HashMap<String, Object>().getClass());

            final Map<String, Object> responseData =  response.getBody();
            final List<Map<String, Object>> records = (List<Map<String, Object>>) responseData.get("hydra:member");
            // A missing or empty member list means no match and is reported as null; when several
            // records match, only the first is returned.
            if (records == null || records.isEmpty()) return null;
            return records.get(0);
        } catch(final HttpServerErrorException | HttpClientErrorException e) {
            // A 404 is treated like no match. Every other 4xx or 5xx becomes an
            // InvalidAuditException with FSR_AUDIT_003, so callers must handle both a null result
            // and that exception.
            if(e.getStatusCode().equals(HttpStatus.NOT_FOUND)){
                return null;
            }
            final String details = "Retrieve record failed for IRI: " + iri;
            throw new InvalidAuditException(Consts.FailureCode.FSR_AUDIT_003, details);
        }
    }

    /**
     * Retrieve the model metadata for the type
     * $relationships=true is added that forces populating attributes and relationships
     * @param type Model metadata type
     * @return Model metadata for the type
     */
    @SuppressWarnings("unchecked")
    public ModelMetadata getModelMetadataForType(final String type) {
        // System fixture types come from a different endpoint that returns a single object, so
        // they are routed away before any POST is built.
        if(ModelMetadataService.SYSTEM_FIXTURES.contains(type)) {
            return getModelMetadataForSystemType(type);
        }
        logger.debug("REST call to fetch model metadata for external type " + type );
        final String payload = "{ \"limit\": 30, \"logic\": \"AND\", \"filters\": [{\"field\":\"type\", \"operator\": \"eq\", \"value\": \"" + type + "\"}] }";
        // Page 1 with limit 1 asks the server for a single match; the limit of 30 in the body is a
        // separate field of the filter payload.
        final String url = crudhubUrl + String.format(MODEL_METADATA_API, 1, 1);
        // The same payload string is signed here and sent below, so the token covers the exact
        // body.
        final String authToken = csHmac.createAuthToken(payload.getBytes(), url, HttpMethod.POST.name());
        final HttpHeaders headers = buildHttpHeaders(authToken);
        final HttpEntity<String> entity = new HttpEntity<String>(payload, headers);
        final ResponseEntity<HashMap<String, Object>> response = restTemplate
                .exchange( url,HttpMethod.POST,
                            entity, (Class<HashMap<String, Object>>) new HashMap<String, Object>().getClass());
        final Map<String, Object> responseData =  response.getBody(); 
        final ObjectMapper mapper = new ObjectMapper();
        // Unknown JSON fields are ignored, so ModelMetadata only needs the properties it declares;
        // every method that converts metadata repeats this setting.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        ModelMetadata modelMetadata = null;
        final
        List<Map<String, Object>> modelMetadataList = (List<Map<String, Object>>)responseData.get("hydra:member");
        // Only the first member is converted, and an empty list leaves modelMetadata null. A
        // missing hydra:member throws a NullPointerException here, outside the try below.
        if (!modelMetadataList.isEmpty()) {
            modelMetadata = mapper.convertValue(modelMetadataList.get(0), ModelMetadata.class) ;
        }
        // The null check is delegated to Util. Only a NullPointerException from it is caught,
        // logged and swallowed, and then the method returns modelMetadata as it stands. Any other
        // exception the check raises reaches the caller.
        try{
            final String details = "model metadata retrieval failed for type " +type;
            Util.raiseInvalidAuditExceptionIfObjectIsNull(modelMetadata, "model_metadata", details);   
        }
        catch(final NullPointerException e) {
            e.printStackTrace();
            logger.error("Could not fetch mmd for "+ type);
        }
        return modelMetadata;
    }

    /**
     * Retrieve the model metadata for the system type
     * @param type Model metadata type
     * @return Model metadata for the type
     */
    @SuppressWarnings("unchecked")
    public ModelMetadata getModelMetadataForSystemType(final String type) {
        logger.debug("REST call to fetch model metadata for system type " + type);
        // The type goes into the fixtures path, and the response body is the metadata object
        // itself rather than a hydra collection.
        final String url = crudhubUrl + String.format(SYSTEM_FIXTURES_API, type);
        final String authToken = csHmac.createAuthToken(null, url, HttpMethod.GET.name());
        final HttpHeaders headers = buildHttpHeaders(authToken);
        final HttpEntity<String> entity = new HttpEntity<String>(null, headers);
        final ResponseEntity<HashMap<String, Object>> response = restTemplate
            .exchange(url, HttpMethod.GET, 
                        entity, (Class<HashMap<String, Object>>) new HashMap<String, Object>().getClass());
        final Map<String, Object> responseData =  response.getBody();
        final ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        ModelMetadata modelMetadata = null;
        // An empty response object leaves modelMetadata null instead of converting an empty map
        // into a blank ModelMetadata.
        if (!responseData.isEmpty()) {
            modelMetadata = mapper.convertValue(responseData, ModelMetadata.class);
        }
        // Handled as in getModelMetadataForType: a NullPointerException from the check is logged,
        // and the possibly null result is returned.
        try{
            Util.raiseInvalidAuditExceptionIfObjectIsNull(modelMetadata, "", " could not fetch mmd for "+ type);
        }
        catch(final NullPointerException e) {
            e.printStackTrace();
            logger.error("Could not fetch mmd for "+ type);
        }
        return modelMetadata;
    }

    /**
     * Retrieve the model metadata for the all system types
     * @return list of Model metadata for the type
     */
    @SuppressWarnings("unchecked")
    public List<ModelMetadata> getAllModelMetadataForSystemType() {
        logger.debug("REST call to fetch all system types");
        final String url = crudhubUrl + ALL_SYSTEM_FIXTURES_API;
        final String authToken = csHmac.createAuthToken(null, url, HttpMethod.GET.name());
        final HttpHeaders headers = buildHttpHeaders(authToken);
        final HttpEntity<String> entity = new HttpEntity<String>(null, headers);
        // This endpoint answers with a JSON array, so the response type is ArrayList and each
        // element is converted separately.
        final ResponseEntity<ArrayList<Object>> response = restTemplate
            .exchange(url, HttpMethod.GET, 
                        entity, (Class<ArrayList<Object>>) new ArrayList<Object>().getClass());
        final List<Object> responseData =  response.getBody();
        final ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        List<ModelMetadata> modelMetadatas = null;
        // An empty array leaves modelMetadatas null rather than an empty list, and the check below
        // then acts on that null.
        if (!responseData.isEmpty()) {
            modelMetadatas = new ArrayList<>();
            for (final Object mmd: responseData) {
                modelMetadatas.add(mapper.convertValue(mmd, ModelMetadata.class));
            }
        }
        try{
            Util.raiseInvalidAuditExceptionIfObjectIsNull(modelMetadatas, "system fixtures", "Could not fetch Model Metadata for system fixtures");
        }
        catch(final Exception e) {
            e.printStackTrace();
            logger.error("Could not fetch Model Metadata for system fixtures");
            throw e;
        }
        return modelMetadatas;
    }

    /**
     * Retrieves model metadata for all types, page by page
     *
     * @return List of model metadata for all types
     */
    @SuppressWarnings("unchecked")
    public List<ModelMetadata> getModelMetadata() {
        // An AND group with no filters matches all metadata, so the paging below walks the whole
        // set.
        final String payload = "{\"logic\": \"AND\", \"filters\": [] }";

        final List<ModelMetadata> modelMetadatas = new ArrayList<>();
        final ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        int page = 1;
        final int limit = 10;

        // Pages of 10 are requested from page 1 until the first empty page. For 25 entries, pages
        // 1, 2 and 3 return 10, 10 and 5, and page 4 ends the loop after four requests. A short
        // page does not stop the loop; only an empty one does.
        while (true) {
            final String url = crudhubUrl + String.format(MODEL_METADATA_API, page, limit);
            // A new token is made for each page because the URL it covers changes with the page
            // number.
            final String authToken = csHmac.createAuthToken(payload.getBytes(), url, HttpMethod.POST.name());
            final HttpHeaders headers = buildHttpHeaders(authToken);
            final HttpEntity<String> entity = new HttpEntity<String>(payload, headers);
            final ResponseEntity<HashMap<String, Object>> response = restTemplate
                .exchange(url, HttpMethod.POST,
                        entity, (Class<HashMap<String, Object>>) new HashMap<String, Object>().getClass());

            final Map<String, Object> responseData =  response.getBody();
            // hydra:member is converted straight into a ModelMetadata array, which Arrays.asList
            // wraps and addAll then copies into the result.
            final List<ModelMetadata> modelMetadataPage = Arrays.asList(mapper.convertValue(responseData.get("hydra:member"), ModelMetadata[].class));

            if (modelMetadataPage.isEmpty()) {
                break;
            }
            modelMetadatas.addAll(modelMetadataPage);
            page++;
        }

        return modelMetadatas;
    }

    /**
     * Every request is marked as JSON. The token is set as the raw Authorization value, with no
     * scheme prefix added here.
     */
    private HttpHeaders buildHttpHeaders(final String authorization) {
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.add(HttpHeaders.AUTHORIZATION, authorization);
        return headers;
    }

    /**
     * Retrieve crudhub user for provided dasUuid
     * @param dasUuid DasUUid of the user
     * @return Map containing the crudhub user record, or null if no user is found
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getCrudhubUserForDasUuid(final String dasUuid){
            final String url = crudhubUrl + USER_DETAILS_USING_DAS_UUID_API;
            // Filters on userId equal to the given value, typed as primitive, alongside an empty
            // nested AND group. __selectFields narrows each user to the name fields, @id and
            // teams.
            final String filter = "{\n"
                                    + "        \"limit\":30,\n"
                                    + "        \"logic\":\"AND\",\n"
                                    + "        \"filters\":[\n"
                                    + "            {\"field\":\"userId\",\"operator\":\"eq\",\"value\":"
                                    + "\"" + dasUuid + "\","
                                    + "\"type\":\"primitive\"},\n"
                                    + "            {\"limit\":30,\"logic\":\"AND\",\"filters\":[]}\n"
                                    + "        ],\n"
                                    + "        \"__selectFields\":[\"firstname\",\"lastname\",\"name\", \"@id\",\"teams\"]\n"
                                    + "}";
            final String authToken = csHmac.createAuthToken(filter.getBytes(), url, HttpMethod.POST.name());
            final HttpHeaders headers = buildHttpHeaders(authToken);
            final HttpEntity<String> entity = new HttpEntity<String>(filter, headers);
            final ResponseEntity<HashMap<String, Object>> response = restTemplate.exchange(url, HttpMethod.POST,
                                                                    entity,(Class<HashMap<String, Object>>) new HashMap<String, Object>().getClass());
            final Map<String, Object> responseData =  response.getBody();
            final List<Map<String, Object>> crudhubUsers = (List<Map<String, Object>>) responseData.get("hydra:member");
            // No match gives null, and with several matches only the first is returned. Callers
            // get the raw record, not the map built by buildUserDetailsFromCrudhubUser.
            if(crudhubUsers == null || crudhubUsers.isEmpty()) return null;
            logger.debug("Response received from CH for DAS uuid " + dasUuid);
            logger.debug(crudhubUsers.toString());
            return crudhubUsers.get(0);
    }

    /**
     * Retrieve crudhub user for provided crudhubUuid
     * @param crudhubUuid CrudhubUuid of the user
     * @return Map containing user details uuid, dasUuid, displayName and teams
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getCrudhubUserForCrudhubUuid(final String crudhubUuid){
            // The user is fetched directly by uuid and reshaped by
            // buildUserDetailsFromCrudhubUser, so callers get uuid, dasUuid, displayName and
            // teamIris. HTTP errors from exchange are not caught here.
            final String url = crudhubUrl + String.format(GET_CRUDHUB_USER, crudhubUuid);
            final String authToken = csHmac.createAuthToken(null, url, HttpMethod.GET.name());
            final HttpHeaders headers = buildHttpHeaders(authToken);
            final HttpEntity<String> entity = new HttpEntity<String>(null, headers);
            final ResponseEntity<HashMap<String, Object>> response = restTemplate.exchange(url, HttpMethod.GET,
                                                                    entity,(Class<HashMap<String, Object>>) new HashMap<String, Object>().getClass());
            final Map<String, Object>  crudhubUser =  response.getBody();
            return buildUserDetailsFromCrudhubUser(crudhubUser);
    }

    /** 
     * build userDetails map for provided crudhubUser
    */
    private Map<String, Object> buildUserDetailsFromCrudhubUser(final Map<String, Object> crudhubUser){
        final Map<String, Object> userDetails = new HashMap<>();
        final String iri = (String) crudhubUser.get("@id");
        // The uuid is the fifth segment of @id: "/api/3/actors/ab12" splits into "", "api", "3",
        // "actors", "ab12", so index 4 is "ab12". An @id with fewer segments throws
        // ArrayIndexOutOfBoundsException.
        final String uuid = iri.split("/")[4];
        final String dasUuid = (String) crudhubUser.get("userId");
        userDetails.put("uuid", uuid);
        userDetails.put("dasUuid", dasUuid);
        // displayName depends on @type: Appliance uses name, and Person joins the first and last
        // names. Any other type leaves displayName out of the map.
        if("Appliance".equals((String) crudhubUser.get("@type"))){
            userDetails.put("displayName", (String) crudhubUser.get("name"));
        }
        if("Person".equals((String) crudhubUser.get("@type"))){
            final String firstName = (String) crudhubUser.get("firstname");
            final String lastName = (String) crudhubUser.get("lastname");
            // A missing or empty last name gives just the first name with no trailing space, so
            // "Ana" with no last name yields "Ana" and "Ana" with "Lee" yields "Ana Lee".
            if(lastName == null || lastName.isEmpty()){
                userDetails.put("displayName", firstName);
            }else{
                userDetails.put("displayName", firstName + " " + lastName);
            }
        }
        @SuppressWarnings("unchecked")
        final List<String> teamIris = (List<String>) crudhubUser.get("teams");
        // Team IRIs are copied into a HashSet, which drops duplicates; a missing teams field makes
        // the HashSet constructor throw a NullPointerException.
        userDetails.put("teamIris", new HashSet<>(teamIris));
    
        return userDetails;
    }

    /**
     * Retrieve translation for workflow step types
     * @return Map containing the workflow step type iri as key and its name as value
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getWorkflowStepTypes(){
        final Map<String, Object> stepTypeName =  new HashMap<>();
        final String url = crudhubUrl + WORKFLOW_STEP_TYPE_API;
        final String authToken = csHmac.createAuthToken(null, url, HttpMethod.GET.name());
        final HttpHeaders headers = buildHttpHeaders(authToken);
        final HttpEntity<String> entity = new HttpEntity<String>(null, headers);
        final ResponseEntity<HashMap<String, Object>> response = restTemplate.exchange(url, HttpMethod.GET,
                                                                entity, (Class<HashMap<String, Object>>) new HashMap<String, Object>().getClass());
        final Map<String, Object> responseData =  response.getBody();
        final List<Map<String, Object>> workflowStepType = (List<Map<String, Object>>) responseData.get("hydra:member");
        // Each step type's @id maps to its displayName, giving a lookup from IRI to name; a
        // repeated @id keeps the later entry.
        for(final Map<String, Object> entry: workflowStepType){
            stepTypeName.put((String) entry.get("@id"), entry.get("displayName"));
        } 
        return stepTypeName;
    }

    /**
     * Posts a fixed restart command to the cluster command endpoint. The response is read as a map
     * and discarded, and any exception from exchange reaches the caller.
     */
    public void restartTomcatOnOtherClusterNodes() {
        final String payload = "{\"commandId\": \"restart_tomcat\",\"command\": \"sudo systemctl restart cyops-tomcat\"}";
        final String url = crudhubUrl + ADD_COMMAND_TO_CLUSTER_API;
        final String authToken = csHmac.createAuthToken(payload.getBytes(), url, HttpMethod.POST.name());
        final HttpHeaders headers = buildHttpHeaders(authToken);
        final HttpEntity<String> entity = new HttpEntity<String>(payload, headers);
        restTemplate.exchange( url,HttpMethod.POST,
                            entity, new HashMap<String, Object>().getClass());
    }

    /**
     * Converts any object to JSON with a default ObjectMapper. On a JsonProcessingException the
     * trace is printed and null is returned; the cluster methods call getBytes on that result
     * inside their try blocks, so the failure is logged there.
     */
    public static String serialize(final Object obj) {
        final ObjectMapper jsonMapper = new ObjectMapper();
        String json = null;

        try {
            json = jsonMapper.writeValueAsString(obj);
        } catch (final JsonProcessingException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Packages the current request into a command for the other cluster nodes: its method, its
     * headers, its full URL and, for POST or PUT, its body. It then posts the command to the
     * cluster command endpoint. Every failure is logged and swallowed, so the caller's own request
     * continues.
     */
    public void runApiOnOtherClusterNodes(String handlerType, String commandType, HttpServletRequest request) {
        try {
            Map<String, Object> payload = new HashMap<>();
            // Builds one entry per header name with getHeader's value, so only the first value of
            // a repeated header is carried.
            Map<String, String> requestHeaders = Collections.list(request.getHeaderNames())
                .stream()
                .collect(Collectors.toMap(h -> h, request::getHeader));
            payload.put("method", request.getMethod());
            payload.put("headers", requestHeaders);
            payload.put("url", request.getRequestURL().toString());
            payload.put("verify_cert", true);
            // The body can be read from the request only once, so it is read here only for POST
            // and PUT, joining lines with the platform separator. Other methods send an explicit
            // null body.
            if("POST".equalsIgnoreCase(request.getMethod()) || "PUT".equalsIgnoreCase(request.getMethod())){
                payload.put("body", request.getReader().lines()
                        .collect(Collectors.joining(System.lineSeparator())));
            }else{
                payload.put("body", null);
            }
            
            // The outer map wraps the request payload together with the caller's handlerType and
            // commandType.
            final Map<String, Object> commandPayloadMap = new HashMap<>();
            commandPayloadMap.put("handlerType", handlerType);
            commandPayloadMap.put("commandType", commandType);
            commandPayloadMap.put("payload", payload);
            
            final String url = crudhubUrl + ADD_COMMAND_TO_CLUSTER_API;
            // Serialized once, so the same string is both signed and sent as the body.
            final String serializedCommandPayloadMap = serialize(commandPayloadMap);
            final String authToken = csHmac.createAuthToken(serializedCommandPayloadMap.getBytes(), url, HttpMethod.POST.name());
            final HttpHeaders headers = buildHttpHeaders(authToken);
            final HttpEntity<String> entity = new HttpEntity<String>(serializedCommandPayloadMap, headers);
            final ResponseEntity<String> response = restTemplate.exchange( url,HttpMethod.POST,
                                entity, String.class);
            // A status other than OK is only logged here; exceptions that exchange throws go to
            // the catch below.
            if(response.getStatusCode() != HttpStatus.OK) {
                logger.error("Cluster sync of command failed with status code: " +  response.getStatusCode().toString());    
            }
        } catch (Exception e) {
            logger.error("Sharing API over cluster failed", e);
        }
    }

    /**
     * Posts a type/data pair to the cluster shared data endpoint. It uses the same serialize, sign
     * and send steps and the same log-and-swallow handling as runApiOnOtherClusterNodes.
     */
    public void saveToClusterSharedData(String type, Object data) {
        try {
            Map<String, Object> sharedDataMap = new HashMap<>();
            sharedDataMap.put("type", type);
            sharedDataMap.put("data", data);
            
            final String url = crudhubUrl + ADD_CLUSTER_SHARED_DATA_API;
            final String serializedSharedDataMap = serialize(sharedDataMap);
            final String authToken = csHmac.createAuthToken(serializedSharedDataMap.getBytes(), url, HttpMethod.POST.name());
            final HttpHeaders headers = buildHttpHeaders(authToken);
            final HttpEntity<String> entity = new HttpEntity<String>(serializedSharedDataMap, headers);
            final ResponseEntity<String> response = restTemplate.exchange( url,HttpMethod.POST,
                                entity, String.class);
            if(response.getStatusCode() != HttpStatus.OK) {
                logger.error("Cluster sync of command failed with status code: " +  response.getStatusCode().toString());    
            }
        } catch (Exception e) {
            logger.error("Sharing Initial data over cluster failed", e);
        }
    }


    @SuppressWarnings("unchecked")
    public String getExtensionHostname() {
        // Starts empty, so a failure or an empty settings list returns an empty string rather than
        // null.
        String hostname = "";
        try {
            Map<String, Object> responseData = new HashMap<String, Object>();
            final String url = crudhubUrl + SYSTEM_SETTINGS_API;
            final String authToken = csHmac.createAuthToken(null, url, HttpMethod.GET.name());
            final HttpHeaders headers = buildHttpHeaders(authToken);
            final HttpEntity<String> entity = new HttpEntity<String>(null, headers);
            final ResponseEntity<HashMap<String, Object>> response = restTemplate.exchange(url, HttpMethod.GET,
                                                                    entity, (Class<HashMap<String, Object>>) new HashMap<String, Object>().getClass());
            responseData =  response.getBody();
            final List<Map<String, Object>> systemSettings = (List<Map<String, Object>>) responseData.get("hydra:member");
            // Each settings entry overwrites hostname, so with several entries the last one wins.
            // An entry without globalValues throws; the catch below handles it, and the value set
            // before that entry is kept.
            for(final Map<String, Object> entry: systemSettings){
                final Map<String, Object> globalValues = (Map<String, Object>) entry.get("globalValues");
                hostname = (String) globalValues.get("hostname");
            } 
        } catch (Exception e) {
            logger.error("Retrieveing FMG hostname failed", e);
        }
        return hostname;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getLicenseDetails() {
        // Stays null when the request fails, so callers must read null as no license details; on
        // success the whole response body is returned as received.
        Map<String, Object> licenseDetails = null;
        try {
            final String url = crudhubUrl + GET_LICENSE_DETAILS_API;
            final String authToken = csHmac.createAuthToken(null, url, HttpMethod.GET.name());
            final HttpHeaders headers = buildHttpHeaders(authToken);
            final HttpEntity<String> entity = new HttpEntity<String>(null, headers);
            final ResponseEntity<HashMap<String, Object>> response = restTemplate.exchange(url, HttpMethod.GET,
                                                                    entity, (Class<HashMap<String, Object>>) new HashMap<String, Object>().getClass());
            licenseDetails =  response.getBody();
        } catch (Exception e) {
            logger.error("Retrieveing license details failed", e);
        }
        return licenseDetails;
    }
}
