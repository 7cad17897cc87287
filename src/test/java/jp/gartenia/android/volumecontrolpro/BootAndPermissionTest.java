/*
 * Checks the app's entry points that run without the user on screen. The boot and package-update
 * receivers reset or fill in values in the shared "app" preferences and decide whether
 * DetectService is started. PermissionAutobackService waits for a permission grant and then
 * reopens MainActivity, and the Review activity has two buttons. Each case seeds preferences or
 * Robolectric shadows, sends a broadcast or builds the component, and runs the main looper. It
 * then reads back the preferences and the activity and service starts that the shadow application
 * records.
 */
package jp.gartenia.android.volumecontrolpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class BootAndPermissionTest {
    /**
     * JUnit makes a new instance per test, so these fields bind to that test's application and its
     * "app" preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final SharedPreferences prefs = app.getSharedPreferences("app", Context.MODE_PRIVATE);

    /**
     * sendBroadcast only queues delivery on the main looper; idling it runs the receivers, so
     * their writes are visible to the next assertion.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertStarted(Class<?> cls, Intent intent) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
    }

    /** Lets the service's 700 ms timer tick for up to ms, returning the activity it opened. */
    private Intent tick(long ms) throws InterruptedException {
        // Polls in 20 ms real-time steps and idles the main looper after each sleep so whatever
        // the service posted runs. peek leaves the start queued, so the loop stops as soon as one
        // appears. tick(300) makes at most 15 rounds, under one 700 ms period.
        for (long t = 0; t < ms && shadowApp.peekNextStartedActivity() == null; t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowApp.getNextStartedActivity();
    }

    @Test
    public void bootClearsMuteAndStartsDetectService() {
        // dousatyuu true: boot must clear the mute flag and start DetectService.
        prefs.edit().putBoolean("mastermuting", true).putBoolean("dousatyuu", true).commit();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(prefs.getBoolean("mastermuting", true));
        assertStarted(DetectService.class, shadowApp.getNextStartedService());

        // dousatyuu false: the mute flag is still cleared but no service starts.
        // getNextStartedService already consumed the earlier start, so null means nothing new.
        prefs.edit().putBoolean("mastermuting", true).putBoolean("dousatyuu", false).commit();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(prefs.getBoolean("mastermuting", true));
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void updateSetsMissingMuteMethodAndStartsDetectService() {
        prefs.edit().putBoolean("dousatyuu", true).commit();
        broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // With no mute_method stored, the default build model gets 1.
        assertEquals(1, prefs.getInt("mute_method", 0));
        assertStarted(DetectService.class, shadowApp.getNextStartedService());

        // A Pixel 7 model yields 2 instead. Clearing prefs first removes the stored value so the
        // receiver fills it in again.
        ShadowBuild.setModel("Pixel 7");
        prefs.edit().clear().putBoolean("dousatyuu", false).commit();
        broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(2, prefs.getInt("mute_method", 0));
        assertNull(shadowApp.getNextStartedService());

        // An existing value, here 3, is kept rather than overwritten.
        prefs.edit().putInt("mute_method", 3).commit();
        broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(3, prefs.getInt("mute_method", 0));

        prefs.edit().clear().putBoolean("dousatyuu", true).commit();
        // The generic package-replaced action changes nothing and starts nothing, even when aimed
        // straight at the receiver.
        broadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED).setClass(app, UpdateBroadcastReceiver.class));
        assertFalse(prefs.contains("mute_method"));
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void overlayDialogServiceReturnsToMainActivityOnceGranted() throws Exception {
        // With the intro marked seen and usage access granted, overlay is the first missing
        // permission, so MainActivity opens its overlay prompt.
        prefs.edit().putBoolean("intro_hyoujizumi", true).commit();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        DialogFragment d = (DialogFragment) m.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(d instanceof MainActivity.OverlayPermissionDialog);
        // Drops the DetectService start from MainActivity's setup, so the next started service is
        // the one the prompt's button launches.
        shadowApp.clearStartedServices();
        d.getDialog().findViewById(R.id.dialog_button2).performClick();
        Intent start = shadowApp.getNextStartedService();
        assertStarted(PermissionAutobackService.class, start);
        // Discards the settings page the button opened, so tick sees only starts made by the
        // service.
        shadowApp.clearNextStartedActivities();

        // A second start before the grant replaces the first watch.
        ServiceController<PermissionAutobackService> c = Robolectric.buildService(PermissionAutobackService.class, start).create().startCommand(0, 1).startCommand(0, 2);
        // The service runs in the foreground under id 999 on a minimum-importance channel.
        assertEquals(999, shadowOf(c.get()).getLastForegroundNotificationId());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_MIN, nm.getNotificationChannel("my_channel_id_0111111").getImportance());
        assertNull(tick(300));
        ShadowSettings.setCanDrawOverlays(true);
        // After the grant the service opens MainActivity with FLAG_ACTIVITY_NEW_TASK, which a
        // non-activity context needs to start an activity. The empty tick that follows shows it
        // opens only once despite two start commands.
        Intent open = tick(2000);
        assertStarted(MainActivity.class, open);
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(tick(800));

        // Drains the stopped-service queue; the call in the condition does the work.
        while (shadowApp.getNextStoppedService() != null) { }
        // Opening MainActivity with the returned intent stops the waiting service.
        Robolectric.buildActivity(MainActivity.class, open).setup();
        assertStarted(PermissionAutobackService.class, shadowApp.getNextStoppedService());
    }

    /**
     * Starts one watch with the given extras and requires that MainActivity be opened within 2 s.
     */
    private PermissionAutobackService runService(Intent extras) throws InterruptedException {
        PermissionAutobackService s = Robolectric.buildService(PermissionAutobackService.class, extras).create().startCommand(0, 1).get();
        assertStarted(MainActivity.class, tick(2000));
        return s;
    }

    @Test
    public void policyUsageAndAccessibilityGrantsReturnToMainActivity() throws Exception {
        prefs.edit().putBoolean("app_betsu", false).commit();
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        runService(new Intent().putExtra("notification_policy_access", true));

        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Usage-stats watch with save false: the service stops itself and leaves app_betsu false.
        PermissionAutobackService usage = runService(new Intent().putExtra("detect_by_accessibility", false).putExtra("save", false));
        assertTrue(shadowOf(usage).isStoppedBySelf());
        assertFalse(prefs.getBoolean("app_betsu", true));

        // Turns accessibility on with this package among the colon-separated enabled services.
        // With save true the service stores app_betsu true.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "other/.A:" + app.getPackageName() + "/.B");
        PermissionAutobackService access = runService(new Intent().putExtra("save", true));
        assertTrue(shadowOf(access).isStoppedBySelf());
        assertTrue(prefs.getBoolean("app_betsu", false));
    }

    @Test
    public void reviewButtonsStoreChoiceAndBackIsIgnored() {
        // A review time of 1 ms after the epoch is far enough in the past for MainActivity to open
        // Review.
        prefs.edit().putLong("reviewtime", 1).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent intent = shadowApp.getNextStartedActivity();
        assertStarted(Review.class, intent);

        Review later = Robolectric.buildActivity(Review.class, intent).setup().get();
        later.onBackPressed();
        assertFalse(later.isFinishing());
        // button1 records the choice and closes without opening anything. button2, below, also
        // records it and opens the store page.
        later.findViewById(R.id.button1).performClick();
        assertTrue(later.isFinishing());
        assertTrue(prefs.getBoolean("reviewzumi", false));
        assertNull(shadowOf(later).getNextStartedActivity());

        prefs.edit().putBoolean("reviewzumi", false).commit();
        Review rate = Robolectric.buildActivity(Review.class, intent).setup().get();
        rate.findViewById(R.id.button2).performClick();
        assertTrue(rate.isFinishing());
        assertTrue(prefs.getBoolean("reviewzumi", false));
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(rate).getNextStartedActivity().getDataString());
    }
}
