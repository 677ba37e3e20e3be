package com.cyderia.auditlog.syslog;

import java.io.File;
import java.net.URL;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class NativeUnixSocketClient {
    static final Logger logger = LoggerFactory.getLogger(NativeUnixSocketClient.class);
    static {
        try {
            logger.debug("Loading shared library");
            final String libName = "libUnixSocketClient.so";
            URL url = NativeUnixSocketClient.class.getResource("/" + libName);
            File file = Paths.get(url.toURI()).toFile();
            String absolutePath = file.getAbsolutePath();
            System.load(absolutePath);
            logger.debug("Successfully loaded shared library");
        } catch (Exception e) {
            logger.error("Writing syslog to socket failed", e);
        }
    }

    // Declare native methods
    public native void write(String message);
    public native void openSocket();
}
