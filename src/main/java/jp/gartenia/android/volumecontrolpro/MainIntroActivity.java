/*
 * Shows a four-slide intro once. The "intro_hyoujizumi" flag is written on pause and on destroy,
 * and onCreate finishes at once if the flag is already set. Destruction opens MainActivity unless
 * it is only a configuration change, so both a skipped intro and a finished one lead there.
 */
package jp.gartenia.android.volumecontrolpro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

public class MainIntroActivity extends io.github.dreierf.materialintroscreen.MaterialIntroActivity
{
    private SharedPreferences preferences = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);

        // Returning here skips adding the slides, but onDestroy still runs and launches
        // MainActivity.
        if (preferences.getBoolean("intro_hyoujizumi",false)) {
            finish();
            return;
        }

        enableLastSlideAlphaExitTransition(true);
        // Fades the Next button in with the slide offset.
        getNextButtonTranslationWrapper().setEnterTranslation(new io.github.dreierf.materialintroscreen.animations.IViewTranslation() { @Override public void translate(View view, float slideOffset) { view.setAlpha(slideOffset); } });
        addSlide(new CustomSlideFragment());
        addSlide(new CustomSlide2Fragment());
        addSlide(new CustomSlide3Fragment());
        addSlide(new CustomSlide4Fragment());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            preferences = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("intro_hyoujizumi", true);
            editor.apply();
        } catch (Exception e) {
            e.getStackTrace();
        }

        // Every destroy opens MainActivity, including the early finish above, but not a
        // configuration-change recreation.
        if (isChangingConfigurations()) {
            return;
        }
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Writing the flag on pause means leaving the intro partway through also counts as shown.
        try {
            preferences = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("intro_hyoujizumi", true);
            editor.apply();
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onFinish() {
        super.onFinish();
        // Finishing triggers onDestroy, which starts MainActivity.
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the intro is shown
        return;
    }
}
