/*
 * Exercises DetectService end to end under Robolectric. Each case inserts a rule row, adds a
 * foreground-app event to the usage-stats shadow, starts the service and lets real time pass so
 * its periodic checks run on the main looper. Assertions then read the audio manager's volume and
 * ringer mode and the flags written to the "app" preferences. They also read the overlay views
 * added through WindowManager, the foreground notification and the registered receivers. tearDown
 * destroys any service still held in sc, which removes its overlay.
 */
package jp.gartenia.android.volumecontrolpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DetectServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("app", Context.MODE_PRIVATE);
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private ServiceController<DetectService> sc;

    @After
    public void tearDown() {
        if (sc != null) sc.destroy();
    }

    /** A rule row for pkg: music to 10 and the ringer to vibrate, mute switch off. */
    private void addRow(String pkg) {
        TestUtil.insertRule(app, pkg, 2, 10, 1, 2);
    }

    /**
     * Creates the service and sends start id 1. Tests later send higher ids through sc to re-run
     * onStartCommand on the same instance.
     */
    private DetectService start() {
        sc = Robolectric.buildService(DetectService.class).create().startCommand(0, 1);
        return sc.get();
    }

    private void foreground(String pkg) {
        // Stamps the event 1 ms in the past so a query ending at the current time includes it.
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE))
                .addEvent(pkg, System.currentTimeMillis() - 1, UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    /**
     * Sleeps in real time, then runs everything the main looper has queued, so timer work that
     * came due during the sleep executes.
     */
    private void ticks(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) shadowOf(app.getSystemService(android.view.WindowManager.class))).getViews();
    }

    /**
     * The most recently added window is taken as the current overlay; null once all are removed.
     */
    private View overlay() {
        List<View> views = windows();
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private Notification posted(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void appRuleIsAppliedShownAndPutBack() throws Exception {
        addRow("com.game");
        // The starting values differ from the rule's, so both the change and its reversal can be
        // seen.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        foreground("com.game");
        start();
        // 300 ms is enough for the first check, which finds com.game already in front.
        ticks(300);

        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertTrue(prefs.getBoolean("auto_jikkoutyuu", false));
        assertTrue(prefs.getBoolean("app_betsu_jikkoutyuu", false));
        View o = overlay();
        assertEquals(View.VISIBLE, o.findViewById(R.id.thumb_toast).getVisibility());
        // text2 and text8 hold the before values of music and ringer; text2_2 and text8_2 hold the
        // after values.
        assertEquals("3", text(o, R.id.text2));
        assertEquals("10", text(o, R.id.text2_2));
        assertEquals("Normal", text(o, R.id.text8));
        assertEquals("Vibrate", text(o, R.id.text8_2));
        assertEquals(View.GONE, o.findViewById(R.id.layout1).getVisibility());
        // Inflates the posted notification's custom view to check the state icon shown while an
        // app rule is active.
        ImageView state = posted(111).contentView.apply(app, null).findViewById(R.id.img_0);
        assertEquals(View.VISIBLE, state.getVisibility());
        assertEquals(R.drawable.apps_v2, shadowOf(state.getDrawable()).getCreatedFromResId());

        foreground("com.other");
        // Leaving the rule app restores the saved music volume and ringer mode within one more
        // check, and the overlay shows the pair reversed.
        ticks(750);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertFalse(prefs.getBoolean("auto_jikkoutyuu", true));
        o = overlay();
        assertEquals("10", text(o, R.id.text2));
        assertEquals("3", text(o, R.id.text2_2));
        assertEquals("Vibrate", text(o, R.id.text8));
        assertEquals("Normal", text(o, R.id.text8_2));
        View toast = o.findViewById(R.id.thumb_toast);
        // The toast is still opaque 500 ms after it appears; after about 6.7 s more its alpha
        // reaches zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1f, toast.getAlpha(), 0f);
        ticks(5700);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0f, toast.getAlpha(), 0f);

        // Destroys the service here and clears sc so tearDown does not destroy it twice, then
        // shows the overlay window is gone.
        sc.destroy();
        sc = null;
        assertNull(overlay());
    }

    @Test
    public void screenOffPausesPollingAndScreenOnResumesIt() throws Exception {
        addRow("com.game");
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        start();
        // ticks(0) runs only what is already queued, such as the service's first posts or a
        // broadcast delivery.
        ticks(0);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ticks(0);
        foreground("com.game");
        // With the screen off, 800 ms pass with the rule app in front, yet the volume is
        // untouched.
        ticks(800);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ticks(0);
        // The first idle delivers screen on; the next 300 ms let polling restart and apply the
        // rule.
        ticks(300);
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void appSwitchesThatChangeNothingKeepOneOverlay() throws Exception {
        // Neither app has a rule, so both checks change nothing and no second overlay window is
        // added.
        foreground("com.a");
        start();
        ticks(300);
        foreground("com.b");
        ticks(750);
        assertEquals(1, windows().size());
    }

    @Test
    public void powerOffStopsPollingAndReceiversAndPowerOnRegistersThemAgain() throws Exception {
        addRow("com.game");
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        start();
        // A repeat start command must not register the receivers a second time; each count stays
        // 1.
        sc.startCommand(0, 2);
        assertEquals(1, receivers(Intent.ACTION_SCREEN_ON, ScreenReceiver.class));
        assertEquals(1, receivers(Intent.ACTION_SCREEN_OFF, ScreenReceiver.class));
        assertEquals(1, receivers(Intent.ACTION_HEADSET_PLUG, HeadsetStateReceiver.class));
        ticks(0);

        // apply updates the in-memory values at once, so the command below already sees dousatyuu
        // false. The service unregisters its receivers and stops polling, yet stays in the
        // foreground under id 111.
        prefs.edit().putBoolean("dousatyuu", false).apply();
        sc.startCommand(0, 3);
        ticks(0);
        assertEquals(0, receivers(Intent.ACTION_SCREEN_OFF, ScreenReceiver.class));
        assertEquals(0, receivers(Intent.ACTION_HEADSET_PLUG, HeadsetStateReceiver.class));
        foreground("com.game");
        ticks(800);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(111, shadowOf(sc.get()).getLastForegroundNotificationId());

        prefs.edit().putBoolean("dousatyuu", true).apply();
        // Turning power back on registers each receiver exactly once again.
        sc.startCommand(0, 4);
        assertEquals(1, receivers(Intent.ACTION_SCREEN_OFF, ScreenReceiver.class));
        assertEquals(1, receivers(Intent.ACTION_HEADSET_PLUG, HeadsetStateReceiver.class));
    }

    @Test
    public void stateFlagHoldsAppChangesAndMessageOffHidesOverlay() throws Exception {
        addRow("com.game");
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // While charging_jikkoutyuu is set, app rules are held back; message false hides the toast
        // view.
        prefs.edit().putBoolean("charging_jikkoutyuu", true).putBoolean("message", false).apply();
        foreground("com.game");
        start();
        ticks(300);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        prefs.edit().putBoolean("charging_jikkoutyuu", false).apply();
        // Once the flag clears, the next check within 750 ms applies the rule.
        ticks(750);
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(View.GONE, overlay().findViewById(R.id.thumb_toast).getVisibility());
    }

    @Test
    public void notificationFollowsPatternPriorityAndMuteState() {
        // Defaults: notification id 111 on my_channel_id_01 at maximum priority, with text0 and
        // img_0 hidden.
        DetectService s = start();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals(111, shadowOf(s).getLastForegroundNotificationId());
        assertEquals("my_channel_id_01", n.getChannelId());
        assertEquals(Notification.PRIORITY_MAX, n.priority);
        View v = n.contentView.apply(app, null);
        assertEquals(View.GONE, v.findViewById(R.id.text0).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.img_0).getVisibility());
        Class<?>[] opens = {NotifiClickActivity.class, NotifiClickActivity2.class, NotifiClickActivity3.class, MainActivity.class};
        int[] ids = {R.id.view1, R.id.view2, R.id.view3, R.id.view4};
        // Each of the four click areas, view1 to view4, opens its own activity.
        for (int i = 0; i < 4; i++) {
            v.findViewById(ids[i]).performClick();
            assertEquals(opens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }

        // notifi_pattern 2 with notifi_priority 1 gives minimum priority, and mastermuting shows
        // text0, still under id 111.
        prefs.edit().putInt("notifi_pattern", 2).putInt("notifi_priority", 1).putBoolean("mastermuting", true).apply();
        sc.startCommand(0, 2);
        n = shadowOf(s).getLastForegroundNotification();
        assertEquals(111, shadowOf(s).getLastForegroundNotificationId());
        assertEquals(Notification.PRIORITY_MIN, n.priority);
        assertEquals(View.VISIBLE, n.contentView.apply(app, null).findViewById(R.id.text0).getVisibility());

        prefs.edit().putBoolean("mastermuting", false).apply();
        // Pattern 2 with muting off switches to id 999.
        sc.startCommand(0, 3);
        assertEquals(999, shadowOf(s).getLastForegroundNotificationId());

        prefs.edit().putInt("notifi_pattern", 3).putBoolean("mastermuting", true).apply();
        // Pattern 3 uses id 999 on my_channel_id_0111111, and tapping it opens
        // NotifiSettingActivity100.
        sc.startCommand(0, 4);
        n = shadowOf(s).getLastForegroundNotification();
        assertEquals(999, shadowOf(s).getLastForegroundNotificationId());
        assertEquals("my_channel_id_0111111", n.getChannelId());
        assertEquals(NotifiSettingActivity100.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /**
     * Counts only receivers of the given class, so others registered for the same action are
     * ignored.
     */
    private int receivers(String action, Class<?> type) {
        int count = 0;
        for (Object r : shadowOf(app).getReceiversForIntent(new Intent(action))) if (type.isInstance(r)) count++;
        return count;
    }
}
