/*
 * Robolectric tests for the third tab of MainActivity, which stores notification and pop overlay
 * settings in the "app" preferences, and for PopService. settingsTab() opens the tab, then clears
 * the recorded service starts and stops. After that, nextStarted() and nextStopped() see only what
 * later taps cause. Most checks follow one pattern: tap a row, then compare the stored preference,
 * the row's text or switch image, and which of DetectService, PermissionAutobackService or
 * PopService were stopped or started. PopService is also run directly to check its foreground
 * notification and the fade of its overlay image.
 */
package jp.gartenia.android.volumecontrolpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("app", Context.MODE_PRIVATE);
    private ActivityController<MainActivity> controller;

    private View settingsTab() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.bottom_navigation).findViewById(R.id.navigation3).performClick();
        // idle(0) runs only tasks already due, with no clock advance.
        idle(0);
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof ThirdSettingsFragment);
        shadowOf(app).clearStartedServices();
        while (shadowOf(app).getNextStoppedService() != null) ;
        return controller.get().findViewById(R.id.container);
    }

    private static void tap(View root, int id) {
        root.findViewById(id).performClick();
        idle(0);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Returns the short class name of the oldest unread started service, or null when there is
     * none.
     */
    private String nextStarted() {
        Intent i = shadowOf(app).getNextStartedService();
        return i == null ? null : i.getComponent().getShortClassName();
    }

    private String nextStopped() {
        Intent i = shadowOf(app).getNextStoppedService();
        return i == null ? null : i.getComponent().getShortClassName();
    }

    private static int image(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Lists PopService as running in ActivityManager; the fragment only stops PopService when it
     * is listed.
     */
    private void popServiceRunning() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, PopService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    /**
     * Starts DetectService just to read the id of its foreground notification, then destroys it so
     * it does not stay running.
     */
    private int detectServiceNotificationId() {
        ServiceController<DetectService> c = Robolectric.buildService(DetectService.class).create().startCommand(0, 1);
        int id = shadowOf(c.get()).getLastForegroundNotificationId();
        c.destroy();
        return id;
    }

    @Test
    public void notificationRadiosStorePatternAndRestartDetectService() {
        View root = settingsTab();
        assertTrue(((RadioButton) root.findViewById(R.id.radio1)).isChecked());
        // Pattern 1, the default, gives notification id 111. Patterns 2 and 3 give 999, as the
        // loop below checks.
        assertEquals(111, detectServiceNotificationId());
        int[][] cases = {{R.id.radio_layout2, 2, R.id.radio2}, {R.id.radio_layout3, 3, R.id.radio3}, {R.id.radio_layout1, 1, R.id.radio1}};
        for (int[] c : cases) {
            tap(root, c[0]);
            assertEquals(c[1], prefs.getInt("notifi_pattern", 0));
            for (int r : new int[]{R.id.radio1, R.id.radio2, R.id.radio3}) {
                assertEquals(r == c[2], ((RadioButton) root.findViewById(r)).isChecked());
            }
            assertEquals(".DetectService", nextStopped());
            assertEquals(".DetectService", nextStarted());
            assertEquals(c[1] == 1 ? 111 : 999, detectServiceNotificationId());
        }
        // With dousatyuu off, a pattern change still stops DetectService but does not restart it.
        prefs.edit().putBoolean("dousatyuu", false).commit();
        tap(root, R.id.radio_layout3);
        assertEquals(".DetectService", nextStopped());
        assertNull(nextStarted());
    }

    @Test
    public void priorityRowCyclesAndMessageRowToggles() {
        View root = settingsTab();
        TextView priority = root.findViewById(R.id.priority_text);
        // The default priority shows te70. Each tap steps notifi_priority through 1 to 5, and
        // value p shows labels[p - 1], so five taps end back on te70.
        assertEquals(app.getString(R.string.te70), priority.getText().toString());
        int[] labels = {R.string.te66, R.string.te67, R.string.te68, R.string.te69, R.string.te70};
        for (int p = 1; p <= 5; p++) {
            tap(root, R.id.layout4);
            assertEquals(p, prefs.getInt("notifi_priority", 0));
            assertEquals(app.getString(labels[p - 1]), priority.getText().toString());
            assertEquals(".DetectService", nextStopped());
            assertEquals(".DetectService", nextStarted());
        }
        // The stop-without-restart case below has both dousatyuu off and notifi_pattern 3.
        prefs.edit().putBoolean("dousatyuu", false).putInt("notifi_pattern", 3).commit();
        tap(root, R.id.layout4);
        assertEquals(".DetectService", nextStopped());
        assertNull(nextStarted());

        // The message row's switch image follows the "message" preference, which reads as on when
        // unset.
        assertEquals(R.mipmap.onswitch2, image(root, R.id.onoff1));
        tap(root, R.id.layout5);
        assertFalse(prefs.getBoolean("message", true));
        assertEquals(R.mipmap.offswitch2, image(root, R.id.onoff1));
        tap(root, R.id.layout5);
        assertTrue(prefs.getBoolean("message", false));
        assertEquals(R.mipmap.onswitch2, image(root, R.id.onoff1));
    }

    @Test
    public void popRowAsksForOverlayPermissionThenStartsAndStopsPopService() {
        prefs.edit().putBoolean("pop", false).commit();
        View root = settingsTab();
        assertEquals(R.mipmap.offswitch2, image(root, R.id.onoff6));
        // Without overlay permission, the tap leaves pop off and shows OverlayPermissionDialog
        // instead.
        tap(root, R.id.layout6);
        assertFalse(prefs.getBoolean("pop", true));
        Fragment dialog = controller.get().getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(dialog instanceof ThirdSettingsFragment.OverlayPermissionDialog);
        ((ThirdSettingsFragment.OverlayPermissionDialog) dialog).getDialog().findViewById(R.id.dialog_button2).performClick();
        idle(0);
        // Confirming turns pop on. It records PermissionAutobackService with overlay=true as both
        // started and stopped, opens the overlay permission page for this package, and dismisses
        // the dialog.
        assertTrue(prefs.getBoolean("pop", false));
        assertEquals(R.mipmap.onswitch2, image(root, R.id.onoff6));
        Intent back = shadowOf(app).getNextStartedService();
        assertEquals(".PermissionAutobackService", back.getComponent().getShortClassName());
        assertTrue(back.getBooleanExtra("overlay", false));
        assertEquals(".PermissionAutobackService", nextStopped());
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, page.getAction());
        assertEquals("package:" + app.getPackageName(), page.getDataString());
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("dialog"));

        // With permission granted, turning pop on starts PopService only when mastermuting is on.
        // Without it, the first tap below starts nothing.
        ShadowSettings.setCanDrawOverlays(true);
        prefs.edit().putBoolean("pop", false).commit();
        tap(root, R.id.layout6);
        assertTrue(prefs.getBoolean("pop", false));
        assertNull(nextStarted());
        prefs.edit().putBoolean("pop", false).putBoolean("mastermuting", true).commit();
        tap(root, R.id.layout6);
        assertEquals(".PopService", nextStarted());

        // Turning pop off stops nothing here because PopService is not listed as running; the next
        // case lists it.
        tap(root, R.id.layout6);
        assertFalse(prefs.getBoolean("pop", true));
        assertEquals(R.mipmap.offswitch2, image(root, R.id.onoff6));
        assertNull(nextStopped());
        prefs.edit().putBoolean("pop", true).commit();
        popServiceRunning();
        tap(root, R.id.layout6);
        assertEquals(".PopService", nextStopped());
    }

    @Test
    public void popPatternRowSwitchesAndRestartsPopServiceOnlyWhenOnAndMuted() {
        View root = settingsTab();
        TextView pattern = root.findViewById(R.id.float_pattern_text);
        // The pattern alternates 1, 2, 1 and is shown as its number. With mastermuting off, no
        // restart follows.
        assertEquals("1", pattern.getText().toString());
        tap(root, R.id.layout7);
        assertEquals(2, prefs.getInt("pop_pattern", 0));
        assertEquals("2", pattern.getText().toString());
        assertNull(nextStarted());

        // pop has not been stored in this test, so this restart runs with it unset. It happens
        // once PopService is listed as running and muting is on.
        prefs.edit().putBoolean("mastermuting", true).commit();
        popServiceRunning();
        tap(root, R.id.layout7);
        assertEquals(1, prefs.getInt("pop_pattern", 0));
        assertEquals("1", pattern.getText().toString());
        assertEquals(".PopService", nextStopped());
        assertEquals(".PopService", nextStarted());

        // With pop off, a pattern change no longer starts PopService.
        prefs.edit().putBoolean("pop", false).commit();
        tap(root, R.id.layout7);
        assertEquals(2, prefs.getInt("pop_pattern", 0));
        assertNull(nextStarted());
    }

    /**
     * Unlike the other overlay helper, this returns every window manager view without filtering or
     * idling.
     */
    private static List<View> overlays() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    @Test
    public void popServiceShowsQuietNotificationAndSlidesItsOverlayInAndOut() {
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<PopService> c = Robolectric.buildService(PopService.class).create().startCommand(0, 1);
        // PopService runs in the foreground as id 999, titled ff4, on a channel of minimum
        // importance.
        Notification n = shadowOf(c.get()).getLastForegroundNotification();
        assertEquals(999, shadowOf(c.get()).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.ff4), n.extras.getString(Notification.EXTRA_TITLE));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(NotificationManager.IMPORTANCE_MIN, nm.getNotificationChannel(n.getChannelId()).getImportance());
        assertEquals(1, overlays().size());
        View image = overlays().get(0).findViewById(R.id.quick_img);
        // Pattern 1 sizes the image 48 dp in pixels; the 0.5 tolerance covers rounding to whole
        // pixels.
        assertEquals(48 * app.getResources().getDisplayMetrics().density, image.getLayoutParams().width, 0.5);
        // At 50 ms the image is still transparent. By 650 ms it has faded in, and 400 ms after
        // destroy it has faded out and the window is gone.
        idle(50);
        assertEquals(0f, image.getAlpha(), 0.01);
        idle(600);
        assertEquals(1f, image.getAlpha(), 0.01);
        c.destroy();
        idle(400);
        assertEquals(0f, image.getAlpha(), 0.01);
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void popServiceStopsItselfWithoutPermissionAndUsesPattern2() {
        // Without overlay permission the service stops itself, posts no foreground notification
        // and adds no window.
        ServiceController<PopService> c = Robolectric.buildService(PopService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        assertNull(shadowOf(c.get()).getLastForegroundNotification());
        assertTrue(overlays().isEmpty());

        ShadowSettings.setCanDrawOverlays(true);
        prefs.edit().putInt("pop_pattern", 2).commit();
        c = Robolectric.buildService(PopService.class).create().startCommand(0, 1);
        assertFalse(shadowOf(c.get()).isStoppedBySelf());
        assertEquals(1, overlays().size());
        View image = overlays().get(0).findViewById(R.id.quick_img);
        // pop_pattern 2 gives a 32 dp image instead of 48 dp.
        assertEquals(32 * app.getResources().getDisplayMetrics().density, image.getLayoutParams().width, 0.5);
    }
}
