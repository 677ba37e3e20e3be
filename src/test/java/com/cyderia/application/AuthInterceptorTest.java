package com.cyderia.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.cyderia.GatewayTestSupport;
import com.cyderia.authn.service.JwtService;
import com.cyderia.util.CSHmac;

class AuthInterceptorTest extends GatewayTestSupport {

	@Autowired
	JwtService jwtService;

	@Autowired
	CSHmac csHmac;

	private String csHeader(String method, String path, String body, String privateKey) throws Exception {
		String publicKey = Files.readString(KEYS.resolve("gatewaypublic.key")).trim();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String time = format.format(new Date());
		String payload = body == null ? publicKey : body;
		String fingerprint = csHmac.generateFingerprint(payload.getBytes(StandardCharsets.UTF_8), privateKey, method, time, url(path));
		String header = "sha256;" + time + ";" + publicKey + ";" + fingerprint;
		return "CS " + Base64.getEncoder().encodeToString(header.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void requestWithoutAuthorizationIsRefused() throws Exception {
		assertEquals(401, send("GET", "/audit/operations", null, null).statusCode());
	}

	@Test
	void jwtSignedWithConfiguredKeyPasses() throws Exception {
		HttpResponse<String> response = send("GET", "/audit/operations?operationType=picklist",
				"Bearer " + jwtService.generateToken("user-1"), null);
		assertEquals(200, response.statusCode());
		assertEquals("[\"Create\",\"Update\"]", response.body());
	}

	@Test
	void validHmacPassesAndBodyStillReachesController() throws Exception {
		String body = "{\"teams\":[],\"isAdmin\":true,\"component\":\"none\"}";
		String privateKey = Files.readString(KEYS.resolve("gatewayprivate.key")).trim();
		HttpResponse<String> response = send("POST", "/audit/activities/count",
				csHeader("POST", "/audit/activities/count", body, privateKey), body);
		assertEquals(200, response.statusCode());
		assertTrue(response.body().contains("\"total\":0"), response.body());
	}

	@Test
	void hmacWithWrongKeyIsRefused() throws Exception {
		String body = "{\"teams\":[]}";
		HttpResponse<String> response = send("POST", "/audit/activities/count",
				csHeader("POST", "/audit/activities/count", body, "not-the-key"), body);
		assertEquals(401, response.statusCode());
	}
}
