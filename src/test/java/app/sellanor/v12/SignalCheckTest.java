package app.sellanor.v12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stub.MarketData;
import stub.Phone;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SignalCheckTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences bg = app.getSharedPreferences("gs_bg_v15", Context.MODE_PRIVATE);
    private final SharedPreferences widget = app.getSharedPreferences("gs_widget", Context.MODE_PRIVATE);
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        Phone.useAndroidHttpStack();
    }

    /** A trend of n bars moving step each, then k bars moving back pullback each. */
    static double[][] series(int n, double start, double step, int k, double pullback) {
        double[][] s = new double[n][];
        double c = start;
        for (int i = 0; i < n; i++) {
            double o = c, move = i < n - k ? step : pullback;
            c = o + move;
            s[i] = new double[]{o, Math.max(o, c) + 0.3, Math.min(o, c) - 0.3, c};
        }
        return s;
    }

    /** One check cycle as the phone runs it: the scheduled alarm fires and the service it starts runs. */
    private void runCheck() throws Exception {
        SignalCheckService.schedule(app);
        Phone.fireAlarm(app, AlarmManager.ELAPSED_REALTIME_WAKEUP);
        Phone.runStartedServices(app);
    }

    /** Posted notifications other than the clock-gated news channel's, as "channel|title|text". */
    private List<String> posted() {
        List<String> out = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (NotificationHelper.CH_NEWS.equals(n.getChannelId())) continue;
            out.add(n.getChannelId() + "|" + n.extras.getString(Notification.EXTRA_TITLE) + "|"
                    + n.extras.getString(Notification.EXTRA_TEXT));
        }
        return out;
    }

    private void onlyXau() {
        bg.edit().putBoolean("notif_BTC", false).putBoolean("notif_ETH", false).apply();
    }

    @Test
    public void buyCycleNotifiesOnceStoresLevelsAndLaterTp1Hit() throws Exception {
        onlyXau();
        double[][] s = series(480, 2300, 0.5, 4, -2.5);
        MarketData.setSeries(s);
        runCheck();
        List<String> p = posted();
        assertEquals(p.toString(), 1, p.size());
        assertTrue(p.get(0), p.get(0).startsWith("gs_signal_buy|Sinyal INTRADAY BUY XAUUSD|Entry 2528.00 • SL "));
        assertTrue(p.get(0), p.get(0).contains(" • TP1 ") && p.get(0).contains(" • TP2 ") && p.get(0).contains(" • TP3 "));
        JSONObject active = new JSONObject(bg.getString("active_XAU", null));
        assertEquals("INTRADAY BUY", active.getString("signal"));
        assertEquals(2528.0, active.getDouble("entry"), 1e-9);
        double r = active.getDouble("entry") - active.getDouble("sl");
        assertTrue(r > 0);
        assertEquals(active.getDouble("entry") + 2 * r, active.getDouble("tp2"), 1e-6);
        assertEquals("2528.00", widget.getString("XAU_price", null));
        assertEquals("Bullish", widget.getString("XAU_bias", null));
        assertEquals("INTRADAY BUY", widget.getString("XAU_signal", null));
        assertTrue(System.currentTimeMillis() - widget.getLong("XAU_time", 0) < 120_000);
        // A switched-off pair is not checked.
        assertNull(widget.getString("BTC_price", null));

        nm.cancelAll();
        runCheck();
        assertEquals(new ArrayList<String>(), posted());

        // Then a quiet price past TP1, short of TP2: ADX falls under 20, no new signal, TP1 hit once.
        double target = active.getDouble("tp1") + r / 2;
        double[][] up = java.util.Arrays.copyOf(s, s.length + 16);
        for (int i = s.length; i < up.length; i++) {
            up[i] = new double[]{i == s.length ? s[s.length - 1][3] : target, target + 0.3, target - 0.3, target};
        }
        MarketData.setSeries(up);
        runCheck();
        p = posted();
        assertEquals(p.toString(), 1, p.size());
        assertTrue(p.get(0), p.get(0).startsWith("gs_tpsl|TP1 kena — XAUUSD|Harga "));
        nm.cancelAll();
        runCheck();
        assertEquals(new ArrayList<String>(), posted());
    }

    @Test
    public void everyPairSignalsOnceFromItsOwnSource() throws Exception {
        MarketData.setSeries(series(480, 2300, 0.5, 4, -2.5));   // Yahoo for XAU, Coinbase for BTC and ETH
        runCheck();
        List<String> p = posted();
        assertEquals(p.toString(), 3, p.size());
        for (String pair : new String[]{"XAUUSD", "BTCUSD", "ETHUSD"}) {
            assertTrue(p.toString(), p.toString().contains("gs_signal_buy|Sinyal INTRADAY BUY " + pair + "|"));
        }
        nm.cancelAll();
        runCheck();
        assertEquals(new ArrayList<String>(), posted());
    }

    @Test
    public void sellCycleUsesSellChannel() throws Exception {
        onlyXau();
        MarketData.setSeries(series(480, 2600, -0.5, 4, 2.5));
        runCheck();
        List<String> p = posted();
        assertEquals(p.toString(), 1, p.size());
        assertTrue(p.get(0), p.get(0).startsWith("gs_signal_sell|Sinyal INTRADAY SELL XAUUSD|"));
        assertEquals("Bearish", widget.getString("XAU_bias", null));
    }

    @Test
    public void priceAlarmsFireOnceWhenCrossed() throws Exception {
        onlyXau();
        MarketData.setSeries(series(480, 2300, 0.5, 0, 0));   // close 2540.00, no pullback: no signal
        JSONArray alarms = new JSONArray()
                .put(new JSONObject().put("pair", "XAU").put("target", 2500).put("direction", "above"))
                .put(new JSONObject().put("pair", "XAU").put("target", 2600).put("direction", "below"))
                .put(new JSONObject().put("pair", "XAU").put("target", 2600).put("direction", "above"))
                .put(new JSONObject().put("pair", "BTC").put("target", 2500).put("direction", "above"));
        bg.edit().putString("price_alarms_json", alarms.toString()).apply();
        runCheck();
        List<String> p = posted();
        assertTrue(p.contains("gs_tpsl|Alarm harga: XAUUSD menyentuh 2500.00|Harga XAUUSD sekarang 2540.00 (≥ 2500.00)."));
        assertTrue(p.contains("gs_tpsl|Alarm harga: XAUUSD menyentuh 2600.00|Harga XAUUSD sekarang 2540.00 (≤ 2600.00)."));
        assertEquals(p.toString(), 2, p.size());
        JSONArray stored = new JSONArray(bg.getString("price_alarms_json", null));
        assertTrue(stored.getJSONObject(0).getBoolean("fired"));
        assertTrue(stored.getJSONObject(1).getBoolean("fired"));
        assertFalse(stored.getJSONObject(2).optBoolean("fired"));
        assertFalse(stored.getJSONObject(3).optBoolean("fired"));
        nm.cancelAll();
        runCheck();
        assertEquals(new ArrayList<String>(), posted());
    }

    @Test
    public void journalMirrorLogsEachLevelOnce() throws Exception {
        bg.edit().putBoolean("notif_XAU", false).putBoolean("notif_ETH", false).apply();
        MarketData.setSeries(series(480, 2300, 0.5, 0, 0));   // BTC closes at 2540.00
        JSONArray trades = new JSONArray()
                // Buy from 2530 with 1R = 10: +0.5R passed (BE), TP1 2540 reached, TP2 not.
                .put(new JSONObject().put("id", "t1").put("pair", "BTC").put("signal", "INTRADAY BUY")
                        .put("entry", 2530).put("sl", 2520).put("tp1", 2540).put("tp2", 2550).put("tp3", 2560))
                // Sell from 2535: price above its SL.
                .put(new JSONObject().put("id", "t2").put("pair", "BTC").put("signal", "INTRADAY SELL")
                        .put("entry", 2535).put("sl", 2538).put("tp1", 2530))
                // Buy already past all three targets.
                .put(new JSONObject().put("id", "t3").put("pair", "BTC").put("signal", "INTRADAY BUY")
                        .put("entry", 2500).put("sl", 2490).put("tp1", 2510).put("tp2", 2520).put("tp3", 2530))
                .put(new JSONObject().put("id", "t4").put("pair", "BTC").put("signal", "INTRADAY BUY")
                        .put("entry", 0).put("sl", 2490).put("tp1", 2510));
        bg.edit().putString("journal_mirror_json", new JSONObject().put("trades", trades).toString()).apply();
        Calendar wib = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jakarta"));
        boolean forceFlat = wib.get(Calendar.HOUR_OF_DAY) == 23 && wib.get(Calendar.MINUTE) >= 45;
        runCheck();
        List<String> events = new ArrayList<>();
        JSONArray ev = new JSONArray(bg.getString("journal_events_json", "[]"));
        for (int i = 0; i < ev.length(); i++) events.add(ev.getJSONObject(i).getString("id") + ":" + ev.getJSONObject(i).getString("level"));
        List<String> p = posted();
        if (forceFlat) {   // from 23:45 WIB, BTC's last check of the day: each trade is flattened instead
            assertEquals("[t1:FF, t2:FF, t3:FF]", events.toString());
            assertEquals(p.toString(), 3, p.size());
        } else {
            assertEquals("[t1:BE, t1:TP1, t2:SL, t3:BE, t3:TP1, t3:TP2, t3:TP3]", events.toString());
            assertEquals(p.toString(), 5, p.size());
            assertTrue(p.toString(), p.contains("gs_tpsl|Jurnal: SL kena — BTCUSD|Trade INTRADAY SELL BTCUSD menyentuh SL (2538.00). Buka aplikasi — trade dicatat otomatis."));
            nm.cancelAll();
            runCheck();
            assertEquals(new ArrayList<String>(), posted());
            assertEquals(ev.length(), new JSONArray(bg.getString("journal_events_json", "[]")).length());
        }
    }

    @Test
    public void tooShortSeriesGivesNoSignalAndLeavesWidgetAlone() throws Exception {
        onlyXau();
        widget.edit().putString("XAU_price", "1.00").apply();
        MarketData.setSeries(series(200, 2300, 0.5, 4, -2.5));   // 50 hourly bars
        runCheck();
        assertEquals(new ArrayList<String>(), posted());
        assertEquals("1.00", widget.getString("XAU_price", null));
        assertNull(bg.getString("active_XAU", null));
    }

    @Test
    public void summaryRunRearmsItsAlarmAndNotifiesOnlyAt21Wib() throws Exception {
        SignalCheckService.scheduleDailySummary(app);
        ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Phone.fireAlarm(app, AlarmManager.RTC_WAKEUP);
        am.getScheduledAlarms().clear();
        Phone.runStartedServices(app);
        ShadowAlarmManager.ScheduledAlarm next = am.getNextScheduledAlarm();
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jakarta"));
        c.setTimeInMillis(next.triggerAtTime);
        assertEquals(21, c.get(Calendar.HOUR_OF_DAY));
        assertTrue(next.triggerAtTime > System.currentTimeMillis());
        boolean at21 = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jakarta")).get(Calendar.HOUR_OF_DAY) == 21;
        int summaries = 0;
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if ("Ringkasan harian TRACAS SNIPER".equals(n.extras.getString(Notification.EXTRA_TITLE))) summaries++;
        }
        assertEquals(at21 ? 1 : 0, summaries);
        assertTrue(posted().isEmpty());
    }
}
