/*
 * Groups nine SAML signing and encryption flags, which SamlSettings keeps together in one jsonb
 * column. Each flag is a Boolean wrapper rather than a primitive, so it has three states: true,
 * false, or null when it was never set. NON_EMPTY drops null flags from the written JSON, so a
 * stored document holds only the flags that were given.
 */
package com.cyderia.authn.model;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class SamlSecuritySettings {

    /**
     * Null here and in each flag below means unset, not false. A caller that unboxes a getter
     * result straight into a boolean gets a NullPointerException for an unset flag.
     */
    private Boolean authnrequestSigned;
    private Boolean logoutrequestSigned;
    private Boolean logoutresponseSigned;
    /**
     * No flag depends on another in this class. For example, wantNameidEncrypted may be true while
     * wantNameid is null, and nothing here rejects that pair.
     */
    private Boolean wantMessagesSigned;
    private Boolean wantAssertionsSigned;
    private Boolean wantAssertionsEncrypted;
    private Boolean wantNameid;
    private Boolean wantNameidEncrypted;
    private Boolean signMetadata;

    public Boolean getAuthnrequestSigned() {
        return authnrequestSigned;
    }

    public void setAuthnrequestSigned(Boolean authnrequestSigned) {
        this.authnrequestSigned = authnrequestSigned;
    }

    public Boolean getLogoutrequestSigned() {
        return logoutrequestSigned;
    }

    public void setLogoutrequestSigned(Boolean logoutrequestSigned) {
        this.logoutrequestSigned = logoutrequestSigned;
    }

    public Boolean getLogoutresponseSigned() {
        return logoutresponseSigned;
    }

    public void setLogoutresponseSigned(Boolean logoutresponseSigned) {
        this.logoutresponseSigned = logoutresponseSigned;
    }

    public Boolean getWantMessagesSigned() {
        return wantMessagesSigned;
    }

    public void setWantMessagesSigned(Boolean wantMessagesSigned) {
        this.wantMessagesSigned = wantMessagesSigned;
    }

    public Boolean getWantAssertionsSigned() {
        return wantAssertionsSigned;
    }

    public void setWantAssertionsSigned(Boolean wantAssertionsSigned) {
        this.wantAssertionsSigned = wantAssertionsSigned;
    }

    public Boolean getWantAssertionsEncrypted() {
        return wantAssertionsEncrypted;
    }

    public void setWantAssertionsEncrypted(Boolean wantAssertionsEncrypted) {
        this.wantAssertionsEncrypted = wantAssertionsEncrypted;
    }

    public Boolean getWantNameid() {
        return wantNameid;
    }

    public void setWantNameid(Boolean wantNameid) {
        this.wantNameid = wantNameid;
    }

    public Boolean getWantNameidEncrypted() {
        return wantNameidEncrypted;
    }

    public void setWantNameidEncrypted(Boolean wantNameidEncrypted) {
        this.wantNameidEncrypted = wantNameidEncrypted;
    }

    public Boolean getSignMetadata() {
        return signMetadata;
    }

    public void setSignMetadata(Boolean signMetadata) {
        this.signMetadata = signMetadata;
    }
}
