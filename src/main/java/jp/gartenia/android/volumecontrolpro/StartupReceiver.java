/*
 * On the broadcast it is registered for, clears "mastermuting" and, when "dousatyuu" is true,
 * starts DetectService.
 */
package jp.gartenia.android.volumecontrolpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public class StartupReceiver extends BroadcastReceiver {
    Context context = null;
    private SharedPreferences prefs = null;

    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            this.context = context;
            prefs = context.getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor edit = prefs.edit();
            // Cleared on every receipt, before the service check and whatever "dousatyuu" holds.
            edit.putBoolean("mastermuting", false);
            edit.apply();
            if (prefs.getBoolean("dousatyuu", false)) {
                try {
                    // サービスを開始させるIntent
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Android 8.0+ does not allow a plain background service start, so
                        // startForegroundService is used there; any failure is caught and printed.
                        this.context.startForegroundService(new Intent(this.context.getApplicationContext(), DetectService.class));
                    } else {
                        this.context.startService(new Intent(this.context.getApplicationContext(), DetectService.class));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }
}
