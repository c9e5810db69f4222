/*
 * Keeps one background daemon thread connected over TLS to an account's server-events WebSocket,
 * subscribed to transactions and account_state, and caches the latest message of each kind. start
 * launches runLoop, which calls runOnce over and over and sleeps with a doubling backoff after
 * each failure. runOnce does the HTTP upgrade by hand, checks the accept hash, sends two subscribe
 * frames, then reads frames until wantRun clears or the stream fails. handleMessage sorts each
 * complete text message into a volatile cache field that the status methods read from other
 * threads, and stop clears wantRun so both loops end.
 */
package app.sellanor.v12;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

/**
 * Klien WS /v1/server-events/accounts/{id}/ws/events. Berlangganan transactions + account_state dan
 * menyimpan pesan terakhir per jenis (snapshot/account_state/transaction_event).
 *
 * Selama wantRun aktif, runLoop menyambung ulang dengan backoff 5→60 detik.
 */
public class ExnessEventsClient {

    /**
     * The single background thread; start will not create a second one while this one is alive.
     * A thread that stop has cleared or replaced ends its loops, even after start sets wantRun.
     */
    private static volatile Thread worker;
    /**
     * Checked by both the reconnect loop and the frame read loop, so clearing it ends them once
     * the current blocking read returns or times out.
     */
    private static volatile boolean wantRun;
    private static volatile boolean connected;
    private static volatile String lastSnapshot = "";      // trading_state_snapshot (positions/open_positions)
    private static volatile String lastAccountState = "";   // account_state (balance/equity)
    private static volatile String lastTransactionEvent = ""; // transaction_event
    /**
     * Exception text from the last failed connection, cut to 120 characters by runLoop and cleared
     * after a successful handshake.
     */
    private static volatile String lastError = "";
    /**
     * Holds the first non-empty message received, because handleMessage writes it only while it is
     * still empty.
     */
    private static volatile String lastRaw = "";
    /**
     * Counted per complete message, not per frame, so a fragmented message adds one.
     */
    private static volatile int msgCount;
    private static volatile long lastMsgMs;

    /**
     * Returns "sudah jalan" without changing anything when a live worker exists; wantRun is set
     * before the thread starts so runLoop's first loop check passes.
     */
    public static synchronized String start(final String key, final String secret,
                                            final String host, final String accountId) {
        if (worker != null && worker.isAlive()) return "sudah jalan";
        wantRun = true;
        lastError = "";
        worker = new Thread(new Runnable() { public void run() { runLoop(key, secret, host, accountId); } });
        // A daemon thread does not keep the JVM running at exit.
        worker.setDaemon(true);
        worker.start();
        return "dimulai";
    }

    public static synchronized void stop() {
        wantRun = false;
        // The interrupt wakes a backoff sleep in runLoop, which then breaks out.
        if (worker != null) worker.interrupt();
        worker = null;
        connected = false;
    }

    public static boolean isRunning() { return worker != null && worker.isAlive(); }
    public static boolean isConnected() { return connected; }

    /**
     * Error text is capped at 120 characters and the raw sample at 300 to keep the status small;
     * if JSONObject throws, a minimal JSON string is built by hand.
     */
    public static synchronized String statusJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("running", isRunning());
            o.put("connected", connected);
            o.put("msgCount", msgCount);
            o.put("lastMsgMs", lastMsgMs);
            o.put("hasSnapshot", lastSnapshot != null && !lastSnapshot.isEmpty());
            o.put("hasAccountState", lastAccountState != null && !lastAccountState.isEmpty());
            o.put("lastError", lastError == null ? "" : (lastError.length() > 120 ? lastError.substring(0, 120) : lastError));
            o.put("lastRawSample", lastRaw == null ? "" : (lastRaw.length() > 300 ? lastRaw.substring(0, 300) : lastRaw));
            return o.toString();
        } catch (Exception e) {
            return "{\"running\":" + isRunning() + ",\"connected\":" + connected + ",\"lastError\":\"" + e.getMessage() + "\"}";
        }
    }

    public static synchronized String snapshotJson() {
        // Callers tell the outcome by prefix: "ERR:" when no worker is alive, otherwise "OK:"
        // followed by either the cached snapshot or placeholder text.
        if (!isRunning()) return "ERR:stream server-events belum dijalankan (key belum diisi / belum start)";
        if (lastSnapshot != null && !lastSnapshot.isEmpty()) return "OK:" + lastSnapshot;
        return "OK:belum ada snapshot";
    }

    public static synchronized String lastAccountStateJson() {
        // Does not check isRunning, so a cached account state stays readable after stop.
        if (lastAccountState != null && !lastAccountState.isEmpty()) return "OK:" + lastAccountState;
        return "OK:belum ada account_state";
    }

    private static void runLoop(String key, String secret, String host, String accountId) {
        // Backoff in seconds after consecutive failures: 5, 10, 20, 40, 60, then 60 from then on.
        int backoff = 5;
        while (wantRun && worker == Thread.currentThread()) {
            try {
                runOnce(key, secret, host, accountId);
                // runOnce only returns normally after stop, so the loop then ends.
                backoff = 5; // selesai bersih; sambung ulang hanya bila wantRun masih aktif
            } catch (Exception ex) {
                // A stopped worker leaves the status to the one that start may have made since.
                if (worker != Thread.currentThread()) break;
                connected = false;
                lastError = ex.getMessage() == null ? ex.toString() : ex.getMessage();
                if (lastError.length() > 120) lastError = lastError.substring(0, 120);
                // If stop ran during the failed attempt, the sleep is skipped.
                if (!wantRun) break;
                try { Thread.sleep(backoff * 1000L); } catch (InterruptedException ie) { break; }
                backoff = Math.min(backoff * 2, 60);
            }
        }
        if (worker == Thread.currentThread()) connected = false;
    }

    private static void runOnce(String key, String secret, String host, String accountId) throws Exception {
        // Empty or null host falls back to the built-in default host.
        String h = (host == null || host.isEmpty()) ? "api.exness.com" : host;
        String path = "/v1/server-events/accounts/" + accountId + "/ws/events";
        // Signed headers for a GET of this exact path, appended to the upgrade request below.
        Map<String, String> ah = ExnessSigner.signHeaders(key, secret, "GET", path, "", "");

        // The socket connects to a resolved address, so the hostname is set as SNI explicitly on
        // the next lines for the TLS handshake. Every way out of the session closes the socket.
        SSLSocket sock = (SSLSocket) SSLSocketFactory.getDefault().createSocket(InetAddress.getByName(h), 443);
        try {
            SSLParameters sp = sock.getSSLParameters();
            sp.setServerNames(Collections.singletonList(new SNIHostName(h)));
            // The certificate must name that host too.
            sp.setEndpointIdentificationAlgorithm("HTTPS");
            sock.setSSLParameters(sp);
            // A read that waits 30 seconds with no data throws, and runLoop treats that as a failure
            // and reconnects.
            sock.setSoTimeout(30_000);
            OutputStream out = sock.getOutputStream();
            InputStream in = sock.getInputStream();

            // Sec-WebSocket-Key is 16 random bytes in Base64, as the WebSocket standard requires.
            String keyB64 = Base64.getEncoder().encodeToString(randomBytes16());
            StringBuilder req = new StringBuilder();
            req.append("GET ").append(path).append(" HTTP/1.1\r\n");
            req.append("Host: ").append(h).append("\r\n");
            req.append("User-Agent: TRACAS-SNIPER/4.9.0 (Android)\r\n");
            req.append("Upgrade: websocket\r\n");
            req.append("Connection: Upgrade\r\n");
            req.append("Sec-WebSocket-Key: ").append(keyB64).append("\r\n");
            req.append("Sec-WebSocket-Version: 13\r\n");
            req.append("Sec-WebSocket-Protocol: broker\r\n");
            for (Map.Entry<String, String> e : ah.entrySet()) req.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
            req.append("\r\n");
            out.write(req.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();

            StringBuilder h101 = new StringBuilder();
            int b;
            // Reads one byte at a time up to the blank line, so no frame bytes after the headers are
            // consumed here; more than 8192 header bytes aborts.
            while ((b = in.read()) != -1) {
                h101.append((char) b);
                if (h101.toString().endsWith("\r\n\r\n")) break;
                if (h101.length() > 8192) throw new Exception("respons handshake terlalu besar");
            }
            String hs = h101.toString();
            if (!hs.contains("101")) throw new Exception("handshake server-events gagal: " + hs.replace("\r", " ").replace("\n", " ").substring(0, Math.min(hs.length(), 200)));
            // Expected Sec-WebSocket-Accept: SHA-1 of the sent key plus the fixed protocol GUID,
            // Base64 encoded; the response must contain it.
            String expected = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest((keyB64 + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.UTF_8)));
            if (!hs.contains(expected)) throw new Exception("Sec-WebSocket-Accept server-events tidak cocok — handshake tidak sah.");

            // Marked connected by the current worker only, after the accept hash has matched.
            if (worker == Thread.currentThread()) connected = true;
            lastError = "";

            // Langganan transactions + account_state.
            sendText(out, "{\"id\":\"events-1\",\"subscribe\":{\"event\":\"transactions\"}}");
            sendText(out, "{\"id\":\"events-2\",\"subscribe\":{\"event\":\"account_state\"}}");

            // Collects text from a non-final text frame and its continuation frames until a frame with
            // fin set completes the message.
            StringBuilder frag = new StringBuilder();
            while (wantRun && worker == Thread.currentThread()) {
                Frame f = readFrame(in);
                if (f == null) throw new Exception("server menutup WebSocket server-events");
                // Each ping is answered with a pong echoing its payload.
                if (f.opcode == 0x9) { sendPong(out, f.payload); continue; }
                if (f.opcode == 0x8) throw new Exception("server menutup WebSocket server-events (close frame)");
                if (f.opcode == 0x0) { // continuation
                    frag.append(f.text == null ? "" : f.text);
                    if (f.fin) { handleMessage(frag.toString()); frag.setLength(0); }
                    continue;
                }
                if (f.opcode == 0x1) { // text
                    if (f.fin) handleMessage(f.text == null ? "" : f.text);
                    else frag.append(f.text == null ? "" : f.text);
                }
            }
        } finally {
            try { sock.close(); } catch (Exception ig) {}
        }
        if (worker == Thread.currentThread()) connected = false;
    }

    private static byte[] randomBytes16() {
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        return b;
    }

    /**
     * text is decoded from payload for every frame, control frames included.
     */
    private static final class Frame { boolean fin; int opcode; String text; byte[] payload; }

    /**
     * Returns null if the stream ends anywhere inside a frame, which runOnce treats as the server
     * closing.
     */
    private static Frame readFrame(InputStream in) throws Exception {
        int b0 = in.read(); if (b0 == -1) return null;
        int b1 = in.read(); if (b1 == -1) return null;
        Frame f = new Frame();
        f.fin = (b0 & 0x80) != 0;
        f.opcode = b0 & 0x0F;
        boolean masked = (b1 & 0x80) != 0;
        long len = b1 & 0x7F;
        // Length 126 means a 16-bit big-endian length follows, e.g. bytes 0x01 0x00 give 256; 127
        // means a 64-bit length follows.
        if (len == 126) { int a = in.read(), c = in.read(); if (a == -1 || c == -1) return null; len = ((a & 0xFF) << 8) | (c & 0xFF); }
        else if (len == 127) { long l = 0; for (int i = 0; i < 8; i++) { int a = in.read(); if (a == -1) return null; l = (l << 8) | (a & 0xFF); } len = l; }
        // Capped at 4 MiB before allocating, which also keeps the int cast below in range.
        if (len > 4_194_304) throw new Exception("frame WebSocket terlalu besar (" + len + " byte)");
        byte[] mask = null;
        if (masked) {
            mask = new byte[4];
            int got = 0;
            while (got < 4) { int n = in.read(mask, got, 4 - got); if (n == -1) return null; got += n; }
        }
        byte[] data = new byte[(int) len];
        int got = 0;
        while (got < data.length) { int n = in.read(data, got, data.length - got); if (n == -1) return null; got += n; }
        // Masked frames are unmasked by XOR with the four mask bytes in turn.
        if (masked && mask != null) for (int i = 0; i < data.length; i++) data[i] ^= mask[i % 4];
        f.payload = data;
        try { f.text = new String(data, StandardCharsets.UTF_8); } catch (Exception e) { f.text = ""; }
        return f;
    }

    private static void sendText(OutputStream out, String text) throws Exception {
        // 0x81 is the fin bit plus the text opcode.
        sendFrame(out, (byte) 0x81, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendPong(OutputStream out, byte[] payload) throws Exception {
        // 0x8A is the fin bit plus the pong opcode; a null payload becomes an empty one.
        sendFrame(out, (byte) 0x8A, payload == null ? new byte[0] : payload);
    }

    /**
     * Client frames are always masked, with four random bytes; the length uses one byte below 126,
     * else 126 plus 16 bits, else 127 plus 64 bits, e.g. a 300-byte payload gives 0xFE 0x01 0x2C.
     */
    private static void sendFrame(OutputStream out, byte first, byte[] data) throws Exception {
        byte[] mask = randomBytes16();
        mask = new byte[]{mask[0], mask[1], mask[2], mask[3]};
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(first);
        if (data.length < 126) frame.write(0x80 | data.length);
        else if (data.length < 65536) { frame.write(0x80 | 126); frame.write((data.length >> 8) & 0xFF); frame.write(data.length & 0xFF); }
        else { frame.write(0x80 | 127); for (int i = 7; i >= 0; i--) frame.write((data.length >> (i * 8)) & 0xFF); }
        frame.write(mask);
        byte[] masked = new byte[data.length];
        for (int i = 0; i < data.length; i++) masked[i] = (byte) (data[i] ^ mask[i % 4]);
        frame.write(masked);
        // The whole frame goes out in one write, then flushes.
        out.write(frame.toByteArray());
        out.flush();
    }

    /** Klasifikasi pesan: snapshot (positions/open_positions), transaction_event, account_state — berdasar field. */
    private static void handleMessage(String text) {
        // Empty messages are neither counted nor timestamped.
        if (text == null || text.isEmpty()) return;
        lastMsgMs = System.currentTimeMillis();
        msgCount++;
        if (lastRaw == null || lastRaw.isEmpty()) lastRaw = text;
        try {
            JSONObject m = new JSONObject(text);
            // The type comes from "type", else "event", else empty, and the field checks below
            // also catch untyped messages.
            String type = m.optString("type", m.optString("event", ""));
            // Order matters: a message with positions is stored as a snapshot even if it also
            // carries balance and equity.
            if ("trading_state_snapshot".equals(type) || m.has("positions") || m.has("open_positions")) {
                lastSnapshot = text;
            } else if ("transaction_event".equals(type) || m.has("transaction")) {
                lastTransactionEvent = text;
            } else if ("account_state".equals(type) || (m.has("balance") && m.has("equity"))) {
                lastAccountState = text;
            } else if (lastRaw == null || lastRaw.isEmpty()) {
                lastRaw = text;
            }
        } catch (Exception e) {
            // bukan JSON valid — diabaikan.
        }
    }
}
