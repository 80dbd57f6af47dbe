/*
 * Stand-in for the car-sharing / fleet back end.
 *
 * The real back end commands the cars and is not part of this project. This plain, in-memory
 * server answers the calls the app makes (DataEngine, AltTaxiApi, ClientDataManager), computing
 * every answer from the request and its own state, which starts from seed.json. It listens on
 * 127.0.0.1 only. See stubs/server/README.md.
 */
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {
    public static final int DEFAULT_PORT = 8765;
    static final String LOOPBACK = "127.0.0.1";

    /** A handler computes the answer; null is sent as JSON null, VOID as an empty body. */
    interface Handler { Object handle(Req r); }

    static final Object VOID = new Object();

    /** An error answer. Car-sharing routes send the code as the body (HTTP 200); fleet routes send the HTTP status. */
    static final class ApiError extends RuntimeException {
        final int code, http;
        ApiError(int code, int http, String msg) { super(msg); this.code = code; this.http = http; }
    }

    static ApiError err(int code) { return new ApiError(code, 400, "error " + code); }

    /** A non-JSON answer (HTML page, PDF, PNG, redirect). */
    static final class Raw {
        final int status; final String type; final byte[] body; final String location;
        Raw(int status, String type, byte[] body, String location) { this.status = status; this.type = type; this.body = body; this.location = location; }
        static Raw html(String s) { return new Raw(200, "text/html; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8), null); }
        static Raw redirect(String to) { return new Raw(302, "text/plain", new byte[0], to); }
    }

    /** One request, with its query (case-insensitive keys, '+' kept), path arguments and the authenticated user. */
    static final class Req {
        String method, path, body, base, accept;
        List<String> args = Collections.emptyList();
        final Map<String, String> q = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Store.User user;
        boolean fleet;

        String q(String k) { String v = q.get(k); return v == null || v.isEmpty() || v.equals("null") ? null : v; }
        int qi(String k, int def) { String v = q(k); try { return v == null ? def : Integer.parseInt(v.trim()); } catch (NumberFormatException e) { return def; } }
        long ql(String k, long def) { String v = q(k); try { return v == null ? def : Long.parseLong(v.trim()); } catch (NumberFormatException e) { return def; } }
        String arg(int i) { return i < args.size() ? args.get(i) : null; }
        JsonElement json() {
            if (body == null || body.trim().isEmpty()) return null;
            try { JsonElement e = JsonParser.parseString(body); return e.isJsonNull() ? null : e; } catch (RuntimeException e) { throw err(-1); }
        }
        JsonObject obj() { JsonElement e = json(); return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject(); }
        <T> T as(Class<T> c) { JsonElement e = json(); return e == null ? null : Json.GSON.fromJson(e, c); }
    }

    private static final class Route { final Handler h; final boolean auth, fleet; Route(Handler h, boolean auth, boolean fleet) { this.h = h; this.auth = auth; this.fleet = fleet; } }

    private final Map<String, Route> exact = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Route> prefixes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final Store store;
    private HttpServer http;
    private ServerSocket front;
    private ExecutorService pool;

    public StandInServer() { this(Store.load(null)); }

    StandInServer(Store store) {
        this.store = store;
        CarSharingApi cs = new CarSharingApi(this, store);
        cs.register();
        new FleetApi(this, store, cs).register();
    }

    /** Car-sharing convention: errors as a negative number body; Basic auth failure gives -10. A path ending in '/' takes arguments. */
    void alt(String path, boolean auth, Handler h) { add(path, new Route(h, auth, false)); }

    /** Fleet convention: Basic auth required, errors as HTTP status (401 on bad credentials). */
    void fleet(String path, Handler h) { add(path, new Route(h, true, true)); }

    private void add(String path, Route r) { (path.endsWith("/") ? prefixes : exact).put(path, r); }

    /** Starts a server on 127.0.0.1:port (0 picks a free port). */
    public static StandInServer start(int port) {
        StandInServer s = new StandInServer();
        s.listen(port);
        return s;
    }

    public synchronized void listen(int port) {
        try {
            pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stand-in-server"); t.setDaemon(true); return t; });
            http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(LOOPBACK), 0), 50);
            http.createContext("/", this::exchange);
            http.setExecutor(pool);
            http.start();
            front = new ServerSocket(port, 50, InetAddress.getByName(LOOPBACK));
            pool.execute(this::acceptLoop);
        } catch (IOException e) {
            stop();
            throw new IllegalStateException("stand-in server cannot listen on port " + port, e);
        }
    }

    public synchronized void stop() {
        try { if (front != null) front.close(); } catch (IOException ignored) { }
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
        front = null; http = null; pool = null;
    }

    public int port() { return front.getLocalPort(); }

    public String address() { return "http://" + LOOPBACK + ":" + port(); }

    /** The server's state, for tests that want to look at or change a car (see Store.setCarState, Store.drive). */
    public Store store() { return store; }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StandInServer s = new StandInServer(Store.load(args.length > 1 ? args[1] : null));
        s.listen(port);
        System.out.println("Stand-in back end on " + s.address() + " (Ctrl+C stops it)");
        Thread.currentThread().join();
    }

    // The client sends query values unencoded ("command=AC 0", dates). The JDK HttpServer cuts the
    // request target at a raw space, so this front door re-encodes spaces in each connection's
    // request line, asks for Connection: close, and then relays the bytes to the HttpServer.
    private void acceptLoop() {
        while (true) {
            final Socket c;
            try { c = front.accept(); } catch (IOException | NullPointerException e) { return; }
            try { pool.execute(() -> relay(c)); } catch (RuntimeException e) { close(c); return; }
        }
    }

    private void relay(Socket c) {
        try (Socket b = new Socket(InetAddress.getByName(LOOPBACK), http.getAddress().getPort())) {
            InputStream ci = c.getInputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int ch; (ch = ci.read()) != -1 && ch != '\n'; ) if (ch != '\r') line.write(ch);
            String l = new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
            int a = l.indexOf(' '), z = l.lastIndexOf(' ');
            if (a > 0 && z > a) l = l.substring(0, a + 1) + l.substring(a + 1, z).replace(" ", "%20") + l.substring(z);
            OutputStream bo = b.getOutputStream();
            bo.write((l + "\r\nConnection: close\r\n").getBytes(StandardCharsets.ISO_8859_1));
            pool.execute(() -> { try { pipe(ci, bo); b.shutdownOutput(); } catch (IOException ignored) { } });
            pipe(b.getInputStream(), c.getOutputStream());
        } catch (IOException | RuntimeException ignored) {
        } finally { close(c); }
    }

    private static void pipe(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) { out.write(buf, 0, n); out.flush(); }
    }

    private static void close(Socket s) { try { s.close(); } catch (IOException ignored) { } }

    private void exchange(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
        if (r.path.length() > 1 && r.path.endsWith("/")) r.path = r.path.substring(0, r.path.length() - 1);
        String host = ex.getRequestHeaders().getFirst("Host");
        r.base = "http://" + (host != null ? host : LOOPBACK + ":" + port());
        r.accept = ex.getRequestHeaders().getFirst("Accept");
        parseQuery(ex.getRequestURI().getRawQuery(), r.q);
        try (InputStream in = ex.getRequestBody()) { r.body = new String(readAll(in), StandardCharsets.UTF_8); }

        Route route = exact.get(r.path);
        if (route == null) {
            String best = null;
            for (String p : prefixes.keySet())
                if (r.path.toLowerCase().startsWith(p.toLowerCase()) && (best == null || p.length() > best.length())) best = p;
            if (best != null) {
                route = prefixes.get(best);
                r.args = new ArrayList<>();
                for (String s : r.path.substring(best.length()).split("/")) if (!s.isEmpty()) r.args.add(decode(s));
            }
        }
        int status = 200;
        String type = "application/json; charset=UTF-8";
        byte[] out;
        String location = null;
        if (route == null) {
            status = 404;
            out = ("no such endpoint: " + r.path).getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        } else {
            r.fleet = route.fleet;
            Object result;
            try {
                synchronized (store) {
                    if (route.auth) r.user = store.authenticate(ex.getRequestHeaders().getFirst("Authorization"));
                    result = route.h.handle(r);
                }
            } catch (ApiError e) {
                result = e;
            } catch (RuntimeException e) {
                e.printStackTrace();
                result = new ApiError(-1, 500, String.valueOf(e));
            }
            if (result instanceof ApiError) {
                ApiError e = (ApiError) result;
                if (r.fleet) { status = e.http; out = String.valueOf(e.code).getBytes(StandardCharsets.UTF_8); }
                else out = String.valueOf(e.code).getBytes(StandardCharsets.UTF_8);
            } else if (result instanceof Raw) {
                Raw raw = (Raw) result;
                status = raw.status; type = raw.type; out = raw.body; location = raw.location;
            } else if (result == VOID) {
                out = new byte[0];
            } else {
                out = Json.GSON.toJson(result).getBytes(StandardCharsets.UTF_8);
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Connection", "close");
        if (location != null) ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        ex.close();
    }

    /** Splits a raw query leniently: it may start with '&', values are percent-decoded but '+' stays '+' (zone offsets). */
    static void parseQuery(String raw, Map<String, String> into) {
        if (raw == null) return;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            into.put(decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1)));
        }
    }

    static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++) {
            if (b[i] == '%' && i + 2 < b.length) {
                try { out.write(Integer.parseInt(new String(b, i + 1, 2, StandardCharsets.US_ASCII), 16)); i += 2; continue; } catch (NumberFormatException ignored) { }
            }
            out.write(b[i]);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static String basicAuth(String company, String user, String password) {
        String u = (company != null && !company.isEmpty() ? company + "+" : "") + user + ":" + password;
        return "Basic " + Base64.getEncoder().encodeToString(u.getBytes(StandardCharsets.UTF_8));
    }
}
