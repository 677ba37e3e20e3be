package com.cyderia.authn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.w3c.dom.Document;

import com.cyderia.GatewayTestSupport;
import com.cyderia.authn.service.JwtService;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.onelogin.saml2.util.Util;

/** Jobs J13 to J18: SAML login and logout, metadata, settings, JWT refresh and verify. No IdP runs: the test is one. */
class SamlJobsTest extends GatewayTestSupport {

	static final ObjectMapper JSON = new ObjectMapper();
	static final String IDP = "https://idp.example.com/metadata";
	static final String ACS = "https://gateway.example.com/saml/login";
	static final String SLO = "https://gateway.example.com/saml/logout";
	static PrivateKey idpKey;
	static X509Certificate idpCert;
	static PrivateKey otherKey;
	static X509Certificate otherCert;

	@Autowired
	JwtService jwtService;

	String token;

	@BeforeAll
	static void makeIdpKeys() throws Exception {
		Object[] idp = keyPair("idp");
		idpKey = (PrivateKey) idp[0];
		idpCert = (X509Certificate) idp[1];
		Object[] other = keyPair("other");
		otherKey = (PrivateKey) other[0];
		otherCert = (X509Certificate) other[1];
	}

	static Object[] keyPair(String alias) throws Exception {
		Path store = KEYS.resolve(alias + ".p12");
		Files.deleteIfExists(store);
		Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048",
				"-dname", "CN=" + alias + ".example.com", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.toString(),
				"-storepass", "changeit").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store.toFile())) {
			keyStore.load(in, "changeit".toCharArray());
		}
		return new Object[] { keyStore.getKey(alias, "changeit".toCharArray()), keyStore.getCertificate(alias) };
	}

	@BeforeEach
	void enableSaml() throws Exception {
		token = "Bearer " + jwtService.generateToken("admin-1");
		assertEquals(200, uploadMetadata(metadata(idpCert, "signing")).statusCode());
		saveSettings(true);
	}

	HttpResponse<String> uploadMetadata(String xml) throws Exception {
		String boundary = "----gatewaytest";
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"idp.xml\"\r\n"
				+ "Content-Type: application/xml\r\n\r\n" + xml + "\r\n--" + boundary + "--\r\n";
		return HTTP.send(HttpRequest.newBuilder(URI.create(url("/saml/metadata"))).header("Authorization", token)
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
	}

	static String metadata(X509Certificate cert, String use) throws Exception {
		return "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"" + IDP + "\">"
				+ "<md:IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
				+ "<md:KeyDescriptor" + (use == null ? "" : " use=\"" + use + "\"") + "><ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:X509Data><ds:X509Certificate>"
				+ Base64.getEncoder().encodeToString(cert.getEncoded()) + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>"
				+ "<md:SingleLogoutService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\" Location=\"https://idp.example.com/slo\"/>"
				+ "<md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\" Location=\"https://idp.example.com/sso\"/>"
				+ "</md:IDPSSODescriptor></md:EntityDescriptor>";
	}

	Map<String, Object> settings() throws Exception {
		return JSON.readValue(send("GET", "/saml/config", token, null).body(), new TypeReference<Map<String, Object>>() {});
	}

	@SuppressWarnings("unchecked")
	void saveSettings(boolean enabled) throws Exception {
		Map<String, Object> settings = settings();
		settings.put("samlEnabled", enabled);
		Map<String, Object> userSettings = (Map<String, Object>) settings.get("userSettings");
		userSettings.put("defaultRoles", List.of("Analyst"));
		userSettings.put("roleMapping", Map.of("admins", List.of("Administrator")));
		assertEquals(200, send("POST", "/saml/config", token, JSON.writeValueAsString(settings)).statusCode());
	}

	static String signed(String xml, PrivateKey key, X509Certificate cert) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		String signedXml = Util.addSign(document, key, cert, "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
				"http://www.w3.org/2001/04/xmlenc#sha256");
		return Base64.getEncoder().encodeToString(signedXml.getBytes(StandardCharsets.UTF_8));
	}

	static String samlResponse(PrivateKey key, X509Certificate cert) throws Exception {
		Instant now = Instant.now();
		String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
				+ " ID=\"_r" + now.toEpochMilli() + "\" Version=\"2.0\" IssueInstant=\"" + now + "\" Destination=\"" + ACS + "\">"
				+ "<saml:Issuer>" + IDP + "</saml:Issuer>"
				+ "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
				+ "<saml:Assertion ID=\"_a" + now.toEpochMilli() + "\" Version=\"2.0\" IssueInstant=\"" + now + "\">"
				+ "<saml:Issuer>" + IDP + "</saml:Issuer>"
				+ "<saml:Subject><saml:NameID>ann@example.com</saml:NameID>"
				+ "<saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\">"
				+ "<saml:SubjectConfirmationData NotOnOrAfter=\"" + now.plusSeconds(300) + "\" Recipient=\"" + ACS + "\"/></saml:SubjectConfirmation></saml:Subject>"
				+ "<saml:Conditions NotBefore=\"" + now.minusSeconds(60) + "\" NotOnOrAfter=\"" + now.plusSeconds(300) + "\">"
				+ "<saml:AudienceRestriction><saml:Audience>https://gateway.example.com/saml/metadata</saml:Audience></saml:AudienceRestriction></saml:Conditions>"
				+ "<saml:AuthnStatement AuthnInstant=\"" + now + "\" SessionIndex=\"_session1\"><saml:AuthnContext>"
				+ "<saml:AuthnContextClassRef>urn:oasis:names:tc:SAML:2.0:ac:classes:Password</saml:AuthnContextClassRef></saml:AuthnContext></saml:AuthnStatement>"
				+ "<saml:AttributeStatement>"
				+ "<saml:Attribute Name=\"FirstName\"><saml:AttributeValue>Ann</saml:AttributeValue></saml:Attribute>"
				+ "<saml:Attribute Name=\"Email\"><saml:AttributeValue>ann@example.com</saml:AttributeValue></saml:Attribute>"
				+ "<saml:Attribute Name=\"Roles\"><saml:AttributeValue>admins</saml:AttributeValue></saml:Attribute>"
				+ "</saml:AttributeStatement></saml:Assertion></samlp:Response>";
		return signed(xml, key, cert);
	}

	HttpResponse<String> postForm(String path, Map<String, String> form, String forwardedAuthorization) throws Exception {
		StringBuilder body = new StringBuilder();
		form.forEach((k, v) -> body.append(body.length() == 0 ? "" : "&").append(k).append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8)));
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url(path)))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body.toString()));
		if (forwardedAuthorization != null) {
			request.header("forwarded-authorization", forwardedAuthorization);
		}
		return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void ssoRedirectUrlCarriesAuthnRequest() throws Exception {
		Map<String, Object> answer = JSON.readValue(send("GET", "/saml/login", null, null).body(), new TypeReference<Map<String, Object>>() {});
		assertEquals(true, answer.get("samlEnabled"));
		assertTrue(((String) answer.get("url")).startsWith("https://idp.example.com/sso?SAMLRequest="), answer.toString());
	}

	@Test
	void loginWithSignedResponseAnswersSamlUserWithWorkingJwt() throws Exception {
		HttpResponse<String> response = postForm("/saml/login", Map.of("SAMLResponse", samlResponse(idpKey, idpCert)), null);
		assertEquals(200, response.statusCode(), response.body());
		Map<String, Object> user = JSON.readValue(response.body(), new TypeReference<Map<String, Object>>() {});
		assertEquals("ann@example.com", user.get("userId"));
		assertEquals("_session1", user.get("sessionId"));
		assertEquals(List.of("Administrator"), user.get("roles"));
		assertEquals(Map.of("firstName", "Ann", "lastName", "", "email", "ann@example.com"), user.get("attributes"));
		assertEquals(200, send("GET", "/saml/token/verify", "Bearer " + user.get("jwtToken"), null).statusCode());
	}

	@Test
	void responseSignedByAnotherKeyIsRefused() throws Exception {
		HttpResponse<String> response = postForm("/saml/login", Map.of("SAMLResponse", samlResponse(otherKey, otherCert)), null);
		assertEquals(400, response.statusCode(), response.body());
	}

	@Test
	void logoutAnswersIdpUrlsForRequestResponseAndSamlJwt() throws Exception {
		Instant now = Instant.now();
		String request = "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
				+ " ID=\"_lq1\" Version=\"2.0\" IssueInstant=\"" + now + "\" Destination=\"" + SLO + "\"><saml:Issuer>" + IDP + "</saml:Issuer>"
				+ "<saml:NameID>ann@example.com</saml:NameID><samlp:SessionIndex>_session1</samlp:SessionIndex></samlp:LogoutRequest>";
		String url = JSON.readTree(postForm("/saml/logout", Map.of("SAMLRequest", Base64.getEncoder().encodeToString(request.getBytes())), null).body()).get("url").asText();
		assertTrue(url.startsWith("https://idp.example.com/slo?SAMLResponse="), url);

		String logoutResponse = "<samlp:LogoutResponse xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
				+ " ID=\"_lr1\" Version=\"2.0\" IssueInstant=\"" + now + "\" Destination=\"" + SLO + "\" InResponseTo=\"_x\"><saml:Issuer>" + IDP + "</saml:Issuer>"
				+ "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status></samlp:LogoutResponse>";
		HttpResponse<String> answer = postForm("/saml/logout", Map.of("SAMLResponse", Base64.getEncoder().encodeToString(logoutResponse.getBytes())), null);
		assertEquals("{\"url\":\"\"}", answer.body());

		String sloUrl = JSON.readTree(postForm("/saml/logout", Map.of(), "Bearer " + jwtService.generateToken("ann@example.com")).body()).get("url").asText();
		assertTrue(sloUrl.startsWith("https://idp.example.com/slo?SAMLRequest="), sloUrl);

		String encodedRequest = Base64.getEncoder().encodeToString(request.getBytes());
		String sigAlg = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
		String signedQuery = "SAMLRequest=" + Util.urlEncoder(encodedRequest) + "&SigAlg=" + Util.urlEncoder(sigAlg);
		for (PrivateKey key : List.of(idpKey, otherKey)) {
			String signature = Util.base64encoder(Util.sign(signedQuery, key, sigAlg));
			HttpResponse<String> signed = postForm("/saml/logout", Map.of("SAMLRequest", encodedRequest, "SigAlg", sigAlg, "Signature", signature), null);
			assertEquals(key == idpKey, signed.statusCode() == 200, signed.body());
		}
	}

	@Test
	void spMetadataListsAcsAndLogoutServices() throws Exception {
		String metadata = JSON.readTree(send("GET", "/saml/metadata", token, null).body()).get("spMetadata").asText();
		assertTrue(metadata.contains("entityID=\"https://gateway.example.com/saml/metadata\""), metadata);
		assertTrue(metadata.contains("Location=\"" + ACS + "\""), metadata);
		assertTrue(metadata.contains("<md:SingleLogoutService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\" Location=\"https://gateway.example.com/saml/logout\"/></md:SPSSODescriptor>"), metadata);
	}

	@Test
	@SuppressWarnings("unchecked")
	void idpMetadataImportAndSettingsRoundTrip() throws Exception {
		Map<String, Object> settings = settings();
		Map<String, Object> idpSettings = (Map<String, Object>) settings.get("idpSettings");
		assertEquals(IDP, idpSettings.get("idpEntityid"));
		assertEquals("https://idp.example.com/sso", idpSettings.get("idpSsoUrl"));
		assertEquals(Base64.getEncoder().encodeToString(idpCert.getEncoded()), idpSettings.get("idpX509Cert"));
		assertNull(((Map<String, Object>) settings.get("spSettings")).get("spPrivateKey"));

		settings.put("autoRedirect", true);
		assertEquals(200, send("POST", "/saml/config", token, JSON.writeValueAsString(settings)).statusCode());
		assertEquals(true, settings().get("autoRedirect"));
		String received = crudhubReceived();
		assertTrue(received.contains("restart_tomcat"), received);

		assertFalse(uploadMetadata(metadata(otherCert, "encryption")).statusCode() == 200);
		assertEquals(Base64.getEncoder().encodeToString(idpCert.getEncoded()),
				((Map<String, Object>) settings().get("idpSettings")).get("idpX509Cert"));
		assertEquals(200, uploadMetadata(metadata(otherCert, null)).statusCode());
		assertEquals(Base64.getEncoder().encodeToString(otherCert.getEncoded()),
				((Map<String, Object>) settings().get("idpSettings")).get("idpX509Cert"));

		((Map<String, Object>) settings.get("idpSettings")).put("idpSsoUrl", "not a url");
		assertFalse(send("POST", "/saml/config", token, JSON.writeValueAsString(settings)).statusCode() == 200);
		assertEquals(Base64.getEncoder().encodeToString(otherCert.getEncoded()),
				((Map<String, Object>) settings().get("idpSettings")).get("idpX509Cert"));
		assertTrue(send("GET", "/saml/login", null, null).body().contains("https://idp.example.com/sso?SAMLRequest="));
	}

	@Test
	@SuppressWarnings("unchecked")
	void idpCertificateFingerprintWithItsAlgorithmAcceptsLogin() throws Exception {
		Map<String, Object> settings = settings();
		Map<String, Object> idpSettings = (Map<String, Object>) settings.get("idpSettings");
		idpSettings.remove("idpX509Cert");
		idpSettings.put("idpCertFingerprint", Util.calculateX509Fingerprint(idpCert, "sha1"));
		idpSettings.put("idpCertFingerprintAlgo", "sha1");
		assertEquals(200, send("POST", "/saml/config", token, JSON.writeValueAsString(settings)).statusCode());
		HttpResponse<String> response = postForm("/saml/login", Map.of("SAMLResponse", samlResponse(idpKey, idpCert)), null);
		assertEquals(200, response.statusCode(), response.body());
	}

	@Test
	void disabledSamlAnswersNoRedirectAndRefusesLogin() throws Exception {
		saveSettings(false);
		assertEquals("{\"samlEnabled\":false}", send("GET", "/saml/login", null, null).body());
		assertFalse(postForm("/saml/login", Map.of("SAMLResponse", samlResponse(idpKey, idpCert)), null).statusCode() == 200);
	}

	@Test
	void tokenRefreshAnswersNewVerifiableJwt() throws Exception {
		HttpResponse<String> response = send("GET", "/saml/token", token, null);
		assertEquals(200, response.statusCode());
		String refreshed = JSON.readTree(response.body()).get("token").asText();
		assertEquals("admin-1", jwtService.decodeToken(refreshed).getClaim("userId").asString());
		assertEquals(200, send("GET", "/saml/token/verify", "Bearer " + refreshed, null).statusCode());
		assertFalse(send("GET", "/saml/token/verify", "Bearer " + refreshed.substring(0, refreshed.length() - 4) + "AAAA", null).statusCode() == 200);
	}
}
