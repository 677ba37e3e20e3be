/*
 * Acts as the HTTP client for a REST API at the host named by the crudhub_host property: it posts
 * imported records in batches, reads module records and model metadata, resolves picklists, teams,
 * users and email recipients, asks permission endpoints for yes/no answers, and reads SMTP
 * settings. Most calls build JSON headers with buildHttpHeaders and, when the caller passes no
 * JWT, sign the exact URL they request (and, for getRecordsByModule, the body) with csHmac
 * instead. Responses are read as loose BasicDBObject maps, mostly from the hydra:member list, and
 * flattened into string maps. store runs asynchronously, refreshes its bearer token through
 * getToken and saves the Job's final status; writeExceptionsToFile and readFile share the
 * etl_exceptions_dir directory.
 */
package com.cyderia.etl.service;

import com.cyderia.etl.dao.JobRepository;
import com.cyderia.etl.dao.ReportTemplateRepository;
import com.cyderia.etl.model.Job;
import com.cyderia.etl.model.ModelMetaData;
import com.cyderia.util.CSHmac;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletRequest;

import org.owasp.esapi.ESAPI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Registered as the bean "extService"; the property file at config.file.path is skipped without
 * error if absent, so crudhub_host and etl_exceptions_dir must then come from another Environment
 * source.
 */
@Component("extService")
@ComponentScan(basePackages = "com.cyderia.etl.*")
@PropertySource(value = "file:${config.file.path}", ignoreResourceNotFound = true)
public class ExternalServiceClient {
	
	/**
	 * Produces the fallback Authorization value whenever a method receives a null or empty JWT;
	 * each call passes the full URL and HTTP method it is about to use, so the signature matches
	 * only that request.
	 */
	@Autowired
	CSHmac csHmac = null;
	
	final static Logger logger = LoggerFactory.getLogger(ExternalServiceClient.class);

	/**
	 * Batch import endpoint that store posts each partition to; left package-visible, unlike the
	 * other paths.
	 */
	final static String BATCH_SERVICE_URL = "/api/3/etl";
	private final static String PICKLIST_BY_NAME_SERVICE_URL = "/api/3/picklists?listName__name=";
	private final static String MODEL_METADATA_SERVICE_URL_BEGIN = "/api/3/model_metadatas/";
	/**
	 * The limit is baked in as Integer.MAX_VALUE, 2147483647 in the URL text, so a single GET
	 * returns every model's metadata with its relationships.
	 */
	private final static String MODEL_METADATA_SERVICE_URL = "/api/3/model_metadatas?$export=true&$limit="+ Integer.MAX_VALUE +"&$orderby=type&$relationships=true"; 
	private final static String MODEL_RECORDS_SERVICE_URL = "/api/query/";
	/**
	 * Appended after a module id, so BEGIN + id + END fetches one module with the same export,
	 * limit and ordering options as the full list.
	 */
	private final static String MODEL_METADATA_SERVICE_URL_END = "?$export=true&$limit="+ Integer.MAX_VALUE +"&$orderby=type&$relationships=true";
	private final static String AUTHORIZATION_URL = "/api/permissions/dataimport/";
	private final static String PERMISSION_URL = "/api/permissions/";
	private final static String CURRENT_URL = "/api/3/actors/current?$relationships=true";
	private final static String SYSTEM_SETTINGS = "/api/3/system_settings";
	private final static String TOKEN_URL = "/auth/token/";
	private final static String AUTH_URL = "/auth/authenticate"; 
	/**
	 * Size of each slice store sends in one POST; 250 records make three requests of 100, 100 and
	 * 50.
	 */
	private final static int RECORDS_PER_REQUEST = 100;
	private static final int DEFAULT_QUERY_LIMIT = Integer.MAX_VALUE;
	private final static String PICKLIST_URL = "/api/3/picklists/";
	private static final String SECURITY_ROLE = "17562d60-b841-4ed7-912b-1ebaf063c8c9";
	/**
	 * The literal text userUUID is a placeholder that getTeams replaces with the real id.
	 */
	private static final String PEOPLE_URL = "/api/3/people/userUUID?$relationships=true";
	/**
	 * These four values are the permission segment of /api/permissions/{permission}/{type} URLs.
	 */
	private final static String REPORTING_PERMISSION = "reporting";
	private final static String AUDIT_LOG_PERMISSION = "activities";
	private final static String DATAIMPORT_PERMISSION = "dataimport";
	private final static String SECURITY_PERMISSION = "security";
	
	@Autowired
	public Environment env;
	@Autowired
	public RestTemplate restTemplate;
	@Autowired
	public JobRepository jobRepository;
	
	@Autowired
	public ReportTemplateRepository templateRepository;
	
	/**
	 * Splits dbList into sublists of RECORDS_PER_REQUEST and posts each as {_resource, items};
	 * through the Spring proxy it runs on an async executor, so the caller gets no result and must
	 * read the job status later. The sublists are views over dbList, so the list must not change
	 * while this runs.
	 */
	@Async
	public void store(String authorization, String resource, BasicDBList dbList, Job job) {
		HttpHeaders headers = buildHttpHeaders(authorization);
		BasicDBObject payload = null;
		
		List<Object> partitions = new LinkedList<Object>();
		// Example: size 205 gives sublists [0,100), [100,200) and [200,205); an empty list gives
		// no partitions, and the job is marked Completed without any request.
		for (int i = 0 ; i < dbList.size(); i += RECORDS_PER_REQUEST) {
			partitions.add(dbList.subList(i, Math.min(i + RECORDS_PER_REQUEST, dbList.size())));
		}
		
		try {
			for (int j = 0; j < partitions.size(); j++) {
				// refresh the token every 10 batches
				if (j % 10 == 0) {
					// getToken returns the bare token, so the prefix is added back before
					// rebuilding the headers.
					authorization = "Bearer " + getToken(authorization);
					headers = buildHttpHeaders(authorization);
		    	}
				payload = new BasicDBObject();
				payload.put("_resource", resource);
				payload.put("items", partitions.get(j));
			
				HttpEntity<BasicDBObject> entity = new HttpEntity<BasicDBObject>(payload, headers);
				
				postRecords(env.getProperty("crudhub_host") + BATCH_SERVICE_URL, entity);
			}
			
			// Reached only if every partition posted; partitions sent before a failure stay stored
			// even though the job reads Failed.
			job.setStatus("Completed");
		} catch (Exception e) {
			logger.error("Storing the records failed", e);
			job.setStatus("Failed");
		}
		// Saved on both paths so the job record always reflects the outcome of this run.
		jobRepository.saveJob(job);
	}

	/**
	 * Returns the ids of the user's teams by reading the person record's teams list of IRIs and
	 * keeping the text after the last slash, e.g. "/api/3/teams/abc" becomes "abc".
	 */
	public List<String> getTeams(String jwtToken, String userUUID) {
		// replaceAll treats the first argument as a regular expression; userUUID contains no
		// special characters, so it matches literally.
		String url  = env.getProperty("crudhub_host") + PEOPLE_URL.replaceAll("userUUID",userUUID);
		logger.info(ESAPI.encoder().encodeForHTML(" get Teams URL  : " + url));
		String authToken = jwtToken;
		if (jwtToken == null || jwtToken.isEmpty()) {
			authToken = csHmac.createAuthToken(null, url, "GET");
		}
		HttpHeaders headers = buildHttpHeaders(authToken);
		HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
		ResponseEntity<BasicDBObject> response =  restTemplate.exchange(url, HttpMethod.GET, entity, BasicDBObject.class);
		List<String> teams = new ArrayList<String>();
		List<String> teams_origin = (List<String>) response.getBody().get("teams");
		logger.info(" teams_origin " + teams_origin);
		for(String s : teams_origin) {
			teams.add(s.substring(s.lastIndexOf('/') + 1).trim());
		}
		return teams;
	}
	
	/**
	 * Sends one batch; errors from RestTemplate propagate to store, which ends the loop and marks
	 * the job Failed.
	 */
	private void postRecords(String url, HttpEntity<BasicDBObject> entity) {
		logger.debug("postRecords..." + entity.getBody().get("items"));
		ResponseEntity<BasicDBList> response = restTemplate.exchange(url, HttpMethod.POST, entity, BasicDBList.class);
		logger.debug("...postRecords Response" + response.getStatusCodeValue());
	}
	
	@SuppressWarnings("unchecked")
	private List<Map<String, String>> getRecordsByModule(String jwtToken, String modulename, Map config) throws IOException {
	
		List<String> selectedcolumns = (List<String>) config.get("columns");
		// Copied into a BasicDBObject so that toString gives the JSON text used both as the
		// request body and as the bytes signed by csHmac.
		Map<String, Object> query = new BasicDBObject((Map<String, Object>) config.get("query"));
		
		int limit = DEFAULT_QUERY_LIMIT;
		if (query.containsKey("limit")) {
			// An explicit limit in the query replaces the default of Integer.MAX_VALUE and is sent
			// as the $limit parameter.
			limit = (int) query.get("limit");
		}
		
		String querystring = modulename + "?$limit=" + limit; 
		String url  = env.getProperty("crudhub_host") + MODEL_RECORDS_SERVICE_URL + querystring;
		String authToken = jwtToken;
		if (jwtToken == null || jwtToken.isEmpty()) {
			// The fallback signature covers the UTF-8 bytes of exactly the body sent below, so the
			// two must stay built from the same string.
			authToken = csHmac.createAuthToken(query.toString().getBytes(StandardCharsets.UTF_8), url, "POST"); 
		}
		HttpHeaders headers = buildHttpHeaders(authToken);
		HttpEntity<String> entity = new HttpEntity<String>(query.toString(), headers);
		ResponseEntity<BasicDBObject> response =  restTemplate.exchange(url, HttpMethod.POST, entity, BasicDBObject.class);
		boolean isColumnListsExists = false;
		if ( selectedcolumns != null && ! selectedcolumns.isEmpty()) {
			isColumnListsExists = true;
		}
		List<Map<String, Object>> list = (List<Map<String, Object>>) response.getBody().get("hydra:member");
		List<Map<String, String>> list_end = new ArrayList<Map<String, String>>();
		logger.debug("Response------------" + response.getStatusCodeValue());
		int i = 0;
		for (Map<String, Object> map : list) {
			String tablename = (String) map.get("tableName");
			Map.Entry<String, Object> entry;
			Map<String, String> map_new = new LinkedHashMap<String, String>();
			// Without a column list, every field goes through setMappingColumns in the record's
			// own order, so fields it skips (keys with @) are absent from the row.
			if (!isColumnListsExists) {
				for (Map.Entry<String, Object> entryValue : map.entrySet()) {
                    entry = entryValue;
                    setMappingColumns(entry, map_new);
                }
			}
			else {
				// With a column list, rows follow that order, and a column missing from the record
				// becomes a single space, so every row has the same keys.
				for (final Object column : selectedcolumns) {
					if (map.containsKey(column)) {
			            entry = new AbstractMap.SimpleEntry<String, Object>((String) column, map.get(column));
			            setMappingColumns(entry, map_new);
					}
					else {
						map_new.put((String) column, " ");
					}
				}
			}
			
			list_end.add(map_new);
		}
		return list_end;
		
	}

	/**
	 * Converts one field into display text and stores it in map_new; keys containing @ are
	 * dropped. Null values and types other than Integer, String or LinkedHashMap become a single
	 * space.
	 */
	private void setMappingColumns(Map.Entry<String, Object> entry, Map<String, String> map_new) {
		
		if (entry != null) {
			if (!entry.getKey().contains("@")) {
			    if (entry.getValue() != null) {
			    	if (entry.getValue() instanceof Integer) {
			    		// An Integer under a key containing "Date" is read as epoch seconds; 86400
			    		// becomes 86,400,000 ms, one day after 1970-01-01 UTC, printed in the JVM
			    		// default time zone with a leading space.
			    		if (entry.getKey().contains("Date")) {
			    			Date dt = new Date((long) ((Integer) (entry.getValue())) * 1000);
			    			SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy h:mm a");
			    			String text = df.format(dt);
			    			map_new.put(entry.getKey(), " " + text);
			    		} else if (entry.getValue() != null) {
			    			map_new.put(entry.getKey(), ((Integer) entry.getValue()).toString());
			    		}else {
			    			map_new.put(entry.getKey(), " ");
			    		}
				    } else if (entry.getValue() instanceof String) {
				    	map_new.put(entry.getKey(), (String) entry.getValue());
				    } else if (entry.getValue() instanceof LinkedHashMap) {
				    	// The cast to HashMap holds because LinkedHashMap extends it.
				    	Map<String, String> map_data = (HashMap<String, String>) entry.getValue();
				    	if ("Person".equals(map_data.get("@type"))) {
				    		map_new.put(entry.getKey(), map_data.get("firstname") + " " + map_data.get("lastname"));
				    	}else if ("Picklist".equals(map_data.get("@type"))) {
				    		map_new.put(entry.getKey(),  map_data.get("itemValue"));
				    	} else if ("SystemAssignedQueue".equals(map_data.get("@type")) || "Appliance".equals(map_data.get("@type"))) {
				    		map_new.put(entry.getKey(), map_data.get("name"));
				    	} else {
				    		map_new.put(entry.getKey(), " ");
				    	}
				    } else {
				    	map_new.put(entry.getKey(), " ");
				    }
			    } else {
		    		map_new.put(entry.getKey(), " ");
		    	}
			 }
		 }
	}
	 
	public Map<String, String> getPickListByName(String jwtToken, String name) {
		
		String authToken = jwtToken;
		if (jwtToken == null || jwtToken.isEmpty()) {
			authToken = csHmac.createAuthToken(null, env.getProperty("crudhub_host") + PICKLIST_BY_NAME_SERVICE_URL + name , "GET");
		}
		HttpHeaders headers = buildHttpHeaders(authToken);
		HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
		ResponseEntity<BasicDBObject> response =  restTemplate.exchange(env.getProperty("crudhub_host") + PICKLIST_BY_NAME_SERVICE_URL + name, HttpMethod.GET, entity, BasicDBObject.class);
		List<HashMap<String, String>> list = (List<HashMap<String, String>>) response.getBody().get("hydra:member");
		
		// Collectors.toMap throws IllegalStateException if two items share an itemValue and
		// NullPointerException if an id is null.
		return list.stream()
				.collect(Collectors.toMap(
					 item -> item.get("itemValue"), 
					 item -> item.get("@id").replaceFirst("^" + PICKLIST_URL, "")
				));
	}
	
	public Map<String, Object> validateSecurityRole(String jwtToken) {
		Map<String, Object> map = new HashMap<String, Object>();
		boolean IS_ADMIN = isAuthorizedByPermission(jwtToken, HttpMethod.GET.toString(), SECURITY_PERMISSION);
		String authToken = jwtToken;
		if (jwtToken == null || jwtToken.isEmpty()) {
			authToken = csHmac.createAuthToken(null, env.getProperty("crudhub_host") + CURRENT_URL , "GET"); 
		}
		HttpHeaders headers = buildHttpHeaders(authToken);
		HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
		ResponseEntity<BasicDBObject> response =  restTemplate.exchange(env.getProperty("crudhub_host") + CURRENT_URL , HttpMethod.GET, entity, BasicDBObject.class);
		String people = (String) response.getBody().get("@id"); 
		List<String> roles = (List<String>) response.getBody().get("roles"); 
		map.put("IS_ADMIN", IS_ADMIN);
		// An @id under api/3/people is cut to its last segment, e.g. ".../api/3/people/u1" becomes
		// "u1"; any other @id, or null, is stored unchanged.
		if(people != null && people.contains("api/3/people")) {
			people = people.substring(people.lastIndexOf("/") + 1);
		}
		map.put("USERID", people);
		return map;
	}
	
	public Map<String, Object> getModulePermissions(String jwtToken,String module) {
		Map<String, Object> map = new HashMap<String,Object>();
		String authToken = jwtToken;
		if (jwtToken == null || jwtToken.isEmpty()) {
			authToken = csHmac.createAuthToken(null, env.getProperty("crudhub_host") + CURRENT_URL , "GET"); 
		}
		HttpHeaders headers = buildHttpHeaders(authToken);
		HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
		ResponseEntity<BasicDBObject> response =  restTemplate.exchange(env.getProperty("crudhub_host") + CURRENT_URL , HttpMethod.GET, entity, BasicDBObject.class);
		Map<String, Object> permission_map = (Map<String, Object>) response.getBody().get("@permissions");
		boolean IS_ADMIN = false;
		map.put("ignorefields", false);
		if(permission_map.containsKey(module)) {
			Map<String, Object> permission_obj = (Map<String, Object>)permission_map.get(module);
			if(permission_obj.containsKey("fields") && permission_obj.get("fields")!=null) {
				Map<String,Map> fields_map = (Map<String,Map>)permission_obj.get("fields");
				map.put("fields", fields_map);
			}else {
				map.put("ignorefields", true);
			}
		}
		
		return map;
	}
	
	public Boolean isValidateUser(String jwtToken) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		boolean isAuthorized = false;
		ResponseEntity<BasicDBObject> response = null;
		String authToken = jwtToken;
		if (jwtToken == null || jwtToken.isEmpty()) {
			authToken = csHmac.createAuthToken(null, env.getProperty("crudhub_host") + CURRENT_URL , "GET"); 
		}
		HttpHeaders headers = buildHttpHeaders(authToken);
		HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
		try {
			response =  restTemplate.exchange(env.getProperty("crudhub_host") + CURRENT_URL , HttpMethod.GET, entity, BasicDBObject.class);
		} catch (Exception error) {
			throw new RuntimeException(error);  
		}
		String people = (String) response.getBody().get("@id");
		
		if(people != null && people.contains("api/3/people")) {
			isAuthorized = true;
		}else {
			isAuthorized = false;
		}
		return isAuthorized;
	}
	
	/**
	 * Public entry point for getRecordsByModule with the same arguments.
	 */
	public List<Map<String, String>> getAllRecordsByModule(String authorization, String modulename, Map config) throws IOException {  
		
		return getRecordsByModule(authorization, modulename, config);
	}
	
	//get all emails from either Team or People
	@SuppressWarnings({ "unchecked", "unused" })
	public String getEmailsFromScheduleReport(String jwtToken, List<String> emails) {
		// Builds a comma-separated recipient list: team IRIs resolve to the team name, people IRIs
		// to the person's email, and any other non-empty entry is copied as is; e.g.
		// ["/api/3/teams/t1", "x"] gives "<team name>,x".
		StringBuilder sb = new StringBuilder();
		String authToken = jwtToken;
		// The fallback token is signed for the current-actor URL, while the same headers are
		// reused for each recipient lookup below.
		if (jwtToken == null || jwtToken.isEmpty()) {
			authToken = csHmac.createAuthToken(null, env.getProperty("crudhub_host") + CURRENT_URL, "GET");
		}
		HttpHeaders headers = buildHttpHeaders(authToken);
		HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
		for(String email : emails) {
			if(email!=null && email.length()>0) {
				if(email.contains("/api/3/teams") || email.contains("api/3/people")) {
					ResponseEntity<BasicDBObject> response =  restTemplate.exchange(env.getProperty("crudhub_host") + email, HttpMethod.GET, entity, BasicDBObject.class);
					if(email.contains("/api/3/teams")) {
						sb.append(response.getBody().get("name")+",");
					}else if(email.contains("/api/3/people")) {
						sb.append(response.getBody().get("email")+",");
					}
				}else {
					sb.append(email+",");
				}
			}
		}
		// Removes the trailing comma; an empty or all-blank list returns "".
		if(sb.toString().length()>0) {
			sb.deleteCharAt(sb.length()-1);
		}
		return sb.toString();
	}
	
	@SuppressWarnings("unchecked")
	public Map<String, Map<String, String>> getAllMetaData(String jwtToken){
		
		Map<String, Map<String, String>> results = new HashMap<String, Map<String, String>>();
		try {
			String authToken = jwtToken;
			if (jwtToken == null || jwtToken.equals("")) {
				authToken = csHmac.createAuthToken(null, env.getProperty("crudhub_host") + MODEL_METADATA_SERVICE_URL , "GET"); 
			}
			HttpHeaders headers = buildHttpHeaders(authToken);
			HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
			ResponseEntity<BasicDBObject> response =  restTemplate.exchange(env.getProperty("crudhub_host") + MODEL_METADATA_SERVICE_URL , HttpMethod.GET, entity, BasicDBObject.class);
			Map<String, String> map_table_display = new LinkedHashMap<String, String>();
			List<HashMap<String, Object>> list = (List<HashMap<String, Object>>) response.getBody().get("hydra:member");
			for (Map<String, Object> map : list) {
				String tablename = (String) map.get("tableName");
				List<HashMap<String, Object>> map_attributes = (List<HashMap<String, Object>>) map.get("attributes");
				Map<String, String> display_table_map =  (HashMap<String, String>) map.get("descriptions");
				// The bare table name maps to the plural label, the same value as the _plural key.
				map_table_display.put(tablename, display_table_map.get("plural"));
				map_table_display.put(tablename + "_singular", display_table_map.get("singular"));
				map_table_display.put(tablename + "_plural", display_table_map.get("plural"));
				map_table_display.put(tablename + "_module", (String) map.get("type"));
				map_table_display.put(tablename + "_tablename", tablename);
				if (map.get("displayName") != null) {
					map_table_display.put(tablename + "_display", (String) map.get("displayName"));
				}
				Map<String, String> map_new = new LinkedHashMap<String, String>();
				for (HashMap<String, Object> entry : map_attributes ) {
					// Attributes without a name are skipped; the rest take their singular
					// description as the label.
					if ( entry != null && entry.containsKey("name") ) {
						Map<String, String> display_map =  (HashMap<String, String>) entry.get("descriptions");
						map_new.put((String) entry.get("name"), display_map.get("singular"));
					}
				}
				results.put(tablename, map_new);
			}
			// teams and actors are added with fixed labels and display templates; they are set
			// after the loop, so they overwrite any server entries with those keys.
			map_table_display.put("teams", "Teams");
			map_table_display.put("teams_singular", "Team");
			map_table_display.put("teams_plural", "Teams");
			map_table_display.put("teams_display", "{{ name }}");
			map_table_display.put("teams_module", "teams");
			map_table_display.put("teams_tablename", "teams");
			map_table_display.put("actors", "People");
			map_table_display.put("actors_singular", "Person");
			map_table_display.put("actors_plural", "People");
			map_table_display.put("actors_display", "{{ name }}{{ firstname }} {{ lastname }}");
			map_table_display.put("actors_module", "people");
			map_table_display.put("actors_tablename", "actors");
			results.put("table_module_map", map_table_display);
			
		}catch(Exception e) {
			logger.info("error while loading the modules",e);
		}
		
		return results;
	}
	
	/**
	 * GETs one module's metadata and binds it directly to ModelMetaData; the logged response is
	 * HTML-encoded by ESAPI.
	 */
	public ModelMetaData getMetaData(String jwtToken, String destModuleId) {
		
		String authToken = jwtToken;
		if (jwtToken == null || jwtToken.isEmpty()) {
			authToken = csHmac.createAuthToken(null, env.getProperty("crudhub_host") + MODEL_METADATA_SERVICE_URL_BEGIN + destModuleId+MODEL_METADATA_SERVICE_URL_END , "GET"); 
		}
		HttpHeaders headers = buildHttpHeaders(authToken);
		HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
		ResponseEntity<ModelMetaData> response =  restTemplate.exchange(env.getProperty("crudhub_host") + MODEL_METADATA_SERVICE_URL_BEGIN + destModuleId+MODEL_METADATA_SERVICE_URL_END , HttpMethod.GET, entity, ModelMetaData.class);
		logger.debug(ESAPI.encoder().encodeForHTML("MetaData Response" + response));
		return response.getBody();
	}
	
	/**
	 * Makes the same request as getMetaData and returns the same type; only the debug log differs,
	 * as it is not encoded.
	 */
	public ModelMetaData getRecordsData(String jwtToken, String destModuleId) {
		
		String authToken = jwtToken;
		if (jwtToken == null || jwtToken.isEmpty()) {
			authToken = csHmac.createAuthToken(null, env.getProperty("crudhub_host") + MODEL_METADATA_SERVICE_URL_BEGIN + destModuleId+MODEL_METADATA_SERVICE_URL_END , "GET"); 
		}
		HttpHeaders headers = buildHttpHeaders(authToken);
		HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
		ResponseEntity<ModelMetaData> response =  restTemplate.exchange(env.getProperty("crudhub_host") + MODEL_METADATA_SERVICE_URL_BEGIN + destModuleId+MODEL_METADATA_SERVICE_URL_END , HttpMethod.GET, entity, ModelMetaData.class);
		logger.debug("MetaData Response" + response);
		return response.getBody();
	}
	
	/**
	 * Exchanges the current bearer token for a new one by PUTting {token} to the token endpoint,
	 * authenticated with the old value; authorization must start with "Bearer ", and the returned
	 * token has no prefix.
	 */
	public String getToken(String authorization) {
		logger.info("getToken...");
		HttpHeaders headers = buildHttpHeaders(authorization);
		
		String token = authorization.substring("Bearer ".length());
		BasicDBObject payload = new BasicDBObject();
		payload.put("token", token);
	
		HttpEntity<BasicDBObject> entity = new HttpEntity<BasicDBObject>(payload, headers);
		
		ResponseEntity<BasicDBObject> response = restTemplate.exchange(env.getProperty("crudhub_host") + TOKEN_URL, HttpMethod.PUT, entity, BasicDBObject.class);
		
		return response.getBody().getString("token");
	}
	
	/**
	 * The Authorization value is sent exactly as given, so callers supply any scheme prefix
	 * themselves.
	 */
	private HttpHeaders buildHttpHeaders(String authorization) {
		
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.add("Authorization", authorization);
		return headers;
	}
	
	/**
	 * Derives the permission from the request URL and the action type from the HTTP method, then
	 * GETs /api/permissions/{permission}/{type} and returns the server's boolean. The URL checks
	 * run in order report, etl, audit, so the first match wins; with no match the permission
	 * segment is empty.
	 */
	public boolean isAuthorizedForCrudOperations(String jwtToken, HttpServletRequest request) {
		
		String permissionType = null;
		String permission = "";
		if (request.getRequestURL().indexOf("report") > 0) {
			permission = REPORTING_PERMISSION;
		} else if (request.getRequestURL().indexOf("etl") > 0) {
			permission = DATAIMPORT_PERMISSION;
		} else if (request.getRequestURL().indexOf("audit") > 0) {
			permission = AUDIT_LOG_PERMISSION;
		}
		// Only GET, POST, PUT and DELETE are mapped; other methods leave permissionType null,
		// which joins the URL as the text "null".
		switch (request.getMethod()) 
		{
			case "GET":
				permissionType = "read";
				break;
			case "POST":
				permissionType = "create";
				break;
			case "PUT":
				permissionType = "update";
				break;
			case "DELETE":
				permissionType = "delete";
				break;
		}
		// A POST to audit/activities is checked as read, not create.
		if (request.getRequestURL().indexOf("audit/activities")> 0 && "POST".equals(request.getMethod())) {
			permissionType="read";
		} 
		
		// Checked last, so any method on audit/activities/ttl, including a POST already set to
		// read above, is checked as delete.
		if (request.getRequestURL().indexOf("audit/activities/ttl")> 0 ) {
			permissionType="delete";
		} 
		
		String authToken = jwtToken;
		if (jwtToken == null || jwtToken.isEmpty()) {
			authToken = csHmac.createAuthToken(null, env.getProperty("crudhub_host") + PERMISSION_URL + permission + "/"+ permissionType, "GET");
		}
		HttpHeaders headers = buildHttpHeaders(authToken);
		HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
		ResponseEntity<Boolean> response =  restTemplate.exchange(env.getProperty("crudhub_host") + PERMISSION_URL + permission + "/" + permissionType, HttpMethod.GET, entity, Boolean.class);
		
		return response.getBody(); 
	}
	
	/**
	 * Same method-to-action mapping and permission request as isAuthorizedForCrudOperations, but
	 * the permission name comes from the caller; method must be an exact upper-case name such as
	 * "GET".
	 */
	public boolean isAuthorizedByPermission(String jwtToken, String method, String permission) {
		String permissionType = null;
		
		switch (method) 
		{
			case "GET":
				permissionType = "read";
				break;
			case "POST":
				permissionType = "create";
				break;
			case "PUT":
				permissionType = "update";
				break;
			case "DELETE":
				permissionType = "delete";
				break;
		}
		String authToken = jwtToken;
		if (jwtToken == null || jwtToken.isEmpty()) {
			authToken = csHmac.createAuthToken(null, env.getProperty("crudhub_host") + PERMISSION_URL + permission + "/"+ permissionType, "GET");
		}
		HttpHeaders headers = buildHttpHeaders(authToken);
		HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
		ResponseEntity<Boolean> response =  restTemplate.exchange(env.getProperty("crudhub_host") + PERMISSION_URL + permission + "/" + permissionType, HttpMethod.GET, entity, Boolean.class);
		
		return response.getBody(); 
	}
	
	/**
	 * Writes a file named "/etl-<random UUID>" under etl_exceptions_dir, with a count line
	 * followed by one line per exception. The name is set on the job but not saved here, so the
	 * caller must persist the job for readFile to find it later.
	 */
	public void writeExceptionsToFile(List<String> exceptionList, Job job) throws IOException {
		String fileName = "/etl-" + UUID.randomUUID();
		job.setExceptionsFile(fileName);
		File fout = new File(env.getProperty("etl_exceptions_dir") +  fileName); 
	    fout.createNewFile();
		FileOutputStream fos = new FileOutputStream(fout);
	    // OutputStreamWriter without a charset uses the platform default encoding.
	    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
	    
	    bw.write("Number of Failed Records: " + exceptionList.size());
        bw.newLine();

        for (String exception : exceptionList) {
          bw.write(exception);
          bw.newLine();
        }
        bw.close();
	}
	
	/**
	 * Only builds the path and does not check that the file exists; a stored name already begins
	 * with "/", and java.io.File collapses the repeated separator.
	 */
	public File readFile(String fileName) {
		return new File(env.getProperty("etl_exceptions_dir") + "/" + fileName);
	}
	
	@SuppressWarnings({ "unchecked"})
	public Map<String, Object> getSMTPSettings(String jwtToken) {
		logger.info("getAllTemplates()...");
		Map<String, Object> smtpSettings = null;
    	String authToken = jwtToken;
    	if (jwtToken == null || jwtToken.isEmpty()) {
			authToken = csHmac.createAuthToken(null, env.getProperty("crudhub_host") + SYSTEM_SETTINGS , "GET"); 
		}
    	HttpHeaders headers = buildHttpHeaders(authToken);
    	HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
    	
    	ResponseEntity<BasicDBObject> response = restTemplate.exchange(env.getProperty("crudhub_host") + SYSTEM_SETTINGS , HttpMethod.GET, entity, BasicDBObject.class);
    	List<HashMap<String, Object>> list = (List<HashMap<String, Object>>) response.getBody().get("hydra:member");
		if (list != null && !list.isEmpty()) {
			Map<String, Object>  publicValuesMap = (HashMap<String, Object>) list.get(0).get("publicValues");
			smtpSettings = (HashMap<String, Object>) publicValuesMap.get("smtp");
		}
		logger.info("...getTemplateByName()");
		return smtpSettings;
	}


}
