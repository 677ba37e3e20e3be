/*
 * Issues and checks RS256-signed JWTs using an RSA key pair read from PEM files, whose paths come
 * from the injected settings. Both keys are loaded on first use and then cached in fields.
 * generateToken(String) builds a fixed claim map and passes it to generateToken(Map), which turns
 * each value into a typed claim and signs. verifyToken builds a verifier for the same algorithm
 * that also requires each given claim value. verifyAuthHeader strips the Bearer prefix and
 * verifies with no extra claims, and decodeToken only parses.
 */
package com.cyderia.authn.impl;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.auth0.jwt.interfaces.Verification;
import com.cyderia.authn.service.JwtService;
import com.cyderia.authn.util.JwtSettings;
import com.cyderia.authn.util.PemUtils;

import java.io.IOException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("jwtService")
public class JwtServiceImpl implements JwtService {
	private static final Logger logger = LoggerFactory.getLogger(JwtServiceImpl.class);

	@Autowired
	private JwtSettings jwtSettings;

	/**
	 * Both key fields stay null until the first sign or verify call reads them from disk.
	 */
	private RSAPrivateKey privateKey;
	private RSAPublicKey publicKey;

	/**
	 * @return the publicKey
	 */
	private RSAPublicKey getPublicKey() {
		// After the first successful read the cached key is returned. If the read fails, the
		// IOException is wrapped unchecked and the field stays null, so the next call tries the
		// file again.
		if (this.publicKey == null) {
			try {
				logger.debug(jwtSettings.getPublicKeyPath());
				// The cast fails with ClassCastException if the file's key is not an RSA public
				// key.
				this.publicKey = (RSAPublicKey) PemUtils.readPublicKeyFromFile(jwtSettings.getPublicKeyPath(), "RSA");

			} catch (IOException e) {
				throw new RuntimeException(e);
			}

		}
		return publicKey;
	}

	/**
	 * @return the privateKey
	 */
	private RSAPrivateKey getPrivateKey() {
		if (this.privateKey == null) {
			try {
				// If the read fails, the field stays null, so the next call tries the file again.
				this.privateKey = (RSAPrivateKey) PemUtils.readPrivateKeyFromFile(jwtSettings.getPrivateKeyPath(),
						"RSA");
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return privateKey;
	}

	@Override
	public String generateToken(String userId) {

		long nowMs = System.currentTimeMillis();
		long expMs = 0;
		long minuteInMs = 60000;

		// Tokens expire 30 minutes after creation. For example, nowMs 1,000,000 gives expMs
		// 1,000,000 + 30 × 60,000 = 2,800,000.
		expMs = nowMs + (30 * minuteInMs);

		Map<String, Object> kv = new HashMap<String, Object>();
		// The issue time comes from a new Date rather than from nowMs, so it can differ from the
		// base of exp by a few milliseconds.
		Date issuedAt = new Date();
		Date exp = new Date(expMs);
		String iss = "das";
		// The token carries the same value under both the userId and the uuid claim names.
		String uuid = userId;

		kv.put("iat", issuedAt);
		kv.put("exp", exp);
		kv.put("iss", iss);
		kv.put("userId", userId);
		kv.put("uuid", uuid);
		kv.put("type", "saml");

		return generateToken(kv);
	}

	@Override
	public String generateToken(Map<String, Object> kv) {

		JWTCreator.Builder builder = JWT.create();

		// A null map still produces a signed token, but with no claims.
		if (kv != null)
			for (Map.Entry<String, Object> pair : kv.entrySet()) {
				String key = pair.getKey();
				Object val = pair.getValue();
				// Only these five value types are accepted. A Long, a Float or a null value
				// matches none of them and throws before signing, so no partial token is produced.
				if (val instanceof Integer)
					builder.withClaim(key, (Integer) val);
				else if (val instanceof Boolean)
					builder.withClaim(key, (Boolean) val);
				else if (val instanceof String)
					builder.withClaim(key, (String) val);
				else if (val instanceof Date)
					builder.withClaim(key, (Date) val);
				else if (val instanceof Double)
					builder.withClaim(key, (Double) val);
				else {
					String errorMsg = "Invalid type for claim: " + key + ". "
							+ "Allowed types: Integer, Date, Boolean, String, Double";
					logger.debug(errorMsg);
					throw new IllegalArgumentException(errorMsg);
				}
			}

		// The token is signed with the private key. Calling this triggers lazy loading of both
		// keys.
		return builder.sign(Algorithm.RSA256(getPublicKey(), getPrivateKey()));
	}

	@Override
	public Boolean verifyToken(String token, Map<String, Object> kv) {

		// Each claim given in kv must appear in the token with an equal value, or verification
		// fails.
		Verification builder = JWT.require(Algorithm.RSA256(this.getPublicKey(), this.getPrivateKey()));

		if (kv != null)
			for (Map.Entry<String, Object> pair : kv.entrySet()) {
				String key = pair.getKey();
				Object val = pair.getValue();

				if (val instanceof Integer)
					builder.withClaim(key, (Integer) val);
				else if (val instanceof Boolean)
					builder.withClaim(key, (Boolean) val);
				else if (val instanceof String)
					builder.withClaim(key, (String) val);
				else if (val instanceof Date)
					builder.withClaim(key, (Date) val);
				else if (val instanceof Double)
					builder.withClaim(key, (Double) val);
				else {
					String errorMsg = "Invalid type for claim: " + key + ". "
							+ "Allowed types: Integer, Date, Boolean, String, Double";
					logger.debug(errorMsg);
					throw new IllegalArgumentException(errorMsg);
				}
			}
		JWTVerifier verifier = builder.build();
		// verify throws a JWTVerificationException subtype on a bad signature, an expired token or
		// a claim mismatch, so this method never returns false.
		verifier.verify(token);
		return true; // verification will throw exception in case of failed verification
	}

	@Override
	public Boolean verifyAuthHeader(String authHeader) {
		// The prefix check is case-sensitive and needs exactly one space, so "bearer x" or "Bearer
		// x" with a different spacing pattern is rejected.
		if (authHeader == null || authHeader.isEmpty() || !authHeader.startsWith("Bearer ")) {
			throw new JWTVerificationException("Authorization Header must start with Bearer");
		}
		// For example, "Bearer abc.def.ghi" yields "abc.def.ghi".
		String token = authHeader.substring("Bearer ".length());
		return verifyToken(token, null);
	}

	@Override
	public DecodedJWT decodeToken(String token) {

		// JWT.decode only parses the token. It does not check the signature or expiry, so callers
		// needing trust must call verifyToken as well.
		return JWT.decode(token);
	}

}
