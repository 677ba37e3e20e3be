package com.cyderia;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.HexFormat;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import com.cyderia.application.GlobalApplication;

import mongo.MongoStub;

/**
 * Starts the whole application once for all tests, against the local PostgreSQL (database gateway,
 * with the sample module's tables) and RabbitMQ, the crudhub and MongoDB stand-ins on free ports,
 * and key pairs made for the run.
 */
@SpringBootTest(classes = GlobalApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class GatewayTestSupport {

	protected static final Path KEYS = Path.of("target", "test-keys").toAbsolutePath();
	protected static final int CRUDHUB_PORT = freePort();
	protected static final int MONGO_PORT = freePort();
	protected static final Path ETL_FILES = Path.of("target", "etl-files").toAbsolutePath();
	protected static final Path REPORTS = Path.of("target", "test-reports").toAbsolutePath();
	protected static final HttpClient HTTP = HttpClient.newHttpClient();

	@LocalServerPort
	protected int port;

	static {
		try {
			emptyDatabase();
			makeKeys();
			startCrudhub();
			MongoStub.start(MONGO_PORT);
			Files.createDirectories(ETL_FILES);
			Files.createDirectories(REPORTS);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@DynamicPropertySource
	static void properties(DynamicPropertyRegistry registry) {
		registry.add("crudhub_host", () -> "http://localhost:" + CRUDHUB_PORT);
		registry.add("jwt_private_key_path", () -> KEYS.resolve("jwt_private.pem").toString());
		registry.add("jwt_public_key_path", () -> KEYS.resolve("jwt_public.pem").toString());
		registry.add("cyops.hmac.privatekey", () -> KEYS.resolve("APPLIANCE_PRIVATE_KEY").toString());
		registry.add("cyops.hmac.publickey", () -> KEYS.resolve("APPLIANCE_PUBLIC_KEY").toString());
		registry.add("cyops.hmac.app.privatekey", () -> KEYS.resolve("gatewayprivate.key").toString());
		registry.add("cyops.hmac.app.publickey", () -> KEYS.resolve("gatewaypublic.key").toString());
		registry.add("mongodb_uri", () -> "mongodb://localhost:" + MONGO_PORT + "/gateway");
		registry.add("etl_exceptions_dir", () -> ETL_FILES.toString());
		registry.add("report.file.storage.path", () -> REPORTS + "/");
		registry.add("report.schedule.cron", () -> "-");
		registry.add("report.run.cron", () -> "-");
	}

	private static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void emptyDatabase() throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:postgresql://localhost:5432/gateway", "postgres", "");
				Statement statement = connection.createStatement()) {
			statement.execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public");
			statement.execute(Files.readString(Path.of("stubs", "crudhub", "data", "alerts.sql")));
		}
		Files.deleteIfExists(Path.of(System.getenv("CSADM_SYSLOG_FILE")));
	}

	private static void makeKeys() throws Exception {
		Files.createDirectories(KEYS);
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		Files.writeString(KEYS.resolve("jwt_private.pem"), pem("PRIVATE KEY", pair.getPrivate().getEncoded()));
		Files.writeString(KEYS.resolve("jwt_public.pem"), pem("PUBLIC KEY", pair.getPublic().getEncoded()));
		SecureRandom random = new SecureRandom();
		for (String name : new String[] { "APPLIANCE_PRIVATE_KEY", "APPLIANCE_PUBLIC_KEY", "gatewayprivate.key", "gatewaypublic.key" }) {
			byte[] key = new byte[32];
			random.nextBytes(key);
			Files.writeString(KEYS.resolve(name), HexFormat.of().formatHex(key) + "\n");
		}
	}

	protected static String pem(String type, byte[] der) {
		return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + type + "-----\n";
	}

	private static void startCrudhub() throws Exception {
		Process crudhub = new ProcessBuilder("python3", "stubs/crudhub/crudhub.py", String.valueOf(CRUDHUB_PORT))
				.inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(crudhub::destroy));
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("localhost", CRUDHUB_PORT)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("crudhub stand-in did not start");
	}

	/** What the crudhub stand-in was sent: cluster commands, shared data and queries, as JSON. */
	protected static String crudhubReceived() throws Exception {
		return HTTP.send(HttpRequest.newBuilder(URI.create("http://localhost:" + CRUDHUB_PORT + "/api/auth/received")).build(),
				HttpResponse.BodyHandlers.ofString()).body();
	}

	protected String url(String path) {
		return "http://localhost:" + port + path;
	}

	protected HttpResponse<String> send(String method, String path, String authorization, String json) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url(path)))
				.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
				.header("Content-Type", "application/json");
		if (authorization != null) {
			request.header("Authorization", authorization);
		}
		return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}
}
