/*
 * Turns an alarm broadcast into a foreground start of SignalCheckService, asking for the SUMMARY
 * action when the incoming intent carries it and for CHECK otherwise.
 */
package app.sellanor.v12;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SignalAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, SignalCheckService.class);
        serviceIntent.setAction("app.sellanor.v12.CHECK");

        if (intent != null && "app.sellanor.v12.SUMMARY".equals(intent.getAction())) {
            serviceIntent.setAction("app.sellanor.v12.SUMMARY");
        }

        // Any failure to start the service is swallowed, so a refused start leaves no trace.
        try {
            context.startForegroundService(serviceIntent);
        } catch (Exception ignored) {}
    }
}
