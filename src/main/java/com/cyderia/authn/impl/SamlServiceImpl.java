/*
 * Acts as the SAML service-provider side of login. It reports SSO redirect data, validates IdP
 * login responses into Sessions, handles single-logout requests and responses, emits SP metadata
 * and imports IdP metadata. Two cached fields hold state: cyopsSamlSettings (the application
 * model) and libSettings (OneLogin settings built from it), and each is lazily filled from the
 * repository's initialize(restClient). Every protocol call builds a fresh ServiceProvider from the
 * cached library settings. updateSettings replaces both caches and persists the change, and
 * setIdpMetadata parses IdP metadata with OpenSAML and routes the result through updateSettings.
 */
package com.cyderia.authn.impl;

import com.cyderia.application.exceptions.BadRequestException;
import com.cyderia.authn.controller.SamlDtoUtils;
import com.cyderia.authn.dao.SamlSettingsRepository;
import com.cyderia.authn.model.SamlIdpSettings;
import com.cyderia.authn.model.SamlSettings;
import com.cyderia.authn.model.SamlUser;
import com.cyderia.authn.service.SamlService;
import com.cyderia.authn.service.Session;
import com.cyderia.util.RestClient;
import com.onelogin.saml2.exception.SettingsException;
import com.onelogin.saml2.exception.XMLEntityException;
import com.onelogin.saml2.settings.Saml2Settings;
import com.onelogin.saml2.settings.SettingsBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.security.cert.CertificateEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.opensaml.Configuration;
import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml2.metadata.SingleLogoutService;
import org.opensaml.saml2.metadata.SingleSignOnService;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.io.UnmarshallerFactory;
import org.opensaml.xml.io.UnmarshallingException;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.parse.XMLParserException;
import org.opensaml.xml.security.credential.UsageType;
import org.opensaml.xml.signature.KeyInfo;
import org.opensaml.xml.signature.X509Certificate;
import org.opensaml.xml.signature.X509Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@Service("samlService")
public class SamlServiceImpl implements SamlService {
	private static final Logger logger = LoggerFactory.getLogger(SamlServiceImpl.class);

	/**
	 * These keys name entries in the map returned by getSamlSsoRedirectUrl.
	 */
	public static final String SAML_ENABLED = "samlEnabled";
	public static final String AUTO_REDIRECT = "autoRedirect";

	@Autowired
	private SamlSettingsRepository samlSettingsRepository;

	/**
	 * Holds the OneLogin settings. It stays null until getSaml2Settings, getSPMetadata or an
	 * enabled updateSettings fills it.
	 */
	private Saml2Settings libSettings;

	private SamlSettings cyopsSamlSettings;

	@Autowired
	RestClient restClient;

	/**
	 * Generates the URL and other parameters required by the front-end
	 */
	@Override
	public Map<String, Object> getSamlSsoRedirectUrl() {
		ServiceProvider sp = null;
		try {

			// create out map to hold the key value pairs
			Map<String, Object> map = new HashMap<>();

			// When disabled, the map holds only samlEnabled=false. When enabled, it holds
			// samlEnabled, autoRedirect and url.
			if (this.getCyopsSamlSettings().getSamlEnabled()) { // saml is enabled

				// add the required parameters to the dictionary
				map.put(SAML_ENABLED, true);
				map.put(AUTO_REDIRECT, this.getCyopsSamlSettings().getAutoRedirect());

				sp = new ServiceProvider(this.getSaml2Settings());
				// get the ssoUrl from the IDPsettings
				String redirectSsoUrl = sp.getIdpSsoTargetUrl();
				// add the redirect-url to the dictionary
				map.put("url", redirectSsoUrl);

			} else { // saml is disabled
				map.put(SAML_ENABLED, false);
			}
			return map;

		} catch (IOException e) {
			// The IOException is rethrown with its message only, while a SettingsException's
			// detail is replaced by a fixed text.
			throw new RuntimeException(e.getMessage());
		} catch (SettingsException e) {
			throw new IllegalStateException("Invalid settings");
		}

	}

	/**
	 * Validates the SAML response from the IDP and builds a session for the
	 * authenticated user
	 */

	@Override
	public Session authenticate(String samlResponse) {
		String requestUrl;
		ServiceProvider sp = null;

		// check to make sure that saml login is enabled
		if (!this.getCyopsSamlSettings().getSamlEnabled())
			throw new IllegalStateException("Saml Is not enabled");

		// Reading the field directly works because the enabled check just above has already
		// populated it through getCyopsSamlSettings.
		requestUrl = this.cyopsSamlSettings.getSpSettings().getSpAcsUrl();

		if (requestUrl == null || requestUrl.trim().isEmpty()) {
			String errorMsg = "neither saml_destination nor sp_acs_url was set";
			logger.debug(errorMsg);
			throw new IllegalStateException(errorMsg);
		}

		try {
			sp = new ServiceProvider(this.getSaml2Settings());
			// The ACS URL is passed as the URL this response is expected to have been sent to.
			sp.processSamlResponse(samlResponse, requestUrl);

			// A validation failure is thrown here and then rewrapped by the catch below.
			if (!sp.getErrors().isEmpty()) {
				// There was an error validating the samlResponse
				throw new RuntimeException(sp.getLastErrorReason());
			}

			String userId = sp.getNameId();
			String sessionId = sp.getSessionIndex();
			Map<String, List<String> > attributes = sp.getAttributes();

			return new Session(userId, sessionId, attributes);
		} catch (Exception e) {
			String errorMsg = "Processing samlservice sso response failed with error: " + e.getMessage();
			logger.debug(errorMsg);
			throw new BadRequestException(errorMsg);
		}

	}

	@Override
	public String getSamlSloRedirectUrl(String userId) {

		if (!this.getCyopsSamlSettings().getSamlEnabled()) {
			logger.debug("SAML is not enabled");
			throw new IllegalStateException("Saml Is not enabled");
		}
		logger.debug("SAML is enabled");
		ServiceProvider sp = null;
		try {
			sp = new ServiceProvider(this.getSaml2Settings());
			return sp.getIdpSloTargetUrl(userId, null);

		} catch (IOException | SettingsException | XMLEntityException e) {
			String errorMsg = "Generating samlservice slo url failed with error: " + e.getMessage();
			logger.debug(errorMsg);
			throw new IllegalStateException(errorMsg);
		}
	}

	@Override
	public void processSamlSloResponse(String samlResponse, Map<String, List<String>> parameters) {

		if (!this.getCyopsSamlSettings().getSamlEnabled())
			throw new IllegalStateException("Saml Is not enabled");

		ServiceProvider sp = null;

		try {
			// The SP's single-logout POST URL is used as the destination for the logout response.
			String requestUrl = this.cyopsSamlSettings.getSpSettings().getSpSloPostUrl();
			if (requestUrl == null || requestUrl.trim().isEmpty()) {
				String errorMsg = "neither saml_destination nor sp_acs_url was set";
				logger.debug(errorMsg);
				// This exception is caught just below and rethrown as an IllegalStateException.
				throw new RuntimeException(errorMsg);
			}
			sp = new ServiceProvider(this.getSaml2Settings());
			sp.processSLOResponse(requestUrl, samlResponse, parameters);

			// we don't have any information to send back to the client on success
			// so just return

			return;
		} catch (Exception e) {
			String errorMsg = "Processing samlservice slo response failed with error: " + e.getMessage();
			logger.debug(errorMsg);
			throw new IllegalStateException(errorMsg);
		}

	}

	@Override
	public String processSamlSloRequest(String samlRequest, Map<String, List<String>> parameters) {

		if (!this.getCyopsSamlSettings().getSamlEnabled())
			throw new IllegalStateException("Saml Is not enabled");

		// Unlike in processSamlSloResponse, this check runs outside the try, so a missing URL
		// throws directly without the prefixed message.
		String requestUrl = this.cyopsSamlSettings.getSpSettings().getSpSloPostUrl();
		if (requestUrl == null || requestUrl.trim().isEmpty()) {
			String errorMsg = "neither saml_destination nor sp_acs_url was set";
			logger.debug(errorMsg);
			throw new IllegalStateException(errorMsg);
		}

		ServiceProvider sp = null;
		try {
			sp = new ServiceProvider(this.getSaml2Settings());
			// The string that processSLORequest produces is returned unchanged to the caller.
			return sp.processSLORequest(requestUrl, samlRequest, parameters);
		} catch (Exception e) {
			String errorMsg = "Processing samlservice slo request from idp failed with error: " + e.getMessage();
			logger.debug(errorMsg);
			throw new IllegalStateException(errorMsg);
		}

	}

	/**
	 *
	 * The metadata of the service provider must be shared with the IDP, which can
	 * use it to trust this entity
	 *
	 */
	@Override
	public String getSPMetadata() {
		try {
			
			// Fills the library settings cache from the repository when empty, the same source
			// getSaml2Settings uses, but without calling checkSettings.
			if (libSettings == null){
				
				try {
					//get settings from db or create if empty
					SamlSettings samlSettings = this.samlSettingsRepository.initialize(restClient);
					//build LIB Settings
					libSettings = new SettingsBuilder().fromProperties(SamlDtoUtils.convertSamlSettingsToProperties(samlSettings)).build();
				} catch (IOException e) {
	            	throw new RuntimeException(e);
	            }
			}
			
			
			String metadata = libSettings.getSPMetadata();

			/*
			 * The metadata does not contain the single logout service information,
			 * insert it before the end of the SP SSO descriptor
			 */

			StringBuilder builder = new StringBuilder(metadata);

			// The logout element goes just before the closing SPSSODescriptor tag, making it the
			// descriptor's last child. For example, "<a/></md:SPSSODescriptor>" becomes
			// "<a/><md:SingleLogoutService .../></md:SPSSODescriptor>".
			return builder
					.insert(metadata.indexOf("</md:SPSSODescriptor>"), //
							remainingMetadata())
					.toString();
		} catch (CertificateEncodingException e) {
			String errorMsg = "Encountered CertificateEncodingException while generating SP Metadata";
			logger.debug(errorMsg);
			throw new IllegalStateException(errorMsg);
		}

	}

	@Override
	public SamlSettings getCyopsSamlSettings() {

		if (this.cyopsSamlSettings == null) {
			try {
				// If initialize throws UnknownHostException, it is rethrown unchecked with its
				// message and the field stays null, so the next call retries.
				this.cyopsSamlSettings = this.samlSettingsRepository.initialize(restClient);
			} catch (UnknownHostException e) {
				logger.error("Could not determine DNS name of the system");
				throw new RuntimeException(e.getMessage());
			}
		}
		return this.cyopsSamlSettings;
	}

	@Override
	public void updateSettings(SamlSettings samlSettings) {

		// A null private key in the incoming settings means the current key is kept. In that case
		// only, a changed ACS URL also sets refreshHostname to false.
		if (samlSettings.getSpSettings().getSpPrivateKey() == null) {
			// no private key provided, keep the current one
			SamlSettings currentSettings = this.getCyopsSamlSettings();
			samlSettings.getSpSettings().setSpPrivateKey(currentSettings.getSpSettings().getSpPrivateKey());

			if (!currentSettings.getSpSettings().getSpAcsUrl().equals(samlSettings.getSpSettings().getSpAcsUrl())) {
				samlSettings.getSpSettings().setRefreshHostname(false);
			}
		}

		// The library settings are rebuilt and validated only when SAML is enabled; when disabled,
		// libSettings keeps its previous value. Invalid settings throw here, before either cache
		// or the repository is touched.
		if (samlSettings.getSamlEnabled()) {
			Saml2Settings newLibSettings = new SettingsBuilder().fromProperties(SamlDtoUtils.convertSamlSettingsToProperties(samlSettings)).build();
			List<String> settingsErrors = newLibSettings.checkSettings();
			if (!settingsErrors.isEmpty()) {
				throw new IllegalStateException("SamlService could not be started, invalid settings provided");
			}
			this.libSettings = newLibSettings;
		}

		// The cache is updated before saving, so it already holds the new settings if the save
		// throws.
		this.cyopsSamlSettings = samlSettings;

		// sync the changes to the database
		this.samlSettingsRepository.save(samlSettings);

	}

	@Override
	public SamlUser getSamlUser(Session session, String token) {
		// The cached settings field is passed as it stands.
		return SamlDtoUtils.getSamlUserDto(session, this.cyopsSamlSettings, token);
	}

	private String remainingMetadata() {
		// Builds one SingleLogoutService element with HTTP-POST binding whose Location is the SP's
		// SLO POST URL.
		return "<md:SingleLogoutService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\"" + " Location=\""
				+ this.getCyopsSamlSettings().getSpSettings().getSpSloPostUrl() + "\"/>";
	}

	@Override
	public void setIdpMetadata(InputStream in) {

		try {
			// ESAPI keeps its own configuration (ESAPI.properties) rather than the one OpenSAML sets up
			System.getProperties().putIfAbsent("org.owasp.esapi.SecurityConfiguration", "org.owasp.esapi.reference.DefaultSecurityConfiguration");
			// OpenSAML is bootstrapped on each call to this method.
			DefaultBootstrap.bootstrap();
		} catch (ConfigurationException e) {
			throw new RuntimeException(e);
		}
		BasicParserPool parsers = new BasicParserPool();
		// Namespace awareness is needed so the md-prefixed metadata elements resolve to the types
		// the unmarshaller expects.
		parsers.setNamespaceAware(true);

		EntityDescriptor edesc;
		try {
			Document doc = parsers.parse(in);
			Element root = doc.getDocumentElement();
			UnmarshallerFactory unmarshallerFactory = Configuration.getUnmarshallerFactory();

			// The cast requires an EntityDescriptor root, so a document whose root is another
			// element type throws ClassCastException.
			edesc = (EntityDescriptor) unmarshallerFactory.getUnmarshaller(root).unmarshall(root);
		} catch (XMLParserException e) {
			throw new RuntimeException(e);
		} catch (UnmarshallingException e) {
			throw new RuntimeException(e);
		}

		String entityId = edesc.getEntityID();

		// Only a descriptor that supports the SAML 2.0 protocol is used.
		IDPSSODescriptor idpDesc = edesc.getIDPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol");
		if (idpDesc == null) {
			throw new RuntimeException("No IDP SSO descriptor found");
		}

		String loginUrl = null;
		// only check for Redirect bindings
		for (SingleSignOnService svc : idpDesc.getSingleSignOnServices()) {
			// The first HTTP-Redirect SSO endpoint wins, so an IdP offering only POST bindings is
			// rejected below.
			if (svc.getBinding().equals("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect")) {
				loginUrl = svc.getLocation();
				break;
			}
		}

		if (loginUrl == null) {
			throw new IllegalArgumentException("No acceptable Single Sign-on Service found");
		}

		String logoutUrl = null;
		// only check for Redirect bindings
		for (SingleLogoutService svc : idpDesc.getSingleLogoutServices()) {
			// The logout endpoint is chosen the same way: the first HTTP-Redirect endpoint wins.
			if (svc.getBinding().equals("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect")) {
				logoutUrl = svc.getLocation();
				break;
			}
		}

		if (logoutUrl == null) {
			throw new IllegalArgumentException("No acceptable Single Log out Service found");
		}

		String cert = null;
		for (KeyDescriptor kdesc : idpDesc.getKeyDescriptors()) {
			// Keys marked for encryption, and any descriptor without KeyInfo, are skipped.
			// UNSPECIFIED use counts as signing.
			if ((kdesc.getUse() != UsageType.SIGNING && kdesc.getUse() != UsageType.UNSPECIFIED) || kdesc.getKeyInfo() == null) {
				continue;
			}
			KeyInfo ki = kdesc.getKeyInfo();
			boolean certFound = false;
			for (X509Data x509data : ki.getX509Datas()) {
				for (X509Certificate xcert : x509data.getX509Certificates()) {
					// This takes the first certificate of the first X509Data in the first
					// qualifying key descriptor, as the metadata's encoded text.
					cert = xcert.getValue();

					certFound = true;
					break;
				}
				if (certFound) {
					break;
				}
			}
			// stop at the first signing certificate found
			if (certFound) {
				break;
			}
		}

		if (cert == null) {
			throw new IllegalArgumentException("No valid signing cert found");
		}
		// Copies the current settings, replaces only the IdP part and routes the result through
		// updateSettings, so validation, caching and persistence all apply.
		SamlSettings samlSettings = new SamlSettings(this.getCyopsSamlSettings());
		SamlIdpSettings idpSettings = new SamlIdpSettings();
		idpSettings.setIdpEntityid(entityId);
		idpSettings.setIdpSsoUrl(loginUrl);
		idpSettings.setIdpSlorequestUrl(logoutUrl);
		idpSettings.setIdpX509Cert(cert);
		samlSettings.setIdpSettings(idpSettings);

		this.updateSettings(samlSettings);

	}

	private Saml2Settings getSaml2Settings() {
		if (libSettings == null) {
			try {
				// get settings from db or create if empty
				SamlSettings samlSettings = this.samlSettingsRepository.initialize(restClient);
				// build LIB Settings
				Saml2Settings newLibSettings = new SettingsBuilder().fromProperties(SamlDtoUtils.convertSamlSettingsToProperties(samlSettings)).build();
				// checkSettings returns a list of problems, where an empty list means the settings
				// are valid. On failure, libSettings stays null, so the next call rebuilds and
				// checks again.
				List<String> settingsErrors = newLibSettings.checkSettings();
				if (!settingsErrors.isEmpty()) {
					logger.debug( "SamService could not be started, invalid settings provided");
					throw new IllegalStateException("SamService could not be started, invalid settings provided");
				}
				libSettings = newLibSettings;
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return libSettings;
	}

}
