/*
 * Builds request-signing headers by hashing the body with SHA-256, composing a fixed-order JSON
 * string and signing its UTF-8 bytes with Ed25519Pure, using a seed taken from the private key
 * string. The same string is sent Base64url-encoded in EXN-DATA, and the one timestamp inside it
 * is also sent in EXN-TIMESTAMP, so the headers always match the signed data.
 */
package app.sellanor.v12;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Header tanda tangan Exness: String to Sign berupa JSON kanonis, sign = Ed25519
 * (implementasi Java murni lewat Ed25519Pure, tanpa provider sistem).
 */
public class ExnessSigner {

    /**
     * Used whenever the body is null or empty, so no digest is computed in that case.
     */
    public static final String EMPTY_BODY_HASH = "47DEQpj8HBSa-_TImW-5JCeuQeRkm5NMpJWZG3hSuFU";

    /**
     * Dropping '=' means a 32-byte digest becomes 43 characters and a 64-byte signature 86.
     */
    private static String b64url(byte[] data) {
        // URL-safe base64 tanpa "=" padding
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP).replace("=", "");
    }

    /** Ambil seed Ed25519 dari string kunci privat. */
    private static byte[] parsePrivateKeySeed(String skeyString) throws Exception {
        // Any parsing exception propagates out of signHeaders unchanged.
        return Ed25519Pure.seedFromPrivateKey(skeyString);
    }

    /** bodyString: string CANONICAL JSON untuk bodi (bisa "" untuk GET). */
    public static Map<String, String> signHeaders(
            String apiKey, String skeyHex, String method, String apiPath,
            String bodyString, String idempotencyKey) throws Exception {
        // A null idempotency key becomes "" in both the signed JSON and its header.
        if (idempotencyKey == null) idempotencyKey = "";
        // Read once, so the signed JSON and EXN-TIMESTAMP carry the same value.
        long timestamp = System.currentTimeMillis();

        String bodyHash;
        if (bodyString == null || bodyString.isEmpty()) {
            // Body kosong: hash konstan (SHA-256 dari string kosong, base64url).
            bodyHash = EMPTY_BODY_HASH;
        } else {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            // The hash covers the UTF-8 bytes of exactly the string passed in; any other
            // serialisation of the same body yields a different body_hash.
            byte[] hashed = sha.digest(bodyString.getBytes(StandardCharsets.UTF_8));
            bodyHash = b64url(hashed);
        }

        // String to Sign = JSON kanonis dengan urutan field tetap:
        // api_key, idempotency_key, timestamp, sign_version, method, path, body_hash.
        String canonical = "{"
                + "\"api_key\":" + JSONObject.quote(apiKey) + ","
                + "\"idempotency_key\":" + JSONObject.quote(idempotencyKey) + ","
                + "\"timestamp\":" + timestamp + ","
                + "\"sign_version\":1,"
                + "\"method\":" + JSONObject.quote(method.toUpperCase()) + ","
                + "\"path\":" + JSONObject.quote(apiPath) + ","
                + "\"body_hash\":" + JSONObject.quote(bodyHash)
                + "}";

        // Gagal Ed25519 sign → exception diteruskan, bukan fallback algoritma.
        byte[] seed = parsePrivateKeySeed(skeyHex);
        // The signature covers the UTF-8 bytes of canonical, the same bytes that EXN-DATA carries.
        byte[] signature = Ed25519Pure.sign(seed, canonical.getBytes(StandardCharsets.UTF_8));

        // A HashMap, so iterating over the headers gives no fixed order.
        Map<String, String> headers = new HashMap<>();
        headers.put("EXN-API-KEY", apiKey);
        headers.put("EXN-IDEMPOTENCY-KEY", idempotencyKey);
        headers.put("EXN-TIMESTAMP", String.valueOf(timestamp));
        headers.put("EXN-SIGN-VERSION", "1");
        headers.put("EXN-DATA", b64url(canonical.getBytes(StandardCharsets.UTF_8)));
        headers.put("EXN-SIGN", b64url(signature));
        return headers;
    }

    public static Map<String, String> signHeaders(
            String apiKey, String skeyHex, String method, String apiPath,
            String bodyString) throws Exception {
        // Same as the full overload with an empty idempotency key.
        return signHeaders(apiKey, skeyHex, method, apiPath, bodyString, "");
    }

    /** Nama provider yang dipakai (untuk diagnostik). */
    public static String providerUsed() {
        // Returns a fixed label; nothing here checks which implementation actually ran.
        return "PureJava-Ed25519 (RFC 8032, tanpa provider sistem)";
    }
}
