package com.cyderia.etl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import jakarta.mail.internet.MimeMessage;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.cyderia.GatewayTestSupport;
import com.cyderia.authn.service.JwtService;
import com.cyderia.etl.dao.ReportTemplateRepository;
import com.cyderia.etl.model.ScheduleReport;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

/** Jobs J24 to J27: report templates, exports in four formats, schedules and settings, scheduled runs with mail. */
class ReportJobsTest extends GatewayTestSupport {

	static final ObjectMapper JSON = new ObjectMapper();
	static final String CONFIG = "{\"module\":\"alerts\",\"columns\":[\"name\",\"severity\",\"eventCount\",\"createDate\"],"
			+ "\"query\":{\"logic\":\"AND\",\"filters\":[{\"field\":\"createDate\",\"operator\":\"gte\",\"value\":\"currentDateMinus(3650)\"}]}}";
	static final String WIDGET = "{\"config\":" + CONFIG + "}";
	static GreenMail smtp;

	@Autowired
	JwtService jwtService;

	@Autowired
	ReportSchedulerService reportSchedulerService;

	@Autowired
	ReportTemplateRepository reportTemplateRepository;

	String token;

	@BeforeAll
	static void startSmtp() {
		smtp = new GreenMail(ServerSetupTest.SMTP);
		smtp.start();
	}

	@AfterAll
	static void stopSmtp() {
		smtp.stop();
	}

	@BeforeEach
	void login() {
		token = "Bearer " + jwtService.generateToken("3d4e5f60-0000-4000-8000-000000000001");
	}

	JsonNode call(String method, String path, String json) throws Exception {
		HttpResponse<String> response = send(method, path, token, json);
		assertEquals(200, response.statusCode(), response.body());
		return JSON.readTree(response.body());
	}

	String saveTemplate(String name, String format, String config, String schedule) throws Exception {
		String json = "{\"name\":\"" + name + "\",\"format\":\"" + format + "\"," + (schedule == null ? "" : "\"schedule\":" + schedule + ",")
				+ "\"template\":{\"config\":" + config + "}}";
		return call("POST", "/report/template", json).get("data").get("uuid").asText();
	}

	byte[] export(String id) throws Exception {
		HttpResponse<byte[]> response = HTTP.send(HttpRequest.newBuilder(URI.create(url("/report/export/template/" + id)))
				.header("Authorization", token).build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, response.statusCode());
		return response.body();
	}

	List<JsonNode> queriesSent() throws Exception {
		String received = crudhubReceived();
		List<JsonNode> all = JSON.readValue(received, JSON.getTypeFactory().constructCollectionType(List.class, JsonNode.class));
		return all.stream().filter(r -> r.get("path").asText().startsWith("/api/query/")).collect(Collectors.toList());
	}

	@Test
	void templateRoundTripAndListWithPagingSearchAndOrder() throws Exception {
		String alpha = saveTemplate("Paging alpha", "CSV", CONFIG, null);
		saveTemplate("Paging beta", "CSV", CONFIG, null);
		saveTemplate("Paging gamma", "CSV", CONFIG, null);
		assertEquals("Paging alpha", call("GET", "/report/template/" + alpha, null).get("data").get(0).get("name").asText());

		JsonNode page = call("GET", "/report/template?$search=paging&$orderby=-name&$limit=2&$pageno=0", null);
		assertEquals(3, page.get("totalItems").asInt());
		assertEquals("Paging gamma", page.get("data").get(0).get("name").asText());
		assertEquals(2, page.get("data").size());
		assertEquals(1, page.get("nextPage").asInt());
		assertEquals("Paging alpha", call("GET", "/report/template?$search=paging&$orderby=-name&$limit=2&$pageno=1", null)
				.get("data").get(0).get("name").asText());

		call("DELETE", "/report/template/" + alpha, null);
		assertTrue(call("GET", "/report/template/" + alpha, null).get("data").get(0).isNull());
	}

	@Test
	void exportsInEachFormatHoldTheRecordsWithDisplayNames() throws Exception {
		String csv = new String(export(saveTemplate("Export csv", "CSV", CONFIG, null)));
		assertTrue(csv.startsWith("\"Name\",\"Severity\",\"Event Count\",\"Created On\"\n\"Phishing mail\",\"High\",\"3\","), csv);
		assertTrue(csv.contains("\"Brute force\",\"Low\",\"12\""), csv);
		String unmapped = new String(export(saveTemplate("Export unmapped", "CSV", CONFIG.replace("\"createDate\"]", "\"createDate\",\"tlp\"]"), null)));
		assertTrue(unmapped.startsWith("\"Name\",\"Severity\",\"Event Count\",\"Created On\",\"tlp\"\n"), unmapped);
		assertTrue(new String(export("no-such-template")).contains("\"status\":\"Failed\""));

		String rows = "{\"rows\":[{\"columns\":[{\"widgets\":[" + WIDGET + "]}]}]}";
		String html = new String(export(saveTemplate("Export html", "HTML", rows, null)));
		assertTrue(html.contains("<h1>Export html</h1>") && html.contains("<tr><th>Name</th><th>Severity</th><th>Event Count</th><th>Created On</th></tr>")
				&& html.contains("<td>Brute force</td><td>Low</td><td>12</td>"), html);

		String pdf = PdfTextExtractor.getTextFromPage(new PdfReader(export(saveTemplate("Export pdf", "PDF", rows, null))), 1);
		assertTrue(pdf.contains("Export pdf") && pdf.contains("ALERTS") && pdf.contains("Phishing mail") && pdf.contains("Brute force"), pdf);

		String tabs = "{\"tabs\":[{\"title\":\"Open alerts\",\"widget\":" + WIDGET + "}]}";
		try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(export(saveTemplate("Export xls", "XLS", tabs, null))))) {
			Sheet sheet = workbook.getSheet("Open alerts");
			assertEquals("Event Count", sheet.getRow(0).getCell(2).getStringCellValue());
			assertEquals("Brute force", sheet.getRow(2).getCell(0).getStringCellValue());
		}
	}

	@Test
	void currentDateMinusInQueryBecomesADate() throws Exception {
		export(saveTemplate("Date function", "CSV", CONFIG.replace("3650", "7"), null));
		List<JsonNode> sent = queriesSent();
		String value = sent.get(sent.size() - 1).get("body").get("filters").get(0).get("value").asText();
		assertEquals(Instant.now().minus(7, ChronoUnit.DAYS).truncatedTo(ChronoUnit.MINUTES),
				Instant.parse(value).truncatedTo(ChronoUnit.MINUTES));
	}

	@Test
	void scheduleRoundTripAndSettings() throws Exception {
		String template = saveTemplate("Scheduled by hand", "CSV", CONFIG, null);
		call("POST", "/report/schedule", "{\"templateid\":\"" + template + "\",\"frequency\":\"Weekly\",\"from\":\"reports@example.com\","
				+ "\"to\":[\"ops@example.com\"],\"type\":\"schedule\"}");
		JsonNode schedules = call("GET", "/report/schedule/" + template, null).get("data");
		assertEquals("Weekly", schedules.get(0).get("frequency").asText());
		assertEquals("ops@example.com", schedules.get(0).get("to").get(0).asText());

		call("DELETE", "/report/schedule/" + template, null);
		assertEquals(0, call("GET", "/report/schedule/" + template, null).get("data").size());

		call("POST", "/report/settings", "{\"retentionDays\":30}");
		assertEquals(30, reportTemplateRepository.getReportSettings().get("retentionDays"));
	}

	@Test
	void scheduledTemplateRunsWritesItsFileAndSendsOneMail() throws Exception {
		String schedule = "{\"frequency\":\"Monthly\",\"from\":\"reports@example.com\",\"to\":[\"/api/3/people/3d4e5f60-0000-4000-8000-000000000001\"]}";
		String template = saveTemplate("Monthly alerts", "CSV", CONFIG, schedule);
		smtp.purgeEmailFromAllMailboxes();

		reportTemplateRepository.generateScheduledReportsToProcessFromTemplates(false, true);
		reportSchedulerService.runReports();

		ScheduleReport run = reportTemplateRepository.getScheduledReportsById("templateid", template).get(0);
		assertEquals("COMPLETE", run.getStatus());
		assertTrue(Files.exists(REPORTS.resolve(run.getFilename() + ".csv")));
		MimeMessage[] mails = smtp.getReceivedMessages();
		assertEquals(1, mails.length);
		assertEquals("Monthly alerts is scheduled report for Monthly", mails[0].getSubject());
		assertEquals("ann@example.com", mails[0].getAllRecipients()[0].toString());

		List<JsonNode> sent = queriesSent();
		JsonNode filters = sent.get(sent.size() - 1).get("body").get("filters");
		Calendar firstOfLastMonth = Calendar.getInstance();
		firstOfLastMonth.set(Calendar.DATE, 1);
		firstOfLastMonth.add(Calendar.MONTH, -1);
		assertEquals(new SimpleDateFormat("MM/dd/yyyy").format(firstOfLastMonth.getTime()), filters.get(1).get("value").asText());
		assertEquals("lte", filters.get(2).get("operator").asText());
		call("DELETE", "/report/template/" + template, null);
	}

	@Test
	void scheduledRunOfAQueryWithoutFiltersGetsTheDateRange() throws Exception {
		String template = saveTemplate("Daily unfiltered", "CSV", CONFIG.replaceFirst(",\"filters\":\\[.*\\]\\}", "}"),
				"{\"frequency\":\"Daily\",\"from\":\"r@example.com\",\"to\":[\"ops@example.com\"]}");
		reportTemplateRepository.generateScheduledReportsToProcessFromTemplates(false, false);
		reportSchedulerService.runReports();

		List<JsonNode> sent = queriesSent();
		JsonNode filters = sent.get(sent.size() - 1).get("body").get("filters");
		assertEquals("gte", filters.get(0).get("operator").asText());
		assertEquals(new SimpleDateFormat("MM/dd/yyyy").format(new Date()), filters.get(1).get("value").asText());
		call("DELETE", "/report/template/" + template, null);
	}

	@Test
	void dailyAndWeeklyRunsQueryTheirDateRanges() throws Exception {
		String daily = saveTemplate("Daily alerts", "CSV", CONFIG, "{\"frequency\":\"Daily\",\"from\":\"r@example.com\",\"to\":[\"ops@example.com\"]}");
		String weekly = saveTemplate("Weekly alerts", "CSV", CONFIG, "{\"frequency\":\"Weekly\",\"from\":\"r@example.com\",\"to\":[\"ops@example.com\"]}");
		String monthly = saveTemplate("Monthly only", "CSV", CONFIG, "{\"frequency\":\"Monthly\",\"from\":\"r@example.com\",\"to\":[\"ops@example.com\"]}");
		reportSchedulerService.runScheduledReports();
		reportTemplateRepository.generateScheduledReportsToProcessFromTemplates(true, false);
		Calendar today = Calendar.getInstance();
		assertEquals(2, reportTemplateRepository.getScheduledReportsById("templateid", daily).size());
		assertEquals(today.get(Calendar.DAY_OF_WEEK) == today.getFirstDayOfWeek() ? 2 : 1, reportTemplateRepository.getScheduledReportsById("templateid", weekly).size());
		assertEquals(today.get(Calendar.DATE) == 1 ? 1 : 0, reportTemplateRepository.getScheduledReportsById("templateid", monthly).size());
		reportSchedulerService.runReports();

		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
		List<JsonNode> sent = queriesSent();
		JsonNode dailyFilters = sent.get(sent.size() - 2).get("body").get("filters");
		Calendar day = Calendar.getInstance();
		assertEquals(format.format(day.getTime()), dailyFilters.get(2).get("value").asText());
		assertEquals("lt", dailyFilters.get(2).get("operator").asText());
		day.add(Calendar.DATE, -1);
		assertEquals(format.format(day.getTime()), dailyFilters.get(1).get("value").asText());

		JsonNode weeklyFilters = sent.get(sent.size() - 1).get("body").get("filters");
		Date[] lastWeek = reportSchedulerService.lastweek();
		assertEquals(format.format(lastWeek[0]), weeklyFilters.get(1).get("value").asText());
		assertEquals(format.format(lastWeek[1]), weeklyFilters.get(2).get("value").asText());
		Calendar wednesday = Calendar.getInstance(Locale.US);
		wednesday.set(2026, Calendar.DECEMBER, 9);
		assertEquals("11/29/2026", format.format(reportSchedulerService.firstDayOfLastWeek(wednesday)));
		assertEquals("12/05/2026", format.format(reportSchedulerService.lastDayOfLastWeek(wednesday)));
		call("DELETE", "/report/template/" + daily, null);
		call("DELETE", "/report/template/" + weekly, null);
		call("DELETE", "/report/template/" + monthly, null);
	}
}
