/*
 * Stand-in for the servers that the app calls over HTTPS and WSS, which can't be reached here:
 * one small TLS server on 127.0.0.1:443 (the clients' fixed port), started once per JVM. The
 * build's keytool certificate names localhost and the hosts that stubs/hosts points at this
 * machine. A request goes by its Host header to MarketData (Yahoo's chart, Coinbase's candles) or
 * to Broker (the trading API, its REST calls and its two WebSockets).
 */
package stub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class StubServer {

    private static SSLServerSocket server;

    /** One request as received: method, target (path with its query), headers in lower case, body. */
    public static class Request {
        public String method, target, path, body;
        public final Map<String, String> headers = new HashMap<>();
        public InputStream in;
        public OutputStream out;

        public String query(String name) {
            int q = target.indexOf('?');
            if (q < 0) return null;
            for (String kv : target.substring(q + 1).split("&")) {
                int e = kv.indexOf('=');
                if (e > 0 && kv.substring(0, e).equals(name)) return kv.substring(e + 1);
            }
            return null;
        }
    }

    /** An answer: status, content type and body. */
    public static class Response {
        final int status; final String type; final String body;
        public Response(int status, String type, String body) { this.status = status; this.type = type; this.body = body; }
        public static Response json(int status, String body) { return new Response(status, "application/json", body); }
    }

    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] pass = System.getProperty("stub.pass").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        server = (SSLServerSocket) ctx.getServerSocketFactory()
                .createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    Thread c = new Thread(() -> serve(s), "stub-conn");
                    c.setDaemon(true);
                    c.start();
                } catch (Exception e) { return; }
            }
        }, "stub-accept");
        t.setDaemon(true);
        t.start();
    }

    private static void serve(Socket s) {
        try (Socket sock = s) {
            Request r = new Request();
            r.in = new BufferedInputStream(sock.getInputStream());
            r.out = sock.getOutputStream();
            String[] line = readLine(r.in).split(" ");
            r.method = line[0];
            r.target = line[1];
            int q = r.target.indexOf('?');
            r.path = q < 0 ? r.target : r.target.substring(0, q);
            for (String h = readLine(r.in); !h.isEmpty(); h = readLine(r.in)) {
                int c = h.indexOf(':');
                r.headers.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
            }
            // Only Content-Length sizes the body, so a chunked body (Transfer-Encoding: chunked,
            // which HTTP/1.1 allows) is read as empty here.
            byte[] body = new byte[Integer.parseInt(r.headers.getOrDefault("content-length", "0"))];
            for (int got = 0; got < body.length; ) got += Math.max(0, r.in.read(body, got, body.length - got));
            r.body = new String(body, StandardCharsets.UTF_8);
            String host = r.headers.getOrDefault("host", "").replaceAll(":\\d+$", "");
            if ("websocket".equalsIgnoreCase(r.headers.get("upgrade"))) {
                Broker.socket(r, host);
                return;
            }
            Response resp = MarketData.serves(host) ? MarketData.answer(r, host) : Broker.answer(r, host);
            send(r.out, resp);
        } catch (Exception ignored) { }
    }

    static void send(OutputStream out, Response resp) throws Exception {
        byte[] b = resp.body.getBytes(StandardCharsets.UTF_8);
        // The reason phrase is "OK" for any status below 300 and "Error" for the rest, not each
        // code's standard phrase, and every answer closes the connection, so each connection
        // carries one request.
        String head = "HTTP/1.1 " + resp.status + " " + (resp.status < 300 ? "OK" : "Error") + "\r\n"
                + "Content-Type: " + resp.type + "\r\nContent-Length: " + b.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.UTF_8));
        out.write(b);
        out.flush();
    }

    private static String readLine(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new Exception("closed");
            if (c != '\r') b.write(c);
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    // ── WebSocket (RFC 6455), the server's side ──

    static void acceptUpgrade(Request r) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-1").digest((r.headers.get("sec-websocket-key")
                + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.UTF_8));
        r.out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + Base64.getEncoder().encodeToString(d) + "\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        r.out.flush();
    }

    /** Server frames go unmasked; opcode 1 text, 9 ping, 10 pong, 8 close. */
    static void sendFrame(OutputStream out, int opcode, byte[] data) throws Exception {
        synchronized (out) {
            out.write(0x80 | opcode);
            if (data.length < 126) out.write(data.length);
            else if (data.length <= 0xFFFF) { out.write(126); out.write(data.length >> 8); out.write(data.length & 0xFF); }
            else { out.write(127); for (int i = 7; i >= 0; i--) out.write((int) ((long) data.length >> (8 * i)) & 0xFF); }
            out.write(data);
            out.flush();
        }
    }

    static void sendText(OutputStream out, String text) throws Exception {
        sendFrame(out, 1, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Reads one client frame, unmasking it; answers a ping with a pong. Returns {opcode, payload}. */
    static Object[] readFrame(Request r) throws Exception {
        // The FIN and reserved bits are ignored, so a fragmented message comes back one frame at a
        // time, with continuation frames as opcode 0, rather than joined into one message as RFC
        // 6455 has an endpoint do.
        int b0 = r.in.read(), b1 = r.in.read();
        if (b0 < 0 || b1 < 0) return null;
        long len = b1 & 0x7F;
        if (len == 126) len = (r.in.read() << 8) | r.in.read();
        else if (len == 127) { len = 0; for (int i = 0; i < 8; i++) len = (len << 8) | r.in.read(); }
        byte[] mask = new byte[4];
        if ((b1 & 0x80) != 0) for (int i = 0; i < 4; i++) mask[i] = (byte) r.in.read();
        byte[] data = new byte[(int) len];
        for (int got = 0; got < len; ) {
            int n = r.in.read(data, got, (int) len - got);
            if (n < 0) return null;
            got += n;
        }
        for (int i = 0; i < data.length; i++) data[i] ^= mask[i % 4];
        if ((b0 & 0x0F) == 9) sendFrame(r.out, 10, data);
        return new Object[]{b0 & 0x0F, new String(data, StandardCharsets.UTF_8)};
    }
}
