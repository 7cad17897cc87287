/*
 * Opens the system notification settings for the fixed channel "my_channel_id_0111111" from
 * onCreate, then finishes at once without showing a screen of its own.
 */
package jp.gartenia.android.volumecontrolpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

public class NotifiSettingActivity100 extends Activity {

    /**
     * On Android O and later, a non-null channelId opens that channel's settings page and null
     * opens the app-wide page, both identified by this package's name. Android P and later also
     * add FLAG_ACTIVITY_NEW_TASK. Below O the intent is left with no action.
     */
    public void openNotificationSettings(String channelId, Context context) {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (channelId != null) {
                intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            } else {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            }
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (channelId != null) {
                intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            } else {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            }
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        }
        context.startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Any exception from starting the settings screen is caught and printed, and finish still
        // runs afterward.
        try {
            openNotificationSettings("my_channel_id_0111111",this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }
}
