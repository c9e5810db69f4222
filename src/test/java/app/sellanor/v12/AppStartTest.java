package app.sellanor.v12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launchStartsEngineArmsSummaryAndShowsStatus() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String text = ((TextView) shadowOf(a).getContentView()).getText().toString();
        assertTrue(text, text.startsWith("Mesin Latar: aktif"));
        assertTrue(text, text.contains("Kunci broker: Belum diisi"));

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TracasBackgroundService.class.getName(), started.getComponent().getClassName());

        ShadowAlarmManager.ScheduledAlarm summary = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, summary.type);
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Jakarta"));
        c.setTimeInMillis(summary.triggerAtTime);
        assertEquals(21, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, c.get(Calendar.MINUTE));
        long ahead = summary.triggerAtTime - System.currentTimeMillis();
        assertTrue(ahead > 0 && ahead <= 24L * 3600 * 1000);

        // Running the engine service it asked for arms the 15-minute check and goes foreground.
        Robolectric.buildService(TracasBackgroundService.class, started).create().startCommand(0, 1);
        ShadowAlarmManager.ScheduledAlarm check = null;
        for (ShadowAlarmManager.ScheduledAlarm s : alarms().getScheduledAlarms()) {
            if (s.type == AlarmManager.ELAPSED_REALTIME_WAKEUP) check = s;
        }
        assertNotNull(check);
        assertEquals(15 * 60 * 1000L, check.interval);
        assertTrue(TracasBackgroundService.isRunning(app));
    }

    @Test
    public void engineNotificationAndItsActions() {
        TracasBackgroundService.start(app);
        ServiceController<TracasBackgroundService> sc =
                Robolectric.buildService(TracasBackgroundService.class).create().startCommand(0, 1);
        Notification n = shadowOf(sc.get()).getLastForegroundNotification();
        assertEquals("TRACAS SNIPER berjalan", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Jeda", n.actions[0].title.toString());
        assertEquals("Kill Switch", n.actions[1].title.toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // Pause: the pause action's own intent stops the service and leaves it enabled.
        Intent pause = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        sc.withIntent(pause).startCommand(0, 2);
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        assertTrue(TracasBackgroundService.prefs(app).getBoolean(TracasBackgroundService.KEY_PAUSED, false));
        assertTrue(TracasBackgroundService.isEnabled(app));
        sc.destroy();
        assertFalse(TracasBackgroundService.isRunning(app));

        // Open launches the app and keeps the service as it is.
        ServiceController<TracasBackgroundService> sc2 =
                Robolectric.buildService(TracasBackgroundService.class).create();
        assertFalse(TracasBackgroundService.prefs(app).getBoolean(TracasBackgroundService.KEY_PAUSED, true));
        sc2.withIntent(new Intent(TracasBackgroundService.ACTION_OPEN)).startCommand(0, 3);
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(shadowOf(sc2.get()).isStoppedBySelf());

        // Kill: also sets the live gate's kill flag and clears enabled.
        Intent kill = shadowOf(n.actions[1].actionIntent).getSavedIntent();
        sc2.withIntent(kill).startCommand(0, 4);
        assertTrue(shadowOf(sc2.get()).isStoppedBySelf());
        assertFalse(TracasBackgroundService.isEnabled(app));
        assertTrue(app.getSharedPreferences("gs_live_gate", Context.MODE_PRIVATE).getBoolean("kill", false));

        TracasBackgroundService.stop(app);
        assertEquals(TracasBackgroundService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }
}
