// Stands in for the app's servers (the HTTP API under /appServices and /rates, the chat relay and the
// S3 file storage): one small local server on 127.0.0.1 that keeps real state from its own requests.
package com.zalrebex.standin.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Start with {@code main(port)} or, in tests, {@code start(0)} (a free port, returned) and {@code stop()}.
 * The app is pointed at it with the system property {@code wizzy.server=http://127.0.0.1:<port>}.
 */
public class StandInServer {
    static final ObjectMapper JSON = new ObjectMapper();

    final AppServices api = new AppServices(new Catalog());
    final ChatRelay relay = new ChatRelay(api);
    final FileStore files = new FileStore();
    private HttpServer server;
    private ServerSocket front;
    private ExecutorService executor;
    /** The app's open connections: closed at stop, so that no request waits on a server that is gone. */
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        int port = new StandInServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8901);
        System.out.println("Stand-in server on http://127.0.0.1:" + port + " (run the app with -Dwizzy.server=http://127.0.0.1:" + port + ")");
    }

    /**
     * The port given (0: a free one) is a plain socket listener: it answers /s3/ itself, because the S3
     * client reads header names such as "ETag" case-sensitively and HttpServer sends them as "Etag", and it
     * passes every other connection through to the HttpServer on another loopback port.
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/appServices/", this::handleApi);
        server.createContext("/rates/", this::handleApi);
        server.createContext("/relay/", this::handleRelay);
        server.createContext("/stickers/", this::handleStickerFile);
        server.createContext("/backgrounds/", this::handleBackgrounds);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        front = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        executor.execute(this::accept);
        return front.getLocalPort();
    }

    public void stop() {
        try {
            front.close();
        } catch (IOException ignored) {
            // already closed
        }
        server.stop(0);
        executor.shutdownNow();
        for (Socket client : clients) {
            try {
                client.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private void accept() {
        while (!front.isClosed()) {
            Socket client;
            try {
                client = front.accept();
            } catch (IOException e) {
                return;
            }
            clients.add(client);
            try {
                executor.execute(() -> serve(client));
            } catch (RejectedExecutionException stopped) {
                try {
                    client.close();
                } catch (IOException ignored) {
                    // already closed
                }
            }
        }
    }

    private void serve(Socket client) {
        try (client) {
            InputStream in = new BufferedInputStream(client.getInputStream());
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int c;
            int tail = 0;
            // The request line and headers end with an empty line: CR LF CR LF.
            while (tail != 0x0d0a0d0a && (c = in.read()) != -1) {
                head.write(c);
                tail = (tail << 8) | c;
            }
            String text = head.toString(StandardCharsets.ISO_8859_1);
            String[] requestLine = text.split(" ", 3);
            if (requestLine.length > 1 && requestLine[1].startsWith("/s3/")) {
                files.serve(text, in, client.getOutputStream());
                return;
            }
            try (Socket back = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
                back.getOutputStream().write(head.toByteArray());
                executor.execute(() -> {
                    try {
                        in.transferTo(back.getOutputStream());
                        back.shutdownOutput();
                    } catch (IOException ignored) {
                        // either side closed
                    }
                });
                back.getInputStream().transferTo(client.getOutputStream());
            }
        } catch (IOException ignored) {
            // the client went away
        } finally {
            clients.remove(client);
        }
    }

    /** The last PIN issued for this number (digits only, or null). */
    public String getPin(String number) {
        return api.pinOf(number);
    }

    /** The keypad tones that reached this number from the other end of its calls, in order. */
    public String getTonesHeard(String number) {
        return relay.tonesHeard(AppServices.digits(number));
    }

    private void handleApi(HttpExchange ex) throws IOException {
        try {
            Request req = Request.read(ex, api);
            // "/appServices/v2/regstatus" -> "v2/regstatus", "/rates/getPrices_Phone/USD" -> "rates/getPrices_Phone/USD"
            String path = ex.getRequestURI().getPath();
            path = path.startsWith("/appServices/") ? path.substring("/appServices/".length()) : path.substring(1);
            AppServices.Result result = api.handle(path, req);
            if (req.newSession != null) {
                ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + req.newSession + "; Path=/");
            }
            sendEnvelope(ex, result);
        } catch (RuntimeException | IOException e) {
            sendEnvelope(ex, AppServices.Result.failed("Server error: " + e));
        }
    }

    private void handleRelay(HttpExchange ex) throws IOException {
        try {
            Request req = Request.read(ex, api);
            String op = ex.getRequestURI().getPath().substring("/relay/".length());
            sendEnvelope(ex, relay.handle(op, req));
        } catch (RuntimeException | IOException e) {
            sendEnvelope(ex, AppServices.Result.failed("Server error: " + e));
        }
    }

    private void handleStickerFile(HttpExchange ex) throws IOException {
        Request req = Request.read(ex, api);
        byte[] data = api.stickerFile(ex.getRequestURI().getPath().substring("/stickers/".length()), req);
        if (data == null) {
            send(ex, 404, "text/plain", "No such file or not purchased".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "application/octet-stream", data);
        }
    }

    /** The preset chat backgrounds: /backgrounds/version and /backgrounds/backgrounds.zip. */
    private void handleBackgrounds(HttpExchange ex) throws IOException {
        String file = ex.getRequestURI().getPath().substring("/backgrounds/".length());
        if (file.equals("version")) {
            send(ex, 200, "text/plain", Catalog.BACKGROUNDS_VERSION.getBytes(StandardCharsets.UTF_8));
        } else if (file.equals("backgrounds.zip")) {
            send(ex, 200, "application/zip", Catalog.backgroundsZip());
        } else {
            send(ex, 404, "text/plain", "No such file".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void sendEnvelope(HttpExchange ex, AppServices.Result result) throws IOException {
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("status", result.ok() ? "SUCCESS" : "FAILED");
        envelope.put("body", result.body());
        envelope.put("message", result.message());
        send(ex, 200, "application/json; charset=utf-8", JSON.writeValueAsBytes(envelope));
    }

    static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // Each request comes on a new connection, so that the listener in front sees (and keeps for itself) every /s3/ one.
        ex.getResponseHeaders().set("Connection", "close");
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (head && data != null) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
        }
        boolean noBody = head || data == null || data.length == 0;
        ex.sendResponseHeaders(code, noBody ? -1 : data.length);
        if (!noBody) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
        ex.close();
    }

    /**
     * One API or relay request: form fields (F), the fields of a JSON object (N, with "_user" naming
     * the caller) or a JSON array body (B); the caller is the "_user" field or the JSESSIONID cookie.
     */
    static final class Request {
        final Map<String, String> params = new HashMap<>();
        JsonNode json;
        String user;
        String baseUrl;
        String newSession;

        static Request read(HttpExchange ex, AppServices api) throws IOException {
            Request req = new Request();
            req.baseUrl = "http://" + ex.getRequestHeaders().getFirst("Host");
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            parseForm(ex.getRequestURI().getRawQuery(), req.params);
            // A form body never starts with an unescaped brace or bracket.
            if (body.startsWith("{") || body.startsWith("[")) {
                req.json = JSON.readTree(body);
                if (req.json.isObject()) {
                    req.json.fields().forEachRemaining(f -> req.params.put(f.getKey(), f.getValue().isValueNode() ? f.getValue().asText() : f.getValue().toString()));
                }
            } else {
                parseForm(body, req.params);
            }
            req.user = req.params.remove("_user");
            if (req.user == null) {
                String cookies = String.join(";", ex.getRequestHeaders().getOrDefault("Cookie", java.util.List.of()));
                for (String pair : cookies.split("[;,]")) {
                    String[] nv = pair.trim().split("=", 2);
                    if (nv.length == 2 && nv[0].equals("JSESSIONID")) {
                        req.user = api.sessionUser(nv[1].trim());
                    }
                }
            }
            return req;
        }

        private static void parseForm(String form, Map<String, String> into) {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                String[] nv = pair.split("=", 2);
                into.put(URLDecoder.decode(nv[0], StandardCharsets.UTF_8), nv.length > 1 ? URLDecoder.decode(nv[1], StandardCharsets.UTF_8) : "");
            }
        }

        ObjectNode jsonParam(String name) throws IOException {
            String value = params.get(name);
            return value == null || !value.startsWith("{") ? null : (ObjectNode) JSON.readTree(value);
        }
    }
}
