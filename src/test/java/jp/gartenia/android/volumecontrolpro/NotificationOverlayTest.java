/*
 * Robolectric tests for the two overlay services opened from notification buttons:
 * NotifiClickService draws stream volume sliders and NotifiClickService2 draws ringer mode radios.
 * A test either goes through the trampoline activity with open() or builds the service directly.
 * It then reads the overlay windows through overlays(), works the controls, and checks the
 * AudioManager and the shared preferences file "app". stopsAndRemovesOverlay() is the common close
 * check: self-stop first, then destroy, then no overlay window left. A broadcast test also checks
 * how VolumeReceiver refreshes a running overlay and when it opens MainActivity.
 */
package jp.gartenia.android.volumecontrolpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class NotificationOverlayTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    /**
     * Idles the main looper first, so window adds and removes the services post are applied before
     * reading. It then keeps only application overlay windows, so the windows of activities built
     * by open() are not counted.
     */
    private List<View> overlays() {
        shadowOf(Looper.getMainLooper()).idle();
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews().stream()
                .filter(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                .collect(Collectors.toList());
    }

    /** Opens the activity the notification button opens and starts the service it asks for. */
    private <S extends Service> ServiceController<S> open(Class<? extends Activity> button, Class<?> stopped, Class<S> started) {
        assertTrue(Robolectric.buildActivity(button).setup().get().isFinishing());
        assertEquals(stopped.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(started.getName(), start.getComponent().getClassName());
        return Robolectric.buildService(started, start).create().startCommand(0, 1);
    }

    /**
     * The order matters: the tap must already have made the service call stopSelf. onDestroy, run
     * by destroy(), is where the overlay window has to go. overlays() idles, so a posted removal
     * still counts.
     */
    private void stopsAndRemovesOverlay(ServiceController<? extends Service> c) {
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        c.destroy();
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void volumeOverlaySetsStreamsAndClosesOnOutsideTap() {
        // The overlay height is twice the stored metrics_height2: 800 here gives the 1600 asserted
        // below. The same rule gives 600 from 300 in the landscape test.
        app.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putInt("metrics_height2", 800).commit();
        // Set before the service starts, so the music slider starts at 5 and its label reads "5".
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        ServiceController<NotifiClickService> c = open(NotifiClickActivity.class, NotifiClickService2.class, NotifiClickService.class);
        assertEquals(1, overlays().size());
        View overlay = overlays().get(0);
        assertEquals(1600, overlay.getLayoutParams().height);
        SeekBar music = overlay.findViewById(R.id.seek2);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), music.getMax());
        assertEquals(5, music.getProgress());
        assertEquals("5", ((TextView) overlay.findViewById(R.id.volume2_text)).getText().toString());
        ((SeekBar) overlay.findViewById(R.id.seek3)).setProgress(2);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals("2", ((TextView) overlay.findViewById(R.id.volume3_text)).getText().toString());

        // gamen is the area around the panel; tapping it closes the overlay.
        overlay.findViewById(R.id.gamen).performClick();
        stopsAndRemovesOverlay(c);
    }

    @Test
    public void ringerOverlayShowsAndSetsRingerMode() {
        // Vibrate is set before start, so only the middle radio is expected to start checked.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        ServiceController<NotifiClickService2> c = open(NotifiClickActivity2.class, NotifiClickService.class, NotifiClickService2.class);
        View overlay = overlays().get(0);
        RadioButton normal = overlay.findViewById(R.id.sound_mode1), vibrate = overlay.findViewById(R.id.sound_mode2),
                silent = overlay.findViewById(R.id.sound_mode3);
        assertTrue(vibrate.isChecked() && !normal.isChecked() && !silent.isChecked());

        overlay.findViewById(R.id.sound_mode_layout3).performClick();
        // idleFor moves the clock 100 ms, which runs tasks posted with delays up to then; a plain
        // idle() would not. The ringer mode and radios are only checked after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertTrue(silent.isChecked() && !vibrate.isChecked());
        overlay.findViewById(R.id.sound_mode_layout1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertTrue(normal.isChecked() && !silent.isChecked());

        overlay.findViewById(R.id.gamen).performClick();
        stopsAndRemovesOverlay(c);
    }

    @Test
    public void overlaysCloseByButtonOrBackAndFillTheScreenInLandscape() {
        app.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putInt("metrics_height2", 300).commit();
        // Each service is closed both ways: by its close button and by a Back key event.
        for (Class<? extends Service> s : List.of(NotifiClickService.class, NotifiClickService2.class)) {
            for (boolean back : new boolean[] {false, true}) {
                // Built without the trampoline activity, so no other service is stopped first.
                ServiceController<? extends Service> c = Robolectric.buildService(s).create().startCommand(0, 1);
                View overlay = overlays().get(0);
                // The system gives key focus only to a focusable window; then Back reaches the overlay.
                if (back) assertTrue((((WindowManager.LayoutParams) overlay.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0
                        && overlay.requestFocus() && overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
                else overlay.findViewById(R.id.dialog_button2).performClick();
                stopsAndRemovesOverlay(c);
            }
        }
        // Qualifiers are switched before the service is created, so it builds its overlay for
        // landscape, where the height is MATCH_PARENT.
        RuntimeEnvironment.setQualifiers("land");
        NotifiClickService service = Robolectric.buildService(NotifiClickService.class).create().startCommand(0, 1).get();
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, overlays().get(0).getLayoutParams().height);
        // After going back to portrait and delivering the change, the overlay must stay a single
        // window. Its height returns to 2 × 300 = 600.
        RuntimeEnvironment.setQualifiers("port");
        service.onConfigurationChanged(app.getResources().getConfiguration());
        assertEquals(1, overlays().size());
        assertEquals(600, overlays().get(0).getLayoutParams().height);
    }

    @Test
    public void volumeChangeRefreshesRunningOverlayAndOpensMainScreen() {
        ServiceController<NotifiClickService> c = Robolectric.buildService(NotifiClickService.class).create().startCommand(0, 1);
        // VolumeReceiver only acts when the overlay service appears in ActivityManager's running
        // list, so that list is faked here.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, NotifiClickService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // With first_hyoujityuu true, one volume broadcast both starts MainActivity and restarts
        // NotifiClickService.
        app.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("first_hyoujityuu", true).commit();
        volumeChanged();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(NotifiClickService.class.getName(), start.getComponent().getClassName());
        // The restart intent is sent into the same service as start id 2. It must refresh the
        // existing overlay to the new music volume 7 rather than add a second one.
        c.withIntent(start).startCommand(0, 2);
        assertEquals(1, overlays().size());
        assertEquals(7, ((SeekBar) overlays().get(0).findViewById(R.id.seek2)).getProgress());
        assertEquals("7", ((TextView) overlays().get(0).findViewById(R.id.volume2_text)).getText().toString());

        // receiver_stop on blocks both starts even though the service is still listed as running.
        app.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("receiver_stop", true).commit();
        volumeChanged();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
        // Both flags are off and the running list is empty, so nothing is started.
        app.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("receiver_stop", false).putBoolean("first_hyoujityuu", false).commit();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());
        volumeChanged();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
        c.destroy();
        // Destroying the service must unregister the VolumeReceiver it registered.
        assertFalse(shadowOf(app).getRegisteredReceivers().stream().anyMatch(r -> r.broadcastReceiver instanceof VolumeReceiver));
    }

    /**
     * Sends the volume change action by its string name, then idles so registered receivers run
     * before the caller checks the results.
     */
    private void volumeChanged() {
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsButtonOpensQuietChannelPage() {
        // The settings trampoline finishes at once. It opens the system page for one notification
        // channel, identified by channel id and this package.
        assertTrue(Robolectric.buildActivity(NotifiSettingActivity100.class).setup().get().isFinishing());
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, page.getAction());
        assertEquals("my_channel_id_0111111", page.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        assertEquals(app.getPackageName(), page.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
