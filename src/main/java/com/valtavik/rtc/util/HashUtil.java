/*
 * Turns any string, null included, into its 32-character lowercase hex MD5 digest, so equal text
 * always yields equal output.
 */
package com.valtavik.rtc.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hex text of a string's MD5 digest, used as a short identity of log lines and token parts.
 */
public class HashUtil {

    public static String hash(String text) {
        try {
            // A null argument is hashed as the text "null", encoded as UTF-8.
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking gives 0..255, so each byte is exactly two digits; byte -1 becomes "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
