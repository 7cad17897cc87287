package jp.gartenia.android.volumecontrolpro;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Shared test setup: rule rows, and views the code builds without an id. */
final class TestUtil {
    /** A rule row for pkg that sets one stream (1 to 7) to volume, with the ringer switch and mode given, mute switch off. */
    static void insertRule(Context context, String pkg, int stream, int volume, int soundModeSwitch, int soundMode) {
        ContentValues v = new ContentValues();
        v.put("package_name", pkg);
        v.put("volume_switch", 1);
        for (int i = 1; i <= 7; i++) {
            v.put("check" + i, i == stream ? 1 : 0);
            v.put("volume" + i, i == stream ? volume : 0);
        }
        v.put("sound_mode_switch", soundModeSwitch);
        v.put("sound_mode", soundMode);
        v.put("muon_mode_switch", 0);
        v.put("muon_mode", 2);
        try (SQLiteDatabase db = new SoundControlDbHelper(context).getWritableDatabase()) {
            db.insert("mytable", null, v);
        }
    }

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
