package com.cyderia.application.config;

/**
 * A private/public HMAC key pair.
 */
public class HmacConfig {
    private final String privateKey;
    private final String publicKey;

    public HmacConfig(String privateKey, String publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public String getPublicKey() {
        return publicKey;
    }
}
