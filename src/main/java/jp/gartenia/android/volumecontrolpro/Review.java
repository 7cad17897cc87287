/*
 * Shows the review layout with two buttons, both of which store "reviewzumi" = true and close the
 * screen. The second button also opens the app's store page first. Back does nothing, so the
 * screen closes only through a button.
 */
package jp.gartenia.android.volumecontrolpro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;

import com.gc.materialdesign.views.LayoutRipple;

public class Review extends FragmentActivity {

    LayoutRipple firstButton = null;
    LayoutRipple secondButton = null;
    SharedPreferences.Editor editor;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private SharedPreferences prefs = null;


    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // requestWindowFeature must be called before setContentView, otherwise the feature
            // request throws.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.review);
            prefs = getSharedPreferences("app", MODE_MULTI_PROCESS);
            firstButton = findViewById(R.id.button1);
            secondButton = findViewById(R.id.button2);

            // Both buttons get the same ripple speed so they react alike.
            firstButton.setRippleSpeed(120);
            secondButton.setRippleSpeed(120);
            firstButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editor = prefs.edit();
                    editor.putBoolean("reviewzumi", true);
                    editor.apply();
                    finish();
                }
            });
            secondButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editor = prefs.edit();
                    editor.putBoolean("reviewzumi", true);
                    editor.apply();
                    try {
                        // Googleplayのアプリ詳細ページを開く
                        Uri uri = Uri.parse("market://details?id=jp.gartenia.android.volumecontrolpro");
                        // If no app handles the market: scheme, startActivity throws and the catch
                        // moves on to finish, with the flag already saved.
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    finish();
                }
            });

        } catch (Exception e) {
            // A failure while building the screen, such as a missing button id, is swallowed and
            // leaves the activity open with whatever was set up.
            e.getStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
