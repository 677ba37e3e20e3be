/*
 * Turns stored SAML settings into a flat Properties map for the SAML library, and builds the
 * SamlUser returned after login. convertSamlSettingsToProperties is the public entry point. It
 * writes the top-level flags, then merges the SP, IdP and security sections, each converted by a
 * private helper. Every value goes through setProperty, so a null value leaves its key absent.
 * getSamlUserDto reads a Session's attributes through the user settings' attribute mapping and
 * fills in placeholders for name and email when they are missing. It passes the role attribute
 * values to resolveRoles and resolveTeams, which share the same fallback-to-defaults rules.
 */
package com.cyderia.authn.controller;

import com.cyderia.authn.model.SamlIdpSettings;
import com.cyderia.authn.model.SamlSecuritySettings;
import com.cyderia.authn.model.SamlSettings;
import com.cyderia.authn.model.SamlSpSettings;
import com.cyderia.authn.model.SamlUser;
import com.cyderia.authn.model.SamlUserSettings;
import com.cyderia.authn.service.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SamlDtoUtils {
    private static final Logger logger = LoggerFactory.getLogger(SamlDtoUtils.class);

    /**
     * Maps SP settings onto library keys, plus two keys without the "onelogin.saml2" prefix:
     * spPublicKey and spSloPostUrl. A null getter value produces no entry. Reassigning the return
     * value changes nothing, because setProperty returns the same object. Only the redirect SLO
     * URL goes into the library's single logout key; the POST URL is kept under its own key.
     */
    private static Properties convertSamlSpSettingsToProperties(SamlSpSettings samlSpSettings) {
        Properties samlSpSettingsAsProperties = new Properties();
        String spEntityId = samlSpSettings.getSpEntityid();
        String spAcsUrl = samlSpSettings.getSpAcsUrl();
        String spX509Cert = samlSpSettings.getSpX509Cert();
        String spSloPostUrl = samlSpSettings.getSpSloPostUrl();
        String spSloRedirectUrl = samlSpSettings.getSpSloRedirectUrl();
        String spPublicKey = samlSpSettings.getSpPublicKey();
        String spPrivateKey = samlSpSettings.getSpPrivateKey();

        samlSpSettingsAsProperties = setProperty(samlSpSettingsAsProperties, "onelogin.saml2.sp.entityid", spEntityId);
        samlSpSettingsAsProperties = setProperty(samlSpSettingsAsProperties, "onelogin.saml2.sp.assertion_consumer_service.url", spAcsUrl);
        samlSpSettingsAsProperties = setProperty(samlSpSettingsAsProperties, "onelogin.saml2.sp.x509cert", spX509Cert);
        samlSpSettingsAsProperties = setProperty(samlSpSettingsAsProperties, "onelogin.saml2.sp.single_logout_service.url", spSloRedirectUrl);
        samlSpSettingsAsProperties = setProperty(samlSpSettingsAsProperties, "onelogin.saml2.sp.privatekey", spPrivateKey);
        samlSpSettingsAsProperties = setProperty(samlSpSettingsAsProperties, "spPublicKey", spPublicKey);
        samlSpSettingsAsProperties = setProperty(samlSpSettingsAsProperties, "spSloPostUrl", spSloPostUrl);
        return samlSpSettingsAsProperties;
    }

    /**
     * Maps IdP settings onto the "onelogin.saml2.idp" keys, skipping null values in the same way.
     */
    private static Properties convertSamlIdpSettingsToProperties(SamlIdpSettings samlIdpSettings) {
        Properties samlIdpSettingsAsProperties = new Properties();
        String idpEntityId = samlIdpSettings.getIdpEntityid();
        String idpSsoUrl = samlIdpSettings.getIdpSsoUrl();
        String idpX509Cert = samlIdpSettings.getIdpX509Cert();
        String idpCertFingerprint = samlIdpSettings.getIdpCertFingerprint();
        String idpCertFingerprintAlgo = samlIdpSettings.getIdpCertFingerprintAlgo();
        String idpSloRequestUrl = samlIdpSettings.getIdpSlorequestUrl();

        samlIdpSettingsAsProperties = setProperty(samlIdpSettingsAsProperties, "onelogin.saml2.idp.entityid", idpEntityId);
        samlIdpSettingsAsProperties = setProperty(samlIdpSettingsAsProperties, "onelogin.saml2.idp.single_sign_on_service.url", idpSsoUrl);
        samlIdpSettingsAsProperties = setProperty(samlIdpSettingsAsProperties, "onelogin.saml2.idp.x509cert", idpX509Cert);
        samlIdpSettingsAsProperties = setProperty(samlIdpSettingsAsProperties, "onelogin.saml2.idp.certfingerprint", idpCertFingerprint);
        // Writing "sha256" first makes it the default. The next line overwrites it only when a
        // fingerprint algorithm is configured, so a null algorithm leaves "sha256" in place.
        samlIdpSettingsAsProperties = setProperty(samlIdpSettingsAsProperties, "onelogin.saml2.idp.certfingerprint_algorithm", "sha256");
        samlIdpSettingsAsProperties = setProperty(samlIdpSettingsAsProperties, "onelogin.saml2.idp.certfingerprint_algorithm", idpCertFingerprintAlgo);
        samlIdpSettingsAsProperties = setProperty(samlIdpSettingsAsProperties, "onelogin.saml2.idp.single_logout_service.url", idpSloRequestUrl);
        return samlIdpSettingsAsProperties;
    }

    /**
     * Converts each nullable Boolean security flag to "true" or "false" through
     * getStringFromBoolean. A null flag yields null, so no key is written for it.
     */
    private static Properties convertSamlSecuritySettingsToProperties(SamlSecuritySettings samlSecuritySettings) {
        Properties samlSecuritySettingsAsProperties = new Properties();
        Boolean authnrequestSigned = samlSecuritySettings.getAuthnrequestSigned();
        Boolean logoutrequestSigned = samlSecuritySettings.getLogoutrequestSigned();
        Boolean logoutresponseSigned = samlSecuritySettings.getLogoutresponseSigned();
        Boolean wantMessagesSigned = samlSecuritySettings.getWantMessagesSigned();
        Boolean wantAssertionsSigned = samlSecuritySettings.getWantAssertionsSigned();
        Boolean wantAssertionsEncrypted = samlSecuritySettings.getWantAssertionsEncrypted();
        Boolean wantNameid = samlSecuritySettings.getWantNameid();
        Boolean wantNameidEncrypted = samlSecuritySettings.getWantNameidEncrypted();
        Boolean signMetadata = samlSecuritySettings.getSignMetadata();

        samlSecuritySettingsAsProperties = setProperty(samlSecuritySettingsAsProperties, "onelogin.saml2.security.authnrequest_signed", getStringFromBoolean(authnrequestSigned));
        samlSecuritySettingsAsProperties = setProperty(samlSecuritySettingsAsProperties, "onelogin.saml2.security.logoutrequest_signed", getStringFromBoolean(logoutrequestSigned));
        samlSecuritySettingsAsProperties = setProperty(samlSecuritySettingsAsProperties, "onelogin.saml2.security.logoutresponse_signed", getStringFromBoolean(logoutresponseSigned));
        samlSecuritySettingsAsProperties = setProperty(samlSecuritySettingsAsProperties, "onelogin.saml2.security.want_messages_signed", getStringFromBoolean(wantMessagesSigned));
        samlSecuritySettingsAsProperties = setProperty(samlSecuritySettingsAsProperties, "onelogin.saml2.security.want_assertions_signed", getStringFromBoolean(wantAssertionsSigned));
        samlSecuritySettingsAsProperties = setProperty(samlSecuritySettingsAsProperties, "onelogin.saml2.security.want_assertions_encrypted", getStringFromBoolean(wantAssertionsEncrypted));
        samlSecuritySettingsAsProperties = setProperty(samlSecuritySettingsAsProperties, "onelogin.saml2.security.want_nameid", getStringFromBoolean(wantNameid));
        samlSecuritySettingsAsProperties = setProperty(samlSecuritySettingsAsProperties, "onelogin.saml2.security.want_nameid_encrypted", getStringFromBoolean(wantNameidEncrypted));
        samlSecuritySettingsAsProperties = setProperty(samlSecuritySettingsAsProperties, "onelogin.saml2.security.sign_metadata", getStringFromBoolean(signMetadata));
        // The signature algorithm is not configurable: every result carries this fixed RSA-SHA256
        // identifier, whatever the stored settings hold.
        samlSecuritySettingsAsProperties = setProperty(samlSecuritySettingsAsProperties, "onelogin.saml2.security.signature_algorithm", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
        return samlSecuritySettingsAsProperties;
    }

    /**
     * Writes samlEnabled, debug and strict first, then merges each section that is present. The
     * sections' key sets overlap neither each other nor the top-level keys, so the putAll order
     * changes nothing. A null section is skipped entirely; for example, settings with only SP data
     * yield no IdP or security keys. samlSettings itself must be non-null.
     */
    public static Properties convertSamlSettingsToProperties(SamlSettings samlSettings) {
        Properties samlSettingsAsProperties = new Properties();
        Boolean samlEnabled = samlSettings.getSamlEnabled();
        Boolean samlDebug = samlSettings.getSamlDebug();
        Boolean samlStrict = samlSettings.getSamlStrict();
        samlSettingsAsProperties = setProperty(samlSettingsAsProperties, "samlEnabled", getStringFromBoolean(samlEnabled));
        samlSettingsAsProperties = setProperty(samlSettingsAsProperties, "onelogin.saml2.debug", getStringFromBoolean(samlDebug));
        samlSettingsAsProperties = setProperty(samlSettingsAsProperties, "onelogin.saml2.strict", getStringFromBoolean(samlStrict));
        if (samlSettings.getSpSettings() != null) {
            samlSettingsAsProperties.putAll(convertSamlSpSettingsToProperties(samlSettings.getSpSettings()));
        }
        if (samlSettings.getIdpSettings() != null) {
            samlSettingsAsProperties.putAll(convertSamlIdpSettingsToProperties(samlSettings.getIdpSettings()));
        }
        if (samlSettings.getSecuritySettings() != null) {
            samlSettingsAsProperties.putAll(convertSamlSecuritySettingsToProperties(samlSettings.getSecuritySettings()));
        }
        return samlSettingsAsProperties;
    }

    /**
     * Returns "true" or "false" for a non-null value and null otherwise, which setProperty then
     * treats as "omit this key".
     */
    private static String getStringFromBoolean(Boolean booleanPropValue) {
        if (booleanPropValue != null)
            return Boolean.toString(booleanPropValue);
        return null;
    }

    /**
     * Mutates and returns the given Properties; the return value only lets callers chain by
     * reassignment. Properties.setProperty throws on a null value, so this check is what lets
     * absent settings be skipped instead of failing.
     */
    private static Properties setProperty(Properties properties, String key, String value) {
        if (value != null)
            properties.setProperty(key, value);
        return properties;
    }

    /**
     * Builds the user payload from an authenticated session. The IDs and the JWT are copied as
     * given, and the three user-setting flags default to false when unset. userSettings and the
     * session's attribute map are dereferenced without checks, so both must be non-null.
     */
    public static SamlUser getSamlUserDto(Session session, SamlSettings samlSettings, String jwtToken) {
        SamlUser samlUser = new SamlUser();
        SamlUserSettings userSettings = samlSettings.getUserSettings();
        samlUser.setUserId(session.getUserId());
        samlUser.setSessionId(session.getSessionId());
        samlUser.setJwtToken(jwtToken);
        samlUser.setOverrideRbac(userSettings.getOverrideRbac() == null ? false : userSettings.getOverrideRbac());
        samlUser.setPreProvisioned(userSettings.getPreProvisionUsers() == null ? false : userSettings.getPreProvisionUsers());
        samlUser.setOverrideUserAttribute(userSettings.getOverrideUserAttribute() == null ? false : userSettings.getOverrideUserAttribute());
        Map<String, List<String>> attributesReceived = session.getAttributes();
        Map<String,String> attributeMapping = userSettings.getAttributeMappings();

        // These placeholders make sure all three keys exist in the result, even when the IdP sends
        // nothing that maps to them.
        Map<String, String> attributes = new HashMap<>();
        attributes.put("firstName", "");
        attributes.put("lastName", "");
        attributes.put("email", "change@me.com");
        logger.debug("Attributes received are: "+attributesReceived.keySet().toString());
        // attributeMapping goes from the local attribute name to the SAML attribute name, and only
        // the first value of a multi-valued SAML attribute is kept. "roles" is skipped here
        // because its values are resolved separately below. Example: mapping {email: "mail"} with
        // a received "mail" list replaces the placeholder email with that list's first element.
        for(String nativeAttributeName : attributeMapping.keySet()){
            String samlAttributeName = attributeMapping.get(nativeAttributeName);
            if(!"roles".equals(nativeAttributeName) && samlAttributeName!=null && attributesReceived.containsKey(samlAttributeName)){
                attributes.put(nativeAttributeName,attributesReceived.get(samlAttributeName).get(0));
            }
        }
        // The names are replaced only when both are still empty; if just one was mapped, the other
        // stays an empty string.
        if("".equals(attributes.get("firstName")) && "".equals(attributes.get("lastName"))){
            attributes.put("firstName", "Change");
            attributes.put("lastName", "Me");
        }
        logger.debug("Attribute details sent to create user: "+attributes.keySet().toString());
        if(attributes.get("firstName") == "Change" || attributes.get("lastName") == "Me" || attributes.get("email") == "change@me.com"){
            logger.warn("The keys received in the attributes from IDP are: "+attributesReceived.keySet().toString());
        }
        samlUser.setAttributes(attributes);
        // The SAML name of the role attribute comes from the "roles" mapping entry, falling back
        // to "Roles". A missing attribute gives null, which both resolvers treat as absent. The
        // same list drives both role and team resolution.
        List<String> samlRoles = attributesReceived.get(attributeMapping.getOrDefault("roles", "Roles"));
        samlUser.setRoles(resolveRoles(samlRoles, userSettings.getRoleMapping(), userSettings.getDefaultRoles()));
        samlUser.setTeams(resolveTeams(samlRoles, userSettings.getTeamMapping(), userSettings.getDefaultTeams()));
        return samlUser;
    }

    /**
     * Collects the local roles mapped from each received SAML role, in received order, keeping
     * duplicates. Example: received [admin, ops] with mapping {admin: [A], ops: [A, B]} gives [A,
     * A, B], and unmapped names are ignored. The default list is returned as is when the input is
     * null or empty, when the mapping is null, or when nothing matched.
     */
    private static List<String> resolveRoles(List<String> samlRoles, Map<String, List<String>> roleMapping, List<String> defaultRoles) {
        if (samlRoles == null || samlRoles.isEmpty()) {
            logger.warn("Saml response does not contain role information. Default roles will be applied");
            return defaultRoles;
        }

        if (roleMapping == null) {
            logger.warn("No role mapping defined. Default roles will be applied");
            return defaultRoles;
        }

        List<String> cyopsRoles = new ArrayList<>();
        for (String role : samlRoles) {
            if (roleMapping.containsKey(role)) {
                cyopsRoles.addAll(roleMapping.get(role));
            }
        }
        if (cyopsRoles.isEmpty()) {
            logger.warn("No matching cyops roles found in role mapping, default roles will be applied");
            return defaultRoles;
        }
        return cyopsRoles;
    }

    /**
     * Mirrors resolveRoles over the team mapping and reads the same SAML role values, so a user's
     * teams come from their IdP roles. The same three cases fall back to the default teams, and
     * duplicates across matches are kept.
     */
    private static List<String> resolveTeams(List<String> samlRoles, Map<String, List<String>> teamMapping, List<String> defaultTeams) {
        if (samlRoles == null || samlRoles.isEmpty()) {
            logger.warn("Saml response does not contain team information. Default teams will be applied");
            return defaultTeams;
        }

        if (teamMapping == null) {
            logger.warn("No team mapping defined. Default teams will be applied");
            return defaultTeams;
        }

        List<String> cyopsTeams = new ArrayList<>();
        for (String role : samlRoles) {
            if (teamMapping.containsKey(role)) {
                cyopsTeams.addAll(teamMapping.get(role));
            }
        }
        if (cyopsTeams.isEmpty()) {
            logger.warn("No matching cyops teams found in team mapping, default teams will be applied");
            return defaultTeams;
        }
        return cyopsTeams;
    }
}
