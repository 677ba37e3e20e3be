/*
 * Persists a whole SAML configuration as one JPA entity row. The four top-level Boolean switches
 * are ordinary columns, and each of the four nested settings objects is written by Hibernate as
 * JSON into its own jsonb column. For Jackson, NON_EMPTY drops null switches and null sections.
 * The copy constructor builds a second instance with a fresh SP section, while the other sections
 * stay shared with the source.
 */
package com.cyderia.authn.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@Entity
public class SamlSettings {

    /**
     * No generator is declared, so the caller must set the id before the entity is persisted.
     */
    @Id
    String id;

    private Boolean samlEnabled;
    private Boolean samlDebug;
    private Boolean samlStrict;
    private Boolean autoRedirect;

    /**
     * Hibernate serialises the whole SamlSpSettings to JSON on write and parses it back on load.
     * Its fields are therefore not separate table columns, and the column holds the value as one
     * unit.
     */
    @JdbcTypeCode(SqlTypes.JSON)
    @Column(columnDefinition = "jsonb")
    private SamlSpSettings spSettings;
    @JdbcTypeCode(SqlTypes.JSON)
    @Column(columnDefinition = "jsonb")
    private SamlIdpSettings idpSettings;
    @JdbcTypeCode(SqlTypes.JSON)
    @Column(columnDefinition = "jsonb")
    private SamlSecuritySettings securitySettings;
    @JdbcTypeCode(SqlTypes.JSON)
    @Column(columnDefinition = "jsonb")
    private SamlUserSettings userSettings;

    public SamlSettings(SamlSettings samlSettings) {
        this.id = samlSettings.id;
        this.samlEnabled = samlSettings.samlEnabled;
        this.samlDebug = samlSettings.samlDebug;
        this.samlStrict = samlSettings.samlStrict;
        this.autoRedirect = samlSettings.autoRedirect;
        // Only this section is deep-copied, and the null check is needed because the
        // SamlSpSettings copy constructor reads fields from its argument. The three sections below
        // are shared references, so setters on the copy's idp, security or user object also change
        // the source.
        this.spSettings = samlSettings.spSettings == null ? null : new SamlSpSettings(samlSettings.spSettings);
        this.idpSettings = samlSettings.idpSettings;
        this.securitySettings = samlSettings.securitySettings;
        this.userSettings = samlSettings.userSettings;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public SamlUserSettings getUserSettings() {
        return userSettings;
    }

    public void setUserSettings(SamlUserSettings userSettings) {
        this.userSettings = userSettings;
    }

    /**
     * JPA and Jackson both need this no-argument constructor to create instances.
     */
    public SamlSettings() { }

    public Boolean getSamlDebug() {
        return samlDebug;
    }

    public void setSamlDebug(Boolean samlDebug) {
        this.samlDebug = samlDebug;
    }

    public Boolean getSamlStrict() {
        return samlStrict;
    }

    public void setSamlStrict(Boolean samlStrict) {
        this.samlStrict = samlStrict;
    }

    public Boolean getAutoRedirect() {
        return autoRedirect;
    }

    public void setAutoRedirect(Boolean autoRedirect) {
        this.autoRedirect = autoRedirect;
    }

    public SamlSecuritySettings getSecuritySettings() {
        return securitySettings;
    }

    public void setSecuritySettings(SamlSecuritySettings securitySettings) {
        this.securitySettings = securitySettings;
    }

    public SamlIdpSettings getIdpSettings() {
        return idpSettings;
    }

    public void setIdpSettings(SamlIdpSettings idpSettings) {
        this.idpSettings = idpSettings;
    }

    public SamlSpSettings getSpSettings() {
        return spSettings;
    }

    public void setSpSettings(SamlSpSettings spSettings) {
        this.spSettings = spSettings;
    }

    public Boolean getSamlEnabled() {
        return samlEnabled;
    }

    public void setSamlEnabled(Boolean samlEnabled) {
        this.samlEnabled = samlEnabled;
    }
}
