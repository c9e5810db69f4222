package app.sellanor.v12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.Broker;
import stub.MarketData;
import stub.Phone;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BrokerTest {

    static final String KEY = "STUBKEY-7f3a91c2d4", ACC = "51000701", AP = "ap-stub1.exness.com";
    static final String SECRET = Broker.secretOf(KEY);
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        Phone.useAndroidHttpStack();
        MarketData.setSeries(SignalCheckTest.series(480, 2300, 0.5, 0, 0));   // last close 2540.00
    }

    @Test
    public void discoveryRetriesAfterEdgePageAndClassifiesDenials() {
        assertEquals("OK:" + AP, ExnessApiConnector.resolveAccessPoint("https://api.exness-api.com/", ACC, KEY, SECRET));
        String edge = ExnessApiConnector.discoveryAttempt("api.exness.com", ACC, KEY, SECRET);
        assertTrue(edge, edge.startsWith("ERR:Discovery ditolak (HTTP 403) di api.exness.com — EDGE-HTML"));
        assertEquals("OK:" + AP, ExnessApiConnector.resolveAccessPoint("api.exness.com", ACC, KEY, SECRET));
        String denied = ExnessApiConnector.resolveAccessPoint("api.exness-api.com", "51000702", KEY, SECRET);
        assertTrue(denied, denied.startsWith("ERR:Discovery ditolak (HTTP 403) di api.exness-api.com — izin-ditolak"));
        // A stored access point is used as it is: with no request, a bad key can't fail it.
        assertEquals("OK:" + AP, ExnessApiConnector.resolveAccessPoint(AP, ACC, "nokey", "00"));
    }

    @Test
    public void accountReadsAndAuthFailures() {
        String ok = ExnessApiConnector.testConnectionReal(AP, ACC, KEY, SECRET);
        assertTrue(ok, ok.matches("OK — terhubung • Saldo \\d+\\.\\d\\d USD • Equity \\d+\\.\\d\\d • .*"));
        String badSecret = ExnessApiConnector.testConnectionReal(AP, ACC, KEY, Broker.secretOf("STUBKEY-2b8e0c55f1"));
        assertTrue(badSecret, badSecret.startsWith("Gagal auth (HTTP 401): Kode 1001: "));
        String badKey = ExnessApiConnector.getAccountInfo(AP, ACC, "STUBKEY-unknown", SECRET);
        assertTrue(badKey, badKey.startsWith("ERR:HTTP 401 Kode 1000: "));
        assertTrue(ExnessApiConnector.getAccountInfo(AP, ACC, KEY, SECRET).matches("OK:\\{.*\"balance\":.*"));
        assertTrue(ExnessApiConnector.instrumentsJson(AP, ACC, KEY, SECRET).contains("\"instrument\":\"BTCUSD\""));
        assertTrue(ExnessApiConnector.getLimits(AP, ACC, KEY, SECRET).startsWith("OK:{\"max_volume\""));
        String unknownOp = ExnessApiConnector.getOperationStatus(AP, ACC, KEY, SECRET, "op-nope");
        assertTrue(unknownOp, unknownOp.startsWith("ERR:HTTP 404 "));
    }

    @Test
    public void tradingRoundTrip() throws Exception {
        String pid = position(ExnessApiConnector.placeLiveOrder(AP, ACC, KEY, SECRET, "XAUUSD", "buy", 0.05));
        JSONObject pos = find("positions", "position_id", pid);
        assertEquals("0.05", pos.getString("volume"));
        assertEquals("2540.00", pos.getString("open_price"));
        assertTrue(ExnessApiConnector.closePosition(AP, ACC, KEY, SECRET, pid, "0.02").startsWith("OK:"));
        assertEquals(0.03, find("positions", "position_id", pid).getDouble("volume"), 1e-9);
        assertTrue(ExnessApiConnector.closePosition(AP, ACC, KEY, SECRET, pid, "").startsWith("OK:"));
        assertEquals(null, find("positions", "position_id", pid));
        assertTrue(ExnessApiConnector.closePosition(AP, ACC, KEY, SECRET, pid, "").startsWith("ERR:HTTP 404"));

        String withLevels = ExnessApiConnector.placeLiveOrder(AP, ACC, KEY, SECRET, "BTCUSD", "sell", 0.3, "2600", "2400");
        String pid2 = position(withLevels);
        assertEquals("2600.00", find("positions", "position_id", pid2).getString("stop_loss_price"));
        assertTrue(ExnessApiConnector.placeSltpOrder(AP, ACC, KEY, SECRET, "BTCUSD", pid2, "2590", "").startsWith("OK:"));
        JSONObject p2 = find("positions", "position_id", pid2);
        assertEquals("2590.00", p2.getString("stop_loss_price"));
        assertEquals("2400.00", p2.getString("take_profit_price"));

        String pending = ExnessApiConnector.placePendingOrder(AP, ACC, KEY, SECRET, "XAUUSD", "limit", "buy", "0.05", "2500", "2490", "2550");
        String oid = new JSONObject(ExnessApiConnector.getOperationStatus(AP, ACC, KEY, SECRET, opId(pending)).substring(3)).getString("order_id");
        assertEquals("2500.00", find("orders", "order_id", oid).getString("price"));
        assertTrue(ExnessApiConnector.modifyOrder(AP, ACC, KEY, SECRET, oid, "2485", "").startsWith("OK:"));
        assertTrue(ExnessApiConnector.modifyOrder(AP, ACC, KEY, SECRET, oid, "", "null").startsWith("OK:"));
        JSONObject order = find("orders", "order_id", oid);
        assertEquals("2485.00", order.getString("stop_loss_price"));
        assertFalse(order.has("take_profit_price"));
        assertEquals("ERR:tidak ada perubahan — isi SL atau TP baru", ExnessApiConnector.modifyOrder(AP, ACC, KEY, SECRET, oid, "", " "));
        assertTrue(ExnessApiConnector.cancelOrder(AP, ACC, KEY, SECRET, oid).startsWith("OK:"));
        assertEquals(null, find("orders", "order_id", oid));
        assertTrue(ExnessApiConnector.cancelOrder(AP, ACC, KEY, SECRET, oid).startsWith("ERR:HTTP 404"));
    }

    @Test
    public void orderRefusalsBeforeAnyRequest() {
        // A host that does not resolve: each refusal below comes before any request.
        String nowhere = "nowhere.invalid";
        assertTrue(ExnessApiConnector.placePendingOrder(nowhere, ACC, KEY, SECRET, "XAUUSD", "limit", "buy", "0.05", "2500", "", "2550")
                .startsWith("ERR:SL dan TP wajib"));
        assertTrue(ExnessApiConnector.placePendingOrder(nowhere, ACC, KEY, SECRET, "XAUUSD", "stop_limit", "buy", "0.05", "2500", "2490", "2550")
                .startsWith("ERR:Tipe order pending tidak dikenal"));
        assertEquals("ERR:Volume 0.2 di luar batas (maks 0.1 untuk XAUUSD)",
                ExnessApiConnector.placePendingOrder(nowhere, ACC, KEY, SECRET, "XAUUSD", "stop", "sell", "0.2", "2500", "2510", "2450"));
        assertEquals("ERR:Volume 0.6 di luar batas (maks 0.5 untuk BTCUSD)",
                ExnessApiConnector.placeLiveOrder(nowhere, ACC, KEY, SECRET, "BTCUSD", "buy", 0.6));
    }

    @Test
    public void candlesByTimeFrameAndCount() throws Exception {
        JSONArray m15 = candles(ExnessApiConnector.getCandles(AP, ACC, KEY, SECRET, "XAUUSD", null, 0));
        assertEquals(100, m15.length());
        assertEquals(2540.0, m15.getJSONObject(99).getDouble("c"), 1e-9);
        JSONArray h1 = candles(ExnessApiConnector.getCandles(AP, ACC, KEY, SECRET, "ETHUSD", " h1 ", 10));
        assertEquals(10, h1.length());
        assertEquals(3600, h1.getJSONObject(1).getLong("t") - h1.getJSONObject(0).getLong("t"));
        long from = m15.getJSONObject(90).getLong("t");
        JSONArray since = candles(ExnessApiConnector.getCandlesFrom(AP, ACC, KEY, SECRET, "XAUUSD", "M15", from, 5));
        assertEquals(5, since.length());
        assertEquals(from, since.getJSONObject(0).getLong("t"));
        assertEquals("ERR:timeframe tidak dikenal: M7", ExnessApiConnector.getCandles(AP, ACC, KEY, SECRET, "XAUUSD", "m7", 10));
        assertTrue(ExnessApiConnector.getCandlesFrom(AP, ACC, KEY, SECRET, "XAUUSD", "S5", 0, 10)
                .startsWith("ERR:HTTP 400 Permintaan salah (4001)"));
    }

    @Test
    public void tickStreamFeedsLivePriceAndTheCheckStartsIt() throws Exception {
        assertEquals("OK: stream tick broker dimulai (background).", ExnessApiConnector.startTickStream("localhost", ACC, KEY, SECRET));
        awaitTick(2540.0);
        assertTrue(ExnessApiConnector.tickStatusJson().contains("\"connected\":true"));
        assertTrue(ExnessApiConnector.fetchExnessTick("XAUUSD").startsWith("OK:{"));
        assertEquals(2540.0, new JSONObject(LiveDataFetcher.fetchTickerJson("ETH")).getDouble("price"), 1e-9);
        JSONObject book = new JSONObject(ExnessTickClient.tickCandlesJson("BTCUSD", 15));
        assertTrue(book.getInt("ticks") >= 480);
        assertTrue(new JSONObject(ExnessTickClient.tickCandlesJson("BTCUSD", 240)).getInt("ticks") >= 480);
        assertEquals(2540.0, book.getJSONArray("candles").getJSONObject(0).getDouble("c"), 1e-9);
        assertEquals(1, new JSONObject(LiveDataFetcher.fetchCandlesJson("BTC")).getJSONArray("h1").length());
        ExnessTickClient.stop();

        // With stored credentials the check starts the stream itself; candles too short for a
        // signal, so only the stream's live price can fire the alarm.
        MarketData.setSeries(SignalCheckTest.series(100, 2300, 0.5, 0, 0));   // last close 2350.00
        ExnessKeyStore.save(app, KEY, SECRET, ACC, "localhost");
        app.getSharedPreferences("gs_bg_v15", Context.MODE_PRIVATE).edit().putString("price_alarms_json",
                "[{\"pair\":\"XAU\",\"target\":2349,\"direction\":\"above\"}]").apply();
        runCheck();
        awaitTick(2350.0);
        runCheck();
        assertTrue(app.getSharedPreferences("gs_bg_v15", Context.MODE_PRIVATE).getString("price_alarms_json", "")
                .contains("\"fired\":true"));
        awaitSockets("ticks", 1);   // the stopped session ended at its next frame and closed its socket
        ExnessTickClient.stop();
    }

    @Test
    public void eventsStreamCachesSnapshotStateAndNewPositions() throws Exception {
        assertEquals("dimulai", ExnessApiConnector.startEventsStream("localhost", ACC, KEY, SECRET));
        for (int i = 0; i < 100 && !ExnessApiConnector.eventsStatusJson().contains("\"hasAccountState\":true"); i++) Thread.sleep(100);
        JSONObject status = new JSONObject(ExnessApiConnector.eventsStatusJson());
        assertTrue(status.getBoolean("connected") && status.getBoolean("hasSnapshot"));
        assertTrue(ExnessEventsClient.lastAccountStateJson().matches("OK:\\{.*\"balance\":.*\"equity\":.*"));
        ExnessEventsClient.stop();   // a restart while the old session still waits for a frame
        assertEquals("dimulai", ExnessApiConnector.startEventsStream("localhost", ACC, KEY, SECRET));
        for (int i = 0; i < 100 && Broker.openSockets("events") < 2; i++) Thread.sleep(50);
        String pid = position(ExnessApiConnector.placeLiveOrder(AP, ACC, KEY, SECRET, "ETHUSD", "buy", 0.01));
        String live = "";
        for (int i = 0; i < 100 && !live.contains(pid); i++, Thread.sleep(50)) live = ExnessApiConnector.getLivePositionsJson();
        assertTrue(live, live.startsWith("OK:{\"type\":\"trading_state_snapshot\"") && live.contains("\"position_id\":\"" + pid + "\""));
        awaitSockets("events", 1);   // the old session ended at the order's event and closed its socket
        ExnessEventsClient.stop();
    }

    // ── helpers ──

    private void runCheck() throws Exception {
        SignalCheckService.schedule(app);
        Phone.fireAlarm(app, AlarmManager.ELAPSED_REALTIME_WAKEUP);
        Phone.runStartedServices(app);
    }

    private static void awaitTick(double price) throws Exception {
        for (int i = 0; i < 150; i++, Thread.sleep(100)) {
            JSONObject t = ExnessTickClient.getLastTick("XAUUSD");
            if (t != null && t.getDouble("price") == price) return;
        }
        throw new AssertionError("no tick at " + price + ": " + ExnessApiConnector.tickStatusJson());
    }

    private static void awaitSockets(String kind, int n) throws Exception {
        for (int i = 0; i < 100 && Broker.openSockets(kind) != n; i++) Thread.sleep(50);
        assertEquals(n, Broker.openSockets(kind));
    }

    private static String opId(String result) {
        assertTrue(result, result.startsWith("OK:operation_id=op-") && result.contains("|status=completed|client_request_id="));
        return result.substring("OK:operation_id=".length(), result.indexOf('|'));
    }

    private static String position(String result) throws Exception {
        String op = ExnessApiConnector.getOperationStatus(AP, ACC, KEY, SECRET, opId(result));
        return new JSONObject(op.substring(3)).getString("position_id");
    }

    private static JSONObject find(String list, String idKey, String id) throws Exception {
        String snap = ExnessApiConnector.getSnapshot(AP, ACC, KEY, SECRET);
        JSONArray a = new JSONObject(snap.substring(3)).getJSONArray(list);
        for (int i = 0; i < a.length(); i++) if (id.equals(a.getJSONObject(i).getString(idKey))) return a.getJSONObject(i);
        return null;
    }

    private static JSONArray candles(String result) throws Exception {
        assertTrue(result, result.startsWith("OK:"));
        return new JSONObject(result.substring(3)).getJSONArray("candles");
    }
}
