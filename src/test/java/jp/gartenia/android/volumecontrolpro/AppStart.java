/*
 * Drives the app through its first run under Robolectric and saves a PNG capture of each screen.
 * The intro is stepped past with four Next clicks, and the MainActivity it launched is built from
 * that same intent. Each bottom tab and then the drawer power switch are tapped in turn. After
 * every click the main looper is advanced so the UI settles before its decor view is drawn into a
 * bitmap.
 */
package jp.gartenia.android.volumecontrolpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The app's start in its host: `mvn -B test -Dtest=AppStart` (kept out of the default test run). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ActivityController<MainIntroActivity> intro = Robolectric.buildActivity(MainIntroActivity.class).setup();
        idle();
        screenshot(intro.get(), "intro");
        Button next = TestUtil.findByText(intro.get().getWindow().getDecorView(), Button.class, "Next");
        // Four clicks step through the remaining slides and finish the intro, which queues the
        // start of MainActivity.
        for (int i = 0; i < 4; i++) {
            next.performClick();
            idle();
        }
        intro.pause().stop().destroy();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(intro.get()).getNextStartedActivity()).setup().get();
        int[] tabs = {R.id.navigation1, R.id.navigation2, R.id.navigation3};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            idle();
            screenshot(main, "tab" + (i + 1));
        }
        main.findViewById(R.id.drawer_onoff1).performClick();
        idle();
        screenshot(main, "power-off");
    }

    /**
     * Advances the main looper's clock by one second so delayed posts and short animations run
     * before the next step.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
