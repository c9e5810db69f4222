/*
 * Creates notification channels, chooses vibration patterns per kind of alert, posts
 * notifications, and records in SharedPreferences which signals and level hits were already
 * announced to avoid repeats. Callers check alreadyNotified or alreadyHit, post via notify or
 * notifyPattern, then mark the key. notifyPattern creates the channels on every call before
 * building a BigText notification that opens MainActivity.
 */
package app.sellanor.v12;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.provider.Settings;

/** Notifikasi HP: channel sinyal, TP/SL, news + anti-spam (kirim sekali per sinyal). */
public class NotificationHelper {

    public static final String CH_SIGNAL = "gs_signal";
    public static final String CH_TPSL = "gs_tpsl";
    public static final String CH_NEWS = "gs_news";
    /** Channel SINYAL dengan POLA GETAR beda per arah (Android 8+ pakai pola per-channel). */
    public static final String CH_BUY = "gs_signal_buy";
    public static final String CH_SELL = "gs_signal_sell";
    /**
     * One preferences file holds both the notified signal keys and every hit flag.
     */
    private static final String PREFS = "gs_bg_v15";

    /** Pola getar (ms: jeda, getar, jeda, getar…) — beda BUY vs SELL supaya bisa
     *  DIBEDAKAN LEWAT SENTUHAN tanpa harus lihat layar. Dipakai juga untuk
     *  membuat channel per-arah. */
    public static long[] patternFor(String id) {
        // Values alternate delay and vibration in milliseconds; the first substring match wins in
        // the order BUY, SELL, NEWS, TP, SL, so "SELL_TP1" gets the SELL pattern. Channel ids such
        // as "gs_signal_buy" match once uppercased.
        if (id == null) return new long[]{0, 200, 100, 200};
        String u = id.toUpperCase();
        if (u.contains("BUY")) return new long[]{0, 200, 80, 200};          // 2 getar PENDEK
        if (u.contains("SELL")) return new long[]{0, 300, 80, 300};         // 2 getar PANJANG
        if (u.contains("NEWS")) return new long[]{0, 150, 100, 150, 100, 150};  // 3 getar cepat
        if (u.contains("TP")) return new long[]{0, 120, 60, 120, 60, 120};      // 3 pendek
        if (u.contains("SL")) return new long[]{0, 400};                 // 1 panjang
        return new long[]{0, 200, 100, 200};
    }

    /**
     * Android keeps the original sound and vibration settings of a channel that already exists, so
     * pattern changes here reach only newly created channels.
     */
    public static void createChannels(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        nm.createNotificationChannel(channel(CH_SIGNAL, "Sinyal Gold Sniper", NotificationManager.IMPORTANCE_HIGH));
        nm.createNotificationChannel(channel(CH_TPSL, "TP / SL Kena", NotificationManager.IMPORTANCE_HIGH));
        nm.createNotificationChannel(channel(CH_NEWS, "Peringatan News", NotificationManager.IMPORTANCE_DEFAULT));
        // Channel sinyal per-arah dengan getar BEDA.
        nm.createNotificationChannel(channel(CH_BUY, "Sinyal BUY (getar pendek)", NotificationManager.IMPORTANCE_HIGH, patternFor("BUY")));
        nm.createNotificationChannel(channel(CH_SELL, "Sinyal SELL (getar panjang)", NotificationManager.IMPORTANCE_HIGH, patternFor("SELL")));
    }

    /**
     * The default pattern matches patternFor's fallback.
     */
    private static NotificationChannel channel(String id, String name, int importance) {
        return channel(id, name, importance, new long[]{0, 200, 100, 200});
    }

    private static NotificationChannel channel(String id, String name, int importance, long[] pattern) {
        NotificationChannel c = new NotificationChannel(id, name, importance);
        c.enableVibration(true);
        c.setVibrationPattern(pattern);
        c.setSound(Settings.System.DEFAULT_NOTIFICATION_URI,
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        return c;
    }

    // ── Anti-spam: 1 notifikasi per "kunci sinyal" ──
    public static boolean alreadyNotified(Context ctx, String key) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Each key gets its own flag, like the hit flags below, so signals of several pairs and
        // news keys do not unmark one another; a null key is never treated as notified.
        return key != null && p.getBoolean("sent_" + key, false);
    }

    public static void markNotified(Context ctx, String key) {
        if (key == null) return;
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean("sent_" + key, true).apply();
    }

    public static boolean alreadyHit(Context ctx, String key, String level) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Each key and level pair gets its own flag, e.g. "hit_X_TP1", so every level of a signal
        // is announced once.
        return p.getBoolean("hit_" + key + "_" + level, false);
    }

    public static void markHit(Context ctx, String key, String level) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean("hit_" + key + "_" + level, true).apply();
    }

    /** Kirim notifikasi (cetak ISI LENGKAP pesan, BigText, agar tidak terpotong). */
    public static void notify(Context ctx, String channelId, int id, String title, String body) {
        notifyPattern(ctx, channelId, id, title, body, null);
    }

    /** Kirim notifikasi, dengan pola getar opsional di builder. */
    public static void notifyPattern(Context ctx, String channelId, int id, String title, String body, long[] pattern) {
        // Creating the channels here ensures the chosen channel exists even if createChannels was
        // never called at startup.
        createChannels(ctx);
        Intent open = new Intent(ctx, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = new Notification.Builder(ctx, channelId)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setAutoCancel(true)
                .setContentIntent(pi);
        if (pattern != null) {
            try { b.setVibrate(pattern); } catch (Exception ignored) { }
        }
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again with the same id replaces the earlier notification instead of adding
        // another.
        if (nm != null) nm.notify(id, b.build());
    }
}
