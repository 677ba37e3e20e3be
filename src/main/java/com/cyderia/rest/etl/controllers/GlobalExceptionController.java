/*
 * Maps exceptions escaping any controller to HTTP error responses. UnAuthorizedException and
 * ResponseStatusException become a 401 JSON map with code and reason, and ForBiddenExecption
 * becomes a similar 403 map. JWT verification failures become 403, IllegalArgumentException 400,
 * and other RuntimeExceptions 500, each through sendError with the message HTML-encoded by ESAPI.
 */
package com.cyderia.rest.etl.controllers;

import com.auth0.jwt.exceptions.JWTVerificationException;
import com.cyderia.rest.etl.responses.ForBiddenExecption;
import com.cyderia.rest.etl.responses.UnAuthorizedException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.http.HttpServletResponse;

import org.owasp.esapi.ESAPI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.server.ResponseStatusException;

@ControllerAdvice
public class GlobalExceptionController {
	
	private static final Logger logger = LoggerFactory.getLogger(GlobalExceptionController.class);
	
	@ExceptionHandler({UnAuthorizedException.class, ResponseStatusException.class})
	@ResponseBody
	@ResponseStatus(HttpStatus.UNAUTHORIZED)
	Map<String, String> unauthorizedAccess(Exception e) {
		Map<String, String> exception = new HashMap<String, String>();
		logger.error(ESAPI.encoder()
				.encodeForHTML(("unauthorized Access to the API: ") + e.getMessage()));
		exception.put("code", "401");
		exception.put("reason", "Not Authroized");
		return exception;

	}
	
	@ExceptionHandler(ForBiddenExecption.class)
    @ResponseBody
    @ResponseStatus(HttpStatus.FORBIDDEN)
    Map<String, String> ForBiddenAccess(Exception e) {
        Map<String, String> exception = new HashMap<String, String>();
        
        logger.error(ESAPI.encoder()
                .encodeForHTML(("Forbidden Access to the API: ") + e.getMessage()));
        exception.put("code", "403");
        exception.put("reason", "Forbidden");
        return exception;

    }
	
	@ExceptionHandler(JWTVerificationException.class)
	public void handleInvalidToken(HttpServletResponse response, Exception error) throws IOException {
		logger.warn("JWT Token verification failed: " + error.getMessage());
		logger.debug(ESAPI.encoder().encodeForHTML(error.getMessage()));

		response.sendError(HttpStatus.FORBIDDEN.value(), ESAPI.encoder().encodeForHTML(error.getMessage()));
	}

	@ExceptionHandler({RuntimeException.class })
	public void handleIllegalState(HttpServletResponse response, Exception error) throws IOException {
		logger.warn("Server encounterd error: " + error.getMessage());
		logger.debug(error.getMessage(), error);
		response.sendError(HttpStatus.INTERNAL_SERVER_ERROR.value(), ESAPI.encoder().encodeForHTML(error.getMessage()));
	}

	@ExceptionHandler(IllegalArgumentException.class)
	public void handleBadRequest(HttpServletResponse response, Exception error) throws IOException {
		logger.warn(error.getMessage());
		logger.debug(error.getMessage(), error);
		response.sendError(HttpStatus.BAD_REQUEST.value(), ESAPI.encoder().encodeForHTML(error.getMessage()));
	}

}
