package app.sellanor.v12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyStoreTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void saveLoadStatusResolveAndDelete() throws Exception {
        assertFalse(ExnessKeyStore.hasKey(app));
        assertEquals("Belum diisi", ExnessKeyStore.statusText(app));

        // Robolectric has no AndroidKeyStore, so the app's PBKDF2 fallback stores the key.
        assertEquals("OK:pbkdf2", ExnessKeyStore.save(app, " key1 ", "secret1", "123", "localhost", "api.exness.com"));
        JSONObject j = ExnessKeyStore.load(app);
        assertEquals("key1", j.getString("key"));
        assertEquals("secret1", j.getString("secret"));
        assertEquals("123", j.getString("accountId"));
        assertEquals("localhost", j.getString("accessPoint"));
        assertTrue(ExnessKeyStore.hasKey(app));
        assertEquals("pbkdf2", ExnessKeyStore.storageMode(app));
        String status = ExnessKeyStore.statusText(app);
        assertTrue(status, status.startsWith("Terisi • disimpan "));
        assertTrue(status, status.contains("Mode simpan: PBKDF2"));
        assertTrue(status, status.contains("Host DNS tersimpan, Access Point belum ditemukan"));
        assertFalse(status, status.contains("secret1"));

        ExnessKeyStore.markUsed(app);
        assertTrue(ExnessKeyStore.updateResolvedAccessPoint(app, "ap-x1.exness.com"));
        assertEquals("ap-x1.exness.com", ExnessApiConnector.effectiveAccessPoint(ExnessKeyStore.load(app)));
        status = ExnessKeyStore.statusText(app);
        assertTrue(status, status.contains("Terakhir dipakai") && status.contains("Access Point ditemukan"));
        // A later save keeps the discovered access point.
        ExnessKeyStore.save(app, "key2", "secret2", "123", "localhost");
        assertEquals("ap-x1.exness.com", ExnessKeyStore.load(app).getString("resolvedAccessPoint"));

        ExnessKeyStore.deleteAll(app);
        assertFalse(ExnessKeyStore.hasKey(app));
        assertNull(ExnessKeyStore.load(app));
        assertFalse(ExnessKeyStore.updateResolvedAccessPoint(app, "ap-x1.exness.com"));
    }

    @Test
    public void saveWithMissingFieldStoresNothing() {
        assertEquals("ERR:data tidak lengkap", ExnessKeyStore.save(app, "k", null, "1", "localhost"));
        assertFalse(ExnessKeyStore.hasKey(app));
    }
}
