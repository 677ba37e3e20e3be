/*
 * Holds the user provisioning part of a SAML configuration: default roles and teams, attribute,
 * role and team mappings, and three Boolean switches. It is stored as JSON inside SamlSettings.
 * NON_EMPTY leaves out not only null fields but also empty lists and maps, so an empty mapping is
 * not written and reads back as null.
 */
package com.cyderia.authn.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class SamlUserSettings {
    /**
     * Lists and maps are stored and returned by reference, with no copying, so a caller that
     * changes a returned collection changes this object's state.
     */
    private List<String> defaultRoles;
    private List<String> defaultTeams;
    private Map<String, String> attributeMappings;
    /**
     * Each key maps to a list of strings, so one key can stand for several values. A key whose
     * list is empty is still written, because NON_EMPTY checks only the map itself.
     */
    private Map<String, List<String>> roleMapping;
    private Map<String, List<String>> teamMapping;
    private Boolean overrideRbac;
    private Boolean overrideUserAttribute;
    private Boolean preProvisionUsers;

    public List<String> getDefaultRoles() {
        return defaultRoles;
    }

    public void setDefaultRoles(List<String> defaultRoles) {
        this.defaultRoles = defaultRoles;
    }

    public List<String> getDefaultTeams() {
        return defaultTeams;
    }

    public void setDefaultTeams(List<String> defaultTeams) {
        this.defaultTeams = defaultTeams;
    }

    public Map<String, String> getAttributeMappings() {
        return attributeMappings;
    }

    public void setAttributeMappings(Map<String, String> mappings) {
        this.attributeMappings = mappings;
    }

    public Map<String, List<String>> getRoleMapping() {
        return roleMapping;
    }

    public void setRoleMapping(Map<String, List<String>> roleMapping) {
        this.roleMapping = roleMapping;
    }

    public Map<String, List<String>> getTeamMapping() {
        return teamMapping;
    }

    public void setTeamMapping(Map<String, List<String>> teamMapping) {
        this.teamMapping = teamMapping;
    }

    public Boolean getOverrideRbac() {
        return overrideRbac;
    }

    public void setOverrideRbac(Boolean overrideRbac) {
        this.overrideRbac = overrideRbac;
    }

    public Boolean getPreProvisionUsers() {
        return preProvisionUsers;
    }

    public void setPreProvisionUsers(Boolean preProvisionUsers) {
        this.preProvisionUsers = preProvisionUsers;
    }

    public Boolean getOverrideUserAttribute() {
        return overrideUserAttribute;
    }

    public void setOverrideUserAttribute(Boolean overrideUserAttribute) {
        this.overrideUserAttribute = overrideUserAttribute;
    }
}
