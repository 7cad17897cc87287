// Stand-in for material-intro-screen's MaterialIntroActivity (library not served by Maven Central):
// shows the added slides one at a time on their background colour, with a Next/Done button.
package io.github.dreierf.materialintroscreen;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import io.github.dreierf.materialintroscreen.animations.IViewTranslation;

/**
 * Builds its layout in code and shows the first of the slides added before onPostCreate. Each Next
 * click replaces the fragment, recolours the root and button, and replays any enter translation. A
 * click past the last slide disables the button and calls onFinish, after an alpha fade when that
 * is enabled.
 */
public class MaterialIntroActivity extends AppCompatActivity {
    private static final int CONTAINER_ID = 0x00c0de01;
    private final List<SlideFragment> slides = new ArrayList<>();
    private final ViewTranslationWrapper nextButtonTranslationWrapper = new ViewTranslationWrapper();
    private FrameLayout root;
    private Button next;
    private boolean alphaExit;
    private int position = -1;

    public static class ViewTranslationWrapper {
        private IViewTranslation enterTranslation;

        public void setEnterTranslation(IViewTranslation translation) {
            enterTranslation = translation;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new FrameLayout(this);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        root.addView(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        next = new Button(this);
        next.setId(View.generateViewId());
        next.setOnClickListener(v -> showSlide(position + 1));
        root.addView(next, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        setContentView(root);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (position < 0 && !slides.isEmpty()) showSlide(0);
    }

    public void addSlide(SlideFragment slide) {
        slides.add(slide);
    }

    public void enableLastSlideAlphaExitTransition(boolean enable) {
        alphaExit = enable;
    }

    public ViewTranslationWrapper getNextButtonTranslationWrapper() {
        return nextButtonTranslationWrapper;
    }

    public void onFinish() {
    }

    private void showSlide(int index) {
        if (index == slides.size()) {
            next.setEnabled(false);
            if (alphaExit) root.animate().alpha(0f).withEndAction(this::onFinish).start();
            else onFinish();
            return;
        }
        position = index;
        SlideFragment slide = slides.get(index);
        getSupportFragmentManager().beginTransaction().replace(CONTAINER_ID, slide).commit();
        int background = ContextCompat.getColor(this, slide.backgroundColor());
        root.setBackgroundColor(background);
        next.setBackgroundColor(ContextCompat.getColor(this, slide.buttonsColor()));
        next.setTextColor(background);
        next.setText(index == slides.size() - 1 ? "Done" : "Next");
        IViewTranslation enter = nextButtonTranslationWrapper.enterTranslation;
        if (enter != null) {
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.addUpdateListener(a -> enter.translate(next, (float) a.getAnimatedValue()));
            animator.start();
        }
    }
}
