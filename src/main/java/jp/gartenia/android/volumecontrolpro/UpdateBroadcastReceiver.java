/*
 * After this app is updated, fills in a default "mute_method" when none is stored, and restarts
 * DetectService if "dousatyuu" is true. Other actions are ignored.
 */
package jp.gartenia.android.volumecontrolpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public class UpdateBroadcastReceiver extends BroadcastReceiver {
    Context context;
    private SharedPreferences prefs = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // intentからActionを取り出す
        String action = intent.getAction();
        this.context = context;
        // アプリが更新された時
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            prefs = this.context.getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
            // Only a missing key is filled, so a value set earlier survives updates. Devices whose
            // Build.MODEL contains the tested text get 2, all others get 1.
            if (!prefs.contains("mute_method")) {
                SharedPreferences.Editor edit = prefs.edit();
                if (android.os.Build.MODEL.contains("Pixel")) {
                    edit.putInt("mute_method", 2);
                } else {
                    edit.putInt("mute_method", 1);
                }
                edit.apply();
            }
            try {

                if (prefs.getBoolean("dousatyuu", false)) {

                    try {
                        // サービスを開始させるIntent
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // startForegroundService on Android 8.0+, because the receiver runs in
                            // the background; a failed start is caught and printed.
                            this.context.startForegroundService(new Intent(this.context.getApplicationContext(), DetectService.class));
                        } else {
                            this.context.startService(new Intent(this.context.getApplicationContext(), DetectService.class));
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }

                }

            } catch (Exception e2) {
                e2.getStackTrace();
            }

        }
    }
}
