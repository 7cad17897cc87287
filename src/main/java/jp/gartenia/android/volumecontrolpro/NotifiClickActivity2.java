/*
 * Mirror of NotifiClickActivity: it stops NotifiClickService, starts NotifiClickService2 and
 * finishes at once, and each step ignores its own failure.
 */
package jp.gartenia.android.volumecontrolpro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class NotifiClickActivity2 extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            Intent intent = new Intent(getApplicationContext(), NotifiClickService.class);
            stopService(intent);
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            Intent intent = new Intent(getApplicationContext(), NotifiClickService2.class);
            startService(intent);
        } catch (Exception e) {
            e.getStackTrace();
        }

        finish();
    }
}
