package com.cyderia.etl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import com.cyderia.GatewayTestSupport;
import com.cyderia.authn.service.JwtService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/** Jobs J19 to J23: import templates, CSV header parse, preview, import into the sample module, jobs and their errors. */
class EtlJobsTest extends GatewayTestSupport {

	static final ObjectMapper JSON = new ObjectMapper();
	static final String ALERTS = "7c3e9b10-0002-4f7a-8d11-000000000001";
	static final String NAME = "b1000000-0000-4000-8000-000000000001";
	static final String SEVERITY = "b1000000-0000-4000-8000-000000000002";
	static final String COUNT = "b1000000-0000-4000-8000-000000000005";
	static final String SEEN = "b1000000-0000-4000-8000-000000000006";
	static final String ANN = "3d4e5f60-0000-4000-8000-000000000001";
	static final String CSV = "Name,Severity,Count,Seen\n"
			+ "ALERT: Phish one,High,3,2026-12-01 10:00\n"
			+ "Malware two,Low,7,2026-12-02 11:30\n"
			+ "Bad row,Medium,1,2026-12-03 12:00\n";

	@Autowired
	JwtService jwtService;

	@Autowired
	JdbcTemplate jdbcTemplate;

	String token;

	@BeforeEach
	void login() {
		token = "Bearer " + jwtService.generateToken(ANN);
	}

	static String field(String src, String type, String dest, String extra) {
		return "{\"srcColumn\":\"" + src + "\",\"type\":\"" + type + "\",\"destColumn\":\"" + dest + "\"" + extra + "}";
	}

	static String template(String name, String... fields) {
		return "{\"name\":\"" + name + "\",\"dest\":\"" + ALERTS + "\",\"src\":{\"delimiter\":\",\",\"textQualifier\":\"\\\"\","
				+ "\"encoding\":\"UTF-8\",\"startRow\":1},\"mapper\":[" + String.join(",", fields) + "]}";
	}

	static String alertsTemplate(String name) {
		return template(name, field("Name", "text", NAME, ",\"transformations\":[{\"key\":\"^ALERT: \",\"value\":\"\"}]"),
				field("Severity", "text", SEVERITY, ""), field("Count", "integer", COUNT, ""),
				field("Seen", "datetime", SEEN, ",\"format\":\"yyyy-MM-dd HH:mm\""));
	}

	JsonNode call(String method, String path, String json) throws Exception {
		HttpResponse<String> response = send(method, path, token, json);
		assertEquals(200, response.statusCode(), response.body());
		return JSON.readTree(response.body());
	}

	String saveTemplate(String json) throws Exception {
		return call("POST", "/etl/template", json).get("template").get("uuid").asText();
	}

	JsonNode multipart(String path, Map<String, String> parts, String csv, String template) throws Exception {
		String boundary = "----etltest";
		StringBuilder body = new StringBuilder();
		parts.forEach((name, value) -> body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
				.append(name).append("\"\r\n\r\n").append(value).append("\r\n"));
		if (template != null) {
			body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"template\"; filename=\"t.json\"\r\n")
					.append("Content-Type: application/json\r\n\r\n").append(template).append("\r\n");
		}
		body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"alerts.csv\"\r\n")
				.append("Content-Type: text/csv\r\n\r\n").append(csv).append("\r\n--").append(boundary).append("--\r\n");
		HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create(url(path))).header("Authorization", token)
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8)).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode(), response.body());
		return JSON.readTree(response.body());
	}

	JsonNode job(String templateId, boolean preview, String csv) throws Exception {
		Map<String, String> parts = new LinkedHashMap<>();
		parts.put("uuid", templateId);
		parts.put("preview", String.valueOf(preview));
		parts.put("createdBy", "Ann Smith");
		parts.put("userId", ANN);
		return multipart("/etl/job", parts, csv, null);
	}

	@Test
	void templateRoundTrip() throws Exception {
		String id = saveTemplate(alertsTemplate("Round trip"));
		JsonNode stored = call("GET", "/etl/template/" + id, null).get("template");
		assertEquals("Round trip", stored.get("name").asText());
		assertEquals(4, stored.get("mapper").size());
		assertTrue(stored.get("createdDate").isTextual());

		String renamed = alertsTemplate("Renamed").replaceFirst("\\{", "{\"uuid\":\"" + id + "\",");
		call("PUT", "/etl/template", renamed);
		assertEquals("Renamed", call("GET", "/etl/template/" + id, null).get("template").get("name").asText());
		assertTrue(call("GET", "/etl/template", null).get("templates").toString().contains(id));
		assertEquals("Failed", call("POST", "/etl/template", template("")).get("status").asText());

		assertEquals("Success", call("DELETE", "/etl/template/" + id, null).get("status").asText());
		assertTrue(call("GET", "/etl/template/" + id, null).get("template").isNull());
	}

	@Test
	void headerLineIsParsed() throws Exception {
		JsonNode parsed = multipart("/etl/template/parse", Map.of(), "Name;Severity;Count\nx;y;1\n",
				alertsTemplate("Parse").replace("\"delimiter\":\",\"", "\"delimiter\":\";\""));
		assertEquals("[\"Name\",\"Severity\",\"Count\"]", parsed.get("headers").toString());
	}

	@Test
	void previewShowsMappedRows() throws Exception {
		JsonNode preview = job(saveTemplate(alertsTemplate("Preview")), true, CSV.replace("Malware two", "Preview only"));
		assertEquals("Success", preview.get("status").asText());
		JsonNode rows = preview.get("jobs").get("previewResults");
		assertEquals("{\"name\":\"text\",\"severity\":\"text\",\"eventCount\":\"integer\",\"firstSeen\":\"datetime\"}", rows.get(0).toString());
		assertEquals("Phish one", rows.get(1).get("name").asText());
		assertEquals(3, rows.get(1).get("eventCount").asInt());
		assertEquals(4, rows.size());
		assertTrue(jdbcTemplate.queryForList("SELECT name FROM alerts WHERE name = 'Preview only'").isEmpty());
	}

	@Test
	void importStoresRowsWithTeamsAndRejectsBadOnes() throws Exception {
		JsonNode job = job(saveTemplate(alertsTemplate("Import")), false, CSV.replace("Phish one", "Imported one"));
		assertEquals("Success", job.get("status").asText());
		assertEquals("Partially Completed", job.get("jobs").get("status").asText());

		Map<String, Object> row = jdbcTemplate.queryForMap("SELECT * FROM alerts WHERE name = 'Imported one'");
		assertEquals("6f7a8b90-0000-4000-8000-000000000001", row.get("severity"));
		assertEquals(3, row.get("eventcount"));
		assertEquals(ANN, row.get("createuser"));
		assertNotNull(row.get("firstseen"));
		assertEquals(List.of("5e6f7a80-0000-4000-8000-000000000001"), jdbcTemplate.queryForList(
				"SELECT team_uuid FROM alert_team WHERE alert_uuid = ?", String.class, row.get("uuid").toString()));
		assertTrue(jdbcTemplate.queryForList("SELECT name FROM alerts WHERE name = 'Bad row'").isEmpty());
	}

	@Test
	void rowsThatTheDatabaseRefusesAreCountedWithTheOtherRejectedRows() throws Exception {
		String id = saveTemplate(template("Database refuses", field("Name", "text", NAME, ""), field("Severity", "text", SEVERITY, ""),
				field("Count", "boolean", COUNT, "")));
		JsonNode job = job(id, false, "Name,Severity,Count\nRefused one,High,yes\nRefused two,Medium,yes\n").get("jobs");
		assertEquals(2, job.get("recordErrorsCount").asInt());
		assertEquals("Failed", job.get("status").asText());
	}

	@Test
	void jobsAndTheirErrorsAreListedAndExported() throws Exception {
		String csv = CSV + "Bad count,High,many,2026-12-03 12:00\n";
		String jobId = job(saveTemplate(alertsTemplate("Errors")), false, csv).get("jobs").get("uuid").asText();

		assertTrue(call("GET", "/etl/job", null).get("jobs").toString().contains(jobId));
		assertEquals(2, call("GET", "/etl/job/" + jobId, null).get("jobs").get("recordErrorsCount").asInt());
		JsonNode page = call("GET", "/etl/job/" + jobId + "/errors?$limit=1", null);
		assertEquals(2, page.get("totalItems").asInt());
		assertEquals("Wrong pick list value in column 'severity'", page.get("data").get(0).get("error").asText());
		assertEquals(1, page.get("nextPage").asInt());
		JsonNode found = call("GET", "/etl/job/" + jobId + "/errors?$search=PICK", null);
		assertEquals(1, found.get("totalItems").asInt());
		assertEquals(4, found.get("data").get(0).get("rowNumber").asInt());
		assertEquals(5, call("GET", "/etl/job/" + jobId + "/errors?$orderby=-rowNumber", null).get("data").get(0).get("rowNumber").asInt());

		String export = send("GET", "/etl/job/" + jobId + "/errors/export", token, null).body();
		assertTrue(export.startsWith("\"Row Number\",\"Error\",\"Contents\"\n\"4\",\"Wrong pick list value"), export);
		assertTrue(export.contains("\"5\",\"For input string: \"\"many\"\"\""), export);

		Files.writeString(ETL_FILES.resolve("etl-report.txt"), "Number of Failed Records: 2");
		assertEquals("Number of Failed Records: 2", send("GET", "/etl/job/files/etl-report.txt", token, null).body());
	}

	@Test
	void fieldTypesAreCheckedAndConverted() throws Exception {
		String textToInteger = saveTemplate(template("Text to integer", field("Count", "text", COUNT, "")));
		JsonNode refused = job(textToInteger, true, "Count\n3\n");
		assertEquals("Failed", refused.get("status").asText());
		assertTrue(refused.get("errorMessage").asText().contains("Incompatiable data type from source text to destination integer"));

		String integerToDate = saveTemplate(template("Integer to date", field("Seen", "integer", SEEN, "")));
		assertTrue(job(integerToDate, true, "Seen\n3\n").get("errorMessage").asText().contains("source integer to destination datetime"));

		String badDate = saveTemplate(template("Bad date", field("Seen", "datetime", SEEN, ",\"format\":\"yyyy-MM-dd\"")));
		assertTrue(job(badDate, true, "Seen\nyesterday\n").get("errorMessage").asText().contains("Unable to Parse date 'yesterday'"));

		JsonNode converted = job(badDate, true, "Seen\n2026-12-01\n\n").get("jobs").get("previewResults");
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2026-12-01").toInstant(),
				java.time.OffsetDateTime.parse(converted.get(1).get("firstSeen").asText()).toInstant());
		assertTrue(converted.get(2).get("firstSeen").isNull());

		String tooLong = saveTemplate(template("Too long", field("Name", "text", NAME, "")));
		assertTrue(job(tooLong, true, "Name\n" + "x".repeat(256) + "\n").get("errorMessage").asText().contains("Field is too big"));
	}

	@Test
	void picklistMappingAndTransformationsApplyOnImport() throws Exception {
		String id = saveTemplate(template("Picklists", field("Title", "text", NAME, ",\"transformations\":[{\"key\":\"[0-9]+\",\"value\":\"#\"}]"),
				field("Level", "text", SEVERITY, "")));
		job(id, false, "Title,Level\nCase 42 of 7,Low\n");
		assertEquals("6f7a8b90-0000-4000-8000-000000000002",
				jdbcTemplate.queryForObject("SELECT severity FROM alerts WHERE name = 'Case # of #'", String.class));
	}

	@Test
	void fileColumnsThatTheTemplateDoesNotMapAreRejected() throws Exception {
		String id = saveTemplate(alertsTemplate("Mismatch"));
		JsonNode preview = job(id, true, "Other,Columns\na,b\n");
		assertEquals("Failed", preview.get("status").asText());
		String unmapped = saveTemplate(template("Unmapped note", field("Name", "text", NAME, ""), field("Note", "text", "", "")));
		assertEquals("Success", job(unmapped, true, "Name,Note\nx,y\n").get("status").asText());
		assertEquals("Improper mapping of data results no records", preview.get("errorMessage").asText());

		JsonNode imported = job(id, false, "Other,Columns\na,b\n");
		assertEquals("Failed", imported.get("jobs").get("status").asText());
		String jobId = imported.get("jobs").get("uuid").asText();
		assertEquals("CSV file and template columns are mismatched",
				call("GET", "/etl/job/" + jobId + "/errors", null).get("data").get(0).get("error").asText());
	}
}
