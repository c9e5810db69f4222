/*
 * Draws the home-screen signal widget from the gs_widget preferences. refresh broadcasts an update
 * for every placed instance of this provider, and onUpdate fills each one with the stored XAU
 * price, bias, signal and last-check time and makes a tap open MainActivity.
 */
package app.sellanor.v12;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class WidgetProvider extends AppWidgetProvider {

    public static void refresh(Context ctx) {
        Intent i = new Intent(ctx, WidgetProvider.class);
        i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // The ids may be empty when no widget is placed, and the broadcast is sent anyway.
        int[] ids = AppWidgetManager.getInstance(ctx)
                .getAppWidgetIds(new ComponentName(ctx, WidgetProvider.class));
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        ctx.sendBroadcast(i);
    }

    @Override
    public void onUpdate(Context ctx, AppWidgetManager m, int[] ids) {
        SharedPreferences sp = ctx.getSharedPreferences("gs_widget", Context.MODE_PRIVATE);
        for (int id : ids) {
            RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_signal);
            // Every widget instance shows the same stored values; missing keys fall back to a dash
            // or TUNGGU.
            String price   = sp.getString("XAU_price", "—");
            String bias    = sp.getString("XAU_bias", "—");
            String signal  = sp.getString("XAU_signal", "TUNGGU");
            long   updated = sp.getLong("XAU_time", 0L);
            // XAU_time holds epoch milliseconds, and 0 means it was never written; other values
            // are formatted as HH:mm in Jakarta time, to match the WIB label.
            SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.forLanguageTag("id-ID"));
            hm.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta"));
            String timeStr = (updated == 0) ? "Belum dicek"
                    : hm.format(new Date(updated)) + " WIB";

            v.setTextViewText(R.id.widget_price,  "XAUUSD  " + price);
            v.setTextViewText(R.id.widget_bias,   "Bias: " + bias);
            v.setTextViewText(R.id.widget_signal, "Sinyal: " + signal);
            v.setTextViewText(R.id.widget_time,   "Update: " + timeStr + " • @sample.handle");

            Intent launch = new Intent(ctx, MainActivity.class);
            // Request code 0 and an identical intent are used for every widget, so all instances
            // share one PendingIntent.
            PendingIntent pi = PendingIntent.getActivity(ctx, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            v.setOnClickPendingIntent(R.id.widget_root, pi);

            m.updateAppWidget(id, v);
        }
    }
}
