/*
 * Robolectric tests for editing volume rules. The rules are edited from MainActivity's second tab,
 * AppListActivity, and the rule dialog shown under the fragment tag "dialog". Each rule is one row
 * of "mytable" in SoundControlDbHelper, keyed by package_name; charging and plug_on use their own
 * names as keys. col() reads a column of that row and insists there is exactly one. A boolean
 * preference under the same key follows the dialog's switches. setUp() registers three fake
 * launcher apps and makes AsyncTask work run inline, so the app list is filled once the main
 * looper idles.
 */
package jp.gartenia.android.volumecontrolpro;

import static android.media.AudioManager.STREAM_ALARM;
import static android.media.AudioManager.STREAM_MUSIC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class RuleEditingTest {
    private Application app;
    private SharedPreferences prefs;
    private AudioManager audio;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("app", Context.MODE_PRIVATE);
        audio = app.getSystemService(AudioManager.class);
        // Background AsyncTask work runs directly on the calling thread. Only the posted result
        // then needs a looper idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The labels are listed out of alphabetical order, so the sorting checks below mean
        // something.
        String[][] apps = {{"com.example.beta", "Beta"}, {"com.example.alpha", "Alpha"}, {"com.example.gamma", "Gamma"}};
        for (String[] a : apps) {
            ResolveInfo ri = new ResolveInfo();
            ri.activityInfo = new ActivityInfo();
            ri.activityInfo.packageName = a[0];
            ri.activityInfo.name = a[0] + ".Main";
            ri.activityInfo.applicationInfo = new ApplicationInfo();
            ri.activityInfo.applicationInfo.packageName = a[0];
            ri.nonLocalizedLabel = a[1];
            // Each entry answers a launcher query (ACTION_MAIN with CATEGORY_LAUNCHER), which is
            // how the list finds installed apps.
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
        }
    }

    @Test
    public void secondTabOpensAppListAndChargingAndHeadphoneRules() {
        // These values are set before the tab opens, so a newly made charging row copies them.
        // Music 9 goes to volume2, and vibrate is stored as sound_mode 2.
        audio.setStreamVolume(STREAM_MUSIC, 9, 0);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bottom_navigation).findViewById(R.id.navigation2).performClick();
        idle();
        View tab = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        // The expand control toggles the description between VISIBLE and GONE on each tap.
        tab.findViewById(R.id.expand).performClick();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.setsumei).getVisibility());
        tab.findViewById(R.id.expand).performClick();
        assertEquals(View.GONE, tab.findViewById(R.id.setsumei).getVisibility());
        tab.findViewById(R.id.layout0).performClick();
        assertEquals(AppListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        tab.findViewById(R.id.layout1).performClick();
        // The first tap on the charging row creates its database row with volume_switch 0. Turning
        // the switch on writes 1 and sets the "charging" preference.
        Dialog d = shown(main);
        assertEquals(9, col("charging", "volume2"));
        assertEquals(2, col("charging", "sound_mode"));
        assertEquals(0, col("charging", "volume_switch"));
        d.findViewById(R.id.volume_switch).performClick();
        assertEquals(1, col("charging", "volume_switch"));
        assertTrue(prefs.getBoolean("charging", false));
        d.findViewById(R.id.dialog_button2).performClick();
        idle();
        assertFalse(d.isShowing());

        // plug_on gets its own row, with the switch off and its preference false.
        tab.findViewById(R.id.layout2).performClick();
        shown(main);
        assertEquals(0, col("plug_on", "volume_switch"));
        assertFalse(prefs.getBoolean("plug_on", false));
    }

    @Test
    public void appListShowsLauncherAppsRuledFirstAndClosesOnBackAndSystemDialogs() {
        // A true preference marks gamma as ruled, so it is listed first and shows the rotation
        // indicator. The rest follow by label, so Alpha comes before Beta. Opening the list also
        // stores false for apps that had no preference.
        prefs.edit().putBoolean("com.example.gamma", true).commit();
        AppListActivity list = openList();
        assertEquals("com.example.gamma", AppListActivity.apps.get(0).packageName);
        assertEquals(View.VISIBLE, row(list, "Gamma").findViewById(R.id.image_rotation).getVisibility());
        assertTrue(indexOf("Alpha") < indexOf("Beta"));
        assertTrue(prefs.contains("com.example.alpha"));
        assertFalse(prefs.getBoolean("com.example.alpha", true));

        Dialog d = openAppRule(list, "Alpha");
        assertNotNull(((ImageView) d.findViewById(R.id.select_imgview)).getDrawable());
        // The dialog reuses the row's Drawable object rather than loading the icon again.
        assertSame(((ImageView) row(list, "Alpha").findViewById(R.id.image)).getDrawable(),
                ((ImageView) d.findViewById(R.id.select_imgview)).getDrawable());
        assertEquals(0, col("com.example.alpha", "muon_mode_switch"));
        // The row's indicator follows the muon switch. It becomes VISIBLE after switching on and
        // INVISIBLE after switching off, once the looper has run.
        d.findViewById(R.id.muon_switch).performClick();
        idle();
        assertEquals(View.VISIBLE, row(list, "Alpha").findViewById(R.id.image_rotation).getVisibility());
        d.findViewById(R.id.muon_switch).performClick();
        idle();
        assertEquals(View.INVISIBLE, row(list, "Alpha").findViewById(R.id.image_rotation).getVisibility());

        list.findViewById(R.id.back_img).performClick();
        assertTrue(list.isFinishing());
        AppListActivity other = openList();
        // A second list instance must finish when the system-dialog close broadcast arrives, and
        // not only through its own back button.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        idle();
        assertTrue(other.isFinishing());
    }

    @Test
    public void settingsDialogControlsSwitchesAndReopen() {
        // AppListActivity serves only as a FragmentActivity host for the charging-style dialog.
        ActivityController<AppListActivity> host = Robolectric.buildActivity(AppListActivity.class).setup();
        checkRules("plug_on", () -> {
            new VolumeSettingsFragment.VolumeSettingsDialog("plug_on").show(host.get().getSupportFragmentManager(), "dialog");
            return shown(host.get());
        });
        // Turning the device rebuilds the open dialog for the same key.
        host.recreate();
        // "4" is the alarm volume checkRules stored with genzaiti. The rebuilt dialog reads the
        // saved row, not the current alarm volume 1.
        assertEquals("4", ((TextView) shown(host.get()).findViewById(R.id.volume1_text)).getText().toString());
    }

    @Test
    public void appDialogControlsSwitchesAndReopen() {
        AppListActivity list = openList();
        checkRules("com.example.beta", () -> openAppRule(list, "Beta"));
    }

    /** Each control writes its column; switches move frames, images and the key's preference; a reopen shows the row. */
    private void checkRules(String key, Supplier<Dialog> open) {
        // Set before opening, so the new row records alarm volume 2 in volume1; check3 starts at
        // 1.
        audio.setStreamVolume(STREAM_ALARM, 2, 0);
        Dialog d = open.get();
        assertEquals(2, col(key, "volume1"));
        assertEquals(1, col(key, "check3"));
        SeekBar seek = d.findViewById(R.id.seek1);
        // Moving the seek bar alone leaves the row at 2. Only onStopTrackingTouch writes it, so
        // the listener is called directly because a programmatic change never fires it.
        seek.setProgress(5);
        assertEquals(2, col(key, "volume1"));
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertEquals(5, col(key, "volume1"));
        audio.setStreamVolume(STREAM_ALARM, 4, 0);
        audio.setStreamVolume(STREAM_MUSIC, 6, 0);
        // genzaiti copies the current streams into the row: alarm 4 goes to volume1 and music 6 to
        // volume2. It also moves the music seek bar to 6.
        d.findViewById(R.id.genzaiti).performClick();
        assertEquals(4, col(key, "volume1"));
        assertEquals(6, col(key, "volume2"));
        assertEquals(6, ((SeekBar) d.findViewById(R.id.seek2)).getProgress());
        d.findViewById(R.id.checkbox3).performClick();
        assertEquals(0, col(key, "check3"));
        d.findViewById(R.id.checkbox3).performClick();
        assertEquals(1, col(key, "check3"));
        d.findViewById(R.id.checkbox7).performClick();
        assertEquals(0, col(key, "check7"));
        // Choosing the third ringer option stores 3 and clears the first radio, so the radios
        // behave as one group.
        d.findViewById(R.id.sound_mode_layout3).performClick();
        assertEquals(3, col(key, "sound_mode"));
        assertFalse(((RadioButton) d.findViewById(R.id.sound_mode1)).isChecked());
        d.findViewById(R.id.muon_layout1).performClick();
        assertEquals(1, col(key, "muon_mode"));
        assertFalse(((RadioButton) d.findViewById(R.id.muon_mode2)).isChecked());

        // Each frame is GONE while its switch is on and VISIBLE once it is off. With volume and
        // sound on, frame1 is gone; switching volume off shows it again.
        d.findViewById(R.id.volume_switch).performClick();
        d.findViewById(R.id.sound_switch).performClick();
        assertEquals(View.GONE, d.findViewById(R.id.frame1).getVisibility());
        assertEquals(R.mipmap.onswitch2, image(d, R.id.sound_switch));
        assertEquals(1, col(key, "sound_mode_switch"));
        d.findViewById(R.id.volume_switch).performClick();
        assertEquals(View.VISIBLE, d.findViewById(R.id.frame1).getVisibility());
        assertEquals(R.mipmap.offswitch2, image(d, R.id.volume_switch));
        // The key's preference stays true while the sound switch is still on. It turns false once
        // the volume, sound and muon switches are all off.
        assertTrue(prefs.getBoolean(key, false));
        d.findViewById(R.id.sound_switch).performClick();
        assertFalse(prefs.getBoolean(key, true));
        d.findViewById(R.id.muon_switch).performClick();
        assertEquals(View.GONE, d.findViewById(R.id.frame3).getVisibility());
        d.findViewById(R.id.dialog_button2).performClick();
        idle();

        // The alarm is changed before reopening, so the check below proves an existing row is
        // shown as stored (4), not sampled again.
        audio.setStreamVolume(STREAM_ALARM, 1, 0);
        Dialog again = open.get();
        assertEquals("4", ((TextView) again.findViewById(R.id.volume1_text)).getText().toString());
        assertFalse(((CheckBox) again.findViewById(R.id.checkbox7)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.sound_mode3)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.muon_mode1)).isChecked());
        assertEquals(View.GONE, again.findViewById(R.id.frame3).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.frame2).getVisibility());
        assertEquals(R.mipmap.onswitch2, image(again, R.id.muon_switch));
        assertEquals(1, col(key, "muon_mode_switch"));
    }

    private AppListActivity openList() {
        AppListActivity list = Robolectric.buildActivity(AppListActivity.class).setup().get();
        idle();
        return list;
    }

    private Dialog openAppRule(AppListActivity list, String label) {
        row(list, label).performClick();
        return shown(list);
    }

    /**
     * Searches the static app list that AppListActivity fills; returns -1 when the label is
     * absent.
     */
    private static int indexOf(String label) {
        for (int i = 0; i < AppListActivity.apps.size(); i++) {
            if (label.equals(AppListActivity.apps.get(i).label)) return i;
        }
        return -1;
    }

    /**
     * A ListView holds child views only for visible rows, so the list position is made relative to
     * the first visible one. The row must be on screen.
     */
    private static View row(AppListActivity list, String label) {
        ListView view = list.findViewById(R.id.listView);
        return view.getChildAt(indexOf(label) - view.getFirstVisiblePosition());
    }

    /**
     * Idles first, so the pending fragment transaction has committed and the dialog exists before
     * the tag lookup.
     */
    private static Dialog shown(FragmentActivity a) {
        idle();
        Dialog d = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        assertTrue(d.isShowing());
        return d;
    }

    /**
     * Returns the resource id Robolectric recorded for the drawable, so switch images can be
     * compared with mipmap ids.
     */
    private static int image(Dialog d, int id) {
        return shadowOf(((ImageView) d.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Reads a column of the key's row, which must be its only one. */
    private int col(String key, String column) {
        // Each call opens a fresh helper and closes its database in finally. A missing or
        // duplicate row for the key fails the count check.
        SQLiteDatabase db = new SoundControlDbHelper(app).getReadableDatabase();
        try (Cursor c = db.query("mytable", null, "package_name=?", new String[]{key}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getInt(c.getColumnIndexOrThrow(column));
        } finally {
            db.close();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
