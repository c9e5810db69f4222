/*
 * The device run (README's start command, `mvn -q -Pdevice test`): does the phone's part around
 * the app and nothing more. It starts the stand-in server, saves the broker stand-in's credentials
 * as a user would in the app's settings, places both widgets, launches MainActivity, runs the
 * services that the app asked to start, fires the check alarm that the app scheduled, runs the
 * check, and prints the main screen's text, every posted notification and both widgets' texts.
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.sellanor.v12.ExnessApiConnector;
import app.sellanor.v12.ExnessKeyStore;
import app.sellanor.v12.MainActivity;
import app.sellanor.v12.NewsWidgetProvider;
import app.sellanor.v12.R;
import app.sellanor.v12.WidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceRun {

    static final String API_KEY = "STUBKEY-7f3a91c2d4", ACCOUNT = "51000701";

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubServer.start();
        Phone.useAndroidHttpStack();
        ExnessKeyStore.save(app, API_KEY, Broker.secretOf(API_KEY), ACCOUNT, "localhost");

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int signalWidget = widgets.createWidget(WidgetProvider.class, R.layout.widget_signal);
        int newsWidget = widgets.createWidget(NewsWidgetProvider.class, R.layout.widget_news);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String screen = ((TextView) shadowOf(main).getContentView()).getText().toString();
        Phone.runStartedServices(app);
        Phone.fireAlarm(app, AlarmManager.ELAPSED_REALTIME_WAKEUP);
        Phone.runStartedServices(app);
        for (int i = 0; i < 100 && !ExnessApiConnector.tickStatusJson().contains("\"connected\":true"); i++) Thread.sleep(100);

        StringBuilder out = new StringBuilder("\n== Layar utama ==\n").append(screen).append("\n\n== Notifikasi ==\n");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            out.append('[').append(n.getChannelId()).append("] ").append(n.extras.getString(Notification.EXTRA_TITLE))
                    .append(" — ").append(n.extras.getString(Notification.EXTRA_TEXT)).append('\n');
        }
        out.append("\n== Widget sinyal ==\n").append(texts(widgets.getViewFor(signalWidget)));
        out.append("\n== Widget berita ==\n").append(texts(widgets.getViewFor(newsWidget)));
        out.append("\n== Stream tick broker ==\n").append(ExnessApiConnector.tickStatusJson()).append('\n');
        System.out.println(out);
    }

    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }
}
