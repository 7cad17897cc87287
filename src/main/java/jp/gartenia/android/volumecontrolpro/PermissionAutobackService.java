/*
 * Waits in the background until one permission or setting is granted, then opens MainActivity.
 * onStartCommand reads the intent extras, posts a minimal foreground notification on Android 8.0+,
 * and picks exactly one of four watchers. All watchers share pollTimer and handler: a Timer fires
 * every 700 ms on its own thread and posts the check to the handler's thread. On success the
 * watcher cancels the timer and launches MainActivity. Each new start cancels the previous timer,
 * so only the latest watch is active, and onDestroy cancels whatever is left.
 */
package jp.gartenia.android.volumecontrolpro;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import java.util.Timer;
import java.util.TimerTask;

public class PermissionAutobackService extends Service {
    /**
     * Every watcher resets this to false once its permission is found; nothing in this class sets
     * it to true.
     */
    static boolean watchDone = false;
    /**
     * Copied from the "overlay" extra in onStartCommand; it selects the overlay watcher only when
     * policy mode is not also set.
     */
    boolean overlayMode = false;
    /**
     * Fetched in watchPolicyThenOpen before the timer starts, so every poll reuses the same
     * instance.
     */
    NotificationManager policyNotificationManager;
    /**
     * Reads the app-op mode for usage-stats access, using this process's uid and package. Only
     * MODE_ALLOWED counts, so MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all give false; a user
     * who never toggled the setting is therefore treated as not granted. checkOpNoThrow returns a
     * mode instead of throwing on a uid/package mismatch.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean hasUsageStatsPermission() {
        AppOpsManager appOps = (AppOpsManager) this.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), this.getPackageName());
        return (mode == AppOpsManager.MODE_ALLOWED);
    }
    /**
     * The same literal is used as the channel id in PopService, so both services post to one
     * channel.
     */
    String channelId =
            "my_channel_id_0111111";
    NotificationCompat.Builder notificationBuilder;
    NotificationManager notificationManager;
    Intent settingsIntent;

    /**
     * Builds the ongoing notification and calls startForeground. On Android 8.0+ the channel is
     * registered first; registering an existing id again does not reset settings the user changed.
     * onStartCommand calls this first on those versions, so the service goes foreground early, as
     * a service started with startForegroundService must.
     */
    public void startForegroundNotification() {
        notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    getString(R.string.ff2),
                    NotificationManager.IMPORTANCE_MIN);
            channel.setDescription(getString(R.string.ff3));
            channel.enableLights(false);
            channel.setLightColor(Color.RED);
            // A non-empty vibration pattern switches vibration on, so enableVibration(false) must
            // come after it to keep the channel silent; swapping the two lines would make it
            // vibrate.
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            channel.enableVibration(false);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);

        }
        try {
            notificationBuilder = null;
            settingsIntent = null;
        } catch (Exception e) {
            e.getStackTrace();
        }
        // NotificationCompat takes the channel id on every version and ignores it where channels
        // do not exist.
        notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setWhen(0);
        notificationBuilder.setSmallIcon(R.drawable.detect_notifi_icon);
        // PRIORITY_MIN mirrors the channel's IMPORTANCE_MIN for versions that rank notifications
        // by priority instead of channels.
        notificationBuilder.setPriority(Notification.PRIORITY_MIN);

            // Title, text and tap action are only set on Android 8.0+, which is also the only case
            // where onStartCommand calls this method; tapping opens NotifiSettingActivity100.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder.setContentTitle(getString(R.string.ff4));
                notificationBuilder.setContentText(getString(R.string.ff5));
                settingsIntent = new Intent(this.getApplicationContext(), NotifiSettingActivity100.class);
                PendingIntent contentIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, settingsIntent, 0);
                notificationBuilder.setContentIntent(contentIntent);
            }
        Notification notification = notificationBuilder.build();
        // startForeground needs a non-zero id; a repeated start with the same id updates the
        // existing notification instead of adding one.
        startForeground(999, notification);
    }

    /**
     * Created on the thread that calls a watcher, which is the main thread when reached from
     * onStartCommand. The checks and startActivity therefore run there, not on the Timer thread.
     */
    Handler handler;
    Timer pollTimer;
    /**
     * From the "save" extra. When true, a successful accessibility or usage-stats watch stores
     * "app_betsu" = true before opening MainActivity; the overlay and policy watchers do not read
     * it.
     */
    boolean saveOnDone = false;

    /**
     * Polls isAccessibilityServiceEnabled. On success it stops polling, optionally saves the flag,
     * opens MainActivity and stops the service.
     */
    public void watchAccessibilityThenOpen() {
        try {
            handler = new Handler();
            // A repeated start replaces the watch, so the earlier timer is cancelled first.
            if (pollTimer != null) {
                pollTimer.cancel();
            }
            pollTimer = new Timer();
            // Delay 0 and period 700 ms: the first check runs at once, then roughly every 0.7 s
            // until cancelled.
            pollTimer.schedule(new TimerTask() {
                public void run() {
                    // TimerTask.run executes on the Timer's background thread; posting hands the
                    // actual check to the handler's thread.
                    handler.post(new Runnable() {
                        public void run() {
                            try {
                                // 信頼するサービスが有効ならメインアクティビティに飛ばすよ
                                if (isAccessibilityServiceEnabled()) {
                                    watchDone = false;
                                    // A check already queued when the first success cancelled the
                                    // timer finds pollTimer null here, so the null test keeps it
                                    // from throwing.
                                    if (pollTimer != null) {
                                        pollTimer.cancel();
                                        pollTimer = null;
                                    }
                                    if (saveOnDone) {
                                        prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
                                        SharedPreferences.Editor edit = prefs.edit();
                                        edit.putBoolean("app_betsu", true);
                                        edit.apply();
                                    }
                                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                    // NEW_TASK is required because the activity is started from a
                                    // Service context, not from an Activity.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    // stopSelf leads to onDestroy, which then finds pollTimer
                                    // already null.
                                    stopSelf();
                                }
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    });
                }
            }, 0, 700);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Same polling loop and success steps as watchAccessibilityThenOpen, but the condition is
     * hasUsageStatsPermission.
     */
    public void watchUsageStatsThenOpen() {
        try {
            handler = new Handler();
            if (pollTimer != null) {
                pollTimer.cancel();
            }
            pollTimer = new Timer();
            pollTimer.schedule(new TimerTask() {
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            try {
                                if (hasUsageStatsPermission()) {
                                    watchDone = false;
                                    if (pollTimer != null) {
                                        pollTimer.cancel();
                                        pollTimer = null;
                                    }
                                    if (saveOnDone) {
                                        prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
                                        SharedPreferences.Editor edit = prefs.edit();
                                        edit.putBoolean("app_betsu", true);
                                        edit.apply();
                                    }
                                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    stopSelf();
                                }
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    });
                }
            }, 0, 700);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Polls checkOverlayPermission. Unlike the first two watchers it neither writes the saved flag
     * nor calls stopSelf. On success it only cancels polling and opens MainActivity, and the
     * service stays started.
     */
    public void watchOverlayThenOpen() {
        try {
            handler = new Handler();
            if (pollTimer != null) {
                pollTimer.cancel();
            }
            pollTimer = new Timer();
            pollTimer.schedule(new TimerTask() {
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            try {
                                // オーバーレイの権限が許可されたらメインアクティビティに飛ばすよ
                                if (checkOverlayPermission()) {
                                    watchDone = false;
                                    if (pollTimer != null) {
                                        pollTimer.cancel();
                                        pollTimer = null;
                                    }
                                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    });
                }
            }, 0, 700);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Polls whether this app has notification policy (Do Not Disturb) access. Below Android 6.0
     * the condition is never checked, so polling continues until onDestroy cancels it. On success
     * it acts like the overlay watcher: no saved flag and no stopSelf.
     */
    public void watchPolicyThenOpen() {
        try {
            policyNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            handler = new Handler();
            if (pollTimer != null) {
                pollTimer.cancel();
            }
            pollTimer = new Timer();
            pollTimer.schedule(new TimerTask() {
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    if (policyNotificationManager.isNotificationPolicyAccessGranted()) {
                                        watchDone = false;
                                        if (pollTimer != null) {
                                            pollTimer.cancel();
                                            pollTimer = null;
                                        }
                                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }
                                }
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    });
                }
            }, 0, 700);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }
    /**
     * Holds the result of the latest isAccessibilityServiceEnabled call.
     */
    static boolean accessibilityEnabled = false;

    /**
     * Returns true only if accessibility is switched on and some colon-separated entry of the
     * enabled-services list contains this package name as a substring. Example: for package p and
     * the list "a.b/.S:p/.T", the second entry matches and the result is true. A null list is
     * split as "" and gives false.
     */
    public boolean isAccessibilityServiceEnabled() {
        // Reset first, so a stale true from an earlier call is never returned, even when reading
        // the settings throws.
        accessibilityEnabled = false;
        try {
            ContentResolver cr = getContentResolver();
            int accessibilitySetting = Settings.Secure.getInt(
                    cr, Settings.Secure.ACCESSIBILITY_ENABLED, 0);
            // ACCESSIBILITY_ENABLED defaults to 0 when absent, so a missing setting counts as off.
            if (accessibilitySetting == 1) {
                String services = Settings.Secure.getString(cr,
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
                splitter.setString(services != null ? services : "");
                for (String service : splitter) {
                    if (service.contains(getPackageName())) {
                        accessibilityEnabled = true;
                    }
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        return accessibilityEnabled;
    }

    /**
     * Reopened with MODE_MULTI_PROCESS in onCreate, onStartCommand and the success paths, so each
     * reopen reloads values other processes wrote to "app".
     */
    private SharedPreferences prefs = null;

    // サービスの開始時に呼ばれる
    @Override
    public void onCreate() {
        super.onCreate();
        prefs = this.getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
    }

    // サービスの終了時に呼ばれる
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Cancelling stops new checks; a check already posted to the handler can still run
            // once afterwards.
            if (pollTimer != null) {
                pollTimer.cancel();
                pollTimer = null;
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }
    boolean detectByAccessibility = true;

    /**
     * Chooses one watcher by priority: notification_policy_access first, then overlay, then
     * detect_by_accessibility (default true), and usage stats otherwise. Example: extras
     * overlay=true and notification_policy_access=true run only the policy watcher, while a start
     * with no extras runs the accessibility watcher.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        prefs = this.getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
        // バージョンがAndroid8以上の場合は通知を行う
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        }
        overlayMode = intent.getBooleanExtra("overlay", false);
        detectByAccessibility = intent.getBooleanExtra("detect_by_accessibility", true);
        saveOnDone = intent.getBooleanExtra("save", false);
        policyAccessMode = intent.getBooleanExtra("notification_policy_access", false);
        if (policyAccessMode) {
            watchPolicyThenOpen();
        } else if (overlayMode) {
            watchOverlayThenOpen();
        } else if (detectByAccessibility) {
            watchAccessibilityThenOpen();
        } else {
            watchUsageStatsThenOpen();
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service, so
        // the watch simply ends.
        return START_NOT_STICKY;
    }

    boolean policyAccessMode = false;

    static boolean overlayAllowed = true;

    /**
     * Below Android 6.0 overlay drawing is granted at install, so the result is true there. On
     * 6.0+ it mirrors Settings.canDrawOverlays, and it is also stored in the static
     * overlayAllowed.
     */
    public boolean checkOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                overlayAllowed = false;
            } else {
                overlayAllowed = true;
            }
        } else {
            overlayAllowed = true;
        }
        return overlayAllowed;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
