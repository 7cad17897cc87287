/*
 * Runs the app's main screen. On creation it registers a receiver for volume-change broadcasts and
 * fills in defaults in the shared "app" preference file. It then builds the toolbar, the side
 * drawer and the three-tab bottom bar, stores display and navigation-bar sizes, and may open a
 * review screen or a one-time update notice. Each resume stops the permission helper service,
 * closes permission prompts left open, shows at most one missing-permission prompt in a fixed
 * order, and starts DetectService when usage access is granted and the settings call for it. The
 * nested dialog fragments keep their Dialog in static fields that onResume later dismisses, and
 * the static shortcut-intent builders depend on appContext, which onCreate assigns.
 */
package jp.gartenia.android.volumecontrolpro;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import java.lang.reflect.Method;

public class MainActivity extends AppCompatActivity {

    /**
     * Cached versionName, written by readAppVersion. It stays null until a lookup succeeds and
     * keeps the last good value if a later lookup fails.
     */
    static String appVersion;
    /**
     * Toolbar on/off switch taken from the power menu item's action view. It is assigned in
     * onCreateOptionsMenu, so it is null until the options menu has been built.
     */
    Switch powerSwitch;
    BroadcastReceiver volumeReceiver;
    /**
     * Body text for the support mail, rebuilt each time the mail drawer item is tapped.
     */
    String mailInfo = null;
    /**
     * Set to this activity in onCreate. The static shortcut-intent builders read it to resolve the
     * icon resource, so they rely on onCreate having run first.
     */
    static Context appContext;
    BottomNavigationViewEx bottomNavigation;
    NavigationView navigationView;
    /**
     * Each static Dialog here is assigned by the matching fragment's onCreateDialog, so onResume
     * can close it from outside the fragment. Each stays null until its dialog has been created
     * once, and every dismiss call on them is wrapped in a try block for that case.
     */
    static Dialog batteryDialog;
    static Dialog updateDialog;
    static Dialog notesDialog;
    static Dialog overlayDialog;
    static Dialog notificationPolicyDialog;
    static Dialog usageDialog;
    /**
     * Handle to the "app" preference file, opened in onCreate and read or written by every
     * listener in this class.
     */
    private SharedPreferences prefs = null;
    /**
     * Per-resume gate holding 0 or 1. It becomes 1 once a permission prompt is shown, so the later
     * checks in onResume skip theirs.
     */
    int dialogShown = 0;

    /**
     * Asks the package manager for this package's versionName, stores it in the static field and
     * returns it. On a failed lookup the exception is swallowed and the field's previous value is
     * returned, which is null on a first failure.
     */
    private static String readAppVersion (Context myContext){
        try {
            PackageInfo packageInfo = myContext.getPackageManager().getPackageInfo(myContext.getPackageName(),0);
            appVersion = packageInfo.versionName;
        }catch (Exception e){
            e.getStackTrace();
        }
        return appVersion;
    }

    /**
     * Returns the full physical display size including system bars. API 17 and up asks the display
     * directly, and API 13 to 16 calls the raw width and height methods by reflection. Older
     * versions, or a reflection failure, leave the point at (0,0).
     */
    @SuppressLint("NewApi")
    private Point getRealDisplaySize(){
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point(0,0);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            // ディスプレイサイズ
            display.getRealSize(size);
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
            try {
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                size.set(
                        (Integer) mGetRawW.invoke(display),
                        (Integer) mGetRawH.invoke(display));
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return size;
    }

    /**
     * Scans the system's running-service list and compares each entry's class name with this
     * package name plus ".DetectService". A match returns true; no match or any exception returns
     * false.
     */
    private boolean isDetectServiceRunning() {
        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (service.service.getClassName().equals(getPackageName() + ".DetectService")) {
                    return true;
                }
            }
        }catch (Exception e){
            e.getStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Returns true only when the usage-stats app op for this app's uid is MODE_ALLOWED.
     * MODE_DEFAULT, MODE_IGNORED or any other mode counts as not granted.
     */
    public boolean isUsageStatsGranted(){
        AppOpsManager aoManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
        return aoManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // VolumeReceiver gets volume-change broadcasts for as long as this activity exists, and
        // onDestroy unregisters it. A failed registration is only absorbed by the catch.
        try{
            volumeReceiver = new VolumeReceiver();
            IntentFilter volumeFilter = new IntentFilter();
            volumeFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
            registerReceiver(volumeReceiver,volumeFilter);
        }catch (Exception e){
            e.getStackTrace();
        }


        appContext = this;

        // Every key below is written only when it is absent, so values the user changed survive
        // later launches, and all defaults are saved together by the single apply.
        prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();

        // Mute method 2 is the default when the device model string contains one particular
        // product name, and 1 otherwise.
        if (!prefs.contains("mute_method")) {
            if(Build.MODEL.contains("Pixel")) {
                editor.putInt("mute_method",2);
            }else{
                editor.putInt("mute_method", 1);
            }
        }
        if (!prefs.contains("pop")) {
            editor.putBoolean("pop", true);
        }
        if (!prefs.contains("pop_pattern")) {
            editor.putInt("pop_pattern", 1);
        }
        if (!prefs.contains("dousatyuu")) {
            editor.putBoolean("dousatyuu", true);
        }
        if (!prefs.contains("app_betsu")) {
            editor.putBoolean("app_betsu", true);
        }
        if (!prefs.contains("auto_jikkoutyuu")) {
            editor.putBoolean("auto_jikkoutyuu", false);
        }
        if (!prefs.contains("app_betsu_jikkoutyuu")) {
            editor.putBoolean("app_betsu_jikkoutyuu", false);
        }
        if (!prefs.contains("charging_jikkoutyuu")) {
            editor.putBoolean("charging_jikkoutyuu", false);
        }
        if (!prefs.contains("plug_jikkoutyuu")) {
            editor.putBoolean("plug_jikkoutyuu", false);
        }
        if (!prefs.contains("bluetooth_jikkoutyuu")) {
            editor.putBoolean("bluetooth_jikkoutyuu", false);
        }
        if (!prefs.contains("notifi_pattern")) {
            editor.putInt("notifi_pattern", 1);
        }
        if (!prefs.contains("notifi_priority")) {
            editor.putInt("notifi_priority", 5);
        }
        if (!prefs.contains("message")) {
            editor.putBoolean("message", true);
        }
        if (!prefs.contains("reviewzumi")) {
            editor.putBoolean("reviewzumi", false);
        }
        if (!prefs.contains("reviewtime")) {
            // The first-run time recorded here is the reference point for the review and
            // update-notice checks at the end of onCreate.
            editor.putLong("reviewtime", System.currentTimeMillis());
        }
        if (!prefs.contains("intro_hyoujizumi")) {
            editor.putBoolean("intro_hyoujizumi", false);
        }
        if (!prefs.contains("first_hyoujityuu")) {
            editor.putBoolean("first_hyoujityuu", false);
        }
        if (!prefs.contains("receiver_stop")) {
            editor.putBoolean("receiver_stop", false);
        }
        editor.apply();

        setContentView(R.layout.main_new2);

            //ツールバーを設定
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar becomes the action bar and shows only the custom layout, so the app title is
        // hidden.
        setSupportActionBar(toolbar);
        //タイトル(App Name)不要なのでfalseにする
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        //レイアウトxmlに自分で作ったツールバーレイアウトxmlを使用
        getSupportActionBar().setCustomView(R.layout.actionbar_layout);

            //トグルボタンの作成
            //ヒンジアニメーション（ハンバーガー（三）ボタンから戻るボタンへの変化）
        DrawerLayout drawerLayout=findViewById(R.id.drawerLayout);
        // The toggle ties the toolbar's navigation button to the drawer and animates between the
        // menu and back icons. syncState matches the icon to whether the drawer is currently open
        // or closed.
        ActionBarDrawerToggle toggle=new ActionBarDrawerToggle(this,drawerLayout,toolbar,R.string.drawer_open,R.string.drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

            navigationView=findViewById(R.id.navigationView);

            //NavigationViewの各項目のクリックリスナーの設定
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener(){
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        // Each if block handles one drawer item id. Every path falls through to
                        // close the drawer and return true, so the tap is consumed even for an id
                        // that matches none of them.
                        int id = item.getItemId();
                        if(id==R.id.action_note){
                            try {
                                // Dialog fragments from the drawer are all shown under the tag
                                // "dialog" through the activity's fragment manager.
                                NotesDialog dialogFragment = new NotesDialog();
                                dialogFragment.show(getSupportFragmentManager(), "dialog");
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                        if(id==R.id.action_create_shortcut){
                            try {
                                ShortcutDialog dialogFragment = new ShortcutDialog();
                                dialogFragment.show(getSupportFragmentManager(), "dialog");
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }

                        if (id == R.id.action_share) {
                            try {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                // Shared text is the app name followed by a store-listing link
                                // built from this package name, offered through a chooser titled
                                // from a string resource.
                                intent.putExtra(Intent.EXTRA_TEXT, getResources().getText(R.string.app_name) + "\nhttps://play.google.com/store/apps/details?id=" + getPackageName());
                                intent.setType("text/plain");
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(Intent.createChooser(intent, getResources().getText(R.string.te300)));
                            }catch (Exception e){
                                e.getStackTrace();
                            }
                        }
                        if (id == R.id.action_apps) {
                            try {
                                // Opens the store app's publisher search. If no app handles the
                                // market scheme, startActivity throws and the catch swallows it,
                                // so nothing opens.
                                Uri uri = Uri.parse("market://search?q=pub:" + "Example Publisher");
                                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(goToMarket);
                            }catch (Exception e){
                                e.getStackTrace();
                            }
                        }
                        if (id == R.id.action_mail) {
                            try {
                                // Builds the mail body from a localized prefix, the device model
                                // and the API level, each ending in a newline. The app version
                                // line is added only when the version lookup returned a value.
                                appVersion = readAppVersion(getApplicationContext());
                                if(appVersion != null) {
                                    mailInfo = getString(R.string.te88) + Build.MODEL + "\n" + "API: " + Build.VERSION.SDK_INT + "\n" + "App Version: " + appVersion + "\n";
                                }
                                if(appVersion == null){
                                    mailInfo = getString(R.string.te88) + Build.MODEL + "\n" + "API: " + Build.VERSION.SDK_INT + "\n";
                                }
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                // Mail goes to a fixed support address. The message/rfc822 type
                                // limits the chooser to apps that handle mail.
                                sendIntent.putExtra(Intent.EXTRA_EMAIL,  new String[]{"support@feedback.example"});
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                                sendIntent.putExtra(Intent.EXTRA_TEXT, mailInfo + "\n\n");
                                sendIntent.setType("message/rfc822");
                                startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.te89)));
                            }catch (Exception e){
                                e.getStackTrace();
                            }
                        }
                        if (id == R.id.action_review) {
                            try{
                                // Opens this package's own store page through the market scheme. A
                                // missing handler is absorbed by the catch.
                                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                                Intent goToMarket = new Intent( Intent.ACTION_VIEW,uri);
                                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(goToMarket);
                            }catch (Exception e){
                                e.getStackTrace();
                            }
                        }
                        if (id == R.id.action_update) {
                            try {
                                UpdateDialog dialogFragment = new UpdateDialog();
                                dialogFragment.show(getSupportFragmentManager(), "dialog");
                            }catch (Exception e){
                                e.getStackTrace();
                            }
                        }
                        // The privacy page opens only after resolveActivity finds an app that can
                        // show it, so this branch does not need a try block.
                        if (id == R.id.privacy) {
                            Uri uri = Uri.parse("https://app-site.example/volumecontrolpro2");
                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
                            if (i.resolveActivity(getPackageManager()) != null) {
                                startActivity(i);
                            }
                        }

                        //ナビゲーションドローアを閉じる
                        drawerLayout.closeDrawer(Gravity.START);
                        return true;
                    }
                });

            // Turns item animation on and shifting off for the bar as a whole, but on for
            // individual items.
            bottomNavigation = findViewById(R.id.bottom_navigation);
            bottomNavigation.enableAnimation(true);
            bottomNavigation.enableShiftingMode(false);
            bottomNavigation.enableItemShiftingMode(true);
            // The item listener is attached further down, so this selection does not go through
            // it. The first fragment and the tab tints are therefore applied by hand right after.
            bottomNavigation.setSelectedItemId(R.id.navigation1);

            FirstFragment firstFragment = FirstFragment.newInstance();
            FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
            tx.replace(R.id.container, firstFragment);
            tx.commit();

            // Tints are set by tab index. The selected tab's icon and label use the selected color
            // and the other two use the unselected color, and the listener below repeats this
            // pattern for whichever tab is picked.
            bottomNavigation.setIconTintList(0, getResources().getColorStateList(R.color.colorNavAccentSelected));
            bottomNavigation.setIconTintList(1, getResources().getColorStateList(R.color.colorNavAccentUnselected));
            bottomNavigation.setIconTintList(2, getResources().getColorStateList(R.color.colorNavAccentUnselected));
            bottomNavigation.setTextTintList(0, getResources().getColorStateList(R.color.colorNavAccentSelected));
            bottomNavigation.setTextTintList(1, getResources().getColorStateList(R.color.colorNavAccentUnselected));
            bottomNavigation.setTextTintList(2, getResources().getColorStateList(R.color.colorNavAccentUnselected));

            bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem item) {
                    // Each case replaces the container's fragment with a new instance and recolors
                    // all three tabs. Returning true marks the item as selected, and an unmatched
                    // id returns false so the selection stays where it was.
                    switch (item.getItemId()) {
                        case R.id.navigation1:
                            FirstFragment firstFragment = FirstFragment.newInstance();
                            FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
                            tx.replace(R.id.container, firstFragment);
                            tx.commit();
                            bottomNavigation.setIconTintList(0, getResources().getColorStateList(R.color.colorNavAccentSelected));
                            bottomNavigation.setIconTintList(1, getResources().getColorStateList(R.color.colorNavAccentUnselected));
                            bottomNavigation.setIconTintList(2, getResources().getColorStateList(R.color.colorNavAccentUnselected));
                            bottomNavigation.setTextTintList(0, getResources().getColorStateList(R.color.colorNavAccentSelected));
                            bottomNavigation.setTextTintList(1, getResources().getColorStateList(R.color.colorNavAccentUnselected));
                            bottomNavigation.setTextTintList(2, getResources().getColorStateList(R.color.colorNavAccentUnselected));
                            return true;
                        case R.id.navigation2:
                            VolumeSettingsFragment volumeSettingsFragment = VolumeSettingsFragment.newInstance();
                            FragmentTransaction tx2 = getSupportFragmentManager().beginTransaction();
                            tx2.replace(R.id.container, volumeSettingsFragment);
                            tx2.commit();
                            bottomNavigation.setIconTintList(1, getResources().getColorStateList(R.color.colorNavAccentSelected));
                            bottomNavigation.setIconTintList(0, getResources().getColorStateList(R.color.colorNavAccentUnselected));
                            bottomNavigation.setIconTintList(2, getResources().getColorStateList(R.color.colorNavAccentUnselected));
                            bottomNavigation.setTextTintList(1, getResources().getColorStateList(R.color.colorNavAccentSelected));
                            bottomNavigation.setTextTintList(0, getResources().getColorStateList(R.color.colorNavAccentUnselected));
                            bottomNavigation.setTextTintList(2, getResources().getColorStateList(R.color.colorNavAccentUnselected));
                            return true;
                        case R.id.navigation3:
                            ThirdSettingsFragment thirdSettingsFragment = ThirdSettingsFragment.newInstance();
                            FragmentTransaction tx3 = getSupportFragmentManager().beginTransaction();
                            tx3.replace(R.id.container, thirdSettingsFragment);
                            tx3.commit();
                            bottomNavigation.setIconTintList(2, getResources().getColorStateList(R.color.colorNavAccentSelected));
                            bottomNavigation.setIconTintList(1, getResources().getColorStateList(R.color.colorNavAccentUnselected));
                            bottomNavigation.setIconTintList(0, getResources().getColorStateList(R.color.colorNavAccentUnselected));
                            bottomNavigation.setTextTintList(2, getResources().getColorStateList(R.color.colorNavAccentSelected));
                            bottomNavigation.setTextTintList(1, getResources().getColorStateList(R.color.colorNavAccentUnselected));
                            bottomNavigation.setTextTintList(0, getResources().getColorStateList(R.color.colorNavAccentUnselected));
                            return true;
                    }
                    return false;
                }
            });

            //先に画面サイズを取得しておく
            Configuration configuration = getResources().getConfiguration();
            // The screen size is saved once and in portrait terms, with width and height swapped
            // when the activity starts in landscape. For example, a 1080x2340 panel seen in
            // landscape reports width 2340 and height 1080, and still stores metrics_width2 = 1080
            // and metrics_height2 = 2340.
            if (!prefs.contains("metrics_width2")) {
                try {
                    DisplayMetrics dm = new DisplayMetrics();
                    // API 16 and below uses getMetrics, which leaves out system decoration. Later
                    // versions use getRealMetrics for the whole panel.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                        getWindowManager().getDefaultDisplay().getMetrics(dm);
                    } else {
                        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
                    }
                    SharedPreferences.Editor editoru = prefs.edit();
                    if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        editoru.putInt("metrics_width2", dm.heightPixels);
                    } else {
                        editoru.putInt("metrics_width2", dm.widthPixels);
                    }
                    editoru.apply();
                }catch (Exception e){
                    e.getStackTrace();
                }
            }
            // Same measurement and orientation swap as for the width, kept under its own key so
            // each value is written only if it is missing.
            if (!prefs.contains("metrics_height2")) {
                try {
                    DisplayMetrics dm = new DisplayMetrics();
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                        getWindowManager().getDefaultDisplay().getMetrics(dm);
                    } else {
                        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
                    }
                    SharedPreferences.Editor editoru = prefs.edit();
                    if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        editoru.putInt("metrics_height2", dm.widthPixels);
                    } else {
                        editoru.putInt("metrics_height2", dm.heightPixels);
                    }
                    editoru.apply();
                }catch (Exception e){
                    e.getStackTrace();
                }
            }

            // The navigation bar size is measured after layout, when the window's sizes are known.
            // The listener is not removed here, so each global layout pass rewrites the stored
            // value while it stays registered.
            if (!prefs.contains("navigation_size2")) {
                try {
                    getWindow().getDecorView().getViewTreeObserver().
                            addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    // API 28 and up reads the platform's navigation_bar_height
                                    // dimension. If that identifier is not found, 0 is stored.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                        Resources resources = getApplicationContext().getResources();
                                        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
                                        int naviheight = 0;
                                        if (resourceId > 0) {
                                            naviheight = resources.getDimensionPixelSize(resourceId);
                                        }
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putInt("navigation_size2", naviheight);
                                        editor.apply();
                                    } else {
                                        // Earlier versions store the real width minus the usable
                                        // width, which is nonzero when the bar takes horizontal
                                        // space. For example, a real width of 2340 with a usable
                                        // width of 2214 in landscape stores 126, and portrait with
                                        // a bottom bar stores 0.
                                        Display display = getWindowManager().getDefaultDisplay();
                                        Point size = new Point();
                                        display.getSize(size);

                                        Point realSize = getRealDisplaySize();
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putInt("navigation_size2", realSize.x - size.x);
                                        editor.apply();
                                    }
                                }
                            });
                }catch (Exception e){
                    e.getStackTrace();
                }
            }

            // The review screen opens each time this activity is created, until "reviewzumi"
            // becomes true, once more than three days have passed since the first-run time. That
            // span is 1000*60*60*24*3 = 259,200,000 ms, which still fits in an int.
            if(prefs.getBoolean(
                    "reviewzumi", false) != true) {
                if ((prefs.getLong(
                        "reviewtime", 0) < System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 3))) {
                    try {
                        Intent intent = new Intent(this, Review.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }catch (Exception e){
                        e.getStackTrace();
                    }
                }
            }

            // On a fresh install, reviewtime was written moments earlier in this same onCreate,
            // and apply updates the in-memory values at once. So it falls inside the 10-second
            // window, and the else branch sets "v230" without showing anything. Older installs
            // without the flag see the update dialog once, and the flag is saved before showing
            // it, so a failure to show does not lead to a retry.
            if(prefs.getLong(
                    "reviewtime", 0) < System.currentTimeMillis() - 10000){
                if (prefs.getBoolean(
                        "v230", false) == false) {
                    try {
                        SharedPreferences.Editor editoru = prefs.edit();
                        editoru.putBoolean("v230", true);
                        editoru.apply();
                        UpdateDialog dialogFragment = new UpdateDialog();
                        dialogFragment.show(getSupportFragmentManager(), "dialog");
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }else{
                SharedPreferences.Editor editoru = prefs.edit();
                editoru.putBoolean("v230", true);
                editoru.apply();
            }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The menu is inflated first, then the switch's checked state is set to mirror
        // "dousatyuu", treating a missing key as off.
        MenuItem power = menu.findItem(R.id.action_power);
        powerSwitch = power.getActionView().findViewById(R.id.drawer_onoff1);
        if(prefs.getBoolean(
                "dousatyuu", false)){
            powerSwitch.setChecked(true);
        }else{
            powerSwitch.setChecked(false);
        }
        powerSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The click decides from the stored flag rather than the widget's own state,
                    // and sets the switch to match the new value itself.
                    if (prefs.getBoolean(
                            "dousatyuu", false)) {
                        // Turning off clears the run flag together with every automatic-mode flag
                        // and "receiver_stop". DetectService is then started, and stopped again
                        // right away when notification pattern 3 is stored.
                        powerSwitch.setChecked(false);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("dousatyuu", false);
                        editor.putBoolean("auto_jikkoutyuu", false);
                        editor.putBoolean("app_betsu_jikkoutyuu", false);
                        editor.putBoolean("charging_jikkoutyuu", false);
                        editor.putBoolean("plug_jikkoutyuu", false);
                        editor.putBoolean("bluetooth_jikkoutyuu", false);
                        editor.putBoolean("receiver_stop", false);
                        editor.apply(); // 変更を保存
                        try {
                            startService(new Intent(getApplicationContext(), DetectService.class));
                        }catch (Exception e){
                            e.getStackTrace();
                        }
                        if (prefs.getInt(
                                "notifi_pattern", 1) == 3) {
                            try {
                                stopService(new Intent(getApplicationContext(), DetectService.class));
                            }catch (Exception e){
                                e.getStackTrace();
                            }
                        }
                    } else {
                        // Turning on sets only the run flag. DetectService is then stopped and
                        // started again, so any running instance is restarted.
                        powerSwitch.setChecked(true);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("dousatyuu", true);
                        editor.apply(); // 変更を保存
                        try {
                            stopService(new Intent(getApplicationContext(), DetectService.class));
                        }catch (Exception e){
                            e.getStackTrace();
                        }
                        try {
                            startService(new Intent(getApplicationContext(), DetectService.class));
                        }catch (Exception e){
                            e.getStackTrace();
                        }
                    }
                }catch (Exception e){
                    e.getStackTrace();
                }
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Pairs with the registration in onCreate. The catch also covers a receiver that never
            // got registered because registration failed.
            unregisterReceiver(volumeReceiver);
        }catch (Exception e){
            e.getStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Any PermissionAutobackService still running from a visit to a settings screen is
            // stopped once this activity is back in front.
            stopService(new Intent(getApplicationContext(), PermissionAutobackService.class));
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            // Prompts left open from an earlier resume are closed first, so a granted permission
            // does not keep its dialog.
            usageDialog.dismiss();
        } catch (Exception e) {
            e.getStackTrace();
        }
        // Like usageDialog, this field is null if its dialog was never created, and the resulting
        // exception is absorbed by the catch.
        try {
            overlayDialog.dismiss();
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            notificationPolicyDialog.dismiss();
        } catch (Exception e) {
            e.getStackTrace();
        }
        // Permission prompts begin only after the intro has been shown. The checks run in a fixed
        // order: usage access, overlay, notification policy, then battery optimization.
        // dialogShown lets at most one prompt appear per resume, so after the user grants one and
        // returns, the next missing one is shown.
        if (prefs.getBoolean(
                "intro_hyoujizumi", false) == true) {
            dialogShown = 0;
            // The usage-access prompt comes first, and setCancelable(false) keeps a back press or
            // outside tap from closing it.
            if (!isUsageStatsGranted()) {
                dialogShown = 1;
                try {
                    UsageAccessDialog dialogFragment = new UsageAccessDialog();
                    // 外部タップやキャンセルボタンを押しても消さない
                    dialogFragment.setCancelable(false);
                    dialogFragment.show(getSupportFragmentManager(), "dialog");
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
            if (dialogShown == 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Uses canDrawOverlay below, which on API 23 to 26 may test by actually adding
                    // a window rather than trusting the settings call alone.
                    if (!canDrawOverlay(this)) {
                        dialogShown = 1;
                        OverlayPermissionDialog dialogFragment = new OverlayPermissionDialog();
                        // 外部タップやキャンセルボタンを押しても消さない
                        dialogFragment.setCancelable(false);
                        dialogFragment.show(getSupportFragmentManager(), "dialog");
                    }
                }
            }
            if (dialogShown == 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Checks Do Not Disturb policy access through NotificationManager. The prompt
                    // is non-cancelable like the two before it.
                    NotificationManager notif = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    if(!notif.isNotificationPolicyAccessGranted()) {
                        try {
                            dialogShown = 1;
                            NotificationPolicyDialog dialogFragment = new NotificationPolicyDialog();
                            dialogFragment.setCancelable(false);
                            dialogFragment.show(getSupportFragmentManager(), "dialog");
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }
            }

            if (dialogShown == 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The battery-optimization prompt appears only when the brand or manufacturer
                    // string contains one specific vendor name and the app is not yet exempt. Any
                    // earlier battery dialog is closed first, and this prompt stays cancelable.
                    if(Build.BRAND.contains("HUAWEI") || Build.MANUFACTURER.contains("HUAWEI")) {
                        if(!((PowerManager) getSystemService(POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName())) {
                            dialogShown = 1;
                            try {
                                batteryDialog.dismiss();
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            try {
                                BatteryOptimizeDialog dialogFragment = new BatteryOptimizeDialog();
                                dialogFragment.show(getSupportFragmentManager(), "dialog");
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    }
                }
            }
        }

        // This block runs whether or not the intro has been shown. With usage access granted,
        // DetectService is started if it is not already running and either the power flag is on or
        // notification pattern is 1, so pattern 1 starts it even with the switch off.
        if(isUsageStatsGranted()) {
            try {
                if (prefs.getBoolean(
                        "dousatyuu", false) == true || prefs.getInt(
                        "notifi_pattern", 1) == 1) {
                    if (!isDetectServiceRunning()) {
                        startService(new Intent(getApplicationContext(), DetectService.class));
                    }
                }
            }catch (Exception e){
                e.getStackTrace();
            }
        }
    }

    /**
     * Builds the legacy launcher broadcast that installs a home-screen shortcut with the mute
     * icon; the caller sends it. It reads the static appContext, so onCreate must have run.
     */
    static Intent createMuteShortcutIntent(String name, Intent actionIntent) {
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, actionIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(appContext, R.mipmap.mute_short));
        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        return intent;
    }

    /**
     * Builds the same legacy install-shortcut broadcast as createMuteShortcutIntent, but with the
     * launcher icon.
     */
    static Intent createAppShortcutIntent(String name, Intent actionIntent) {
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, actionIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(appContext, R.mipmap.ic_launcher));
        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        return intent;
    }

    /**
     * Below API 23 overlay permission is granted at install time, so the result is true. API 27
     * and up trusts Settings.canDrawOverlays. For API 23 to 26, a false from that call is checked
     * again by actually adding a window.
     */
    public static boolean canDrawOverlay(Context context) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            return Settings.canDrawOverlays(context);
        } else {
            if (Settings.canDrawOverlays(context)) {
                return true;
            }
            // 実際にオーバーレイのビューを追加できるかで判定する
            try {
                WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                // A null WindowManager means the test window cannot be tried, so overlay access is
                // reported as missing.
                if (mgr == null) return false; //getSystemService could return null when not available
                View viewToAdd = new View(context);
                // Adds a zero-size, untouchable, unfocusable, transparent view using the overlay
                // window type for this version. If addView succeeds the view is removed at once
                // and permission counts as present, and any exception falls through to false.
                final int windowType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(0, 0, windowType, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);
                viewToAdd.setLayoutParams(params);
                mgr.addView(viewToAdd, params);
                mgr.removeView(viewToAdd);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }
    }

    /**
     * Prompt for Do Not Disturb policy access. Its confirm button restarts
     * PermissionAutobackService with "notification_policy_access", opens the system policy-access
     * settings and dismisses the fragment.
     */
    @SuppressLint("ValidFragment")
    public static class NotificationPolicyDialog extends DialogFragment {
        TextView confirmButton;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            notificationPolicyDialog = new Dialog(getActivity());
            // requestFeature must be called before setContentView, so the window is set up ahead
            // of the layout.
            notificationPolicyDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            notificationPolicyDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            notificationPolicyDialog.setContentView(R.layout.dialog_notifi_policy_setsumei);
            // A transparent window background leaves only the layout's own drawing visible.
            notificationPolicyDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            confirmButton = notificationPolicyDialog.findViewById(R.id.dialog_button2);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The helper is stopped before this prompt starts it with its own extra,
                        // so a run begun by another prompt is ended first.
                        getActivity().stopService(new Intent(getActivity().getApplicationContext(), PermissionAutobackService.class));
                    }catch (Exception e2){
                        e2.getStackTrace();
                    }
                    try {
                        Intent autobackServiceIntent = new Intent(getActivity().getApplicationContext(), PermissionAutobackService.class);
                        autobackServiceIntent.putExtra("notification_policy_access", true);
                        autobackServiceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivity().startService(autobackServiceIntent);
                    }catch (Exception e2){
                        e2.getStackTrace();
                    }
                    try {
                        Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                        startActivity(intent);
                    }catch (Exception e2){
                        e2.getStackTrace();
                    }
                    dismiss();
                }
            });

            return notificationPolicyDialog;
        }
    }

    /**
     * Prompt for usage access. Its button restarts PermissionAutobackService with
     * "detect_by_accessibility" and "save" both false, then opens the usage-access settings list
     * in a new task.
     */
    @SuppressLint("ValidFragment")
    public static class UsageAccessDialog extends DialogFragment {
        TextView confirmButton;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            usageDialog = new Dialog(getActivity());
            usageDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            usageDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            usageDialog.setContentView(R.layout.dialog_usage_setsumei);
            usageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            confirmButton = usageDialog.findViewById(R.id.dialog_button2);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        getActivity().stopService(new Intent(getActivity().getApplicationContext(), PermissionAutobackService.class));
                    }catch (Exception e2){
                        e2.getStackTrace();
                    }
                    try {
                        Intent autobackServiceIntent = new Intent(getActivity().getApplicationContext(), PermissionAutobackService.class);
                        autobackServiceIntent.putExtra("detect_by_accessibility", false);
                        autobackServiceIntent.putExtra("save", false);
                        autobackServiceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivity().startService(autobackServiceIntent);
                    }catch (Exception e2){
                        e2.getStackTrace();
                    }
                    try {
                        Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }catch (Exception e2){
                        e2.getStackTrace();
                    }
                    dismiss();
                }
            });

            return usageDialog;
        }
    }

    @SuppressLint("ValidFragment")
    public static class OverlayPermissionDialog extends DialogFragment {
        TextView confirmButton;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            overlayDialog = new Dialog(getActivity());
            overlayDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            overlayDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            overlayDialog.setContentView(R.layout.dialog_overlay_permission2);

            overlayDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            try{
                // Finding the button and attaching its listener sit inside a try block, so a
                // layout without dialog_button2 still returns the dialog.
                confirmButton = overlayDialog.findViewById(R.id.dialog_button2);
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            getActivity().stopService(new Intent(getActivity().getApplicationContext(), PermissionAutobackService.class));
                        }catch (Exception e2){
                            e2.getStackTrace();
                        }
                        try {
                            Intent autobackServiceIntent = new Intent(getActivity().getApplicationContext(), PermissionAutobackService.class);
                            autobackServiceIntent.putExtra("overlay", true);
                            autobackServiceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivity().startService(autobackServiceIntent);
                        }catch (Exception e2){
                            e2.getStackTrace();
                        }
                        try {
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName()));
                            startActivityForResult(intent, 1);
                        }catch (Exception e2){
                            e2.getStackTrace();
                        }
                        try{
                            dismiss();
                        }catch (Exception e2){
                            e2.getStackTrace();
                        }
                    }
                });
            }catch (Exception e){
                e.getStackTrace();
            }
            return overlayDialog;
        }
    }

    @SuppressLint("ValidFragment")
    public static class UpdateDialog extends DialogFragment {
        TextView confirmButton;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            updateDialog = new Dialog(getActivity());
            updateDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            updateDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            updateDialog.setContentView(R.layout.dialog_update);
            updateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            confirmButton = updateDialog.findViewById(R.id.dialog_button2);
            confirmButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            return updateDialog;
        }
    }
    @SuppressLint("ValidFragment")
    public static class NotesDialog extends DialogFragment {
        TextView confirmButton;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            notesDialog = new Dialog(getActivity());
            notesDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            notesDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

            notesDialog.setContentView(R.layout.dialog_notes);
            notesDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            confirmButton = notesDialog.findViewById(R.id.dialog_button2);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notesDialog.dismiss();
                }
            });

            return notesDialog;
        }
    }

    @SuppressLint("ValidFragment")
    public static class ShortcutDialog extends DialogFragment {
        LinearLayout appShortcutButton;
        LinearLayout muteShortcutButton;
        LinearLayout cancelButton;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            Dialog dialog;
            dialog = new Dialog(getActivity());
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            dialog.setContentView(R.layout.dialog_swipe_shortcut);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            appShortcutButton = dialog.findViewById(R.id.button1);
            appShortcutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ShortcutManager sm = null;
                        // ShortcutManager exists only from API 25, so sm stays null below it. On
                        // API 26 and up a null sm means nothing happens and no toast is shown.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                            sm = getContext().getSystemService(ShortcutManager.class);
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (sm != null) {
                                if (sm.isRequestPinShortcutSupported()) {

                                    // The fixed id "all_shortcut" means a repeat request refers to
                                    // the same shortcut. The label comes from string resource te00
                                    // and the icon is the launcher icon.
                                    Intent shortcutIntent = new Intent(getActivity().getApplicationContext(), All_short.class);
                                    shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    shortcutIntent.setAction(Intent.ACTION_VIEW);
                                    ShortcutInfo pinShortcutInfo =
                                            new ShortcutInfo.Builder(getContext(), "all_shortcut")
                                                    .setShortLabel(getString(R.string.te00))
                                                    .setLongLabel(getString(R.string.te00))
                                                    .setIcon(Icon.createWithResource(getContext(), R.mipmap.ic_launcher))
                                                    .setIntent(shortcutIntent)
                                                    .build();
                                    sm.requestPinShortcut(pinShortcutInfo, null);
                                } else {
                                    // Shown when the launcher does not accept pinned-shortcut
                                    // requests.
                                    Toast.makeText(getContext(), "Pinned shortcuts are not supported!", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            // Below API 26, the target activity is set by class name and the
                            // install broadcast is built by createAppShortcutIntent, which depends
                            // on appContext.
                            String name = getString(R.string.te00);
                            Intent actionIntent = new Intent(Intent.ACTION_VIEW);

                            actionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            actionIntent.setClassName(getActivity().getApplicationContext(), All_short.class.getName());
                            getActivity().sendBroadcast(createAppShortcutIntent(name, actionIntent));
                            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.te35), Toast.LENGTH_LONG).show();
                        }
                    }catch (Exception e){
                        e.getStackTrace();
                    }
                }
            });
            muteShortcutButton = dialog.findViewById(R.id.button2);
            muteShortcutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                    public void onClick(View v) {
                    try {
                        ShortcutManager sm = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                            sm = getContext().getSystemService(ShortcutManager.class);
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (sm != null) {
                                if (sm.isRequestPinShortcutSupported()) {
                                    // Same flow as the app shortcut, using the fixed id
                                    // "mute_shortcut", the te156 label and the mute icon.
                                    Intent shortcutIntent = new Intent(getActivity().getApplicationContext(), Mute_short.class);
                                    shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    shortcutIntent.setAction(Intent.ACTION_VIEW);
                                    ShortcutInfo pinShortcutInfo =
                                            new ShortcutInfo.Builder(getContext(), "mute_shortcut")
                                                    .setShortLabel(getString(R.string.te156))
                                                    .setLongLabel(getString(R.string.te156))
                                                    .setIcon(Icon.createWithResource(getContext(), R.mipmap.mute_short))
                                                    .setIntent(shortcutIntent)
                                                    .build();
                                    sm.requestPinShortcut(pinShortcutInfo, null);
                                } else {
                                    Toast.makeText(getContext(), "Pinned shortcuts are not supported!", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            // Pre-26 path for the mute shortcut, built through
                            // createMuteShortcutIntent.
                            String name = getString(R.string.te156);
                            Intent actionIntent = new Intent(Intent.ACTION_VIEW);

                            actionIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            actionIntent.setClassName(getActivity().getApplicationContext(), Mute_short.class.getName());
                            getActivity().sendBroadcast(createMuteShortcutIntent(name, actionIntent));
                            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.te35), Toast.LENGTH_LONG).show();
                        }
                    }catch (Exception e){
                        e.getStackTrace();
                    }
                }
                });

            cancelButton = dialog.findViewById(R.id.select4);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dismiss();
                    }catch (Exception e){
                        e.getStackTrace();
                    }
                }
            });

            return dialog;
        }
    }

    @SuppressLint("ValidFragment")
    public static class BatteryOptimizeDialog extends DialogFragment {
        TextView confirmButton;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            batteryDialog = new Dialog(getActivity());
            batteryDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            batteryDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            batteryDialog.setContentView(R.layout.dialog_battery_optimize);
            batteryDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            try {
                confirmButton = batteryDialog.findViewById(R.id.dialog_button2);
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                            startActivity(intent);
                        }catch (Exception e){
                            e.getStackTrace();
                        }
                        try{
                            dismiss();
                        }catch (Exception e2){
                            e2.getStackTrace();
                        }
                    }
                });
            }catch (Exception e){
                e.getStackTrace();
            }

            return batteryDialog;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);

            try {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                startActivity(intent);
            }catch (Exception e){
                e.getStackTrace();
            }
        }
    }


}
