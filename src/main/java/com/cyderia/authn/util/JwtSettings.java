package com.cyderia.authn.util;

/**
 * Paths of the PEM files of the RSA key pair that signs and verifies the JWTs.
 */
public class JwtSettings {
	private final String privateKeyPath;
	private final String publicKeyPath;

	public JwtSettings(String privateKeyPath, String publicKeyPath) {
		this.privateKeyPath = privateKeyPath;
		this.publicKeyPath = publicKeyPath;
	}

	public String getPrivateKeyPath() {
		return privateKeyPath;
	}

	public String getPublicKeyPath() {
		return publicKeyPath;
	}
}
