/*
 * Stand-in for the SHFT API server, which can't be had here: a plain sign-in and ad service on
 * 127.0.0.1, JDK only. It issues random tokens, serves the ads in advertisements.json beside this
 * file and the placeholder images in this folder, answers an authenticated DELETE with no content
 * and echoes other authenticated requests.
 * Run it from the project's root: java stubs/shftapi/ShftApiServer.java [port] (8089 unless given).
 */
package shftapi;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShftApiServer {

    public static final String BASE_PATH = "/api/v1";
    private static final Path DATA = Paths.get("stubs", "shftapi");
    private static final Pattern AUTH = Pattern.compile(BASE_PATH + "/applications/[^/]+/auth/user(?:/([^/]+))?");
    private static final Pattern IMAGE = Pattern.compile("/images/([\\w-]+\\.png)");

    private final HttpServer server;
    private final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();

    /** The last request received, for the tests that start this server in-process. */
    public volatile String lastPath, lastBody;
    public volatile Headers lastHeaders;

    private ShftApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on the port (0 for a free one). */
    public static ShftApiServer start(int port) throws IOException {
        return new ShftApiServer(port);
    }

    public static void main(String[] args) throws IOException {
        ShftApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("SHFT API stand-in listening on " + server.apiUrl());
    }

    public String apiUrl() {
        return root() + BASE_PATH;
    }

    private String root() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        }
        lastPath = path;
        lastBody = body;
        lastHeaders = exchange.getRequestHeaders();

        Matcher image = IMAGE.matcher(path);
        Matcher auth = AUTH.matcher(path);
        if (method.equals("GET") && image.matches() && Files.exists(DATA.resolve(image.group(1)))) {
            send(exchange, 200, "image/png", Files.readAllBytes(DATA.resolve(image.group(1))));
        } else if (!path.startsWith(BASE_PATH + "/")) {
            sendJson(exchange, 404, "{\"error\": \"not found\"}");
        } else if (method.equals("POST") && auth.matches()) {
            if (exchange.getRequestHeaders().getFirst("SHFT-API-KEY") == null) {
                sendJson(exchange, 401, "{\"error\": \"missing SHFT-API-KEY header\"}");
                return;
            }
            String token = UUID.randomUUID().toString();
            issuedTokens.add(token);
            String userId = auth.group(1) != null ? auth.group(1) : UUID.randomUUID().toString();
            sendJson(exchange, 200, "{\"accessToken\": " + quote(token) + ", \"userId\": " + quote(userId)
                    + ", \"advertisements\": " + advertisements() + "}");
        } else if (!issuedTokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("authorization")))) {
            sendJson(exchange, 401, "{\"error\": \"unknown or missing access token\"}");
        } else if (method.equals("GET") && path.equals(BASE_PATH + "/advertisements/xpromo")) {
            sendJson(exchange, 200, "{\"advertisements\": " + advertisements() + "}");
        } else if (method.equals("DELETE")) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        } else {
            // The object sent, with the method and path added.
            String object = body.startsWith("{") && body.endsWith("}") ? body.substring(1, body.length() - 1).trim() : "";
            sendJson(exchange, 200, "{" + (object.isEmpty() ? "" : object + ", ") + "\"method\": " + quote(method)
                    + ", \"path\": " + quote(path) + "}");
        }
    }

    /** The ads of the data file, their image URLs pointing at this server. */
    private String advertisements() throws IOException {
        String ads = new String(Files.readAllBytes(DATA.resolve("advertisements.json")), StandardCharsets.UTF_8);
        return ads.replace("${baseUrl}", root());
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
