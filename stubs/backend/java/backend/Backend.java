// Stand-in for the app's backend server (not the real one): a small in-memory HTTP server
// that answers the endpoints http/RequestingServer posts to.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The backend stand-in. Every API call is {@code POST /api/<endpoint>} (multipart/form-data,
 * x-www-form-urlencoded or a query string) and answers HTTP 200 with
 * {@code {"errorCode":0,"data":X,"errors":[]}}; a refusal has errorCode 1 and one message, a
 * missing or stale {@code sk} errorCode 1200. Uploaded files are served at {@code GET /files/<name>}.
 *
 * <p>Seeded users (password "abc123" for all):
 * <ul>
 * <li>10001, 13900000001, 小雅, woman ("20"), selling (text 1.00 / voice 2.00 / video 5.00), trial chat on, star 4.5, online</li>
 * <li>10002, 13900000002, 阿杰, man ("10"), selling (text 1.50 / voice 3.00 / video 6.00), star 4.0, online, WeChat bound</li>
 * <li>10003, 13900000003, 林子, woman ("20"), not selling, offline, balance 100.00</li>
 * </ul>
 * BasicApi seeds 14 more (10004-10017, mobiles 13900000004 on) spread over the catalogs; users
 * registered later get ids from 10018 on. Verification codes are not sent anywhere: they are
 * printed as {@code [backend] verification code for <mobile>: <code>} and readable with {@link #codeFor}.
 *
 * <p>Endpoints are registered in one dispatch map ({@link #route}); each area of the API adds its
 * handlers from its own class (see {@link AccountApi}).
 */
public final class Backend {
    static final String OK = "";
    static final String SESSION_EXPIRED = "登录已失效，请重新登录";
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** Handles one endpoint; returns the {@code data} value (JsonElement, String, Map, List, ...). */
    interface Handler {
        Object handle(Request r);
    }

    /** Thrown by a handler to answer with a non-zero errorCode and one message. */
    static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        /** Sent as {@code data} with the refusal; null for most. */
        Object data;
        Refusal(int code, String message) { super(message); this.code = code; }
    }

    static Refusal refuse(String message) { return new Refusal(1, message); }

    /** The items from offset {@code start} (default 0), at most {@code size} (default given). */
    static <T> List<T> page(List<T> all, Request r, int defaultSize) {
        int start = number(r.get("start"), 0), size = number(r.get("size"), defaultSize);
        start = Math.max(0, Math.min(start, all.size()));
        return all.subList(start, Math.min(all.size(), start + Math.max(0, size)));
    }

    /** The integer in v, or the fallback when v is absent or not one. */
    static int number(String v, int fallback) {
        try { return Integer.parseInt(v.trim()); } catch (RuntimeException e) { return fallback; }
    }

    /** One uploaded file part. */
    static final class Upload {
        final String name, fileName, contentType;
        final byte[] bytes;
        Upload(String name, String fileName, String contentType, byte[] bytes) {
            this.name = name; this.fileName = fileName; this.contentType = contentType; this.bytes = bytes;
        }
    }

    /** A parsed request: text fields (keys may repeat), uploaded files, the session cookie. */
    static final class Request {
        final String endpoint;
        final Map<String, List<String>> fields = new LinkedHashMap<String, List<String>>();
        final List<Upload> uploads = new ArrayList<Upload>();
        String cookie;         // JSESSIONID sent by the client
        Store.Session session; // set by Backend.user()
        String setCookie;      // JSESSIONID to hand back

        Request(String endpoint) { this.endpoint = endpoint; }

        void add(String key, String value) {
            List<String> l = fields.get(key);
            if (l == null) fields.put(key, l = new ArrayList<String>());
            l.add(value);
        }

        /** First value of the field, or null. */
        String get(String key) {
            List<String> l = fields.get(key);
            return l == null || l.isEmpty() ? null : l.get(0);
        }

        List<String> all(String key) {
            List<String> l = fields.get(key);
            return l == null ? Collections.<String>emptyList() : l;
        }

        boolean has(String key) { return fields.containsKey(key); }

        /** The trimmed value, refusing with {@code message} when it is missing or blank. */
        String required(String key, String message) {
            String v = get(key);
            if (v == null || v.trim().isEmpty()) throw refuse(message);
            return v.trim();
        }
    }

    final Store store = new Store();
    private final Map<String, Handler> routes = new HashMap<String, Handler>();
    private final HttpServer server;
    private final ExecutorService pool;
    private final AtomicInteger requests = new AtomicInteger();

    private Backend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/api/", this::handleApi);
        server.createContext("/files/", this::handleFile);
        server.createContext("/", ex -> send(ex, 404, "text/plain", bytes("not found")));
        route("upload", this::upload);
        AccountApi.register(this);
        WealthApi.register(this);
        GroupApi.register(this);
        GiftApi.register(this);
        MomentsApi.register(this);
        PostApi.register(this);
        BasicApi.register(this);
        ChatApi.register(this);
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static Backend start(int port) {
        try {
            Backend b = new Backend(port);
            b.server.start();
            System.out.println("[backend] listening on " + b.url());
            return b;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() { return "http://127.0.0.1:" + port(); }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** How many API calls the server has answered. */
    public int requestCount() { return requests.get(); }

    /** The last verification code sent to the mobile, or null. */
    public String codeFor(String mobile) {
        synchronized (store) {
            Store.Code c = store.codes.get(mobile);
            return c == null ? null : c.code;
        }
    }

    /**
     * The payment stand-in: a recharge order stays unpaid until this call (a test playing the
     * payer) marks it paid. False when there is no such order.
     */
    public boolean markPaid(String orderId) {
        synchronized (store) {
            Store.RechargeOrder o = store.rechargeOrders.get(orderId);
            if (o == null) return false;
            o.paid = true;
            return true;
        }
    }

    /** Adds rmb to the user's balance as a paid recharge would, through the ledger (for tests). */
    public void credit(String userId, String rmb) {
        synchronized (store) {
            store.book(store.users.get(Integer.valueOf(userId)), Store.IN_RECHARGE, "充值", "测试充值", new java.math.BigDecimal(rmb));
        }
    }

    /** The last position the user reported, {longitude, latitude}, or null. */
    public double[] positionOf(String userId) {
        synchronized (store) {
            Store.User u = store.users.get(Integer.valueOf(userId));
            return u == null || u.longitude == null ? null : new double[] {u.longitude, u.latitude};
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        Thread.currentThread().join();
    }

    void route(String endpoint, Handler handler) { routes.put(endpoint, handler); }

    /** The caller's user, from the {@code sk} field; otherwise errorCode 1200. */
    Store.User user(Request r) {
        Store.Session s = r.get("sk") == null ? null : store.sessionsBySk.get(r.get("sk"));
        Store.User u = s == null ? null : store.users.get(s.userId);
        if (u == null) throw new Refusal(1200, SESSION_EXPIRED);
        r.session = s;
        return u;
    }

    // ---- files ----

    private Object upload(Request r) {
        Store.User u = user(r);
        List<Upload> parts = new ArrayList<Upload>();
        for (Upload up : r.uploads) if (up.name.equals("file")) parts.add(up);
        if (parts.isEmpty()) throw refuse("请选择要上传的文件");
        List<String> types = r.all("type");
        JsonArray paths = new JsonArray();
        for (int i = 0; i < parts.size(); i++) {
            Upload up = parts.get(i);
            if (up.bytes.length == 0) throw refuse("上传的文件为空");
            String type = i < types.size() ? types.get(i) : (types.isEmpty() ? "10" : types.get(types.size() - 1));
            String ext = extension(up.fileName, type);
            String ct = up.contentType;
            if (ct == null || ct.isEmpty() || ct.startsWith("application/octet-stream")) ct = contentTypeOf(ext);
            paths.add(url() + "/files/" + store.addFile(ext, ct, type, up.bytes, u.id).name);
        }
        JsonObject data = new JsonObject();
        data.add("filePaths", paths);
        return data;
    }

    private static String extension(String fileName, String type) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        if (dot >= 0 && fileName.substring(dot + 1).matches("[A-Za-z0-9]{1,8}")) return fileName.substring(dot).toLowerCase();
        return "20".equals(type) ? ".amr" : "30".equals(type) ? ".mp4" : ".jpg";
    }

    private static String contentTypeOf(String ext) {
        if (ext.equals(".amr")) return "audio/amr";
        if (ext.equals(".mp4")) return "video/mp4";
        if (ext.equals(".mp3")) return "audio/mpeg";
        String ct = URLConnection.guessContentTypeFromName("x" + ext);
        return ct == null ? "application/octet-stream" : ct;
    }

    private void handleFile(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        Store.StoredFile f;
        synchronized (store) { f = store.files.get(name); }
        if (f == null || !(ex.getRequestMethod().equals("GET") || ex.getRequestMethod().equals("HEAD"))) {
            send(ex, 404, "text/plain", bytes("not found"));
        } else {
            send(ex, 200, f.contentType, ex.getRequestMethod().equals("HEAD") ? null : f.bytes);
        }
    }

    // ---- API dispatch and envelope ----

    private void handleApi(HttpExchange ex) throws IOException {
        requests.incrementAndGet();
        String endpoint = ex.getRequestURI().getPath().substring("/api/".length());
        while (endpoint.endsWith("/")) endpoint = endpoint.substring(0, endpoint.length() - 1);
        Request r = new Request(endpoint);
        JsonObject reply;
        try {
            parse(ex, r);
            Handler h = routes.get(endpoint);
            if (h == null) throw refuse("接口不存在：" + endpoint);
            Object data;
            synchronized (store) { data = h.handle(r); }
            reply = envelope(0, data, null);
        } catch (Refusal f) {
            reply = envelope(f.code, f.data, f.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = envelope(1, null, "服务器内部错误");
        }
        if (r.setCookie != null) ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + r.setCookie + "; Path=/");
        send(ex, 200, "application/json;charset=UTF-8", bytes(GSON.toJson(reply)));
    }

    static JsonObject envelope(int code, Object data, String error) {
        JsonObject o = new JsonObject();
        o.addProperty("errorCode", code);
        o.add("data", data == null ? JsonNull.INSTANCE : data instanceof JsonElement ? (JsonElement) data : GSON.toJsonTree(data));
        JsonArray errors = new JsonArray();
        if (error != null) errors.add(error);
        o.add("errors", errors);
        return o;
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
        }
        ex.close();
    }

    private static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    // ---- request parsing: query string, urlencoded, multipart/form-data, cookie ----

    private static void parse(HttpExchange ex, Request r) throws IOException {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", Collections.<String>emptyList())) {
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("JSESSIONID")) r.cookie = kv[1].trim();
            }
        }
        parseUrlEncoded(ex.getRequestURI().getRawQuery(), r);
        byte[] body = readAll(ex.getRequestBody());
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct == null || body.length == 0) return;
        String lower = ct.toLowerCase();
        if (lower.startsWith("multipart/form-data")) {
            String boundary = headerParams(ct).get("boundary");
            if (boundary == null) throw refuse("请求格式错误");
            parseMultipart(body, boundary, r);
        } else if (lower.startsWith("application/x-www-form-urlencoded")) {
            parseUrlEncoded(new String(body, StandardCharsets.ISO_8859_1), r);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void parseUrlEncoded(String s, Request r) throws UnsupportedEncodingException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            r.add(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Request r) {
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, first, 0);
        if (pos < 0) return;
        pos += first.length;
        while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int start = pos + 2; // the CRLF after the boundary line
            int end = indexOf(body, headerEnd, start);
            if (end < 0) break;
            String headers = new String(body, start, end - start, StandardCharsets.UTF_8);
            int dataStart = end + headerEnd.length;
            int dataEnd = indexOf(body, next, dataStart);
            if (dataEnd < 0) break;
            addPart(headers, Arrays.copyOfRange(body, dataStart, dataEnd), r);
            pos = dataEnd + next.length;
        }
    }

    private static void addPart(String headers, byte[] data, Request r) {
        Map<String, String> disposition = null;
        String contentType = null;
        for (String line : headers.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) continue;
            String name = line.substring(0, colon).trim().toLowerCase();
            String value = line.substring(colon + 1).trim();
            if (name.equals("content-disposition")) disposition = headerParams(value);
            else if (name.equals("content-type")) contentType = value;
        }
        if (disposition == null || disposition.get("name") == null) return;
        String name = disposition.get("name");
        String fileName = disposition.get("filename");
        if (fileName != null) {
            r.uploads.add(new Upload(name, fileName, contentType, data));
        } else {
            String charset = contentType == null ? null : headerParams(contentType).get("charset");
            Charset cs = StandardCharsets.UTF_8;
            try { if (charset != null) cs = Charset.forName(charset); } catch (RuntimeException ignored) { }
            r.add(name, new String(data, cs));
        }
    }

    /** The {@code key=value} parameters of a header value like {@code form-data; name="a"; filename="b"}. */
    private static Map<String, String> headerParams(String value) {
        Map<String, String> params = new HashMap<String, String>();
        int i = value.indexOf(';');
        while (i >= 0 && i < value.length()) {
            int eq = value.indexOf('=', i + 1);
            if (eq < 0) break;
            String key = value.substring(i + 1, eq).trim().toLowerCase();
            StringBuilder v = new StringBuilder();
            int j = eq + 1;
            while (j < value.length() && value.charAt(j) == ' ') j++;
            if (j < value.length() && value.charAt(j) == '"') {
                for (j++; j < value.length() && value.charAt(j) != '"'; j++) {
                    if (value.charAt(j) == '\\' && j + 1 < value.length()) j++;
                    v.append(value.charAt(j));
                }
                j = value.indexOf(';', j);
            } else {
                int semi = value.indexOf(';', j);
                v.append(value.substring(j, semi < 0 ? value.length() : semi).trim());
                j = semi;
            }
            params.put(key, v.toString());
            i = j;
        }
        return params;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int k = 0; k < pattern.length; k++) if (data[i + k] != pattern[k]) continue outer;
            return i;
        }
        return -1;
    }
}
