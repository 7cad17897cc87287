/*
 * Builds a home-screen shortcut result that points back to this activity, then opens
 * NotifiClickActivity3 in a new, cleared task and finishes. Each launch both returns the shortcut
 * data and triggers NotifiClickActivity3. The work runs in an AsyncTask, and the activity has no
 * content view.
 */
package jp.gartenia.android.volumecontrolpro;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;

public class Mute_short extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        new ShortcutTask(this).execute("Test");

    }

    public class ShortcutTask extends AsyncTask<String, Integer, String> {

        /**
         * The activity argument is not kept; the task reaches the activity through the enclosing
         * instance.
         */
        public ShortcutTask(Mute_short activity) {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            try {

                Intent shortcutIntent = new Intent(getApplicationContext(), Mute_short.class);
                shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                Intent resultIntent = new Intent();
                resultIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,shortcutIntent);
                resultIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,Intent.ShortcutIconResource.fromContext(getApplicationContext(),R.mipmap.mute_short));
                resultIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,getString(R.string.te156));
                // The result is set before finish() so that it is delivered to the activity that
                // requested the shortcut.
                setResult(Activity.RESULT_OK, resultIntent);

                try {
                    Intent muteIntent = new Intent(getApplicationContext(),NotifiClickActivity3.class);
                    muteIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    muteIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    Mute_short.this.startActivity(muteIntent);
                } catch (Exception e) {
                    e.getStackTrace();
                }

                // Called from the background thread, after the launch attempt whether or not it
                // failed.
                Mute_short.this.finish();

            } catch (Exception e) {
                e.getStackTrace();
            }

            return "";
        }

        @Override
        protected void onPostExecute(String str) {

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
