/*
 * Runs in the background on a timer to turn market prices into trading signals and price-level
 * notifications for three pairs, and keeps home-screen widget data fresh. Static methods arm two
 * alarm chains: an inexact repeating check and an exact daily summary that re-arms itself after it
 * runs. Each start brings the service to the foreground, then does all network and indicator work
 * on one worker thread and stops itself. State lives in SharedPreferences ("gs_bg_v15" for
 * toggles, active levels, alarms and journal events; "gs_widget" for last readings), and
 * NotificationHelper flags keep each notification from repeating.
 */
package app.sellanor.v12;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SignalCheckService — mesin sinyal di luar layar.
 *
 * Setiap 15 menit (AlarmManager → SignalAlarmReceiver → service ini):
 *   1) pantau alarm harga dan jurnal terhadap harga live,
 *   2) tarik candle M15 + H1 (+H4 agregat) terbaru untuk XAU/BTC/ETH,
 *   3) hitung sinyal, kirim notifikasi, simpan level entry/SL/TP,
 *   4) pantau level aktif terhadap harga → notifikasi TP1/TP2/TP3/SL,
 *   5) news, pengingat sesi, ringkasan harian, refresh widget home-screen.
 */
public class SignalCheckService extends Service {

    /**
     * Action string exposed for check intents; the summary path matches its own literal action in
     * onStartCommand instead.
     */
    public static final String ACTION_CHECK = "app.sellanor.v12.CHECK";
    /**
     * 15 minutes in milliseconds: 15 × 60 × 1000 = 900000. Used both as the first delay and as the
     * repeat period.
     */
    private static final long INTERVAL_MS = 15L * 60L * 1000L; // cek tiap 15 menit

    // ════════════════════════════════════════════════════════════════
    //  Penjadwalan alarm (inexact, hemat baterai, repeating)
    // ════════════════════════════════════════════════════════════════
    public static void schedule(Context ctx) {
        // getSystemService can return null, so scheduling is silently skipped in that case.
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Request code 0 with this exact intent identifies the periodic check; cancel() must build
        // the same pair to match it, and the summary alarm uses code 11 so the two never replace
        // each other.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0,
            new Intent(ctx, SignalAlarmReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Cancelling first makes repeated calls to schedule() replace the old repeating alarm
        // instead of stacking a second one.
        am.cancel(pi);
        // Elapsed-realtime wakeup ignores wall-clock changes and wakes the device; inexact lets
        // the system batch the firing, so runs may drift from an even 15-minute spacing.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + INTERVAL_MS, INTERVAL_MS, pi);
    }

    public static void cancel(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Must match schedule() in target class, request code and flags, otherwise cancel() would
        // miss the armed alarm.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0,
            new Intent(ctx, SignalAlarmReceiver.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (am != null) am.cancel(pi);
    }

    /** Jadwal laporan harian jam 21:00 WIB (exact, sekali, repeat sendiri). */
    public static void scheduleDailySummary(Context ctx) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            // The calendar is pinned to Jakarta time so "21:00" means 21:00 WIB whatever the
            // device time zone is.
            java.util.Calendar c = java.util.Calendar.getInstance(
                    java.util.TimeZone.getTimeZone("Asia/Jakarta"));
            c.set(java.util.Calendar.HOUR_OF_DAY, 21);
            c.set(java.util.Calendar.MINUTE, 0);
            c.set(java.util.Calendar.SECOND, 0);
            c.set(java.util.Calendar.MILLISECOND, 0);
            // If 21:00 WIB today has already passed (or is exactly now), the alarm moves to
            // tomorrow; e.g. a call at 22:10 WIB targets 21:00 WIB the next day.
            if (c.getTimeInMillis() <= System.currentTimeMillis()) c.add(java.util.Calendar.DAY_OF_YEAR, 1);
            Intent i = new Intent(ctx, SignalAlarmReceiver.class);
            // The SUMMARY action is what onStartCommand checks to run only the summary instead of
            // the full cycle.
            i.setAction("app.sellanor.v12.SUMMARY");
            PendingIntent pi = PendingIntent.getBroadcast(ctx, 11, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // One-shot exact alarm that may fire in idle mode; it does not repeat on its own, so
            // onStartCommand re-arms it after each summary run.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
        } catch (Exception ignore) {}
    }

    public static void cancelDailySummary(Context ctx) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(ctx, SignalAlarmReceiver.class);
            i.setAction("app.sellanor.v12.SUMMARY");
            // The action and request code 11 must equal those in scheduleDailySummary for the
            // PendingIntent to match and be cancelled.
            PendingIntent pi = PendingIntent.getBroadcast(ctx, 11, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (am != null) am.cancel(pi);
        } catch (Exception ignore) {}
    }

    // ════════════════════════════════════════════════════════════════
    //  Service lifecycle — setiap panggilan WAJIB foreground (Android O+)
    // ════════════════════════════════════════════════════════════════
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Channels must exist before the foreground notification on "gs_signal" is posted.
        NotificationHelper.createChannels(this);
        // A null intent is treated as a normal check, never as a summary.
        final boolean isSummary = intent != null && "app.sellanor.v12.SUMMARY".equals(intent.getAction());
        Notification bg = new Notification.Builder(this, "gs_signal")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("TRACAS SNIPER").setContentText("Mengecek sinyal…").build();
        // The foreground notification is posted before any slow work; a failure here is swallowed
        // so the check still runs.
        try { startForeground(1001, bg); } catch (Exception ignore) {}
        final Context ctx = this;
        // Network calls cannot run on the main thread, so every check runs on this worker thread
        // and onStartCommand returns at once.
        new Thread(new Runnable() { @Override public void run() {
            try {
                // After the summary the next day's exact alarm is set here, which keeps the daily
                // chain going.
                if (isSummary) { checkDailySummary(ctx); scheduleDailySummary(ctx); }
                else checkAll(ctx);
            }
            catch (Exception ignore) {}
            // Reached on success and on failure alike, because the check is wrapped in its own
            // try, so the service always leaves the foreground and stops.
            try { stopForeground(true); } catch (Exception ignore) {}
            stopSelf();
        }}).start();
        // Not sticky: if the process is killed mid-check the service is not restarted; the next
        // alarm starts a fresh run.
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent i) { return null; }

    // ════════════════════════════════════════════════════════════════
    //  Siklus pengecekan utama
    // ════════════════════════════════════════════════════════════════
    private void checkAll(Context ctx) {
        // Each pair toggle defaults to true, so a fresh install checks all three pairs.
        SharedPreferences bg = ctx.getSharedPreferences("gs_bg_v15", Context.MODE_PRIVATE);
        boolean onXAU = bg.getBoolean("notif_XAU", true);
        boolean onBTC = bg.getBoolean("notif_BTC", true);
        boolean onETH = bg.getBoolean("notif_ETH", true);
        // Pairs run one after another on the worker thread; an exception inside one pair is caught
        // there and does not stop the rest.
        if (onXAU) checkPair(ctx, "XAU");
        if (onBTC) checkPair(ctx, "BTC");
        if (onETH) checkPair(ctx, "ETH");
        // News, reminders and the summary run every cycle whatever the pair toggles say.
        checkNews(ctx);
        checkSessionReminders(ctx);
        checkDailySummary(ctx);
        // Widgets refresh last, after checkPair has written the new readings to "gs_widget".
        WidgetProvider.refresh(ctx);
        NewsWidgetProvider.refresh(ctx);
    }

    /** 15 menit sebelum killzone London/NY → pengingat (sekali per hari WIB). */
    private void checkSessionReminders(Context ctx) {
        try {
            SharedPreferences p = ctx.getSharedPreferences("gs_bg_v15", Context.MODE_PRIVATE);
            if (!p.getBoolean("session_reminder", true)) return;
            // Time is taken in Jakarta time because the open minutes below are WIB minutes since
            // midnight.
            java.util.Calendar n = java.util.Calendar.getInstance(
                    java.util.TimeZone.getTimeZone("Asia/Jakarta"));
            // Minutes since midnight, e.g. 13:47 WIB gives 13 × 60 + 47 = 827.
            int mins = n.get(java.util.Calendar.HOUR_OF_DAY) * 60 + n.get(java.util.Calendar.MINUTE);
            // The WIB date becomes part of the flag key, so each session reminds at most once per
            // WIB day.
            String day = String.format(java.util.Locale.US, "%04d-%02d-%02d",
                n.get(java.util.Calendar.YEAR), n.get(java.util.Calendar.MONTH) + 1, n.get(java.util.Calendar.DAY_OF_MONTH));
            // {nama, jam buka (menit WIB)}
            String[][] sess = {{"London", "840"}, {"New York", "1170"}};
            for (String[] s : sess) {
                int open = Integer.parseInt(s[1]);
                // The window is the 15 minutes before opening, end excluded; for London (840) that
                // is minutes 825 to 839, i.e. 13:45–13:59 WIB. A run at 827 matches, a run at 840
                // does not.
                if (mins >= open - 15 && mins < open) {
                    // Flag key such as "sess_<date>_London"; these keys are added per day and
                    // never removed here.
                    String key = "sess_" + day + "_" + s[0];
                    if (p.getBoolean(key, false)) continue;
                    p.edit().putBoolean(key, true).apply();
                    // Notification id 2100 + open gives 2940 for London and 3270 for New York, so
                    // the two reminders never overwrite each other.
                    NotificationHelper.notify(ctx, "gs_news", 2100 + open,
                        "Killzone " + s[0] + " buka 15 menit lagi",
                        "Killzone " + s[0] + " buka pukul " + (open / 60) + "." +
                        String.format("%02d", open % 60) + " WIB. Siapkan chart M15.");
                }
            }
        } catch (Exception ignore) {}
    }

    /** Laporan ringkasan harian 21:00 WIB (1x sehari). */
    private void checkDailySummary(Context ctx) {
        try {
            SharedPreferences p = ctx.getSharedPreferences("gs_bg_v15", Context.MODE_PRIVATE);
            if (!p.getBoolean("daily_summary", true)) return;
            java.util.Calendar nw = java.util.Calendar.getInstance(
                    java.util.TimeZone.getTimeZone("Asia/Jakarta"));
            // Runs only during the 21:00–21:59 WIB hour, so both the exact summary alarm and any
            // periodic check in that hour can trigger it.
            if (nw.get(java.util.Calendar.HOUR_OF_DAY) != 21) return;
            String today = String.format(java.util.Locale.US, "%04d-%02d-%02d",
                    nw.get(java.util.Calendar.YEAR), nw.get(java.util.Calendar.MONTH) + 1,
                    nw.get(java.util.Calendar.DAY_OF_MONTH));
            // Per-day flag; the first caller in the 21:xx hour sends the summary and every later
            // caller returns here.
            String flag = "daily_" + today;
            if (p.getBoolean(flag, false)) return;
            // The flag is saved before notifying, so a failure while notifying still counts as
            // sent for the day.
            p.edit().putBoolean(flag, true).apply();
            // Counters are read from the same preferences as they are; this method only reports
            // them and does not reset them.
            int sig = p.getInt("daily_signals", 0), win = p.getInt("daily_wins", 0);
            int sl = p.getInt("daily_sls", 0), opn = p.getInt("daily_open", 0);
            NotificationHelper.notify(ctx, "gs_news", 5001,
                "Ringkasan harian TRACAS SNIPER",
                "Hari ini: " + sig + " sinyal • " + win + " kena TP1 • " + sl +
                " kena SL • " + opn + " trade masih terbuka. @sniperdesk");
        } catch (Exception ignore) {}
    }

    // ════════════════════════════════════════════════════════════════
    //  Pemicu news — notif 30 mnt sebelum rilis
    // ════════════════════════════════════════════════════════════════
    private void checkNews(Context ctx) {
        // {waktu rilis (epoch ms), indeks label}
        final long[][] rel = {
            {1794835800000L, 1L}, {1794922200000L, 2L}, {1795028400000L, 3L}, {1796391000000L, 4L},
            {1796909400000L, 5L}, {1796995800000L, 6L}, {1797447600000L, 7L}
        };
        // Labels are indexed by the second value of each release row; index 0 is an empty
        // placeholder that no row uses.
        final String[] lab = { "", "Empire State AS", "Retail Sales AS", "FOMC Minutes",
                               "NFP AS (Des)", "CPI AS (Des)", "PPI AS (Des)", "FOMC Desember" };
        long now = System.currentTimeMillis();
        for (int i = 0; i < rel.length; i++) {
            // Integer division truncates toward zero, so a release 29 minutes 50 seconds away
            // gives 29.
            long diffMin = (rel[i][0] - now) / 60000L;
            // Only releases from 0 to 30 whole minutes ahead pass; a release 10 seconds past gives
            // 0 by truncation and still passes once.
            if (diffMin < 0 || diffMin > 30) continue;                 // sudah lewat / belum 30 mnt
            long id = rel[i][1];
            String key = "news_" + id;
            // The key "news_<id>" keeps each release from notifying again on the next 15-minute
            // cycle inside the window.
            if (NotificationHelper.alreadyNotified(ctx, key)) continue;
            // Id 2000 + label index, e.g. 2003 for the third release, keeps each release in its
            // own notification slot.
            NotificationHelper.notify(ctx, "gs_news", (int) id + 2000,
                "News 30 menit lagi: " + lab[(int) id],
                lab[(int) id] + " rilis sekitar " + diffMin + " menit lagi (WIB). Peringatan saja — sinyal v12 tidak diblokir.");
            NotificationHelper.markNotified(ctx, key);
        }
    }

    // ════════════════════════════════════════════════════════════════
    //  Per-aset: hitung sinyal + refresh widget + pantau TP/SL
    // ════════════════════════════════════════════════════════════════
    private void checkPair(Context ctx, String pair) {
        // 0) Pantau alarm harga — selalu, pakai harga live (candle M15 bisa basi).
        try {
            // A live price is fetched separately because the last M15 close may lag; -1 means
            // every source failed and alarm and journal checks are skipped for this first pass.
            double livePrice = fetchLivePriceForAlarm(ctx, pair);
            if (livePrice > 0) {
                checkPriceAlarms(ctx, pair, livePrice);  // alarm berdiri sendiri, tidak perlu M15
                checkJournal(ctx, pair, livePrice);      // mirror jurnal
            }
        } catch (Exception ignore) {}

        try {
            // Both timeframes are needed; if either fetch throws, the catch at the end skips
            // signal work for this pair until the next cycle.
            List<Candle> m15 = fetchCandles(pair, 900, 120);
            List<Candle> h1  = fetchCandles(pair, 3600, 120);
            // At least 60 bars each are required so the 50-period EMAs can be seeded.
            if (m15.size() < 60 || h1.size() < 60) return;

            // This close is the price used for the signal, entry and the TP/SL checks below; the
            // live price from step 0 is not used past the alarm and journal checks.
            double price = m15.get(m15.size() - 1).c;   // close candle M15 terakhir
            double[] e20 = ema(closes(m15), 20);
            double[] e50m15 = ema(closes(m15), 50);
            double[] e50h1 = ema(closes(h1), 50);
            double[] e50h4 = ema(closes(aggregateH4(h1)), 50);
            double atr = atr(m15, 14);
            double adx = adx(m15, 14);
            double e20Last = e20[e20.length - 1];
            double e50Last = e50m15[e50m15.length - 1];
            // Bullish needs price strictly above both the H1 and H4 EMA50.
            boolean bull = price > e50h1[e50h1.length - 1] && price > e50h4[e50h4.length - 1];
            // Bearish uses <= on both, so it never overlaps bullish; price above one EMA and below
            // the other is neither and shows as "Campur".
            boolean bear = price <= e50h1[e50h1.length - 1] && price <= e50h4[e50h4.length - 1];
            // The band between EMA20 and EMA50 on M15 is the pullback zone, whichever EMA is
            // higher.
            double obLo = Math.min(e20Last, e50Last), obHi = Math.max(e20Last, e50Last);
            // The zone is widened by a quarter ATR each side; e.g. EMA20 2010, EMA50 2000, ATR 8
            // gives 1998 to 2012.
            boolean pb = price >= (obLo - 0.25 * atr) && price <= (obHi + 0.25 * atr);

            String sig = null;
            // A signal needs all three: ADX at least 20, price inside the pullback zone and a
            // clear H1/H4 bias.
            if (adx >= 20 && pb && bull) sig = "INTRADAY BUY";
            else if (adx >= 20 && pb && bear) sig = "INTRADAY SELL";

            // Simpan reading terakhir untuk widget (dipakai terus walau tanpa sinyal)
            SharedPreferences w = ctx.getSharedPreferences("gs_widget", Context.MODE_PRIVATE);
            // The reading is saved before the signal decision so the widget updates even when
            // there is no signal.
            w.edit().putString(pair + "_price", fmt(price))
                    .putString(pair + "_bias", bull ? "Bullish" : (bear ? "Bearish" : "Campur"))
                    .putString(pair + "_signal", sig != null ? sig : "TUNGGU")
                    .putLong(pair + "_time", System.currentTimeMillis())
                    .apply();

            // With no signal the cycle still checks the stored active levels, alarms and journal,
            // now against the M15 close.
            if (sig == null) {
                // tanpa sinyal baru: tetap pantau TP/SL level yang masih aktif
                checkTpSl(ctx, pair, price);
                checkPriceAlarms(ctx, pair, price);
                checkJournal(ctx, pair, price);
                return;
            }

            // ── Rencana entry/SL/TP (swing ±0.5 ATR, jarak SL dibatasi 1–3×ATR) ──
            boolean isBuy = sig.contains("BUY");
            // The swing reference is the lowest low (buy) or highest high (sell) of the last 20
            // M15 bars.
            double swingRef = isBuy ? low(m15, 20) : high(m15, 20);
            // Raw stop distance is from price to the swing level pushed half an ATR further out;
            // e.g. buy at 2000, swing low 1996, ATR 8 gives |2000 − 1992| = 8.
            double slRaw = Math.abs(price - (isBuy ? swingRef - 0.5 * atr : swingRef + 0.5 * atr));
            double slMin = 1.0 * atr, slMax = 3.0 * atr;
            // Clamps the distance to [1, 3] × ATR; with ATR 8 a raw 3 becomes 8 and a raw 40
            // becomes 24.
            double slDist = Math.max(slMin, Math.min(slMax, slRaw));
            if (slDist < slMin) slDist = 1.5 * atr;
            // All levels are multiples of the one stop distance; buy at 2000 with distance 10
            // gives SL 1990, TP1 2010, TP2 2020, TP3 2030.
            double sl  = isBuy ? price - slDist : price + slDist;
            double tp1 = isBuy ? price + slDist : price - slDist;     // TP1 = 1R
            double tp2 = isBuy ? price + 2 * slDist : price - 2 * slDist;
            double tp3 = isBuy ? price + 3 * slDist : price - 3 * slDist;

            // Anti-duplikat: sinyal sama di harga sama tidak dikirim ulang
            String sigKey = pair + "|" + sig + "|" + Math.round(price * 100) / 100.0;
            // A repeat still runs the level, alarm and journal checks, like the no-signal path,
            // but does not overwrite the stored active levels.
            if (NotificationHelper.alreadyNotified(ctx, sigKey)) {
                checkTpSl(ctx, pair, price);
                checkPriceAlarms(ctx, pair, price);
                checkJournal(ctx, pair, price);
                return;
            }

            // ── Notifikasi sinyal entry ──
            long[] vib = NotificationHelper.patternFor(sig);
            String chId = isBuy ? "gs_signal_buy" : "gs_signal_sell";
            // The slot is derived from the pair name, so a newer signal on the same pair replaces
            // the older notification.
            int notifId = 1000 + pair.hashCode() % 100;
            String title = "Sinyal " + sig + " " + pairLabel(pair);
            String body = "Entry " + fmt(price) + " • SL " + fmt(sl) +
                          " • TP1 " + fmt(tp1) + " • TP2 " + fmt(tp2) + " • TP3 " + fmt(tp3) +
                          " • RR 1:3 • ADX " + Math.round(adx) + " • Bias H1 " + (bull ? "Bullish" : "Bearish") +
                          ". Cek chart sebelum entry.";
            // The notification is marked as sent only after it is posted.
            NotificationHelper.notifyPattern(ctx, chId, notifId, title, body, vib);
            NotificationHelper.markNotified(ctx, sigKey);

            // Catat level aktif untuk alarm TP/SL
            SharedPreferences bg = ctx.getSharedPreferences("gs_bg_v15", Context.MODE_PRIVATE);
            // This overwrites any previous active levels for the pair; checkTpSl keys its hit
            // flags by signal and entry, so the new levels get fresh TP/SL alerts.
            bg.edit().putString("active_" + pair, new JSONObject()
                    .put("signal", sig).put("entry", price).put("sl", sl)
                    .put("tp1", tp1).put("tp2", tp2).put("tp3", tp3).toString()).apply();

        } catch (Exception ignore) {
            // gagal tarik data pada siklus ini → coba lagi siklus berikutnya, tanpa crash
        }
    }

    /**
     * Ambil harga live untuk pemantauan alarm harga.
     * Prioritas: Exness live tick → fallback ke LiveDataFetcher.
     * Return -1 kalau semua gagal (siklus ini dilewati).
     */
    private double fetchLivePriceForAlarm(Context ctx, String pair) {
        // 1) Exness live tick (kalau kunci tersimpan)
        try {
            // Without stored credentials the first source is skipped and the fallback is used.
            JSONObject k = ExnessKeyStore.load(ctx);
            if (k != null) {
                // The tick stream is started each call before reading the tick for the pair.
                ExnessApiConnector.startTickStream(
                    ExnessApiConnector.effectiveAccessPoint(k),
                    k.optString("accountId"),
                    k.optString("key"), k.optString("secret"));
                String j = ExnessApiConnector.fetchExnessTick(pairLabel(pair));
                // An "ERR:" answer falls through to the fallback; "OK:" carries the tick's JSON.
                if (j.startsWith("OK:")) return new JSONObject(j.substring(3)).getDouble("price");
            }
        } catch (Exception ignore) {}
        // 2) Fallback: harga live via LiveDataFetcher
        try {
            // The fallback uses the same convention: a JSON object with "price", or with "error"
            // on failure.
            JSONObject o = new JSONObject(LiveDataFetcher.fetchTickerJson(pair));
            if (!o.has("error")) return o.getDouble("price");
        } catch (Exception ignore) {}
        // Negative sentinel; checkPair treats any value not above zero as no price.
        return -1;
    }

    /**
     * Pantau alarm harga (price_alarms_json di prefs gs_bg_v15).
     * Cek apakah harga live menyentuh target → fire notifikasi harga, tandai alarm "fired".
     */
    private void checkPriceAlarms(Context ctx, String pair, double price) {
        try {
            SharedPreferences bg = ctx.getSharedPreferences("gs_bg_v15", Context.MODE_PRIVATE);
            // Alarms are a JSON array of objects with pair, target, direction and fired; a missing
            // list is an empty array.
            JSONArray alarms = new JSONArray(bg.getString("price_alarms_json", "[]"));
            boolean changed = false;
            for (int i = 0; i < alarms.length(); i++) {
                JSONObject a = alarms.getJSONObject(i);
                // Fired alarms are skipped, so each alarm notifies once.
                if (a.optBoolean("fired", false)) continue;  // sudah pernah dipicu
                if (!pair.equals(a.optString("pair", ""))) continue;
                double target = a.optDouble("target", 0);
                String dir = a.optString("direction", "above");
                // Any direction other than "above" is treated as below; e.g. direction "below",
                // target 1950 fires when price ≤ 1950.
                boolean hit = "above".equals(dir) ? price >= target : price <= target;
                if (hit) {
                    a.put("fired", true);
                    changed = true;
                    // Id 4000 + array index gives each alarm its own slot.
                    NotificationHelper.notify(ctx, "gs_tpsl", 4000 + i,
                        "Alarm harga: " + pairLabel(pair) + " menyentuh " + fmt(target),
                        "Harga " + pairLabel(pair) + " sekarang " + fmt(price) +
                        " (" + ("above".equals(dir) ? "≥ " : "≤ ") + fmt(target) + ").");
                }
            }
            // The array is written back only if some alarm fired, saving the new fired flags.
            if (changed) bg.edit().putString("price_alarms_json", alarms.toString()).apply();
        } catch (Exception ignore) {}
    }

    /**
     * Pantau trade dari mirror jurnal (journal_mirror_json) terhadap harga → catat
     * event BE/SL/TP/force-flat ke journal_events_json dengan harga saat itu, plus
     * notifikasi sekali per level. Force-flat: XAU pukul 22:30 WIB; BTC/ETH pada cek terakhir
     * sebelum 24:00 WIB (mulai 23:45, satu interval cek).
     */
    private void checkJournal(Context ctx, String pair, double price) {
        // A missing or negative price would wrongly trigger sell stops and buy targets, so the
        // check is skipped.
        if (price <= 0) return;
        try {
            SharedPreferences bg = ctx.getSharedPreferences("gs_bg_v15", Context.MODE_PRIVATE);
            String mj = bg.getString("journal_mirror_json", null);
            if (mj == null) return;
            // The mirror is an object with a "trades" array; without it nothing is checked.
            JSONArray trades = new JSONObject(mj).optJSONArray("trades");
            if (trades == null) return;
            // Events already logged are loaded first so the has-event checks below add each level
            // only once per trade.
            JSONArray events = new JSONArray(bg.getString("journal_events_json", "[]"));
            boolean changed = false;
            // Menit WIB sekarang, untuk batas force-flat
            java.util.Calendar nw = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("Asia/Jakarta"));
            // Minutes since midnight in WIB, compared with the force-flat limits below.
            int nowMins = nw.get(java.util.Calendar.HOUR_OF_DAY) * 60 + nw.get(java.util.Calendar.MINUTE);

            for (int i = 0; i < trades.length(); i++) {
                JSONObject t = trades.getJSONObject(i);
                if (!pair.equals(t.optString("pair", ""))) continue;
                String id = t.optString("id", "");
                if (id.isEmpty()) continue;
                boolean isSell = t.optString("signal", "").contains("SELL");
                double entry = t.optDouble("entry", 0), sl = t.optDouble("sl", 0);
                double tp1 = t.optDouble("tp1", 0), tp2 = t.optDouble("tp2", 0), tp3 = t.optDouble("tp3", 0);
                // Trades with no entry or SL cannot yield a risk unit and are skipped.
                if (entry <= 0 || sl <= 0) continue;
                // Risk (1R) is the entry-to-SL distance; entry 2000, SL 1990 gives 10.
                double risk = Math.abs(entry - sl); if (risk <= 0) continue;
                //  - gunakan effSl (trailing aktif) → trade yang SL-nya di-trail tidak
                //    lagi ditutup pada level SL asli yang sudah ketinggalan.
                //  - flag beDone: BE sudah dilakukan, tidak dicatat ulang.
                double effSl = t.has("effSl") && !t.isNull("effSl") ? t.optDouble("effSl", sl) : sl;
                boolean beAlreadyDone = t.optBoolean("beDone", false);
                // tpsHit: TP yang sudah pernah tersentuh — jika sudah dicatat, tidak
                // di-spam lagi ke log event meski harga masih di atas level TP.
                Set<String> tpsHit = new HashSet<>();
                JSONArray tpHitArr = t.optJSONArray("tpsHit");
                if (tpHitArr != null) for (int ti = 0; ti < tpHitArr.length(); ti++) tpsHit.add(tpHitArr.optString(ti));
                // The sign makes progress positive in the profitable direction for both buys and
                // sells.
                double d = isSell ? -1.0 : 1.0;
                // The mask clears the sign bit before the modulo, so the slot is always between 0
                // and 99.
                int tid = (id.hashCode() & 0x7fffffff) % 100;

                // Force-flat setelah sesi berakhir (menit WIB); BTC/ETH sejak satu interval cek
                // sebelum 24:00, supaya cek tiap 15 menit jatuh di jendela itu.
                boolean sessionOver = nowMins >= (!"BTC".equals(pair) && !"ETH".equals(pair)
                        ? 1350 : 1440 - (int) (INTERVAL_MS / 60000L));
                // Force-flat is logged once per trade; after it is logged, later runs past the
                // limit fall through to the usual checks.
                if (sessionOver && !hasJournalEvent(events, id, "FF")) {
                    JSONObject ev = new JSONObject().put("id", id).put("level", "FF")
                        .put("price", price).put("at", isoNow());
                    events.put(ev);
                    // The notification flag is kept apart from the event log, so a notification is
                    // not repeated even if the event list is replaced.
                    if (!NotificationHelper.alreadyHit(ctx, "journal|" + id, "FF")) {
                        NotificationHelper.notify(ctx, "gs_tpsl", 6100 + tid,
                            "Jurnal: force-flat " + pairLabel(pair),
                            "Trade " + t.optString("signal","") + " " + pairLabel(pair) +
                            " ditutup paksa (sesi berakhir). Buka aplikasi untuk melihat R.");
                        NotificationHelper.markHit(ctx, "journal|" + id, "FF");
                    }
                    changed = true;
                    // A trade flattened this run skips the SL and TP checks.
                    continue;
                }

                // SL check: pindah ke BE saat +0.5R (kalau belum beDone), selain itu pakai effSl
                double effectiveSl = effSl;
                // Progress in R: buy entry 2000, risk 10, price 2005 gives 0.5 and the stop moves
                // to entry; sell entry 2000, price 1995 gives (−1)(−5)/10 = 0.5 as well.
                if (!beAlreadyDone && d * (price - entry) / risk >= 0.5) {
                    // Harga sudah +0.5R → SL dipindah ke BE, dan event BE dicatat sekali
                    effectiveSl = entry;
                    if (!hasJournalEvent(events, id, "BE")) {
                        events.put(new JSONObject().put("id", id).put("level", "BE")
                            .put("price", entry).put("at", isoNow()));
                        changed = true;
                    }
                }
                // The stop is hit when price crosses it against the trade, using the BE level if
                // it was just moved.
                boolean slHit = isSell ? price >= effectiveSl : price <= effectiveSl;
                if (slHit) {
                    if (!hasJournalEvent(events, id, "SL")) {
                        events.put(new JSONObject().put("id", id).put("level", "SL")
                            .put("price", price).put("at", isoNow()));
                        changed = true;
                    }
                    // The SL notification is guarded by its own flag, separate from the logged
                    // event.
                    if (!NotificationHelper.alreadyHit(ctx, "journal|" + id, "SL")) {
                        NotificationHelper.notify(ctx, "gs_tpsl", 6200 + tid,
                            "Jurnal: SL kena — " + pairLabel(pair),
                            "Trade " + t.optString("signal","") + " " + pairLabel(pair) +
                            " menyentuh SL (" + fmt(effectiveSl) + "). Buka aplikasi — trade dicatat otomatis.");
                        NotificationHelper.markHit(ctx, "journal|" + id, "SL");
                    }
                    // After an SL, TP levels are not checked for this trade.
                    continue;
                }

                // Partial TP1/TP2/TP3
                double[] tpv = {tp1, tp2, tp3};
                // These R figures are fixed per level and only appear in the message text; they
                // are not computed from the price.
                double[] rv  = {0.4, 0.6, 0.9};
                String[] names = {"TP1", "TP2", "TP3"};
                // Levels are checked in order and each hit is logged once; several TPs can be
                // logged in one run if price has passed them all.
                for (int k = 0; k < 3; k++) {
                    if (tpsHit.contains(names[k])) continue; // sudah pernah kena — jangan spam
                    if (tpv[k] <= 0) continue;
                    boolean hit = isSell ? price <= tpv[k] : price >= tpv[k];
                    if (!hit) continue;
                    if (!hasJournalEvent(events, id, names[k])) {
                        events.put(new JSONObject().put("id", id).put("level", names[k])
                            .put("price", price).put("at", isoNow()));
                        changed = true;
                    }
                    if (!NotificationHelper.alreadyHit(ctx, "journal|" + id, names[k])) {
                        NotificationHelper.notify(ctx, "gs_tpsl", 6300 + k * 10 + tid % 10,
                            "Jurnal: " + names[k] + " kena — " + pairLabel(pair),
                            "Trade " + t.optString("signal","") + " " + pairLabel(pair) +
                            " menyentuh " + names[k] + " (" + fmt(tpv[k]) + ", +" + String.format(java.util.Locale.US, "%.2f", rv[k]) +
                            "R). Buka aplikasi — trade dicatat otomatis.");
                        NotificationHelper.markHit(ctx, "journal|" + id, names[k]);
                    }
                    // This updates only the local set for the current run; it is not written back
                    // to the trade.
                    tpsHit.add(names[k]); // tandai agar TP yang sama tidak di-prompt ulang
                }
            }
            // Events are saved only if something new was logged.
            if (changed) bg.edit().putString("journal_events_json", events.toString()).apply();
        } catch (Exception ignore) {}
    }

    /**
     * Linear scan for a matching id and level; any parse error is treated as not found.
     */
    private boolean hasJournalEvent(JSONArray events, String id, String level) {
        try {
            for (int i = 0; i < events.length(); i++) {
                JSONObject e = events.getJSONObject(i);
                if (id.equals(e.optString("id", "")) && level.equals(e.optString("level", ""))) return true;
            }
        } catch (Exception ignore) {}
        return false;
    }

    /**
     * UTC time with milliseconds and a literal Z; an empty string is returned if formatting fails.
     */
    private String isoNow() {
        try {
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US);
            f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            return f.format(new java.util.Date());
        } catch (Exception e) { return ""; }
    }

    /** Bandingkan harga live vs level TP/SL aktif → notifikasi sekali per level. */
    private void checkTpSl(Context ctx, String pair, double price) {
        try {
            SharedPreferences bg = ctx.getSharedPreferences("gs_bg_v15", Context.MODE_PRIVATE);
            // Without stored active levels for the pair there is nothing to watch.
            String json = bg.getString("active_" + pair, null);
            if (json == null) return;
            JSONObject a = new JSONObject(json);
            boolean isBuy = a.getString("signal").contains("BUY");
            // The prefix ties hit flags to one signal and entry, so a new signal with another
            // entry starts with none of its levels marked.
            String prefix = pair + "|" + a.getString("signal") + "|" + a.getDouble("entry");
            String[] names = { "TP1", "TP2", "TP3", "SL" };
            double[] levels = { a.getDouble("tp1"), a.getDouble("tp2"), a.getDouble("tp3"), a.getDouble("sl") };
            for (int i = 0; i < 4; i++) {
                // For a buy, TPs hit at or above and SL at or below; for a sell the comparisons
                // flip. E.g. buy TP1 2010 hits at 2010.00.
                boolean hit = isBuy ? (i < 3 ? price >= levels[i] : price <= levels[i])
                                    : (i < 3 ? price <= levels[i] : price >= levels[i]);
                // Each level notifies once per prefix, but price can hit TP and SL levels across
                // different runs and each gets its own alert.
                if (hit && !NotificationHelper.alreadyHit(ctx, prefix, names[i])) {
                    NotificationHelper.notify(ctx, "gs_tpsl", 3000 + i,
                        names[i] + " kena — " + pairLabel(pair),
                        "Harga " + fmt(price) + " menyentuh " + names[i] + " (" + fmt(levels[i]) +
                        ") dari sinyal " + a.getString("signal") + ".");
                    NotificationHelper.markHit(ctx, prefix, names[i]);
                }
            }
        } catch (Exception ignore) {}
    }

    // ════════════════════════════════════════════════════════════════
    //  Ambil candle — LiveDataFetcher dulu, fallback Yahoo (XAU) /
    //  Coinbase (BTC/ETH)
    // ════════════════════════════════════════════════════════════════
    static class Candle { double o, h, l, c, v; long t; }

    /**
     * The shared data source is tried first; any error, a price-only reply or fewer than 60 bars
     * sends control to the per-pair fallback.
     */
    private List<Candle> fetchCandles(String pair, int granularity, int limit) throws Exception {
        try {
            String json = LiveDataFetcher.fetchCandlesJson(pair);
            JSONObject root = new JSONObject(json);
            if (root.optBoolean("priceOnly", false)) throw new Exception("hanya harga spot tersedia");
            if (root.has("error")) throw new Exception(root.optString("error"));
            // Pilih array candle berdasarkan granularity yang diminta:
            // 900 (M15) → key "m15"; 3600 (H1) → key "h1".
            JSONArray cs = root.optJSONArray(granularity == 900 ? "m15" : "h1");
            if (cs == null || cs.length() < 60) throw new Exception("candle native kurang");
            List<Candle> out = new ArrayList<>();
            for (int i = 0; i < cs.length(); i++) {
                JSONObject c = cs.getJSONObject(i);
                Candle b = new Candle();
                b.t = c.getLong("t"); b.o = c.getDouble("o"); b.h = c.getDouble("h");
                b.l = c.getDouble("l"); b.c = c.getDouble("c");
                b.v = c.optDouble("v", 0);
                out.add(b);
            }
            return out;
        } catch (Exception e) { /* fallback di bawah */ }

        // Fallback errors are not caught here, so they reach checkPair, which skips the cycle.
        if ("XAU".equals(pair)) {
            // Fallback XAU: Yahoo gold futures GC=F, range 5d.
            String json = httpGet("https://query1.finance.yahoo.com/v8/finance/chart/GC=F"
                + "?range=5d&interval=" + (granularity == 900 ? "15m" : "60m"));
            JSONObject result = new JSONObject(json).getJSONObject("chart")
                    .getJSONArray("result").getJSONObject(0);
            JSONArray ts = result.getJSONArray("timestamp");
            JSONObject quote = result.getJSONObject("indicators").getJSONArray("quote").getJSONObject(0);
            JSONArray cl = quote.getJSONArray("close");
            JSONArray op = quote.getJSONArray("open");
            JSONArray hi = quote.getJSONArray("high");
            JSONArray lo = quote.getJSONArray("low");
            List<Candle> out = new ArrayList<>();
            for (int i = 0; i < ts.length(); i++) {
                // Bars with a null close are dropped, so the list can be shorter than the
                // timestamp array.
                if (cl.isNull(i)) continue;
                Candle c = new Candle();
                c.t = ts.getLong(i); c.o = op.getDouble(i); c.h = hi.getDouble(i);
                c.l = lo.getDouble(i); c.c = cl.getDouble(i);
                out.add(c);
            }
            return out;
        } else { // BTC / ETH — Coinbase public candles
            String product = "BTC".equals(pair) ? "BTC-USD" : "ETH-USD";
            String json = httpGet("https://api.exchange.coinbase.com/products/" + product
                + "/candles?granularity=" + granularity);
            // respons: [ [time, low, high, open, close, volume], ... ] terbaru pertama
            JSONArray arr = new JSONArray(json);
            List<Candle> out = new ArrayList<>();
            // The response is newest first, so it is read backwards to build an oldest-first list
            // like the other sources.
            for (int i = arr.length() - 1; i >= 0; i--) {
                JSONArray c = arr.getJSONArray(i);
                Candle b = new Candle();
                // Field order here is time, low, high, open, close.
                b.t = c.getLong(0); b.l = c.getDouble(1); b.h = c.getDouble(2);
                b.o = c.getDouble(3); b.c = c.getDouble(4);
                out.add(b);
            }
            return out;
        }
    }

    /**
     * Plain GET with 15-second connect and read timeouts; a non-success status throws from
     * getInputStream.
     */
    private String httpGet(String urlStr) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setRequestProperty("User-Agent", "SellaNor-v12/1.5");
        conn.setConnectTimeout(15000); conn.setReadTimeout(15000);
        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        StringBuilder sb = new StringBuilder(); String line;
        while ((line = br.readLine()) != null) sb.append(line);
        br.close();
        return sb.toString();
    }

    // ════════════════════════════════════════════════════════════════
    //  Indikator
    // ════════════════════════════════════════════════════════════════
    static double[] closes(List<Candle> c) { double[] v = new double[c.size()];
        for (int i = 0; i < c.size(); i++) v[i] = c.get(i).c; return v; }
    /**
     * Extremes over the last n bars, or the whole list if shorter; an empty list returns the
     * sentinel start value.
     */
    static double low(List<Candle> c, int n)  { double m = Double.MAX_VALUE; for (int i = Math.max(0, c.size()-n); i < c.size(); i++) m = Math.min(m, c.get(i).l); return m; }
    static double high(List<Candle> c, int n) { double m = -Double.MAX_VALUE; for (int i = Math.max(0, c.size()-n); i < c.size(); i++) m = Math.max(m, c.get(i).h); return m; }

    /**
     * EMA seeded with the simple mean of the first per values (all of them when the series is
     * shorter, as H4 from 120 H1 bars is) at that index; entries before it stay 0. The caller
     * reads only the last value.
     */
    static double[] ema(double[] s, int per) {
        // Smoothing factor 2 / (per + 1), e.g. 20 gives 2/21 ≈ 0.0952.
        double[] o = new double[s.length]; double k = 2.0/(per+1), prev=0; int n = Math.min(per, s.length);
        for (int i=0;i<n;i++) prev+=s[i]; prev/=n; o[n-1]=prev;
        for (int i=n;i<s.length;i++){ prev=s[i]*k+prev*(1-k); o[i]=prev; }
        return o;
    }
    /**
     * Plain mean of true range over the last per bars; with 120 bars and per 14, bars 106 to 119
     * are used.
     */
    static double atr(List<Candle> c, int per) {
        double sum=0; int n=0;
        // The loop starts at index 1 or later because true range needs the previous close.
        for (int i=Math.max(1,c.size()-per); i<c.size(); i++){
            double tr=Math.max(c.get(i).h-c.get(i).l,
                Math.max(Math.abs(c.get(i).h-c.get(i-1).c), Math.abs(c.get(i).l-c.get(i-1).c)));
            sum+=tr; n++;
        } return n==0?0:sum/n;
    }
    /**
     * Averages, over the last per bars, a per-bar value |+DM − −DM| / TR × 100 with no smoothing
     * between bars.
     */
    static double adx(List<Candle> c, int per) {
        double sdx=0; int n=0;
        for (int i=Math.max(1,c.size()-per); i<c.size(); i++){
            double upM=c.get(i).h-c.get(i-1).h, dnM=c.get(i-1).l-c.get(i).l;
            // Only the larger of the up and down moves counts, and only when positive; e.g. up 3,
            // down 1 gives +DM 3 and −DM 0.
            double plus=(upM>dnM&&upM>0)?upM:0, minus=(dnM>upM&&dnM>0)?dnM:0;
            double tr=Math.max(c.get(i).h-c.get(i).l,
                Math.max(Math.abs(c.get(i).h-c.get(i-1).c), Math.abs(c.get(i).l-c.get(i-1).c)));
            // Bars with zero true range are left out of both the sum and the count.
            if(tr>0){ sdx+=Math.abs(plus-minus)/tr*100; n++; }
        } return n==0?0:sdx/n;
    }
    /**
     * Groups are fixed fours counted from the list start, not from clock boundaries; leftover bars
     * at the end are dropped, so 121 bars give 30 H4 bars.
     */
    static List<Candle> aggregateH4(List<Candle> h1) {
        // agregasi tiap 4 candle H1 → 1 candle H4
        List<Candle> out = new ArrayList<>();
        for (int i = 0; i + 3 < h1.size(); i += 4) {
            Candle a = new Candle();
            a.t = h1.get(i).t; a.o = h1.get(i).o; a.c = h1.get(i+3).c;
            // Each H4 bar takes the first open, last close and the extreme high and low of its
            // four H1 bars.
            a.h = Math.max(Math.max(h1.get(i).h, h1.get(i+1).h), Math.max(h1.get(i+2).h, h1.get(i+3).h));
            a.l = Math.min(Math.min(h1.get(i).l, h1.get(i+1).l), Math.min(h1.get(i+2).l, h1.get(i+3).l));
            out.add(a);
        }
        return out;
    }

    /**
     * Any code other than XAU or BTC maps to ETHUSD.
     */
    static String pairLabel(String p) { return "XAU".equals(p) ? "XAUUSD" : ("BTC".equals(p) ? "BTCUSD" : "ETHUSD"); }
    /**
     * Two decimals with US locale, so the decimal point is always a dot whatever the device
     * locale.
     */
    static String fmt(double v) { return String.format(java.util.Locale.US, "%.2f", v); }
}
