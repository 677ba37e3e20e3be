/*
 * Builds an HMAC-SHA256 authorization header for outgoing requests, using the public and private
 * keys from the injected HmacConfig. createAuthToken supplies the current UTC time and calls
 * generateFingerprint, which hex-encodes a SHA-256 hash of the payload and signs it together with
 * the algorithm label, method, time and URI. The header joins the label, time, public key and
 * signature with semicolons, is Base64-encoded and gets the prefix "CS ".
 */
package com.cyderia.etl.service;

import com.cyderia.etl.model.HmacConfig;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CSHmac{

	@Autowired
	HmacConfig hmacConfig;

	/**
	 * Label written into both the fingerprint and the header; the actual algorithms are fixed by
	 * the getInstance calls.
	 */
	private static final String DEFAULT_ALGORITHM = "sha256"; 

	public String generateFingerprint(byte[] payload ,String privateKey,String  requestMethod ,String currentTime, String fullUri  ) throws NoSuchAlgorithmException, InvalidKeyException, IllegalStateException, UnsupportedEncodingException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		byte[] hash = digest.digest(payload);
		String hashedPayload = bytesToHex(hash);
		// Parts are joined with dots in this order, so the receiving side must rebuild exactly the
		// same string to verify the signature.
		String rawFingerprint = DEFAULT_ALGORITHM + "." + requestMethod + "." + currentTime + "." + fullUri + "." + hashedPayload;
		Mac mac = Mac.getInstance("HmacSHA256");
		SecretKeySpec signingKey = new SecretKeySpec(privateKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
		mac.init(signingKey);
		String hashedFingerprint = bytesToHex(mac.doFinal(rawFingerprint.getBytes(StandardCharsets.UTF_8)));
		return hashedFingerprint;
	}

	private String bytesToHex(byte[] hash) {
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < hash.length; i++) {
			// Masking with 0xff turns a negative byte such as -1 into 255, giving "ff" rather than
			// a sign-extended value.
			String hex = Integer.toHexString(0xff & hash[i]);
			// Pads single-digit values, so 0x0a becomes "0a" and a 32-byte digest always gives 64
			// characters.
			if (hex.length() == 1)
				hexString.append('0');
			hexString.append(hex);
		}
		return hexString.toString();
	}


	public String createAuthToken(byte[] payload , String fullUri, String requestMethod ) {
		try {
			String privateKey   = hmacConfig.getPrivateKey();
			String publicKey = hmacConfig.getPublicKey();
			// GET requests sign the public key bytes in place of the passed payload.
			if(requestMethod.equals("GET")) {
				payload = publicKey.getBytes(StandardCharsets.UTF_8);
			}
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			String   currentTime = dateFormat.format(new Date());
			String hashed_fingerprint = generateFingerprint(payload, privateKey,requestMethod , currentTime, fullUri);
			String header = DEFAULT_ALGORITHM + ";" + currentTime  + ";" + publicKey + ";" + hashed_fingerprint;

			byte[] base64Header = Base64.getEncoder().encode(header.getBytes(StandardCharsets.UTF_8));

			return("CS " + new String(base64Header, StandardCharsets.UTF_8));

		}catch(Exception error) {
			// Any failure, including a missing key, is rethrown keeping only the message, not the
			// original exception as its cause.
			throw new RuntimeException(error.getMessage());
		}  
	}   
}
