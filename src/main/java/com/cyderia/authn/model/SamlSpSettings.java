/*
 * Holds the service provider part of a SAML configuration: entity id, endpoint URLs, certificate,
 * key pair and a refreshHostname flag. It is stored as JSON inside SamlSettings. Besides the
 * no-argument constructor that Jackson uses, a copy constructor builds a separate instance, which
 * SamlSettings calls when it copies itself.
 */
package com.cyderia.authn.model;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class SamlSpSettings {

    /**
     * Property names come from the accessors, so this one is spEntityid, even though the setter's
     * parameter is spEntityId.
     */
    private String spEntityid;
    private String spAcsUrl;
    private String spSloRedirectUrl;
    private String spSloPostUrl;
    private String spX509Cert;
    private String spPrivateKey;
    private String spPublicKey;
    private Boolean refreshHostname;

    public SamlSpSettings() {
    }

    /**
     * Copies all eight fields one by one. They are Strings and a Boolean, which are immutable, so
     * later setter calls on either object never affect the other. A field added to the class must
     * also be added here, or copies leave it null. The argument must not be null.
     */
    public SamlSpSettings(SamlSpSettings samlSpSettings) {
        this.spEntityid = samlSpSettings.spEntityid;
        this.spAcsUrl = samlSpSettings.spAcsUrl;
        this.spSloRedirectUrl = samlSpSettings.spSloRedirectUrl;
        this.spSloPostUrl = samlSpSettings.spSloPostUrl;
        this.spX509Cert = samlSpSettings.spX509Cert;
        this.spPrivateKey = samlSpSettings.spPrivateKey;
        this.spPublicKey = samlSpSettings.spPublicKey;
        this.refreshHostname = samlSpSettings.refreshHostname;
    }

    public String getSpEntityid() {
        return spEntityid;
    }

    public void setSpEntityid(String spEntityId) {
        this.spEntityid = spEntityId;
    }

    public String getSpAcsUrl() {
        return spAcsUrl;
    }

    public void setSpAcsUrl(String spAcsUrl) {
        this.spAcsUrl = spAcsUrl;
    }

    public String getSpX509Cert() {
        return spX509Cert;
    }

    public void setSpX509Cert(String spX509Cert) {
        this.spX509Cert = spX509Cert;
    }

    public String getSpPrivateKey() {
        return spPrivateKey;
    }

    public void setSpPrivateKey(String spPrivateKey) {
        this.spPrivateKey = spPrivateKey;
    }

    public String getSpPublicKey() {
        return spPublicKey;
    }

    public void setSpPublicKey(String spPublicKey) {
        this.spPublicKey = spPublicKey;
    }

    public String getSpSloPostUrl() {
        return spSloPostUrl;
    }

    public void setSpSloPostUrl(String spSloPostUrl) {
        this.spSloPostUrl = spSloPostUrl;
    }

    public String getSpSloRedirectUrl() {
        return spSloRedirectUrl;
    }

    public void setSpSloRedirectUrl(String spSloRedirectUrl) {
        this.spSloRedirectUrl = spSloRedirectUrl;
    }

    public Boolean getRefreshHostname() {
        return refreshHostname;
    }

    public void setRefreshHostname(Boolean refreshHostname) {
        this.refreshHostname = refreshHostname;
    }

}
