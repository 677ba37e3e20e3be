/*
 * Serves /saml/token. A GET checks the caller's bearer token and returns a newly generated token
 * for the same userId. /verify only runs the check and answers 200 when it does not throw.
 */
package com.cyderia.authn.controller;

import com.cyderia.authn.impl.JwtServiceImpl;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/saml/token")
public class TokenHandler {
    private static final Logger logger = LoggerFactory.getLogger(TokenHandler.class);

    @Autowired
    private JwtServiceImpl jwtService;


    @RequestMapping(method = RequestMethod.GET, produces = "application/json")
    public Map<String, String> getResetToken(@RequestHeader("Authorization") String authHeader) {
        // Verification comes before decoding. The "Bearer " prefix is then dropped, and only the
        // userId claim carries over into the new token.
        jwtService.verifyAuthHeader(authHeader);
        String token = authHeader.substring("Bearer ".length());
        String userId = jwtService.decodeToken(token).getClaim("userId").asString();
        token = jwtService.generateToken(userId);
        Map<String, String> map = new HashMap<>();
        map.put("token", token);
        return map;
    }

    @RequestMapping(method = RequestMethod.GET, value = "/verify", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public void verifyToken(@RequestHeader("Authorization") String authHeader){
        // No body is returned; success is signalled by the 200 status set by the annotation.
        jwtService.verifyAuthHeader(authHeader);
    }
}
