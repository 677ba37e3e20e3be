/*
 * Builds the gateway's shared Spring infrastructure from a properties file and injected config
 * objects: JWT key paths, two HMAC key pairs read from disk, a PostgreSQL DataSource, a
 * MongoTemplate, a pooled HTTPS RestTemplate, and the RabbitMQ connection, queues, exchanges and
 * bindings. Most names and keys come from Environment lookups that fall back to a hard-coded
 * default only when the property is absent (null). Each binding method joins a queue bean to an
 * exchange bean with a routing key. It also registers AuthInterceptor on the MVC chain.
 */
package com.cyderia.application;

import com.cyderia.application.config.HmacConfig;
import com.cyderia.application.config.PostgresConfig;
import com.cyderia.application.config.RabbitMQConfig;
import com.cyderia.auditlog.util.Util;
import com.cyderia.authn.util.JwtSettings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.sql.DataSource;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.io.HttpClientConnectionManager;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.apache.hc.core5.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.annotation.EnableRabbit;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.SimpleMongoClientDatabaseFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.retry.annotation.EnableRetry;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * The properties file path is taken from the gateway.properties property when set, otherwise the
 * default path; because of the file: prefix and default settings, a missing file stops context
 * startup. Repositories and entities are picked up from any com.cyderia subpackage named dao or
 * model.
 */
@Configuration
@PropertySource("file:${gateway.properties:/opt/cyops/configs/cyops-gateway/gateway.properties}")
@EnableCaching
@EnableJpaRepositories("com.cyderia.*.dao")
@EntityScan("com.cyderia.*.model")
@EnableRabbit
@EnableAsync
@EnableScheduling
@EnableRetry
public class AppConfig implements WebMvcConfigurer {

	Logger logger = LoggerFactory.getLogger(this.getClass());

	@Autowired
	private Environment env;

	@Autowired
	private PostgresConfig postgresConfig;
	@Autowired
	private RabbitMQConfig rabbitMQConfig;

	@Lazy
	@Autowired
	AuthInterceptor authInterceptor;

	@Bean
	public JwtSettings jwtSettings() {
		// Both paths are passed on as-is, so an absent property reaches JwtSettings as null.
		final String privateKeyPath = env.getProperty("jwt_private_key_path");
		final String publicKeyPath = env.getProperty("jwt_public_key_path");
		return new JwtSettings(privateKeyPath, publicKeyPath);
	}

	@Bean(name = "appliance-hmac-config")
	public HmacConfig applianceHmacConfig() throws IOException {
		// The whole file is read and decoded with the platform default charset, then trimmed so a
		// trailing newline is not part of the key; an unreadable or missing file throws
		// IOException and aborts bean creation.
		String appliancePrivateKey = new String(
				Files.readAllBytes(Paths.get(env.getProperty("cyops.hmac.privatekey") == null
						? "/etc/cyops/APPLIANCE_PRIVATE_KEY"
						: env.getProperty("cyops.hmac.privatekey"))));
		String appliancePublicKey = new String(Files.readAllBytes(Paths.get(env.getProperty("cyops.hmac.publickey") == null
				? "/etc/cyops/APPLIANCE_PUBLIC_KEY"
				: env.getProperty("cyops.hmac.publickey"))));
		return new HmacConfig(appliancePrivateKey.trim(), appliancePublicKey.trim());
	}

	/**
	 * A second HmacConfig bean exists beside the appliance one, so any injection point for
	 * HmacConfig has to pick one by its bean name.
	 */
	@Bean(name = "app-hmac-config")
	public HmacConfig appHmacConfig() throws IOException {
		String appPrivateKey = new String(Files.readAllBytes(Paths.get(
				env.getProperty("cyops.hmac.app.privatekey") == null ? "/opt/cyops/configs/cyops-gateway/keys/gatewayprivate.key"
						: env.getProperty("cyops.hmac.app.privatekey"))));
		String appPublicKey = new String(Files.readAllBytes(Paths.get(
				env.getProperty("cyops.hmac.app.publickey") == null ? "/opt/cyops/configs/cyops-gateway/keys/gatewaypublic.key"
						: env.getProperty("cyops.hmac.app.publickey"))));
		return new HmacConfig(appPrivateKey.trim(), appPublicKey.trim());
	}

	@Bean
	public DataSource dataSource() throws ClassNotFoundException {
		// DriverManagerDataSource opens a new physical connection on every getConnection call;
		// there is no pooling here.
		DriverManagerDataSource dataSource = new DriverManagerDataSource();
		final String url = "jdbc:postgresql://" + postgresConfig.getPg_host() + ":" + postgresConfig.getPg_port() + "/gateway";
		final String password = Util.decryptPassword(postgresConfig.getPg_password());
		// Fails with ClassNotFoundException, which this method declares, when the PostgreSQL
		// driver is not on the classpath.
		Class.forName("org.postgresql.Driver");
		dataSource.setUrl(url);
		dataSource.setUsername(postgresConfig.getPg_user());
		dataSource.setPassword(password);
		return dataSource;
	}

	@Bean
	public MongoTemplate mongoTemplate() {
		// GlobalApplication excludes Mongo auto-configuration, so this bean is the only Mongo
		// setup and needs mongodb_uri to be set.
		return new MongoTemplate(new SimpleMongoClientDatabaseFactory(env.getProperty("mongodb_uri")));
	}

	@Bean
	public RestTemplate restTemplate() throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
		    // Uses the JVM's default trust material to verify server certificates.
		    SSLContext sslcontext = SSLContexts.createDefault();

		    SSLConnectionSocketFactory sslSocketFactory = SSLConnectionSocketFactoryBuilder.create()
		        .setSslContext(sslcontext)
		        .build();

		    HttpClientConnectionManager cm = PoolingHttpClientConnectionManagerBuilder.create()
		        .setSSLSocketFactory(sslSocketFactory)
		        .build();

		    // evictExpiredConnections makes the client run a background task that closes pooled
		    // connections once they expire.
		    CloseableHttpClient httpClient = HttpClients.custom()
		        .setConnectionManager(cm)
		        .evictExpiredConnections()
		        .build();

		    final HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();		 		
		    requestFactory.setHttpClient(httpClient);
		    // Value is in milliseconds, default 30000 (30 s); a non-numeric property throws
		    // NumberFormatException at startup. Only the connect timeout is set on this factory.
		    requestFactory.setConnectTimeout(env.getProperty("restConnectTimeout") == null ? 30000 : Integer.valueOf(env.getProperty("restConnectTimeout")));
		    return new RestTemplate(requestFactory);
	}

	/**
	 * Queue(String) declares a durable, non-exclusive queue that is not auto-deleted.
	 */
	@Bean
	public Queue recordLogQueue() {
		return new Queue("cyops.gateway.crudhub.data");
	}

	@Bean
	public Queue dasQueue() {
		return new Queue("cyops.gateway.das.event");
	}
	
	@Bean
	public Queue postmanQueue() {
		return new Queue("cyops.gateway.postman.event");
	}
	
	@Bean
	public Queue sealabQueue() {
		return new Queue("cyops.gateway.sealab.event");
	}
	
	@Bean
	public Queue sdkQueue() {
		return new Queue("cyops.gateway.sdk.event");
	}
	
	@Bean
	public Queue agentQueue() {
		return new Queue("cyops.gateway.agent.event");
	}
	
	public Queue commonQueue() {
		return new Queue("fsr.gateway.common.event");
	}
	
	@Bean
	public Queue archivalQueue() {
		return new Queue("fsr.gateway.archival.event");
	}

	/**
	 * Each exchange is durable (true) and not auto-deleted (false); only the name is configurable.
	 */
	@Bean
	public TopicExchange crudhubExchange() {
		final String exchangeName = env.getProperty("cyops.rabbitmq.exchange") == null ? "cyops.crudhub.datanotify": env.getProperty("cyops.rabbitmq.exchange");
		return new TopicExchange(exchangeName, true, false);
	}
	
	@Bean
	public DirectExchange dasExchange() {
		final String exchangeName = env.getProperty("cyops.das.exchange") == null ? "exchange.cyops.das" : env.getProperty("cyops.das.exchange");
		return new DirectExchange(exchangeName, true, false);
	}
	
	@Bean
	public DirectExchange postmanExchange() {
		final String exchangeName = env.getProperty("cyops.postman.exchange")== null ? "texchange.cyops.postman": env.getProperty("cyops.postman.exchange");
		return new DirectExchange(exchangeName, true, false);
	}
	
	@Bean
	public TopicExchange sealabExchange() {
		final String exchangeName = env.getProperty("cyops.sealab.exchange.name")== null ? "texchange.cyops.sealab": env.getProperty("cyops.sealab.exchange.name");
		return new TopicExchange(exchangeName, true, false);
	}
	
	@Bean
	public TopicExchange sdkExchange() {
		final String exchangeName = env.getProperty("cyops.sdk.exchange.name")== null ? "texchange.cyops.sdk": env.getProperty("cyops.sdk.exchange.name");
		return new TopicExchange(exchangeName, true, false);
	}
		
	@Bean
	public TopicExchange agentExchange() {
		final String exchangeName = env.getProperty("cyops.agent.exchange.name")== null ? "texchange.cyops.agent": env.getProperty("cyops.agent.exchange.name");
		return new TopicExchange(exchangeName, true, false);
	}
	
	public TopicExchange commonExchange() {
		final String exchangeName = env.getProperty("fsr.common.exchange.name")== null ? "texchange.fsr.common": env.getProperty("fsr.common.exchange.name");
		return new TopicExchange(exchangeName, true, false);
	}
	
	@Bean
	public TopicExchange archivalExchange() {
		final String exchangeName = env.getProperty("fsr.archival.exchange.name")== null ? "texchange.fsr.archival": env.getProperty("fsr.archival.exchange.name");
		return new TopicExchange(exchangeName, true, false);
	}
	
	@Bean
	public Binding crudhubExchangeBinding() {
		final String key = env.getProperty("cyops.rabbitmq.key") == null ? "cyops.crudhub.datanotify": env.getProperty("cyops.rabbitmq.key");
		return BindingBuilder.bind(recordLogQueue()).to(crudhubExchange()).with(key);
	}

	/**
	 * On a direct exchange the binding key must equal the publisher's routing key exactly, whereas
	 * topic exchanges such as crudhub accept wildcard patterns.
	 */
	@Bean
	public Binding dasEventBinding() {
		final String key = env.getProperty("cyops.das.exchange.key") == null ? "key.das.event" : env.getProperty("cyops.das.exchange.key") ;
		return BindingBuilder.bind(dasQueue()).to(dasExchange()).with(key);
	}
	
	@Bean
	public Binding postmanExchangeBinding() {
		final String key = env.getProperty("cyops.postman.exchange.key") == null ? "route.postman.audit" : env.getProperty("cyops.postman.exchange.key") ;
		return BindingBuilder.bind(postmanQueue()).to(postmanExchange()).with(key);
	}
	
	@Bean
	public Binding sealabExchangeBinding() {
		final String key = env.getProperty("cyops.sealab.exchange.key") == null ? "key.sealab.audit" : env.getProperty("cyops.sealab.exchange.key") ;
		return BindingBuilder.bind(sealabQueue()).to(sealabExchange()).with(key);
	}
	
	@Bean
	public Binding sdkExchangeBinding() {
		final String key = env.getProperty("cyops.sdk.exchange.key") == null ? "key.sdk.audit" : env.getProperty("cyops.sdk.exchange.key") ;
		return BindingBuilder.bind(sdkQueue()).to(sdkExchange()).with(key);
	}
	
	@Bean
	public Binding agentExchangeBinding() {
		final String key = env.getProperty("cyops.agent.exchange.key") == null ? "key.agent.audit" : env.getProperty("cyops.agent.exchange.key") ;
		return BindingBuilder.bind(agentQueue()).to(agentExchange()).with(key);
	}
	
	public Binding commonExchangeBinding() {
		final String key = env.getProperty("fsr.common.exchange.key") == null ? "key.common.audit" : env.getProperty("fsr.common.exchange.key") ;
		return BindingBuilder.bind(commonQueue()).to(commonExchange()).with(key);
	}
	
	@Bean
	public Binding archivalExchangeBinding() {
		final String key = env.getProperty("fsr.archival.exchange.key") == null ? "key.archival.audit" : env.getProperty("fsr.archival.exchange.key") ;
		return BindingBuilder.bind(archivalQueue()).to(archivalExchange()).with(key);
	}

	@Bean
	public MessageConverter jsonMessageConverter() {
		// Makes Spring AMQP serialize and read message bodies as JSON via Jackson.
		return new Jackson2JsonMessageConverter();
	}

	@Bean
	public ConnectionFactory connectionFactory() {

		// Host, port, credentials and virtual host all come from RabbitMQConfig.
		final CachingConnectionFactory connectionFactory = new CachingConnectionFactory();
		connectionFactory.setHost(rabbitMQConfig.getHost());
		connectionFactory.setPort(rabbitMQConfig.getPort());
		connectionFactory.setUsername(rabbitMQConfig.getUser());
		connectionFactory.setPassword(rabbitMQConfig.getPassword());
		connectionFactory.setVirtualHost(rabbitMQConfig.getVhost());
		// The property is in megabytes: 10 gives 10 * 1048576 = 10485760 bytes, and the default
		// 67108864 is 64 MB. The product is computed in int, so values must stay at 2047 or below
		// to avoid overflow.
		int maxInboundMessageBodySize = env.getProperty("max_inbound_message_body_size") == null ? 67108864: (1048576 * Integer.valueOf(env.getProperty("max_inbound_message_body_size")));
		connectionFactory.getRabbitConnectionFactory().setMaxInboundMessageBodySize(maxInboundMessageBodySize);
		return connectionFactory;
	}

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		// Every request path goes through the interceptor except the SAML login and logout
		// endpoints.
		registry.addInterceptor(authInterceptor).addPathPatterns("/**")
		.excludePathPatterns("/saml/login", "/saml/logout");
	}
}
