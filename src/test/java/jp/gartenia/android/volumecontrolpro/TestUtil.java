package jp.gartenia.android.volumecontrolpro;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Finds views the code builds without an id. */
final class TestUtil {
    static <T extends TextView> T findByText(View view, Class<T> type, String text) {
        if (type.isInstance(view) && text.contentEquals(((TextView) view).getText())) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findByText(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
