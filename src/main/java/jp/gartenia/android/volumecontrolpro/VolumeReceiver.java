/*
 * Reacts to the platform's volume-changed broadcast. Unless "receiver_stop" is true, it opens
 * MainActivity when "first_hyoujityuu" is true. If NotifiClickService is already running, it also
 * sends that service another start command.
 */
package jp.gartenia.android.volumecontrolpro;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class VolumeReceiver extends BroadcastReceiver {
    Context context;
    private SharedPreferences prefs = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Nullが渡された場合はreturnするよ
        if (context == null) {
            return;
        }
        if (intent == null) {
            return;
        }
        this.context = context;
        final String action = intent.getAction();
        // 音量が変更された場合
        if (action.equals("android.media.VOLUME_CHANGED_ACTION")) {
            prefs = context.getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
            if (!prefs.getBoolean("receiver_stop", false)) {
                if (prefs.getBoolean("first_hyoujityuu", false)) {
                    final Intent mainActivityIntent = new Intent(context.getApplicationContext(), MainActivity.class);
                    mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(mainActivityIntent);
                }
                // The service is started only when it is already running, so this delivers a new
                // onStartCommand to the existing instance.
                if (isNotifiClickServiceRunning()) {
                    try {
                        // サービスを開始させるIntent
                        this.context.startService(new Intent(this.context.getApplicationContext(), NotifiClickService.class));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }
    /**
     * Returns true when some running service's class name equals the package name plus
     * ".NotifiClickService"; for package p that is "p.NotifiClickService". Integer.MAX_VALUE keeps
     * the list from being capped, and any exception gives false.
     */
    private boolean isNotifiClickServiceRunning() {
        try {
            ActivityManager manager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceInfo.service.getClassName().equals(this.context.getPackageName() + ".NotifiClickService")) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.getStackTrace();
        }
        return false;
    }
}
