package jp.gartenia.android.volumecontrolpro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * App shortcut activity: opens the app as the launcher does, then closes without showing a UI.
 */
public class All_short extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(getApplicationContext(), MainIntroActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        finish();
    }
}
