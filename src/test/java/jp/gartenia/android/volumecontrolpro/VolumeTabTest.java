/*
 * Robolectric tests for the first tab of MainActivity (FirstFragment): one seek bar and label per
 * audio stream, the ringer-mode radios, the mute radios and two expand buttons. screen() builds
 * the activity and checks that FirstFragment fills the container. tap() switches tabs through the
 * bottom navigation. idle() advances the main looper clock so delayed tasks run. id() looks views
 * up by name so loops can build "seek1" to "seek7". The "app" preferences carry the state the
 * fragment reads and writes, such as "first_hyoujityuu", "receiver_stop", "mastermuting" and
 * "mute_method".
 */
package jp.gartenia.android.volumecontrolpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VolumeTabTest {
    /**
     * Index i matches views numbered i + 1, so STREAMS[0] (alarm) pairs with seek1 and
     * volume1_text, and STREAMS[6] (DTMF) with seek7.
     */
    private static final int[] STREAMS = {AudioManager.STREAM_ALARM, AudioManager.STREAM_MUSIC,
            AudioManager.STREAM_RING, AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_SYSTEM,
            AudioManager.STREAM_VOICE_CALL, AudioManager.STREAM_DTMF};
    private final Context app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final SharedPreferences prefs = app.getSharedPreferences("app", Context.MODE_PRIVATE);
    /**
     * Kept by screen() so tap() and the pause/resume steps act on the same activity.
     */
    private ActivityController<MainActivity> controller;

    private View screen() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the tasks queued during setup, such as the first fragment transaction.
        idle(0);
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof FirstFragment);
        return controller.get().findViewById(R.id.container);
    }

    private void tap(int item) {
        controller.get().findViewById(R.id.bottom_navigation).findViewById(item).performClick();
        idle(0);
    }

    private static void idle(long ms) {
        // Advances the looper clock by ms and runs every task that falls due in that time; 0 runs
        // only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static int id(String name) {
        // Resolves a view id by its resource name, so names built in loops can be looked up.
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "jp.gartenia.android.volumecontrolpro");
    }

    private static boolean checked(View root, int id) {
        return ((RadioButton) root.findViewById(id)).isChecked();
    }

    @Test
    public void volumeTabShowsAndSetsEachStream() {
        // Sets stream i to i + 1 before the screen exists, for example alarm 1 and DTMF 7, so the
        // fragment shows these values when it builds its views.
        for (int i = 0; i < 7; i++) audio.setStreamVolume(STREAMS[i], i + 1, 0);
        screen();
        tap(R.id.navigation3);
        // Leaving the first tab clears "first_hyoujityuu"; coming back sets it again.
        assertFalse(prefs.getBoolean("first_hyoujityuu", true));
        tap(R.id.navigation1);
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof FirstFragment);
        View root = controller.get().findViewById(R.id.container);
        assertTrue(prefs.getBoolean("first_hyoujityuu", false));
        for (int i = 0; i < 7; i++) {
            SeekBar bar = root.findViewById(id("seek" + (i + 1)));
            TextView text = root.findViewById(id("volume" + (i + 1) + "_text"));
            assertEquals(String.valueOf(i + 1), text.getText().toString());
            assertEquals(i + 1, bar.getProgress());
            assertEquals(audio.getStreamMaxVolume(STREAMS[i]), bar.getMax());
            // Setting progress from code still changes the stream volume and label, for example
            // alarm from 1 to 0, so the listener does not need a user touch.
            bar.setProgress(i);
            assertEquals(i, audio.getStreamVolume(STREAMS[i]));
            assertEquals(String.valueOf(i), text.getText().toString());
        }
        // Pausing clears the shown flag and resuming sets it, like switching tabs.
        controller.pause();
        assertFalse(prefs.getBoolean("first_hyoujityuu", true));
        controller.resume();
        assertTrue(prefs.getBoolean("first_hyoujityuu", false));
    }

    @Test
    public void ringerRadiosFollowAndSetTheRingerMode() {
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        View root = screen();
        // The radios map 1 to normal, 2 to vibrate and 3 to silent.
        assertTrue(checked(root, R.id.sound_mode2));
        assertFalse(checked(root, R.id.sound_mode1) || checked(root, R.id.sound_mode3));

        root.findViewById(R.id.sound_mode_layout2).performClick();
        // Tapping the mode that is already selected leaves "receiver_stop" false.
        assertFalse(prefs.getBoolean("receiver_stop", true));

        root.findViewById(R.id.sound_mode_layout3).performClick();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertTrue(checked(root, R.id.sound_mode3));
        assertFalse(checked(root, R.id.sound_mode1) || checked(root, R.id.sound_mode2));
        // Choosing silent sets "receiver_stop" right away; it is still set 60 ms later and cleared
        // by 120 ms, so a delayed task clears it between those times.
        assertTrue(prefs.getBoolean("receiver_stop", false));
        idle(60);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertTrue(prefs.getBoolean("receiver_stop", false));
        idle(60);
        assertFalse(prefs.getBoolean("receiver_stop", true));

        root.findViewById(R.id.sound_mode_layout1).performClick();
        // Waits 200 ms, past that delay, so each mode change settles before the next tap.
        idle(200);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertTrue(checked(root, R.id.sound_mode1));
        assertFalse(checked(root, R.id.sound_mode2) || checked(root, R.id.sound_mode3));
        root.findViewById(R.id.sound_mode_layout2).performClick();
        idle(200);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertTrue(checked(root, R.id.sound_mode2));
    }

    @Test
    public void muteRadiosShowMutingAndMethodIsRefusedWhileMuted() {
        // Starts muted with method 2, so the fragment must show muon_mode1 and mute_method_radio2
        // checked.
        prefs.edit().putBoolean("mastermuting", true).putInt("mute_method", 2).commit();
        View root = screen();
        assertTrue(checked(root, R.id.muon_mode1));
        assertFalse(checked(root, R.id.muon_mode2));
        assertTrue(checked(root, R.id.mute_method_radio2));
        assertFalse(checked(root, R.id.mute_method_radio1));

        // While muted, a change of method is refused with a toast, and both the preference and the
        // radio keep 2.
        root.findViewById(R.id.mute_method_layout1).performClick();
        assertEquals(app.getString(R.string.te98706), ShadowToast.getTextOfLatestToast());
        assertEquals(2, prefs.getInt("mute_method", 0));
        assertTrue(checked(root, R.id.mute_method_radio2));

        prefs.edit().putBoolean("mastermuting", false).commit();
        // Pausing and resuming makes the fragment re-read the preferences, so the unmuted state
        // shows as muon_mode2.
        controller.pause().resume();
        assertTrue(checked(root, R.id.muon_mode2));
        root.findViewById(R.id.mute_method_layout1).performClick();
        assertEquals(1, prefs.getInt("mute_method", 0));
        assertTrue(checked(root, R.id.mute_method_radio1));
        assertFalse(checked(root, R.id.mute_method_radio2));
        root.findViewById(R.id.mute_method_layout2).performClick();
        assertEquals(2, prefs.getInt("mute_method", 0));
        assertTrue(checked(root, R.id.mute_method_radio2));
    }

    @Test
    public void expandButtonsShowAndHideTheirDescriptions() {
        View root = screen();
        // Each pair is a button id and the id of the description it shows or hides.
        String[][] pairs = {{"expand", "setsumei"}, {"expand2", "setsumei2"}};
        for (String[] p : pairs) {
            ImageView button = root.findViewById(id(p[0]));
            View text = root.findViewById(id(p[1]));
            assertEquals(View.GONE, text.getVisibility());
            button.performClick();
            assertEquals(View.VISIBLE, text.getVisibility());
            // The button icon is identified by the resource it came from: up3_v while the
            // description is open, down3_v once it is hidden again.
            assertEquals(R.drawable.up3_v, shadowOf(button.getDrawable()).getCreatedFromResId());
            button.performClick();
            assertEquals(View.GONE, text.getVisibility());
            assertEquals(R.drawable.down3_v, shadowOf(button.getDrawable()).getCreatedFromResId());
        }
    }
}
