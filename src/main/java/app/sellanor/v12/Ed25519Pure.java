/*
 * Pure-Java Ed25519 (RFC 8032) for ExnessSigner, with no security provider involved: the broker's
 * private key arrives as hex, either 64 bytes (the 32-byte seed followed by the public key) or the
 * bare 32-byte seed, and signing runs through BouncyCastle's rfc8032 implementation.
 */
package app.sellanor.v12;

import org.bouncycastle.math.ec.rfc8032.Ed25519;
import org.bouncycastle.util.encoders.Hex;

public class Ed25519Pure {

    /** Seed 32 byte dari kunci privat hex (64 byte seed+publik, atau 32 byte seed). */
    public static byte[] seedFromPrivateKey(String hex) throws Exception {
        if (hex == null) throw new Exception("kunci privat kosong");
        String h = hex.trim();
        // Hex.decode throws on characters that are not hex digits.
        byte[] raw = (h.length() % 2 == 0) ? Hex.decode(h) : new byte[0];
        if (raw.length != Ed25519.SECRET_KEY_SIZE && raw.length != 2 * Ed25519.SECRET_KEY_SIZE) {
            throw new Exception("kunci privat harus hex 64 byte (seed+publik) atau 32 byte (seed)");
        }
        byte[] seed = new byte[Ed25519.SECRET_KEY_SIZE];
        System.arraycopy(raw, 0, seed, 0, seed.length);
        return seed;
    }

    /** Tanda tangan Ed25519 (64 byte) atas message dengan seed 32 byte. */
    public static byte[] sign(byte[] seed, byte[] message) {
        byte[] sig = new byte[Ed25519.SIGNATURE_SIZE];
        Ed25519.sign(seed, 0, message, 0, message.length, sig, 0);
        return sig;
    }
}
