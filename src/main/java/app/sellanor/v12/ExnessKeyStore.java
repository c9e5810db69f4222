/*
 * Encrypts a JSON bundle of account credentials with AES-GCM and keeps it in SharedPreferences,
 * using an AndroidKeyStore key first and a PBKDF2-derived key if that fails. save and saveJson
 * build the plaintext, encrypt it and decrypt it again to confirm the round trip. storeSplit then
 * writes the Base64 ciphertext as two halves in two files and records hasKey, mode and savedAt in
 * the meta file. load joins the halves and tries the recorded mode first, then the other one. The
 * meta file also holds the PBKDF2 salt and lastUsed, so clearing it affects key derivation too.
 */
package app.sellanor.v12;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Penyimpanan kredensial Exness di perangkat: data hanya disimpan TERENKRIPSI (AES-256-GCM).
 * Mode utama memakai kunci AES di AndroidKeyStore; bila gagal, fallback ke kunci
 * turunan PBKDF2 (package name + signature + androidId). Ciphertext disimpan
 * terpecah jadi 2 bagian di 2 file SharedPreferences berbeda.
 */
public class ExnessKeyStore {
    /**
     * META holds salt, hasKey, mode, savedAt and lastUsed, while PREF_A and PREF_B each hold only
     * one ciphertext half, p1 or p2.
     */
    private static final String META = "gs_exn_meta";
    private static final String PREF_A = "gs_exn_a";
    private static final String PREF_B = "gs_exn_b";
    /**
     * Changing this alias makes keystore-mode ciphertext undecryptable, because keystoreKey would
     * then generate a fresh key under the new name.
     */
    private static final String KEYSTORE_ALIAS = "tracas_exn_aes_v1";
    private static final String MODE_KEYSTORE = "keystore";
    private static final String MODE_PBKDF2 = "pbkdf2";
    /**
     * Only derivePassword reads these, appending them in index order 2, 0, 3, 1; editing or
     * reordering them changes the PBKDF2 key and breaks decryption of pbkdf2-mode data already
     * stored.
     */
    private static final String[] KEY_PARTS = {"TRACAS", "SNIPER", "2.1.3", "EXN"};

    // ─── Mode utama: Android Keystore (kunci non-exportable, hardware-backed bila ada) ───
    private static SecretKey keystoreKey() throws Exception {
        // Returns the AES key under KEYSTORE_ALIAS and creates it on first use; load(null) must
        // run before an AndroidKeyStore instance can be queried.
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (ks.containsAlias(KEYSTORE_ALIAS)) {
            Key existing = ks.getKey(KEYSTORE_ALIAS, null);
            if (existing instanceof SecretKey) return (SecretKey) existing;
            // An entry that is not a SecretKey is reported as an error rather than replaced, so
            // save falls through to PBKDF2 mode.
            throw new Exception("Alias Keystore ada tapi bukan kunci simetris AES");
        }
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The generated key is restricted to encrypt/decrypt with GCM, no padding and 256 bits, so
        // every cipher built for it must use "AES/GCM/NoPadding".
        kg.init(new KeyGenParameterSpec.Builder(KEYSTORE_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build());
        return kg.generateKey();
    }

    private static String encryptKeystore(String plain) throws Exception {
        SecretKey key = keystoreKey();
        // The key requires randomized encryption, so the Keystore cipher makes a fresh 12-byte
        // nonce per call itself; it is stored as a prefix so decryptKeystore can recover it.
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key);
        byte[] iv = c.getIV();
        // With a 128-bit tag length, doFinal returns the ciphertext followed by a 16-byte
        // authentication tag.
        byte[] ct = c.doFinal(plain.getBytes("UTF-8"));
        // Layout is iv(12) + ciphertext + tag(16); a 40-byte JSON gives 12 + 40 + 16 = 68 bytes,
        // which encode to 92 Base64 characters.
        byte[] out = new byte[iv.length + ct.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(ct, 0, out, iv.length, ct.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    private static String decryptKeystore(String b64) throws Exception {
        // DEFAULT decoding accepts the NO_WRAP output written by the encrypt side.
        byte[] all = Base64.decode(b64, Base64.DEFAULT);
        // 13 bytes is only the IV plus one byte; input shorter than IV plus the 16-byte tag still
        // throws later from doFinal.
        if (all.length < 13) throw new Exception("Ciphertext Keystore terlalu pendek");
        byte[] iv = new byte[12];
        System.arraycopy(all, 0, iv, 0, 12);
        byte[] ct = new byte[all.length - 12];
        System.arraycopy(all, 12, ct, 0, ct.length);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // A wrong key or altered bytes make doFinal throw AEADBadTagException, which load treats
        // as the signal to try the other mode.
        c.init(Cipher.DECRYPT_MODE, keystoreKey(), new GCMParameterSpec(128, iv));
        return new String(c.doFinal(ct), "UTF-8");
    }

    // ─── Mode fallback: PBKDF2 supaya fitur tetap jalan ───
    private static String derivePassword(Context ctx) throws Exception {
        // Password material is the package name, the signature hex and the ANDROID_ID, each
        // followed by "|", then the KEY_PARTS string; every piece must stay stable or the derived
        // key changes.
        StringBuilder material = new StringBuilder();
        material.append(ctx.getPackageName()).append("|");
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(
                    ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            if (pi.signatures != null && pi.signatures.length > 0) {
                byte[] signatureBytes = pi.signatures[0].toByteArray();
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatureBytes);
                StringBuilder hex = new StringBuilder();
                // Two lowercase hex digits per byte, so the 32-byte digest adds 64 characters.
                for (byte b : digest) hex.append(String.format("%02x", b));
                material.append(hex).append("|");
            }
        } catch (Exception ignored) {}
        String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID becomes the literal "no-id", so the material stays deterministic.
        material.append(androidId != null ? androidId : "no-id").append("|");
        material.append(KEY_PARTS[2]).append(KEY_PARTS[0]).append(KEY_PARTS[3]).append(KEY_PARTS[1]);
        return material.toString();
    }

    private static byte[] salt(Context ctx) {
        // The salt is created once and kept in META; every PBKDF2 encrypt and decrypt must see the
        // same 16 bytes to reach the same key.
        SharedPreferences meta = ctx.getSharedPreferences(META, Context.MODE_PRIVATE);
        String saved = meta.getString("salt", null);
        if (saved != null) {
            // If the stored value cannot be decoded, execution falls through and a newly generated
            // salt overwrites it.
            try { return Base64.decode(saved, Base64.DEFAULT); } catch (Exception ignored) {}
        }
        byte[] s = new byte[16];
        new SecureRandom().nextBytes(s);
        // apply updates the in-memory preferences at once, so the next salt() call in the same
        // process reads this value even before the disk write ends.
        meta.edit().putString("salt", Base64.encodeToString(s, Base64.NO_WRAP)).apply();
        return s;
    }

    private static SecretKeySpec aesKeyPbkdf2(Context ctx) throws Exception {
        // 10000 iterations of HMAC-SHA256 produce 256 bits, a 32-byte AES key; this runs on every
        // encrypt and decrypt, so a save with its round-trip check derives the key twice.
        PBEKeySpec spec = new PBEKeySpec(
                derivePassword(ctx).toCharArray(), salt(ctx), 10000, 256);
        SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        return new SecretKeySpec(f.generateSecret(spec).getEncoded(), "AES");
    }

    private static String encryptPbkdf2(Context ctx, String plain) throws Exception {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, aesKeyPbkdf2(ctx), new GCMParameterSpec(128, iv));
        byte[] ct = c.doFinal(plain.getBytes("UTF-8"));
        // Same iv + ciphertext + tag layout as encryptKeystore, so load can tell the modes apart
        // only by which key authenticates.
        byte[] out = new byte[iv.length + ct.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(ct, 0, out, iv.length, ct.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    private static String decryptPbkdf2(Context ctx, String b64) throws Exception {
        byte[] all = Base64.decode(b64, Base64.DEFAULT);
        byte[] iv = new byte[12];
        System.arraycopy(all, 0, iv, 0, 12);
        byte[] ct = new byte[all.length - 12];
        System.arraycopy(all, 12, ct, 0, ct.length);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // The key is derived again from the current signature, ANDROID_ID and stored salt; if any
        // of them changed since encryption, doFinal fails the tag check.
        c.init(Cipher.DECRYPT_MODE, aesKeyPbkdf2(ctx), new GCMParameterSpec(128, iv));
        return new String(c.doFinal(ct), "UTF-8");
    }

    // ─── Penyimpanan terpecah 2 bagian ───
    private static void storeSplit(Context ctx, String ciphertextB64, String mode) {
        // Integer division puts an odd extra character in p2: 92 characters split 46/46, 93 split
        // 46/47; loadSplit restores the string as p1 + p2.
        int half = ciphertextB64.length() / 2;
        ctx.getSharedPreferences(PREF_A, Context.MODE_PRIVATE).edit().putString("p1", ciphertextB64.substring(0, half)).apply();
        ctx.getSharedPreferences(PREF_B, Context.MODE_PRIVATE).edit().putString("p2", ciphertextB64.substring(half)).apply();
        // Meta is written after both halves, but each apply is a separate edit, so the three files
        // are not updated as one unit.
        ctx.getSharedPreferences(META, Context.MODE_PRIVATE).edit()
                .putBoolean("hasKey", true).putString("mode", mode)
                .putLong("savedAt", System.currentTimeMillis()).apply();
    }

    private static String loadSplit(Context ctx) {
        String p1 = ctx.getSharedPreferences(PREF_A, Context.MODE_PRIVATE).getString("p1", null);
        String p2 = ctx.getSharedPreferences(PREF_B, Context.MODE_PRIVATE).getString("p2", null);
        // If either half is missing, it counts as having no stored credentials.
        if (p1 == null || p2 == null) return null;
        return p1 + p2;
    }

    public static String save(Context ctx, String key, String secret, String accountId, String accessPoint) {
        // Delegates with an empty gatewayHost, which ends up stored as "" in the JSON.
        return save(ctx, key, secret, accountId, accessPoint, "");
    }

    /**
     * Enkripsi kredensial → pecah 2 bagian. Versi ini juga menyimpan gatewayHost;
     * versi 4 argumen memanggilnya dengan gatewayHost kosong.
     * Coba Android Keystore dulu. Kalau gagal, OTOMATIS fallback ke PBKDF2 agar fitur tetap JALAN.
     * Return:
     *   "OK:keystore" / "OK:pbkdf2"  → tersimpan
     *   "ERR:pesan" → benar-benar gagal (pesan = alasan nyata, dari mode mana)
     */
    public static String save(Context ctx, String key, String secret, String accountId,
                              String accessPoint, String gatewayHost) {
        try {
            // gatewayHost is the only field allowed to be null; it is normalised to "" below.
            if (key == null || secret == null || accountId == null || accessPoint == null)
                return "ERR:data tidak lengkap";
            JSONObject j = new JSONObject();
            j.put("key", key.trim());
            j.put("secret", secret.trim());
            j.put("accountId", accountId.trim());
            j.put("accessPoint", accessPoint.trim());
            // Host DNS disimpan terpisah dari resolvedAccessPoint.
            j.put("gatewayHost", gatewayHost == null ? "" : gatewayHost.trim());
            // Kalau sebelumnya sudah pernah discovery, pertahankan hasilnya (jangan hilang).
            JSONObject prev = load(ctx);
            // prev comes from a full decrypt with the current keys; if that fails, no
            // resolvedAccessPoint is carried over.
            if (prev != null && prev.has("resolvedAccessPoint")) {
                j.put("resolvedAccessPoint", prev.optString("resolvedAccessPoint"));
            }
            // This savedAt lives inside the encrypted JSON; statusText reads the separate copy
            // that storeSplit writes to META.
            j.put("savedAt", System.currentTimeMillis());
            String json = j.toString();

            String ciphertext, mode;
            // Holds the Keystore failure text so it can be reported only if PBKDF2 fails as well.
            StringBuilder reasons = new StringBuilder();
            try {
                ciphertext = encryptKeystore(json);
                // Decrypting right away proves the key works before anything is written; an
                // exception or mismatch moves on to PBKDF2 and leaves the stored data untouched.
                String rt = decryptKeystore(ciphertext);
                if (!json.equals(rt)) throw new Exception("Verifikasi dekripsi Keystore gagal (hasil tidak sama)");
                mode = MODE_KEYSTORE;
            } catch (Exception e) {
                // Alasan Keystore gagal ikut dilaporkan bila PBKDF2 juga gagal.
                reasons.append("Keystore: ").append(shortMsg(e)).append(" • ");
                try {
                    ciphertext = encryptPbkdf2(ctx, json);
                    String rt2 = decryptPbkdf2(ctx, ciphertext);
                    if (!json.equals(rt2)) throw new Exception("Verifikasi dekripsi PBKDF2 gagal");
                    mode = MODE_PBKDF2;
                } catch (Exception e2) {
                    // Nothing is written on this path; the result reads like "ERR:gagal menyimpan
                    // key — Keystore: <msg> • PBKDF2: <msg>".
                    return "ERR:gagal menyimpan key — " + reasons.toString()
                            + "PBKDF2: " + shortMsg(e2);
                }
            }
            storeSplit(ctx, ciphertext, mode);
            return "OK:" + mode;
        } catch (Exception e) {
            // The outer catch covers JSON building and storeSplit failures.
            return "ERR:" + shortMsg(e);
        }
    }

    private static String shortMsg(Exception e) {
        String m = (e != null && e.getMessage() != null) ? e.getMessage() : "gagal";
        // A null exception or null message becomes "gagal", and longer messages are cut to 160
        // characters.
        return m.length() > 160 ? m.substring(0, 160) : m;
    }

    /**
     * Muat + dekripsi kredensial. Kembalikan JSONObject (key,secret,accountId,accessPoint,...)
     * atau null kalau tidak ada / gagal dekripsi. Mencoba mode tercatat dulu, lalu mode lainnya.
     */
    public static JSONObject load(Context ctx) {
        String b64 = loadSplit(ctx);
        if (b64 == null) return null;
        String prefMode = ctx.getSharedPreferences(META, Context.MODE_PRIVATE).getString("mode", null);
        // Any recorded mode other than "keystore", including null when no mode was saved, tries
        // PBKDF2 first.
        String[] order = MODE_KEYSTORE.equals(prefMode)
                ? new String[]{MODE_KEYSTORE, MODE_PBKDF2}
                : new String[]{MODE_PBKDF2, MODE_KEYSTORE};
        for (String m : order) {
            try {
                String plain = MODE_KEYSTORE.equals(m) ? decryptKeystore(b64) : decryptPbkdf2(ctx, b64);
                // The first mode whose decryption succeeds and whose plaintext parses as JSON
                // wins; all failures are swallowed and end as null.
                return new JSONObject(plain);
            } catch (Exception ignored) {}
        }
        return null;
    }

    /** Mode penyimpanan yang tercatat: "keystore" / "pbkdf2" / null. */
    public static String storageMode(Context ctx) {
        return ctx.getSharedPreferences(META, Context.MODE_PRIVATE).getString("mode", null);
    }

    public static boolean hasKey(Context ctx) {
        SharedPreferences meta = ctx.getSharedPreferences(META, Context.MODE_PRIVATE);
        // Needs both the flag and a successful decrypt, so data that can no longer be decrypted
        // reports false; each call costs a full load.
        return meta.getBoolean("hasKey", false) && load(ctx) != null;
    }

    /**
     * Catat hasil discovery access point ke dalam data terenkripsi,
     * di bawah "resolvedAccessPoint" (terpisah dari "accessPoint"). Tampil juga di status.
     */
    public static boolean updateResolvedAccessPoint(Context ctx, String resolvedHost) {
        try {
            JSONObject j = load(ctx);
            if (j == null) return false;
            // A null or empty host returns false without writing anything.
            if (resolvedHost == null || resolvedHost.isEmpty()) return false;
            j.put("resolvedAccessPoint", resolvedHost.trim());
            // The whole object is encrypted and split again, which also refreshes META savedAt and
            // mode.
            return saveJson(ctx, j);
        } catch (Exception e) { return false; }
    }

    /**
     * Uses the same Keystore-then-PBKDF2 order and round-trip check as save, but reports only true
     * or false and discards the failure reasons.
     */
    private static boolean saveJson(Context ctx, JSONObject j) {
        try {
            String json = j.toString();
            String ciphertext, mode;
            try {
                ciphertext = encryptKeystore(json);
                if (!json.equals(decryptKeystore(ciphertext))) throw new Exception("Verifikasi dekripsi Keystore gagal");
                mode = MODE_KEYSTORE;
            } catch (Exception e) {
                ciphertext = encryptPbkdf2(ctx, json);
                if (!json.equals(decryptPbkdf2(ctx, ciphertext))) throw new Exception("Verifikasi dekripsi PBKDF2 gagal");
                mode = MODE_PBKDF2;
            }
            storeSplit(ctx, ciphertext, mode);
            return true;
        } catch (Exception e) { return false; }
    }

    /** Ringkas status untuk UI (TANPA menampilkan rahasia). */
    public static String statusText(Context ctx) {
        // hasKey already decrypts once and load below decrypts again, so each status call does two
        // decryptions.
        if (!hasKey(ctx)) return "Belum diisi";
        long savedAt = ctx.getSharedPreferences(META, Context.MODE_PRIVATE).getLong("savedAt", 0);
        // Formatted with pattern "dd MMM yyyy HH:mm" and Indonesian month names; a missing savedAt
        // gives an empty string.
        String when = savedAt > 0
                ? new SimpleDateFormat("dd MMM yyyy HH:mm", new Locale("id", "ID")).format(new Date(savedAt))
                : "";
        long lastUsed = ctx.getSharedPreferences(META, Context.MODE_PRIVATE).getLong("lastUsed", 0);
        // lastUsed is set only by markUsed; while it is 0 the fragment is left out.
        String usedTxt = lastUsed > 0
                ? " • Terakhir dipakai " + new SimpleDateFormat("dd MMM HH:mm", new Locale("id","ID")).format(new Date(lastUsed))
                : "";
        String mode = storageMode(ctx);
        // A null mode falls through to the last branch.
        String modeTxt = MODE_KEYSTORE.equals(mode)
                ? "Mode simpan: Android Keystore (AES-256-GCM)"
                : MODE_PBKDF2.equals(mode)
                        ? "Mode simpan: PBKDF2 (fallback — Keystore tidak tersedia di perangkat ini)"
                        : "Mode simpan: tidak tercatat (data lama)";
        String ap = "";
        try {
            JSONObject j = load(ctx);
            if (j != null) {
                String resolved = j.optString("resolvedAccessPoint", "");
                String host = j.optString("gatewayHost", "");
                // resolvedAccessPoint takes precedence over gatewayHost; if both are empty, no
                // access point text is added.
                if (!resolved.isEmpty()) ap = " • Access Point ditemukan";
                else if (!host.isEmpty()) ap = " • Host DNS tersimpan, Access Point belum ditemukan";
            }
        } catch (Exception ignored) {}
        return "Terisi • disimpan " + when + usedTxt + " • " + modeTxt + ap + " • Hapus kapan saja di bawah.";
    }

    /** Tandai waktu terakhir key dipakai. */
    public static void markUsed(Context ctx) {
        // Only META is touched; deleteAll clears this value along with everything else.
        ctx.getSharedPreferences(META, Context.MODE_PRIVATE).edit()
                .putLong("lastUsed", System.currentTimeMillis()).apply();
    }

    /** Hapus semua: SharedPreferences + kunci di Android Keystore. */
    public static void deleteAll(Context ctx) {
        ctx.getSharedPreferences(PREF_A, Context.MODE_PRIVATE).edit().clear().apply();
        ctx.getSharedPreferences(PREF_B, Context.MODE_PRIVATE).edit().clear().apply();
        // Clearing META also removes the salt, so the next PBKDF2 save gets a new salt and a new
        // key.
        ctx.getSharedPreferences(META, Context.MODE_PRIVATE).edit().clear().apply();
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            // After this, keystoreKey generates a new key on its next call; failures are ignored,
            // so the preferences are cleared either way.
            if (ks.containsAlias(KEYSTORE_ALIAS)) ks.deleteEntry(KEYSTORE_ALIAS);
        } catch (Exception ignored) {}
    }
}
