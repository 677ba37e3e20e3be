package com.cyderia.application;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Wraps each request in CachedBodyHttpServletRequest, so that the HMAC check of
 * AuthInterceptor can read the body and the controller still gets it.
 */
@Component
public class CachedBodyFilter extends OncePerRequestFilter {

	    @Override
	    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
	            throws ServletException, IOException {
	        filterChain.doFilter(new CachedBodyHttpServletRequest(request), response);
	    }
}
