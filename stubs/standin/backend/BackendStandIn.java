/*
 * Stand-in for VelneZa's backend, the game's server the mod talks to over HTTP and WebSocket,
 * which cannot be had here. It is a plain store of JSON by path, not a rebuild of that server:
 *
 *  - POST, PUT or PATCH stores the request body under the request's path and answers what is then
 *    stored there: PUT replaces; POST and PATCH of a JSON object onto a stored JSON object set its
 *    members and keep the others (so a seeded answer, such as a session's, keeps what the test gave;
 *    a member stored as a string takes an array or object sent for it as its JSON text); a POST of a
 *    JSON object onto a stored JSON array appends it and answers the object (a list read back after a
 *    create holds what was created); an object without an "id" gets one as it is appended, as a
 *    created record has: the next number, unique in that array (a string when the array's ids are). GET answers what is stored under the path (404 with a JSON error when nothing); DELETE
 *    removes it. The query string is kept apart: it is logged, never part of the key. A body-less
 *    POST, PUT or PATCH stores nothing and answers what is stored there (204 when nothing).
 *  - A PUT whose Content-Type is not JSON (e.g. image/png) keeps its bytes and type apart; GET of that path
 *    answers them as given (a skin image the mod downloads).
 *  - It can start from a seed file: a JSON object of path to body, e.g. {"/api/npcs": [...]}.
 *  - WebSocket upgrades on any path (the mod opens "/ws?uuid=..." on its backend URL, the same
 *    host and port as its HTTP calls) are accepted and kept; what a socket sends is logged.
 *  - The body of a POST to /__push is sent as one text message to every connected socket.
 *  - Every request and every socket event is logged on one line to stdout (an HTTP body past 1000
 *    characters is cut there in the log, not in the store); log() gives the lines to a test.
 *
 * The mod sends HTTP and WebSocket to one port, so each listening port is a small front that reads
 * the head of each connection and hands it, bytes unchanged, to the JDK HttpServer or to the
 * Java-WebSocket server, both on free loopback ports of their own. Two ports are listened on:
 * the backend URL (3000) and the portal URL the mod derives from it (5001); both serve the one store.
 *
 * Run: BackendStandIn [--seed FILE] [HTTP_PORT [PORTAL_PORT]]   (defaults 3000 5001; 0 = free port)
 * In a test: BackendStandIn s = BackendStandIn.start(0, 0, seed); ... s.stop();
 */
package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class BackendStandIn {
    public static final String PUSH_PATH = "/__push";
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private final Map<String, String> store = new ConcurrentHashMap<>();
    private final Map<String, Map.Entry<String, byte[]>> files = new ConcurrentHashMap<>();
    private final List<String> log = new ArrayList<>();
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "backend-stand-in");
        t.setDaemon(true);
        return t;
    });
    private final HttpServer http;
    private final Sockets sockets;
    private final ServerSocket front;
    private final ServerSocket portalFront;

    private BackendStandIn(int httpPort, int portalPort, Path seed) throws IOException {
        if (seed != null) {
            JsonObject paths = JsonParser.parseString(Files.readString(seed)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : paths.entrySet()) {
                String key = e.getKey().startsWith("/") ? e.getKey() : "/" + e.getKey();
                store.put(key, e.getValue().toString());
            }
            log("SEED " + store.size() + " paths from " + seed);
        }
        http = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        sockets = new Sockets();
        sockets.setReuseAddr(true);
        sockets.setDaemon(true);
        sockets.start();
        try {
            if (!sockets.started.await(10, TimeUnit.SECONDS)) throw new IOException("WebSocket server did not start");
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        front = listen(httpPort);
        portalFront = listen(portalPort);
    }

    /** Starts the stand-in on 127.0.0.1; a port of 0 picks a free one. The seed may be null. */
    public static BackendStandIn start(int httpPort, int portalPort, Path seed) throws IOException {
        return new BackendStandIn(httpPort, portalPort, seed);
    }

    public int httpPort() { return front.getLocalPort(); }

    public int portalPort() { return portalFront.getLocalPort(); }

    /** Every line logged so far, oldest first. */
    public List<String> log() {
        synchronized (log) { return List.copyOf(log); }
    }

    /** Sends a text message to every connected socket; returns how many got it. */
    public int push(String message) {
        int n = sockets.getConnections().size();
        sockets.broadcast(message);
        log("PUSH to " + n + " sockets: " + oneLine(message));
        return n;
    }

    public void stop() {
        closeQuietly(front);
        closeQuietly(portalFront);
        try { sockets.stop(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        open.forEach(BackendStandIn::closeQuietly);
        http.stop(0);
        pool.shutdownNow();
        log("STOP");
    }

    // ---- the fronts: one port for HTTP and WebSocket alike ----

    private ServerSocket listen(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(LOOPBACK, port));
        pool.execute(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    pool.execute(() -> relay(client));
                } catch (IOException e) {
                    if (!server.isClosed()) log("ERROR accept on " + port + ": " + e.getMessage());
                }
            }
        });
        log("LISTEN http://127.0.0.1:" + server.getLocalPort() + " (HTTP, and WebSocket on any path)");
        return server;
    }

    /** Reads the head of a connection, then pipes it both ways to the WebSocket or HTTP server. */
    private void relay(Socket client) {
        open.add(client);
        try (client) {
            InputStream in = client.getInputStream();
            byte[] head = readHead(in);
            if (head.length == 0) return;
            int target = isWebSocketUpgrade(head) ? sockets.getPort() : http.getAddress().getPort();
            try (Socket server = new Socket(LOOPBACK, target)) {
                open.add(server);
                server.getOutputStream().write(head);
                pool.execute(() -> pipe(in, server));
                pipe(server.getInputStream(), client);
            } finally {
                open.removeIf(Socket::isClosed);
            }
        } catch (IOException ignored) {
            // the peer went away
        } finally {
            open.remove(client);
        }
    }

    private static byte[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            head.write(buf, 0, n);
            String text = head.toString(StandardCharsets.ISO_8859_1);
            if (text.contains("\r\n\r\n") || head.size() > 65536) break;
        }
        return head.toByteArray();
    }

    private static boolean isWebSocketUpgrade(byte[] head) {
        String text = new String(head, StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT);
        int end = text.indexOf("\r\n\r\n");
        for (String line : (end < 0 ? text : text.substring(0, end)).split("\r\n")) {
            if (line.startsWith("upgrade:") && line.contains("websocket")) return true;
        }
        return false;
    }

    private static void pipe(InputStream from, Socket to) {
        try {
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = from.read(buf)) >= 0) {
                out.write(buf, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
            // one side closed
        }
    }

    // ---- HTTP: a store of JSON by path ----

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        String body;
        byte[] raw;
        try (InputStream in = ex.getRequestBody()) {
            raw = in.readAllBytes();
            body = new String(raw, StandardCharsets.UTF_8);
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (method.equals("PUT") && type != null && !type.contains("json") && raw.length > 0) {
            files.put(path, Map.entry(type, raw));
            log("HTTP PUT " + path + " -> 200 (" + raw.length + " bytes " + type + ")");
            answer(ex, 200, type, new byte[0]);
            return;
        }
        if (method.equals("GET") && files.containsKey(path)) {
            Map.Entry<String, byte[]> file = files.get(path);
            log("HTTP GET " + path + (query == null ? "" : "?" + query) + " -> 200 (" + file.getValue().length + " bytes " + file.getKey() + ")");
            answer(ex, 200, file.getKey(), file.getValue());
            return;
        }
        int status;
        String answer;
        if (PUSH_PATH.equals(path) && method.equals("POST")) {
            JsonObject sent = new JsonObject();
            sent.addProperty("sent", push(body));
            status = 200;
            answer = sent.toString();
        } else {
            switch (method) {
                case "POST", "PUT", "PATCH" -> {
                    String created = method.equals("POST") ? appended(path, body) : null;
                    if (created == null && !body.isBlank()) store.put(path, method.equals("PUT") ? body : merged(store.get(path), body));
                    answer = created != null ? created : store.get(path);
                    status = answer == null ? 204 : 200;
                }
                case "GET" -> {
                    answer = store.get(path);
                    status = answer == null ? 404 : 200;
                    if (answer == null) answer = error("nothing stored at " + path);
                }
                case "DELETE" -> {
                    answer = store.remove(path);
                    status = answer == null ? 404 : 200;
                    if (answer == null) answer = error("nothing stored at " + path);
                }
                default -> {
                    status = 405;
                    answer = error("method " + method + " not handled");
                }
            }
        }
        log("HTTP " + method + " " + path + (query == null ? "" : "?" + query) + " -> " + status
                + (body.isBlank() ? "" : " " + oneLine(body.length() > 1000 ? body.substring(0, 1000) + "... (" + body.length() + " chars)" : body)));
        answer(ex, status, "application/json; charset=utf-8", answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange ex, int status, String type, byte[] out) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // Each connection is handed whole to HTTP or to WebSocket, so none is kept for a later request
        // (a WebSocket upgrade sent over a kept HTTP connection would never reach the socket server).
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The body's members set on the stored object; any other body or stored value is replaced. */
    private static String merged(String stored, String body) {
        try {
            JsonElement old = stored == null ? null : JsonParser.parseString(stored);
            JsonElement given = JsonParser.parseString(body);
            if (old == null || !old.isJsonObject() || !given.isJsonObject()) return body;
            JsonObject result = old.getAsJsonObject().deepCopy();
            given.getAsJsonObject().entrySet().forEach(member -> result.add(member.getKey(), kept(result.get(member.getKey()), member.getValue())));
            return result.toString();
        } catch (RuntimeException notJson) {
            return body;
        }
    }

    /**
     * Appends the body's object to the array stored at the path, given an id when it has none, as a created record;
     * answers the object, or null when the stored value is no array or the body no object.
     */
    private String appended(String path, String body) {
        try {
            String stored = store.get(path);
            JsonElement old = stored == null ? null : JsonParser.parseString(stored);
            JsonElement given = JsonParser.parseString(body);
            if (old == null || !old.isJsonArray() || given == null || !given.isJsonObject()) return null;
            if (!given.getAsJsonObject().has("id")) given.getAsJsonObject().add("id", nextId(old.getAsJsonArray()));
            old.getAsJsonArray().add(given);
            store.put(path, old.toString());
            return given.toString();
        } catch (RuntimeException notJson) {
            return null;
        }
    }

    /** The next number, past the array's size and its numeric ids; a string when the array's ids are strings. */
    private static JsonPrimitive nextId(JsonArray array) {
        long next = array.size() + 1;
        boolean text = false;
        for (JsonElement record : array) {
            JsonElement id = record.isJsonObject() ? record.getAsJsonObject().get("id") : null;
            if (id == null || !id.isJsonPrimitive()) continue;
            text |= id.getAsJsonPrimitive().isString();
            try {
                next = Math.max(next, Long.parseLong(id.getAsString()) + 1);
            } catch (NumberFormatException named) {
                // an id such as "ch1" holds no number to pass
            }
        }
        return text ? new JsonPrimitive(String.valueOf(next)) : new JsonPrimitive(next);
    }

    /** A member stored as a string keeps that shape: an array or object sent for it is stored as its JSON text. */
    private static JsonElement kept(JsonElement stored, JsonElement sent) {
        boolean text = stored != null && stored.isJsonPrimitive() && stored.getAsJsonPrimitive().isString();
        return text && (sent.isJsonArray() || sent.isJsonObject()) ? new JsonPrimitive(sent.toString()) : sent;
    }

    private static String error(String message) {
        JsonObject e = new JsonObject();
        e.addProperty("error", message);
        return e.toString();
    }

    // ---- WebSocket: kept sockets, logged messages ----

    private final class Sockets extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Sockets() { super(new InetSocketAddress(LOOPBACK, 0)); }

        @Override public void onStart() { started.countDown(); }

        @Override public void onOpen(WebSocket conn, ClientHandshake hs) {
            log("WS open " + hs.getResourceDescriptor() + " (" + getConnections().size() + " connected)");
        }

        @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            log("WS close " + conn.getResourceDescriptor() + " " + code + " " + oneLine(reason));
        }

        @Override public void onMessage(WebSocket conn, String message) {
            log("WS message " + conn.getResourceDescriptor() + " " + oneLine(message));
        }

        @Override public void onMessage(WebSocket conn, ByteBuffer message) {
            log("WS message " + conn.getResourceDescriptor() + " " + message.remaining() + " bytes");
        }

        @Override public void onError(WebSocket conn, Exception e) {
            log("WS error " + (conn == null ? "" : conn.getResourceDescriptor() + " ") + e);
        }
    }

    // ---- log and helpers ----

    private void log(String line) {
        synchronized (log) { log.add(line); }
        System.out.println("[backend] " + line);
    }

    private static String oneLine(String s) {
        return s == null ? "" : s.replace('\r', ' ').replace('\n', ' ');
    }

    private static void closeQuietly(AutoCloseable c) {
        try { c.close(); } catch (Exception ignored) { /* closing anyway */ }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        Path seed = null;
        List<Integer> ports = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--seed") && i + 1 < args.length) seed = Path.of(args[++i]);
            else ports.add(Integer.parseInt(args[i]));
        }
        BackendStandIn s = start(ports.size() > 0 ? ports.get(0) : 3000, ports.size() > 1 ? ports.get(1) : 5001, seed);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("[backend] ready: backend http://127.0.0.1:" + s.httpPort() + ", portal http://127.0.0.1:"
                + s.portalPort() + ", push with POST " + PUSH_PATH + "; Ctrl-C stops");
        new CountDownLatch(1).await();
    }
}
