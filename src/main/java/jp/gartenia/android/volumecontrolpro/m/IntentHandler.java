/*
 * Callback contract that IntentDispatcher uses to pass each received broadcast onward.
 */
package jp.gartenia.android.volumecontrolpro.m;

import android.content.Context;
import android.content.Intent;

public interface IntentHandler {
    void handle(Context context, Intent intent);
}
