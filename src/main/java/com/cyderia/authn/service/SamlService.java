package com.cyderia.authn.service;

import com.cyderia.authn.model.SamlSettings;
import com.cyderia.authn.model.SamlUser;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface SamlService {

    /**
     * Get IDP login url with SAMLRequest
     * @return
     */
	public Map<String, Object> getSamlSsoRedirectUrl();
    
    
    /**
     * For processing SSO response, create session and user on successful C2O auth, etc
     * @param samlresponse
     */
    public Session authenticate(String samlresponse);
    
    /**
     * Get IDP logout URL
     * @return
     */
    public String getSamlSloRedirectUrl(String id);
    
    /**
     * Process SAML SLO responses from IDP
     * @param samlresponse
     * @param parameters the request's parameters, with the signature of the HTTP-Redirect binding
     */
    public void processSamlSloResponse(String samlresponse, Map<String, List<String>> parameters);    
    
    /**
     * Process SAML SLO requests of SP-initiated logoutfrom IDP
     * @param samlRequest
     * @param parameters the request's parameters, with the signature of the HTTP-Redirect binding
     */    
    public String processSamlSloRequest(String samlRequest, Map<String, List<String>> parameters); 
    /**
     * For SP to provide public metadata XML to IdP (enabling IdP to process signed SAML data)
     * @return
     */
    public String getSPMetadata();
    
    public SamlSettings getCyopsSamlSettings();
    
    public void updateSettings(SamlSettings settings);
    
    public SamlUser getSamlUser(Session session, String token);

	void setIdpMetadata(InputStream in);	  
}
