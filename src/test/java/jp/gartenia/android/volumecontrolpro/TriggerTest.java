/*
 * Robolectric tests for the trigger path: MyReceiver gets power and headset-plug broadcasts and
 * starts BindService with a command in the "str" extra. BindService binds to DetectService, which
 * applies the stored rule row for that trigger or restores the earlier volumes. The "app"
 * preferences share the state: "dousatyuu" and the flags "charging_jikkoutyuu", "plug_jikkoutyuu"
 * and "auto_jikkoutyuu" decide whether a broadcast acts. startDetect must run first, then each
 * send() and a matching runBind(), because Robolectric only records service starts. The file also
 * checks the IntentDispatcher hook and the ReceiverRegistrar builder.
 */
package jp.gartenia.android.volumecontrolpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PatternMatcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

import jp.gartenia.android.volumecontrolpro.n.ReceiverRegistrar;
import jp.gartenia.android.volumecontrolpro.utils.IntentDispatcher;
import jp.gartenia.android.volumecontrolpro.utils.MyReceiver;

@RunWith(RobolectricTestRunner.class)
public class TriggerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("app", Context.MODE_PRIVATE);
    private final AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    /**
     * Kept so tearDown can destroy the service a test started.
     */
    private ServiceController<DetectService> detect;

    @After
    public void tearDown() {
        // handler is static, so it is cleared to keep one test's hook out of the next test.
        IntentDispatcher.handler = null;
        if (detect != null) detect.destroy();
    }

    private void startDetect(String pkg, int check, int volume) {
        // Inserts a rule row whose package_name is the trigger name, with stream slot check set to
        // volume and the ringer switch off.
        TestUtil.insertRule(app, pkg, check, volume, 0, 1);
        // With "dousatyuu" false the receiver starts nothing, as the last block of
        // triggersIgnoredWhileOffOrAnotherStateRuns shows.
        prefs.edit().putBoolean("dousatyuu", true).commit();
        detect = Robolectric.buildService(DetectService.class).create().startCommand(0, 1);
        // Robolectric's bindService connects only to a registered binder, so DetectService's own
        // onBind result is registered and BindService's bind reaches the running instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DetectService.class), detect.get().onBind(new Intent()));
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, so idling makes the receivers run before
        // the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the BindService start the receiver asked for, as Android would. */
    private void runBind(String command) {
        // Robolectric only records startService calls; this takes the oldest recorded start, which
        // must be BindService carrying the given command.
        Intent it = shadowOf(app).getNextStartedService();
        assertEquals(BindService.class.getName(), it.getComponent().getClassName());
        assertEquals(command, it.getStringExtra("str"));
        // Runs that recorded start by hand, so onStartCommand sees the "str" extra.
        Robolectric.buildService(BindService.class, it).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Clears the bind to DetectService, which is also recorded in the started-services list,
        // so the next runBind sees only the receiver's start.
        shadowOf(app).clearStartedServices(); // the bind to DetectService shows here too
    }

    private Intent plug(int state) {
        return new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state);
    }

    @Test
    public void chargingAppliesRowAndDisconnectRestores() {
        // MyReceiver must be enabled by default for the manifest broadcasts to reach it.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, MyReceiver.class)));
        // Slot 1 is STREAM_ALARM (asserted at volume 6); slot 2 in the plug test is STREAM_MUSIC.
        startDetect("charging", 1, 6);
        // Sets a known prior volume so the restore after disconnect can be checked as 2.
        am.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        runBind("charging");
        assertEquals(6, am.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(prefs.getBoolean("charging_jikkoutyuu", false));

        send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        // The receiver clears the charging flag itself, before BindService runs.
        assertFalse(prefs.getBoolean("charging_jikkoutyuu", true));
        runBind("power_disconnected");
        assertEquals(2, am.getStreamVolume(AudioManager.STREAM_ALARM));
        assertFalse(prefs.getBoolean("auto_jikkoutyuu", true));
    }

    @Test
    public void headsetPlugAppliesRowAndUnplugRestores() {
        startDetect("plug_on", 2, 9);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        send(plug(1));
        runBind("plug_on");
        assertEquals(9, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(prefs.getBoolean("plug_jikkoutyuu", false));

        send(plug(0));
        // As with power, unplugging clears the flag before the restore runs.
        assertFalse(prefs.getBoolean("plug_jikkoutyuu", true));
        runBind("plug_off");
        assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void triggersIgnoredWhileOffOrAnotherStateRuns() {
        startDetect("charging", 1, 6);
        List<String> seen = new ArrayList<>();
        IntentDispatcher.handler = (c, i) -> seen.add(i.getAction());
        ShadowApplication sa = shadowOf(app);
        // No auto state: disconnect and unplug send nothing; a plug without state is ignored.
        send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        send(plug(0));
        send(new Intent(Intent.ACTION_HEADSET_PLUG));
        // peekNextStartedService does not remove entries, so null means no start was recorded
        // across all three sends.
        assertNull(sa.peekNextStartedService());

        // With the matching flag already set, a second connect or plug is ignored.
        prefs.edit().putBoolean("plug_jikkoutyuu", true).putBoolean("charging_jikkoutyuu", true).commit();
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        send(plug(1));
        assertNull(sa.peekNextStartedService());

        prefs.edit().putBoolean("plug_jikkoutyuu", false).putBoolean("charging_jikkoutyuu", false)
                .putBoolean("auto_jikkoutyuu", true).putBoolean("dousatyuu", false).commit();
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        send(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        send(plug(1));
        send(plug(0));
        assertNull(sa.peekNextStartedService());
        // The hook still saw every power intent MyReceiver got.
        assertEquals(List.of(Intent.ACTION_POWER_DISCONNECTED, Intent.ACTION_POWER_CONNECTED,
                Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED), seen);
    }

    @Test
    public void dispatcherRunsBeforeReceiverLogic() {
        prefs.edit().putBoolean("dousatyuu", true).commit();
        List<Intent> before = new ArrayList<>();
        // The hook records the started-service queue at the moment it runs; null there shows it
        // ran before MyReceiver started BindService.
        IntentDispatcher.handler = (c, i) -> before.add(shadowOf(app).peekNextStartedService());
        send(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertEquals(1, before.size());
        assertNull(before.get(0));
        // No rule or DetectService is set up here, so only the command string is checked.
        assertEquals("charging", shadowOf(app).getNextStartedService().getStringExtra("str"));
    }

    static class Plain extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A separate subclass gives its own ComponentName, so disabling it leaves Plain's enabled
     * state alone.
     */
    static class Built extends Plain {
    }

    private ShadowApplication.Wrapper registered(BroadcastReceiver r) {
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            // Matches by identity, so only the exact receiver instance counts; null when it was
            // not registered.
            if (w.broadcastReceiver == r) return w;
        }
        return null;
    }

    @Test
    public void registrarBuilderSetsFilterPermissionAndState() {
        Plain plain = new Plain();
        // register() returns the receiver it was given; with no builder calls the filter has no
        // actions, schemes or types.
        assertEquals(plain, ReceiverRegistrar.create(plain).register(app));
        IntentFilter f = registered(plain).intentFilter;
        assertEquals(0, f.countActions() + f.countDataSchemes() + f.countDataTypes());

        Built built = new Built();
        ReceiverRegistrar.create(built).addAction("a.B").addScheme("content").addDataAuthority("host", "80")
                .addDataPath("/p", PatternMatcher.PATTERN_PREFIX).addMimeType("text/plain")
                .setPermission("p.P").setEnabled(false).register(app);
        ShadowApplication.Wrapper w = registered(built);
        f = w.intentFilter;
        assertTrue(f.hasAction("a.B") && f.hasDataScheme("content") && f.hasDataType("text/plain"));
        assertEquals("host", f.getDataAuthority(0).getHost());
        assertEquals(80, f.getDataAuthority(0).getPort());
        // PATTERN_PREFIX makes "/p" match the longer path "/p/x".
        assertTrue(f.hasDataPath("/p/x"));
        assertEquals("p.P", w.broadcastPermission);
        // setEnabled(false) reaches the package manager as the disabled component state.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, Built.class)));
        // A malformed MIME type fails in the addMimeType call itself, as a RuntimeException,
        // before register is reached.
        assertThrows(RuntimeException.class, () -> ReceiverRegistrar.create(new Plain()).addMimeType("bad"));
    }
}
