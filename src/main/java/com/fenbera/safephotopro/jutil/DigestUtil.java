package com.fenbera.safephotopro.jutil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtil {

    /**
     * MD5 of the UTF-8 bytes, as 32 lower-case hex characters; an empty text stays empty
     */
    public static String digest(String text) {
        return text.isEmpty() ? "" : digest(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * MD5 of the bytes, as 32 lower-case hex characters
     */
    public static String digest(byte[] data) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
