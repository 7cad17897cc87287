/*
 * Mutes or unmutes device audio on a background thread by calling a hidden audio service method
 * through reflection. The class, method and field names and the argument values all come from
 * native methods in libaudio1. start() stores the context, AudioManager, preferences and caller
 * tag in static fields, replaces the default field names with native ones, then picks one of four
 * AsyncTasks from the "mute_method" preference. Each task turns field names into integer constants
 * from hiddenClass and passes them to the reflected method, then records "mastermuting" in
 * onPostExecute and may start DetectService. The constructor must run before start(), since it is
 * the only place hiddenClass is set; otherwise every field lookup yields -999.
 */
package jp.gartenia.android.volumecontrolpro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class AudioSystem {
    /**
     * Set in start() from the application context and used both to list output devices and as the
     * target of the reflected call.
     */
    static AudioManager audioManager;
    /**
     * Class whose static int fields getFieldValue reads; resolved by the constructor and left
     * unchanged if the lookup fails.
     */
    static Class<?> hiddenClass;
    static Context context;
    /**
     * Rebuilt by each unmute task from the current output devices, then scanned a second time
     * after the media step.
     */
    static ArrayList<Integer> deviceTypes;
    /**
     * These defaults only matter before start(), which overwrites all six with native values on
     * every call.
     */
    private static String masterMuteField = "device3";
    private static String mediaStreamField = "device4";
    private static String ringStreamField = "device5";
    private static String alarmStreamField = "device6";
    private static String systemStreamField = "device7";
    private static String notificationStreamField = "device8";
    /**
     * Reset in UsbMuteTask.onPreExecute, set in doInBackground for the USB-only case, and read in
     * onPostExecute to choose between the toast and the normal follow-up.
     */
    static boolean usbFailedFlag = false;
    /**
     * Shared by UsbMuteTask and FullUnmuteTask; each clears both flags before its device scan so
     * earlier results do not carry over.
     */
    static boolean headsetConnected = false;
    static boolean usbDeviceConnected = false;
    /**
     * Caller tag compared in the mute tasks' onPostExecute; only three exact values trigger a
     * VolumeMuteController call.
     */
    static String source = "";
    /**
     * Stays null until start() runs, so the task runners and tasks depend on start() having been
     * called first.
     */
    private static SharedPreferences prefs = null;

    static {
        // Loaded at class initialisation so the library is in place before any native method below
        // is called.
        System.loadLibrary("audio1");
    }

    /**
     * The context argument is not stored; the constructor only resolves hiddenClass.
     */
    protected AudioSystem(Context context) {
        try {
            hiddenClass = Class.forName(audio_key6());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    // Implemented in libaudio1: supply the class, method and field names and the flag values used via reflection.
    public static native int audio_key14();
    public static native void audio_key27();
    public static native void audio_key28();
    public static native void audio_key24();
    public static native int audio_key52();
    public static native int audio_key53();
    public static native boolean audio_key65();
    public static native boolean audio_key66();
    public static native String audio_key54();
    public static native boolean audio_key58();
    public static native String audio_key55();
    public static native boolean audio_key59();
    public static native String audio_key56();
    public static native boolean audio_key60();
    public static native String audio_key57();
    public static native boolean audio_key61();
    public static native boolean audio_key20();
    public static native String audio_key2();
    public static native boolean audio_key45();
    public static native String audio_key3();
    public static native boolean audio_key47();
    public static native boolean audio_key43();
    public static native String audio_key4();
    public static native boolean audio_key48();
    public static native boolean audio_key44();
    public static native String audio_key5();
    public static native boolean audio_key41();
    public static native boolean audio_key46();
    public static native String audio_key9();
    public static native boolean audio_key49();
    public static native boolean audio_key50();
    public static native boolean audio_key51();
    public static native void audio_key23();
    public static native int audio_key10();
    public static native boolean audio_key40();
    public static native int audio_key11();
    public static native int audio_key12();
    public static native int audio_key13();
    public static native String audio_key1();
    public static native String audio_key6();
    public static native String audio_key7();
    public static native String audio_key8();
    public static native String audio_key69();
    public static native String audio_key68();
    public static native String audio_key63();
    public static native boolean audio_key64();
    public static native void audio_key26();
    public static native boolean audio_key42();
    public static native void pixel_syori();

    /**
     * mute_method 1 (also the default when unset) runs MuteTask and 2 runs UsbMuteTask; any other
     * value starts no task.
     */
    private static void runMuteTask() {
        if (prefs.getInt("mute_method", 1) == 1) {
            new MuteTask().execute("Test");
        } else if (prefs.getInt("mute_method", 1) == 2) {
            new UsbMuteTask().execute("Test");
        }
    }

    /**
     * Same choice as runMuteTask: 1 or unset runs SimpleUnmuteTask, 2 runs FullUnmuteTask, and
     * other values do nothing.
     */
    private static void runUnmuteTask() {
        if (prefs.getInt("mute_method", 1) == 1) {
            new SimpleUnmuteTask().execute("Test");
        } else if (prefs.getInt("mute_method", 1) == 2) {
            new FullUnmuteTask().execute("Test");
        }
    }

    public static void start(Boolean mute, Context context, String source) {
        // prefs must be assigned before the runners below, because they read "mute_method" from
        // it.
        prefs = context.getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
        AudioSystem.source = source;
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        AudioSystem.context = context;

        // Field names are reloaded from native code on every start(), replacing the defaults
        // declared above.
        masterMuteField = audio_key1();
        mediaStreamField = audio_key2();
        ringStreamField = audio_key3();
        alarmStreamField = audio_key4();
        systemStreamField = audio_key5();
        notificationStreamField = audio_key9();

        if (mute)
            runMuteTask();
        else
            runUnmuteTask();
    }

    /**
     * Reads a static int field by name, so the argument to get() is ignored. Any failure, such as
     * a missing field or a null hiddenClass, prints the trace and returns -999. Callers pass -999
     * on to the reflected call without checking it.
     */
    private static int getFieldValue(String fieldName) {
        try {
            return (Integer) hiddenClass.getDeclaredField(fieldName).get(int.class);
        } catch (Exception e) {
            e.printStackTrace();
            return -999;
        }
    }

    /**
     * Looks up the method named by audio_key8 with the signature (int, int, String, String) on the
     * class named by audio_key7. It invokes that method on audioManager with the field value, the
     * 0/1 flag, audio_key69 and the calling package. The result is always -999 whatever happens,
     * and every caller ignores it.
     */
    private static int applyDeviceMute(int fieldValue, int arg, String callingPackage) {
        Class<?> audioServiceClass = null;
        try {
            audioServiceClass = Class.forName(audio_key7());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        try {
            Method setDeviceMuteMethod = audioServiceClass.getMethod(audio_key8(),
                    Integer.TYPE, Integer.TYPE, String.class, String.class);
            setDeviceMuteMethod.invoke(audioManager, fieldValue, arg, audio_key69(), callingPackage);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        } catch (InvocationTargetException ex) {
            ex.printStackTrace();
        }
        return -999;
    }

    /**
     * Identical to applyDeviceMute except that the third argument is audio_key68 instead of
     * audio_key69.
     */
    private static int applyDeviceMuteAlt(int fieldValue, int arg, String callingPackage) {
        Class<?> audioServiceClass = null;
        try {
            audioServiceClass = Class.forName(audio_key7());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        try {
            Method setDeviceMuteMethod = audioServiceClass.getMethod(audio_key8(),
                    Integer.TYPE, Integer.TYPE, String.class, String.class);
            setDeviceMuteMethod.invoke(audioManager, fieldValue, arg, audio_key68(), callingPackage);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        } catch (InvocationTargetException ex) {
            ex.printStackTrace();
        }
        return -999;
    }

    /**
     * Resolves the named constant and converts the flag to an int, for example true to 1 and false
     * to 0. It always passes an empty calling package.
     */
    private static int muteByField(String fieldName, Boolean arg) {
        String callingPackage = "";
        int fieldValue = getFieldValue(fieldName);
        int argValue = (arg) ? 1 : 0;

        return applyDeviceMute(fieldValue, argValue, callingPackage);
    }

    private static int muteByFieldAlt(String fieldName, Boolean arg) {
        String callingPackage = "";
        int fieldValue = getFieldValue(fieldName);
        int argValue = (arg) ? 1 : 0;

        return applyDeviceMuteAlt(fieldValue, argValue, callingPackage);
    }

    /**
     * Makes two calls, master first and media second, then sets "mastermuting" true. It starts
     * DetectService unless notifi_pattern is 3 and routes by source: "first_fragment" to
     * startPopAndDetect, "detect_service" to startPopAndTile and "notifi_click_activity3" to
     * enableServices.
     */
    public static class MuteTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {}

        @Override
        protected String doInBackground(String... params) {
            muteByField(masterMuteField, audio_key42());
            muteByField(mediaStreamField, audio_key40());
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("mastermuting",true);
            editor.apply();
            if (prefs.getInt("notifi_pattern", 1) != 3) {
                try {
                    Intent intent = new Intent(context, DetectService.class);
                    context.startService(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (AudioSystem.source.equals("first_fragment"))
                VolumeMuteController.startPopAndDetect();
            else if (AudioSystem.source.equals("detect_service"))
                VolumeMuteController.startPopAndTile();
            else if (AudioSystem.source.equals("notifi_click_activity3"))
                VolumeMuteController.enableServices();
        }
    }

    /**
     * The master call happens before the device scan, so it runs even when no output devices are
     * returned.
     */
    public static class UsbMuteTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            usbFailedFlag = false;
        }

        @Override
        protected String doInBackground(String... params) {
            muteByField(masterMuteField, audio_key42());
            headsetConnected = false;
            usbDeviceConnected = false;

            if (audioManager != null) {
                // Each output type is compared with audio_key52 and audio_key53. The flags take
                // the native boolean values rather than plain true, so a match does not by itself
                // mark a device connected.
                AudioDeviceInfo[] info = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

                if (info != null) {
                    for (int i = 0; i < info.length; i++) {
                        int deviceType = info[i].getType();

                        if (deviceType == audio_key52())
                            headsetConnected = audio_key65();
                        if (deviceType == audio_key53())
                            usbDeviceConnected = audio_key66();
                    }
                }
            }

            // In the USB-only case only the audio_key55 call is made and the task is marked
            // failed. With neither device, three calls follow, the middle one through the Alt
            // variant. With a headset present, the audio_key54 call is made whether or not USB is
            // also present.
            if (!headsetConnected && usbDeviceConnected) {
                muteByField(audio_key55(), audio_key59());
                usbFailedFlag = true;
            } else if (!headsetConnected && !usbDeviceConnected) {
                muteByField(audio_key55(), audio_key59());
                muteByFieldAlt(audio_key56(), audio_key60());
                muteByField(audio_key57(), audio_key61());
            } else if (headsetConnected && usbDeviceConnected)
                muteByField(audio_key54(), audio_key58());
            else if (headsetConnected && !usbDeviceConnected)
                muteByField(audio_key54(), audio_key58());

            // "isConnectingUSB" is true only for the USB-only case. Only the other branch sets
            // "mastermuting" true, so a failed USB mute leaves "mastermuting" unchanged.
            if (headsetConnected == false && usbDeviceConnected == true) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("isConnectingUSB", true);
                editor.apply();
            } else {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("isConnectingUSB", false);
                editor.putBoolean("mastermuting", true);
                editor.apply();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // On failure the toast is shown twice and neither DetectService nor the controller
            // follow-up runs.
            if (usbFailedFlag == true) {
                try {
                    Toast.makeText(context,context.getString(R.string.te98703),Toast.LENGTH_LONG).show();
                    Toast.makeText(context,context.getString(R.string.te98703),Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.getStackTrace();
                }
            } else {
                // In the successful case this native call runs before DetectService is started and
                // the source routing below.
                pixel_syori();
                if (prefs.getInt("notifi_pattern", 1) != 3) {
                    try {
                        Intent intent = new Intent(context, DetectService.class);
                        context.startService(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (AudioSystem.source.equals("first_fragment"))
                    VolumeMuteController.startPopAndDetect();
                else if (AudioSystem.source.equals("detect_service"))
                    VolumeMuteController.startPopAndTile();
                else if (AudioSystem.source.equals("notifi_click_activity3"))
                    VolumeMuteController.enableServices();
            }
        }
    }

    /**
     * Native preparation calls run first, then audio_key23 before the device scan; audio_key24
     * runs once per device whose type equals audio_key14. If audio_key20 is false the media call
     * follows. Each recorded type then triggers one pair of calls, and the else-if chain means the
     * first matching constant wins. The master call runs last whenever audioManager is non-null,
     * even if the device list was null.
     */
    public static class SimpleUnmuteTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {}

        @Override
        protected String doInBackground(String... params) {
            audio_key26();
            audio_key27();
            audio_key28();

            if (audioManager != null) {
                AudioDeviceInfo[] info = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

                if (info != null) {
                    audio_key23();

                    deviceTypes = new ArrayList<>();

                    for (int i = 0; i < info.length; i++) {
                        int deviceType = info[i].getType();
                        deviceTypes.add(deviceType);
                        if (deviceType == audio_key14())
                            audio_key24();
                    }

                    if (!audio_key20())
                        muteByField(mediaStreamField, audio_key45());

                    // Duplicate device types in the list repeat the same pair of calls once per
                    // occurrence.
                    for (int i = 0; i < deviceTypes.size(); i++) {
                        int deviceType = deviceTypes.get(i);

                        if (deviceType == audio_key10()) {
                            muteByField(systemStreamField, audio_key41());
                            muteByField(systemStreamField, audio_key46());
                        } else if (deviceType == audio_key11()) {
                            muteByField(ringStreamField, audio_key47());
                            muteByField(ringStreamField, audio_key43());
                        } else if (deviceType == audio_key12()) {
                            muteByField(alarmStreamField, audio_key48());
                            muteByField(alarmStreamField, audio_key44());
                        } else if (deviceType == audio_key13()) {
                            muteByField(notificationStreamField, audio_key49());
                            muteByField(notificationStreamField, audio_key50());
                        }
                    }
                }

                muteByField(masterMuteField, audio_key51());
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs even when audioManager was null and no audio call was made. Unlike the mute
            // tasks, it does not route by source.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("mastermuting",false);
            editor.apply();
            if (prefs.getInt("notifi_pattern", 1) != 3) {
                try {
                    Intent intent = new Intent(context, DetectService.class);
                    context.startService(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Works like SimpleUnmuteTask but also detects headset and USB, and it does not check
     * audio_key20. Headset only leads to the media call; both present leads to no call; USB only
     * calls audio_key63 through both variants; neither calls both variants plus the media call.
     * The per-type stream pairs and the final master call follow as before.
     */
    public static class FullUnmuteTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {}

        @Override
        protected String doInBackground(String... params) {
            audio_key26();
            audio_key27();
            audio_key28();

            if (audioManager != null) {
                AudioDeviceInfo[] info = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

                if (info != null) {
                    audio_key23();
                    // Cleared here so that values left by an earlier UsbMuteTask cannot steer the
                    // branch choice below.
                    headsetConnected = false;
                    usbDeviceConnected = false;
                    deviceTypes = new ArrayList<>();

                    for (int i = 0; i < info.length; i++) {
                        int deviceType = info[i].getType();
                        deviceTypes.add(deviceType);

                        if (deviceType == audio_key14())
                            audio_key24();

                        if (deviceType == audio_key52())
                            headsetConnected = audio_key65();
                        if (deviceType == audio_key53())
                            usbDeviceConnected = audio_key66();
                    }

                    if (headsetConnected && !usbDeviceConnected)
                        muteByField(mediaStreamField, audio_key45());
                    else if (headsetConnected && usbDeviceConnected) {
                    } else if (!headsetConnected && usbDeviceConnected) {
                        muteByField(audio_key63(), audio_key64());
                        muteByFieldAlt(audio_key63(), audio_key64());
                    } else if (!headsetConnected && !usbDeviceConnected) {
                        muteByField(audio_key63(), audio_key64());
                        muteByFieldAlt(audio_key63(), audio_key64());
                        muteByField(mediaStreamField, audio_key45());
                    }

                    for (int i = 0; i < deviceTypes.size(); i++) {
                        int deviceType = deviceTypes.get(i);

                        if (deviceType == audio_key10()) {
                            muteByField(systemStreamField, audio_key41());
                            muteByField(systemStreamField, audio_key46());
                        } else if (deviceType == audio_key11()) {
                            muteByField(ringStreamField, audio_key47());
                            muteByField(ringStreamField, audio_key43());
                        } else if (deviceType == audio_key12()) {
                            muteByField(alarmStreamField, audio_key48());
                            muteByField(alarmStreamField, audio_key44());
                        } else if (deviceType == audio_key13()) {
                            muteByField(notificationStreamField, audio_key49());
                            muteByField(notificationStreamField, audio_key50());
                        }
                    }
                }

                muteByField(masterMuteField, audio_key51());
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("mastermuting",false);
            editor.apply();
            if (prefs.getInt("notifi_pattern", 1) != 3) {
                try {
                    Intent intent = new Intent(context, DetectService.class);
                    context.startService(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
