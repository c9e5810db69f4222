/*
 * Sends signed HTTPS requests to a broker trading API and turns every answer into a prefixed
 * string, "OK:..." or "ERR:...", instead of throwing. Every request goes through signedHttpFull,
 * which signs "/v1/" plus the path with the account id filled in, together with the exact body,
 * and returns "HTTP <code>|<contentType>|<body>". signedHttp trims that to "HTTP <code>|<body>",
 * which each endpoint method re-parses before mapping broker error codes through describeApiError.
 * Account calls need a per-account access point, so resolveAccessPoint either accepts a stored one
 * or runs discovery against a DNS host, retrying on the other DNS host only after an edge HTML
 * page. All members are static and hold no state; live ticks and positions are read from the tick
 * and events stream clients.
 */
package app.sellanor.v12;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Exness trading API connector over signed HTTPS.
 *
 * Every request carries the auth headers produced by ExnessSigner.signHeaders
 * over method + "/v1/<path>" + body. Results are plain strings prefixed with
 * "OK:" or "ERR:".
 *
 * Endpoints used:
 *   GET    /v1/trading/access-point?account_id={account_id}   (discovery)
 *   GET    /v1/configuration/accounts/{account_id}/account
 *   GET    /v1/configuration/accounts/{account_id}/instruments
 *   GET    /v1/configuration/accounts/{account_id}/limits
 *   GET    /v1/trading/accounts/{account_id}/snapshot
 *   GET    /v1/trading/accounts/{account_id}/operations/{operation_id}
 *   POST   /v1/trading/accounts/{account_id}/positions
 *   DELETE /v1/trading/accounts/{account_id}/positions/{position_id}  body {volume?}
 *   POST   /v1/trading/accounts/{account_id}/orders
 *   PATCH  /v1/trading/accounts/{account_id}/orders/{order_id}
 *   DELETE /v1/trading/accounts/{account_id}/orders/{order_id}
 *   GET    /v1/market-data/accounts/{account_id}/candles
 * Tick and account-event streams are delegated to ExnessTickClient and
 * ExnessEventsClient.
 */
public class ExnessApiConnector {

    // Auth mode is always AKTIF.
    public static final String ACCESS_MODE = "AKTIF";
    public static final String API_DOCS = "https://www.exness-api.com/";
    public static final String TAG = "ExnessApi";

    /** Known broker hosts (production and staging). */
    public static final String[] ACCESS_POINTS = {"api.exness.com", "api.staging.exness.com"};

    // DNS pair used for access-point discovery; otherDnsHost() switches between them.
    public static final String[] DNS_HOSTS = {"api.exness.com", "api.exness-api.com"};

    /**
     * Lower-cased hostname only: strips an http/https/ws/wss scheme and
     * anything from the first '/' on.
     */
    public static String normalizeHost(String raw) {
        // A null input yields "" so every caller can test isEmpty() instead of null.
        if (raw == null) return "";
        String h = raw.trim().toLowerCase();
        h = h.replace("https://", "").replace("http://", "")
             .replace("wss://", "").replace("ws://", "");
        // Everything from the first slash on is dropped, so a pasted URL with a path reduces to
        // its host. A port after ':' is kept.
        int slash = h.indexOf('/');
        if (slash >= 0) h = h.substring(0, slash);
        return h.trim();
    }
    public static boolean isDnsHost(String host) {
        // Comparison is exact against DNS_HOSTS after normalization, so a scheme or trailing path
        // in the input still matches, and blank input is rejected before the loop.
        String n = normalizeHost(host);
        if (n.isEmpty()) return false;
        for (String h : DNS_HOSTS) if (h.equals(n)) return true;
        return false;
    }
    public static boolean isValidAccessPoint(String host) {
        // A host made only of the "ap-" prefix and the suffix is 14 characters and fails; one id
        // character more gives 15 and passes. Scheme and path are stripped first, so a full URL
        // pointing at an access point also qualifies.
        String n = normalizeHost(host);
        // "ap-" + ".exness.com" is 14 chars, so the id part must be non-empty
        return n.startsWith("ap-") && n.endsWith(".exness.com") && n.length() > 14;
    }
    /** Signed endpoints live under the versioned prefix /v1. */
    public static String signedPathFor(String pathTemplate, String accountId) {
        // A null account id becomes "", giving "configuration/accounts//account". This string is
        // what the signer covers, so it must stay equal to the path built by baseUrl; both produce
        // "/v1/" plus the filled-in template, query string included.
        return "/v1/" + pathTemplate.replace("{account_id}", accountId == null ? "" : accountId);
    }
    /** The exact signed request URL (HTTPS) for the account endpoint — surfaced for diagnosis. */
    public static String accountUrl(String host, String accountId) {
        // Reuses signedPathFor so the displayed URL carries the same path the signature covers;
        // testConnectionReal uses it only inside its diagnostic messages.
        return "https://" + normalizeHost(host)
                + signedPathFor("configuration/accounts/{account_id}/account", accountId);
    }

    /**
     * Pull access_point out of a discovery response. Only that one field is
     * read; a missing field or unparsable body yields "".
     */
    public static String parseAccessPointHost(String body) {
        // Any parse failure, including a null or non-JSON body, is swallowed and returns "", the
        // same as a missing field, so callers only need to test isEmpty. A present value is
        // normalized, so a value with scheme or path comes back as a bare host that
        // isValidAccessPoint can judge.
        try {
            JSONObject j = new JSONObject(body);
            String v = j.optString("access_point", "");
            if (v == null || v.isEmpty()) return "";
            return normalizeHost(v);
        } catch (Exception e) {
            return "";
        }
    }
    /** The other host of the DNS pair, or "" for any other host. */
    public static String otherDnsHost(String host) {
        // The pair is hard-coded and mirrors DNS_HOSTS; adding a host to that array does not give
        // it a partner here. An empty result tells resolveAccessPoint not to retry.
        String n = normalizeHost(host);
        if ("api.exness.com".equals(n)) return "api.exness-api.com";
        if ("api.exness-api.com".equals(n)) return "api.exness.com";
        return "";
    }

    /**
     * True when the response is an HTML page (by Content-Type or body start, or a
     * Cloudflare "Attention Required" page) rather than the API's JSON.
     */
    public static boolean isHtmlBody(String contentType, String body) {
        // A text/html Content-Type decides on its own, before the body is examined; a null
        // Content-Type falls through to the body checks.
        if (contentType != null && contentType.toLowerCase().contains("text/html"))
            return true;
        if (body == null) return false;
        // Body checks run case-insensitively on the trimmed text: a leading doctype or html tag,
        // or the edge-page phrase or vendor name anywhere in the body. A JSON body that merely
        // contains one of those words would also be treated as HTML.
        String t = body.trim().toLowerCase();
        return t.startsWith("<!doctype") || t.startsWith("<html")
                || t.contains("attention required") || t.contains("cloudflare");
    }

    /** The "code" field of a JSON body as a string, or "". */
    public static String parseApiCode(String body) {
        if (body == null) return "";
        try {
            JSONObject j = new JSONObject(body);
            // opt returns the raw value, so a numeric 1002 and a string "1002" both become "1002"
            // and compare equally in the callers. A non-JSON body or one without "code" gives "".
            if (j.has("code")) return String.valueOf(j.opt("code"));
        } catch (Exception ignored) {}
        return "";
    }

    /**
     * Explains a discovery denial: an HTML body is an edge page, a JSON body with
     * code 1000/1001/1002 gets specific guidance, anything else is echoed
     * (first 200 chars).
     */
    public static String classifyDiscoveryDenial(int httpStatus, String contentType,
            String body, String hostUsed) {
        // The HTML test runs first, so an edge page is never parsed for an API code and always
        // gets the edge guidance, whatever its status.
        String host = normalizeHost(hostUsed);
        if (isHtmlBody(contentType, body)) {
            return "EDGE-HTML: server di " + host + " menjawab HTTP " + httpStatus
                    + " berupa halaman HTML (Cloudflare \"Attention Required\"), BUKAN jawaban"
                    + " JSON API — request diblokir di lapisan edge SEBELUM sampai ke API"
                    + " broker, jadi key/scope belum diperiksa. Penyebab yang terbukti dari"
                    + " pengujian: jaringan/HP memakai proxy/VPN/adblocker yang mengintersep"
                    + " koneksi (di HP ini sudah terbukti ada intersepsi TLS sejak v2.1.2),"
                    + " atau IP/jaringan dicurigai bot-protection. Aplikasi sudah mencoba"
                    + " ulang lewat Host DNS Alternatif; bila tetap gagal: matikan VPN/adblocker/"
                    + "proxy sementara, ganti WiFi <-> data seluler, lalu coba uji koneksi lagi.";
        }
        // Only codes 1000, 1001 and 1002 get dedicated text here. Any other code, or none at all,
        // falls through to the generic echo of the body.
        String code = parseApiCode(body);
        if ("1000".equals(code))
            return "kunci-tidak-dikenal (KUNCI_TIDAK_DIKENAL): key tidak dikenal / sudah"
                    + " tidak aktif — periksa di Key Management broker: apakah key masih"
                    + " aktif, belum kadaluarsa (key 1-hari yang dibuat 15 Nov 2026 pukul"
                    + " 17.47 WIB akan kadaluarsa — bila sudah lewat, buat key baru), dan"
                    + " API key yang tersimpan sama dengan yang tertera di broker.";
        if ("1001".equals(code))
            return "tanda-tangan-tidak-valid (TANDA_TANGAN_TIDAK_VALID): tanda tangan"
                    + " ditolak server. Tanda tangan aplikasi sudah terbukti benar"
                    + " byte-per-byte melawan test vector resmi dokumentasi — bila ini"
                    + " muncul dengan key asli, periksa format kunci privat (hex 64 byte"
                    + " seed+publik dari broker) dan jam HP (timestamp harus waktu"
                    + " sekarang, sinkron otomatis).";
        if ("1002".equals(code))
            return "izin-ditolak (IZIN_DITOLAK): key valid, tapi TIDAK DIIZINKAN untuk"
                    + " akun/operasi ini — periksa di Key Management broker: (1) apakah"
                    + " key ini diizinkan mengakses Account ID yang diisi; (2) scope/izin"
                    + " API key (Trading access untuk akun itu); (3) apakah ada pembatasan"
                    + " IP sumber (source IP restriction) — bila ada, IP HP sekarang harus"
                    + " diizinkan; (4) pastikan Account ID adalah akun platform broker,"
                    + " BUKAN akun MT4/MT5 (Trading API tidak mendukung akun MT4/MT5)."
                    + " Scope tidak bisa diubah dari aplikasi — ubah di broker.";
        // The raw body is cut to its first 200 characters to keep the message short, and a null
        // body becomes "".
        String raw = body == null ? "" : (body.length() > 200 ? body.substring(0, 200) : body);
        return "HTTP " + httpStatus + " di " + host + " — Body: " + raw
                + " • Periksa key/secret, scope, dan masa berlaku key di Key Management broker.";
    }

    /**
     * Resolve the account's Access Point. A stored host that already is a valid
     * AP is used as is (no network); otherwise discovery runs on the stored host.
     * Returns "OK:<apHost>" / "ERR:<detail>".
     */
    public static String resolveAccessPoint(String stored, String accountId, String apiKey, String apiSecret) {
        // Normalizing first means a stored value with a scheme or path is treated the same as a
        // bare host.
        String host = normalizeHost(stored);
        if (host.isEmpty()) return "ERR:Host DNS belum diisi — isikan Host DNS broker.";
        // A stored value that already passes isValidAccessPoint returns with no network call, so
        // once an access point is saved, discovery is skipped until the setting changes.
        if (isValidAccessPoint(host)) return "OK:" + host;

        // Retry on the other DNS host only when the first answer was an edge
        // HTML page; a failure then reports both reasons.
        String first = discoveryAttempt(host, accountId, apiKey, apiSecret);
        if (first.startsWith("OK:")) return first;
        // The marker is produced only by classifyDiscoveryDenial, which discoveryAttempt reaches
        // on 401/403 with an HTML answer. A 404, a 429 or a JSON denial on the first host
        // therefore never triggers the second attempt.
        if (first.contains("EDGE-HTML")) {
            // An empty partner means the host is outside the DNS pair, so the first error is
            // returned unchanged.
            String other = otherDnsHost(host);
            if (!other.isEmpty()) {
                String second = discoveryAttempt(other, accountId, apiKey, apiSecret);
                if (second.startsWith("OK:")) return second;
                // substring(4) strips "ERR:" from both attempts, so the combined message carries a
                // single prefix followed by both reasons.
                return "ERR:Discovery gagal di kedua Host DNS. Utama " + host
                        + ": " + first.substring(4) + " | Alternatif " + other
                        + ": " + second.substring(4);
            }
        }
        return first;
    }

    /**
     * One signed discovery request against one host. Returns "OK:<apHost>" or
     * "ERR:<reason>".
     */
    public static String discoveryAttempt(String host, String accountId, String apiKey, String apiSecret) {
        // The account id reaches the query string through the template, so it is part of the
        // signed path. The request uses GET with an empty body and an empty request identifier.
        String body = signedHttpFull(host, accountId, apiKey, apiSecret, "GET",
                "trading/access-point?account_id={account_id}", "", "");
        if (body.startsWith("ERR:")) return "ERR:Discovery gagal di Host DNS " + host + ": " + body.substring(4);
        // The split is limited to three parts, so any '|' inside the body stays in the third part,
        // and a missing content type or body becomes "". substring(5) skips "HTTP ". An unparsable
        // status leaves http at -1, which ends in the generic failure text.
        String[] p = body.split("\\|", 3);
        int http = -1; try { http = Integer.parseInt(p[0].substring(5).trim()); } catch (Exception ignored) {}
        String respCt = p.length > 1 ? p[1] : "";
        String resp = p.length > 2 ? p[2] : "";
        if (http == 200) {
            // A 200 alone is not enough: the returned host must be present and must look like an
            // access point. A body naming any other host is refused rather than used for signed
            // traffic.
            String ap = parseAccessPointHost(resp);
            if (ap.isEmpty()) return "ERR:Discovery di " + host + " menjawab 200 tapi tanpa access_point — periksa Account ID dan scope key di broker.";
            if (!isValidAccessPoint(ap)) return "ERR:Discovery mengembalikan host yang tidak dikenal: " + ap + " — jangan dipakai, periksa Host DNS di Pengaturan.";
            return "OK:" + ap;
        }
        if (http == 404) return "ERR:Discovery 404 di " + host + " — host ini tidak mengenal endpoint /v1/trading/access-point. Periksa Host DNS broker.";
        if (http == 429) return "ERR:Discovery dibatasi frekuensinya (HTTP 429) di " + host + " — broker membatasi discovery: tunggu beberapa menit, jangan coba berulang kali, lalu coba lagi.";
        // Only 401 and 403 go through classifyDiscoveryDenial, which tells an edge HTML page apart
        // from a broker JSON denial.
        if (http == 401 || http == 403)
            return "ERR:Discovery ditolak (HTTP " + http + ") di " + host
                    + " — " + classifyDiscoveryDenial(http, respCt, resp, host);
        // Any other status, including -1 from an unparsable status line, reports the first 200
        // characters of the body.
        return "ERR:Discovery gagal (HTTP " + http + ") di " + host + " — Body: " + (resp.length() > 200 ? resp.substring(0, 200) : resp);
    }

    /**
     * The AP a signed account request should target: {@code resolvedAccessPoint}
     * when it is a valid AP, else the normalized {@code accessPoint} setting.
     */
    public static String effectiveAccessPoint(JSONObject s) {
        // Reads two settings keys. resolvedAccessPoint, the cached discovery result, wins when it
        // is a valid access point, then accessPoint is tried. optString gives "" for a missing
        // key, so an empty object yields "". When neither value is valid, the normalized stored
        // value is still returned, so callers get either a DNS host or "".
        if (s == null) return "";
        String cached = normalizeHost(s.optString("resolvedAccessPoint"));
        if (isValidAccessPoint(cached)) return cached;
        String stored = normalizeHost(s.optString("accessPoint"));
        if (isValidAccessPoint(stored)) return stored;
        return stored;
    }

    /**
     * The same three symbols are listed in supportedTickSymbols, and both must change together.
     * Matching is exact and case-sensitive, so "xauusd" is rejected.
     */
    public static boolean isSupportedInstrument(String inst) {
        return "XAUUSD".equals(inst) || "BTCUSD".equals(inst) || "ETHUSD".equals(inst);
    }

    /** Masked key for logs/UI: first 5 and last 4 chars (never the full key or secret). */
    public static String apiKeyHint(String key) {
        // Keys shorter than 10 characters return no hint, because the two shown ends would cover
        // nearly all of the key. At length 10 only one character stays hidden; at length 12, three
        // stay hidden.
        if (key == null || key.length() < 10) return "";
        return key.substring(0, 5) + "..." + key.substring(key.length() - 4);
    }

    /** Trading connector — not read-only. */
    public static boolean isReadOnly() { return false; }

    /**
     * Answers a constant. The order methods below send real POST, PATCH and DELETE requests to the
     * account.
     */
    public static boolean supportsLiveOrders() { return true; }

    private static String baseUrl(String host, String accountId, String pathTemplate) {
        // Builds the same "/v1/" plus filled-in template as signedPathFor, with the host inserted
        // as given rather than passed through normalizeHost.
        return "https://" + host + "/v1/"
                + pathTemplate.replace("{account_id}", accountId);
    }

    /**
     * Map Exness error codes to human guidance.
     * 6000 deactivated/deleted key · 6001 forbidden (scope/demo mismatch) ·
     * 4001/4002 bad request/validation · 5000/5005 broker/server fault.
     */
    public static String describeApiError(String code, String msg) {
        // Codes are compared as strings, matching the values callers extract with optString. Known
        // codes return fixed text and drop the message. An unknown non-empty code prefixes the
        // message with the code, and an empty code returns just the message, or "".
        if ("4001".equals(code)) return "Permintaan salah (4001) — format/parameter tidak sesuai.";
        if ("4002".equals(code)) return "Validasi gagal (4002) — periksa pasangan/volume/idempotency.";
        if ("5000".equals(code)) return "Kesalahan server broker (5000) — coba lagi sebentar lagi.";
        if ("5005".equals(code)) return "Server broker sibuk (5005) — coba lagi sebentar lagi.";
        if ("6000".equals(code)) return "Kunci tidak aktif (6000) — key mungkin dinonaktifkan/dihapus di broker.";
        if ("6001".equals(code)) return "Akses tidak diizinkan (6001) — periksa scope key & jenis akun (demo/real).";
        if (code != null && !code.isEmpty()) return "Kode " + code + ": " + (msg == null ? "" : msg);
        return msg == null ? "" : msg;
    }

    /**
     * Shared signed request helper. Returns "HTTP <code>|<body>" or
     * "ERR:<reason>". The signed path is "/v1/<pathTemplate with account id>".
     */
    public static String signedHttp(String host, String accountId,
            String apiKey, String apiSecret,
            String method, String pathTemplate, String body, String requestIdentifier) {
        String full = signedHttpFull(host, accountId, apiKey, apiSecret,
                method, pathTemplate, body, requestIdentifier);
        if (full.startsWith("ERR:")) return full;
        // Drop the Content-Type part so callers parse a plain "HTTP <code>|<body>".
        String[] p = full.split("\\|", 3);
        // With the split limited to three parts, p[0] is "HTTP <code>" and p[2] is the whole body.
        // The result, e.g. "HTTP 200|{...}", is the shape every endpoint method parses with
        // indexOf('|') and substring(5, bar).
        return p[0] + "|" + (p.length > 2 ? p[2] : "");
    }

    /**
     * As {@link #signedHttp} but keeps the response Content-Type and answers
     * "HTTP <code>|<contentType>|<body>", so a JSON answer can be told from an
     * HTML edge page.
     */
    public static String signedHttpFull(String host, String accountId,
            String apiKey, String apiSecret,
            String method, String pathTemplate, String body, String requestIdentifier) {
        try {
            // path and url come from the same template, so the signature covers exactly the
            // requested path, including any query string such as the candle parameters.
            String path = signedPathFor(pathTemplate, accountId);
            String url = baseUrl(host, accountId, pathTemplate);
            // The headers are computed over the same body string that is written further down, so
            // that string must not be altered after this point.
            Map<String, String> sig = ExnessSigner.signHeaders(
                    apiKey, apiSecret, method, path, body, requestIdentifier);
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Ten seconds to connect and fifteen to read. A timeout surfaces as an exception and
            // becomes an "ERR:" result.
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(15_000);
            conn.setRequestMethod(method);
            // Redirects are not followed, so a response cannot divert the signed request.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("User-Agent", "TRACAS-SNIPER/4.9.0 (Android)");
            conn.setRequestProperty("Accept", "application/json");
            // Content-Type is set on every request, GET included, even when no body is written.
            conn.setRequestProperty("Content-Type", "application/json");
            // Signature headers are set after the fixed headers, so a signer header with the same
            // name would replace a fixed one.
            for (Map.Entry<String, String> e : sig.entrySet()) {
                conn.setRequestProperty(e.getKey(), e.getValue());
            }
            // A body is written only for POST, PUT, DELETE and PATCH with non-empty text. GET
            // requests and body-less DELETEs, such as a full close or a cancel, send nothing, and
            // their signature was computed over the matching empty string.
            if (body != null && !body.isEmpty()
                    && ("POST".equals(method) || "PUT".equals(method) || "DELETE".equals(method) || "PATCH".equals(method))) {
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                // UTF-8 bytes correspond to the characters that were signed.
                os.write(body.getBytes("UTF-8"));
                os.flush();
                os.close();
            }
            // For a non-2xx status the body comes from the error stream, which can be null. In
            // that case the body stays empty while the status is still reported.
            int code = conn.getResponseCode();
            String respCt = conn.getHeaderField("Content-Type");
            if (respCt == null) respCt = "";
            InputStream is = (code >= 200 && code < 300)
                    ? conn.getInputStream() : conn.getErrorStream();
            StringBuilder sb = new StringBuilder();
            if (is != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                is.close();
            }
            conn.disconnect();
            // The Content-Type sits between the status and the body. A missing header is "", so
            // the three-part shape is always kept.
            return "HTTP " + code + "|" + respCt + "|" + sb.toString();
        } catch (Exception e) {
            // Any failure, such as a malformed URL, a signing error, DNS, TLS or a timeout, is
            // returned rather than thrown. A null message falls back to the exception's toString.
            return "ERR:" + (e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    private static String httpGetJson(String host, String accountId,
            String apiKey, String apiSecret, String pathTemplate) {
        // A GET with an empty body and an empty request identifier; read-only calls carry no
        // per-request id.
        return signedHttp(host, accountId, apiKey, apiSecret,
                "GET", pathTemplate, "", "");
    }

    /** Start the market-data tick stream client. */
    public static String startTickStream(String host, String accountId,
            String apiKey, String apiSecret) {
        // Pure delegation: connection state and start-up logic live in the tick client, and its
        // return string is passed through as is.
        return ExnessTickClient.start(apiKey, apiSecret, host, accountId);
    }

    /** Live streaming status (for UI/diagnostics). */
    public static String tickStatusJson() {
        return ExnessTickClient.statusJson();
    }

    /** Start the account events stream client. */
    public static String startEventsStream(String host, String accountId,
            String apiKey, String apiSecret) {
        return ExnessEventsClient.start(apiKey, apiSecret, host, accountId);
    }

    /**
     * Passes through the events client's status JSON unchanged, for the same diagnostic use as
     * tickStatusJson.
     */
    public static String eventsStatusJson() { return ExnessEventsClient.statusJson(); }

    /**
     * Signed auth test: GET /v1/configuration/accounts/{account_id}/account.
     * Returns "OK — ..." on 200 (with balance/equity when present), or an error
     * text naming the HTTP status and broker code.
     */
    public static String testConnectionReal(String host, String accountId,
            String apiKey, String apiSecret) {
        String r = httpGetJson(host, accountId, apiKey, apiSecret,
                "configuration/accounts/{account_id}/account");
        // A transport failure also names the Ed25519 provider reported by the signer, next to the
        // transport error text.
        if (r.startsWith("ERR:")) return "Gagal koneksi: " + r.substring(4)
                + " • Provider Ed25519: " + ExnessSigner.providerUsed();
        int bar = r.indexOf('|');
        int code = -1;
        // substring(5, bar) reads the digits after "HTTP ". If no '|' exists, bar is -1 and
        // substring throws, so code stays -1 and the result falls to the generic failure at the
        // end.
        try { code = Integer.parseInt(r.substring(5, bar)); } catch (Exception ignored) {}
        String body = bar >= 0 ? r.substring(bar + 1) : r;
        if (code == 200) {
            String detail = "";
            try {
                // balance and equity are optional. A 200 body that is not JSON still counts as
                // connected, only without detail.
                JSONObject j = new JSONObject(body);
                if (j.has("balance")) detail += " • Saldo " + j.optString("balance")
                        + (j.has("currency") ? " " + j.optString("currency") : "");
                if (j.has("equity")) detail += " • Equity " + j.optString("equity");
            } catch (Exception ignored) {}
            return "OK — terhubung" + detail + " • Mode: trading live default MATI — aktifkan di Pengaturan • Provider Ed25519: " + ExnessSigner.providerUsed();
        }
        if (code == 401 || code == 403) {
            // The broker body is not echoed for auth failures; only code/message are shown.
            String ec = "", em = "";
            // code and message are taken from the JSON body when present. Missing keys give "",
            // and describeApiError then returns "" as well.
            try { JSONObject ej = new JSONObject(body); ec = ej.optString("code"); em = ej.optString("message"); } catch (Exception ignored) {}
            return "Gagal auth (HTTP " + code + "): " + describeApiError(ec, em)
                    + " • Periksa key/secret & scope di broker • Provider Ed25519: " + ExnessSigner.providerUsed();
        }
        // Parsed before the 404 branch, although only the final generic message uses these values.
        String ecF = "", emF = "";
        try { JSONObject ej = new JSONObject(body); ecF = ej.optString("code"); emF = ej.optString("message"); } catch (Exception ignored) {}
        if (code == 404) {
            // A 404 here means the account path is not served by this host (a DNS
            // host instead of the per-account Access Point).
            return "Gagal (HTTP 404): server di " + accountUrl(host, accountId)
                    + " menjawab \"404 page not found\" — path akun ini TIDAK ADA di host"
                    + " \"" + normalizeHost(host) + "\". Path /v1/configuration/accounts/"
                    + "{id}/account benar menurut dokumentasi resmi, tapi hanya tersedia di"
                    + " Access Point per akun hasil discovery — bukan di Host DNS. Isi"
                    + " Host DNS broker di Pengaturan, lalu coba uji koneksi lagi — aplikasi"
                    + " akan menemukan Access Point per akunmu lewat discovery."
                    + " • Provider Ed25519: " + ExnessSigner.providerUsed();
        }
        // Generic fallback: the broker code text, the exact signed URL and the first 200 body
        // characters.
        return "Gagal (HTTP " + code + "): " + describeApiError(ecF, emF)
                + " • URL: " + accountUrl(host, accountId) + " • Body: "
                + (body.length() > 200 ? body.substring(0, 200) : body);
    }

    /**
     * Authenticated account info (read-only): returns the raw account JSON body
     * ("OK:<json>") or an error ("ERR:...").
     */
    public static String getAccountInfo(String host, String accountId,
            String apiKey, String apiSecret) {
        // Unlike testConnectionReal, a 200 returns the raw JSON for the caller to parse. A failure
        // gives only the status and the describeApiError text, without the body.
        String r = httpGetJson(host, accountId, apiKey, apiSecret, "configuration/accounts/{account_id}/account");
        if (r.startsWith("ERR:")) return "ERR:" + r.substring(4);
        int bar = r.indexOf('|');
        int code = -1;
        try { code = Integer.parseInt(r.substring(5, bar)); } catch (Exception ignored) {}
        String body = bar >= 0 ? r.substring(bar + 1) : r;
        if (code == 200) return "OK:" + body;
        String ec = "", em = "";
        try { JSONObject ej = new JSONObject(body); ec = ej.optString("code"); em = ej.optString("message"); } catch (Exception ignored) {}
        return "ERR:HTTP " + code + " " + describeApiError(ec, em);
    }

    /** Instrument specifications — read-only. */
    public static String instrumentsJson(String host, String accountId,
            String apiKey, String apiSecret) {
        String r = httpGetJson(host, accountId, apiKey, apiSecret, "configuration/accounts/{account_id}/instruments");
        if (r.startsWith("ERR:")) return "ERR:" + r.substring(4);
        int bar = r.indexOf('|');
        int code = -1;
        try { code = Integer.parseInt(r.substring(5, bar)); } catch (Exception ignored) {}
        String body = bar >= 0 ? r.substring(bar + 1) : r;
        if (code == 200) return "OK:" + body;
        // Failures here echo the first 200 body characters instead of going through
        // describeApiError.
        return "ERR:HTTP " + code + " " + (body.length() > 200 ? body.substring(0, 200) : body);
    }

    /**
     * Market order: POST /v1/trading/accounts/{account_id}/positions, without
     * SL/TP.
     */
    public static String placeLiveOrder(String host, String accountId, String apiKey, String apiSecret,
            String instrument, String side, double volume) {
        // null SL and TP fail isValidPrice, so neither price key is added to the body.
        return placeLiveOrder(host, accountId, apiKey, apiSecret, instrument, side, volume, null, null);
    }

    /**
     * Market order with optional SL/TP prices. Only XAUUSD/BTCUSD/ETHUSD and
     * buy/sell are accepted; volume must be > 0 and at most 0.5 for BTCUSD or
     * 0.1 for the others. The exact JSON bytes are signed and sent as the body.
     */
    public static String placeLiveOrder(String host, String accountId, String apiKey, String apiSecret,
            String instrument, String side, double volume,
            String stopLossPrice, String takeProfitPrice) {
        try {
            // All validation runs before any network call, so a rejected order never reaches the
            // broker.
            if (!isSupportedInstrument(instrument)) {
                return "ERR:Pasangan " + instrument + " tidak didukung trading live (hanya XAUUSD/BTCUSD/ETHUSD)";
            }
            if (!"buy".equals(side) && !"sell".equals(side)) return "ERR:Sisi harus buy/sell";
            // The cap is 0.5 for BTCUSD and 0.1 for XAUUSD and ETHUSD. For example, 0.3 BTCUSD
            // passes while 0.3 XAUUSD is refused.
            double cap = 0.1;
            if ("BTCUSD".equals(instrument)) cap = 0.5;
            // !(volume > 0.0) also rejects NaN, which compares false with every number.
            if (!(volume > 0.0) || volume > cap) {
                return "ERR:Volume " + volume + " di luar batas (maks " + cap + " untuk " + instrument + ")";
            }
            // Volume is sent as a two-decimal string in US locale. 0.1234 becomes "0.12", and a
            // device locale that uses a comma cannot produce "0,12".
            String volStr = String.format(java.util.Locale.US, "%.2f", volume);
            JSONObject body = new JSONObject();
            body.put("instrument", instrument);
            body.put("side", side);
            body.put("volume", volStr);
            // SL and TP are added only when they parse to a positive number. A blank or invalid
            // price is left out rather than rejected, so the order is sent without that level.
            if (isValidPrice(stopLossPrice)) body.put("stop_loss_price", fmtPrice(stopLossPrice));
            if (isValidPrice(takeProfitPrice)) body.put("take_profit_price", fmtPrice(takeProfitPrice));
            // A fresh random UUID is passed to the signer as the request identifier on every call,
            // so a repeated call carries a new identifier.
            String rid = java.util.UUID.randomUUID().toString();
            // body.toString() is evaluated once here, and that exact string is both signed and
            // sent.
            return parseMutationResult(signedHttp(host, accountId, apiKey, apiSecret,
                    "POST", "trading/accounts/{account_id}/positions", body.toString(), rid));
        } catch (Exception e) {
            String m = e.getMessage();
            return "ERR:" + (m == null ? e.toString() : m);
        }
    }

    private static boolean isValidPrice(String p) {
        if (p == null) return false;
        // Accepts any text Double.parseDouble understands after trimming, e.g. "2350.5" or "1e3".
        // Zero, negatives, NaN and unparsable text all give false.
        try { return Double.parseDouble(p.trim()) > 0; } catch (Exception e) { return false; }
    }
    private static String fmtPrice(String p) {
        // Callers check isValidPrice first, so this parse does not throw. The result has two
        // decimals in US locale, e.g. "2350.5" becomes "2350.50".
        double d = Double.parseDouble(p.trim());
        return String.format(java.util.Locale.US, "%.2f", d);
    }

    /**
     * GET /v1/trading/accounts/{account_id}/operations/{operation_id} — read-only.
     * Returns "OK:<json>" or "ERR:...".
     */
    public static String getOperationStatus(String host, String accountId,
            String apiKey, String apiSecret, String operationId) {
        // operationId is appended after the template without encoding and becomes part of the
        // signed path.
        if (operationId == null || operationId.isEmpty()) return "ERR:operation_id kosong";
        String r = signedHttp(host, accountId, apiKey, apiSecret, "GET",
                "trading/accounts/{account_id}/operations/" + operationId, "", "");
        if (r.startsWith("ERR:")) return "ERR:" + r.substring(4);
        int bar = r.indexOf('|');
        int code = -1;
        try { code = Integer.parseInt(r.substring(5, bar)); } catch (Exception ignored) {}
        String body = bar >= 0 ? r.substring(bar + 1) : r;
        if (code == 200) return "OK:" + body;
        String ec = "", em = "";
        try { JSONObject ej = new JSONObject(body); ec = ej.optString("code"); em = ej.optString("message"); } catch (Exception ignored) {}
        return "ERR:HTTP " + code + " " + describeApiError(ec, em);
    }

    /**
     * Close an existing position, fully or partially:
     * DELETE /v1/trading/accounts/{account_id}/positions/{position_id}.
     * A blank {@code volume} sends no body (full close); otherwise the positive
     * absolute volume to close is sent as {volume}.
     */
    public static String closePosition(String host, String accountId,
            String apiKey, String apiSecret, String positionId, String volume) {
        if (positionId == null || positionId.trim().isEmpty())
            return "ERR:position_id kosong — isi ID posisi dari snapshot";
        try {
            // An empty body string means nothing is written and the signature covers ""; this is
            // the full-close case.
            String body = "";
            if (volume != null && !volume.trim().isEmpty()) {
                // Non-numeric text throws here and is caught below, so the parser's message comes
                // back as an "ERR:" result.
                double v = Double.parseDouble(volume.trim());
                if (!(v > 0)) return "ERR:volume tutup harus > 0";
                // Sent as a two-decimal string like the opening volume, e.g. 0.05 becomes "0.05".
                body = new JSONObject()
                        .put("volume", String.format(java.util.Locale.US, "%.2f", v)).toString();
            }
            String rid = java.util.UUID.randomUUID().toString();
            return parseMutationResult(signedHttp(host, accountId, apiKey, apiSecret,
                    "DELETE", "trading/accounts/{account_id}/positions/" + positionId.trim(), body, rid));
        } catch (Exception e) {
            String m = e.getMessage();
            return "ERR:" + (m == null ? e.toString() : m);
        }
    }

    /**
     * SL/TP order for an existing position —
     * POST /v1/trading/accounts/{account_id}/orders with type "sltp".
     * At least one of SL or TP must be a positive price.
     */
    public static String placeSltpOrder(String host, String accountId,
            String apiKey, String apiSecret, String instrument, String positionId,
            String stopLossPrice, String takeProfitPrice) {
        if (positionId == null || positionId.trim().isEmpty()) return "ERR:position_id kosong";
        // If both prices are invalid, the call is refused before any request. One valid side is
        // enough, and the other is left out of the body.
        if (!isValidPrice(stopLossPrice) && !isValidPrice(takeProfitPrice))
            return "ERR:isi SL atau TP baru";
        try {
            JSONObject body = new JSONObject();
            // instrument is sent as given; unlike the market and pending order methods, this
            // method does not check it against the supported list.
            body.put("instrument", instrument);
            body.put("type", "sltp");
            body.put("position_id", positionId.trim());
            if (isValidPrice(stopLossPrice)) body.put("stop_loss_price", fmtPrice(stopLossPrice));
            if (isValidPrice(takeProfitPrice)) body.put("take_profit_price", fmtPrice(takeProfitPrice));
            String rid = java.util.UUID.randomUUID().toString();
            return parseMutationResult(signedHttp(host, accountId, apiKey, apiSecret,
                    "POST", "trading/accounts/{account_id}/orders", body.toString(), rid));
        } catch (Exception e) {
            String m = e.getMessage();
            return "ERR:" + (m == null ? e.toString() : m);
        }
    }

    /**
     * Pending limit/stop order with SL and TP in the same request. Both SL and TP
     * are mandatory; the volume cap is the same as for market orders.
     */
    public static String placePendingOrder(String host, String accountId,
            String apiKey, String apiSecret, String instrument, String type,
            String side, String volume, String price,
            String stopLossPrice, String takeProfitPrice) {
        // Checks run in a fixed order (symbol, type, side, price, SL/TP, then volume), and the
        // first failure is the one reported.
        if (!isSupportedInstrument(instrument))
            return "ERR:Pasangan " + instrument + " tidak didukung trading live (hanya XAUUSD/BTCUSD/ETHUSD)";
        if (!"limit".equals(type) && !"stop".equals(type))
            return "ERR:Tipe order pending tidak dikenal — hanya limit/stop (API tidak menyediakan stop_limit)";
        if (!"buy".equals(side) && !"sell".equals(side)) return "ERR:Sisi harus buy/sell";
        if (!isValidPrice(price)) return "ERR:Harga order tidak valid";
        // Pending orders, unlike market orders, need both SL and TP to be positive prices.
        if (!isValidPrice(stopLossPrice) || !isValidPrice(takeProfitPrice))
            return "ERR:SL dan TP wajib terpasang di setiap order — order tanpa SL/TP ditolak";
        try {
            // volume arrives as a string here. A null value throws a NullPointerException and a
            // non-number throws a NumberFormatException; both are caught and returned as "ERR:".
            double vol = Double.parseDouble(volume.trim());
            double cap = 0.1;
            // Same cap as placeLiveOrder: 0.5 for BTCUSD, 0.1 otherwise.
            if ("BTCUSD".equals(instrument)) cap = 0.5;
            if (!(vol > 0.0) || vol > cap)
                return "ERR:Volume " + volume + " di luar batas (maks " + cap + " untuk " + instrument + ")";
            JSONObject body = new JSONObject();
            body.put("instrument", instrument);
            body.put("type", type);
            body.put("side", side);
            body.put("volume", String.format(java.util.Locale.US, "%.2f", vol));
            // The entry price and both levels pass through fmtPrice, so all three are sent as
            // two-decimal strings.
            body.put("price", fmtPrice(price));
            body.put("stop_loss_price", fmtPrice(stopLossPrice));
            body.put("take_profit_price", fmtPrice(takeProfitPrice));
            String rid = java.util.UUID.randomUUID().toString();
            return parseMutationResult(signedHttp(host, accountId, apiKey, apiSecret,
                    "POST", "trading/accounts/{account_id}/orders", body.toString(), rid));
        } catch (Exception e) {
            String m = e.getMessage();
            return "ERR:" + (m == null ? e.toString() : m);
        }
    }

    /** PATCH an order's SL/TP. Blank = leave unchanged, "null" = remove that side,
     *  positive price = set; anything else is ignored. */
    public static String modifyOrder(String host, String accountId,
            String apiKey, String apiSecret, String orderId,
            String newStopLossPrice, String newTakeProfitPrice) {
        if (orderId == null || orderId.trim().isEmpty()) return "ERR:order_id kosong";
        try {
            JSONObject body = new JSONObject();
            // Each side has three cases. Blank or null leaves the key out, the literal "null"
            // sends JSON null to remove that level, and a positive number sends the formatted
            // price; any other text is also left out.
            if (newStopLossPrice != null && !newStopLossPrice.trim().isEmpty()) {
                if ("null".equals(newStopLossPrice.trim())) body.put("stop_loss_price", JSONObject.NULL);
                else if (isValidPrice(newStopLossPrice)) body.put("stop_loss_price", fmtPrice(newStopLossPrice));
            }
            if (newTakeProfitPrice != null && !newTakeProfitPrice.trim().isEmpty()) {
                if ("null".equals(newTakeProfitPrice.trim())) body.put("take_profit_price", JSONObject.NULL);
                else if (isValidPrice(newTakeProfitPrice)) body.put("take_profit_price", fmtPrice(newTakeProfitPrice));
            }
            // When both sides were blank or unusable, no request is sent.
            if (body.length() == 0) return "ERR:tidak ada perubahan — isi SL atau TP baru";
            String rid = java.util.UUID.randomUUID().toString();
            return parseMutationResult(signedHttp(host, accountId, apiKey, apiSecret,
                    "PATCH", "trading/accounts/{account_id}/orders/" + orderId.trim(), body.toString(), rid));
        } catch (Exception e) {
            String m = e.getMessage();
            return "ERR:" + (m == null ? e.toString() : m);
        }
    }

    /** DELETE an open order (pending cancel). */
    public static String cancelOrder(String host, String accountId,
            String apiKey, String apiSecret, String orderId) {
        if (orderId == null || orderId.trim().isEmpty()) return "ERR:order_id kosong";
        try {
            String rid = java.util.UUID.randomUUID().toString();
            // No body is sent, so the signature covers the empty string.
            return parseMutationResult(signedHttp(host, accountId, apiKey, apiSecret,
                    "DELETE", "trading/accounts/{account_id}/orders/" + orderId.trim(), "", rid));
        } catch (Exception e) {
            String m = e.getMessage();
            return "ERR:" + (m == null ? e.toString() : m);
        }
    }

    /**
     * Shared response parser for every mutating trading call. 2xx yields
     * operation_id/status/client_request_id (or the body head when not JSON);
     * errors carry the broker's code and message.
     */
    private static String parseMutationResult(String r) {
        if (r == null) return "ERR:tidak ada jawaban server";
        if (r.startsWith("ERR:")) return r;
        int bar = r.indexOf('|');
        int code = -1;
        // Same status parse as elsewhere: a missing '|' leaves code at -1, which fails the 2xx
        // test below.
        try { code = Integer.parseInt(r.substring(5, bar)); } catch (Exception ignored) {}
        String body = bar >= 0 ? r.substring(bar + 1) : r;
        // Any 2xx status counts as success, not only 200.
        if (code >= 200 && code < 300) {
            try {
                JSONObject o = new JSONObject(body);
                // Missing fields become "", so the result always has three key=value parts joined
                // by '|', e.g. "OK:operation_id=abc|status=|client_request_id=xyz".
                return "OK:operation_id=" + o.optString("operation_id", "")
                        + "|status=" + o.optString("status", "")
                        + "|client_request_id=" + o.optString("client_request_id", "");
            } catch (Exception e) {
                // A 2xx body that is not JSON is still reported as OK, with its first 300
                // characters.
                return "OK:accepted|body=" + (body.length() > 300 ? body.substring(0, 300) : body);
            }
        }
        String ec = "", em = "";
        try { JSONObject ej = new JSONObject(body); ec = ej.optString("code"); em = ej.optString("message"); } catch (Exception ignored) {}
        // The broker message is appended after the describeApiError text when present; for an
        // unknown code, describeApiError has already embedded it once.
        return "ERR:HTTP " + code + " " + describeApiError(ec, em)
                + (em.isEmpty() ? "" : " — " + em);
    }

    /** GET account snapshot. */
    public static String getSnapshot(String host, String accountId,
            String apiKey, String apiSecret) {
        // Read-only GET of the account snapshot. Errors are reduced to the status and
        // describeApiError text, as in getAccountInfo.
        String r = httpGetJson(host, accountId, apiKey, apiSecret, "trading/accounts/{account_id}/snapshot");
        if (r.startsWith("ERR:")) return "ERR:" + r.substring(4);
        int bar = r.indexOf('|');
        int code = -1;
        try { code = Integer.parseInt(r.substring(5, bar)); } catch (Exception ignored) {}
        String body = bar >= 0 ? r.substring(bar + 1) : r;
        if (code == 200) return "OK:" + body;
        String ec = "", em = "";
        try { JSONObject ej = new JSONObject(body); ec = ej.optString("code"); em = ej.optString("message"); } catch (Exception ignored) {}
        return "ERR:HTTP " + code + " " + describeApiError(ec, em);
    }

    /** Exness time-frame codes → bar length in seconds; -1 when unknown. */
    private static int timeframeSeconds(String tf) {
        if ("S1".equals(tf)) return 1;
        if ("S5".equals(tf)) return 5;
        if ("S15".equals(tf)) return 15;
        if ("M1".equals(tf)) return 60;
        if ("M3".equals(tf)) return 180;
        if ("M5".equals(tf)) return 300;
        if ("M10".equals(tf)) return 600;
        if ("M15".equals(tf)) return 900;
        if ("M30".equals(tf)) return 1800;
        if ("H1".equals(tf)) return 3600;
        if ("H2".equals(tf)) return 7200;
        if ("H4".equals(tf)) return 14400;
        if ("D1".equals(tf)) return 86400;
        if ("W1".equals(tf)) return 604800;
        // MN is taken as 30 days, i.e. 2,592,000 seconds.
        if ("MN".equals(tf)) return 2592000;
        // -1 lets callers reject unknown codes. Matching is exact, so callers upper-case the code
        // first.
        return -1;
    }

    /**
     * Candle history from /v1/market-data/accounts/{account_id}/candles (signed,
     * read-only). Time frame defaults to M15, count to 100 (max 500);
     * from = now - count * time frame seconds. Returns "OK:<json>" or
     * "ERR:<reason>".
     */
    public static String getCandles(String host, String accountId,
            String apiKey, String apiSecret, String instrument,
            String timeFrame, int count) {
        try {
            if (!isSupportedInstrument(instrument)) {
                return "ERR:Pasangan " + instrument + " tidak didukung (hanya XAUUSD/BTCUSD/ETHUSD)";
            }
            // null falls back to M15; otherwise the value is trimmed and upper-cased, so " m5 "
            // becomes "M5".
            String tf = timeFrame == null ? "M15" : timeFrame.trim().toUpperCase();
            int tfSec = timeframeSeconds(tf);
            if (tfSec <= 0) return "ERR:timeframe tidak dikenal: " + tf;
            // count <= 0 means 100, and larger counts are clamped to 500, so 1000 becomes 500.
            int n = count <= 0 ? 100 : Math.min(count, 500);
            long nowSec = System.currentTimeMillis() / 1000L;
            // from lies exactly n bars back. M15 with 100 bars gives now - 100 × 900 = now -
            // 90,000 seconds. The cast makes the product long before it is subtracted from the
            // epoch seconds.
            long from = nowSec - (long) n * tfSec;
            // Query values are appended without encoding. The instrument and time frame come from
            // the fixed lists above and the rest are numbers. The query is part of the signed
            // path.
            String path = "market-data/accounts/{account_id}/candles"
                    + "?instrument=" + instrument
                    + "&timeframe=" + tf
                    + "&from=" + from
                    + "&count=" + n;
            String r = signedHttp(host, accountId, apiKey, apiSecret, "GET", path, "", "");
            if (r.startsWith("ERR:")) return "ERR:" + r.substring(4);
            int bar = r.indexOf('|');
            int code = -1;
            try { code = Integer.parseInt(r.substring(5, bar)); } catch (Exception ignored) {}
            String body = bar >= 0 ? r.substring(bar + 1) : r;
            if (code == 200) return "OK:" + body;
            String ec = "", em = "";
            try { JSONObject ej = new JSONObject(body); ec = ej.optString("code"); em = ej.optString("message"); } catch (Exception ignored) {}
            return "ERR:HTTP " + code + " " + describeApiError(ec, em);
        } catch (Exception e) {
            String m = e.getMessage();
            return "ERR:" + (m == null ? e.toString() : m);
        }
    }

    /** Same request as {@link #getCandles} but the caller supplies {@code from}
     *  (Unix seconds). {@code from <= 0} falls back to now - count * time frame. */
    public static String getCandlesFrom(String host, String accountId,
            String apiKey, String apiSecret, String instrument,
            String timeFrame, long fromSec, int count) {
        try {
            if (!isSupportedInstrument(instrument)) {
                return "ERR:Pasangan " + instrument + " tidak didukung (hanya XAUUSD/BTCUSD/ETHUSD)";
            }
            String tf = timeFrame == null ? "M15" : timeFrame.trim().toUpperCase();
            int tfSec = timeframeSeconds(tf);
            if (tfSec <= 0) return "ERR:timeframe tidak dikenal: " + tf;
            int n = count <= 0 ? 100 : Math.min(count, 500);
            // A positive fromSec is used as given; zero or negative falls back to the same window
            // getCandles computes.
            long from = fromSec > 0 ? fromSec
                    : System.currentTimeMillis() / 1000L - (long) n * tfSec;
            String path = "market-data/accounts/{account_id}/candles"
                    + "?instrument=" + instrument
                    + "&timeframe=" + tf
                    + "&from=" + from
                    + "&count=" + n;
            String r = signedHttp(host, accountId, apiKey, apiSecret, "GET", path, "", "");
            if (r.startsWith("ERR:")) return "ERR:" + r.substring(4);
            int bar = r.indexOf('|');
            int code = -1;
            try { code = Integer.parseInt(r.substring(5, bar)); } catch (Exception ignored) {}
            String body = bar >= 0 ? r.substring(bar + 1) : r;
            if (code == 200) return "OK:" + body;
            String ec = "", em = "";
            try { JSONObject ej = new JSONObject(body); ec = ej.optString("code"); em = ej.optString("message"); } catch (Exception ignored) {}
            // Unlike getCandles, the broker message is appended to the error text when present.
            return "ERR:HTTP " + code + " " + describeApiError(ec, em) + (em.isEmpty() ? "" : " — " + em);
        } catch (Exception e) {
            String m = e.getMessage();
            return "ERR:" + (m == null ? e.toString() : m);
        }
    }

    /** Account limits/quotas. */
    public static String getLimits(String host, String accountId,
            String apiKey, String apiSecret) {
        String r = httpGetJson(host, accountId, apiKey, apiSecret, "configuration/accounts/{account_id}/limits");
        if (r.startsWith("ERR:")) return "ERR:" + r.substring(4);
        int bar = r.indexOf('|');
        int code = -1;
        try { code = Integer.parseInt(r.substring(5, bar)); } catch (Exception ignored) {}
        String body = bar >= 0 ? r.substring(bar + 1) : r;
        if (code == 200) return "OK:" + body;
        // As in instrumentsJson, a failure echoes the first 200 body characters rather than a
        // mapped code.
        return "ERR:HTTP " + code + " " + (body.length() > 200 ? body.substring(0, 200) : body);
    }

    /** Open live positions from the account events stream cache. */
    public static String getLivePositionsJson() {
        // Reads the events client's cache without any request, so the result reflects only what
        // the stream has delivered so far.
        return ExnessEventsClient.snapshotJson();
    }

    /**
     * The last broker tick for a symbol from the tick stream.
     * @return "OK:<tickJson>" on success, "ERR:<reason>" on failure.
     */
    public static String readTickFromTickStream(String symbolPublic) {
        try {
            // null means the stream has not yet delivered a tick for this symbol.
            JSONObject lt = ExnessTickClient.getLastTick(symbolPublic);
            if (lt == null) return "ERR:belum ada tick broker untuk " + symbolPublic;
            return "OK:" + lt.toString();
        } catch (Exception e) {
            return "ERR:" + e.getMessage();
        }
    }

    public static String fetchExnessTick(String symbolPublic) {
        // readTickFromTickStream never returns null, so in practice only the prefix is tested.
        String live = readTickFromTickStream(symbolPublic);
        if (live != null && live.startsWith("OK:")) return live;
        // No fallback price: without a broker tick the caller gets an error.
        return "ERR:tick broker belum tersedia untuk " + symbolPublic
                + " — stream WS belum terhubung atau key belum diisi";
    }

    public static List<String> supportedTickSymbols() {
        // A new list on every call, so callers may modify it freely. Keep it in step with
        // isSupportedInstrument.
        List<String> out = new ArrayList<>();
        out.add("XAUUSD"); out.add("BTCUSD"); out.add("ETHUSD");
        return out;
    }
}
