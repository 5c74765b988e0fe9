/*
 * Builds a token by passing a fixed prefix followed by every argument, in order, to DigestUtil.
 * trimKey removes characters 10 to 19 from any key of 20 or more characters, so a 32-character key
 * becomes 22 characters.
 */
package com.fenbera.safephotopro.jutil;

public class TokenUtil {

    private static String prefixKey = "VyODgyMjMzHuAZGlmZmMDkdOG=";

    public static String generateToken(String... args) {

        StringBuffer key = new StringBuffer();
        key.append(prefixKey);

        for (String arg : args) {
            key.append(arg);
        }

        return DigestUtil.digest(key.toString());
    }

    public static String trimKey(String key) {

        if (key.length() < 20) {
            return key;
        }

        return key.substring(0, 10) + key.substring(20);
    }

}
