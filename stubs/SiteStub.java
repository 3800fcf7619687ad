// Stand-in for the lending site that the app wraps; not part of the app. The JDK's own HTTP
// server on 127.0.0.1, answering what Reminders and Updater ask of the site, and a plain
// page for everything else the web view opens. Start:
//   java stubs/SiteStub.java <port> <latest version> <apk file> <reminders.json>
// reminders.json is a JSON array of {"id", "title", "body", "url", "kind" (optional)},
// read afresh on each request. The tests start the same class in-process.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SiteStub {
    private static final Pattern RPC_ID = Pattern.compile("\"id\"\\s*:\\s*(\"[^\"]*\"|-?[0-9.]+|null)");
    private static final String JSON = "application/json";

    private final Set<String> devices = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private final String version;
    private final Path apk;
    private final Path reminders;

    private SiteStub(String version, Path apk, Path reminders) {
        this.version = version;
        this.apk = apk;
        this.reminders = reminders;
    }

    /** Starts the site on 127.0.0.1:port (0: a free port) and returns its server. */
    public static HttpServer start(int port, String version, Path apk, Path reminders) throws IOException {
        SiteStub site = new SiteStub(version, apk, reminders);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", site::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], Path.of(args[2]), Path.of(args[3]));
        System.out.println("Site stand-in at http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String token = bearer(ex);
            switch (ex.getRequestMethod() + " " + ex.getRequestURI().getPath()) {
                case "POST /app/device" -> register(ex, token);
                case "POST /app/device/forget" -> {
                    if (token != null) devices.remove(token);
                    send(ex, 200, JSON, "{}");
                }
                case "GET /app/reminders" -> {
                    if (token == null || !devices.contains(token)) send(ex, 401, JSON, "{\"error\":\"unknown device\"}");
                    else send(ex, 200, JSON, "{\"reminders\":" + Files.readString(reminders) + "}");
                }
                case "GET /app/latest" -> send(ex, 200, JSON, "{\"version\":\"" + version + "\"}");
                case "GET /app/download" -> send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
                default -> {
                    if (ex.getRequestMethod().equals("GET")) {
                        send(ex, 200, "text/html; charset=utf-8",
                            "<!doctype html><html><head><title>Site stand-in</title></head><body><p>A page of the site.</p></body></html>");
                    } else {
                        send(ex, 404, JSON, "{}");
                    }
                }
            }
        } finally {
            ex.close();
        }
    }

    /** JSON-RPC call from a signed-in session: answers this device's token, new or known. */
    private void register(HttpExchange ex, String token) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie == null || !cookie.contains("session_id=")) {
            send(ex, 403, JSON, "{\"error\":\"not signed in\"}");
            return;
        }
        Matcher id = RPC_ID.matcher(body);
        if (token == null || !devices.contains(token)) {
            byte[] bytes = new byte[24];
            random.nextBytes(bytes);
            token = HexFormat.of().formatHex(bytes);
            devices.add(token);
        }
        send(ex, 200, JSON, "{\"jsonrpc\":\"2.0\",\"id\":" + (id.find() ? id.group(1) : "null")
            + ",\"result\":{\"token\":\"" + token + "\"}}");
    }

    private static String bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }
}
