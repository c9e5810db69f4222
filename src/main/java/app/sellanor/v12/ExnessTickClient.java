/*
 * Streams live price ticks for XAUUSD, BTCUSD and ETHUSD over a hand-built TLS WebSocket and keeps
 * the latest tick plus 5-, 15-, 60- and 240-minute candle books per instrument. start() launches a
 * daemon worker running runLoop, which calls runOnce repeatedly and waits with a growing backoff
 * between attempts. runOnce signs the request, performs the upgrade handshake, subscribes, then
 * reads frames until the connection fails or wantRun goes false. Each complete text message passes
 * through handleMessage into parseTickObject, which writes into the shared lastTicks and tickBooks
 * maps under the class lock. The public readers use that same lock, and the volatile status fields
 * carry connection state from the worker to callers.
 */
package app.sellanor.v12;

import android.util.Base64;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PUSAT TICK REAL dari BROKER — WebSocket (ws/ticks). Jalan di thread
 * background dengan auto-reconnect, menyimpan tick terakhir per instrumen.
 *
 * Aggregator candle 5m/15m/1H/4H SENDIRI — candle dirangkai dari stream tick
 * broker, bukan dari API candle eksternal.
 */
public class ExnessTickClient {

    /**
     * The single background thread; start() checks whether it is alive to stay idempotent, and
     * stop() clears it. A thread that is no longer this one ends its loops, even after a new
     * start() has set wantRun again.
     */
    private static volatile Thread worker;
    /**
     * Read by both runLoop and the frame loop in runOnce; once false, no reconnect is attempted
     * and the session ends after the next frame or read timeout.
     */
    private static volatile boolean wantRun = false;
    private static volatile boolean connected = false;
    private static volatile String lastError = "";
    /**
     * Holds at most 300 characters of the first message of the stream (handleMessage only fills it
     * while empty), exposed through statusJson for diagnostics.
     */
    private static volatile String lastRaw = "";
    private static volatile long lastMsgMs = 0;

    /** Tick terakhir per instrumen yg disupport: XAUUSD, BTCUSD, ETHUSD. */
    private static final Map<String, JSONObject> lastTicks = new HashMap<>();

    /** ★ Aggregator candle per instrumen per-timeframe (key "XAUUSD_15",
     *  "XAUUSD_60"). Warmup sendiri dari tick yg masuk selama stream jalan. */
    private static final Map<String, TickCandleBook> tickBooks = new HashMap<>();

    /**
     * Creates a book on first use and reuses it afterwards, keyed like "BTCUSD_60"; synchronized
     * because the worker thread calls it while readers look up the same map.
     */
    private static synchronized TickCandleBook tickBook(String inst, int tfMin) {
        String k = inst + "_" + tfMin;
        TickCandleBook b = tickBooks.get(k);
        if (b == null) {
            b = new TickCandleBook(tfMin);
            tickBooks.put(k, b);
        }
        return b;
    }

    /** Candle hasil rangkai TICK BROKER utk instrumen+tf dalam JSON {candles:[...]}. */
    public static synchronized String tickCandlesJson(String instrument, int tfMin) {
        if (instrument == null) return "{\"error\":\"instrumen kosong\"}";
        // Normalizes the caller's symbol the same way parseTickObject does, so "xau/usd" and
        // "XAU-USD" both become "XAUUSD".
        String inst = instrument.toUpperCase().replace("/", "").replace("-", "");
        if (!inst.equals("XAUUSD") && !inst.equals("BTCUSD") && !inst.equals("ETHUSD")) {
            return "{\"error\":\"instrumen tidak didukung: " + inst + "\"}";
        }
        if (tfMin != 5 && tfMin != 15 && tfMin != 60 && tfMin != 240) {
            return "{\"error\":\"timeframe tidak didukung: " + tfMin + "\"}";
        }
        TickCandleBook b = tickBooks.get(inst + "_" + tfMin);
        // The empty answer keeps the same fields as a filled book, with zero counts and an empty
        // candle list, plus an error text, so callers can parse both cases alike.
        if (b == null || b.tickCount() == 0) {
            return "{\"instrument\":\"" + inst + "\",\"tfMin\":" + tfMin
                    + ",\"ticks\":0,\"lastTickMs\":0,\"candles\":[]"
                    + ",\"error\":\"belum ada tick broker untuk " + inst + "\"}";
        }
        return b.toJson(inst);
    }

    /** Mulai stream tick (idempotent). */
    public static synchronized String start(final String key, final String secret,
                                              final String accessPoint, final String accountId) {
        // Returns early while a live worker exists, so repeated calls never start a second stream.
        if (worker != null && worker.isAlive()) return "OK: stream tick broker sudah jalan.";
        if (key == null || secret == null || accessPoint == null || accountId == null) {
            return "ERR: key/secret/Access Point/Account ID belum lengkap.";
        }
        // wantRun is set before the thread starts so runLoop's first check lets it in.
        wantRun = true;
        lastError = "";
        worker = new Thread(() -> runLoop(key, secret, accessPoint, accountId));
        // Daemon, so the worker does not keep the process alive on its own.
        worker.setDaemon(true);
        worker.start();
        return "OK: stream tick broker dimulai (background).";
    }

    /** Berhenti total. */
    public static synchronized void stop() {
        wantRun = false;
        connected = false;
        // interrupt() breaks the backoff sleep in runLoop; a blocking socket read is not
        // interrupted by it, so a running session ends when the next frame arrives or the 30 s
        // read timeout fires and the worker then sees that it is no longer the current one.
        if (worker != null) worker.interrupt();
        worker = null;
    }

    public static boolean isRunning() { return worker != null && worker.isAlive(); }
    public static boolean isConnected() { return connected; }
    public static synchronized JSONObject getLastTick(String instrument) {
        JSONObject o = lastTicks.get(instrument); if (o == null) return null;
        // Returns a copy made by a string round trip so callers cannot change the stored record;
        // if copying fails the stored object itself is returned.
        try { return new JSONObject(o.toString()); } catch (Exception e) { return o; }
    }

    /** Status stream dalam bentuk JSON. */
    public static synchronized String statusJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("running", isRunning());
            o.put("connected", connected);
            o.put("lastError", lastError == null ? "" : lastError);
            o.put("lastRaw", lastRaw == null ? "" : lastRaw);
            o.put("lastMsgMs", lastMsgMs);
            JSONArray a = new JSONArray();
            // Lists only instruments that have received at least one tick.
            for (String k : lastTicks.keySet()) a.put(k);
            o.put("instruments", a);
            return o.toString();
        } catch (Exception e) { return "{}"; }
    }

    // ────────────────────────── Loop utama (auto-reconnect) ──────────────────────────
    private static void runLoop(String key, String secret, String accessPoint, String accountId) {
        // Waits 5, 15, 45, then 60 seconds (capped) between failed sessions; runOnce returns
        // normally only after stop(), so the loop then exits.
        int backoff = 5;
        while (wantRun && worker == Thread.currentThread()) {
            try {
                runOnce(key, secret, accessPoint, accountId);
                backoff = 5;
            } catch (Exception e) {
                // A stopped worker leaves the status to the one that start() may have made since.
                if (worker != Thread.currentThread()) break;
                connected = false;
                // Any failure of a session, including handshake rejection and read timeout, lands
                // here and is shortened to 120 characters for statusJson.
                lastError = e.getMessage() == null ? "koneksi tick putus" : e.getMessage();
                if (lastError.length() > 120) lastError = lastError.substring(0, 120);
            }
            if (!wantRun) break;
            // An interrupt during the wait ends the loop immediately.
            try { Thread.sleep(backoff * 1000L); } catch (InterruptedException ie) { break; }
            // backoff naik tiap putaran (5,15,45,60…), kembali ke 5 setelah sesi selesai normal
            backoff = Math.min(60, backoff * 3);
        }
        if (worker == Thread.currentThread()) connected = false;
    }

    // ────────────────────────── Sesi 1 koneksi ──────────────────────────
    private static void runOnce(String key, String secret, String accessPoint,
                                String accountId) throws Exception {
        String host = accessPoint.trim()
                .replace("https://", "").replace("http://", "").replaceAll("/.*$", "");
        String path = "/v1/server-events/accounts/" + accountId.trim() + "/ws/ticks";
        // Signature headers are computed for GET on the exact WebSocket path with no body, and are
        // appended after the standard upgrade headers.
        Map<String, String> hdrs = ExnessSigner.signHeaders(key.trim(), secret.trim(), "GET", path, null);
        // 16 random bytes encoded as 24 base64 characters, as the WebSocket handshake requires for
        // Sec-WebSocket-Key.
        String wsKey = Base64.encodeToString(randomBytes16(), Base64.NO_WRAP);
        StringBuilder req = new StringBuilder();
        req.append("GET ").append(path).append(" HTTP/1.1\r\n")
           .append("Host: ").append(host).append("\r\n")
           .append("User-Agent: TRACAS-SNIPER/4.9.0 (Android)\r\n")
           .append("Upgrade: websocket\r\n").append("Connection: Upgrade\r\n")
           .append("Sec-WebSocket-Key: ").append(wsKey).append("\r\n")
           .append("Sec-WebSocket-Version: 13\r\n");
        for (Map.Entry<String, String> e : hdrs.entrySet()) {
            req.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        // The empty line ends the request header block; without it the server keeps waiting.
        req.append("\r\n");
        // The socket is opened to the resolved address on port 443, so the host name is set
        // explicitly as SNI for the TLS handshake.
        SSLSocket sock = (SSLSocket) SSLSocketFactory.getDefault().createSocket(InetAddress.getByName(host), 443);
        try {
            SSLParameters sp = sock.getSSLParameters();
            sp.setServerNames(Collections.singletonList(new SNIHostName(host)));
            // The certificate must name that host too.
            sp.setEndpointIdentificationAlgorithm("HTTPS");
            sock.setSSLParameters(sp);
            sock.setSoTimeout(30000); // baca timeout 30 dtk → reconnect kalau mentok
            OutputStream out = sock.getOutputStream();
            InputStream in = sock.getInputStream();
            out.write(req.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
            // ── baca header handshake ──
            StringBuilder hb = new StringBuilder();
            int c;
            // Reads one byte at a time and stops exactly at the blank line, so no bytes of the first
            // WebSocket frame are consumed into the header; headers over 8192 characters abort the
            // session.
            while ((c = in.read()) != -1) {
                hb.append((char) c);
                if (hb.length() > 8192) throw new Exception("header handshake terlalu besar");
                if (hb.toString().endsWith("\r\n\r\n")) break;
            }
            String resp = hb.toString();
            // Accepts any response containing " 101", the status of a successful protocol switch.
            if (!resp.contains(" 101")) {
                String first = resp.length() > 200 ? resp.substring(0, 200) : resp;
                throw new Exception("handshake WebSocket ditolak broker (bukan 101): "
                        + first.replace("\r", " ").replace("\n", " "));
            }
            String expected = expectedAccept(wsKey);
            // The accept value derived from our own key must appear in the response, proving the
            // server answered this handshake.
            if (!resp.contains(expected)) {
                throw new Exception("Sec-WebSocket-Accept tidak cocok — handshake tidak sah.");
            }
            // ── handshake sukses ──
            if (worker == Thread.currentThread()) connected = true;
            lastError = "";

            // Subscribe tick untuk instrumen yang didukung.
            String sub = "{\"id\":\"ticks-1\",\"subscribe\":{\"event\":\"ticks\","
                    + "\"instruments\":[\"XAUUSD\",\"BTCUSD\",\"ETHUSD\"]}}";
            // The subscription is sent on every new session, because each reconnect starts with no
            // subscriptions.
            sendText(out, sub);

            // ── loop baca frame ──
            StringBuilder frag = new StringBuilder();
            // True while a fragmented text message is being assembled in frag.
            boolean fragging = false;
            while (wantRun && worker == Thread.currentThread()) {
                // Blocks up to the 30 s socket timeout; a timeout exception propagates to runLoop,
                // which records it and reconnects.
                Frame f = readFrame(in);
                if (f == null) throw new Exception("koneksi WebSocket ditutup server");
                // The pong echoes the ping's payload unchanged.
                if (f.opcode == 0x9) { sendPong(out, f.payload); continue; }      // ping → pong
                if (f.opcode == 0x8) throw new Exception("server menutup WebSocket (close frame)");
                if (f.opcode == 0x0) {                                            // continuation
                    if (fragging) frag.append(f.text);
                    // The final continuation dispatches the assembled message and resets the buffer
                    // for the next one.
                    if (f.fin) { handleMessage(frag.toString()); frag.setLength(0); fragging = false; }
                    continue;
                }
                if (f.opcode == 0x1) {                                            // text
                    // A non-final text frame starts a new fragmented message, discarding any
                    // unfinished earlier one.
                    if (f.fin) handleMessage(f.text);
                    else { frag.setLength(0); frag.append(f.text); fragging = true; }
                }
                // binary (0x2) diabaikan
            }
        } finally {
            try { sock.close(); } catch (Exception ig) {}
        }
    }

    // ────────────────────────── Crypto helper ──────────────────────────
    private static byte[] randomBytes16() {
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        return b;
    }

    /**
     * SHA-1 of the client key plus the fixed GUID defined by the WebSocket protocol,
     * base64-encoded: the value a compliant server must return as Sec-WebSocket-Accept.
     */
    private static String expectedAccept(String wsKey) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        byte[] d = sha.digest((wsKey + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11")
                .getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(d, Base64.NO_WRAP);
    }

    // ────────────────────────── Frame WebSocket (RFC 6455) ──────────────────────────
    private static class Frame { boolean fin; int opcode; byte[] payload; String text; }

    /**
     * Parses one frame header: FIN from the top bit of byte 0, opcode from its low 4 bits, the
     * mask flag and a 7-bit length from byte 1, where 126 and 127 mean a following 16- or 64-bit
     * length. Returns null on end of stream at any point, which runOnce treats as closure.
     */
    private static Frame readFrame(InputStream in) throws Exception {
        int b0 = in.read();
        if (b0 == -1) return null;
        int b1 = in.read();
        if (b1 == -1) return null;
        Frame f = new Frame();
        f.fin = (b0 & 0x80) != 0;
        f.opcode = b0 & 0x0F;
        boolean masked = (b1 & 0x80) != 0;
        long len = b1 & 0x7F;
        if (len == 126) {
            int a = in.read(), b = in.read(); if (a == -1 || b == -1) return null;
            // Big-endian 16-bit length; bytes 0x01 0x2C give 300.
            len = ((a & 0xFF) << 8) | (b & 0xFF);
        } else if (len == 127) {
            len = 0;
            for (int i = 0; i < 8; i++) {
                int x = in.read(); if (x == -1) return null;
                len = (len << 8) | (x & 0xFF);
            }
        }
        // The size check comes before allocation, limiting memory per frame and keeping the later
        // int cast within range.
        if (len > 4 * 1024 * 1024) throw new Exception("frame WebSocket terlalu besar (" + len + " byte)");
        byte[] mask = null;
        if (masked) {
            mask = new byte[4];
            int got = 0;
            while (got < 4) {
                int n = in.read(mask, got, 4 - got);
                if (n == -1) return null; got += n;
            }
        }
        byte[] data = new byte[(int) len];
        int got = 0;
        while (got < len) {
            int n = in.read(data, got, (int) len - got);
            if (n == -1) return null; got += n;
        }
        if (masked && mask != null) {
            // Server frames are normally unmasked, but masked payloads are XORed back with the
            // 4-byte key, cycling every 4 bytes.
            for (int i = 0; i < data.length; i++) data[i] = (byte) (data[i] ^ mask[i % 4]);
        }
        f.payload = data;
        // Every frame, control frames included, is also decoded as UTF-8 text for the message
        // path.
        f.text = new String(data, StandardCharsets.UTF_8);
        return f;
    }

    /** Kirim frame teks dari client — PAYLOAD HARUS di-mask (aturan RFC 6455). */
    private static void sendText(OutputStream out, String text) throws Exception {
        // 0x81 is FIN set with the text opcode.
        sendFrame(out, (byte) 0x81, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendPong(OutputStream out, byte[] payload) throws Exception {
        // 0x8A is FIN set with the pong opcode; a null payload becomes an empty pong.
        sendFrame(out, (byte) 0x8A, payload == null ? new byte[0] : payload);
    }

    /** Frame client→server: bit mask diset + mask key 4 byte acak + payload di-XOR. */
    private static void sendFrame(OutputStream out, byte firstByte, byte[] data) throws Exception {
        // Uses the first 4 of 16 fresh random bytes as this frame's mask key.
        byte[] mk = randomBytes16();
        byte[] mask = new byte[]{ mk[0], mk[1], mk[2], mk[3] };
        out.write(firstByte);
        // Length encoding with the mask bit set: 100 bytes gives 0xE4; 300 bytes gives 0xFE then
        // 0x01, 0x2C.
        if (data.length < 126) {
            out.write(0x80 | data.length);
        } else if (data.length <= 0xFFFF) {
            out.write(0x80 | 126);
            out.write((data.length >> 8) & 0xFF);
            out.write(data.length & 0xFF);
        } else {
            out.write(0x80 | 127);
            for (int i = 7; i >= 0; i--) out.write((data.length >> (8 * i)) & 0xFF);
        }
        out.write(mask);
        byte[] masked = new byte[data.length];
        for (int i = 0; i < masked.length; i++) masked[i] = (byte) (data[i] ^ mask[i % 4]);
        out.write(masked);
        out.flush();
    }

    // ────────────────────────── Masukkan tick ──────────────────────────
    private static void handleMessage(String text) {
        // Empty messages are dropped without updating lastMsgMs.
        if (text == null || text.isEmpty()) return;
        lastMsgMs = System.currentTimeMillis();
        if (lastRaw == null || lastRaw.isEmpty()) lastRaw = text.length() > 300 ? text.substring(0, 300) : text;
        // Messages that are not JSON objects, and any parse failure, are ignored silently.
        try { parseTickObject(new JSONObject(text)); } catch (Exception ignored) { }
    }

    /** Parsing toleran: cari array ticks/data/result, lalu field
     *  instrument/symbol + bid/ask/price di mana saja. */
    private static void parseTickObject(JSONObject o) {
        // Kalau ada array tick, parse tiap elemennya.
        for (String k : new String[]{"ticks", "data", "result"}) {
            // Each element of a ticks, data or result array is parsed as its own tick; the
            // enclosing object is then examined too, so a wrapper carrying its own instrument and
            // price also yields a tick.
            JSONArray arr = o.optJSONArray(k);
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject it = arr.optJSONObject(i);
                    if (it != null) parseTickObject(it);
                }
            }
        }
        String instrument = firstString(o, new String[]{"instrument", "symbol", "inst", "name", "ticker"});
        if (instrument == null) instrument = o.optString("instrument", null);
        // Objects without any instrument-like field, found at any depth, are skipped.
        if (instrument == null) return;
        instrument = instrument.toUpperCase().replace("/", "").replace("-", "");
        if (!instrument.equals("XAUUSD") && !instrument.equals("BTCUSD")
                && !instrument.equals("ETHUSD")) return;

        // Each lookup also searches nested objects; the first key in list order that holds a
        // number wins.
        Double bid = findPrice(o, new String[]{"bid", "bidPrice", "buy"});
        Double ask = findPrice(o, new String[]{"ask", "askPrice", "sell"});
        Double last = findPrice(o, new String[]{"price", "last", "lastPrice", "mid", "close"});
        double mid;
        // Price priority: mid of bid and ask (bid 2000.10, ask 2000.30 gives 2000.20), else last
        // price, else bid alone, else ask alone; with none of these the tick is dropped.
        if (bid != null && ask != null) mid = (bid + ask) / 2.0;
        else if (last != null) mid = last;
        else if (bid != null) mid = bid;
        else if (ask != null) mid = ask;
        else return;

        try {
            JSONObject rec = new JSONObject();
            rec.put("instrument", instrument);
            rec.put("price", mid);
            rec.put("bid", bid == null ? JSONObject.NULL : bid);
            rec.put("ask", ask == null ? JSONObject.NULL : ask);
            // Stamped with local receive time, not any server time in the message.
            rec.put("timeMs", System.currentTimeMillis());
            rec.put("source", "broker WS ticks");
            // Same lock as the synchronized static readers, so getLastTick and statusJson never
            // see the map mid-update.
            synchronized (ExnessTickClient.class) { lastTicks.put(instrument, rec); }
            // ★ Aggregator candle 5m/15m/1H/4H
            long nowMs = System.currentTimeMillis();
            // All books receive the same timestamp and price, so their candles stay aligned.
            tickBook(instrument, 5).addTick(nowMs, mid);
            tickBook(instrument, 15).addTick(nowMs, mid);
            tickBook(instrument, 60).addTick(nowMs, mid);
            tickBook(instrument, 240).addTick(nowMs, mid);
        } catch (Exception ignored) { }
    }

    /**
     * Depth-first search: checks this object's keys in list order first, skipping empty strings,
     * then descends into child objects in the order the JSON library iterates keys.
     */
    private static String firstString(JSONObject o, String[] keys) {
        for (String k : keys) {
            String v = o.optString(k, null);
            if (v != null && !v.isEmpty()) return v;
        }
        // Cari rekursif di objek anak (mis. {"data":{"instrument":..}}).
        Iterator<String> it = o.keys();
        while (it.hasNext()) {
            JSONObject child = o.optJSONObject(it.next());
            if (child != null) {
                String v = firstString(child, keys);
                if (v != null) return v;
            }
        }
        return null;
    }

    /**
     * getDouble also accepts numeric strings such as "2000.5"; a value that cannot be converted is
     * passed over and the next key is tried before child objects are searched.
     */
    private static Double findPrice(JSONObject o, String[] keys) {
        for (String k : keys) {
            if (o.has(k) && !o.isNull(k)) {
                try { return o.getDouble(k); } catch (Exception ignored) { }
            }
        }
        Iterator<String> it = o.keys();
        while (it.hasNext()) {
            JSONObject child = o.optJSONObject(it.next());
            if (child != null) {
                Double v = findPrice(child, keys);
                if (v != null) return v;
            }
        }
        return null;
    }
}
