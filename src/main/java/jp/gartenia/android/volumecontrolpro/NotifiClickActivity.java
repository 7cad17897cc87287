/*
 * Stops NotifiClickService2, starts NotifiClickService and finishes without showing anything; each
 * step swallows its own exceptions, so a failed stop still lets the start run.
 */
package jp.gartenia.android.volumecontrolpro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class NotifiClickActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            Intent intent = new Intent(getApplicationContext(), NotifiClickService2.class);
            stopService(intent);
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            Intent intent = new Intent(getApplicationContext(), NotifiClickService.class);
            startService(intent);
        } catch (Exception e) {
            e.getStackTrace();
        }

        finish();
    }
}
