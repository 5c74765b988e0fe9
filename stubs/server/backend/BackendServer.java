/*
 * Backend stand-in: a small HTTP server (JDK only) for the app's "<name>.ashx" form POSTs, the
 * crash log and the cloud store. It keeps its data in memory and its stored objects in files
 * under its folder. Run it with "java -cp target/test-classes backend.BackendServer [port] [folder]";
 * the app reaches it when the system property backend.url is "http://127.0.0.1:<port>/".
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class BackendServer {

    /** One endpoint: returns the reply's "result", or throws Call.ApiError for code <= 0. */
    public interface Endpoint {
        Object handle(Call call) throws Call.ApiError;
    }

    public final Store store;
    private final HttpServer http;
    private final Map<String, Endpoint> endpoints = new HashMap<>();

    public BackendServer(int port, File dataDir) throws IOException {
        store = new Store(dataDir);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        Users.register(this);
        Notes.register(this);
        Account.register(this);
        CloudStore.register(this);
        Folders.register(this);
        Uploads.register(this);
        Version.register(this);
        Vip.register(this);
        Recycle.register(this);
    }

    public void add(String name, Endpoint endpoint) {
        endpoints.put(name, endpoint);
    }

    /** Adds a handler for a path prefix of its own (the cloud store, for one). */
    public void addContext(String path, com.sun.net.httpserver.HttpHandler handler) {
        http.createContext(path, handler);
    }

    public BackendServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    private void serve(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1).trim();
        Endpoint endpoint = endpoints.get(name);
        if (endpoint == null) {
            send(exchange, 404, "text/plain", "no such endpoint: " + name);
            return;
        }
        Map<String, String> params = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        Map<String, Object> reply = new LinkedHashMap<>();
        synchronized (store) {
            try {
                Object result = endpoint.handle(new Call(params, store, url()));
                reply.put("code", 1);
                reply.put("des", "");
                if (result instanceof Reply) {
                    reply.putAll(((Reply) result).fields);
                } else {
                    reply.put("result", result);
                }
            } catch (Call.ApiError e) {
                reply.put("code", e.code);
                reply.put("des", e.getMessage());
            }
        }
        System.out.println("[backend] " + name + " " + params + " -> " + reply.get("code"));
        send(exchange, 200, "application/json; charset=utf-8", Json.write(reply));
    }

    /** A reply with fields beside "result" (ext, ext1, ... or a "des" to show). */
    public static class Reply {
        final Map<String, Object> fields;

        public Reply(Object... pairs) {
            fields = Json.map(pairs);
        }
    }

    public static Map<String, String> parseForm(String body) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    public static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : "target/backend-data");
        BackendServer server = new BackendServer(port, dir).start();
        System.out.println("backend stand-in listening on " + server.url());
    }
}
