/*
 * Loads a native shared library once, when the class is initialised, and exposes its native entry
 * points for opening a socket and writing a message. The library is found as a classpath resource:
 * a plain file is loaded in place, and anything else is first copied to a temporary file. An
 * exception during loading is only logged, so the class still initialises and the native methods
 * then fail when called.
 */
package com.cyderia.auditlog.syslog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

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
            // getResource returns null when the library is not on the classpath, so
            // url.getProtocol() throws and the catch below logs it.
            URL url = NativeUnixSocketClient.class.getResource("/" + libName);
            File file;
            if ("file".equals(url.getProtocol())) {
                file = Paths.get(url.toURI()).toFile();
            } else {
                // inside a packaged archive: the library is loaded from a copy in a temporary file
                file = File.createTempFile("UnixSocketClient", ".so");
                file.deleteOnExit();
                try (InputStream in = url.openStream()) {
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            String absolutePath = file.getAbsolutePath();
            // System.load accepts only an absolute path, which is why the resolved file path is
            // passed rather than a library name.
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
