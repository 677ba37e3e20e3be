/*
 * Rejects any request with HTTP 401 unless its authorization header passes one of two checks,
 * chosen by the header's prefix: a Bearer token verified by JwtService, or a "CS " header verified
 * as an HMAC signature by CSHmac against the request.
 */
package com.cyderia.application;

import com.cyderia.authn.service.JwtService;
import com.cyderia.util.CSHmac;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.AsyncHandlerInterceptor;

@Lazy
@Component
public class AuthInterceptor implements AsyncHandlerInterceptor {

	@Autowired
	private CSHmac cshmac;

	@Autowired
	JwtService jwtService;

	Logger log = LoggerFactory.getLogger(this.getClass());

	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object object) throws Exception {

		// Servlet header lookup is case-insensitive, so "Authorization" matches too; a missing
		// header goes straight to the 401.
		if (request.getHeader("authorization") != null
				&& isValidAuthHeader(request.getHeader("authorization"), request))
			return true;
		throw new ResponseStatusException(HttpStatus.UNAUTHORIZED);
	}

	private Boolean isValidAuthHeader(String authHeader, HttpServletRequest request) {
		// Prefix checks are case-sensitive and this one needs no trailing space. The verify call's
		// result is not used, so only an exception it throws rejects the request.
		if (authHeader.startsWith("Bearer")) {
			jwtService.verifyAuthHeader(authHeader);
			return true;
		}

		if (authHeader.startsWith("CS ")) {
			return cshmac.validateHmacMessage(authHeader, request);
		}

		// Any other scheme, such as Basic, yields false and so a 401.
		return false;
	}
}
