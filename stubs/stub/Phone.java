/*
 * Stand-in for the phone's part that Robolectric leaves out: it runs the services that the app
 * asked to start, waits for SignalCheckService's worker, fires the app's scheduled alarms by
 * sending their PendingIntents, and hands each widget update only to the provider that the intent
 * names (Robolectric 4.18.1 hands an explicit APPWIDGET_UPDATE to every matching receiver). Its
 * URL stack is OkHttp's, as Android's HttpURLConnection is; the JVM's own refuses PATCH.
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

public class Phone {

    /** Serves http and https URLs through OkHttp, as the phone's platform does; once per JVM. */
    @SuppressWarnings("deprecation")
    public static synchronized void useAndroidHttpStack() {
        try {
            URL.setURLStreamHandlerFactory(new okhttp3.OkUrlFactory(new okhttp3.OkHttpClient()));
        } catch (Error alreadySet) { }
    }

    /** Runs every service start the app asked for, in order, until none is left. */
    @SuppressWarnings("unchecked")
    public static List<Service> runStartedServices(Application app) throws Exception {
        List<Service> ran = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
            ServiceController<? extends Service> sc = Robolectric.buildService(cls, i).create().startCommand(0, 1);
            if (cls.getName().endsWith("SignalCheckService")) {
                long end = System.currentTimeMillis() + 120_000;
                while (!shadowOf(sc.get()).isStoppedBySelf() && System.currentTimeMillis() < end) Thread.sleep(20);
            }
            deliverWidgetUpdates(app);
            ran.add(sc.get());
        }
        return ran;
    }

    /** Fires the scheduled alarm of the given type by sending its PendingIntent, as the alarm clock does. */
    public static void fireAlarm(Application app, int type) throws Exception {
        ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms()) {
            if (a.type == type) {
                a.operation.send();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new IllegalStateException("no alarm of type " + type);
    }

    /** Hands each widget update sent so far to the one provider that its intent names. */
    public static void deliverWidgetUpdates(Application app) throws Exception {
        ShadowLooper.idleMainLooper();
        List<Intent> sent = new ArrayList<>(shadowOf(app).getBroadcastIntents());
        shadowOf(app).clearBroadcastIntents();
        for (Intent i : sent) {
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction()) && i.getComponent() != null) {
                BroadcastReceiver r = (BroadcastReceiver) Class.forName(i.getComponent().getClassName())
                        .getDeclaredConstructor().newInstance();
                r.onReceive(app, i);
            }
        }
    }
}
