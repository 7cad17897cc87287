/*
 * Robolectric tests that the quick-settings tile and the shortcut entry points follow the
 * "mastermuting" preference and start the expected activities. muted() writes that preference, and
 * the service callbacks are then called directly so the tile state can be read back. The shortcut
 * tests drive Mute_short through ACTION_CREATE_SHORTCUT and the shortcut dialog from
 * MainActivity's navigation menu. idle() drains the main looper between steps. TileShadow applies
 * only to the test that names it in @Config.
 */
package jp.gartenia.android.volumecontrolpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShortcutTileTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void muted(boolean on) {
        // commit() writes synchronously, so the value is stored before the next service callback
        // runs.
        app.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("mastermuting", on).commit();
    }

    private static void idle() {
        // Runs every task due now on the paused main looper, so posted work such as fragment
        // transactions, dialogs and finishes has happened before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tileShowsMuteAndClickOpensToggle() {
        QuickSettingTileService s = Robolectric.buildService(QuickSettingTileService.class).create().get();
        s.onStartListening();
        // Nothing is stored yet, so the preference reads as false and the tile shows inactive.
        assertEquals(Tile.STATE_INACTIVE, s.getQsTile().getState());
        muted(true);
        // The tile changes only when a callback reads the preference again, so onStartListening is
        // repeated after muted(true).
        s.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, s.getQsTile().getState());
        s.onClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(NotifiClickActivity3.class.getName(), next.getComponent().getClassName());
        // The click starts the activity from a service context, and Android requires
        // FLAG_ACTIVITY_NEW_TASK when starting an activity outside an existing task.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** Robolectric's own TileService shadow is no ShadowService, so stopSelf() would throw. */
    @Implements(TileService.class)
    public static class TileShadow extends ShadowService {
        /**
         * One Tile per shadow, so every getQsTile() call returns the same object, and state set in
         * a callback is the state the assert reads.
         */
        private final Tile tile = Shadow.newInstanceOf(Tile.class);

        @Implementation
        protected Tile getQsTile() {
            return tile;
        }
    }

    /**
     * Applies TileShadow for this test only, so the service also gets ShadowService's stop
     * tracking, which is checked at the end.
     */
    @Test
    @Config(shadows = TileShadow.class)
    public void tileRefreshesOnStopAddAndStartCommand() {
        ServiceController<QuickSettingTileService> c = Robolectric.buildService(QuickSettingTileService.class).create();
        QuickSettingTileService s = c.get();
        muted(true);
        // onTileAdded, onStopListening and onStartCommand each re-read the preference, so each
        // flip of muted() shows up right after the matching call.
        s.onTileAdded();
        assertEquals(Tile.STATE_ACTIVE, s.getQsTile().getState());
        muted(false);
        s.onStopListening();
        assertEquals(Tile.STATE_INACTIVE, s.getQsTile().getState());
        muted(true);
        c.startCommand(0, 1);
        assertEquals(Tile.STATE_ACTIVE, s.getQsTile().getState());
        // Shadow.extract returns the TileShadow attached to the service, which records that
        // startCommand ended with the service stopping itself.
        assertTrue(((ShadowService) Shadow.extract(s)).isStoppedBySelf());
    }

    @Test
    public void muteShortReturnsShortcutAndOpensToggle() throws Exception {
        Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT).setPackage(app.getPackageName());
        // The create-shortcut intent, limited to this package, must resolve through the manifest
        // to Mute_short.
        assertEquals(Mute_short.class.getName(), app.getPackageManager().resolveActivity(create, 0).activityInfo.name);
        Activity a = Robolectric.buildActivity(Mute_short.class, create).setup().get();
        // Waits for the activity to finish, up to 200 sleeps of 10 ms (2 seconds), then drains the
        // looper before checking.
        for (int i = 0; i < 200 && !a.isFinishing(); i++) Thread.sleep(10);
        idle();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        // The result carries the shortcut extras: the intent to launch, a name and an icon
        // resource.
        Intent target = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(Mute_short.class.getName(), target.getComponent().getClassName());
        assertEquals("Mute", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        // ShortcutIconResource holds the icon by resource name, so the expected value is the name
        // of R.mipmap.mute_short.
        assertEquals(app.getResources().getResourceName(R.mipmap.mute_short), icon.resourceName);
        // Besides returning the shortcut, the activity also opened NotifiClickActivity3.
        assertEquals(NotifiClickActivity3.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    private DialogFragment openShortcutDialog(MainActivity m) {
        // Fires the menu item as if tapped; after idle() the dialog fragment is committed under
        // the tag "dialog".
        m.navigationView.getMenu().performIdentifierAction(R.id.action_create_shortcut, 0);
        idle();
        return (DialogFragment) m.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    private static void click(DialogFragment d, int id) {
        // getDialog() is non-null only after the show transaction has run, which
        // openShortcutDialog's idle() ensures.
        d.getDialog().findViewById(id).performClick();
        idle();
    }

    @Test
    public void shortcutDialogPinsShortcutsThatOpenTheApp() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        DialogFragment d = openShortcutDialog(m);
        click(d, R.id.button1);
        click(d, R.id.button2);
        List<ShortcutInfo> pinned = m.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(2, pinned.size());
        // The order of getPinnedShortcuts() is not relied on, so each shortcut is picked by its
        // id.
        ShortcutInfo all = pinned.get(0).getId().equals("all_shortcut") ? pinned.get(0) : pinned.get(1);
        ShortcutInfo mute = pinned.get(0) == all ? pinned.get(1) : pinned.get(0);
        assertEquals("all_shortcut", all.getId());
        assertEquals("Volume Control", all.getShortLabel().toString());
        assertEquals("mute_shortcut", mute.getId());
        assertEquals("Mute", mute.getShortLabel().toString());
        assertEquals(Mute_short.class.getName(), mute.getIntent().getComponent().getClassName());

        // Launching the pinned "all" intent finishes at once after starting an intent that
        // resolves to MainIntroActivity.
        Activity shortcut = Robolectric.buildActivity(All_short.class, all.getIntent()).setup().get();
        assertTrue(shortcut.isFinishing());
        Intent open = shadowOf(shortcut).getNextStartedActivity();
        assertEquals(MainIntroActivity.class.getName(), app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        assertTrue(open.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void shortcutDialogToastsWhenPinningUnsupportedAndCancelCloses() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShortcutManager sm = m.getSystemService(ShortcutManager.class);
        // With pinning reported unsupported, each of the two buttons shows a toast instead of
        // pinning, giving two toasts and no pinned shortcuts.
        shadowOf(sm).setIsRequestPinShortcutSupported(false);
        DialogFragment d = openShortcutDialog(m);
        click(d, R.id.button1);
        click(d, R.id.button2);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Pinned shortcuts are not supported!", ShadowToast.getTextOfLatestToast());
        assertTrue(sm.getPinnedShortcuts().isEmpty());
        click(d, R.id.select4);
        // select4 dismisses the dialog, so the fragment is no longer added.
        assertFalse(d.isAdded());
    }
}
