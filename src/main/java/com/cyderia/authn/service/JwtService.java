package com.cyderia.authn.service;

import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.Map;

public interface JwtService {

	String generateToken(String userId);

	String generateToken(Map<String, Object> kv);

	Boolean verifyToken(String token, Map<String, Object> kv);

	Boolean verifyAuthHeader(String authHeader);

	DecodedJWT decodeToken(String token);
}
