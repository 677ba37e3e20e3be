package com.cyderia.auditlog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.net.http.HttpResponse;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.CacheManager;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

import com.cyderia.GatewayTestSupport;
import com.cyderia.auditlog.dao.AuditLogRepository;
import com.cyderia.auditlog.model.Config;
import com.cyderia.auditlog.model.ModelMetadata;
import com.cyderia.auditlog.model.RecordLog;
import com.cyderia.auditlog.service.AuditLogService;
import com.cyderia.auditlog.service.ConfigService;
import com.cyderia.auditlog.util.Consts;
import com.cyderia.authn.service.JwtService;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/** Jobs J9 to J12: the config store, syslog forwarding configs, CEF forwarding and cache clearing. */
class ConfigJobsTest extends GatewayTestSupport {

	static final ObjectMapper JSON = new ObjectMapper();

	@Autowired
	JwtService jwtService;

	@Autowired
	ConfigService configService;

	@Autowired
	AuditLogRepository auditLogRepository;

	@Autowired
	AuditLogService auditLogService;

	String token;

	@BeforeEach
	void login() {
		token = "Bearer " + jwtService.generateToken("user-1");
	}

	HttpResponse<String> call(String method, String path, String json) throws Exception {
		return send(method, path, token, json);
	}

	RecordLog ingest(String title) throws Exception {
		String log = "[{\"component\":\"custom\",\"operation\":\"Create\",\"title\":\"" + title + "\",\"entitySingularName\":\"Thing\","
				+ "\"transactionDate\":1765000000000,\"data\":{\"secret\":1}}]";
		assertEquals(200, call("POST", "/audit/timeline/record", log).statusCode());
		return auditLogRepository.findAll().stream().filter(l -> title.equals(l.getTitle())).findFirst().get();
	}

	String addSyslogConfig(String server, String filterSetting) throws Exception {
		String body = "{\"server\":\"" + server + "\",\"port\":\"514\",\"config_name\":\"" + server + "\",\"protocol\":\"udp\","
				+ "\"tls\":false,\"syslog_filters\":[\"audit\"],\"audit_filter_setting\":" + filterSetting + "}";
		HttpResponse<String> response = call("POST", "/config/syslog", body);
		assertEquals(200, response.statusCode(), response.body());
		List<Map<String, Object>> configs = JSON.readValue(response.body(), new TypeReference<List<Map<String, Object>>>() {});
		return (String) configs.stream().filter(c -> server.equals(c.get("server"))).findFirst().get().get("uuid");
	}

	@Test
	void configRoundTripAndRestrictedAuditLevel() throws Exception {
		assertEquals(200, call("POST", "/config/configs", "[{\"section\":\"AUDIT_CONFIG\",\"key\":\"audit_log_level\",\"value\":\"Detailed\",\"dataType\":\"STRING\"},"
				+ "{\"section\":\"GENERAL\",\"key\":\"retention\",\"value\":30,\"dataType\":\"INTEGER\"}]").statusCode());
		String read = call("GET", "/config/configs?section=GENERAL&key=retention", null).body();
		assertTrue(read.contains("\"value\":30") && read.contains("\"dataType\":\"INTEGER\""), read);
		String section = call("GET", "/config/configs?section=GENERAL", null).body();
		assertTrue(section.contains("\"key\":\"retention\""), section);
		assertNotNull(ingest("Detailed log").getData());

		assertEquals(200, call("PUT", "/config/config", "{\"section\":\"AUDIT_CONFIG\",\"key\":\"audit_log_level\",\"value\":\"Restricted\",\"dataType\":\"STRING\"}").statusCode());
		assertNull(ingest("Restricted log").getData());

		assertEquals(200, call("DELETE", "/config/config/AUDIT_CONFIG/audit_log_level", null).statusCode());
		assertNull(configService.findConfigBySectionAndKey("AUDIT_CONFIG", "audit_log_level"));
		assertNotNull(ingest("Detailed again").getData());
	}

	@Test
	void configOfWrongDataTypeIsRefused() throws Exception {
		assertEquals(500, call("POST", "/config/config", "{\"section\":\"GENERAL\",\"key\":\"size\",\"value\":\"big\",\"dataType\":\"INTEGER\"}").statusCode());
		assertEquals(500, call("POST", "/config/config", "{\"section\":\"GENERAL\",\"key\":\"flag\",\"value\":1,\"dataType\":\"BOOLEAN\"}").statusCode());
		assertNull(configService.findConfigBySectionAndKey("GENERAL", "size"));
		assertNull(configService.findConfigBySectionAndKey("GENERAL", "flag"));
		assertEquals(500, call("PUT", "/config/config", "{\"section\":\"GENERAL\",\"key\":\"missing\",\"value\":1,\"dataType\":\"INTEGER\"}").statusCode());
	}

	@Test
	void syslogConfigThroughCsadmIsKeptAndSharedWithCluster() throws Exception {
		String uuid = addSyslogConfig("siem-a.local", "{\"isStandardCEF\":true,\"includeData\":false}");
		Config filterConfig = configService.findConfigBySectionAndKey("SYSLOG", "audit_filter_setting_" + uuid);
		assertEquals(Consts.DataType.AUDIT_FILTER_SETTING, filterConfig.getDataType());
		assertTrue(call("GET", "/config/syslog", null).body().contains("\"isStandardCEF\":true"));
		String received = crudhubReceived();
		assertTrue(received.contains("\"type\": \"syslog_config\"") && received.contains("add-syslog-config"), received);

		String body = "{\"server\":\"siem-b.local\",\"port\":\"514\",\"config_name\":\"b\",\"protocol\":\"tcp\",\"tls\":false,\"syslog_filters\":[\"audit\"]}";
		assertEquals(200, send("POST", "/config/syslog", token, body).statusCode());
		String uuidB = (String) JSON.readValue(call("GET", "/config/syslog", null).body(), new TypeReference<List<Map<String, Object>>>() {})
				.stream().filter(c -> "siem-b.local".equals(c.get("server"))).findFirst().get().get("uuid");

		assertEquals(200, call("DELETE", "/config/syslog/" + uuid, null).statusCode());
		assertEquals(200, call("DELETE", "/config/syslog/" + uuidB, null).statusCode());
		assertFalse(call("GET", "/config/syslog", null).body().contains(uuid));
		assertNull(configService.findConfigBySectionAndKey("SYSLOG", "audit_filter_setting_" + uuid));
	}

	@Test
	void reconcileDropsStaleAuditFilterSettings() throws Exception {
		configService.addOrUpdateSyslogAuditFilterSetting("stale-uuid", new com.cyderia.auditlog.model.AuditFilterSetting());
		String lost = addSyslogConfig("siem-lost.local", "{\"isStandardCEF\":true,\"includeData\":false}");
		assertEquals(0, new ProcessBuilder("csadm", "log", "forward", "remove-config", "--uuid", lost).start().waitFor());
		assertEquals(200, call("POST", "/config/syslog/reconcile", null).statusCode());
		assertNull(configService.findConfigBySectionAndKey("SYSLOG", "audit_filter_setting_stale-uuid"));
		assertNull(configService.findConfigBySectionAndKey("SYSLOG", "audit_filter_setting_" + lost));
		Map<?, ?> forwarding = (Map<?, ?>) ReflectionTestUtils.getField(AopTestUtils.<AuditLogService>getTargetObject(auditLogService), "syslogAuditFiltersMap");
		assertFalse(forwarding.containsKey("audit_filter_setting_" + lost), forwarding.toString());
	}

	@Test
	void selectedAuditLogArrivesAsCefLineOnSyslogSocket() throws Exception {
		Path socketPath = Path.of("target", "test-syslog.sock").toAbsolutePath();
		Files.deleteIfExists(socketPath);
		try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
			server.bind(UnixDomainSocketAddress.of(socketPath));
			System.setProperty("syslog.socket.path", socketPath.toString());
			String uuid = addSyslogConfig("siem-cef.local", "{\"isStandardCEF\":false,\"includeData\":true,"
					+ "\"auditFilter\":{\"operator\":\"or\",\"filters\":[{\"key\":\"title\",\"operator\":\"eq\",\"value\":\"Forward me\"},"
					+ "{\"key\":\"operation\",\"operator\":\"in\",\"value\":[\"Frobnicate\"]}]}}");

			ingest("Not selected");
			ingest("Forward me");
			try (SocketChannel client = server.accept()) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(Channels.newInputStream(client)));
				String line = reader.readLine();
				assertTrue(line.startsWith("<182>") && line.contains("exampleproduct-audit-logs: CEF:0|Example Vendor Inc|ExampleProduct|"), line);
				assertTrue(line.contains("|Thing Created|Thing Created|1|") && line.contains(" msg=\"Forward me\"")
						&& line.contains(" vd=\"enterprise\"") && line.endsWith(" data=\"{\"secret\":1}\""), line);
			}
			call("DELETE", "/config/syslog/" + uuid, null);
		} finally {
			System.clearProperty("syslog.socket.path");
		}
	}

	@Test
	void clearedCacheIsFilledAgainFromStore() throws Exception {
		String log = "[{\"component\":\"sealab\",\"operation\":\"Resume\",\"userId\":\"3d4e5f60-0000-4000-8000-000000000001\","
				+ "\"entityType\":\"incidents\",\"entityUuid\":\"2b3c4d5e-0000-4000-8000-00000000c012\",\"transactionDate\":1765000000000}]";
		assertEquals(200, call("POST", "/audit/timeline/record", log).statusCode());
		net.sf.ehcache.Ehcache cache = CacheManager.getInstance().getEhcache("modelMetadata");
		assertNotNull(cache.get("incidents"));

		assertEquals(200, call("DELETE", "/config/cache/modelMetadata", null).statusCode());
		assertEquals(0, cache.getSize());
		assertEquals(200, call("POST", "/audit/timeline/record", log).statusCode());
		assertEquals("Incident", ((ModelMetadata) cache.get("incidents").getObjectValue()).getDescriptions().getSingular());
		assertEquals(200, call("DELETE", "/config/cache/syslog_config", null).statusCode());
	}
}
