// Stands in for the app's API server (hosts like api.shop.example): a small working replacement on
// the JDK's HTTP server, loopback only, with its state in memory, seeded from apiserver/seed.json.
package apiserver;

import com.cynodor.request.RequestSigner;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Routes by path only (the app's hosts are rewritten to api.base), checks the "sign" of signed
 * text/plain bodies, parses forms and multipart uploads, and answers
 * {"code":"0","msg":"...","data":...} from the State. Each area's endpoints live in a *Routes
 * class that registers its paths here.
 */
public class ApiServer {
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, Route> prefixRoutes = new HashMap<>();
    private final Map<String, String> verificationCodes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final State state;
    private HttpServer server;
    private ExecutorService executor;

    public ApiServer() {
        state = State.fromSeed();
        HomeRoutes.register(this);
        DrawRoutes.register(this);
        ShopRoutes.register(this);
        AccountRoutes.register(this);
        H5Routes.register(this);
        AccountSecurityRoutes.register(this);
        MineRoutes.register(this);
        OrderRoutes.register(this);
        ShowRoutes.register(this);
        PlaceRoutes.register(this);
    }

    /** Adds an endpoint; the path is matched with a trailing slash, so "/v1/user/info" and "/v1/user/info/" are one. */
    public void route(String path, Route route) {
        routes.put(normalize(path), route);
    }

    /** Adds an endpoint for every path under a prefix, like "/v1/h5/calculation/formula/12"; Request.rest holds the remainder. */
    public void routePrefix(String prefix, Route route) {
        prefixRoutes.put(normalize(prefix), route);
    }

    /** Starts on 127.0.0.1; port 0 takes a free port. */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "apiserver");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        log("listening on http://127.0.0.1:" + port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public State state() {
        return state;
    }

    /** The last verification code sent to a phone number (as the app sends it, no area code), or null. */
    public synchronized String lastVerificationCode(String phone) {
        return verificationCodes.get(phone);
    }

    /** Makes a random six-digit code for a phone, keeps and logs it (no SMS goes out here). */
    synchronized String newVerificationCode(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        verificationCodes.put(phone, code);
        log("verification code for " + phone + ": " + code);
        return code;
    }

    static void log(String text) {
        System.out.println("[apiserver] " + text);
    }

    private static String normalize(String path) {
        return path.endsWith("/") ? path : path + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/static/")) {
                byte[] uploaded = state.uploads.get(path);
                send(exchange, 200, "image/png", uploaded != null ? uploaded : image(path));
                return;
            }
            String host = exchange.getRequestHeaders().getFirst("Host");
            Request request = new Request(path, "http://" + (host != null ? host : "127.0.0.1:" + port()), state);
            request.ip = exchange.getRemoteAddress().getAddress().getHostAddress();
            readQuery(exchange.getRequestURI().getRawQuery(), request.params);
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            Reply reply = null;
            if (type != null && type.startsWith("multipart/form-data")) {
                Multipart.parse(body, type, request);
            } else if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                readQuery(new String(body, StandardCharsets.UTF_8), request.params);
            } else if (body.length > 0) {
                reply = readSigned(new String(body, StandardCharsets.UTF_8), request.params);
            }
            Route route = routes.get(normalize(path));
            if (route == null) {
                String best = null;
                for (String prefix : prefixRoutes.keySet()) {
                    if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                        best = prefix;
                    }
                }
                if (best != null) {
                    route = prefixRoutes.get(best);
                    request.rest = path.substring(best.length()).replaceAll("/+$", "");
                }
            }
            if (route == null) {
                log("no route for " + path);
                send(exchange, 404, "text/plain; charset=utf-8", ("no route for " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (reply == null) {
                synchronized (state) {
                    state.tick(System.currentTimeMillis());
                    reply = route.handle(request);
                }
            }
            if (reply.file != null) {
                send(exchange, 200, "application/octet-stream", reply.file);
            } else if (reply.html != null) {
                send(exchange, 200, "text/html; charset=utf-8", reply.html.getBytes(StandardCharsets.UTF_8));
            } else {
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("code", reply.code);
                answer.put("msg", reply.msg);
                if (reply.data != null) {
                    answer.put("data", reply.data);
                }
                answer.putAll(reply.extra);
                send(exchange, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            log("error on " + exchange.getRequestURI() + ": " + e);
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads a body as RequestSigner.sign writes it: a JSON object of string members plus
     * "timestamp" and "sign". Answers an error when the sign doesn't match the other members.
     */
    private static Reply readSigned(String body, Map<String, String> params) {
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(body);
        } catch (RuntimeException e) {
            return Reply.error("10002", "请求格式错误");
        }
        if (!parsed.isJsonObject()) {
            return Reply.error("10002", "请求格式错误");
        }
        JsonObject object = parsed.getAsJsonObject();
        Map<String, String> members = new HashMap<>();
        String sign = null;
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            String value = entry.getValue().isJsonNull() ? null : entry.getValue().getAsString();
            if ("sign".equals(entry.getKey())) {
                sign = value;
            } else if (value != null) {
                members.put(entry.getKey(), value);
            }
        }
        if (sign == null || !sign.equals(RequestSigner.signature(members))) {
            return Reply.error("10001", "签名错误");
        }
        params.putAll(members);
        return null;
    }

    private static void readQuery(String query, Map<String, String> params) throws UnsupportedEncodingException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A small solid-colour PNG whose colour follows the image's name. */
    private static byte[] image(String path) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.45f, 0.9f);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
