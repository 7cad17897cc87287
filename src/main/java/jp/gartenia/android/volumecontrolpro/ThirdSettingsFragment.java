/*
 * Settings screen that shows and edits values kept in the "app" SharedPreferences, keeping switch
 * icons, radio buttons and labels in step with the stored values. Each click handler writes its
 * new value with apply() and then, for some settings, restarts PopService or DetectService.
 * onCreateView must run before any handler or the nested dialog is used, because it sets the
 * static prefs, appContext and popSwitch that they all share. Turning the pop setting on first
 * goes through checkOverlayPermission, which may show OverlayPermissionDialog. That dialog
 * switches "pop" on, starts PermissionAutobackService and opens the system screen for the
 * draw-over-other-apps permission.
 */
package jp.gartenia.android.volumecontrolpro;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class ThirdSettingsFragment extends Fragment {

    /**
     * Starts true and is only changed by checkOverlayPermission on API 23 and up, so on older
     * levels it stays true and the pop toggle never stops for permission.
     */
    static boolean overlayAllowed = true;
    /**
     * Static so that the static nested OverlayPermissionDialog can reach it; it holds whatever the
     * most recent onCreateView found.
     */
    static ImageView popSwitch;
    static TextView popPatternText;
    /**
     * Holds the hosting activity from onCreateView, not the application context; the handlers and
     * the dialog start and stop services through it.
     */
    static Context appContext;
    /**
     * Assigned in onCreateView; every handler reads and writes through this one instance.
     */
    private static SharedPreferences prefs;
    RelativeLayout notifyLayout1;
    RelativeLayout notifyLayout2;
    RelativeLayout notifyLayout3;
    RelativeLayout priorityLayout;
    RelativeLayout messageLayout;
    ImageView messageSwitch;
    RadioButton notifyRadio1;
    RadioButton notifyRadio2;
    RadioButton notifyRadio3;
    TextView priorityText;
    ImageView expandIcon;
    TextView descriptionText;
    RelativeLayout popLayout;
    RelativeLayout popPatternLayout;
    /**
     * Refreshed from VolumeMuteController.isMuted just before each use, so it is never a
     * long-lived cache.
     */
    boolean muted = false;
    /**
     * Starts false, so the first tap on the expand icon shows the description and switches the
     * icon to the up arrow.
     */
    boolean expanded = false;

    /**
     * Finds PopService by scanning every running service and comparing class names with the
     * application package name plus ".PopService". It returns false when nothing matches and also
     * when the lookup throws.
     */
    private boolean isPopServiceRunning() {
        try {
            ActivityManager manager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE asks for as many entries as the system will give, so no running
            // service is left out by a size limit.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (service.service.getClassName().equals(appContext.getPackageName() + ".PopService")) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        return false;
    }

    /**
     * Factory with no arguments; the fragment reads all of its state from preferences in
     * onCreateView.
     */
    public static ThirdSettingsFragment newInstance() {
        return new ThirdSettingsFragment();
    }

    /**
     * Result is passed through overlayAllowed rather than a return value, so callers must read
     * that field right after calling. The dialog is shown asynchronously and does not block this
     * method.
     */
    public void checkOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Settings.canDrawOverlays exists only from API 23, hence the version guard around it.
            if (!Settings.canDrawOverlays(getActivity())) {
                overlayAllowed = false;
                OverlayPermissionDialog permissionDialog = new OverlayPermissionDialog();
                // Uses the activity's support fragment manager with the tag "dialog";
                // getActivity() must be non-null here, so the fragment has to be attached.
                permissionDialog.show(getActivity().getSupportFragmentManager(), "dialog");
            } else {
                overlayAllowed = true;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_third, container, false);
        // Stored in the static prefs so the anonymous listeners below share the same preferences
        // object.
        prefs = getContext().getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
        appContext = getActivity();

        //通知設定
        notifyLayout1 = v.findViewById(R.id.radio_layout1);
        notifyLayout2 = v.findViewById(R.id.radio_layout2);
        notifyLayout3 = v.findViewById(R.id.radio_layout3);
        priorityLayout = v.findViewById(R.id.layout4);
        messageLayout = v.findViewById(R.id.layout5);
        messageSwitch = v.findViewById(R.id.onoff1);
        notifyRadio1 = v.findViewById(R.id.radio1);
        notifyRadio2 = v.findViewById(R.id.radio2);
        notifyRadio3 = v.findViewById(R.id.radio3);
        priorityText = v.findViewById(R.id.priority_text);
        expandIcon = v.findViewById(R.id.expand);
        descriptionText = v.findViewById(R.id.setsumei);

        // Toggles only the local view state; nothing is written to preferences, so the description
        // collapses again when the view is recreated.
        expandIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (expanded) {
                        expanded = false;
                        expandIcon.setImageResource(R.drawable.down3_v);
                        descriptionText.setVisibility(View.GONE);
                    } else {
                        expanded = true;
                        expandIcon.setImageResource(R.drawable.up3_v);
                        descriptionText.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }

            }
        });

        popLayout = v.findViewById(R.id.layout6);
        popSwitch = v.findViewById(R.id.onoff6);
        popPatternLayout = v.findViewById(R.id.layout7);
        popPatternText = v.findViewById(R.id.float_pattern_text);
        // A missing "pop" key counts as on, and every read below uses the same default so the icon
        // and the handlers agree.
        if (prefs.getBoolean("pop", true)) {
            popSwitch.setImageResource(R.mipmap.onswitch2);
        } else {
            popSwitch.setImageResource(R.mipmap.offswitch2);
        }
        // Enabling needs overlay permission and starts PopService only while muted. Disabling
        // writes false and stops PopService only if isPopServiceRunning finds it.
        popLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    if (!prefs.getBoolean("pop", true)) {
                        checkOverlayPermission();
                        // Returning before the write leaves "pop" false and the icon off;
                        // OverlayPermissionDialog turns it on if the user continues from that
                        // dialog.
                        if (!overlayAllowed) {
                            return;
                        }
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("pop", true);
                        editor.apply();
                        popSwitch.setImageResource(R.mipmap.onswitch2);
                        // Read after the new value is saved so the service is started only if the
                        // volume is muted at this moment.
                        muted = VolumeMuteController.isMuted(appContext);
                        try {
                            if (muted) {
                                appContext.startService(new Intent(appContext.getApplicationContext(), PopService.class));
                            }
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    } else {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("pop", false);
                        editor.apply();
                        popSwitch.setImageResource(R.mipmap.offswitch2);
                        try {
                            if (isPopServiceRunning()) {
                                appContext.stopService(new Intent(appContext.getApplicationContext(), PopService.class));
                            }
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        });

        // Only the values 1 and 2 are shown; any other stored value leaves the label text from the
        // layout unchanged.
        if (prefs.getInt("pop_pattern", 1) == 1) {
            popPatternText.setText("1");
        } else if (prefs.getInt("pop_pattern", 1) == 2) {
            popPatternText.setText("2");
        }
        // Cycles "pop_pattern" between 1 and 2, for example a stored 1 becomes 2 and the label
        // shows "2". A stored value outside 1–2 matches neither branch, so nothing is written or
        // restarted.
        popPatternLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Mute state is sampled once before the branch; both branches use this value.
                muted = VolumeMuteController.isMuted(appContext);
                if (prefs.getInt("pop_pattern", 1) == 1) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("pop_pattern", 2);
                    editor.apply();
                    popPatternText.setText("2");
                    try {
                        // PopService is restarted only while pop is on and the volume is muted, so
                        // that a running service starts again after the new pattern is saved.
                        if (prefs.getBoolean("pop", true) && muted) {
                            // Stopping first when it is running means the following startService
                            // creates a fresh instance instead of only delivering a new start
                            // request to the old one.
                            if (isPopServiceRunning()) {
                                appContext.stopService(new Intent(appContext.getApplicationContext(), PopService.class));
                            }
                            appContext.startService(new Intent(appContext.getApplicationContext(), PopService.class));
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                } else if (prefs.getInt("pop_pattern", 1) == 2) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("pop_pattern", 1);
                    editor.apply();
                    popPatternText.setText("1");
                    try {
                        if (prefs.getBoolean("pop", true) && muted) {
                            if (isPopServiceRunning()) {
                                appContext.stopService(new Intent(appContext.getApplicationContext(), PopService.class));
                            }
                            appContext.startService(new Intent(appContext.getApplicationContext(), PopService.class));
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }
        });

        // Three separate checks rather than if/else; because a key has one value, at most one
        // block runs. A value outside 1–3 leaves the radios as laid out.
        if (prefs.getInt("notifi_pattern", 1) == 1) {
            notifyRadio1.setChecked(true);
            notifyRadio2.setChecked(false);
            notifyRadio3.setChecked(false);
        }
        if (prefs.getInt("notifi_pattern", 1) == 2) {
            notifyRadio1.setChecked(false);
            notifyRadio2.setChecked(true);
            notifyRadio3.setChecked(false);
        }
        if (prefs.getInt("notifi_pattern", 1) == 3) {
            notifyRadio1.setChecked(false);
            notifyRadio2.setChecked(false);
            notifyRadio3.setChecked(true);
        }
        // Maps priority 1 to 5 onto the strings te66 to te70; a missing key shows te70, and other
        // values leave the text unchanged.
        if (prefs.getInt("notifi_priority", 5) == 1) {
            priorityText.setText(getString(R.string.te66));
        }
        if (prefs.getInt("notifi_priority", 5) == 2) {
            priorityText.setText(getString(R.string.te67));
        }
        if (prefs.getInt("notifi_priority", 5) == 3) {
            priorityText.setText(getString(R.string.te68));
        }
        if (prefs.getInt("notifi_priority", 5) == 4) {
            priorityText.setText(getString(R.string.te69));
        }
        if (prefs.getInt("notifi_priority", 5) == 5) {
            priorityText.setText(getString(R.string.te70));
        }
        if (prefs.getBoolean("message", true)) {
            messageSwitch.setImageResource(R.mipmap.onswitch2);
        } else {
            messageSwitch.setImageResource(R.mipmap.offswitch2);
        }

        // Only flips the stored "message" flag and its icon; unlike the other settings it restarts
        // no service.
        messageLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (prefs.getBoolean("message", true)) {
                    messageSwitch.setImageResource(R.mipmap.offswitch2);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("message", false);
                    editor.apply();

                } else {
                    messageSwitch.setImageResource(R.mipmap.onswitch2);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("message", true);
                    editor.apply();
                }
            }
        });
        // Selecting a pattern checks its radio, unchecks the other two, saves the number and
        // restarts DetectService. Stop and start sit in separate try blocks so a failing stop
        // still lets the start run.
        notifyLayout1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                notifyRadio1.setChecked(true);
                notifyRadio2.setChecked(false);
                notifyRadio3.setChecked(false);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("notifi_pattern", 1);
                editor.apply();
                try {
                    getActivity().stopService(new Intent(getActivity(), DetectService.class));
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try {
                    getActivity().startService(new Intent(getActivity(), DetectService.class));
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        });
        notifyLayout2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                notifyRadio1.setChecked(false);
                notifyRadio2.setChecked(true);
                notifyRadio3.setChecked(false);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("notifi_pattern", 2);
                editor.apply();
                try {
                    getActivity().stopService(new Intent(getActivity(), DetectService.class));
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try {
                    getActivity().startService(new Intent(getActivity(), DetectService.class));
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        });
        // Same as the other two patterns, except that DetectService is started again only if
        // "dousatyuu" is true, which is also its default when missing.
        notifyLayout3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                notifyRadio1.setChecked(false);
                notifyRadio2.setChecked(false);
                notifyRadio3.setChecked(true);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("notifi_pattern", 3);
                editor.apply();
                try {
                    getActivity().stopService(new Intent(getActivity(), DetectService.class));
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try {
                    if (prefs.getBoolean("dousatyuu", true)) {
                        getActivity().startService(new Intent(getActivity(), DetectService.class));
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        });
        // Cycles priority 1→2→3→4→5→1, for example a stored 5 becomes 1 and te66 is shown. A value
        // outside 1–5 is left as it is, but DetectService is still restarted below.
        priorityLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (prefs.getInt("notifi_priority", 5) == 1) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("notifi_priority", 2);
                    editor.apply();
                    priorityText.setText(getString(R.string.te67));
                } else if (prefs.getInt("notifi_priority", 5) == 2) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("notifi_priority", 3);
                    editor.apply();
                    priorityText.setText(getString(R.string.te68));
                } else if (prefs.getInt("notifi_priority", 5) == 3) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("notifi_priority", 4);
                    editor.apply();
                    priorityText.setText(getString(R.string.te69));
                } else if (prefs.getInt("notifi_priority", 5) == 4) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("notifi_priority", 5);
                    editor.apply();
                    priorityText.setText(getString(R.string.te70));
                } else if (prefs.getInt("notifi_priority", 5) == 5) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("notifi_priority", 1);
                    editor.apply();
                    priorityText.setText(getString(R.string.te66));
                }
                try {
                    // Always stopped first so that, when it is started again, the service begins
                    // anew after the new priority is saved.
                    getActivity().stopService(new Intent(getActivity(), DetectService.class));
                } catch (Exception e) {
                    e.getStackTrace();
                }
                // Leaves DetectService stopped only when "dousatyuu" is false and the notification
                // pattern is 3, the same rule the pattern-3 handler uses; in every other case it
                // is started again.
                if (!prefs.getBoolean("dousatyuu", true) && prefs.getInt("notifi_pattern", 1) == 3) {
                    ;
                } else {
                    try {
                        getActivity().startService(new Intent(getActivity(), DetectService.class));
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }
        });

        return v;
    }

    /**
     * Static with a public no-argument constructor so the fragment manager can recreate it; it
     * reaches the outer fragment's state only through the static fields.
     */
    @SuppressLint("ValidFragment")
    public static class OverlayPermissionDialog extends androidx.fragment.app.DialogFragment {
        TextView dialogButton;
        private SharedPreferences prefs;

        public OverlayPermissionDialog() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Dialog dialog = new Dialog(getActivity());
            // requestFeature must be called before setContentView, so the no-title request and the
            // full-screen flags come first.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.setContentView(R.layout.dialog_overlay_permission2);
            // A transparent window background leaves only the layout's own drawing visible around
            // the content.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            try {
                dialogButton = dialog.findViewById(R.id.dialog_button2);
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Saves "pop" as true and sets the shared switch icon to on as soon as the
                        // button is tapped, before the permission screen opens. This relies on
                        // onCreateView having already set popSwitch.
                        try {
                            prefs = getActivity().getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
                            popSwitch.setImageResource(R.mipmap.onswitch2);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("pop", true);
                            editor.apply();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        // Any running PermissionAutobackService is stopped before the new start
                        // below, so the start carries the "overlay" extra to a fresh instance.
                        try {
                            appContext.stopService(new Intent(appContext.getApplicationContext(), PermissionAutobackService.class));
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            // The inner try keeps a failure to start the service from stopping the
                            // permission settings screen from opening.
                            try {
                                Intent intent = new Intent(appContext.getApplicationContext(), PermissionAutobackService.class);
                                intent.putExtra("overlay", true);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                appContext.startService(intent);
                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                            // The "package:" URI opens the overlay permission page for this app
                            // itself instead of the general list of apps.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getActivity().getPackageName()));
                            startActivity(intent);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            // Dismissed in its own try so the dialog is closed even if one of the
                            // steps above failed.
                            dismiss();
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.getStackTrace();
            }
            return dialog;
        }



    }



}
