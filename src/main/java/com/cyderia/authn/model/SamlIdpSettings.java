/*
 * Holds the identity provider part of a SAML configuration as six nullable strings. SamlSettings
 * carries it and stores it in a jsonb column. Because of NON_EMPTY, null or empty strings are left
 * out of the JSON that Jackson writes.
 */
package com.cyderia.authn.model;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class SamlIdpSettings {

    /**
     * Jackson takes the property name from the accessor names, so it is idpEntityid, even though
     * the setter's parameter spells it idpEntityId.
     */
    private String idpEntityid;
    private String idpSsoUrl;
    private String idpX509Cert;
    private String idpCertFingerprint;
    private String idpCertFingerprintAlgo;
    private String idpSlorequestUrl;

    public String getIdpEntityid() {
        return idpEntityid;
    }

    public void setIdpEntityid(String idpEntityId) {
        this.idpEntityid = idpEntityId;
    }

    public String getIdpSsoUrl() {
        return idpSsoUrl;
    }

    public void setIdpSsoUrl(String idpSsoUrl) {
        this.idpSsoUrl = idpSsoUrl;
    }

    public String getIdpX509Cert() {
        return idpX509Cert;
    }

    public void setIdpX509Cert(String idpX509Cert) {
        this.idpX509Cert = idpX509Cert;
    }

    public String getIdpCertFingerprint() {
        return idpCertFingerprint;
    }

    public void setIdpCertFingerprint(String idpCertFingerprint) {
        this.idpCertFingerprint = idpCertFingerprint;
    }

    public String getIdpCertFingerprintAlgo() {
        return idpCertFingerprintAlgo;
    }

    public void setIdpCertFingerprintAlgo(String idpCertFingerprintAlgo) {
        this.idpCertFingerprintAlgo = idpCertFingerprintAlgo;
    }

    public String getIdpSlorequestUrl() {
        return idpSlorequestUrl;
    }

    public void setIdpSlorequestUrl(String idpSloRequestUrl) {
        this.idpSlorequestUrl = idpSloRequestUrl;
    }
}
