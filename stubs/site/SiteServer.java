/*
 * Stand-in for the app's web site API (http://m.privavo.com/). It serves only the three calls the
 * app makes from Java:
 *
 *   GET  [/S-session]/api.ashx?action=get-hash     -> <hash>KEY</hash>, KEY = hex SHA-256 of the
 *                                                     session id (e.g. "S-abc123"); 403 without a
 *                                                     session segment
 *   GET  [/S-session]/externaliconnect?...          -> register-itoken, unregister-itoken, or the
 *                                                     device's data; records what it got
 *   POST [/S-session]/externalupload?...            -> multipart/form-data with the part
 *                                                     "uploaded"; records its bytes and the query
 *
 * Anything else gets 404. It listens on 127.0.0.1 port 80 and prints one line per request.
 *
 * Run it on its own (from the project root; port 80 needs root or the matching capability):
 *
 *   java stubs/site/SiteServer.java
 *
 * or in-process from a test: SiteServer site = SiteServer.start();
 *
 * stubs/hosts maps m.privavo.com to 127.0.0.1. Pass it to the JVM that runs the app so the app's
 * URLs reach this server: -Djdk.net.hosts.file=stubs/hosts
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class SiteServer {

    public static final String HOST = "127.0.0.1";
    public static final int PORT = 80;

    private static final Pattern UPLOADED_NAME =
            Pattern.compile("(?i);\\s*name=\"?uploaded\"?\\s*(;|$)");

    /** One received photo: the exact bytes of the "uploaded" part and the request's query. */
    public static class Upload {
        public final byte[] bytes;
        public final Map<String, String> query;

        public Upload(byte[] bytes, Map<String, String> query) {
            this.bytes = bytes;
            this.query = query;
        }
    }

    private final HttpServer server;
    private final Map<String, String> registrations = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    private final List<Upload> uploads = new CopyOnWriteArrayList<>();

    private SiteServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1:80 and returns it. */
    public static SiteServer start() throws IOException {
        SiteServer site = new SiteServer();
        site.server.start();
        return site;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("SiteServer listening on http://" + HOST + ":" + PORT + "/");
    }

    /** Hash key -> registration id, from register-itoken (and removed by unregister-itoken). */
    public Map<String, String> registrations() {
        return registrations;
    }

    /** iphoneid -> query of the device's externaliconnect call. */
    public Map<String, Map<String, String>> devices() {
        return devices;
    }

    public List<Upload> uploads() {
        return uploads;
    }

    /** The key get-hash returns for a session id (the whole "S-..." segment). */
    public static String hashKeyFor(String sessionId) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(sessionId.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String[] segments = exchange.getRequestURI().getRawPath().split("/");
            String endpoint = segments.length == 0 ? "" : segments[segments.length - 1];
            String session = null;
            for (String segment : segments) {
                if (segment.startsWith("S-")) {
                    session = segment;
                    break;
                }
            }
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());

            switch (endpoint) {
                case "api.ashx":
                    hash(exchange, session, query);
                    break;
                case "externaliconnect":
                    connect(exchange, query);
                    break;
                case "externalupload":
                    upload(exchange, query);
                    break;
                default:
                    respond(exchange, 404, "text/plain", "Not Found");
            }
        } finally {
            exchange.close();
        }
    }

    private void hash(HttpExchange exchange, String session, Map<String, String> query) throws IOException {
        if (!"get-hash".equals(query.get("action"))) {
            respond(exchange, 404, "text/plain", "Not Found");
        } else if (session == null) {
            respond(exchange, 403, "text/plain", "No session");
        } else {
            respond(exchange, 200, "text/xml", "<hash>" + hashKeyFor(session) + "</hash>");
        }
    }

    private void connect(HttpExchange exchange, Map<String, String> query) throws IOException {
        String action = query.get("a");
        if ("register-itoken".equals(action)) {
            registrations.put(query.get("hash"), query.get("itoken"));
        } else if ("unregister-itoken".equals(action)) {
            registrations.remove(query.get("hash"));
        } else {
            devices.put(query.get("iphoneid"), query);
        }
        respond(exchange, 200, "text/plain", "OK");
    }

    private void upload(HttpExchange exchange, Map<String, String> query) throws IOException {
        byte[] photo = null;
        if ("POST".equals(exchange.getRequestMethod())) {
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] body = exchange.getRequestBody().readAllBytes();
            photo = findUploadedPart(contentType, body);
        }
        if (photo == null) {
            respond(exchange, 400, "text/plain", "Missing part uploaded");
            return;
        }
        uploads.add(new Upload(photo, query));
        respond(exchange, 200, "text/plain", "OK");
    }

    /**
     * Returns the bytes of the part named "uploaded", or null. The body is read as ISO-8859-1,
     * which maps each byte to one char, so string indexes are byte indexes.
     */
    private static byte[] findUploadedPart(String contentType, byte[] body) {
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data")) {
            return null;
        }
        String boundary = null;
        for (String param : contentType.split(";")) {
            param = param.trim();
            if (param.toLowerCase().startsWith("boundary=")) {
                boundary = param.substring("boundary=".length());
            }
        }
        if (boundary == null || boundary.isEmpty()) {
            return null;
        }

        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int pos = text.indexOf(delimiter);
        while (pos >= 0) {
            int start = pos + delimiter.length();
            if (text.startsWith("--", start)) {
                break;
            }
            start = text.indexOf("\r\n", start);
            if (start < 0) {
                break;
            }
            start += 2;
            int headersEnd = text.indexOf("\r\n\r\n", start);
            if (headersEnd < 0) {
                break;
            }
            int contentStart = headersEnd + 4;
            int next = text.indexOf("\r\n" + delimiter, contentStart);
            if (next < 0) {
                break;
            }
            for (String header : text.substring(start, headersEnd).split("\r\n")) {
                if (header.toLowerCase().startsWith("content-disposition:")
                        && UPLOADED_NAME.matcher(header).find()) {
                    return Arrays.copyOfRange(body, contentStart, next);
                }
            }
            pos = next + 2;
        }
        return null;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return Collections.unmodifiableMap(query);
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return Collections.unmodifiableMap(query);
    }

    private static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
