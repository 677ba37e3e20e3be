package com.cyderia.authn.model;

import java.util.List;
import java.util.Map;

/**
 * The user a SAML login answers, with the JWT made for it.
 */
public class SamlUser {

    private String userId;
    private String sessionId;
    private String jwtToken;
    private Boolean overrideRbac;
    private Boolean preProvisioned;
    private Boolean overrideUserAttribute;
    private Map<String, String> attributes;
    private List<String> roles;
    private List<String> teams;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getJwtToken() {
        return jwtToken;
    }

    public void setJwtToken(String jwtToken) {
        this.jwtToken = jwtToken;
    }

    public Boolean getOverrideRbac() {
        return overrideRbac;
    }

    public void setOverrideRbac(Boolean overrideRbac) {
        this.overrideRbac = overrideRbac;
    }

    public Boolean getPreProvisioned() {
        return preProvisioned;
    }

    public void setPreProvisioned(Boolean preProvisioned) {
        this.preProvisioned = preProvisioned;
    }

    public Boolean getOverrideUserAttribute() {
        return overrideUserAttribute;
    }

    public void setOverrideUserAttribute(Boolean overrideUserAttribute) {
        this.overrideUserAttribute = overrideUserAttribute;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }

    public List<String> getTeams() {
        return teams;
    }

    public void setTeams(List<String> teams) {
        this.teams = teams;
    }
}
