package com.cyderia.authn.dao;

import com.cyderia.authn.model.SamlSecuritySettings;
import com.cyderia.authn.model.SamlSettings;
import com.cyderia.authn.model.SamlSpSettings;
import com.cyderia.authn.model.SamlUserSettings;
import com.cyderia.util.RestClient;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SamlSettingsRepository extends JpaRepository<SamlSettings, String> {

    String SETTINGS_ID = "saml";

    /**
     * Answers the stored SAML settings, or stores and answers first ones. Where the SP settings
     * follow the host name (refreshHostname), their URLs are made from the current one.
     */
    default SamlSettings initialize(RestClient restClient) throws UnknownHostException {
        SamlSettings samlSettings = findById(SETTINGS_ID).orElse(null);
        if (samlSettings != null && !Boolean.TRUE.equals(samlSettings.getSpSettings().getRefreshHostname())) {
            return samlSettings;
        }
        String hostname = restClient.getExtensionHostname();
        if (hostname == null || hostname.isEmpty()) {
            hostname = InetAddress.getLocalHost().getCanonicalHostName();
        }
        if (samlSettings == null) {
            samlSettings = new SamlSettings();
            samlSettings.setId(SETTINGS_ID);
            samlSettings.setSamlEnabled(false);
            samlSettings.setSamlDebug(false);
            samlSettings.setSamlStrict(true);
            samlSettings.setAutoRedirect(false);
            SamlSpSettings spSettings = new SamlSpSettings();
            spSettings.setRefreshHostname(true);
            samlSettings.setSpSettings(spSettings);
            samlSettings.setSecuritySettings(new SamlSecuritySettings());
            SamlUserSettings userSettings = new SamlUserSettings();
            Map<String, String> attributeMappings = new HashMap<>();
            attributeMappings.put("firstName", "FirstName");
            attributeMappings.put("lastName", "LastName");
            attributeMappings.put("email", "Email");
            attributeMappings.put("roles", "Roles");
            userSettings.setAttributeMappings(attributeMappings);
            userSettings.setDefaultRoles(new ArrayList<>());
            userSettings.setDefaultTeams(new ArrayList<>());
            samlSettings.setUserSettings(userSettings);
        }
        SamlSpSettings spSettings = samlSettings.getSpSettings();
        String baseUrl = "https://" + hostname + "/saml";
        spSettings.setSpEntityid(baseUrl + "/metadata");
        spSettings.setSpAcsUrl(baseUrl + "/login");
        spSettings.setSpSloRedirectUrl(baseUrl + "/logout");
        spSettings.setSpSloPostUrl(baseUrl + "/logout");
        return save(samlSettings);
    }
}
