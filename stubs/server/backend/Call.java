/*
 * Part of the backend stand-in (see BackendServer): one request's form fields, with the checks
 * the endpoints share.
 */
package backend;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

public class Call {

    /** The app's request-signing prefix (TokenUtil.prefixKey): a token is MD5(prefix + its parts). */
    static final String TOKEN_PREFIX = "VyODgyMjMzHuAZGlmZmMDkdOG=";

    public final Map<String, String> params;
    public final Store store;
    /** This server's address, ending in "/". */
    public final String base;

    public Call(Map<String, String> params, Store store, String base) {
        this.params = params;
        this.store = store;
        this.base = base;
    }

    public static class ApiError extends Exception {
        public final int code;

        public ApiError(int code, String des) {
            super(des);
            this.code = code;
        }
    }

    public String get(String name) {
        String value = params.get(name);
        return value == null ? "" : value;
    }

    /** A field that must be there. */
    public String need(String name) throws ApiError {
        String value = get(name).trim();
        if (value.isEmpty()) {
            throw new ApiError(-1, "missing field: " + name);
        }
        return value;
    }

    public int needInt(String name) throws ApiError {
        try {
            return Integer.parseInt(need(name));
        } catch (NumberFormatException e) {
            throw new ApiError(-1, "bad field: " + name);
        }
    }

    public static String md5(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, hash));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The token the app signs its request with, made from the given fields' values. */
    public static String token(String... parts) {
        return md5(TOKEN_PREFIX + String.join("", parts));
    }

    /** Checks the token field against the given fields' values. */
    public void checkToken(String... fields) throws ApiError {
        String[] values = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            values[i] = get(fields[i]);
        }
        if (!token(values).equals(get("token"))) {
            throw new ApiError(-2, "bad token");
        }
    }

    /** The signed-in user named by "userid", with the usual token (timestamp, userid). */
    public Store.User user() throws ApiError {
        checkToken("timestamp", "userid");
        Store.User user = store.users.get(need("userid"));
        if (user == null) {
            throw new ApiError(-3, "no such user");
        }
        return user;
    }
}
