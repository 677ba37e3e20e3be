/*
 * Builds and checks HMAC-SHA256 request tokens of the form "CS " plus Base64 of
 * "sha256;time;publicKey;fingerprint". createAuthToken signs outgoing requests with the appliance
 * key pair, and validateHmacMessage checks incoming tokens against the app key pair. Both rely on
 * generateFingerprint, which hashes the payload and then signs a dot-joined string of algorithm,
 * method, UTC time, URI and payload hash. Signer and checker must therefore agree exactly on the
 * time text, the URL and the payload bytes.
 */
package com.cyderia.util;

import com.cyderia.application.config.HmacConfig;

import jakarta.servlet.http.HttpServletRequest;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component public class CSHmac {
    private static final Logger logger = LoggerFactory.getLogger(CSHmac.class);
    private static final String DEFAULT_ALGORITHM = "sha256";

    /**
     * The appliance pair signs tokens this class creates, while the app pair is used only when
     * validating tokens that arrive.
     */
    @Autowired @Qualifier("appliance-hmac-config") HmacConfig applianceHmacConfig;                  
    @Autowired @Qualifier("app-hmac-config") HmacConfig appHmacConfig;

    /**
     * The time and URI go into the signed string verbatim, so any difference in formatting or
     * query string changes the result.
     */
    public String generateFingerprint(byte[] payload, String privateKey, String requestMethod, String currentTime, String fullUri) throws NoSuchAlgorithmException, InvalidKeyException, IllegalStateException, UnsupportedEncodingException {
        logger.debug("Request Method: "+requestMethod);
        
        // Compute the hashed payload
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(payload);
        String hashedPayload = bytesToHex(hash);
        logger.debug("Hashed Payload: "+hashedPayload);

        logger.debug("Current Time: "+currentTime);

        // Create the raw fingerprint
        String rawFingerprint = DEFAULT_ALGORITHM +"." + requestMethod + "." + currentTime + "." + fullUri + "." + hashedPayload;
        logger.debug("Raw FingerPrint: "+rawFingerprint);

        // Create the hashed fingerprint using HMAC
        Mac mac = Mac.getInstance("HmacSHA256");
        SecretKeySpec signingKey = new SecretKeySpec(privateKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
        mac.init(signingKey);
        return bytesToHex(mac.doFinal(rawFingerprint.getBytes(StandardCharsets.UTF_8)));
    }

    private String bytesToHex(byte[] hash) {
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < hash.length; i++) {
            // Masking with 0xff stops sign extension of negative bytes, so -1 becomes "ff"; byte
            // 10 gives "a" and is padded to "0a", keeping two hex digits per byte.
            String hex = Integer.toHexString(0xff & hash[i]);
            if(hex.length() == 1) hexString.append('0');
            hexString.append(hex);
        }
        return hexString.toString();
    }

    /**
     * The query is appended only when present, so the URL must match the fullUri the sender
     * signed, including the query.
     */
    public static String getFullURL(HttpServletRequest request) {
        StringBuilder requestURL = new StringBuilder(request.getRequestURL().toString());
        String queryString = request.getQueryString();
    
        if (queryString == null) {
            return requestURL.toString();
        } else {
            return requestURL.append('?').append(queryString).toString();
        }
    }

    public Boolean validateHmacMessage(String authHeader, HttpServletRequest request) {
        logger.debug("Validating HMAC token");
        logger.debug("HMAC token receieved in the request: "+authHeader);

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Decoding and the array reads below sit outside the try, so bad Base64 or a header with
        // fewer than four fields throws to the caller instead of returning false.
        byte[] decodedHeader = Base64.getDecoder().decode(authHeader.replace("CS ", ""));
        String header = new String(decodedHeader, StandardCharsets.UTF_8);
        String[] components = header.split(";");
        logger.debug("HMAC token components: "+header);
        // Only the time and fingerprint fields are read; the algorithm and public key fields are
        // ignored.
        String apiCallTimeInStringFormat = components[1];
        String hashedFingerprint = components[3];
        try {
            Date apiCallTime = dateFormat.parse(apiCallTimeInStringFormat);
            Date currentTime = new Date();

            long secondsDifference = 0;
            // The absolute difference counts in whole seconds, so tokens dated ahead of the server
            // clock are also allowed; a gap of 60 seconds passes, while 61 fails.
            if(currentTime.compareTo(apiCallTime) > 0) secondsDifference = ( currentTime.getTime() - apiCallTime.getTime() ) / 1000;
            else  secondsDifference = ( apiCallTime.getTime() - currentTime.getTime() ) / 1000;

            if( secondsDifference > 60 ) {
                logger.error("Fingerprint has expired");
                return false;
            }

            // Body lines are rejoined with the platform separator, and the text is stripped before
            // hashing. An empty body is replaced by the app public key, matching the substitution
            // createAuthToken makes for GET.
            String payload = request.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
            if( payload == null || payload.isEmpty() ) payload = appHmacConfig.getPublicKey();
            logger.debug("Payload: "+payload);
            logger.debug("Public Key: "+appHmacConfig.getPublicKey());

            String fullURL = getFullURL(request);
            // The time string is taken from the token rather than the server clock, so the signed
            // text matches the sender's.
            String newHashedFingerPrint = generateFingerprint(payload.strip().getBytes(StandardCharsets.UTF_8), appHmacConfig.getPrivateKey(), request.getMethod(), apiCallTimeInStringFormat, fullURL);

            if( !hashedFingerprint.equals(newHashedFingerPrint) ) {
                logger.error("Fingerprint does not match");
                return false;
            }

        } catch(Exception e ) {
            logger.error("Fingerprint validation failed with error: "+e);
            return false;
        }
        logger.debug("Fingerprint match successful"); 
        return true;
    }

    public String createAuthToken(byte[] payload, String fullUri, String requestMethod) {
        try {
            String privateKey = applianceHmacConfig.getPrivateKey();
            String publicKey = applianceHmacConfig.getPublicKey();

            // GET requests are signed over the public key bytes instead of the given payload, so
            // the payload argument is ignored for them.
            if( requestMethod.equals("GET") ) payload = publicKey.getBytes(StandardCharsets.UTF_8);
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The format matches the one validateHmacMessage parses, with seconds precision in
            // UTC.
            String currentTime = dateFormat.format(new Date());

            
            String hashedFingerprint = generateFingerprint(payload, privateKey, requestMethod, currentTime, fullUri);

            // Create the authentication header
            String header = DEFAULT_ALGORITHM + ";" + currentTime + ";" + publicKey + ";" + hashedFingerprint;
            byte[] base64Header = Base64.getEncoder().encode(header.getBytes(StandardCharsets.UTF_8));
            return "CS " + new String(base64Header, StandardCharsets.UTF_8);
        } catch(Exception error) {
            // Only the message of the cause is carried over, and the checked exception is wrapped
            // as unchecked.
            throw new RuntimeException(error.getMessage());
        }
    }
}
