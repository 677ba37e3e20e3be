package com.cyderia.auditlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.MessageBuilder;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;

import com.cyderia.GatewayTestSupport;
import com.cyderia.auditlog.dao.AuditLogRepository;
import com.cyderia.auditlog.dao.FailedAuditLogRepository;
import com.cyderia.auditlog.dao.ModelMetadataRepository;
import com.cyderia.auditlog.model.FailedRecordLog;
import com.cyderia.auditlog.model.ModelMetadata;
import com.cyderia.auditlog.model.RecordLog;
import com.cyderia.auditlog.service.AuditLogService;
import com.cyderia.authn.service.JwtService;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/** Jobs J2 to J8: the audit log routes and queues, as the program joins them. */
class AuditLogJobsTest extends GatewayTestSupport {

	static final String ANN = "3d4e5f60-0000-4000-8000-000000000001";
	static final String SOC_TEAM = "/api/3/teams/5e6f7a80-0000-4000-8000-000000000001";
	static final ObjectMapper JSON = new ObjectMapper();

	@Autowired
	JwtService jwtService;

	@Autowired
	AuditLogRepository auditLogRepository;

	@Autowired
	FailedAuditLogRepository failedAuditLogRepository;

	@Autowired
	AuditLogService auditLogService;

	@Autowired
	RabbitTemplate rabbitTemplate;

	@Autowired
	ModelMetadataRepository modelMetadataRepository;

	String token;

	@BeforeEach
	void login() {
		token = "Bearer " + jwtService.generateToken("user-1");
	}

	HttpResponse<String> post(String path, String json) throws Exception {
		return send("POST", path, token, json);
	}

	List<RecordLog> logsOf(String entityUuid) {
		return auditLogRepository.findAll().stream().filter(log -> entityUuid.equals(log.getEntityUuid()))
				.collect(Collectors.toList());
	}

	Map<String, Object> page(String filters) throws Exception {
		HttpResponse<String> response = post("/audit/activities", filters);
		assertEquals(200, response.statusCode(), response.body());
		return JSON.readValue(response.body(), new TypeReference<Map<String, Object>>() {});
	}

	@SuppressWarnings("unchecked")
	List<Map<String, Object>> content(Map<String, Object> page) {
		return (List<Map<String, Object>>) page.get("content");
	}

	@Test
	void operationsListedByGroup() throws Exception {
		String all = send("GET", "/audit/operations", token, null).body();
		assertTrue(all.contains("\"Bulk Delete\"") && all.contains("\"Login Success\""), all);
		String moduleDetail = send("GET", "/audit/operations?operationType=module_detail", token, null).body();
		assertTrue(moduleDetail.contains("\"Link\"") && !moduleDetail.contains("\"Bulk Delete\""), moduleDetail);
	}

	@Test
	void crudhubRecordCreateIsResolvedAndStored() throws Exception {
		String uuid = "1a2b3c4d-0000-4000-8000-00000000c001";
		String log = "[{\"component\":\"crudhub\",\"operation\":\"Create\",\"user\":\"Ann Smith\",\"userId\":\"" + ANN + "\","
				+ "\"entityType\":\"Alert\",\"entityUuid\":\"" + uuid + "\",\"transactionDate\":1765000001000,"
				+ "\"data\":{\"newData\":{\"@id\":\"/api/3/alerts/" + uuid + "\",\"name\":\"Malware found\","
				+ "\"severity\":\"/api/3/picklists/6f7a8b90-0000-4000-8000-000000000001\",\"apiKey\":\"secret\","
				+ "\"status\":\"/api/3/picklists/6f7a8b90-0000-4000-8000-0000000000ff\","
				+ "\"owners\":[\"" + SOC_TEAM + "\"],\"assignedTo\":\"/api/3/people/" + ANN + "\"}}}]";
		assertEquals(200, post("/audit/timeline/record", log).statusCode());

		RecordLog stored = logsOf(uuid).get(0);
		assertEquals("Alert [Malware found] Created", stored.getTitle());
		assertEquals(Set.of(SOC_TEAM), stored.getTeamIris());
		assertEquals("High", stored.getData().get("Severity"));
		assertEquals("<encrypted>", stored.getData().get("API Key"));
		assertEquals("Ann Smith", stored.getData().get("Assigned To"));
		assertEquals("<RECORD NOT FOUND>", stored.getData().get("status"));
	}

	@Test
	void recordLogsFromRabbitMqQueueAreIngested() throws Exception {
		String uuid = "1a2b3c4d-0000-4000-8000-00000000c002";
		String body = "[{\"component\":\"custom\",\"operation\":\"Create\",\"title\":\"From the queue\",\"entityUuid\":\"" + uuid
				+ "\",\"transactionDate\":1765000002000,\"teamIris\":[\"cs-non-ownable\"]}]";
		rabbitTemplate.send("cyops.crudhub.datanotify", "cyops.crudhub.datanotify",
				MessageBuilder.withBody(body.getBytes()).setContentType("application/json").build());
		for (int i = 0; i < 100 && logsOf(uuid).isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals("From the queue", logsOf(uuid).get(0).getTitle());
	}

	@Test
	void eachComponentIsProcessed() throws Exception {
		String logs = "["
				+ "{\"component\":\"das\",\"operation\":\"Login Success\",\"title\":\"User { displayName } logged in\",\"user\":\"x\","
				+ "\"userId\":\"9a8b7c6d-0000-4000-8000-000000000001\",\"entityType\":\"people\",\"entityUuid\":\"" + ANN + "\",\"transactionDate\":1765000003000},"
				+ "{\"component\":\"das\",\"operation\":\"Logout\",\"displayName\":\"x\",\"userId\":\"" + ANN + "\",\"entityType\":\"people\","
				+ "\"entityUuid\":\"" + ANN + "\",\"transactionDate\":1765000003500},"
				+ "{\"component\":\"sdk\",\"operation\":\"Execute\",\"userId\":\"" + ANN + "\",\"entityUuid\":\"\",\"transactionDate\":1765000004000,"
				+ "\"data\":{\"connector\":\"virustotal\",\"action\":\"scan\"}},"
				+ "{\"component\":\"sealab\",\"operation\":\"Resume\",\"userId\":\"" + ANN + "\",\"playbookName\":\"Triage\",\"entityType\":\"alerts\","
				+ "\"entityUuid\":\"1a2b3c4d-0000-4000-8000-000000000001\",\"transactionDate\":1765000005000},"
				+ "{\"component\":\"agent\",\"operation\":\"Install Start\",\"user\":\"Master\",\"entityType\":\"agents\",\"entitySingularName\":\"Agent\","
				+ "\"title\":\"Agent install\",\"entityUuid\":\"agent-c003\",\"transactionDate\":1765000006000},"
				+ "{\"component\":\"postman\",\"subComponent\":\"workflow_publish_status\",\"operation\":\"Publish\",\"entityUuid\":\"wf-c003\",\"transactionDate\":1765000007000},"
				+ "{\"component\":\"archival\",\"operation\":\"Archive\",\"title\":\"Archived\",\"entityUuid\":\"arch-c003\",\"transactionDate\":1765000008000}]";
		assertEquals(200, post("/audit/timeline/record", logs).statusCode());

		List<RecordLog> all = auditLogRepository.findAll();
		assertTrue(all.stream().anyMatch(l -> "User Ann Smith logged in".equals(l.getTitle()) && ANN.equals(l.getEntityUuid())
				&& Set.of(SOC_TEAM).equals(l.getTeamIris())));
		assertTrue(all.stream().anyMatch(l -> l.getTransactionDate() == 1765000003500L && "Ann Smith".equals(l.getDisplayName())));
		assertTrue(all.stream().anyMatch(l -> "Connector [virustotal]'s action [scan] executed".equals(l.getTitle())
				&& "Ann Smith".equals(l.getUser())));
		assertTrue(all.stream().anyMatch(l -> "Manual Input Provided To Resume Playbook [Triage] on Alert [Phishing mail]".equals(l.getTitle())));
		assertEquals("Install", logsOf("agent-c003").get(0).getOperation());
		assertEquals("Workflow Push Request Failed", logsOf("wf-c003").get(0).getTitle());
		assertEquals("Archived", logsOf("arch-c003").get(0).getTitle());
	}

	@Test
	void crudhubUpdateAndDeleteAuditChangesAndUnlinks() throws Exception {
		String alert = "/api/3/alerts/1a2b3c4d-0000-4000-8000-000000000001";
		String incident = "/api/3/incidents/2b3c4d5e-0000-4000-8000-00000000c004";
		String logs = "[{\"component\":\"crudhub\",\"operation\":\"Update\",\"userId\":\"" + ANN + "\",\"transactionDate\":1765000009000,"
				+ "\"data\":{\"oldData\":{\"@id\":\"" + alert + "\",\"name\":\"Phishing mail\",\"severity\":\"/api/3/picklists/6f7a8b90-0000-4000-8000-000000000001\",\"owners\":[\"" + SOC_TEAM + "\"]},"
				+ "\"newData\":{\"@id\":\"" + alert + "\",\"name\":\"Phishing mail\",\"severity\":\"/api/3/picklists/6f7a8b90-0000-4000-8000-000000000002\",\"owners\":[\"" + SOC_TEAM + "\"]},"
				+ "\"changeData\":{\"severity\":\"/api/3/picklists/6f7a8b90-0000-4000-8000-000000000002\"}}},"
				+ "{\"component\":\"crudhub\",\"operation\":\"Delete\",\"userId\":\"" + ANN + "\",\"entityUuid\":\"1a2b3c4d-0000-4000-8000-00000000c004\",\"transactionDate\":1765000010000,"
				+ "\"data\":{\"softDelete\":false,\"oldData\":{\"@id\":\"/api/3/alerts/1a2b3c4d-0000-4000-8000-00000000c004\",\"name\":\"Old alert\","
				+ "\"owners\":[\"" + SOC_TEAM + "\"],\"incidents\":[\"" + incident + "\"]}}}]";
		assertEquals(200, post("/audit/timeline/record", logs).statusCode());

		assertTrue(auditLogRepository.findAll().stream().anyMatch(l -> "Attribute(s) [Severity] Updated in Alert [Phishing mail]".equals(l.getTitle())
				&& Map.of("newData", "Low", "oldData", "High").equals(l.getData().get("Severity"))));
		List<RecordLog> deleted = logsOf("1a2b3c4d-0000-4000-8000-00000000c004");
		assertTrue(deleted.stream().anyMatch(l -> "Alert [Old alert] Deleted".equals(l.getTitle())));
		assertTrue(deleted.stream().anyMatch(l -> "Unlink".equals(l.getOperation())));
	}

	@Test
	void updatesWithOwnersManyRelationsAndMissingSectionsAreAudited() throws Exception {
		String alert = "/api/3/alerts/1a2b3c4d-0000-4000-8000-000000000001";
		String incidents = IntStream.range(0, 100)
				.mapToObj(i -> String.format("\"/api/3/incidents/2b3c4d5e-0000-4000-8000-%012d\"", i)).collect(Collectors.joining(","));
		String logs = "[{\"component\":\"crudhub\",\"operation\":\"Update\",\"userId\":\"" + ANN + "\",\"transactionDate\":1765000012000,"
				+ "\"data\":{\"oldData\":{\"@id\":\"" + alert + "\",\"name\":\"Phishing mail\",\"owners\":[],\"userOwners\":[]},"
				+ "\"newData\":{\"@id\":\"" + alert + "\",\"name\":\"Owned mail\",\"owners\":[],\"userOwners\":[\"/api/3/people/" + ANN + "\"]},"
				+ "\"changeData\":{\"name\":\"Owned mail\"}}},"
				+ "{\"component\":\"crudhub\",\"operation\":\"Update\",\"userId\":\"" + ANN + "\",\"transactionDate\":1765000012001,"
				+ "\"data\":{\"oldData\":{\"@id\":\"" + alert + "\",\"name\":\"Phishing mail\",\"owners\":[],\"incidents\":[]},"
				+ "\"newData\":{\"@id\":\"" + alert + "\",\"name\":\"Related mail\",\"owners\":[],\"incidents\":[" + incidents + "]}}},"
				+ "{\"component\":\"crudhub\",\"operation\":\"Update\",\"userId\":\"" + ANN + "\",\"transactionDate\":1765000012002,"
				+ "\"data\":{\"oldData\":{\"@id\":\"/api/3/picklist_names/7a8b9c00-0000-4000-8000-000000000001\",\"name\":\"Severity\"},"
				+ "\"newData\":{\"@id\":\"/api/3/picklist_names/7a8b9c00-0000-4000-8000-000000000001\",\"name\":\"Severity\","
				+ "\"picklists\":[{\"@id\":\"/api/3/picklists/6f7a8b90-0000-4000-8000-000000000001\",\"itemValue\":\"High\"}]}}},"
				+ "{\"component\":\"crudhub\",\"operation\":\"Update\",\"userId\":\"" + ANN + "\",\"transactionDate\":1765000012003,"
				+ "\"data\":{\"oldData\":{\"@id\":\"/api/3/system_settings/0c1d2e3f-0000-4000-8000-000000000001\",\"publicValues\":{}},"
				+ "\"newData\":{\"@id\":\"/api/3/system_settings/0c1d2e3f-0000-4000-8000-000000000001\",\"publicValues\":{\"user\":{\"view\":{\"theme\":\"dark\"}}}}}}]";
		assertEquals(200, post("/audit/timeline/record", logs).statusCode());

		Set<String> titles = auditLogRepository.findAll().stream().filter(l -> l.getTransactionDate() / 10 == 176500001200L)
				.map(RecordLog::getTitle).collect(Collectors.toSet());
		assertTrue(titles.containsAll(Set.of("Attribute(s) [Name] Updated in Alert [Owned mail]", "User [Ann Smith] added to owners of Alert [Owned mail]",
				"Attribute(s) [Name] Updated in Alert [Related mail]", "Picklist [Severity] Updated", "Updated the user view settings")), titles.toString());
	}

	@Test
	void publishAuditsEachChangedSchema() throws Exception {
		List<ModelMetadata> snapshot = modelMetadataRepository.findAll();
		ModelMetadata alerts = snapshot.stream().filter(m -> "alerts".equals(m.getType())).findFirst().get();
		alerts.setDisplayName("{{name}} before");
		modelMetadataRepository.save(alerts);
		modelMetadataRepository.delete(snapshot.stream().filter(m -> "incidents".equals(m.getType())).findFirst().get());
		String logs = "[{\"component\":\"crudhub\",\"operation\":\"Publish\",\"entityType\":\"ModelMetadata\",\"user\":\"Ann Smith\",\"transactionDate\":1765000013000},"
				+ "{\"component\":\"crudhub\",\"operation\":\"Publish\",\"entityType\":\"ModelMetadata\",\"data\":{\"status\":\"Success\"},\"transactionDate\":1765000013001}]";
		assertEquals(200, post("/audit/timeline/record", logs).statusCode());

		assertEquals(Set.of("Schema [Alert] updated", "Schema [Incident] created"), auditLogRepository.findAll().stream()
				.filter(l -> l.getTransactionDate() == 1765000013000L).map(RecordLog::getTitle).collect(Collectors.toSet()));
		assertEquals(2, modelMetadataRepository.count());
	}

	@Test
	void moreThanAPageOfFailedLogsIsProcessedAgain() throws Exception {
		failedAuditLogRepository.deleteAll();
		for (int i = 0; i < 150; i++) {
			RecordLog log = new RecordLog();
			log.setComponent("custom");
			log.setOperation("Create");
			log.setTitle("Retried " + i);
			log.setEntityUuid("retry-c013");
			log.setTransactionDate(1765000014000L);
			failedAuditLogRepository.save(new FailedRecordLog(new Date(System.currentTimeMillis() - 1000), log, "FSR_AUDIT_000"));
		}
		auditLogService.processFailedRecordLogs();
		for (int i = 0; i < 100 && logsOf("retry-c013").size() < 150; i++) {
			Thread.sleep(100);
		}
		assertEquals(150, logsOf("retry-c013").size());
		assertEquals(0, failedAuditLogRepository.count());
	}

	@Test
	void unknownComponentGoesToFailedStoreAndIsProcessedAgain() throws Exception {
		failedAuditLogRepository.deleteAll();
		String log = "[{\"component\":\"bogus\",\"operation\":\"Create\",\"title\":\"Unknown\",\"entityUuid\":\"bogus-c005\",\"transactionDate\":1765000011000},"
				+ "{\"component\":\"crudhub\",\"operation\":\"Frobnicate\",\"entityUuid\":\"bad-op-c005\",\"data\":{},\"transactionDate\":1765000011000}]";
		assertEquals(200, post("/audit/timeline/record", log).statusCode());
		assertEquals(Set.of("FSR_AUDIT_001", "FSR_AUDIT_002"), failedAuditLogRepository.findAll().stream()
				.map(f -> f.getFailureCode()).collect(Collectors.toSet()));
		assertTrue(logsOf("bogus-c005").isEmpty());

		Set<Long> before = failedAuditLogRepository.findAll().stream().map(f -> f.getId()).collect(Collectors.toSet());
		auditLogService.processFailedRecordLogs();
		for (int i = 0; i < 50 && failedAuditLogRepository.findAll().stream().filter(f -> !before.contains(f.getId())).count() != 2; i++) {
			Thread.sleep(100);
		}
		assertEquals(Set.of("bogus", "crudhub"), failedAuditLogRepository.findAll().stream()
				.filter(f -> !before.contains(f.getId())).map(f -> f.getRecordLog().getComponent()).collect(Collectors.toSet()));
	}

	@Test
	void pageCountAndReadApplyFiltersOwnershipAndNeutralization() throws Exception {
		String logs = "["
				+ "{\"component\":\"custom\",\"operation\":\"Create\",\"title\":\"=cmd|calc\",\"user\":\"@ann\",\"source\":\"10.1.1.1\",\"entityType\":\"pages\","
				+ "\"entityUuid\":\"page-c006\",\"transactionDate\":1765000020000,\"teamIris\":[\"/api/3/teams/team-c006\"]},"
				+ "{\"component\":\"custom\",\"operation\":\"Update\",\"title\":\"Plain title\",\"user\":\"bob\",\"source\":\"10.1.1.2\",\"entityType\":\"pages\","
				+ "\"entityUuid\":\"page-c006\",\"transactionDate\":1765000021000,\"userOwnerIris\":[\"/api/3/people/owner-c006\"]},"
				+ "{\"component\":\"custom\",\"operation\":\"Delete\",\"title\":\"Other team\",\"entityType\":\"pages\","
				+ "\"entityUuid\":\"page-c006\",\"transactionDate\":1765000022000,\"teamIris\":[\"/api/3/teams/other-c006\"]}]";
		assertEquals(200, post("/audit/timeline/record", logs).statusCode());

		String filter = "\"entityUuid\":\"page-c006\",\"teams\":[\"/api/3/teams/team-c006\"],\"current_user\":\"/api/3/people/owner-c006\"";
		List<Map<String, Object>> visible = content(page("{" + filter + ",\"csvNeutralization\":true}"));
		assertEquals(List.of("Plain title", "'=cmd|calc"), visible.stream().map(m -> m.get("title")).collect(Collectors.toList()));
		assertEquals("'@ann", visible.get(1).get("user"));
		assertNull(visible.get(0).get("source"));

		Map<String, Object> adminPage = page("{" + filter + ",\"isAdmin\":true,\"limit\":1,\"page\":1}");
		assertEquals(1, content(adminPage).size());
		assertEquals("10.1.1.1", content(adminPage).get(0).get("source"));
		assertEquals(false, adminPage.get("first"));

		assertEquals(1, content(page("{" + filter + ",\"operation\":\"Create\",\"search\":\"cmd\"}")).size());
		assertEquals(0, content(page("{" + filter + ",\"startDate\":1765000020500,\"endDate\":1765000020900}")).size());

		assertEquals("{\"total\":2}", post("/audit/activities/count", "{" + filter + "}").body());
		assertEquals("{\"total\":1}", post("/audit/activities/count", "{\"entityUuid\":\"page-c006\",\"teams\":[\"/api/3/teams/other-c006\"]}").body());

		Integer id = (Integer) visible.get(0).get("id");
		Map<String, Object> one = JSON.readValue(send("GET", "/audit/activities/" + id, token, null).body(), new TypeReference<Map<String, Object>>() {});
		assertEquals("Plain title", one.get("title"));
		assertEquals("10.1.1.2", one.get("source"));
	}

	@Test
	void purgeDeletesByFilterAndIsAudited() throws Exception {
		String logs = "["
				+ "{\"component\":\"custom\",\"operation\":\"Create\",\"entitySingularName\":\"PurgeThing\",\"entityUuid\":\"purge-c007\",\"transactionDate\":1000},"
				+ "{\"component\":\"custom\",\"operation\":\"Update\",\"entitySingularName\":\"PurgeThing\",\"entityUuid\":\"purge-c007\",\"transactionDate\":1000},"
				+ "{\"component\":\"custom\",\"operation\":\"Create\",\"entitySingularName\":\"PurgeThing\",\"entityUuid\":\"purge-c007\",\"transactionDate\":5000},"
				+ "{\"component\":\"custom\",\"operation\":\"Create\",\"entitySingularName\":\"KeepThing\",\"entityUuid\":\"purge-c007\",\"transactionDate\":1000}]";
		assertEquals(200, post("/audit/timeline/record", logs).statusCode());

		String purge = "{\"uptoDate\":2000,\"entitySingularNames\":[\"PurgeThing\"],\"operations\":[\"Create\"],\"user\":\"Ann Smith\",\"userId\":\"" + ANN + "\"}";
		assertEquals(200, post("/audit/activities/delete", purge).statusCode());
		for (int i = 0; i < 50 && logsOf("purge-c007").size() != 3; i++) {
			Thread.sleep(100);
		}
		assertEquals(Set.of("Update:1000", "Create:5000", "KeepThing"), logsOf("purge-c007").stream()
				.map(l -> "KeepThing".equals(l.getEntitySingularName()) ? "KeepThing" : l.getOperation() + ":" + l.getTransactionDate())
				.collect(Collectors.toSet()));
		for (int i = 0; i < 50 && auditLogRepository.findAll().stream().noneMatch(l -> "Audit Logs deleted".equals(l.getTitle())); i++) {
			Thread.sleep(100);
		}
		RecordLog audit = auditLogRepository.findAll().stream().filter(l -> "Audit Logs deleted".equals(l.getTitle())).findFirst().get();
		assertEquals("Ann Smith", audit.getUser());
		assertNotNull(audit.getData().get("uptoDate"));
	}
}
