package com.cyderia.authn.service;

import java.util.List;
import java.util.Map;

/**
 * The session of a user that the IdP authenticated: name id, session index and attributes.
 */
public class Session {

    private final String userId;
    private final String sessionId;
    private final Map<String, List<String>> attributes;

    public Session(String userId, String sessionId, Map<String, List<String>> attributes) {
        this.userId = userId;
        this.sessionId = sessionId;
        this.attributes = attributes;
    }

    public String getUserId() {
        return userId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Map<String, List<String>> getAttributes() {
        return attributes;
    }
}
