/*
 * Forwards intents to a single static IntentHandler that any code can assign. While no handler is
 * set, dispatch does nothing.
 */
package jp.gartenia.android.volumecontrolpro.utils;

import android.content.Context;
import android.content.Intent;

import jp.gartenia.android.volumecontrolpro.m.IntentHandler;

public class IntentDispatcher {

    /**
     * Shared by all callers; assigning a new handler replaces the previous one.
     */
    public static IntentHandler handler;

    public static void dispatch(Context context, Intent intent) {
        if (handler != null) {
            handler.handle(context, intent);
        }
    }

}
