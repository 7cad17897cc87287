/*
 * Reacts to power connected and disconnected broadcasts. Each intent first goes to
 * IntentDispatcher, then flags in the "app" preferences decide whether BindService is started:
 * "dousatyuu" must be true and the three other running flags false. A connect starts the service
 * with "str" set to "charging". A disconnect acts only when "auto_jikkoutyuu" is true; it clears
 * "charging_jikkoutyuu" and starts the service with "power_disconnected".
 */
package jp.gartenia.android.volumecontrolpro.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import jp.gartenia.android.volumecontrolpro.BindService;

/**
 * AnnotationConfigurer reads these two actions to build the filter for dynamic registration.
 */
@broadcast.receiver.annotation.Actions({Intent.ACTION_POWER_DISCONNECTED,
        Intent.ACTION_POWER_CONNECTED})
public class MyReceiver extends BroadcastReceiver {

    Context context;
    private SharedPreferences preferences = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Dispatch happens before any preference check, so a set handler sees every intent even
        // when the flags stop the rest.
        IntentDispatcher.dispatch(context, intent);

        this.context = context;
        // Multi-process mode, so values written by other processes are reread.
        preferences = context.getSharedPreferences("app", Context.MODE_MULTI_PROCESS);

        // A missing key reads as false, so nothing further happens until this flag is written as
        // true.
        if (preferences.getBoolean("dousatyuu", false)) {

            // If any one of these three flags is true, both actions are ignored.
            if (!preferences.getBoolean("app_betsu_jikkoutyuu", false) &&
                    !preferences.getBoolean("plug_jikkoutyuu", false) &&
                    !preferences.getBoolean("bluetooth_jikkoutyuu", false)) {

                if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
                    try {
                        Intent serviceIntent = new Intent(
                                context.getApplicationContext(),
                                BindService.class);
                        // The extra value tells the service which power event started it.
                        serviceIntent.putExtra("str", "charging");
                        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startService(serviceIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {

                    if (preferences.getBoolean("auto_jikkoutyuu", false)) {

                        try {
                            final SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("charging_jikkoutyuu", false);
                            // apply updates the in-memory preferences at once and writes them to
                            // disk in the background.
                            editor.apply();

                            Intent serviceIntent = new Intent(
                                    context.getApplicationContext(),
                                    BindService.class);
                            serviceIntent.putExtra("str", "power_disconnected");
                            serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startService(serviceIntent);
                        } catch (Exception e) {
                            // Failures to start the service are caught and printed, so the
                            // broadcast never crashes the app.
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
