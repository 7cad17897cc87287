/*
 * Shows a small overlay image at the bottom-left of the screen while the service runs.
 * onStartCommand checks overlay permission and goes foreground. On the first start only, it
 * inflates one of two layouts chosen by "pop_pattern", adds it to the WindowManager and slides it
 * in. Later starts find layoutInflater already set and add nothing. runnable, when posted, slides
 * the image out and stops the service, and onDestroy removes the view after its own slide-out.
 */
package jp.gartenia.android.volumecontrolpro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

public class PopService extends Service {
    String channelId =
            "my_channel_id_0111111";
    NotificationCompat.Builder notificationBuilder;
    NotificationManager notificationManager;
    Intent settingsIntent;

    /**
     * Same notification setup as PermissionAutobackService, on the same channel id, but called on
     * every allowed start and on all versions; title, text and tap action are still added only on
     * Android 8.0+.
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
            // The pattern call switches vibration on and the next enableVibration(false) switches
            // it off again; keep that order.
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
        notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setWhen(0);
        notificationBuilder.setSmallIcon(R.drawable.detect_notifi_icon);
        notificationBuilder.setPriority(Notification.PRIORITY_MIN);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder.setContentTitle(getString(R.string.ff4));
                notificationBuilder.setContentText(getString(R.string.ff5));
                settingsIntent = new Intent(this.getApplicationContext(), NotifiSettingActivity100.class);
                PendingIntent contentIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, settingsIntent, 0);
                notificationBuilder.setContentIntent(contentIntent);
            }
        Notification notification = notificationBuilder.build();
        // Non-zero id as startForeground requires; repeated starts update the same notification.
        startForeground(999, notification);
    }
    /**
     * The image inside popView that the slide animations move.
     */
    ImageView quickImage;
    /**
     * Set to true once the slide-in animation has been started.
     */
    boolean animationReady;
    private SharedPreferences prefs = null;

    // サービスの開始時に呼ばれる
    @Override
    public void onCreate() {
        super.onCreate();
    }

    // サービスの終了時に呼ばれる
    @Override
    public void onDestroy() {
        super.onDestroy();
        // A 300 ms slide-out plays first, and the view is removed 300 ms later, so it disappears
        // only after the animation ends. removeView throws if the view was never added, which the
        // inner catch absorbs.
        try {
            if (quickImage != null) {
                YoYo.with(Techniques.SlideOutLeft).duration(300).playOn(quickImage);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    windowManager.removeView(popView);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }, 300);

    }

    View popView = null;
    WindowManager windowManager = null;
    WindowManager.LayoutParams layoutParams = null;
    LayoutInflater layoutInflater = null;
    boolean overlayAllowed = true;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        checkOverlayPermission();
        // Without overlay permission addView would fail, so the service stops itself instead of
        // showing anything.
        if (overlayAllowed) {
            startForegroundNotification();
            prefs = this.getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
            // Ensures the overlay is inflated and added at most once per service instance; later
            // start commands only refresh the notification.
            if (layoutInflater == null) {
                // オーバーレイするViewを定義します
                layoutInflater = LayoutInflater.from(this);
                // Android 8.0+ requires TYPE_APPLICATION_OVERLAY for app overlays; earlier
                // versions use TYPE_SYSTEM_ALERT.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The three flags keep the overlay from taking focus or touches, so input
                    // passes through to whatever lies underneath.
                    layoutParams = new WindowManager.LayoutParams(
                            // Viewのwidth, height
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            // ビューの表示形式をいろいろ定義します
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            // ビューを透明にします
                            PixelFormat.TRANSLUCENT);
                } else {
                    layoutParams = new WindowManager.LayoutParams(
                            // Viewのwidth, height
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                            // ビューの表示形式をいろいろ定義します
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            // ビューを透明にします
                            PixelFormat.TRANSLUCENT);
                }

                // Layoutの位置
                layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                try {
                    // pop_pattern 1 (also the default) picks quick_search and 2 picks
                    // quick_search2. If reading the key throws, for example ClassCastException
                    // when it holds a non-int, the catch falls back to quick_search.
                    if (prefs.getInt("pop_pattern", 1) == 1) {
                        popView = layoutInflater.inflate(R.layout.quick_search, null);
                    } else if (prefs.getInt("pop_pattern", 1) == 2) {
                        popView = layoutInflater.inflate(R.layout.quick_search2, null);
                    }
                } catch (Exception e) {
                    popView = layoutInflater.inflate(R.layout.quick_search, null);
                    e.getStackTrace();
                }
                windowManager.addView(popView, layoutParams);
                quickImage = popView.findViewById(R.id.quick_img);
                try {
                    // A zero-length SlideOutLeft moves the image off-screen at once. After the 100
                    // ms delay it then slides in from the left over 400 ms instead of appearing
                    // abruptly.
                    YoYo.with(Techniques.SlideOutLeft).duration(0).playOn(quickImage);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            YoYo.with(Techniques.SlideInLeft).duration(400).playOn(quickImage);
                            animationReady = true;
                        }
                    }, 100);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        } else {
            stopSelf();
        }
        // START_STICKY lets the system recreate the service after it is killed. The intent is
        // never read, so a null intent on restart takes the same path.
        return START_STICKY;
    }

    /**
     * Updates overlayAllowed only on Android 6.0+; below that the field keeps its earlier value,
     * which starts as true.
     */
    public void checkOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                overlayAllowed = false;
            } else {
                overlayAllowed = true;
            }
        }
    }
    /**
     * Dismissal sequence: a 200 ms slide-out, then stopSelf after 200 ms. stopSelf triggers
     * onDestroy's own slide-out and view removal.
     */
    Runnable runnable = new Runnable() {
        public void run() {
            YoYo.with(Techniques.SlideOutLeft).duration(200).playOn(quickImage);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    stopSelf();
                }
            }, 200);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
