/*
 * Keeps a foreground service alive with a persistent notification, a partial wake lock and the
 * signal-check schedule, and records its state in the tracas_bg preferences. start and stop set
 * the enabled flag and ask the system to start or stop the service; onCreate and onStartCommand
 * set running and clear paused, and onDestroy clears running. The notification's pause and kill
 * buttons send intents back to this service that onStartCommand handles, and tapping the
 * notification or sending the open action launches MainActivity.
 */
package app.sellanor.v12;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * TRACAS SNIPER v4.1.0 — Mesin Latar (Background Engine).
 * Menjaga layanan latar tetap berjalan meskipun MainActivity ditutup.
 */
public class TracasBackgroundService extends Service {

    private static final String CHANNEL_ID = "tracas_bg";
    private static final int NOTIF_ID = 4101;
    /**
     * The preferences file reuses the channel id string, so both are named tracas_bg.
     */
    public static final String PREFS = CHANNEL_ID;

    public static final String KEY_ENABLED = "enabled";
    public static final String KEY_RUNNING = "running";
    public static final String KEY_PAUSED = "paused";

    public static final String ACTION_PAUSE = "app.sellanor.v12.BG_PAUSE";
    public static final String ACTION_KILL = "app.sellanor.v12.BG_KILL";
    public static final String ACTION_OPEN = "app.sellanor.v12.BG_OPEN";

    /**
     * Held from onCreate until onDestroy releases it or its timeout ends it.
     */
    private PowerManager.WakeLock wl;

    public static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isEnabled(Context ctx) {
        return prefs(ctx).getBoolean(KEY_ENABLED, false);
    }

    public static boolean isRunning(Context ctx) {
        return prefs(ctx).getBoolean(KEY_RUNNING, false);
    }

    /**
     * The flags are written before the start request, so the service and any reader see enabled
     * and not paused; start failures are swallowed.
     */
    public static void start(Context ctx) {
        prefs(ctx).edit()
                .putBoolean(KEY_ENABLED, true)
                .putBoolean(KEY_PAUSED, false)
                .apply();
        Intent i = new Intent(ctx, TracasBackgroundService.class);
        try {
            ctx.startForegroundService(i);
        } catch (Exception ignored) {}
    }

    /**
     * Only enabled is cleared here; running is cleared by onDestroy if the service was actually
     * running.
     */
    public static void stop(Context ctx) {
        prefs(ctx).edit()
                .putBoolean(KEY_ENABLED, false)
                .apply();
        try {
            ctx.stopService(new Intent(ctx, TracasBackgroundService.class));
        } catch (Exception ignored) {}
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs(this).edit().putBoolean(KEY_RUNNING, true).putBoolean(KEY_PAUSED, false).apply();

        // WakeLock agar engine tidak ditidurkan sistem
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                // Not reference-counted, so the single release in onDestroy frees it whatever
                // happened before; the timeout is 12*60*60*1000 = 43200000 ms, or twelve hours.
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TRACAS-SNIPER:bg410");
                wl.setReferenceCounted(false);
                if (!wl.isHeld()) wl.acquire(12 * 60 * 60 * 1000L);
            }
        } catch (Exception ignored) {}

        try {
            // The signal check is scheduled once per service creation, not on every start command.
            SignalCheckService.schedule(this);
        } catch (Exception ignored) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            // Pause and kill stop the service and return START_NOT_STICKY so the system does not
            // restart it; both return before the foreground call below.
            if (ACTION_PAUSE.equals(action)) {
                prefs(this).edit().putBoolean(KEY_PAUSED, true).apply();
                stopSelf();
                return START_NOT_STICKY;
            } else if (ACTION_KILL.equals(action)) {
                try {
                    // Kill also sets a kill flag and clears enabled in the separate gs_live_gate
                    // preferences before clearing enabled here.
                    getSharedPreferences("gs_live_gate", MODE_PRIVATE).edit()
                            .putBoolean("kill", true)
                            .putBoolean(KEY_ENABLED, false)
                            .apply();
                } catch (Exception ignored) {}
                prefs(this).edit().putBoolean(KEY_ENABLED, false).apply();
                stopSelf();
                return START_NOT_STICKY;
            } else if (ACTION_OPEN.equals(action)) {
                // Open only launches the activity and leaves the service and its flags as they
                // are.
                Intent i = new Intent(this, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                try {
                    startActivity(i);
                } catch (Exception ignored) {}
                return START_STICKY;
            }
        }

        // Every start that is not pause, kill or open, including a sticky restart with a null
        // intent, promotes the service to the foreground and marks it running.
        try {
            startForeground(NOTIF_ID, buildNotification());
        } catch (Exception ignored) {}

        prefs(this).edit().putBoolean(KEY_RUNNING, true).putBoolean(KEY_PAUSED, false).apply();
        return START_STICKY;
    }

    @SuppressWarnings("deprecation")
    private Notification buildNotification() {
        // The channel is created on every build; the platform keeps a single channel per id, so
        // repeats do not add channels.
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID,
                    "TRACAS Latar Belakang",
                    NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Notifikasi permanen Mesin Latar TRACAS SNIPER (v4.1.0).");
            try { nm.createNotificationChannel(ch); } catch (Exception ignored) {}
        }

        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Each PendingIntent gets its own request code from NOTIF_ID upward, and
        // FLAG_UPDATE_CURRENT refreshes any existing one with the same code.
        PendingIntent contentPi = PendingIntent.getActivity(
                this, NOTIF_ID, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent pauseIntent = new Intent(this, TracasBackgroundService.class);
        pauseIntent.setAction(ACTION_PAUSE);
        PendingIntent pausePi = PendingIntent.getService(
                this, NOTIF_ID + 1, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent killIntent = new Intent(this, TracasBackgroundService.class);
        killIntent.setAction(ACTION_KILL);
        PendingIntent killPi = PendingIntent.getService(
                this, NOTIF_ID + 2, killIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = new Notification.Builder(this, CHANNEL_ID);

        b.setContentTitle("TRACAS SNIPER berjalan")
                .setContentText("Mesin Latar aktif — bot tetap jalan saat HP terkunci.")
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentIntent(contentPi)
                .setOngoing(true)
                .addAction(0, "Jeda", pausePi)
                .addAction(0, "Kill Switch", killPi);

        // If building fails, an empty Notification is returned so startForeground still gets a
        // value.
        try { return b.build(); } catch (Exception e) { return new Notification(); }
    }

    @Override
    public void onDestroy() {
        // Running is cleared before the wake lock is released, so status readers see the stop
        // first.
        prefs(this).edit().putBoolean(KEY_RUNNING, false).apply();
        try {
            if (wl != null && wl.isHeld()) wl.release();
        } catch (Exception ignored) {}
        super.onDestroy();
    }
}
