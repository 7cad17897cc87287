/*
 * Relays headset plug events to BindService as "plug_off" or "plug_on", and BindService forwards
 * the command to DetectService.showOverlay. The receiver acts only while "dousatyuu" is true and
 * none of the app, charging or Bluetooth run flags is set.
 */
package jp.gartenia.android.volumecontrolpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class HeadsetStateReceiver extends BroadcastReceiver {
    private SharedPreferences prefs = null;
    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(action == null) return;

        if(action.equals(Intent.ACTION_HEADSET_PLUG)) {
            this.context = context ;
            prefs = context.getSharedPreferences("app", Context.MODE_MULTI_PROCESS);

            if (!prefs.getBoolean("dousatyuu",false))
                return;

            if (prefs.getBoolean("app_betsu_jikkoutyuu", false))
                return;

            if (prefs.getBoolean("charging_jikkoutyuu", false))
                return;

            if (prefs.getBoolean("bluetooth_jikkoutyuu", false))
                return;

            // State 0 (unplugged) acts only while "auto_jikkoutyuu" is true, and "plug_jikkoutyuu"
            // is cleared before the service starts.
            if (intent.getIntExtra("state", -1) == 0) {
                if (prefs.getBoolean("auto_jikkoutyuu", false) == true) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("plug_jikkoutyuu", false);
                    editor.apply();
                    Intent it = new Intent(this.context.getApplicationContext(), BindService.class);
                    it.putExtra("str","plug_off");
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.context.startService(it);
                }
                return;
            }

            // Any positive state counts as plugged in; a missing extra reads as -1 and matches
            // neither branch.
            if (intent.getIntExtra("state", -1) > 0) {
                Intent it = new Intent(this.context.getApplicationContext(), BindService.class);
                it.putExtra("str","plug_on");
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.context.startService(it);
                return;
            }
        }
    }

}
