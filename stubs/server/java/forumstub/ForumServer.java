// Stand-in for the forum's servers: a small working forum on this machine. It answers the app's
// API paths (read from src/main/assets/properties/*.properties) on https://api.forum.example and
// its web pages and files on http://forum.example and the other .example hosts, from an in-memory
// store seeded by stubs/server/forum-data.json. stubs/hosts points those names at 127.0.0.1.
package forumstub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ForumServer {

    /** One request as the handlers see it. */
    public static class Request {
        public String method;
        public String host;
        public String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, String> cookies = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();
        public final Map<String, String> fileNames = new HashMap<>();
        public JsonObject user;

        public String param(String name) {
            return params.get(name);
        }

        public int intParam(String name, int fallback) {
            try {
                return Integer.parseInt(params.get(name));
            } catch (RuntimeException e) {
                return fallback;
            }
        }
    }

    /** What a handler answers. */
    public static class Reply {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        final Map<String, String> headers = new HashMap<>();

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    private static final String LISTENING = "forumstub.listening";
    private static ForumServer sInstance;

    private final File mRoot;
    private final Properties mPaths = new Properties();
    private final Map<String, Handler> mRoutes = new HashMap<>();
    private final Map<String, Handler> mPrefixRoutes = new LinkedHashMap<>();
    private final List<String> mLog = new ArrayList<>();
    private JsonObject mData;
    private HttpServer mHttp;
    private HttpsServer mHttps;
    private final Runnable mStop = () -> {
        mHttp.stop(0);
        mHttps.stop(0);
    };

    private ForumServer(File root) throws IOException {
        mRoot = root;
        for (String name : new String[] {"path1", "path2"}) {
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(new File(root, "src/main/assets/properties/" + name + ".properties"))) {
                p.load(in);
            }
            String prefix = name.equals("path1") ? "Path1/" : "Path2/";
            for (String key : p.stringPropertyNames()) {
                mPaths.setProperty(prefix + key, p.getProperty(key));
            }
        }
        reset();
    }

    /**
     * Starts the server, or returns the one that runs; its store is reseeded. Each Robolectric
     * sandbox has its own copy of this class, so the one that listens on the ports is kept JVM-wide
     * (under LISTENING, as the action that stops it): another sandbox's server is stopped first.
     */
    public static synchronized ForumServer start() throws Exception {
        if (sInstance == null) {
            sInstance = new ForumServer(new File(System.getProperty("forumstub.root", ".")));
        }
        Object listening = System.getProperties().get(LISTENING);
        if (listening != sInstance.mStop) {
            if (listening instanceof Runnable) {
                ((Runnable) listening).run();
            }
            sInstance.listen();
            System.getProperties().put(LISTENING, sInstance.mStop);
        }
        sInstance.reset();
        return sInstance;
    }

    private void listen() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        mHttp = HttpServer.create(new InetSocketAddress(loopback, Integer.getInteger("forumstub.http.port", 80)), 0);
        mHttp.createContext("/", this::serve);
        mHttp.start();

        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("forumstub.tls.password", "changeit").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("forumstub.tls.keystore", "target/stub-tls.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm(), "SunJSSE");
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);
        mHttps = HttpsServer.create(new InetSocketAddress(loopback, Integer.getInteger("forumstub.https.port", 443)), 0);
        mHttps.setHttpsConfigurator(new HttpsConfigurator(tls));
        mHttps.createContext("/", this::serve);
        mHttps.start();
    }

    /** Puts the store back to the seed data, and each path back to its own handler. */
    public synchronized void reset() throws IOException {
        mRoutes.clear();
        mPrefixRoutes.clear();
        Routes.registerAll(this);
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(new File(mRoot, "stubs/server/forum-data.json")), StandardCharsets.UTF_8)) {
            mData = JsonParser.parseReader(in).getAsJsonObject();
        }
        mLog.clear();
    }

    public synchronized JsonObject data() {
        return mData;
    }

    /** The requests served so far ("METHOD host/path?query"), newest last. */
    public synchronized List<String> log() {
        return new ArrayList<>(mLog);
    }

    /** The path that a "Path1/KEY" or "Path2/KEY" names, with a leading slash. */
    public String path(String key) {
        String p = mPaths.getProperty(key);
        if (p == null) {
            throw new IllegalArgumentException("no path for " + key);
        }
        return p.startsWith("/") ? p : "/" + p;
    }

    /** Answers requests to the path of an API key. */
    public void route(String key, Handler handler) {
        mRoutes.put(path(key), handler);
    }

    /** Answers requests to a literal path, or to every path under it when it ends with '/'. */
    public void routePath(String path, Handler handler) {
        if (path.endsWith("/")) {
            mPrefixRoutes.put(path, handler);
        } else {
            mRoutes.put(path, handler);
        }
    }

    public File root() {
        return mRoot;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = parse(exchange);
            Handler handler;
            synchronized (this) {
                mLog.add(request.method + " " + request.host + exchange.getRequestURI());
                request.user = Users.fromCookies(this, request.cookies);
                handler = find(request.path);
            }
            if (handler == null) {
                reply = text(404, "no such page: " + request.path);
            } else {
                synchronized (this) {
                    reply = handler.handle(request);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = text(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Handler find(String path) {
        Handler handler = mRoutes.get(path);
        if (handler == null) {
            for (Map.Entry<String, Handler> e : mPrefixRoutes.entrySet()) {
                if (path.startsWith(e.getKey())) {
                    return e.getValue();
                }
            }
        }
        return handler;
    }

    private static Request parse(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        String host = exchange.getRequestHeaders().getFirst("Host");
        request.host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        request.path = exchange.getRequestURI().getRawPath();
        request.path = URLDecoder.decode(request.path.replaceAll("/+$", "").isEmpty() ? "/" : request.path.replaceAll("/+$", ""), "UTF-8");
        decodeForm(exchange.getRequestURI().getRawQuery(), request.params);
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            for (String pair : cookie.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    request.cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            Multipart.parse(body, type, request);
        } else if (body.length > 0) {
            decodeForm(new String(body, StandardCharsets.UTF_8), request.params);
        }
        return request;
    }

    static void decodeForm(String form, Map<String, String> into) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    // ---- replies ----

    private static final Gson GSON = new Gson();

    public static Reply json(Object value) {
        Reply reply = new Reply();
        reply.body = (value instanceof JsonElement ? value.toString() : GSON.toJson(value)).getBytes(StandardCharsets.UTF_8);
        return reply;
    }

    /** A BizResult: {"error": "0", "desc": desc}. */
    public static Reply ok(String desc) {
        JsonObject result = new JsonObject();
        result.addProperty("error", "0");
        result.addProperty("desc", desc);
        return json(result);
    }

    /** A failed BizResult, e.g. the refusal of a request without a signed-in user. */
    public static Reply fail(String error, String desc) {
        JsonObject result = new JsonObject();
        result.addProperty("error", error);
        result.addProperty("desc", desc);
        return json(result);
    }

    public static Reply notSignedIn() {
        return fail("1", "Please sign in first");
    }

    public static Reply html(String page) {
        Reply reply = text(200, page);
        reply.type = "text/html; charset=utf-8";
        return reply;
    }

    public static Reply text(int status, String text) {
        Reply reply = new Reply();
        reply.status = status;
        reply.type = "text/plain; charset=utf-8";
        reply.body = text.getBytes(StandardCharsets.UTF_8);
        return reply;
    }

    public static Reply bytes(String type, byte[] body) {
        Reply reply = new Reply();
        reply.type = type;
        reply.body = body;
        return reply;
    }

    // ---- store helpers ----

    public JsonArray array(String name) {
        JsonArray array = mData.getAsJsonArray(name);
        if (array == null) {
            array = new JsonArray();
            mData.add(name, array);
        }
        return array;
    }

    /** The element of a store array whose field has the value, or null. */
    public JsonObject find(String arrayName, String field, String value) {
        for (JsonElement e : array(arrayName)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(field) && o.get(field).getAsString().equals(value)) {
                return o;
            }
        }
        return null;
    }

    /** The next free number of a store counter ("next_tid", ...). */
    public String nextId(String counter) {
        JsonObject counters = mData.getAsJsonObject("counters");
        int next = counters.get(counter).getAsInt();
        counters.addProperty(counter, next + 1);
        return String.valueOf(next);
    }

    public byte[] readFile(String relative) throws IOException {
        return Files.readAllBytes(new File(mRoot, relative).toPath());
    }
}
