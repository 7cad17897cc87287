// Stand-in for BottomNavigationViewEx (library not served by Maven Central): material's
// BottomNavigationView with switches for label animation and shifting, and per-item tints.
package com.ittianyu.bottomnavigationviewex;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarItemView;

/**
 * Maps its switches onto BottomNavigationView calls for label visibility, horizontal item
 * translation and the active text appearance, and applies per-position tints to the item children
 * of the menu view.
 */
public class BottomNavigationViewEx extends BottomNavigationView {
    private final int activeTextAppearance = getItemTextAppearanceActive();

    public BottomNavigationViewEx(Context context) {
        super(context);
    }

    public BottomNavigationViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomNavigationViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Without animation the selected label keeps the unselected size, so it does not scale.
    public void enableAnimation(boolean enable) {
        int appearance = enable ? activeTextAppearance : getItemTextAppearanceInactive();
        if (appearance != 0) setItemTextAppearanceActive(appearance);
    }

    public void enableShiftingMode(boolean enable) {
        setLabelVisibilityMode(enable ? LABEL_VISIBILITY_SELECTED : LABEL_VISIBILITY_LABELED);
    }

    public void enableItemShiftingMode(boolean enable) {
        setItemHorizontalTranslationEnabled(enable);
    }

    public void setIconTintList(int position, ColorStateList tint) {
        item(position).setIconTintList(tint);
    }

    public void setTextTintList(int position, ColorStateList tint) {
        item(position).setTextColor(tint);
    }

    private NavigationBarItemView item(int position) {
        return (NavigationBarItemView) ((ViewGroup) getMenuView()).getChildAt(position);
    }
}
