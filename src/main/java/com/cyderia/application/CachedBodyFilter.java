package com.cyderia.application;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Wraps each request in CachedBodyHttpServletRequest, so that the HMAC check of
 * AuthInterceptor can read the body and the controller still gets it. A multipart
 * request is left as it is, for the servlet container to parse its parts.
 */
@Component
public class CachedBodyFilter extends OncePerRequestFilter {

	    @Override
	    protected boolean shouldNotFilter(HttpServletRequest request) {
	        return request.getContentType() != null && request.getContentType().startsWith(MediaType.MULTIPART_FORM_DATA_VALUE);
	    }

	    @Override
	    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
	            throws ServletException, IOException {
	        filterChain.doFilter(new CachedBodyHttpServletRequest(request), response);
	    }
}
