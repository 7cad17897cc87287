/*
 * Walks MainIntroActivity through its slides and checks the hand-off to MainActivity. It also
 * checks that the intro_hyoujizumi flag keeps the intro from showing again. A configuration change
 * during the intro must still open MainActivity exactly once.
 */
package jp.gartenia.android.volumecontrolpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    @Test
    public void introRunsOnceThenOpensMainActivity() {
        ActivityController<MainIntroActivity> c = Robolectric.buildActivity(MainIntroActivity.class).setup();
        MainIntroActivity intro = c.get();
        assertTrue(intro.getSupportFragmentManager().getFragments().get(0) instanceof CustomSlideFragment);
        Button next = TestUtil.findByText(intro.getWindow().getDecorView(), Button.class, "Next");
        // Four Next clicks, each followed by a second of looper time, reach the end and finish the
        // intro.
        for (int i = 0; i < 4; i++) {
            next.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(intro.isFinishing());
        c.pause().stop().destroy();
        // The queued main intent is read from the intro's shadow and used to build MainActivity,
        // which opens on FirstFragment.
        Intent main = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FirstFragment);

        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("intro_hyoujizumi", false));
        // With the flag stored, a new intro finishes at once.
        MainIntroActivity later = Robolectric.buildActivity(MainIntroActivity.class).setup().get();
        assertTrue(later.isFinishing());

        // Turning the device during the intro opens the main screen once, when the recreated intro closes.
        Application app = RuntimeEnvironment.getApplication();
        // Clearing prefs makes the intro show again. The empty loop drains starts already recorded
        // so the count below is exact.
        app.getSharedPreferences("app", Context.MODE_PRIVATE).edit().clear().commit();
        while (shadowOf(app).getNextStartedActivity() != null) { }
        ActivityController<MainIntroActivity> turned = Robolectric.buildActivity(MainIntroActivity.class).setup().recreate();
        assertTrue(turned.get().isFinishing());
        turned.pause().stop().destroy();
        // Exactly one MainActivity start, then none.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
