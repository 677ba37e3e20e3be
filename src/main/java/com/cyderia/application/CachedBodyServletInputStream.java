package com.cyderia.application;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class CachedBodyServletInputStream extends ServletInputStream {

	    private final InputStream cachedBodyInputStream;

	    public CachedBodyServletInputStream(byte[] cachedBody) {
	        this.cachedBodyInputStream = new ByteArrayInputStream(cachedBody);
	    }

	    @Override
	    public boolean isFinished() {
	        try {
	            return cachedBodyInputStream.available() == 0;
	        } catch (java.io.IOException e) {
	            return true;
	        }
	    }

	    @Override
	    public boolean isReady() {
	        return true;
	    }

	    @Override
	    public void setReadListener(ReadListener readListener) {
	        throw new UnsupportedOperationException();
	    }

	    @Override
	    public int read() throws java.io.IOException {
	        return cachedBodyInputStream.read();
	    }
}
