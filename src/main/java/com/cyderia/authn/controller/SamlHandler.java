/*
 * Exposes the /saml endpoints and forwards each to SamlServiceImpl, with JwtServiceImpl issuing
 * and checking tokens. Login takes two steps: GET /login returns the IdP redirect URL, and the
 * IdP's POST back to /login is validated into a Session whose user ID gets a new JWT. Logout
 * answers with a JSON "url" that is either an IdP redirect or empty. Configuration writes are
 * followed by a request to restart the other cluster nodes.
 */
package com.cyderia.authn.controller;

import com.cyderia.authn.impl.JwtServiceImpl;
import com.cyderia.authn.impl.SamlServiceImpl;
import com.cyderia.authn.model.SamlSettings;
import com.cyderia.authn.model.SamlUser;
import com.cyderia.authn.service.Session;
import com.cyderia.util.RestClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping(value = "/saml")
public class SamlHandler {
    private static final Logger logger = LoggerFactory.getLogger(SamlHandler.class);

    @Autowired
    private SamlServiceImpl samlService;

    @Autowired
    private JwtServiceImpl jwtService;

    @Autowired
    private RestClient restClient;

    @RequestMapping(method = RequestMethod.GET, value = "/login", produces = "application/json")
    public ResponseEntity<Map<String, Object>> getSamlSsoRedirectUrl() {
        // The map the service produces is returned unchanged with status 200.
        return new ResponseEntity(samlService.getSamlSsoRedirectUrl(), HttpStatus.OK);
    }

    @RequestMapping(method = RequestMethod.POST, value = "/login", produces = "application/json", consumes = "application/x-www-form-urlencoded")
    public SamlUser authenticate(@RequestParam("SAMLResponse") String samlResponse, @RequestParam(value = "RelayState", required = false) String relayState) {
        
        // Order matters here: authentication yields the Session whose user ID the token is issued
        // for, and getSamlUser needs both. RelayState is accepted but not used.
        Session session = samlService.authenticate(samlResponse);
        String jwtToken = jwtService.generateToken(session.getUserId());
        return samlService.getSamlUser(session, jwtToken);
    }

    @RequestMapping(method = RequestMethod.POST, value = "/logout", produces = "application/json")
    public Map<String, String> processLogout(@RequestHeader(value = "forwarded-authorization", required = false) String authHeader,
                                             @RequestParam(value = "SAMLRequest", required = false) String samlRequest,
                                             @RequestParam(value = "SAMLResponse", required = false) String samlResponse,
                                             @RequestParam MultiValueMap<String, String> parameters) {
        Map<String, String> map = new HashMap<>();
        // The cases are tried in order: an IdP-sent SAMLRequest, then an IdP SAMLResponse. Only
        // when neither is present does the SP-initiated logout run, using the caller's bearer
        // token. The full parameter map is passed along with the SAML message.
        if (samlRequest != null) {
            String url = samlService.processSamlSloRequest(samlRequest, parameters);
            map.put("url", url);
            return map;
        }
        if (samlResponse != null) {
            samlService.processSamlSloResponse(samlResponse, parameters);
            // An empty url tells the caller there is nothing further to redirect to after
            // processing the response.
            map.put("url", "");
            return map;
        }
        // verifyAuthHeader runs before the prefix is cut off. The substring call assumes the
        // header starts with "Bearer " and drops those 7 characters.
        jwtService.verifyAuthHeader(authHeader);
        String token = authHeader.substring("Bearer ".length());
        // Only a token whose "type" claim is present and equals "saml" triggers an IdP logout
        // redirect for the token's userId. Any other token falls through to an empty url.
        if (!jwtService.decodeToken(token).getClaim("type").isNull() && "saml".equals(jwtService.decodeToken(token).getClaim("type").asString())) {
            String userId = jwtService.decodeToken(token).getClaim("userId").asString();
            String redirectSloUrl = samlService.getSamlSloRedirectUrl(userId);
            map.put("url", redirectSloUrl);
            return map;
        } else {
            logger.debug("JWT token is not SAML token");
        }
        map.put("url", "");
        return map;
    }

    @RequestMapping(method = RequestMethod.GET, value = "/metadata")
    public Map<String, String> getSpMetadata() {
        String metadata = samlService.getSPMetadata();
        Map<String, String> map = new HashMap<>();
        map.put("spMetadata", metadata);
        return map;
    }

    @RequestMapping(method = RequestMethod.POST, value = "/metadata")
    public void setIdpMetadata(@RequestParam("file") MultipartFile file) {
        try {
            // An IOException from reading the upload is rethrown unchecked, so the request fails
            // instead of returning normally.
            samlService.setIdpMetadata(file.getInputStream());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @RequestMapping(method = RequestMethod.GET, value = "/config", produces = "application/json")
    public SamlSettings getSamlSettings() {
        SamlSettings samlSettings = samlService.getCyopsSamlSettings();
        SamlSettings samlSettingsResponse = new SamlSettings(samlSettings);
        // The SP private key is nulled on the response object so it is not sent to callers;
        // getSpSettings must return non-null here.
        samlSettingsResponse.getSpSettings().setSpPrivateKey(null);
        return samlSettingsResponse;
    }

    @RequestMapping(method = RequestMethod.POST, value = "/config", consumes = "application/json", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public void setSamlSettings(@RequestBody SamlSettings samlSettings) {
        // The restart request runs only after updateSettings returns. An exception from the update
        // skips both the restart and the success log.
        samlService.updateSettings(samlSettings);
        restClient.restartTomcatOnOtherClusterNodes();
        logger.info("SAML settings saved successfully!!");
    }
}
