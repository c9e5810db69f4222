/*
 * Tests the request signer end to end. A POST is signed with a key built from a test-vector seed
 * and public key, and the EXN-DATA header is decoded back to JSON so each field can be compared
 * with the inputs. The body hash is recomputed, and EXN-SIGN is checked with Bouncy Castle's
 * Ed25519. The tests also cover an empty-body GET, a fixed signature from Ed25519Pure, and the
 * rejection of malformed hex keys.
 */
package app.sellanor.v12;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import org.bouncycastle.math.ec.rfc8032.Ed25519;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignerTest {

    // RFC 8032, section 7.1, TEST 1.
    private static final String SEED = "9d61b19deffd5a60ba844af492ec2cc44449c5697b326919703bac031cae7f60";
    private static final String PUB = "d75a980182b10ab7d54bfed3c964073a0ee172f3daa62325af021a68f707511a";

    @Test
    public void headersCarrySignedDataThatVerifies() throws Exception {
        String body = "{\"instrument\":\"XAUUSD\",\"side\":\"buy\",\"volume\":\"0.01\"}";
        Map<String, String> h = ExnessSigner.signHeaders("KEY1", SEED + PUB, "post",
                "/v1/trading/accounts/7/positions", body, "rid-1");
        byte[] data = Base64.getUrlDecoder().decode(h.get("EXN-DATA"));
        JSONObject d = new JSONObject(new String(data, StandardCharsets.UTF_8));
        assertEquals("KEY1", d.getString("api_key"));
        assertEquals("rid-1", d.getString("idempotency_key"));
        assertEquals("POST", d.getString("method"));
        assertEquals("/v1/trading/accounts/7/positions", d.getString("path"));
        assertEquals(h.get("EXN-TIMESTAMP"), String.valueOf(d.getLong("timestamp")));
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(body.getBytes(StandardCharsets.UTF_8));
        // The body hash is SHA-256 of the UTF-8 body in unpadded URL-safe Base64, so its 32 bytes
        // become 43 characters.
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(hash), d.getString("body_hash"));
        byte[] sig = Base64.getUrlDecoder().decode(h.get("EXN-SIGN"));
        // Verifying against the public half alone proves that the signer derived its key from the
        // seed half.
        assertTrue(Ed25519.verify(sig, 0, Hex.decode(PUB), 0, data, 0, data.length));

        // The five-argument overload takes a bare 32-byte seed and has no idempotency key, so the
        // header comes back as an empty string.
        Map<String, String> g = ExnessSigner.signHeaders("KEY1", SEED, "GET", "/v1/x", "");
        JSONObject e = new JSONObject(new String(Base64.getUrlDecoder().decode(g.get("EXN-DATA")), StandardCharsets.UTF_8));
        assertEquals(ExnessSigner.EMPTY_BODY_HASH, e.getString("body_hash"));
        assertEquals("", g.get("EXN-IDEMPOTENCY-KEY"));
        byte[] empty = MessageDigest.getInstance("SHA-256").digest(new byte[0]);
        // Ties the constant to the SHA-256 of zero bytes, not just to what the signer emits.
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(empty), ExnessSigner.EMPTY_BODY_HASH);
    }

    @Test
    public void pureEd25519MatchesRfc8032AndRefusesMalformedKeys() throws Exception {
        byte[] seed = Ed25519Pure.seedFromPrivateKey(SEED + PUB);
        assertArrayEquals(Hex.decode(SEED), seed);
        assertArrayEquals(seed, Ed25519Pure.seedFromPrivateKey(SEED));
        // Ed25519 is deterministic, so signing the empty message must give exactly this 64-byte
        // signature.
        assertEquals("e5564300c360ac729086e2cc806e828a84877f1eb8e5d974d873e065"
                + "224901555fb8821590a33bacc61e39701cf9b46bd25bf5f0595bbe24655141438e7a100b",
                Hex.toHexString(Ed25519Pure.sign(seed, new byte[0])));
        // The bad keys are 62 hex characters (a byte short), 65 (odd length), a non-hex pair and
        // an empty string. Any exception type counts as a refusal.
        for (String bad : new String[]{SEED.substring(2), SEED + "0", "zz" + SEED.substring(2), ""}) {
            try {
                ExnessSigner.signHeaders("KEY1", bad, "GET", "/v1/x", "");
                fail("accepted " + bad);
            } catch (Exception expected) { }
        }
    }
}
