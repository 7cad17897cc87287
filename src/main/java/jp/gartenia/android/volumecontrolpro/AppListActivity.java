/*
 * Shows the device's launcher apps in a list and lets the user keep per-app sound settings in the
 * SQLite table "mytable". A background task loads and sorts the apps and builds the adapter, and
 * the activity attaches that adapter once loading ends. Tapping a row records the app's package,
 * icon and list position in static fields, then opens a full-screen dialog fragment. The fragment
 * reads that app's row, or inserts a new one seeded from the device's current volumes and ringer
 * mode, and writes every later change straight back to the table. The "app" preferences keep one
 * boolean per package that follows whether any of the dialog's three switches is on. That boolean
 * drives the row indicator and puts the app at the top of the list on the next load.
 */
package jp.gartenia.android.volumecontrolpro;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gc.materialdesign.views.ProgressBarCircularIndeterminate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The static fields below connect this activity to the static nested VolumeDialogFragment, which
 * cannot reach instance fields. The fragment finds the chosen app, the shared list and the adapter
 * through these statics alone, so a row click must set them before the dialog is built.
 */
public class AppListActivity extends androidx.fragment.app.FragmentActivity {

    ListView listView = null;
    /**
     * Launcher activities found by LoadAppsTask. The list is replaced on each load and sorted by
     * display name before the app list is built from it.
     */
    List<ResolveInfo> resolveInfos;
    /**
     * Scratch holder for the icon of the entry being loaded. It is cleared before each entry and
     * then passed into that entry's AppItem.
     */
    Drawable appIcon = null;
    PackageManager packageManager;
    /**
     * Shared with the dialog fragment, which reads and replaces entries at selectedIndex. Entries
     * whose preference flag is true are inserted at index 0 and the rest are appended, so flagged
     * apps come first.
     */
    static List<AppItem> apps;
    /**
     * Built on the background thread in LoadAppsTask and attached to the ListView in
     * onPostExecute. The dialog calls notifyDataSetChanged on it after changing an item's checked
     * state, so it must exist before any row can be tapped.
     */
    private static AppAdapter adapter;
    ProgressBarCircularIndeterminate progressBar = null;
    /**
     * Holds the dialog most recently built by VolumeDialogFragment. It is replaced each time
     * onCreateDialog runs.
     */
    static Dialog volumeDialog;
    /**
     * The "app" preferences map each package name to a boolean. AppAdapter's constructor also
     * assigns this same field, because the inner class has no prefs of its own.
     */
    private SharedPreferences prefs = null;
    /**
     * Reset at the start of each onCreateDialog. It becomes true only when some row's package_name
     * equals selectedPackage, and that decides whether a new row is inserted.
     */
    static boolean settingsFound = false;

    /**
     * Shared handle that each write reopens from dbHelper and closes again right after its
     * statement, so no connection stays open between user actions.
     */
    static SQLiteDatabase database;

    /**
     * Recreated each time the dialog is built. The listeners then use it to open writable
     * connections.
     */
    static SoundControlDbHelper dbHelper;
    TextView loadingText;
    /**
     * Set from the tapped row before the dialog opens. It is bound as the parameter of every
     * "where(package_name=?)" update and is also used as the preference key.
     */
    static String selectedPackage = "test";

    /**
     * Icon of the tapped row, shown at the top of the dialog.
     */
    static Drawable selectedIcon;

    /**
     * Position of the tapped row in apps. The dialog's switch handlers use it to find the AppItem
     * whose indicator they change.
     */
    static int selectedIndex = 0;

    /**
     * Registered in onCreate and unregistered in onDestroy. It finishes the activity when the
     * system asks transient dialogs to close.
     */
    CloseDialogReceiver closeDialogReceiver = null;

    ImageView backImage;

    /**
     * Also runs when CloseDialogReceiver or the back image calls finish. Passing 0 for both
     * animations after super.finish() closes the screen with no transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0,0);
    }

    /**
     * Adds nothing to the default handling.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The order matters: the views and packageManager are looked up before the task starts,
     * because onPostExecute uses progressBar, loadingText and listView and doInBackground uses
     * packageManager and prefs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_list_activity);

        // Opened in multi-process mode, the same way in every place this file reads these
        // preferences.
        prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);

        backImage = findViewById(R.id.back_img);
        // Tapping the back image closes the activity through the overridden finish, so it leaves
        // without an animation.
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        listView = findViewById(R.id.listView);
        progressBar = findViewById(R.id.progressBar1);
        loadingText = findViewById(R.id.text1);
        packageManager = getPackageManager();
        // Runs the loading off the UI thread. The string argument is not read by doInBackground.
        new LoadAppsTask(this).execute("Test");

        // Registration sits in its own try, so a failure here only means the activity will not
        // close itself on the broadcast. The rest of onCreate is not affected.
        try {
            closeDialogReceiver = new CloseDialogReceiver();
            IntentFilter intentFilter = new IntentFilter();
            // The platform broadcasts ACTION_CLOSE_SYSTEM_DIALOGS when system dialogs should be
            // dismissed, for example when the home key is pressed.
            intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            registerReceiver(closeDialogReceiver, intentFilter);
        }catch (Exception e){
            e.getStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. The catch covers the case where registration in onCreate failed.
        try {
            unregisterReceiver(closeDialogReceiver);
        }catch (Exception e){
            e.getStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    /**
     * Renders one AppItem per row and opens the settings dialog on tap. It is an inner class so
     * that it can call getSupportFragmentManager and write the activity's prefs field.
     */
    public class AppAdapter extends ArrayAdapter<AppItem> {
        /**
         * Caches the row's child views in the row's tag, so a recycled row skips the findViewById
         * lookups.
         */
        class ViewHolder {
            RelativeLayout rowLayout;
            ImageView rotationImage;
            ImageView appIconImage;
            TextView appLabel;
        }

        /**
         * Shared by the whole adapter and reassigned on every getView call, so it only describes
         * the row being bound in that call.
         */
        ViewHolder holder;

        LayoutInflater inflater = null;
        Context context;

        /**
         * Passes 0 as the layout resource because getView inflates custom_layout2 itself and never
         * uses ArrayAdapter's default view creation.
         */
        public AppAdapter(Context context, List<AppItem> objects) {
            super(context, 0, objects);
            this.context = context;
            prefs = context.getSharedPreferences(
                    "app", Context.MODE_MULTI_PROCESS);
            try {
                // If the inflater cannot be obtained it stays null. inflate then throws inside
                // getView's outer try, and no view is built for new rows.
                inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses convertView when the ListView offers one. The holder is then read from its
            // tag instead of looking the children up again.
            View rowView = convertView;
            try {
                if (rowView == null) {
                    rowView = inflater.inflate(R.layout.custom_layout2, parent, false);
                    holder = new ViewHolder();
                    holder.rowLayout = rowView.findViewById(R.id.set);
                    holder.rotationImage = rowView.findViewById(R.id.image_rotation);
                    holder.appIconImage = rowView.findViewById(R.id.image);
                    holder.appLabel = rowView.findViewById(R.id.text10);
                    rowView.setTag(holder);
                } else {
                    holder = (ViewHolder) rowView.getTag();
                }
                // Binding happens on every call, because a recycled row still shows the data of
                // whatever item it held before.
                final AppItem item = getItem(position);
                try{
                    // The icon is set in its own try, so a failure to set it still leaves the
                    // label and indicator bound.
                    holder.appIconImage.setImageDrawable(item.icon);
                }catch(Exception e){
                    e.getStackTrace();
                }
                holder.appLabel.setText(item.label);

                // Both branches set visibility explicitly. A recycled row that showed the
                // indicator for a checked item must hide it again for an unchecked one.
                if(!item.checked){
                    holder.rotationImage.setVisibility(View.INVISIBLE);
                }else{
                    holder.rotationImage.setVisibility(View.VISIBLE);
                }


                // A new listener is attached on every bind so that the captured position and item
                // always match the row's current content, not an earlier item the recycled view
                // held.
                holder.rowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The statics must be written before show(). onCreateDialog reads
                        // selectedPackage, selectedIcon and selectedIndex when the fragment builds
                        // its dialog.
                        selectedIndex = position;
                        selectedPackage = item.packageName;

                        try{
                            selectedIcon = item.icon;
                        }catch (Exception e){
                            e.getStackTrace();
                        }

                        try{
                            // A new fragment is created per tap, so the dialog's fields start from
                            // their defaults each time before the stored row is read.
                            VolumeDialogFragment newFragment = new VolumeDialogFragment();
                            newFragment.show(getSupportFragmentManager(), "dialog");

                        }catch (Exception e){
                            e.getStackTrace();
                        }
                    }
                });

            }catch (Exception e){
                e.getStackTrace();
            }
            return rowView;
        }

    }

    /**
     * Static nested class, so it reaches the activity's state only through the static fields. It
     * works with two persisted forms of state: one row per package in "mytable", and the
     * per-package boolean in the "app" preferences.
     */
    @SuppressLint("ValidFragment")
    public static class VolumeDialogFragment extends androidx.fragment.app.DialogFragment {

        private SharedPreferences prefs = null;

        /**
         * Four images: the app icon and the three on/off switches. Each switch hides or shows its
         * matching frame.
         */
        ImageView selectImage, volumeSwitchImage, soundSwitchImage, muonSwitchImage;
        LinearLayout currentLayout, volumeFrame, soundFrame, muonFrame;
        /**
         * Seven bars, one per audio stream in this order: alarm, music, ring, notification,
         * system, voice call and DTMF. Each bar's maximum is set from its stream.
         */
        SeekBar volume1Seek, volume2Seek, volume3Seek, volume4Seek, volume5Seek, volume6Seek, volume7Seek;
        CheckBox check1Box, check2Box, check3Box, check4Box, check5Box, check6Box, check7Box;
        TextView volume1Text, volume2Text, volume3Text, volume4Text, volume5Text, volume6Text, volume7Text, closeButton;
        RelativeLayout soundModeLayout1, soundModeLayout2, soundModeLayout3, muonModeLayout1, muonModeLayout2;
        RadioButton soundModeRadio1, soundModeRadio2, soundModeRadio3, muonModeRadio1, muonModeRadio2;

        /**
         * 0 or 1, as stored in the volume_switch column. When it is 1 the volume frame is hidden
         * and the switch image shows its on state.
         */
        int volumeSwitch = 0;
        /**
         * Each is 0 or 1. The default 1 is what a new row stores and what leaves the boxes checked
         * when no row exists yet.
         */
        int check1Value = 1, check2Value = 1, check3Value = 1, check4Value = 1, check5Value = 1, check6Value = 1, check7Value = 1;
        /**
         * Stored volume for each stream, in the same order as the seek bars. When no row exists
         * they are replaced with the device's current stream volumes.
         */
        int volume1Level = 0, volume2Level = 0, volume3Level = 0, volume4Level = 0, volume5Level = 0, volume6Level = 0, volume7Level = 0;
        /**
         * soundMode takes 1, 2 or 3, in the order of the three radios. The defaults soundMode 1
         * and muonMode 2 are used when no row exists. For soundMode the device's ringer mode then
         * overrides the default.
         */
        int soundModeSwitch = 0, soundMode = 1, muonModeSwitch = 0, muonMode = 2;
        /**
         * Upper bound for each seek bar. A failed lookup leaves 0, which makes that bar's only
         * position 0.
         */
        int maxAlarmVolume = 0, maxMusicVolume = 0, maxRingVolume = 0, maxNotificationVolume = 0, maxSystemVolume = 0, maxCallVolume = 0, maxDtmfVolume = 0;
        boolean anySwitchOn = false;

        /**
         * Returns true when at least one of the three switches is 1 and caches the answer in
         * anySwitchOn. The switch handlers call it after changing their own field, so it sees the
         * new state. Example: with soundModeSwitch at 1, turning volumeSwitch from 1 to 0 still
         * returns true, so the app keeps its flag.
         */
        public boolean isAnySwitchOn(){

            if(volumeSwitch == 1 || soundModeSwitch == 1 || muonModeSwitch == 1){
                anySwitchOn = true;
            }else{
                anySwitchOn = false;
            }
            return anySwitchOn;
        }

        AudioManager audioManager;

        // Builds the settings dialog for the selected app.
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // The same "app" preferences that the activity reads while loading, so a flag written
            // here decides the app's position on the next load.
            prefs = getActivity().getSharedPreferences(
                    "app", Context.MODE_MULTI_PROCESS);

            // requestFeature must come before setContentView, which is why the title is removed
            // first. The transparent background and MATCH_PARENT layout let the dialog's own
            // layout fill the screen.
            volumeDialog = new Dialog(getActivity());
            volumeDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            volumeDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
            volumeDialog.setContentView(R.layout.dialog_rotation_select_applist);
            volumeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            volumeDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);

            selectImage = volumeDialog.findViewById(R.id.select_imgview);
            volumeSwitchImage = volumeDialog.findViewById(R.id.volume_switch);
            soundSwitchImage = volumeDialog.findViewById(R.id.sound_switch);
            muonSwitchImage = volumeDialog.findViewById(R.id.muon_switch);

            currentLayout = volumeDialog.findViewById(R.id.genzaiti);
            volumeFrame = volumeDialog.findViewById(R.id.frame1);
            soundFrame = volumeDialog.findViewById(R.id.frame2);
            muonFrame = volumeDialog.findViewById(R.id.frame3);

            volume1Seek = volumeDialog.findViewById(R.id.seek1);
            volume2Seek = volumeDialog.findViewById(R.id.seek2);
            volume3Seek = volumeDialog.findViewById(R.id.seek3);
            volume4Seek = volumeDialog.findViewById(R.id.seek4);
            volume5Seek = volumeDialog.findViewById(R.id.seek5);
            volume6Seek = volumeDialog.findViewById(R.id.seek6);
            volume7Seek = volumeDialog.findViewById(R.id.seek7);

            check1Box = volumeDialog.findViewById(R.id.checkbox1);
            check2Box = volumeDialog.findViewById(R.id.checkbox2);
            check3Box = volumeDialog.findViewById(R.id.checkbox3);
            check4Box = volumeDialog.findViewById(R.id.checkbox4);
            check5Box = volumeDialog.findViewById(R.id.checkbox5);
            check6Box = volumeDialog.findViewById(R.id.checkbox6);
            check7Box = volumeDialog.findViewById(R.id.checkbox7);

            volume1Text = volumeDialog.findViewById(R.id.volume1_text);
            volume2Text = volumeDialog.findViewById(R.id.volume2_text);
            volume3Text = volumeDialog.findViewById(R.id.volume3_text);
            volume4Text = volumeDialog.findViewById(R.id.volume4_text);
            volume5Text = volumeDialog.findViewById(R.id.volume5_text);
            volume6Text = volumeDialog.findViewById(R.id.volume6_text);
            volume7Text = volumeDialog.findViewById(R.id.volume7_text);

            soundModeLayout1 = volumeDialog.findViewById(R.id.sound_mode_layout1);
            soundModeLayout2 = volumeDialog.findViewById(R.id.sound_mode_layout2);
            soundModeLayout3 = volumeDialog.findViewById(R.id.sound_mode_layout3);

            soundModeRadio1 = volumeDialog.findViewById(R.id.sound_mode1);
            soundModeRadio2 = volumeDialog.findViewById(R.id.sound_mode2);
            soundModeRadio3 = volumeDialog.findViewById(R.id.sound_mode3);

            muonModeLayout1 = volumeDialog.findViewById(R.id.muon_layout1);
            muonModeLayout2 = volumeDialog.findViewById(R.id.muon_layout2);

            muonModeRadio1 = volumeDialog.findViewById(R.id.muon_mode1);
            muonModeRadio2 = volumeDialog.findViewById(R.id.muon_mode2);

            closeButton = volumeDialog.findViewById(R.id.dialog_button2);

            // The icon comes from the static set by the row click, so a fragment shown before any
            // click would see whatever value that field already holds.
            try{
                selectImage.setImageDrawable(selectedIcon);
            }catch (Exception e){
                e.getStackTrace();
            }

            // The field is static and keeps its value from the previous dialog, so it must be
            // cleared before the search, or a stale true would skip the insert for a new app.
            settingsFound = false;

            // The database is opened read-only for the lookup and closed at the end of it. Every
            // later write reopens it through dbHelper.
            dbHelper = new SoundControlDbHelper(getContext());
            database = dbHelper.getReadableDatabase();

            // All rows are fetched, newest _id first, and matched on package_name in Java rather
            // than with a where clause.
            Cursor cursor = database.query(
                    "mytable",
                    new String[] { "_id" ,"package_name","volume_switch","check1","check2","check3","check4","check5","check6","check7","volume1","volume2","volume3","volume4","volume5","volume6","volume7","sound_mode_switch","sound_mode","muon_mode_switch","muon_mode"},
                    null,
                    null,
                    null,
                    null,
                    "_id DESC"
            );

            // Every row with a matching package overwrites the fields, so the last match visited
            // wins. Example: with matching rows _id 7 and _id 3, the DESC order visits 7 and then
            // 3, so the values from row 3 end up in the dialog.
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    if (cursor.getString(cursor.getColumnIndex("package_name")).equals(selectedPackage)) {

                        settingsFound = true;
                        volumeSwitch = cursor.getInt(cursor.getColumnIndex("volume_switch"));
                        check1Value = cursor.getInt(cursor.getColumnIndex("check1"));
                        check2Value = cursor.getInt(cursor.getColumnIndex("check2"));
                        check3Value = cursor.getInt(cursor.getColumnIndex("check3"));
                        check4Value = cursor.getInt(cursor.getColumnIndex("check4"));
                        check5Value = cursor.getInt(cursor.getColumnIndex("check5"));
                        check6Value = cursor.getInt(cursor.getColumnIndex("check6"));
                        check7Value = cursor.getInt(cursor.getColumnIndex("check7"));

                        volume1Level = cursor.getInt(cursor.getColumnIndex("volume1"));
                        volume2Level = cursor.getInt(cursor.getColumnIndex("volume2"));
                        volume3Level = cursor.getInt(cursor.getColumnIndex("volume3"));
                        volume4Level = cursor.getInt(cursor.getColumnIndex("volume4"));
                        volume5Level = cursor.getInt(cursor.getColumnIndex("volume5"));
                        volume6Level = cursor.getInt(cursor.getColumnIndex("volume6"));
                        volume7Level = cursor.getInt(cursor.getColumnIndex("volume7"));

                        soundModeSwitch = cursor.getInt(cursor.getColumnIndex("sound_mode_switch"));
                        soundMode = cursor.getInt(cursor.getColumnIndex("sound_mode"));

                        muonModeSwitch = cursor.getInt(cursor.getColumnIndex("muon_mode_switch"));
                        muonMode = cursor.getInt(cursor.getColumnIndex("muon_mode"));
                    }
                    // The cursor advances once per iteration and the loop is bounded by getCount,
                    // so every row is visited exactly once.
                    cursor.moveToNext();
                }
            }
            cursor.close();
            database.close();

            // The same AudioManager is used here for maxima and current levels, and later by the
            // current-levels handler.
            audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);

            // Each stream's maximum is read in its own try, so a failure only sets that one bar's
            // maximum to 0 and leaves the others alone.
            try{
                maxAlarmVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            }catch (Exception e){
                maxAlarmVolume = 0;
                e.getStackTrace();
            }

            try{
                maxMusicVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            }catch (Exception e){
                maxMusicVolume = 0;
                e.getStackTrace();
            }

            try{
                maxRingVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
            }catch (Exception e){
                maxRingVolume = 0;
                e.getStackTrace();
            }

            try{
                maxNotificationVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
            }catch (Exception e){
                maxNotificationVolume = 0;
                e.getStackTrace();
            }

            try{
                maxSystemVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
            }catch (Exception e){
                maxSystemVolume = 0;
                e.getStackTrace();
            }

            try{
                maxCallVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            }catch (Exception e){
                maxCallVolume = 0;
                e.getStackTrace();
            }

            try{
                maxDtmfVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_DTMF);
            }catch (Exception e){
                maxDtmfVolume = 0;
                e.getStackTrace();
            }

            // With no stored row, the dialog starts from the device's current state and saves it
            // as a new row. This matters because every later change is an UPDATE keyed on
            // package_name, which would change nothing if no row existed.
            if(!settingsFound) {
                try{
                    // Each stream is read separately. If a read fails, that level keeps its field
                    // default of 0.
                    volume1Level = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
                }catch (Exception e){
                    e.getStackTrace();
                }
                try{
                    volume2Level = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                }catch (Exception e){
                    e.getStackTrace();
                }
                try{
                    volume3Level = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                }catch (Exception e){
                    e.getStackTrace();
                }
                try{
                    volume4Level = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                }catch (Exception e){
                    e.getStackTrace();
                }
                try{
                    volume5Level = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
                }catch (Exception e){
                    e.getStackTrace();
                }
                try{
                    volume6Level = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                }catch (Exception e){
                    e.getStackTrace();
                }
                try{
                    volume7Level = audioManager.getStreamVolume(AudioManager.STREAM_DTMF);
                }catch (Exception e){
                    e.getStackTrace();
                }

                try {
                    // Maps the ringer mode to the radio numbering: silent to 3, vibrate to 2, and
                    // normal or any other value to 1. Example: a phone on vibrate opens the dialog
                    // with the second radio selected.
                    switch(audioManager.getRingerMode()) {

                        case AudioManager.RINGER_MODE_SILENT:

                            soundMode = 3;
                            break;

                        case AudioManager.RINGER_MODE_VIBRATE:

                            soundMode = 2;

                            break;

                        case AudioManager.RINGER_MODE_NORMAL:

                            soundMode = 1;

                            break;

                        default:

                            soundMode = 1;

                            break;
                    }

                }catch(Exception e){
                    e.getStackTrace();
                }

                // The read-only connection was closed above, so a writable one is opened for the
                // insert and closed right after it.
                database = dbHelper.getWritableDatabase();

                ContentValues values = new ContentValues();
                values.put("package_name", selectedPackage);
                // All three switches start at 0, which matches the false flag that LoadAppsTask
                // writes for a package it sees for the first time.
                values.put("volume_switch", 0);
                values.put("check1", check1Value);
                values.put("check2", check2Value);
                values.put("check3", check3Value);
                values.put("check4", check4Value);
                values.put("check5", check5Value);
                values.put("check6", check6Value);
                values.put("check7", check7Value);
                values.put("volume1", volume1Level);
                values.put("volume2", volume2Level);
                values.put("volume3", volume3Level);
                values.put("volume4", volume4Level);
                values.put("volume5", volume5Level);
                values.put("volume6", volume6Level);
                values.put("volume7", volume7Level);
                values.put("sound_mode_switch", 0);
                // soundMode here is the value mapped from the ringer mode. muonMode and the check
                // values are still their field defaults.
                values.put("sound_mode", soundMode);
                values.put("muon_mode_switch", 0);
                values.put("muon_mode", muonMode);
                database.insert("mytable", null, values);
                database.close();
            }

            // The labels come from the loaded or seeded levels. The seek bars get the same values
            // further down, once their maxima are set.
            volume1Text.setText(String.valueOf(volume1Level));
            volume2Text.setText(String.valueOf(volume2Level));
            volume3Text.setText(String.valueOf(volume3Level));
            volume4Text.setText(String.valueOf(volume4Level));
            volume5Text.setText(String.valueOf(volume5Level));
            volume6Text.setText(String.valueOf(volume6Level));
            volume7Text.setText(String.valueOf(volume7Level));

            // Only 0 and 1 change a box. Any other stored value leaves the box in whatever state
            // the layout gives it.
            if(check1Value == 0){
                check1Box.setChecked(false);
            }
            if(check1Value == 1){
                check1Box.setChecked(true);
            }
            if(check2Value == 0){
                check2Box.setChecked(false);
            }
            if(check2Value == 1){
                check2Box.setChecked(true);
            }
            if(check3Value == 0){
                check3Box.setChecked(false);
            }
            if(check3Value == 1){
                check3Box.setChecked(true);
            }
            if(check4Value == 0){
                check4Box.setChecked(false);
            }
            if(check4Value == 1){
                check4Box.setChecked(true);
            }
            if(check5Value == 0){
                check5Box.setChecked(false);
            }
            if(check5Value == 1){
                check5Box.setChecked(true);
            }
            if(check6Value == 0){
                check6Box.setChecked(false);
            }
            if(check6Value == 1){
                check6Box.setChecked(true);
            }
            if(check7Value == 0){
                check7Box.setChecked(false);
            }
            if(check7Value == 1){
                check7Box.setChecked(true);
            }

            // Tapping this area copies the device's current volume for all seven streams into the
            // dialog and the table. Each stream has its own try, so a failed read keeps the
            // earlier level for that stream but it is still shown and written.
            currentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        volume1Level = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
                    }catch(Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        volume2Level = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    }catch(Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        volume3Level = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                    }catch(Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        volume4Level = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                    }catch(Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        volume5Level = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
                    }catch(Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        volume6Level = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                    }catch(Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        volume7Level = audioManager.getStreamVolume(AudioManager.STREAM_DTMF);
                    }catch(Exception e) {
                        e.getStackTrace();
                    }

                    try {
                        // setProgress runs while the bar's listener is attached. When the position
                        // changes, that listener also sets volume1Level and the label from the
                        // bar's progress before the level is written below. The level is placed
                        // into the SQL text and the package is bound as a parameter, as in every
                        // update here.
                        volume1Seek.setProgress(volume1Level);
                        volume1Text.setText(String.valueOf(volume1Level));
                        database = dbHelper.getWritableDatabase();
                        String sqlUpdate = "update mytable set volume1='" + volume1Level + "' where(package_name=?);";
                        database.execSQL(sqlUpdate, new Object[]{selectedPackage});
                        database.close();
                    }catch(Exception e){
                        e.getStackTrace();
                    }

                    try {
                        // Same steps for the music stream. The bar, label and volume2 column are
                        // kept in step, and the bar's own listener does not write to the table.
                        volume2Seek.setProgress(volume2Level);
                        volume2Text.setText(String.valueOf(volume2Level));
                        database = dbHelper.getWritableDatabase();
                        String sqlUpdate = "update mytable set volume2='" + volume2Level + "' where(package_name=?);";
                        database.execSQL(sqlUpdate, new Object[]{selectedPackage});
                        database.close();
                    }catch(Exception e){
                        e.getStackTrace();
                    }

                    try {
                        // Same steps for the ring stream and the volume3 column.
                        volume3Seek.setProgress(volume3Level);
                        volume3Text.setText(String.valueOf(volume3Level));
                        database = dbHelper.getWritableDatabase();
                        String sqlUpdate = "update mytable set volume3='" + volume3Level + "' where(package_name=?);";
                        database.execSQL(sqlUpdate, new Object[]{selectedPackage});
                        database.close();
                    }catch(Exception e){
                        e.getStackTrace();
                    }

                    try {
                        // Same steps for the notification stream and the volume4 column.
                        volume4Seek.setProgress(volume4Level);
                        volume4Text.setText(String.valueOf(volume4Level));
                        database = dbHelper.getWritableDatabase();
                        String sqlUpdate = "update mytable set volume4='" + volume4Level + "' where(package_name=?);";
                        database.execSQL(sqlUpdate, new Object[]{selectedPackage});
                        database.close();
                    }catch(Exception e){
                        e.getStackTrace();
                    }

                    try {
                        // Same steps for the system stream and the volume5 column.
                        volume5Seek.setProgress(volume5Level);
                        volume5Text.setText(String.valueOf(volume5Level));
                        database = dbHelper.getWritableDatabase();
                        String sqlUpdate = "update mytable set volume5='" + volume5Level + "' where(package_name=?);";
                        database.execSQL(sqlUpdate, new Object[]{selectedPackage});
                        database.close();
                    }catch(Exception e){
                        e.getStackTrace();
                    }

                    try {
                        // Same steps for the voice-call stream and the volume6 column.
                        volume6Seek.setProgress(volume6Level);
                        volume6Text.setText(String.valueOf(volume6Level));
                        database = dbHelper.getWritableDatabase();
                        String sqlUpdate = "update mytable set volume6='" + volume6Level + "' where(package_name=?);";
                        database.execSQL(sqlUpdate, new Object[]{selectedPackage});
                        database.close();
                    }catch(Exception e){
                        e.getStackTrace();
                    }

                    try {
                        // Same steps for the DTMF stream and the volume7 column.
                        volume7Seek.setProgress(volume7Level);
                        volume7Text.setText(String.valueOf(volume7Level));
                        database = dbHelper.getWritableDatabase();
                        String sqlUpdate = "update mytable set volume7='" + volume7Level + "' where(package_name=?);";
                        database.execSQL(sqlUpdate, new Object[]{selectedPackage});
                        database.close();
                    }catch(Exception e){
                        e.getStackTrace();
                    }
                }
            });

            // A click listener runs after the box has already toggled, so isChecked gives the new
            // state. Each box stores 1 for checked and 0 for unchecked in its matching column,
            // here check1.
            check1Box.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    if (check1Box.isChecked() != true) {
                        check1Value = 0;
                        database = dbHelper.getWritableDatabase();
                        String sqlUpdate = "update mytable set check1='" + check1Value + "' where(package_name=?);";
                        database.execSQL(sqlUpdate, new Object[]{selectedPackage});
                        database.close();
                    } else {
                        check1Value = 1;
                        database = dbHelper.getWritableDatabase();
                        String sqlUpdate = "update mytable set check1='" + check1Value + "' where(package_name=?);";
                        database.execSQL(sqlUpdate, new Object[]{selectedPackage});
                        database.close();
                    }
                }
            });

            // Same handling for check2. The field and column always take the value that matches
            // the box after the toggle.
            check2Box.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    if (check2Box.isChecked() != true) {
                        check2Value = 0;
                        database = dbHelper.getWritableDatabase();
                        String sqlUpdate = "update mytable set check2='" + check2Value + "' where(package_name=?);";
                        database.execSQL(sqlUpdate, new Object[]{selectedPackage});
                        database.close();
                    } else {
                        check2Value = 1;
                        database = dbHelper.getWritableDatabase();
                        String sqlUpdate = "update mytable set check2='" + check2Value + "' where(package_name=?);";
                        database.execSQL(sqlUpdate, new Object[]{selectedPackage});
                        database.close();
                    }
                }
            });

            // Same handling for check3.
            check3Box.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    if (check3Box.isChecked() != true) {
                        check3Value = 0;
                        database = dbHelper.getWritableDatabase();
                        String sqlUpdate = "update mytable set check3='" + check3Value + "' where(package_name=?);";
                        database.execSQL(sqlUpdate, new Object[]{selectedPackage});
                        database.close();
                    } else {
                        check3Value = 1;
                        database = dbHelper.getWritableDatabase();
                        String sqlUpdate = "update mytable set check3='" + check3Value + "' where(package_name=?);";
                        database.execSQL(sqlUpdate, new Object[]{selectedPackage});
                        database.close();
                    }
                }
            });

            // Same handling for check4.
            check4Box.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    if (check4Box.isChecked() != true) {
                        check4Value = 0;
                        database = dbHelper.getWritableDatabase();
                        String sqlUpdate = "update mytable set check4='" + check4Value + "' where(package_name=?);";
                        database.execSQL(sqlUpdate, new Object[]{selectedPackage});
                        database.close();
                    } else {
                        check4Value = 1;
                        database = dbHelper.getWritableDatabase();
                        String sqlUpdate = "update mytable set check4='" + check4Value + "' where(package_name=?);";
                        database.execSQL(sqlUpdate, new Object[]{selectedPackage});
                        database.close();
                    }
                }
            });

            // Same handling for check5.
            check5Box.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    if (check5Box.isChecked() != true) {
                        check5Value = 0;
                        database = dbHelper.getWritableDatabase();
                        String sqlUpdate = "update mytable set check5='" + check5Value + "' where(package_name=?);";
                        database.execSQL(sqlUpdate, new Object[]{selectedPackage});
                        database.close();
                    } else {
                        check5Value = 1;
                        database = dbHelper.getWritableDatabase();
                        String sqlUpdate = "update mytable set check5='" + check5Value + "' where(package_name=?);";
                        database.execSQL(sqlUpdate, new Object[]{selectedPackage});
                        database.close();
                    }
                }
            });

            // Same handling for check6.
            check6Box.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    if (check6Box.isChecked() != true) {
                        check6Value = 0;
                        database = dbHelper.getWritableDatabase();
                        String sqlUpdate = "update mytable set check6='" + check6Value + "' where(package_name=?);";
                        database.execSQL(sqlUpdate, new Object[]{selectedPackage});
                        database.close();
                    } else {
                        check6Value = 1;
                        database = dbHelper.getWritableDatabase();
                        String sqlUpdate = "update mytable set check6='" + check6Value + "' where(package_name=?);";
                        database.execSQL(sqlUpdate, new Object[]{selectedPackage});
                        database.close();
                    }
                }
            });

            // Same handling for check7.
            check7Box.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    if (check7Box.isChecked() != true) {
                        check7Value = 0;
                        database = dbHelper.getWritableDatabase();
                        String sqlUpdate = "update mytable set check7='" + check7Value + "' where(package_name=?);";
                        database.execSQL(sqlUpdate, new Object[]{selectedPackage});
                        database.close();
                    } else {
                        check7Value = 1;
                        database = dbHelper.getWritableDatabase();
                        String sqlUpdate = "update mytable set check7='" + check7Value + "' where(package_name=?);";
                        database.execSQL(sqlUpdate, new Object[]{selectedPackage});
                        database.close();
                    }
                }
            });

            // The maximum is set before the progress so the stored level is checked against the
            // alarm stream's range. The listener is attached afterwards, so this first setProgress
            // does not run it.
            volume1Seek.setMax(maxAlarmVolume);
            volume1Seek.setProgress(volume1Level);
            volume1Seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar volume1SeekBar, int progress, boolean fromUser) {
                    // Runs for drags and for setProgress calls. It only updates the field and
                    // label, so a programmatic change is not saved by this listener.
                    volume1Level = progress;
                    volume1Text.setText(String.valueOf(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar volume1SeekBar) {
                }

                // The table is written once, when the finger lifts, not on every intermediate
                // position of a drag.
                @Override
                public void onStopTrackingTouch(SeekBar volume1SeekBar) {
                    database = dbHelper.getWritableDatabase();
                    String sqlUpdate = "update mytable set volume1='" + volume1Level + "' where(package_name=?);";
                    database.execSQL(sqlUpdate, new Object[]{selectedPackage});
                    database.close();
                }
            });

            // Music stream, wired the same way as the alarm bar: range from getStreamMaxVolume,
            // stored on release into volume2.
            volume2Seek.setMax(maxMusicVolume);
            volume2Seek.setProgress(volume2Level);
            volume2Seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar volume2SeekBar, int progress, boolean fromUser) {
                    volume2Level = progress;
                    volume2Text.setText(String.valueOf(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar volume2SeekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar volume2SeekBar) {
                    database = dbHelper.getWritableDatabase();
                    String sqlUpdate = "update mytable set volume2='" + volume2Level + "' where(package_name=?);";
                    database.execSQL(sqlUpdate, new Object[]{selectedPackage});
                    database.close();
                }
            });

            // Ring stream, wired the same way and saved into volume3 on release.
            volume3Seek.setMax(maxRingVolume);
            volume3Seek.setProgress(volume3Level);
            volume3Seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar volume3SeekBar, int progress, boolean fromUser) {
                    volume3Level = progress;
                    volume3Text.setText(String.valueOf(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar volume3SeekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar volume3SeekBar) {
                    database = dbHelper.getWritableDatabase();
                    String sqlUpdate = "update mytable set volume3='" + volume3Level + "' where(package_name=?);";
                    database.execSQL(sqlUpdate, new Object[]{selectedPackage});
                    database.close();
                }
            });

            // Notification stream, wired the same way and saved into volume4 on release.
            volume4Seek.setMax(maxNotificationVolume);
            volume4Seek.setProgress(volume4Level);
            volume4Seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar volume4SeekBar, int progress, boolean fromUser) {
                    volume4Level = progress;
                    volume4Text.setText(String.valueOf(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar volume4SeekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar volume4SeekBar) {
                    database = dbHelper.getWritableDatabase();
                    String sqlUpdate = "update mytable set volume4='" + volume4Level + "' where(package_name=?);";
                    database.execSQL(sqlUpdate, new Object[]{selectedPackage});
                    database.close();
                }
            });

            // System stream, wired the same way and saved into volume5 on release.
            volume5Seek.setMax(maxSystemVolume);
            volume5Seek.setProgress(volume5Level);
            volume5Seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar volume5SeekBar, int progress, boolean fromUser) {
                    volume5Level = progress;
                    volume5Text.setText(String.valueOf(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar volume5SeekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar volume5SeekBar) {
                    database = dbHelper.getWritableDatabase();
                    String sqlUpdate = "update mytable set volume5='" + volume5Level + "' where(package_name=?);";
                    database.execSQL(sqlUpdate, new Object[]{selectedPackage});
                    database.close();
                }
            });

            // Voice-call stream, wired the same way and saved into volume6 on release.
            volume6Seek.setMax(maxCallVolume);
            volume6Seek.setProgress(volume6Level);
            volume6Seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar volume6SeekBar, int progress, boolean fromUser) {
                    volume6Level = progress;
                    volume6Text.setText(String.valueOf(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar volume6SeekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar volume6SeekBar) {
                    database = dbHelper.getWritableDatabase();
                    String sqlUpdate = "update mytable set volume6='" + volume6Level + "' where(package_name=?);";
                    database.execSQL(sqlUpdate, new Object[]{selectedPackage});
                    database.close();
                }
            });

            // DTMF stream, wired the same way and saved into volume7 on release.
            volume7Seek.setMax(maxDtmfVolume);
            volume7Seek.setProgress(volume7Level);
            volume7Seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar volume7SeekBar, int progress, boolean fromUser) {
                    volume7Level = progress;
                    volume7Text.setText(String.valueOf(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar volume7SeekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar volume7SeekBar) {
                    database = dbHelper.getWritableDatabase();
                    String sqlUpdate = "update mytable set volume7='" + volume7Level + "' where(package_name=?);";
                    database.execSQL(sqlUpdate, new Object[]{selectedPackage});
                    database.close();
                }
            });

            // Only the on state is applied here. A switch at 0 leaves its frame's visibility and
            // its image as the layout defines them.
            if (volumeSwitch == 1) {
                volumeFrame.setVisibility(View.GONE);
                volumeSwitchImage.setImageResource(R.mipmap.onswitch2);
            }
            if (soundModeSwitch == 1) {
                soundFrame.setVisibility(View.GONE);
                soundSwitchImage.setImageResource(R.mipmap.onswitch2);
            }
            if(muonModeSwitch == 1){
                muonFrame.setVisibility(View.GONE);
                muonSwitchImage.setImageResource(R.mipmap.onswitch2);
            }
            // soundMode values 1 to 3 select one radio and clear the others. Any other value
            // leaves the radios as laid out.
            if(soundMode == 1){
                soundModeRadio1.setChecked(true);
                soundModeRadio2.setChecked(false);
                soundModeRadio3.setChecked(false);
            }
            if(soundMode == 2){
                soundModeRadio1.setChecked(false);
                soundModeRadio2.setChecked(true);
                soundModeRadio3.setChecked(false);
            }
            if(soundMode == 3){
                soundModeRadio1.setChecked(false);
                soundModeRadio2.setChecked(false);
                soundModeRadio3.setChecked(true);
            }
            // muonMode 1 or 2 selects the matching radio. Other values leave both radios as laid
            // out.
            if(muonMode == 1){
                muonModeRadio1.setChecked(true);
                muonModeRadio2.setChecked(false);
            }
            if(muonMode == 2){
                muonModeRadio1.setChecked(false);
                muonModeRadio2.setChecked(true);
            }

            // Toggles the volume switch, saves it, then brings the preference flag and list
            // indicator into line. Right after switching on, isAnySwitchOn is always true, so the
            // flag becomes true. Switching off clears the flag only when the other two switches
            // are also 0.
            volumeSwitchImage.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    if (volumeSwitch == 0) {
                        volumeFrame.setVisibility(View.GONE);
                        volumeSwitchImage.setImageResource(R.mipmap.onswitch2);
                        volumeSwitch = 1;
                        database = dbHelper.getWritableDatabase();
                        String sqlUpdate = "update mytable set volume_switch='" + volumeSwitch + "' where(package_name=?);";
                        database.execSQL(sqlUpdate, new Object[]{selectedPackage});
                        database.close();
                        if(isAnySwitchOn()) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean(selectedPackage, true);
                            editor.apply();
                            // The same AppItem object is written back to its slot.
                            // notifyDataSetChanged then rebinds the rows, so the indicator follows
                            // checked. The row only moves to the top on the next load.
                            AppItem selectedApp = apps.get(selectedIndex);
                            selectedApp.check();
                            apps.set(selectedIndex, selectedApp);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        volumeFrame.setVisibility(View.VISIBLE);
                        volumeSwitchImage.setImageResource(R.mipmap.offswitch2);
                        volumeSwitch = 0;
                        database = dbHelper.getWritableDatabase();
                        String sqlUpdate = "update mytable set volume_switch='" + volumeSwitch + "' where(package_name=?);";
                        database.execSQL(sqlUpdate, new Object[]{selectedPackage});
                        database.close();
                        if(!isAnySwitchOn()) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean(selectedPackage, false);
                            editor.apply();
                            AppItem selectedApp = apps.get(selectedIndex);
                            selectedApp.uncheck();
                            apps.set(selectedIndex, selectedApp);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            });

            // Same toggle pattern for the sound-mode switch and the sound_mode_switch column.
            // While it is on, the sound frame holding the radios is hidden.
            soundSwitchImage.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    if (soundModeSwitch == 0) {
                        soundFrame.setVisibility(View.GONE);
                        soundSwitchImage.setImageResource(R.mipmap.onswitch2);
                        soundModeSwitch = 1;
                        database = dbHelper.getWritableDatabase();
                        String sqlUpdate = "update mytable set sound_mode_switch='" + soundModeSwitch + "' where(package_name=?);";
                        database.execSQL(sqlUpdate, new Object[]{selectedPackage});
                        database.close();
                        if(isAnySwitchOn()) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean(selectedPackage, true);
                            editor.apply();
                            AppItem selectedApp = apps.get(selectedIndex);
                            selectedApp.check();
                            apps.set(selectedIndex, selectedApp);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        soundFrame.setVisibility(View.VISIBLE);
                        soundSwitchImage.setImageResource(R.mipmap.offswitch2);
                        soundModeSwitch = 0;
                        database = dbHelper.getWritableDatabase();
                        String sqlUpdate = "update mytable set sound_mode_switch='" + soundModeSwitch + "' where(package_name=?);";
                        database.execSQL(sqlUpdate, new Object[]{selectedPackage});
                        database.close();
                        if(!isAnySwitchOn()) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean(selectedPackage, false);
                            editor.apply();
                            AppItem selectedApp = apps.get(selectedIndex);
                            selectedApp.uncheck();
                            apps.set(selectedIndex, selectedApp);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            });

            // The whole row is clickable, so the handler keeps the three radios exclusive itself
            // and saves the number using the same 1 to 3 scheme as the ringer mapping above.
            soundModeLayout1.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    soundModeRadio1.setChecked(true);
                    soundModeRadio2.setChecked(false);
                    soundModeRadio3.setChecked(false);
                    soundMode = 1;
                    database = dbHelper.getWritableDatabase();
                    String sqlUpdate = "update mytable set sound_mode='" + soundMode + "' where(package_name=?);";
                    database.execSQL(sqlUpdate, new Object[]{selectedPackage});
                    database.close();
                }
            });

            // Selects sound mode 2, the value the ringer mapping gives for vibrate.
            soundModeLayout2.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    soundModeRadio1.setChecked(false);
                    soundModeRadio2.setChecked(true);
                    soundModeRadio3.setChecked(false);
                    soundMode = 2;
                    database = dbHelper.getWritableDatabase();
                    String sqlUpdate = "update mytable set sound_mode='" + soundMode + "' where(package_name=?);";
                    database.execSQL(sqlUpdate, new Object[]{selectedPackage});
                    database.close();
                }
            });

            // Selects sound mode 3, the value the ringer mapping gives for silent.
            soundModeLayout3.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    soundModeRadio1.setChecked(false);
                    soundModeRadio2.setChecked(false);
                    soundModeRadio3.setChecked(true);
                    soundMode = 3;
                    database = dbHelper.getWritableDatabase();
                    String sqlUpdate = "update mytable set sound_mode='" + soundMode + "' where(package_name=?);";
                    database.execSQL(sqlUpdate, new Object[]{selectedPackage});
                    database.close();
                }
            });

            // Same toggle pattern for the muon_mode_switch column and muonFrame, with the same
            // update to the preference flag and list indicator.
            muonSwitchImage.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    if (muonModeSwitch == 0) {
                        muonFrame.setVisibility(View.GONE);
                        muonSwitchImage.setImageResource(R.mipmap.onswitch2);
                        muonModeSwitch = 1;
                        database = dbHelper.getWritableDatabase();
                        String sqlUpdate = "update mytable set muon_mode_switch='" + muonModeSwitch + "' where(package_name=?);";
                        database.execSQL(sqlUpdate, new Object[]{selectedPackage});
                        database.close();
                        if(isAnySwitchOn()) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean(selectedPackage, true);
                            editor.apply();
                            AppItem selectedApp = apps.get(selectedIndex);
                            selectedApp.check();
                            apps.set(selectedIndex, selectedApp);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        muonFrame.setVisibility(View.VISIBLE);
                        muonSwitchImage.setImageResource(R.mipmap.offswitch2);
                        muonModeSwitch = 0;
                        database = dbHelper.getWritableDatabase();
                        String sqlUpdate = "update mytable set muon_mode_switch='" + muonModeSwitch + "' where(package_name=?);";
                        database.execSQL(sqlUpdate, new Object[]{selectedPackage});
                        database.close();
                        if(!isAnySwitchOn()) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean(selectedPackage, false);
                            editor.apply();
                            AppItem selectedApp = apps.get(selectedIndex);
                            selectedApp.uncheck();
                            apps.set(selectedIndex, selectedApp);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            });

            // The two muon rows work like the sound-mode rows. They keep their radios exclusive by
            // hand and store 1 or 2 in muon_mode.
            muonModeLayout1.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    muonModeRadio1.setChecked(true);
                    muonModeRadio2.setChecked(false);
                    muonMode = 1;
                    database = dbHelper.getWritableDatabase();
                    String sqlUpdate = "update mytable set muon_mode='" + muonMode + "' where(package_name=?);";
                    database.execSQL(sqlUpdate, new Object[]{selectedPackage});
                    database.close();
                }
            });

            muonModeLayout2.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    muonModeRadio1.setChecked(false);
                    muonModeRadio2.setChecked(true);

                    muonMode = 2;
                    database = dbHelper.getWritableDatabase();
                    String sqlUpdate = "update mytable set muon_mode='" + muonMode + "' where(package_name=?);";
                    database.execSQL(sqlUpdate, new Object[]{selectedPackage});
                    database.close();
                }
            });

            // Dismisses the fragment. Every change has already been written when it was made, so
            // closing does no further saving.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

            return volumeDialog;
        }
    }

    /**
     * Inner class, so it fills the activity's shared apps list and adapter using the activity's
     * packageManager and prefs. The constructor ignores its argument.
     */
    public class LoadAppsTask extends AsyncTask<String, Integer, String> {

        public LoadAppsTask(AppListActivity activity) {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // A fresh list replaces the static one, so a second load does not add to the
                // first.
                apps = new ArrayList<AppItem>();
                // ACTION_MAIN with CATEGORY_LAUNCHER selects activities that appear in the
                // launcher, so an app with several launcher entries yields several items.
                Intent mainIntent = new Intent(
                        Intent.ACTION_MAIN, null);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                resolveInfos = packageManager
                        .queryIntentActivities(mainIntent, 0);
                // Sorting by display name first means unflagged apps are appended in alphabetical
                // order.
                Collections
                        .sort(resolveInfos,
                                new ResolveInfo.DisplayNameComparator(
                                        packageManager));
                if (resolveInfos != null) {

                    for (ResolveInfo info : resolveInfos) {
                        try {
                            final String packageName = info.activityInfo.packageName;
                            appIcon = null;
                            appIcon = info.loadIcon(packageManager);

                            // A package seen for the first time gets a false flag written, so
                            // later loads take the contains branch, and it is appended as
                            // unchecked.
                            if (!prefs.contains(packageName)) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean(packageName, false);
                                editor.apply();
                                apps.add(new AppItem(
                                        appIcon,
                                        (String) info
                                                .loadLabel(packageManager),
                                        info.activityInfo.packageName, false));
                            } else {
                                // Flagged apps are inserted at index 0 one by one, which reverses
                                // their alphabetical order. Example: flagged apps named A and B
                                // are visited A then B, so the list ends up starting with B, A.
                                if (!prefs.getBoolean(packageName, false)) {
                                    apps.add(new AppItem(
                                            appIcon,
                                            (String) info
                                                    .loadLabel(packageManager),
                                            info.activityInfo.packageName,
                                            false));
                                }else{
                                    apps.add(0, new AppItem(
                                            appIcon,
                                            (String) info
                                                    .loadLabel(packageManager),
                                            info.activityInfo.packageName,
                                            true));
                                }
                            }
                        } catch (OutOfMemoryError e) {
                            System.gc();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
            // The adapter is created here on the background thread with the application context
            // and wraps the list just filled. onPostExecute only attaches it.
            adapter = new AppAdapter(getApplicationContext(), apps);
            return "";
        }

        /**
         * Runs on the UI thread after doInBackground, so touching the views here is allowed. It
         * swaps the loading indicator and text for the filled list.
         */
        @Override
        protected void onPostExecute(String unused) {
            try {
                progressBar.setVisibility(View.GONE);
                loadingText.setVisibility(View.GONE);
                listView.setAdapter(adapter);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    /**
     * Finishes the activity on any broadcast it receives. It is registered only for
     * ACTION_CLOSE_SYSTEM_DIALOGS.
     */
    public class CloseDialogReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }
}
