/*
 * Home-screen widget showing the next upcoming macro event from a fixed built-in calendar, with
 * its time in Jakarta and a countdown. refresh() broadcasts an update for every placed instance,
 * which the system delivers to onUpdate; tapping the widget opens MainActivity.
 */
package app.sellanor.v12;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Widget HOME SCREEN: berita ekonomi MACRO (Empire State, Retail Sales, FOMC
 * Minutes, Nonfarm, dll.) sesuai kalender terdekat — BUKAN sinyal trading.
 */
public class NewsWidgetProvider extends AppWidgetProvider {

    /** Waktu event (epoch ms) di indeks 0; sejajar dengan NAMES. */
    private static final long[][] EVENTS = {
            {1794835800000L, 0L}, {1794922200000L, 0L}, {1795028400000L, 0L},
            {1796391000000L, 0L}, {1796909400000L, 0L}, {1796995800000L, 0L}, {1797447600000L, 0L}};

    /**
     * Must keep the same length and order as EVENTS, since both arrays are read with the same
     * index.
     */
    private static final String[] NAMES = {
            "Empire State AS", "Retail Sales AS", "FOMC Minutes", "Nonfarm Payrolls AS",
            "CPI AS", "PPI AS", "Keputusan Suku Bunga The Fed"};

    public static void refresh(Context ctx) {
        Intent i = new Intent(ctx, NewsWidgetProvider.class);
        i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Collects every placed instance of this widget so a single broadcast updates them all.
        int[] ids = AppWidgetManager.getInstance(ctx)
                .getAppWidgetIds(new ComponentName(ctx, NewsWidgetProvider.class));
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        ctx.sendBroadcast(i);
    }

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] appWidgetIds) {
        long now = System.currentTimeMillis();
        int idx = -1;
        // Takes the first entry later than now, which is the next event only while EVENTS is
        // sorted ascending by time.
        for (int k = 0; k < EVENTS.length; k++) {
            if (EVENTS[k][0] > now) { idx = k; break; }
        }
        for (int id : appWidgetIds) {
            RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_news);
            // idx stays -1 once every listed event has passed, showing the fallback text.
            if (idx < 0) {
                v.setTextViewText(R.id.widget_news_title, "📰 TRACAS SNIPER — Berita");
                v.setTextViewText(R.id.widget_news_time, "Tidak ada event besar berikutnya di kalender.");
                v.setTextViewText(R.id.widget_news_countdown, "Buka aplikasi untuk kalender lengkap • @akun.contoh");
            } else {
                long ms = EVENTS[idx][0] - now;
                // Truncating countdown: 5,400,000 ms gives 90 minutes, shown as "1 jam 30 menit";
                // under an hour the hour part is omitted, and under a minute shows "0 menit".
                long mnt = ms / 60000;
                long jam = mnt / 60;
                long m = mnt % 60;
                SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM HH:mm", new Locale("id", "ID"));
                // Formatted in the Jakarta time zone so the appended " WIB" label matches the
                // shown time.
                fmt.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta"));
                v.setTextViewText(R.id.widget_news_title, "📰 " + NAMES[idx]);
                v.setTextViewText(R.id.widget_news_time, fmt.format(new Date(EVENTS[idx][0])) + " WIB");
                v.setTextViewText(R.id.widget_news_countdown,
                        "Hitung mundur: " + (jam > 0 ? jam + " jam " : "") + m + " menit • @akun.contoh");
            }
            Intent open = new Intent(ctx, MainActivity.class);
            // All instances share request code 0, so they get the same PendingIntent, refreshed in
            // place.
            PendingIntent pi = PendingIntent.getActivity(ctx, 0, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            v.setOnClickPendingIntent(R.id.widget_news_root, pi);
            mgr.updateAppWidget(id, v);
        }
    }
}
