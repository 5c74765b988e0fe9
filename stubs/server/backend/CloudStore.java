/*
 * Part of the backend stand-in (see BackendServer): the cloud store (Qiniu) stand-in. It takes the
 * uploads of the real qiniu-android-sdk 7.3.15 once its UploadManager is pointed at <base>qiniu
 * (the app's jutil/UploadConfig does that when backend.url is set): the form upload (a multipart
 * POST of key, token and file) and the resumable upload of bigger files (mkblk, bput, mkfile with
 * "Authorization: UpToken <token>"). Upload tokens are Qiniu's form "accessKey:sign:policy", the
 * policy the URL-safe Base64 of {"scope","deadline"} and the sign the URL-safe Base64 of its
 * HMAC-SHA1 under the secret key; each upload checks them. Objects are files under
 * <folder>/objects; GET <base>file/<key> serves them. DDXMGetToken.ashx hands the tokens to the app.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CloudStore {

    static final String ACCESS_KEY = "standin-access-key";
    private static final String SECRET_KEY = "standin-secret-key";
    static final String BUCKET = "safephoto";

    /** The blocks of resumable uploads in progress, by their last context. */
    private final Map<String, byte[]> blocks = new HashMap<>();
    private final Store store;
    private final File objects;

    private CloudStore(Store store) {
        this.store = store;
        objects = new File(store.dataDir, "objects");
        objects.mkdirs();
    }

    static void register(BackendServer server) {
        CloudStore cloud = new CloudStore(server.store);
        server.addContext("/qiniu", cloud::upload);
        server.addContext("/file/", cloud::download);
        server.add("DDXMGetToken.ashx", CloudStore::getToken);
    }

    /** The upload tokens for pictures and videos (padded as the app expects) and the bucket they are for. */
    private static Object getToken(Call call) throws Call.ApiError {
        call.user();
        return Json.map("UpTokenPic", call.store.padToken(upToken()), "UpTokenVideo", call.store.padToken(upToken()),
                "UpTokenID", BUCKET);
    }

    /** An upload token for the bucket, valid for a day. */
    public static String upToken() {
        long deadline = System.currentTimeMillis() / 1000 + 24 * 3600;
        String policy = b64(Json.write(Json.map("scope", BUCKET, "deadline", deadline)).getBytes(StandardCharsets.UTF_8));
        return ACCESS_KEY + ":" + sign(policy) + ":" + policy;
    }

    /** The file of a stored object, or null when there is none of this key. */
    public static File object(Store store, String key) {
        File file = new File(store.dataDir, "objects/" + key);
        return goodKey(key) && file.isFile() ? file : null;
    }

    private static boolean goodKey(String key) {
        return key != null && !key.isEmpty() && !key.contains("/") && !key.equals(".") && !key.equals("..");
    }

    private static String b64(byte[] data) {
        return Base64.getUrlEncoder().encodeToString(data);
    }

    private static String sign(String policy) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return b64(mac.doFinal(policy.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Null when the token is good, else the error to answer. */
    public static String checkToken(String token) {
        String[] parts = token == null ? new String[0] : token.split(":");
        if (parts.length != 3 || !ACCESS_KEY.equals(parts[0]) || !sign(parts[2]).equals(parts[1])) {
            return "bad token";
        }
        String policy = new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8);
        Matcher scope = Pattern.compile("\"scope\":\"([^\"]*)\"").matcher(policy);
        Matcher deadline = Pattern.compile("\"deadline\":(\\d+)").matcher(policy);
        if (!scope.find() || !scope.group(1).split(":")[0].equals(BUCKET) || !deadline.find()) {
            return "bad token";
        }
        return Long.parseLong(deadline.group(1)) < System.currentTimeMillis() / 1000 ? "expired token" : null;
    }

    private void upload(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath().substring("/qiniu".length());
        byte[] body = BackendServer.readAll(exchange.getRequestBody());
        int status = 200;
        Map<String, Object> reply;
        synchronized (store) {
            try {
                reply = path.isEmpty() || path.equals("/") ? formUpload(exchange, body) : resumable(exchange, path, body);
            } catch (UploadError e) {
                status = e.status;
                reply = Json.map("error", e.getMessage());
            } catch (RuntimeException e) {
                status = 400;
                reply = Json.map("error", "bad request: " + e);
            }
        }
        System.out.println("[cloud] " + exchange.getRequestMethod() + " " + path + " -> " + status);
        exchange.getResponseHeaders().set("X-Reqid", "standin" + store.nextId());
        BackendServer.send(exchange, status, "application/json", Json.write(reply));
    }

    private static class UploadError extends Exception {
        final int status;

        UploadError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private Map<String, Object> formUpload(HttpExchange exchange, byte[] body) throws UploadError, IOException {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(
                String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        if (!boundary.find()) {
            throw new UploadError(400, "not a multipart form");
        }
        Map<String, byte[]> fields = multipart(body, boundary.group(1));
        String error = checkToken(fields.containsKey("token") ? new String(fields.get("token"), StandardCharsets.UTF_8) : null);
        if (error != null) {
            throw new UploadError(401, error);
        }
        byte[] data = fields.get("file");
        if (data == null) {
            throw new UploadError(400, "file is missing");
        }
        String key = fields.containsKey("key") ? new String(fields.get("key"), StandardCharsets.UTF_8) : null;
        return save(key, data);
    }

    private Map<String, Object> resumable(HttpExchange exchange, String path, byte[] body) throws UploadError, IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String error = checkToken(auth != null && auth.startsWith("UpToken ") ? auth.substring(8) : null);
        if (error != null) {
            throw new UploadError(401, error);
        }
        String[] parts = path.substring(1).split("/");
        if (parts[0].equals("mkblk") && parts.length == 2) {
            return chunk(new byte[0], body);
        }
        if (parts[0].equals("bput") && parts.length == 3) {
            byte[] block = blocks.remove(parts[1]);
            if (block == null || block.length != Long.parseLong(parts[2])) {
                throw new UploadError(701, "no such block or wrong offset");
            }
            return chunk(block, body);
        }
        if (parts[0].equals("mkfile") && parts.length >= 2) {
            String key = null;
            for (int i = 2; i + 1 < parts.length; i += 2) {
                if (parts[i].equals("key")) {
                    key = new String(Base64.getUrlDecoder().decode(parts[i + 1]), StandardCharsets.UTF_8);
                }
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (String ctx : new String(body, StandardCharsets.UTF_8).split(",")) {
                byte[] block = blocks.remove(ctx);
                if (block == null) {
                    throw new UploadError(701, "no such block");
                }
                data.write(block);
            }
            if (data.size() != Long.parseLong(parts[1])) {
                throw new UploadError(400, "size does not match");
            }
            return save(key, data.toByteArray());
        }
        throw new UploadError(404, "no such call");
    }

    /** Appends a chunk to a block and answers the block's new context. */
    private Map<String, Object> chunk(byte[] block, byte[] chunk) {
        byte[] joined = new byte[block.length + chunk.length];
        System.arraycopy(block, 0, joined, 0, block.length);
        System.arraycopy(chunk, 0, joined, block.length, chunk.length);
        String ctx = "ctx" + store.nextId() + store.filler(12);
        blocks.put(ctx, joined);
        CRC32 crc = new CRC32();
        crc.update(chunk);
        return Json.map("ctx", ctx, "checksum", "", "crc32", crc.getValue(), "offset", joined.length, "host", "");
    }

    private Map<String, Object> save(String key, byte[] data) throws UploadError, IOException {
        String hash = Call.md5(new String(data, StandardCharsets.ISO_8859_1));
        if (key == null) {
            key = hash;
        }
        if (!goodKey(key)) {
            throw new UploadError(400, "bad key");
        }
        Files.write(new File(objects, key).toPath(), data);
        return Json.map("hash", hash, "key", key);
    }

    private void download(HttpExchange exchange) throws IOException {
        String key = java.net.URLDecoder.decode(exchange.getRequestURI().getRawPath().substring("/file/".length()),
                StandardCharsets.UTF_8);
        File file = object(store, key);
        System.out.println("[cloud] GET " + key + " -> " + (file == null ? 404 : 200));
        if (file == null) {
            BackendServer.send(exchange, 404, "text/plain", "no such object");
        } else {
            BackendServer.send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
        }
    }

    /** The parts of a multipart form by name. */
    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> fields = new HashMap<>();
        byte[] mark = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, mark, 0);
        while (at >= 0) {
            int start = at + mark.length + 2;
            int next = indexOf(body, mark, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd > 0 && headerEnd < next) {
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                if (name.find()) {
                    int from = headerEnd + 4;
                    byte[] value = new byte[Math.max(0, next - 2 - from)];
                    System.arraycopy(body, from, value, 0, value.length);
                    fields.put(name.group(1), value);
                }
            }
            at = next;
        }
        return fields;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
