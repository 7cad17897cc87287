/*
 * Shows and edits the device's audio state: seven stream volumes through seek bars, the ringer
 * mode through three radio rows, a muted/not-muted pair backed by VolumeMuteController, and, on
 * API 29 and above, a mute-method choice stored in shared preferences. onCreateView() inflates the
 * layout, stores the activity in the static context, opens the "app" preferences and binds the
 * view fields. onResume() then runs setupListeners(), which fetches the AudioManager, calls
 * refreshVolumes(), syncs the radios to the live device state and attaches the click handlers.
 * Ringer-mode clicks raise "receiver_stop" while they change the mode, and onResume() and
 * onPause() set and clear "first_hyoujityuu".
 */
package jp.gartenia.android.volumecontrolpro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

public class FirstFragment extends Fragment {
    // Sound mode values used by this screen (not the AudioManager ringer modes)
    private static final int SOUND_MODE_NORMAL = 1;
    private static final int SOUND_MODE_VIBRATE = 2;
    private static final int SOUND_MODE_SILENCE = 3;

    /**
     * Static, so every instance shares it and it outlives the view; set to the host activity in
     * onCreateView() and passed to VolumeMuteController and Toast by the click handlers.
     */
    static Context context;
    /**
     * Static handle to the "app" preferences, assigned in onCreateView(); this class reads and
     * writes "mute_method", "receiver_stop", "isConnectingUSB" and "first_hyoujityuu" through it.
     */
    private static SharedPreferences sharedPrefs;
    /**
     * Fetched again on each setupListeners() call; if that lookup throws it keeps its earlier
     * value (null the first time), and each later AudioManager call then ends in its own catch
     * block.
     */
    private AudioManager audioManager;

    /**
     * Per-stream maxima filled by refreshVolumes() and used as the seek bar limits; each one falls
     * back to 0 if its lookup throws.
     */
    int alarmMaxVolume = 0;
    int musicMaxVolume = 0;
    int ringMaxVolume = 0;
    int notificationMaxVolume = 0;
    int systemMaxVolume = 0;
    int voiceCallMaxVolume = 0;
    int dtmfMaxVolume = 0;
    /**
     * Current per-stream levels as last read by refreshVolumes() or last set by a seek bar; a
     * failed read leaves the previous value, so a level that has never been read successfully
     * stays 0.
     */
    int alarmVolume = 0;
    int musicVolume = 0;
    int ringVolume = 0;
    int notificationVolume = 0;
    int systemVolume = 0;
    int voiceCallVolume = 0;
    int dtmfVolume = 0;
    /**
     * Holds one of the three SOUND_MODE values mapped from the ringer mode; the sound-mode rows
     * compare against it so that tapping the active mode does nothing.
     */
    int soundMode = SOUND_MODE_NORMAL;

    SeekBar alarmSeekBar;
    SeekBar musicSeekBar;
    SeekBar ringSeekBar;
    SeekBar notificationSeekBar;
    SeekBar systemSeekBar;
    SeekBar voiceCallSeekBar;
    SeekBar dtmfSeekBar;
    ImageView muteExpandButton;
    TextView muteDescription;
    ImageView muteMethodExpandButton;
    TextView muteMethodDescription;
    TextView alarmVolumeText;
    TextView musicVolumeText;
    TextView ringVolumeText;
    TextView notificationVolumeText;
    TextView systemVolumeText;
    TextView voiceCallVolumeText;
    TextView dtmfVolumeText;
    /**
     * Toggle states of the two expandable descriptions, flipped by their arrow buttons; both start
     * collapsed on each new instance.
     */
    boolean muteMethodExpanded = false;
    boolean muteExpanded = false;
    /**
     * Last known mute state, refreshed from VolumeMuteController.isMuted() in setupListeners() and
     * changed by the two mute rows.
     */
    boolean muted = false;

    LinearLayout muteMethodLayout;
    RelativeLayout muteMethodLayout1;
    RadioButton muteMethodRadio1;
    RelativeLayout muteMethodLayout2;
    RadioButton muteMethodRadio2;

    RelativeLayout soundModeLayout1;
    RelativeLayout soundModeLayout2;
    RelativeLayout soundModeLayout3;
    RadioButton soundModeRadio1;
    RadioButton soundModeRadio2;
    RadioButton soundModeRadio3;

    RelativeLayout muteLayout1;
    RelativeLayout muteLayout2;
    RadioButton muteModeRadio1;
    RadioButton muteModeRadio2;

    /**
     * Takes no arguments, so all state comes from onCreateView() and the lifecycle calls that
     * follow.
     */
    public static FirstFragment newInstance() {
        return new FirstFragment();
    }

    @Override
    public void onPause() {
        // Clears "first_hyoujityuu". onResume() sets it back to true. Any exception is caught, including
        // sharedPrefs being null before onCreateView() has run.
        super.onPause();
        try{
            SharedPreferences.Editor e = sharedPrefs.edit();
            e.putBoolean("first_hyoujityuu", false);
            e.apply();
        }catch (Exception ee){ee.getStackTrace();}
    }

    @Override
    public void onResume() {
        super.onResume();
        // Radios, sliders and listeners are rebuilt on every resume, so ringer, volume or mute
        // changes made while the screen was paused appear when it returns.
        setupListeners();
        try{
            SharedPreferences.Editor e = sharedPrefs.edit();
            e.putBoolean("first_hyoujityuu", true);
            e.apply();
        }catch (Exception ee){ee.getStackTrace();}
    }

    /**
     * Needs onCreateView() to have bound the view fields and sharedPrefs first, because the view
     * accesses here are not wrapped in try blocks. Each setOnClickListener call replaces the
     * listener from the previous resume rather than adding a second one.
     */
    public void setupListeners(){
        // Below API 29 the mute-method section is hidden, and none of its radios or listeners are
        // set up; the mute and sound-mode parts that follow run on every version.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            muteMethodLayout.setVisibility(View.GONE);
        }else{
            // Each tap flips muteMethodExpanded and swaps the arrow: down3_v with the description
            // hidden, up3_v with it shown.
            muteMethodExpandButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    try{
                        if(muteMethodExpanded){
                            muteMethodExpanded = false;
                            muteMethodExpandButton.setImageResource(R.drawable.down3_v);
                            muteMethodDescription.setVisibility(View.GONE);
                        }else{
                            muteMethodExpanded = true;
                            muteMethodExpandButton.setImageResource(R.drawable.up3_v);
                            muteMethodDescription.setVisibility(View.VISIBLE);
                        }
                    }catch (Exception eee){eee.getStackTrace();}
                }
            });
            // Reads "mute_method" with a default of 1; a stored value other than 1 or 2 leaves
            // both radios as they were.
            if(sharedPrefs.getInt("mute_method", 1) == 1){
                muteMethodRadio1.setChecked(true);
                muteMethodRadio2.setChecked(false);
            }else if(sharedPrefs.getInt("mute_method", 1) == 2){
                muteMethodRadio1.setChecked(false);
                muteMethodRadio2.setChecked(true);
            }
            muteMethodLayout1.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    // The method cannot change while muted: the row shows a long toast instead and
                    // leaves the radios and the stored value untouched.
                    if (VolumeMuteController.isMuted(context)) {
                        try {
                            Toast.makeText(context, getString(R.string.te98706), Toast.LENGTH_LONG).show();
                        }catch (Exception e2){e2.getStackTrace();}
                    }else {
                        muteMethodRadio1.setChecked(true);
                        muteMethodRadio2.setChecked(false);
                        SharedPreferences.Editor e = sharedPrefs.edit();
                        e.putInt("mute_method", 1);
                        e.apply();
                    }
                }
            });
            // Same guard and flow as the first row, but stores 2 and checks the second radio.
            muteMethodLayout2.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    if (VolumeMuteController.isMuted(context)) {
                        try {
                            Toast.makeText(context, getString(R.string.te98706), Toast.LENGTH_LONG).show();
                        }catch (Exception e2){e2.getStackTrace();}
                    }else {
                        muteMethodRadio1.setChecked(false);
                        muteMethodRadio2.setChecked(true);
                        SharedPreferences.Editor e = sharedPrefs.edit();
                        e.putInt("mute_method", 2);
                        e.apply();
                    }
                }
            });
        }
        // Wired on every API level; toggles muteDescription in the same way as the mute-method
        // arrow.
        muteExpandButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                try{
                    if(muteExpanded){
                        muteExpanded = false;
                        muteExpandButton.setImageResource(R.drawable.down3_v);
                        muteDescription.setVisibility(View.GONE);
                    }else{
                        muteExpanded = true;
                        muteExpandButton.setImageResource(R.drawable.up3_v);
                        muteDescription.setVisibility(View.VISIBLE);
                    }
                }catch (Exception eee){eee.getStackTrace();}
            }
        });

        try {
            // Uses the application context, so the manager is not tied to the activity instance;
            // if getActivity() returns null the catch skips the assignment.
            audioManager = (AudioManager) getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        }catch (Exception e){e.getStackTrace();}

        // Must follow the audioManager assignment, since refreshVolumes() reads every stream from
        // it.
        refreshVolumes();

        try{
            // Maps the system ringer mode onto this screen's values, treating any unknown mode as
            // normal; if the call throws, soundMode keeps its previous value.
            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT:
                    soundMode = SOUND_MODE_SILENCE;
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    soundMode = SOUND_MODE_VIBRATE;
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    soundMode = SOUND_MODE_NORMAL;
                    break;
                default:
                    soundMode = SOUND_MODE_NORMAL;
            }
        }catch (Exception e){e.getStackTrace();}

        // Only one radio ends up checked, because soundMode is only ever assigned one of the three
        // constants.
        if(soundMode == SOUND_MODE_NORMAL){
            soundModeRadio1.setChecked(true);
            soundModeRadio2.setChecked(false);
            soundModeRadio3.setChecked(false);
        }
        if(soundMode == SOUND_MODE_VIBRATE){
            soundModeRadio1.setChecked(false);
            soundModeRadio2.setChecked(true);
            soundModeRadio3.setChecked(false);
        }
        if(soundMode == SOUND_MODE_SILENCE){
            soundModeRadio1.setChecked(false);
            soundModeRadio2.setChecked(false);
            soundModeRadio3.setChecked(true);
        }

        // The radios follow the controller's answer, not the earlier muted field: muteModeRadio1
        // means muted and muteModeRadio2 means not muted.
        muted = VolumeMuteController.isMuted(context);
        if(muted){
            muteModeRadio1.setChecked(true);
            muteModeRadio2.setChecked(false);
        }else{
            muteModeRadio1.setChecked(false);
            muteModeRadio2.setChecked(true);
        }

        soundModeLayout1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The order is: raise "receiver_stop", set the ringer, refresh the sliders, apply
                // the ringer again after 50 ms, and clear the flag after 100 ms. Traced from a tap
                // at t=0: flag true and ringer set at 0, second setRingerMode at 50, flag false at
                // 100, so the flag is still raised during both ringer calls.
                if (soundMode != SOUND_MODE_NORMAL) {
                    soundModeRadio1.setChecked(true);
                    soundModeRadio2.setChecked(false);
                    soundModeRadio3.setChecked(false);
                    soundMode = SOUND_MODE_NORMAL;

                    SharedPreferences.Editor e2 = sharedPrefs.edit();
                    e2.putBoolean("receiver_stop", true);
                    e2.apply();

                    try {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    }catch (Exception e){e.getStackTrace();}

                    // Re-reads every stream so the sliders and numbers match the device right
                    // after the ringer change.
                    refreshVolumes();

                // Handler() binds to the calling thread's looper, which is the main thread for a
                // click, so both delayed tasks run there.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        SharedPreferences.Editor e = sharedPrefs.edit();
                        e.putBoolean("receiver_stop", false);
                        e.apply();
                    }
                }, 100);

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            try {
                                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                            }catch (Exception e){e.getStackTrace();}
                        }
                    }, 50);
                }
            }
        });
        soundModeLayout2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Same sequence as the normal row, using RINGER_MODE_VIBRATE for both the
                // immediate and the 50 ms ringer call.
                if (soundMode != SOUND_MODE_VIBRATE) {
                    soundModeRadio1.setChecked(false);
                    soundModeRadio2.setChecked(true);
                    soundModeRadio3.setChecked(false);
                    soundMode = SOUND_MODE_VIBRATE;

                    SharedPreferences.Editor e2 = sharedPrefs.edit();
                    e2.putBoolean("receiver_stop", true);
                    e2.apply();

                    try {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    }catch (Exception e){e.getStackTrace();}

                    refreshVolumes();

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            SharedPreferences.Editor e = sharedPrefs.edit();
                            e.putBoolean("receiver_stop", false);
                            e.apply();
                        }
                    }, 100);

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            try {
                                audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                            }catch (Exception e){e.getStackTrace();}
                        }
                    }, 50);
                }
            }
        });
        soundModeLayout3.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Same flag and timing as the other rows, but the mode passes through normal and
                // then silent; only silent is applied again after 50 ms.
                if (soundMode != SOUND_MODE_SILENCE) {
                    soundModeRadio1.setChecked(false);
                    soundModeRadio2.setChecked(false);
                    soundModeRadio3.setChecked(true);
                    soundMode = SOUND_MODE_SILENCE;

                    SharedPreferences.Editor e2 = sharedPrefs.edit();
                    e2.putBoolean("receiver_stop", true);
                    e2.apply();

                    try {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    }catch (Exception e){e.getStackTrace();}

                    try{
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    }catch (Exception e){e.getStackTrace();}

                    refreshVolumes();

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            SharedPreferences.Editor e = sharedPrefs.edit();
                            e.putBoolean("receiver_stop", false);
                            e.apply();
                        }
                    }, 100);

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            try {
                                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                            }catch (Exception e){e.getStackTrace();}
                        }
                    }, 50);
                }
            }
        });
        muteLayout1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                try {
                    // mute() runs before the radios change; a RemoteException is printed and the
                    // handler still goes on to update the UI and start the tile service.
                    VolumeMuteController.mute(context, "first_fragment");
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                // While "isConnectingUSB" is true the mute radio is left unchanged, and
                // muted stays false, even though mute() was called.
                if(!sharedPrefs.getBoolean("isConnectingUSB", false)){
                    muteModeRadio1.setChecked(true);
                    muteModeRadio2.setChecked(false);
                    muted = true;
                }

                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // Started after every mute or unmute on API 24 and above. Failures,
                        // including a missing host returned by getActivity(), are swallowed.
                        getActivity().startService(new Intent(getActivity().getApplicationContext(), QuickSettingTileService.class));
                        //Start QuickSetting TileService
                    }
                }catch (Exception e){e.getStackTrace();}
            }
        });
        muteLayout2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Unlike muting, the radios and muted field change before the controller call and
                // regardless of "isConnectingUSB".
                muteModeRadio1.setChecked(false);
                muteModeRadio2.setChecked(true);
                muted = false;

                try {
                    VolumeMuteController.unmute(context, "first_fragment");
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                // Same tile-service start as the mute row, also limited to API 24 and above, with
                // any failure swallowed.
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        getActivity().startService(new Intent(getActivity().getApplicationContext(), QuickSettingTileService.class));
                        //Start QuickSetting TileService
                    }
                }catch (Exception e){e.getStackTrace();}
            }
        });
    }

    /**
     * Each stream's maximum and current level is read in its own try block, so one failed read
     * does not stop the others; the method then writes the numbers to the texts and configures
     * each seek bar. It reads through audioManager, so it needs setupListeners() to have assigned
     * it.
     */
    public void refreshVolumes(){
        try {
            alarmMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        }catch (Exception e){alarmMaxVolume = 0; e.getStackTrace();}

        try {
            musicMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }catch (Exception e){musicMaxVolume = 0; e.getStackTrace();}

        try {
            ringMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        }catch (Exception e){ringMaxVolume = 0; e.getStackTrace();}

        try {
            notificationMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
        }catch (Exception e){notificationMaxVolume = 0; e.getStackTrace();}

        try {
            systemMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
        }catch (Exception e){systemMaxVolume = 0; e.getStackTrace();}

        try {
            voiceCallMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        }catch (Exception e){voiceCallMaxVolume = 0; e.getStackTrace();}

        try {
            dtmfMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_DTMF);
        }catch (Exception e){dtmfMaxVolume = 0; e.getStackTrace();}

        try {
            alarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        }catch (Exception e){e.getStackTrace();}

        try {
            musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }catch (Exception e){e.getStackTrace();}

        try {
            ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        }catch (Exception e){e.getStackTrace();}

        try {
            notificationVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        }catch (Exception e){e.getStackTrace();}

        try {
            systemVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        }catch (Exception e){e.getStackTrace();}

        try {
            voiceCallVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        }catch (Exception e){e.getStackTrace();}

        try {
            dtmfVolume = audioManager.getStreamVolume(AudioManager.STREAM_DTMF);
        }catch (Exception e){e.getStackTrace();}

        // The texts show the raw stream index, not a percentage: a ring level of 5 shows as "5"
        // whatever the maximum is.
        alarmVolumeText.setText(String.valueOf(alarmVolume));
        musicVolumeText.setText(String.valueOf(musicVolume));
        ringVolumeText.setText(String.valueOf(ringVolume));
        notificationVolumeText.setText(String.valueOf(notificationVolume));
        systemVolumeText.setText(String.valueOf(systemVolume));
        voiceCallVolumeText.setText(String.valueOf(voiceCallVolume));
        dtmfVolumeText.setText(String.valueOf(dtmfVolume));

        // setMax comes before setProgress because progress is clamped to the current max: with an
        // old max of 3, setProgress(5) would stay at 3, whereas with max 7 the thumb sits at 5 of
        // 7.
        alarmSeekBar.setMax(alarmMaxVolume);
        alarmSeekBar.setProgress(alarmVolume);
        // The listener is attached after setProgress, so the first refresh does not write the
        // level back. On later refreshes, setMax and setProgress run through the listener attached
        // last time. fromUser is ignored, so every progress change calls setStreamVolume with
        // flags 0.
        alarmSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    // A failed write still updates alarmVolume and the text, so they show the
                    // slider position rather than the level the stream actually holds.
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, progress, 0);
                }catch (Exception e){e.getStackTrace();}
                alarmVolume = progress;
                alarmVolumeText.setText(String.valueOf(progress));
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Same clamp-then-listen pattern as the alarm bar, for STREAM_MUSIC.
        musicSeekBar.setMax(musicMaxVolume);
        musicSeekBar.setProgress(musicVolume);
        musicSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }catch (Exception e){e.getStackTrace();}
                musicVolume = progress;
                musicVolumeText.setText(String.valueOf(progress));
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Same pattern for STREAM_RING; a ringer-mode change followed by refreshVolumes() moves
        // this bar to whatever level the device now reports.
        ringSeekBar.setMax(ringMaxVolume);
        ringSeekBar.setProgress(ringVolume);
        ringSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, progress, 0);
                }catch (Exception e){e.getStackTrace();}
                ringVolume = progress;
                ringVolumeText.setText(String.valueOf(progress));
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        notificationSeekBar.setMax(notificationMaxVolume);
        notificationSeekBar.setProgress(notificationVolume);
        notificationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, progress, 0);
                }catch (Exception e){e.getStackTrace();}
                notificationVolume = progress;
                notificationVolumeText.setText(String.valueOf(progress));
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        systemSeekBar.setMax(systemMaxVolume);
        systemSeekBar.setProgress(systemVolume);
        systemSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, progress, 0);
                }catch (Exception e){e.getStackTrace();}
                systemVolume = progress;
                systemVolumeText.setText(String.valueOf(progress));
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Same pattern for STREAM_VOICE_CALL; the bar covers 0 through voiceCallMaxVolume, or only
        // 0 if that lookup failed.
        voiceCallSeekBar.setMax(voiceCallMaxVolume);
        voiceCallSeekBar.setProgress(voiceCallVolume);
        voiceCallSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, progress, 0);
                }catch (Exception e){e.getStackTrace();}
                voiceCallVolume = progress;
                voiceCallVolumeText.setText(String.valueOf(progress));
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Last of the seven bars, for STREAM_DTMF, with the same order of setMax, setProgress and
        // listener.
        dtmfSeekBar.setMax(dtmfMaxVolume);
        dtmfSeekBar.setProgress(dtmfVolume);
        dtmfSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    audioManager.setStreamVolume(AudioManager.STREAM_DTMF, progress, 0);
                }catch (Exception e){e.getStackTrace();}
                dtmfVolume = progress;
                dtmfVolumeText.setText(String.valueOf(progress));
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment framework adds the returned
        // root itself.
        View root = inflater.inflate(R.layout.fragment_first, container, false);
        // Stored in the static field that the click handlers and VolumeMuteController calls use
        // later.
        context = getActivity();
        // Must be assigned before setupListeners() runs, since both it and the onResume() and onPause() bodies
        // dereference sharedPrefs.
        sharedPrefs = getContext().getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
        // Binds the views used by setupListeners() and refreshVolumes(); the numbered ids follow
        // the stream order, so seek1 and volume1_text are the alarm stream and seek7 and
        // volume7_text are DTMF.
        muteExpandButton = root.findViewById(R.id.expand);
        muteDescription = root.findViewById(R.id.setsumei);
        alarmSeekBar = root.findViewById(R.id.seek1);
        musicSeekBar = root.findViewById(R.id.seek2);
        ringSeekBar = root.findViewById(R.id.seek3);
        notificationSeekBar = root.findViewById(R.id.seek4);
        systemSeekBar = root.findViewById(R.id.seek5);
        voiceCallSeekBar = root.findViewById(R.id.seek6);
        dtmfSeekBar = root.findViewById(R.id.seek7);

        alarmVolumeText = root.findViewById(R.id.volume1_text);
        musicVolumeText = root.findViewById(R.id.volume2_text);
        ringVolumeText = root.findViewById(R.id.volume3_text);
        notificationVolumeText = root.findViewById(R.id.volume4_text);
        systemVolumeText = root.findViewById(R.id.volume5_text);
        voiceCallVolumeText = root.findViewById(R.id.volume6_text);
        dtmfVolumeText = root.findViewById(R.id.volume7_text);

        soundModeLayout1 = root.findViewById(R.id.sound_mode_layout1);
        soundModeLayout2 = root.findViewById(R.id.sound_mode_layout2);
        soundModeLayout3 = root.findViewById(R.id.sound_mode_layout3);
        soundModeRadio1 = root.findViewById(R.id.sound_mode1);
        soundModeRadio2 = root.findViewById(R.id.sound_mode2);
        soundModeRadio3 = root.findViewById(R.id.sound_mode3);

        // muon_mode1 is the muted radio and muon_mode2 the not-muted radio, matching the checks in
        // setupListeners().
        muteLayout1 = root.findViewById(R.id.muon_layout1);
        muteLayout2 = root.findViewById(R.id.muon_layout2);
        muteModeRadio1 = root.findViewById(R.id.muon_mode1);
        muteModeRadio2 = root.findViewById(R.id.muon_mode2);

        // Bound on every API level, although setupListeners() wires these views only on API 29 and
        // above and otherwise hides muteMethodLayout.
        muteMethodLayout = root.findViewById(R.id.mute_method_layout);
        muteMethodExpandButton = root.findViewById(R.id.expand2);
        muteMethodDescription = root.findViewById(R.id.setsumei2);
        muteMethodLayout1 = root.findViewById(R.id.mute_method_layout1);
        muteMethodRadio1 = root.findViewById(R.id.mute_method_radio1);
        muteMethodLayout2 = root.findViewById(R.id.mute_method_layout2);
        muteMethodRadio2 = root.findViewById(R.id.mute_method_radio2);
        return root;
    }
}
