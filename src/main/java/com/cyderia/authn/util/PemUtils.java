package com.cyderia.authn.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Reads keys from PEM files: a public key as X.509 ("PUBLIC KEY"), a private key as PKCS#8 ("PRIVATE KEY").
 */
public class PemUtils {

	private static byte[] readPemFile(String filepath) throws IOException {
		String pem = new String(Files.readAllBytes(Paths.get(filepath)));
		return Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
	}

	public static PublicKey readPublicKeyFromFile(String filepath, String algorithm) throws IOException {
		try {
			return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(readPemFile(filepath)));
		} catch (GeneralSecurityException e) {
			throw new IOException("Could not read the public key " + filepath, e);
		}
	}

	public static PrivateKey readPrivateKeyFromFile(String filepath, String algorithm) throws IOException {
		try {
			return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(readPemFile(filepath)));
		} catch (GeneralSecurityException e) {
			throw new IOException("Could not read the private key " + filepath, e);
		}
	}
}
