/*
 * Drives MainActivity under Robolectric with set permissions and stored preferences, and checks
 * what it writes, starts and shows. That covers default settings, the power switch and
 * DetectService, the bottom tabs, the drawer items, the permission prompts and the review and
 * update notices. Helpers turn the shadow application's queues of started and stopped activities
 * and services into short strings. Each getNext call consumes an entry, so tests drain the queues
 * before the step they check. Dialogs are found by the fragment tag "dialog".
 */
package jp.gartenia.android.volumecontrolpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("app", Context.MODE_PRIVATE);

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets usage-stats access, overlay permission and notification-policy access in one call, so
     * each case states all three.
     */
    private void grant(boolean usage, boolean overlay, boolean policy) {
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                app.getPackageName(), usage ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
        ShadowSettings.setCanDrawOverlays(overlay);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(policy);
    }

    private static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return c;
    }

    /**
     * Pausing and resuming re-runs onResume, which is how these tests make the activity notice a
     * changed grant or preference.
     */
    private static void resume(ActivityController<MainActivity> c) {
        c.pause().resume();
        idle();
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Services started (or stopped) since the last call. */
    private String services(boolean started) {
        StringBuilder s = new StringBuilder();
        // Each round consumes one entry, printed as its short class name plus its extras Bundle
        // when present, e.g. ".DetectService ".
        for (Intent i; (i = started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService()) != null; )
            s.append(i.getComponent().getShortClassName()).append(i.getExtras() == null ? "" : i.getExtras()).append(' ');
        return s.toString();
    }

    private static Fragment dialog(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    /** True when the dialog's button closed it. */
    private static boolean clickCloses(MainActivity a) {
        // Presses dialog_button2, runs the looper so the dismissal completes, and reports whether
        // the fragment left the manager.
        DialogFragment f = (DialogFragment) dialog(a);
        f.getDialog().findViewById(R.id.dialog_button2).performClick();
        idle();
        return !f.isAdded();
    }

    /** The page opened, the chooser's content or the dialog shown. */
    private String seen(MainActivity a) {
        Intent i = next();
        // Checks in order. No start gives the dialog's simple class name or "none", and a start
        // without EXTRA_INTENT gives its data string. A chooser gives the wrapped SEND intent's
        // type, EMAIL array and text.
        if (i == null) return dialog(a) == null ? "none" : dialog(a).getClass().getSimpleName();
        Intent s = i.getParcelableExtra(Intent.EXTRA_INTENT);
        if (s == null) return i.getDataString();
        assertEquals(Intent.ACTION_CHOOSER + Intent.ACTION_SEND, i.getAction() + s.getAction());
        return s.getType() + " " + Arrays.toString(s.getStringArrayExtra(Intent.EXTRA_EMAIL)) + " " + s.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static void settle(DrawerLayout d) {
        // DrawerLayout's slide advances only when computeScroll is called, so this steps 40 rounds
        // of 20 ms, 800 ms in all, to let an open or close finish.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            d.computeScroll();
        }
    }

    @Test
    public void mainScreenOpensAfterIntro() {
        prefs.edit().putBoolean("intro_hyoujizumi", true).commit();
        // All permissions are granted and the intro is seen, so no prompt interferes with the
        // defaults check.
        grant(true, true, true);
        MainActivity a = start().get();
        // The first start writes defaults: mute_method 1 for the default model, notifi_priority 5,
        // and pop and message on.
        assertEquals(1, prefs.getInt("mute_method", 0));
        assertEquals(5, prefs.getInt("notifi_priority", 0));
        assertTrue(prefs.getBoolean("pop", false) && prefs.getBoolean("message", false));
        assertEquals(ActionBar.DISPLAY_SHOW_CUSTOM, a.getSupportActionBar().getDisplayOptions());
        assertEquals("Volume Control", ((TextView) a.getSupportActionBar().getCustomView()).getText().toString());
        assertTrue(((Switch) a.findViewById(R.id.drawer_onoff1)).isChecked());
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FirstFragment);
        assertTrue(services(true).contains(".DetectService"));
    }

    @Test
    public void powerSwitchStoresStateAndDrivesDetectService() {
        Switch power = start().get().findViewById(R.id.drawer_onoff1);
        // Six state flags set beforehand must all be cleared when power is switched off.
        String[] flags = {"auto_jikkoutyuu", "app_betsu_jikkoutyuu", "charging_jikkoutyuu", "plug_jikkoutyuu", "bluetooth_jikkoutyuu", "receiver_stop"};
        SharedPreferences.Editor e = prefs.edit();
        for (String f : flags) e.putBoolean(f, true);
        e.commit();
        // Drains both queues so only the clicks' effects are compared.
        services(true);
        services(false);
        power.performClick();
        assertFalse(power.isChecked() || prefs.getBoolean("dousatyuu", true));
        for (String f : flags) assertFalse(f, prefs.getBoolean(f, true));
        // Switching off only sends DetectService a start command, and switching on both starts and
        // stops it. With notifi_pattern 3, switching off again does the same as switching on.
        assertEquals(".DetectService |", services(true) + "|" + services(false));
        power.performClick();
        assertTrue(power.isChecked() && prefs.getBoolean("dousatyuu", false));
        assertEquals(".DetectService |.DetectService ", services(true) + "|" + services(false));
        prefs.edit().putInt("notifi_pattern", 3).commit();
        power.performClick();
        assertEquals(".DetectService |.DetectService ", services(true) + "|" + services(false));
    }

    @Test
    public void bottomTabsSwapFragmentsAndTintOnlyTheChosenTab() {
        MainActivity a = start().get();
        int[] tabs = {R.id.navigation1, R.id.navigation2, R.id.navigation3};
        String[] labels = {"Volume", "Auto", "Settings"};
        Class<?>[] pages = {FirstFragment.class, VolumeSettingsFragment.class, ThirdSettingsFragment.class};
        int on = app.getColor(R.color.colorNavAccentSelected), off = app.getColor(R.color.colorNavAccentUnselected);
        // Visits Settings, Auto, then Volume. After each click the container holds that tab's
        // fragment and only its label uses the selected color.
        for (int chosen : new int[] {2, 1, 0}) {
            a.findViewById(tabs[chosen]).performClick();
            idle();
            assertEquals(pages[chosen], a.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
            for (int i = 0; i < 3; i++)
                assertEquals(i == chosen ? on : off, TestUtil.findByText(a.findViewById(tabs[i]), TextView.class, labels[i]).getCurrentTextColor());
        }
    }

    @Test
    public void drawerToggleAndItemsEachCloseTheDrawer() {
        // With v230 set, the update notice does not open on start.
        prefs.edit().putBoolean("v230", true).commit();
        MainActivity a = start().get();
        DrawerLayout d = a.findViewById(R.id.drawerLayout);
        // Child 1 of the toolbar is taken as the drawer toggle button.
        View toggle = ((ViewGroup) a.findViewById(R.id.toolbar)).getChildAt(1);
        toggle.performClick();
        settle(d);
        assertTrue(d.isDrawerOpen(Gravity.START));
        toggle.performClick();
        settle(d);
        assertFalse(d.isDrawerVisible(Gravity.START));

        NavigationView nav = a.findViewById(R.id.navigationView);
        String store = "details?id=" + app.getPackageName();
        String mail = "message/rfc822 [support@feedback.example] Model: " + Build.MODEL + "\nAPI: " + Build.VERSION.SDK_INT + "\n";
        String[] shown = {"NotesDialog", "ShortcutDialog", "text/plain null Volume Control\nhttps://play.google.com/store/apps/" + store,
                "market://search?q=pub:Example Publisher", mail + "App Version: 1.0\n\n\n", "market://" + store, "UpdateDialog", "none"};
        // Each item is triggered with the drawer open and must close it. Its result is matched
        // through seen, and any dialog is closed before the next item.
        for (int i = 0; i < shown.length; i++) { // notes, shortcut, share, apps, mail, review, update, privacy
            d.openDrawer(Gravity.START, false);
            nav.getMenu().performIdentifierAction(nav.getMenu().getItem(i).getItemId(), 0);
            idle();
            settle(d);
            assertFalse(d.isDrawerVisible(Gravity.START));
            assertEquals(shown[i], seen(a));
            // ShortcutDialog is dismissed directly; other dialogs must close from their own
            // button.
            if (dialog(a) instanceof MainActivity.ShortcutDialog) ((DialogFragment) dialog(a)).dismiss();
            else if (dialog(a) != null) assertTrue(clickCloses(a));
            idle();
        }
        // privacy opens once an app can show it
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-site.example/volumecontrolpro2"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = browser.activityInfo.name = "browser";
        // Registering an activity for the page URL lets the privacy item open it; without one it
        // did nothing.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(page, browser);
        nav.getMenu().performIdentifierAction(R.id.privacy, 0);
        assertEquals(page.getDataString(), seen(a));
    }

    @Test
    public void missingPermissionsPromptOneAtATimeOnceIntroWasSeen() {
        prefs.edit().putBoolean("v230", true).commit();
        MainActivity.usageDialog = null; // no usage prompt yet in this process
        grant(true, false, true);
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        // Before the intro is marked seen, no prompt is shown, even with overlay permission
        // missing.
        assertNull(dialog(a));
        prefs.edit().putBoolean("intro_hyoujizumi", true).commit();
        resume(c);
        assertTrue(dialog(a) instanceof MainActivity.OverlayPermissionDialog);
        grant(true, true, true); // granted in settings, not through the prompt
        resume(c);
        // A grant made elsewhere removes the open prompt on the next resume.
        assertNull(dialog(a));
        services(true);
        grant(false, false, false);
        resume(c);
        // With all three missing, prompts come one per resume: usage, overlay, then policy. Each
        // row holds the dialog name, the extras sent to PermissionAutobackService and the settings
        // page opened.
        String[][] steps = {{"UsageAccessDialog", "save=false, detect_by_accessibility=false", Settings.ACTION_USAGE_ACCESS_SETTINGS},
                {"OverlayPermissionDialog", "overlay=true", Settings.ACTION_MANAGE_OVERLAY_PERMISSION},
                {"NotificationPolicyDialog", "notification_policy_access=true", Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS}};
        for (int step = 0; step < 3; step++) {
            DialogFragment f = (DialogFragment) dialog(a);
            assertEquals(steps[step][0], f.getClass().getSimpleName());
            // Back is ignored. DetectService is started on resume only once usage access is
            // granted, which is from the second step on.
            f.getDialog().onBackPressed();
            assertTrue(f.getDialog().isShowing());
            assertEquals(step == 0 ? "" : ".DetectService ", services(true)); // only with usage access
            assertTrue(clickCloses(a));
            assertEquals(".PermissionAutobackServiceBundle[{" + steps[step][1] + "}] ", services(true));
            assertEquals(steps[step][2], next().getAction());
            // Grants what was just asked for: usage at every step, overlay from the second, policy
            // at the third.
            grant(true, step >= 1, step >= 2);
            resume(c);
        }
        assertNull(dialog(a));
        // With everything granted, a HUAWEI brand brings up the battery optimization prompt.
        ShadowBuild.setBrand("HUAWEI");
        resume(c);
        assertTrue(dialog(a) instanceof MainActivity.BatteryOptimizeDialog);
    }

    @Test
    public void storedValuesStayAndDecideWhetherResumeStartsDetectService() {
        // A Pixel 7 model gets mute_method 2. With power off and notifi_pattern 2, start leaves
        // DetectService alone.
        ShadowBuild.setModel("Pixel 7");
        prefs.edit().putBoolean("dousatyuu", false).putInt("notifi_pattern", 2).commit();
        ActivityController<MainActivity> c = start();
        assertEquals(2, prefs.getInt("mute_method", 0));
        assertFalse(((Switch) c.get().findViewById(R.id.drawer_onoff1)).isChecked());
        assertEquals("", services(true));
        // notifi_pattern 1 makes resume start DetectService though power is still off.
        prefs.edit().putInt("notifi_pattern", 1).commit();
        resume(c);
        assertEquals(".DetectService ", services(true));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, DetectService.class);
        // Once ActivityManager reports DetectService running, resume starts nothing, even with
        // power on.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        prefs.edit().putBoolean("dousatyuu", true).commit();
        resume(c);
        assertEquals("", services(true));
    }

    @Test
    public void reviewPromptAfterThreeDaysAndUpdateNoticeOnce() {
        long day = 24 * 60 * 60 * 1000L;
        // A review time four days old brings both the update notice and Review. The notice then
        // counts as seen, so a second start shows no dialog.
        prefs.edit().putLong("reviewtime", System.currentTimeMillis() - 4 * day).commit();
        assertTrue(dialog(start().get()) instanceof MainActivity.UpdateDialog);
        assertEquals(Review.class.getName(), next().getComponent().getClassName());
        assertNull(dialog(start().get()));
        // Drains whatever the second start opened.
        next();
        // With reviewzumi true, Review is not opened.
        prefs.edit().putBoolean("reviewzumi", true).commit();
        start();
        assertNull(next());
        // At two days old, Review is not opened, but the update notice shows again because prefs
        // were cleared.
        prefs.edit().clear().putLong("reviewtime", System.currentTimeMillis() - 2 * day).commit();
        assertTrue(dialog(start().get()) instanceof MainActivity.UpdateDialog);
        assertNull(next());
        // a fresh install marks the notice seen without showing it
        prefs.edit().clear().commit();
        assertNull(dialog(start().get()));
        assertTrue(prefs.getBoolean("v230", false));
    }
}
