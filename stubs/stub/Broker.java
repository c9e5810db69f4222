/*
 * Stand-in for the broker's trading API, which can't be reached here. Keys, accounts, public keys,
 * the access point, the edge-page hosts and the instruments come from stubs/broker.properties;
 * prices come from MarketData's series. Every request's EXN-* headers are checked as the signer
 * makes them (unknown key: 401 code 1000; EXN-DATA not matching the request or EXN-SIGN not
 * verifying: 401 code 1001; an account the key may not use: 403 code 1002). It serves only the
 * endpoints that ExnessApiConnector calls, keeps positions, orders and operations in memory, and
 * runs the ticks and events WebSockets.
 */
package stub;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.math.ec.rfc8032.Ed25519;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONObject;

import stub.StubServer.Request;
import stub.StubServer.Response;

public class Broker {

    public static final Properties SETTINGS = new Properties();
    private static final Map<String, Account> ACCOUNTS = new HashMap<>();
    private static final Pattern ACCOUNT_PATH = Pattern.compile("/v1/[a-z-]+/accounts/([^/]+)(/.*)");
    /** WebSockets, "ticks" or "events", that the client has not closed yet. */
    private static final Map<String, AtomicInteger> OPEN = new ConcurrentHashMap<>();

    static {
        try (InputStream in = new FileInputStream(Paths.get(System.getProperty("stub.dir"), "broker.properties").toFile())) {
            SETTINGS.load(in);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** One account's state: balance, open positions, orders, operations and event listeners. */
    static class Account {
        final String id;
        double balance = Double.parseDouble(SETTINGS.getProperty("balance"));
        final Map<String, JSONObject> positions = new LinkedHashMap<>();
        final Map<String, JSONObject> orders = new LinkedHashMap<>();
        final Map<String, JSONObject> operations = new HashMap<>();
        final Map<String, String> done = new HashMap<>();
        final List<OutputStream> listeners = new CopyOnWriteArrayList<>();
        int seq;
        Account(String id) { this.id = id; }
    }

    static synchronized Account account(String id) {
        return ACCOUNTS.computeIfAbsent(id, Account::new);
    }

    public static int openSockets(String kind) { return OPEN.computeIfAbsent(kind, k -> new AtomicInteger()).get(); }

    /** The private key that a user saves as the secret for this API key. */
    public static String secretOf(String apiKey) { return SETTINGS.getProperty("key." + apiKey + ".private"); }

    static Response answer(Request r, String host) throws Exception {
        if (Arrays.asList(SETTINGS.getProperty("edge_hosts").split(",")).contains(host)) {
            return new Response(403, "text/html; charset=UTF-8", "<!DOCTYPE html><html><head><title>Attention"
                    + " Required! | Edge</title></head><body><h1>Sorry, you have been blocked</h1></body></html>");
        }
        Matcher m = ACCOUNT_PATH.matcher(r.path);
        boolean discovery = "/v1/trading/access-point".equals(r.path);
        String id = discovery ? r.query("account_id") : m.matches() ? m.group(1) : null;
        Response denied = auth(r, id);
        if (denied != null) return denied;
        if (discovery) return ok(new JSONObject().put("access_point", SETTINGS.getProperty("access_point")));
        if (id == null) return error(404, 4004, "path tidak dikenal");
        Account a = account(id);
        String rest = r.path.substring(0, r.path.indexOf("/accounts/")) + m.group(2);
        synchronized (a) {
            return route(r, a, r.method + " " + rest);
        }
    }

    private static Response route(Request r, Account a, String call) throws Exception {
        String[] p = call.split("/");
        String last = p[p.length - 1];
        JSONObject body = r.body.isEmpty() ? new JSONObject() : new JSONObject(r.body);
        if (call.equals("GET /v1/configuration/account")) {
            return ok(new JSONObject().put("account_id", a.id).put("currency", SETTINGS.getProperty("currency"))
                    .put("balance", money(a.balance)).put("equity", money(equity(a))));
        }
        if (call.equals("GET /v1/configuration/instruments")) {
            JSONArray list = new JSONArray();
            for (String i : instruments()) {
                list.put(new JSONObject().put("instrument", i).put("min_volume", "0.01")
                        .put("volume_step", "0.01").put("max_volume", SETTINGS.getProperty("max_volume." + i)));
            }
            return ok(new JSONObject().put("instruments", list));
        }
        if (call.equals("GET /v1/configuration/limits")) {
            JSONObject max = new JSONObject();
            for (String i : instruments()) max.put(i, SETTINGS.getProperty("max_volume." + i));
            return ok(new JSONObject().put("max_volume", max).put("max_open_positions", 100));
        }
        if (call.equals("GET /v1/trading/snapshot")) return ok(snapshot(a));
        if (call.startsWith("GET /v1/trading/operations/")) {
            JSONObject op = a.operations.get(last);
            return op == null ? error(404, 4004, "operation tidak dikenal: " + last) : ok(op);
        }
        if (call.equals("GET /v1/market-data/candles")) return candles(r);
        if (!call.startsWith("GET ")) {
            // Mutations are idempotent by EXN-IDEMPOTENCY-KEY: a repeat gets the first answer.
            String idem = r.headers.getOrDefault("exn-idempotency-key", "");
            if (!idem.isEmpty() && a.done.containsKey(idem)) return ok(new JSONObject(a.done.get(idem)));
            Response resp = mutate(a, call, last, body, idem);
            if (resp.status == 200) {
                if (!idem.isEmpty()) a.done.put(idem, resp.body);
                publish(a, new JSONObject(resp.body));
            }
            return resp;
        }
        return error(404, 4004, "path tidak dikenal");
    }

    private static Response mutate(Account a, String call, String last, JSONObject body, String idem) throws Exception {
        if (call.equals("POST /v1/trading/positions")) {
            Response bad = checkOrder(body.optString("instrument"), body.optString("side"), body.optString("volume"));
            if (bad != null) return bad;
            JSONObject pos = new JSONObject().put("position_id", "pos-" + (++a.seq))
                    .put("instrument", body.getString("instrument")).put("side", body.getString("side"))
                    .put("volume", body.getString("volume")).put("open_price", money(MarketData.lastClose()));
            copyLevels(body, pos);
            a.positions.put(pos.getString("position_id"), pos);
            return operation(a, "open_position", idem, "position_id", pos.getString("position_id"));
        }
        if (call.startsWith("DELETE /v1/trading/positions/")) {
            JSONObject pos = a.positions.get(last);
            if (pos == null) return error(404, 4004, "posisi tidak dikenal: " + last);
            double vol = pos.getDouble("volume");
            double part = body.has("volume") ? parse(body.optString("volume")) : vol;
            if (!(part > 0) || part > vol + 1e-9) return error(400, 4002, "volume tutup di luar posisi");
            a.balance += pnl(pos, part);
            if (part < vol - 1e-9) pos.put("volume", money(vol - part));
            else a.positions.remove(last);
            return operation(a, part < vol - 1e-9 ? "close_partial" : "close_position", idem, "position_id", last);
        }
        if (call.equals("POST /v1/trading/orders")) {
            String type = body.optString("type");
            JSONObject order = new JSONObject().put("order_id", "ord-" + (++a.seq)).put("type", type);
            if ("sltp".equals(type)) {
                JSONObject pos = a.positions.get(body.optString("position_id"));
                if (pos == null) return error(404, 4004, "posisi tidak dikenal: " + body.optString("position_id"));
                copyLevels(body, pos);
                order.put("position_id", body.getString("position_id")).put("instrument", pos.getString("instrument"));
            } else if ("limit".equals(type) || "stop".equals(type)) {
                Response bad = checkOrder(body.optString("instrument"), body.optString("side"), body.optString("volume"));
                if (bad != null) return bad;
                if (!(parse(body.optString("price")) > 0)) return error(400, 4002, "harga order tidak valid");
                order.put("instrument", body.getString("instrument")).put("side", body.getString("side"))
                        .put("volume", body.getString("volume")).put("price", body.getString("price"));
            } else {
                return error(400, 4001, "tipe order tidak dikenal: " + type);
            }
            copyLevels(body, order);
            a.orders.put(order.getString("order_id"), order);
            return operation(a, "place_order", idem, "order_id", order.getString("order_id"));
        }
        if (call.startsWith("PATCH /v1/trading/orders/")) {
            JSONObject order = a.orders.get(last);
            if (order == null) return error(404, 4004, "order tidak dikenal: " + last);
            if (!body.has("stop_loss_price") && !body.has("take_profit_price")) return error(400, 4001, "tidak ada perubahan");
            copyLevels(body, order);
            if ("sltp".equals(order.getString("type"))) copyLevels(body, a.positions.get(order.getString("position_id")));
            return operation(a, "modify_order", idem, "order_id", last);
        }
        if (call.startsWith("DELETE /v1/trading/orders/")) {
            if (a.orders.remove(last) == null) return error(404, 4004, "order tidak dikenal: " + last);
            return operation(a, "cancel_order", idem, "order_id", last);
        }
        return error(404, 4004, "path tidak dikenal");
    }

    /** Sets, or with JSON null removes, the SL and TP that the body names. */
    private static void copyLevels(JSONObject from, JSONObject to) throws Exception {
        if (to == null) return;
        for (String k : new String[]{"stop_loss_price", "take_profit_price"}) {
            if (from.has(k) && from.isNull(k)) to.remove(k);
            else if (from.has(k)) to.put(k, from.getString(k));
        }
    }

    private static Response checkOrder(String instrument, String side, String volume) throws Exception {
        if (!instruments().contains(instrument)) return error(400, 4002, "instrumen tidak dikenal: " + instrument);
        if (!"buy".equals(side) && !"sell".equals(side)) return error(400, 4002, "side harus buy/sell");
        double v = parse(volume);
        double max = Double.parseDouble(SETTINGS.getProperty("max_volume." + instrument));
        if (!(v >= 0.01) || v > max + 1e-9) return error(400, 4002, "volume di luar batas (0.01-" + max + ")");
        return null;
    }

    private static Response operation(Account a, String type, String idem, String idKey, String id) throws Exception {
        JSONObject op = new JSONObject().put("operation_id", "op-" + (++a.seq)).put("status", "completed")
                .put("type", type).put("client_request_id", idem).put(idKey, id);
        a.operations.put(op.getString("operation_id"), op);
        return ok(op);
    }

    private static Response candles(Request r) throws Exception {
        String inst = r.query("instrument"), tf = r.query("timeframe");
        if (!instruments().contains(inst)) return error(400, 4002, "instrumen tidak dikenal: " + inst);
        Map<String, Integer> frames = Map.of("M15", 900, "M30", 1800, "H1", 3600, "H4", 14400, "D1", 86400);
        if (!frames.containsKey(tf)) return error(400, 4001, "timeframe tidak tersedia: " + tf);
        long from = Long.parseLong(r.query("from"));
        int count = Integer.parseInt(r.query("count"));
        JSONArray out = new JSONArray();
        for (double[] b : MarketData.bars(frames.get(tf))) {
            if (b[0] < from || out.length() >= count) continue;
            out.put(new JSONObject().put("t", (long) b[0]).put("o", b[1]).put("h", b[2]).put("l", b[3]).put("c", b[4]));
        }
        return ok(new JSONObject().put("instrument", inst).put("timeframe", tf).put("candles", out));
    }

    private static JSONObject snapshot(Account a) throws Exception {
        return new JSONObject().put("type", "trading_state_snapshot")
                .put("positions", new JSONArray(a.positions.values())).put("orders", new JSONArray(a.orders.values()));
    }

    private static JSONObject accountState(Account a) throws Exception {
        return new JSONObject().put("type", "account_state").put("balance", money(a.balance))
                .put("equity", money(equity(a))).put("currency", SETTINGS.getProperty("currency"));
    }

    /** A transaction_event, then the new snapshot and account state, to each events socket. */
    private static void publish(Account a, JSONObject op) throws Exception {
        for (OutputStream out : a.listeners) {
            try {
                StubServer.sendText(out, new JSONObject().put("type", "transaction_event").put("transaction", op).toString());
                StubServer.sendText(out, snapshot(a).toString());
                StubServer.sendText(out, accountState(a).toString());
            } catch (Exception gone) { a.listeners.remove(out); }
        }
    }

    private static double equity(Account a) throws Exception {
        double e = a.balance;
        for (JSONObject p : a.positions.values()) e += pnl(p, p.getDouble("volume"));
        return e;
    }

    private static double pnl(JSONObject pos, double volume) throws Exception {
        double d = "buy".equals(pos.getString("side")) ? 1 : -1;
        return d * (MarketData.lastClose() - pos.getDouble("open_price")) * volume;
    }

    // ── The checks of every request ──

    private static Response auth(Request r, String account) {
        String key = r.headers.get("exn-api-key");
        String pub = key == null ? null : SETTINGS.getProperty("key." + key + ".public");
        if (pub == null) return error(401, 1000, "API key tidak dikenal");
        try {
            byte[] data = Base64.getUrlDecoder().decode(r.headers.get("exn-data"));
            JSONObject d = new JSONObject(new String(data, StandardCharsets.UTF_8));
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(r.body.getBytes(StandardCharsets.UTF_8));
            boolean matches = key.equals(d.getString("api_key"))
                    && r.method.equals(d.getString("method")) && r.target.equals(d.getString("path"))
                    && Base64.getUrlEncoder().withoutPadding().encodeToString(hash).equals(d.getString("body_hash"))
                    && r.headers.get("exn-timestamp").equals(String.valueOf(d.getLong("timestamp")))
                    && r.headers.getOrDefault("exn-idempotency-key", "").equals(d.getString("idempotency_key"));
            byte[] sig = Base64.getUrlDecoder().decode(r.headers.get("exn-sign"));
            if (!matches || sig.length != Ed25519.SIGNATURE_SIZE
                    || !Ed25519.verify(sig, 0, Hex.decode(pub), 0, data, 0, data.length)) {
                return error(401, 1001, "tanda tangan tidak valid");
            }
        } catch (Exception e) {
            return error(401, 1001, "tanda tangan tidak valid");
        }
        String allowed = "," + SETTINGS.getProperty("key." + key + ".accounts") + ",";
        if (account == null || !allowed.contains("," + account + ",")) return error(403, 1002, "izin ditolak untuk akun ini");
        return null;
    }

    // ── WebSockets ──

    static void socket(Request r, String host) throws Exception {
        Matcher m = Pattern.compile("/v1/server-events/accounts/([^/]+)/ws/(ticks|events)").matcher(r.path);
        Response denied = m.matches() ? auth(r, m.group(1)) : error(404, 4004, "path tidak dikenal");
        if (denied != null) {
            StubServer.send(r.out, denied);
            return;
        }
        StubServer.acceptUpgrade(r);
        CountDownLatch subscribed = new CountDownLatch(1), closed = new CountDownLatch(1);
        AtomicInteger open = OPEN.computeIfAbsent(m.group(2), k -> new AtomicInteger());
        open.incrementAndGet();
        Thread reader = new Thread(() -> {
            try {
                for (Object[] f = StubServer.readFrame(r); f != null && (int) f[0] != 8; f = StubServer.readFrame(r)) {
                    if (((String) f[1]).contains("\"subscribe\"")) subscribed.countDown();
                }
            } catch (Exception ignored) { }
            open.decrementAndGet();
            closed.countDown();
        }, "stub-ws-reader");
        reader.setDaemon(true);
        reader.start();
        Account a = account(m.group(1));
        if ("events".equals(m.group(2))) {
            synchronized (a) {
                StubServer.sendText(r.out, snapshot(a).toString());
                StubServer.sendText(r.out, accountState(a).toString());
                a.listeners.add(r.out);
            }
            while (!closed.await(10, TimeUnit.SECONDS)) StubServer.sendFrame(r.out, 9, new byte[0]);
            a.listeners.remove(r.out);
            return;
        }
        if (!subscribed.await(30, TimeUnit.SECONDS)) return;
        // Streams the series, a tick per instrument for each bar, then repeats the last bar.
        for (int i = 0; closed.getCount() > 0; i++) {
            double[][] s = MarketData.series();
            i = Math.min(i, s.length - 1);
            JSONArray ticks = new JSONArray();
            for (String inst : instruments()) {
                ticks.put(new JSONObject().put("instrument", inst).put("bid", s[i][3] - 0.1).put("ask", s[i][3] + 0.1));
            }
            StubServer.sendText(r.out, new JSONObject().put("type", "ticks").put("ticks", ticks).toString());
            if (i == s.length - 1) closed.await(1, TimeUnit.SECONDS);
        }
    }

    // ── Helpers ──

    private static List<String> instruments() { return Arrays.asList(SETTINGS.getProperty("instruments").split(",")); }

    private static double parse(String v) {
        try { return Double.parseDouble(v.trim()); } catch (Exception e) { return Double.NaN; }
    }

    private static String money(double v) { return String.format(Locale.US, "%.2f", v); }

    private static Response ok(JSONObject o) { return Response.json(200, o.toString()); }

    private static Response error(int status, int code, String message) {
        return Response.json(status, "{\"code\":" + code + ",\"message\":" + JSONObject.quote(message) + "}");
    }
}
