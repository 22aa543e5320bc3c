/*
 * Stand-in for the sign-in / monitoring server and its WebSocket: a small loopback server for
 * trying the app without the real one. HTTP (127.0.0.1) answers user/login/email,
 * user/login/wechat, monitor/clients, monitor/status and monitor/start; the WebSocket, after a
 * {"type":"bindUid","user_id":..,"mid":..} message, sends that PC's reading once a second.
 * Accounts come from a JSON document {"accounts":[{email, password (plain), id, name, avatar,
 * unionid, pcs:[{mid, name, reading}]}]}; each reading is sent as given.
 * Run: MonitorServer httpPort wsPort accountsFile [--silent]  (port 0 = a free port).
 */
package standin;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.*;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class MonitorServer {
    // Same numbers as the app's net.HttpCode.
    static final int ERR_USER_NOT_FOUND = 1, ERR_WRONG_PASSWORD = 2, ERR_WECHAT_AUTH = 3;

    static class Pc { String mid; String name; JsonElement reading; }
    static class Account { String email, password, name, avatar, unionid; int id; List<Pc> pcs; }
    static class Accounts { List<Account> accounts; }

    private final List<Account> accounts = new ArrayList<>();
    private final Map<Integer, String> tokens = new HashMap<>();
    private final Set<String> started = new HashSet<>();
    private final Map<WebSocket, ScheduledFuture<?>> bindings = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "monitor-server-sender");
        t.setDaemon(true);
        return t;
    });
    private final int httpPort, wsPort;
    private volatile boolean sending = true;
    private HttpServer http;
    private Ws ws;

    public MonitorServer(String accountsJson, int httpPort, int wsPort) {
        Accounts a = new Gson().fromJson(accountsJson, Accounts.class);
        if (a != null && a.accounts != null) accounts.addAll(a.accounts);
        this.httpPort = httpPort;
        this.wsPort = wsPort;
    }

    public void start() throws IOException, InterruptedException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::handle);
        http.start();
        ws = new Ws(new InetSocketAddress("127.0.0.1", wsPort));
        ws.setReuseAddr(true);
        ws.start();
        if (!ws.ready.await(10, TimeUnit.SECONDS) || ws.failure != null) {
            stop();
            throw new IOException("WebSocket server did not start", ws.failure);
        }
    }

    public void stop() throws InterruptedException {
        if (http != null) http.stop(0);
        if (ws != null) ws.stop(1000);
        timer.shutdownNow();
    }

    public int getHttpPort() { return http.getAddress().getPort(); }
    public int getWsPort() { return ws.getPort(); }
    /** false: WebSocket connections stay open but get no readings. */
    public void setSending(boolean sending) { this.sending = sending; }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String form = "GET".equals(method) ? ex.getRequestURI().getRawQuery()
                : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> p = parse(form);
        JsonObject out;
        synchronized (this) {
            switch (method + " " + ex.getRequestURI().getPath()) {
                case "POST /user/login/email": out = loginEmail(p); break;
                case "POST /user/login/wechat": out = loginWeChat(p); break;
                case "GET /monitor/clients": out = clients(p); break;
                case "GET /monitor/status":
                    out = code(started.contains(p.get("uid") + "/" + p.get("mid")) ? 200 : -1); break;
                case "POST /monitor/start": out = startMonitor(p); break;
                default: out = null;
            }
        }
        byte[] body = (out == null ? code(404) : out).toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(out == null ? 404 : 200, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    private JsonObject loginEmail(Map<String, String> p) {
        Account a = null;
        for (Account x : accounts) if (x.email != null && x.email.equalsIgnoreCase(p.get("email"))) a = x;
        if (a == null) return code(ERR_USER_NOT_FOUND);
        if (!md5(a.password == null ? "" : a.password).equalsIgnoreCase(p.getOrDefault("password", "")))
            return code(ERR_WRONG_PASSWORD);
        return login(a);
    }

    private JsonObject loginWeChat(Map<String, String> p) {
        String unionid = p.get("unionid");
        for (String k : new String[] {"access_token", "openid", "unionid"})
            if (p.getOrDefault(k, "").isEmpty()) return code(ERR_WECHAT_AUTH);
        for (Account x : accounts) if (unionid.equals(x.unionid)) return login(x);
        Account a = new Account();
        for (Account x : accounts) a.id = Math.max(a.id, x.id);
        a.id++;
        a.name = "微信用户" + a.id;
        a.avatar = "";
        a.unionid = unionid;
        a.pcs = new ArrayList<>();
        accounts.add(a);
        return login(a);
    }

    private JsonObject login(Account a) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(a.id, token);
        return json("code", 0, "token", token, "info",
                json("id", a.id, "name", a.name == null ? "" : a.name, "avator", a.avatar == null ? "" : a.avatar));
    }

    private JsonObject clients(Map<String, String> p) {
        Account a = account(p.get("uid"));
        if (a == null || !tokens.containsKey(a.id) || !tokens.get(a.id).equals(p.get("token"))) return code(-1);
        if (a.pcs == null || a.pcs.isEmpty()) return code(-2);
        JsonArray data = new JsonArray();
        for (Pc pc : a.pcs) data.add(json("mid", pc.mid, "name", pc.name));
        return json("code", 200, "data", data);
    }

    private JsonObject startMonitor(Map<String, String> p) {
        Account a = account(p.get("uid"));
        if (pc(a, p.get("mid")) == null) return code(-1);
        started.add(p.get("uid") + "/" + p.get("mid"));
        return code(200);
    }

    private Account account(String uid) {
        for (Account x : accounts) if (String.valueOf(x.id).equals(uid)) return x;
        return null;
    }

    private static Pc pc(Account a, String mid) {
        if (a == null || a.pcs == null) return null;
        for (Pc pc : a.pcs) if (pc.mid != null && pc.mid.equals(mid)) return pc;
        return null;
    }

    private static JsonObject code(int code) { return json("code", code); }

    /** A JSON object from key, value pairs (values: String, Number or JsonElement). */
    private static JsonObject json(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v) : new JsonPrimitive(String.valueOf(v)));
        }
        return o;
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> m = new HashMap<>();
        if (form == null || form.isEmpty()) return m;
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return m;
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private class Ws extends WebSocketServer {
        final CountDownLatch ready = new CountDownLatch(1);
        volatile Exception failure;

        Ws(InetSocketAddress address) { super(address); }
        @Override public void onStart() { ready.countDown(); }
        @Override public void onOpen(WebSocket conn, ClientHandshake handshake) { }
        @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { unbind(conn); }

        @Override public void onError(WebSocket conn, Exception ex) {
            if (conn == null) { failure = ex; ready.countDown(); }
        }

        @Override public void onMessage(WebSocket conn, String text) {
            Pc pc;
            try {
                JsonObject m = JsonParser.parseString(text).getAsJsonObject();
                if (!"bindUid".equals(m.get("type").getAsString())) return;
                synchronized (MonitorServer.this) {
                    pc = pc(account(m.get("user_id").getAsString()), m.get("mid").getAsString());
                }
            } catch (RuntimeException e) {
                return; // not a well-formed bind message: ignored
            }
            unbind(conn);
            if (pc == null) return;
            String reading = String.valueOf(pc.reading);
            bindings.put(conn, timer.scheduleAtFixedRate(() -> {
                if (sending && conn.isOpen()) conn.send(reading);
            }, 0, 1, TimeUnit.SECONDS));
            if (!conn.isOpen()) unbind(conn);
        }

        private void unbind(WebSocket conn) {
            ScheduledFuture<?> f = bindings.remove(conn);
            if (f != null) f.cancel(false);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: MonitorServer httpPort wsPort accountsFile [--silent]");
            System.exit(2);
        }
        String json = new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8);
        MonitorServer server = new MonitorServer(json, Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        if (args.length > 3 && "--silent".equals(args[3])) server.setSending(false);
        server.start();
        System.out.println("httpPort=" + server.getHttpPort() + " wsPort=" + server.getWsPort());
    }
}
