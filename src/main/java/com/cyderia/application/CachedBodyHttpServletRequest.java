/*
 * Wraps a servlet request so its body can be read more than once: the constructor reads the full
 * body into memory, and each getInputStream or getReader call serves a fresh stream over those
 * bytes. Form-urlencoded requests are given an empty cached body, leaving the original stream
 * unread so the container can still parse their form parameters.
 */
package com.cyderia.application;

import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.springframework.http.MediaType;
import org.springframework.util.StreamUtils;

public class CachedBodyHttpServletRequest extends HttpServletRequestWrapper {

	    private byte[] cachedBody;
	    
	    public CachedBodyHttpServletRequest(HttpServletRequest request) throws IOException {
	        super(request);
	        // Must run before anything else consumes the input stream, since the body is copied
	        // once here.
	        if(request.getContentType() != null &&
	        		request.getContentType().startsWith(MediaType.APPLICATION_FORM_URLENCODED_VALUE)) {
	        	cachedBody = new byte[0];
	        } else {
		        this.cachedBody = StreamUtils.copyToByteArray(request.getInputStream());
	        }
	    }
	    
	    @Override
	    public ServletInputStream getInputStream() throws IOException {
	        return new CachedBodyServletInputStream(this.cachedBody);
	    }
	    
	    @Override
	    public BufferedReader getReader() throws IOException {
	        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(cachedBody);
	        // Decodes with the platform default charset, not the request's declared character
	        // encoding.
	        return new BufferedReader(new InputStreamReader(byteArrayInputStream));
	    }
}
