/*
 * Supplies one intro-screen slide: the SlideFragment library asks it for its background and button
 * colour resources, and it inflates fragment_custom_slide4 without attaching it, because the
 * fragment host adds the view.
 */
package jp.gartenia.android.volumecontrolpro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.github.dreierf.materialintroscreen.SlideFragment;

public class CustomSlide4Fragment extends SlideFragment {
    @Override
    public int backgroundColor()
    {
        return R.color.fifth_slide_background;
    }

    @Override
    public int buttonsColor()
    {
        return R.color.fifth_slide_buttons;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_custom_slide4, container, false);
    }

}
