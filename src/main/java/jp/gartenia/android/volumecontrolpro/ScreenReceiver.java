/*
 * Relays the screen power broadcasts to the ActionListener passed in: screen off calls
 * onActionStop, screen on calls onActionStart, and any other action does nothing.
 */
package jp.gartenia.android.volumecontrolpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Screen off pauses the listener's polling, screen on resumes it.
 */
public class ScreenReceiver extends BroadcastReceiver {
    private final ActionListener listener;

    public ScreenReceiver(ActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Putting the constant first means a null action never throws.
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            listener.onActionStop();
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            listener.onActionStart();
        }
    }
}
