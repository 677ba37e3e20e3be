package com.cyderia.authn.impl;

import com.onelogin.saml2.authn.AuthnRequest;
import com.onelogin.saml2.authn.SamlResponse;
import com.onelogin.saml2.exception.SettingsException;
import com.onelogin.saml2.exception.XMLEntityException;
import com.onelogin.saml2.http.HttpRequest;
import com.onelogin.saml2.logout.LogoutRequest;
import com.onelogin.saml2.logout.LogoutResponse;
import com.onelogin.saml2.settings.Saml2Settings;
import com.onelogin.saml2.util.Constants;
import com.onelogin.saml2.util.Util;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SAML service-provider operations, on java-saml-core, with the request URL and parameters
 * handed in rather than read from a servlet request.
 */
public class ServiceProvider {

	private static final List<String> REDIRECT_SIGNATURE_PARAMETERS = List.of("RelayState", "SigAlg", "Signature");

	private final Saml2Settings settings;
	private final List<String> errors = new ArrayList<>();
	private String lastErrorReason;
	private String nameId;
	private String sessionIndex;
	private Map<String, List<String>> attributes = new HashMap<>();

	public ServiceProvider(Saml2Settings settings) throws IOException, SettingsException {
		if (settings == null) {
			throw new SettingsException("No SAML settings", SettingsException.SETTINGS_INVALID);
		}
		this.settings = settings;
	}

	/**
	 * The IdP's single sign-on URL with an AuthnRequest (HTTP-Redirect binding).
	 */
	public String getIdpSsoTargetUrl() throws IOException, SettingsException {
		String samlRequest = new AuthnRequest(settings).getEncodedAuthnRequest();
		return redirectUrl(settings.getIdpSingleSignOnServiceUrl(), "SAMLRequest", samlRequest, settings.getAuthnRequestsSigned());
	}

	/**
	 * The IdP's single logout URL with a LogoutRequest for the user (HTTP-Redirect binding).
	 */
	public String getIdpSloTargetUrl(String nameId, String sessionIndex) throws IOException, SettingsException, XMLEntityException {
		String samlRequest = new LogoutRequest(settings, null, nameId, sessionIndex).getEncodedLogoutRequest();
		return redirectUrl(settings.getIdpSingleLogoutServiceUrl(), "SAMLRequest", samlRequest, settings.getLogoutRequestSigned());
	}

	/**
	 * Validates a SAMLResponse posted to requestUrl; on success its name id, session index and
	 * attributes are kept, else the errors.
	 */
	public void processSamlResponse(String samlResponse, String requestUrl) throws Exception {
		SamlResponse response = new SamlResponse(settings, new HttpRequest(requestUrl).addParameter("SAMLResponse", samlResponse));
		if (!response.isValid()) {
			errors.add("invalid_response");
			lastErrorReason = response.getError();
			return;
		}
		nameId = response.getNameId();
		sessionIndex = response.getSessionIndex();
		attributes = response.getAttributes();
	}

	/**
	 * Validates the IdP's LogoutResponse to our LogoutRequest; a signature of the HTTP-Redirect binding
	 * comes in the request's parameters.
	 */
	public void processSLOResponse(String requestUrl, String samlResponse, Map<String, List<String>> parameters) throws Exception {
		LogoutResponse response = new LogoutResponse(settings, httpRequest(requestUrl, "SAMLResponse", samlResponse, parameters));
		if (!response.isValid()) {
			errors.add("invalid_logout_response");
			lastErrorReason = response.getError();
			throw new IllegalArgumentException(lastErrorReason);
		}
		if (!Constants.STATUS_SUCCESS.equals(response.getStatus())) {
			errors.add("logout_not_success");
			lastErrorReason = "Logout response status: " + response.getStatus();
			throw new IllegalStateException(lastErrorReason);
		}
	}

	/**
	 * Validates an IdP-initiated LogoutRequest and answers the IdP's URL with our LogoutResponse; a
	 * signature of the HTTP-Redirect binding comes in the request's parameters.
	 */
	public String processSLORequest(String requestUrl, String samlRequest, Map<String, List<String>> parameters) throws Exception {
		LogoutRequest request = new LogoutRequest(settings, httpRequest(requestUrl, "SAMLRequest", samlRequest, parameters));
		if (!request.isValid()) {
			errors.add("invalid_logout_request");
			lastErrorReason = request.getError();
			throw new IllegalArgumentException(lastErrorReason);
		}
		LogoutResponse response = new LogoutResponse(settings, (HttpRequest) null);
		response.build(request.getId());
		URL responseUrl = settings.getIdpSingleLogoutServiceResponseUrl() != null
				? settings.getIdpSingleLogoutServiceResponseUrl() : settings.getIdpSingleLogoutServiceUrl();
		return redirectUrl(responseUrl, "SAMLResponse", response.getEncodedLogoutResponse(), settings.getLogoutResponseSigned());
	}

	private static HttpRequest httpRequest(String requestUrl, String name, String message, Map<String, List<String>> parameters) {
		HttpRequest request = new HttpRequest(requestUrl).addParameter(name, message);
		for (String parameter : REDIRECT_SIGNATURE_PARAMETERS) {
			if (parameters.containsKey(parameter)) {
				request = request.addParameter(parameter, parameters.get(parameter).get(0));
			}
		}
		return request;
	}

	private String redirectUrl(URL target, String name, String message, boolean signed) throws SettingsException {
		if (target == null) {
			throw new SettingsException("The IdP URL is not set", SettingsException.SETTINGS_INVALID);
		}
		String query = name + "=" + Util.urlEncoder(message);
		if (signed) {
			String signatureAlgorithm = settings.getSignatureAlgorithm();
			query += "&SigAlg=" + Util.urlEncoder(signatureAlgorithm);
			try {
				byte[] signature = Util.sign(query, settings.getSPkey(), signatureAlgorithm);
				query += "&Signature=" + Util.urlEncoder(Util.base64encoder(signature));
			} catch (GeneralSecurityException e) {
				throw new SettingsException("Signing failed: " + e.getMessage(), SettingsException.PRIVATE_KEY_NOT_FOUND);
			}
		}
		String url = target.toString();
		return url + (url.contains("?") ? "&" : "?") + query;
	}

	public List<String> getErrors() {
		return errors;
	}

	public String getLastErrorReason() {
		return lastErrorReason;
	}

	public String getNameId() {
		return nameId;
	}

	public String getSessionIndex() {
		return sessionIndex;
	}

	public Map<String, List<String>> getAttributes() {
		return attributes;
	}
}
