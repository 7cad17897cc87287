/*
 * Mutes, unmutes and toggles the device's master mute, then starts or stops PopService,
 * DetectService and QuickSettingTileService to match. Below API 29 it calls AudioManager's hidden
 * isMasterMute and setMasterMute through reflection. On API 29 and later it first passes the mute
 * flag to AudioSystem.start and reads the state from the "mastermuting" preference, and the
 * reflective calls still run afterwards. The public entry points store the context and the "app"
 * preferences in static fields that the service helpers read, so those helpers work only after
 * mute, unmute or toggleMasterMute has run.
 */
package jp.gartenia.android.volumecontrolpro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.RemoteException;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class VolumeMuteController {
    /**
     * Set by mute, unmute and toggleMasterMute but not by isMuted; every service helper builds its
     * intents from it.
     */
    static Context appContext;
    private static AudioManager audioManager;
    /**
     * Result of the last successful queryMasterMute; if reflection fails it keeps its earlier
     * value.
     */
    static boolean masterMuted;
    /**
     * In toggleMasterMute this is true when the toggle went from sound to muted; for example,
     * masterMuted false before the toggle gives soundOn true.
     */
    static boolean soundOn;

    /**
     * Opened in MODE_MULTI_PROCESS so that the services read the same "app" file; it holds the
     * keys "pop", "message", "notifi_pattern" and "mastermuting".
     */
    private static SharedPreferences prefs;





    /**
     * Invokes the hidden isMasterMute on the audioManager field, so a caller must set that field
     * first. Any reflection failure becomes a RemoteException, and masterMuted is then left
     * unchanged.
     */
    static boolean queryMasterMute() throws RemoteException {
        boolean shouldThrow = false;

        Method method = null;
        try {
            method = AudioManager.class.getDeclaredMethod("isMasterMute");
        } catch (NoSuchMethodException e) {
            shouldThrow = true; // Something wrong, flag exception
            e.printStackTrace();
        }
        if (method != null) {
            try {
                masterMuted = (boolean) method.invoke(audioManager);
                shouldThrow = false; // Got the result
            } catch (IllegalAccessException e) {
                shouldThrow = true;
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                shouldThrow = true;
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                shouldThrow = true;
                e.printStackTrace();
            }
        }
        if (shouldThrow) {
            throw new RemoteException("Failed to reflect isMasterMute method.");
        }
        return masterMuted;
    }

    /**
     * The string source selects which services follow the unmute: "first_fragment" or "detect_service";
     * any other value switches nothing, and a null source throws.
     */
    public static void unmute(Context context, String source) throws RemoteException {



        // These statics must be set before switchToDetect and switchToTile run below, because both
        // read prefs and appContext.
        appContext = context;
        prefs = context.getSharedPreferences("app", Context.MODE_MULTI_PROCESS);


        // On API 29 and later the services are switched before the reflective call, so they change
        // even if setMasterMute later throws.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {//Android10対策
            AudioSystem audiosystem = new AudioSystem(appContext);
            audiosystem.start(false, appContext, "");
            if(source.equals("first_fragment")) {
                switchToDetect();
            }else if(source.equals("detect_service")){
                switchToTile();
            }

        }




        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        boolean shouldThrow = false;

        Method method = null;
        try {
            // The int argument is passed as 0 flags; the lookup fails with NoSuchMethodException
            // where the platform has no such hidden method.
            method = AudioManager.class.getDeclaredMethod("setMasterMute", boolean.class, int.class);
        } catch (NoSuchMethodException e) {
            shouldThrow = true; // Something wrong, flag exception
            e.printStackTrace();
        }
        if (method != null) {
            try {
                method.invoke(audioManager, false, 0);




                // Below API 29 the services are switched only after the reflective unmute returns,
                // so a failed unmute leaves them as they were.
                if(Build.VERSION.SDK_INT<Build.VERSION_CODES.Q) {
                if(source.equals("first_fragment")) {
                    switchToDetect();
                }else if(source.equals("detect_service")){
                    switchToTile();
                }
            }


                shouldThrow = false; // Succeed unmuting
            } catch (IllegalAccessException e) {
                shouldThrow = true;
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                shouldThrow = true;
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                shouldThrow = true;
                e.printStackTrace();
            }
        }
        if (shouldThrow) {
            throw new RemoteException("Failed to reflect setMasterMute method.");
        }
    }

    /**
     * Mirror of unmute; on API 29 and later source is passed on to AudioSystem instead of driving the
     * service start here.
     */
    public static void mute(Context context, String source) throws RemoteException {

        appContext = context;
        prefs = context.getSharedPreferences("app", Context.MODE_MULTI_PROCESS);

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {//Android10対策
            AudioSystem audiosystem = new AudioSystem(appContext);
            // Unlike unmute, this branch starts no services itself; the source goes to
            // AudioSystem, and the start calls below run only below API 29.
            audiosystem.start(true,appContext,source);

        }



        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        boolean shouldThrow = false;

        Method method = null;
        try {
            method = AudioManager.class.getDeclaredMethod("setMasterMute", boolean.class, int.class);
        } catch (NoSuchMethodException e) {
            shouldThrow = true; // Something wrong, flag exception
            e.printStackTrace();
        }
        if (method != null) {
            try {
                method.invoke(audioManager, true, 0);




                if(Build.VERSION.SDK_INT<Build.VERSION_CODES.Q) {
                if(source.equals("first_fragment")) {
                    startPopAndDetect();
                }else if(source.equals("detect_service")){
                    startPopAndTile();
                }
            }





                shouldThrow = false; // Succeed muting
            } catch (IllegalAccessException e) {
                shouldThrow = true;
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                shouldThrow = true;
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                shouldThrow = true;
                e.printStackTrace();
            }
        }
        if (shouldThrow) {
            throw new RemoteException("Failed to reflect setMasterMute method.");
        }
    }
    /**
     * DetectService starts unless "notifi_pattern" is 3 (default 1), and PopService starts when
     * "pop" is true (default). Each start is wrapped on its own, so a failure in one does not
     * block the other.
     */
    public static void startPopAndDetect(){

        if(prefs.getInt("notifi_pattern",1)!=3){
            try {
                Intent intent = new Intent(appContext, DetectService.class);
                appContext.startService(intent);
            } catch (Exception e) {
                e.printStackTrace();

            }


        }

        try {
            if(prefs.getBoolean("pop",true)){
                Intent popIntent = new Intent(appContext, PopService.class);
                appContext.startService(popIntent);
            } } catch (Exception e) {
            e.getStackTrace();

        }
    }
    /**
     * PopService is started only when "pop" is set; the tile service is started only on API 24 and
     * later, whatever the preference says.
     */
    public static void startPopAndTile(){



        try {
            if(prefs.getBoolean("pop",true)){
                Intent popIntent = new Intent(appContext, PopService.class);
                appContext.startService(popIntent);
            } } catch (Exception e) {
            e.getStackTrace();

        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Intent tileIntent = new Intent(appContext.getApplicationContext(), QuickSettingTileService.class);
                appContext.startService(tileIntent);
            }
        } catch (Exception e) {
            e.getStackTrace();

        }


    }



    /**
     * Shows the te17 toast only when "message" is true (default). Unlike startPopAndDetect, it
     * starts DetectService without checking "notifi_pattern".
     */
    static void enableServices(){
        if(prefs.getBoolean("message",true)) {
            Toast.makeText(appContext, appContext.getString(R.string.te17), Toast.LENGTH_SHORT).show();
        }


        try {
            if(prefs.getBoolean("pop",true)){
                Intent popIntent = new Intent(appContext, PopService.class);
                appContext.startService(popIntent);
            } } catch (Exception e) {
            e.getStackTrace();

        }


        try {
            //バックグランドサービスを再度許可する
            Intent detectIntent = new Intent(appContext, DetectService.class);

            appContext.startService(detectIntent);
        } catch (Exception e) {
            e.printStackTrace();

        }

    }
    /**
     * Shows te18 and stops PopService, but, as in enableServices, it still ends by starting
     * DetectService.
     */
    static void disableServices(){
        if(prefs.getBoolean("message",true)) {
            Toast.makeText(appContext, appContext.getString(R.string.te18), Toast.LENGTH_SHORT).show();
        }


        try {
            if(prefs.getBoolean("pop",true)){
                appContext.stopService(new Intent(appContext, PopService.class));
            } } catch (Exception e) {
            e.getStackTrace();

        }
        try {
            //バックグランドサービスを再度許可する
            Intent detectIntent = new Intent(appContext, DetectService.class);

            appContext.startService(detectIntent);
        } catch (Exception e) {
            e.printStackTrace();

        }

    }
    /**
     * Sets prefs and audioManager but not appContext. Below API 29 a failed reflective query is
     * reported as not muted.
     */
    static boolean isMuted(Context context) {

        prefs = context.getSharedPreferences("app", Context.MODE_MULTI_PROCESS);

        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        boolean muted;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){//Android10

            muted = prefs.getBoolean("mastermuting",false);


        }else{
            try {
                muted = queryMasterMute();
            } catch (RemoteException e) {
                e.printStackTrace();
                muted = false;
            }

        }
        return muted;
    }

    /**
     * The string source goes to AudioSystem when muting, and "notifi_click_activity3" also
     * switches services. A null source throws only where it is compared.
     */
    public static void toggleMasterMute(Context context,String source) throws RemoteException {



        appContext = context;
        prefs = context.getSharedPreferences("app", Context.MODE_MULTI_PROCESS);



        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){//Android10
            // When "mastermuting" is false (default) this branch mutes, so soundOn becomes true,
            // the same meaning it gets from the reflective path below.
            if(!prefs.getBoolean("mastermuting",false)){


                soundOn = true;

                AudioSystem audiosystem = new AudioSystem(appContext);
                audiosystem.start(true,appContext,source);
            }else{


                soundOn = false;

                AudioSystem audiosystem = new AudioSystem(appContext);
                audiosystem.start(false,appContext,"");

                // On API 29 and later this is the only place the toggle turns services off; a
                // toggle toward mute starts none here.
                if(source.equals("notifi_click_activity3")) {
                    disableServices();
                }
            }

        }


        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        boolean shouldThrow = false;

        Method method = null;
        try {
            method = AudioManager.class.getDeclaredMethod("setMasterMute", boolean.class, int.class);
        } catch (NoSuchMethodException e) {
            shouldThrow = true; // Something wrong, flag exception
            e.printStackTrace();
        }
        if (method != null) {
            try {
                // queryMasterMute runs first and refreshes masterMuted with the state before the
                // toggle. Its RemoteException is not one of the caught types, so it leaves the
                // method before setMasterMute is called.
                method.invoke(audioManager, !queryMasterMute(), 0);


                // masterMuted still holds the state before the toggle. For example, true before
                // means the call unmuted, so soundOn is false. On API 29 and later this overwrites
                // the value set above.
                if(masterMuted){

                    soundOn = false;
                }else{

                    soundOn = true;
                }



                // Below API 29, with source "notifi_click_activity3", a toggle to mute runs
                // enableServices and a toggle to sound runs disableServices.
                if(Build.VERSION.SDK_INT<Build.VERSION_CODES.Q) {
                if(source.equals("notifi_click_activity3")) {
                     if(soundOn) {
                         enableServices();
                     }else{
                         disableServices();
                     }
                }
               }
                shouldThrow = false; // Succeed muting
            } catch (IllegalAccessException e) {
                shouldThrow = true;
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                shouldThrow = true;
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                shouldThrow = true;
                e.printStackTrace();
            }
        }
        if (shouldThrow) {
            throw new RemoteException("Failed to reflect setMasterMute method.");
        }
    }
    /**
     * Stops PopService only if "pop" is true, then starts the tile service on API 24 and later;
     * callers reach it from unmute with source "detect_service".
     */
    static void switchToTile(){






        try {
            if(prefs.getBoolean("pop",true)){
                appContext.stopService(new Intent(appContext.getApplicationContext(), PopService.class));

            } } catch (Exception e) {
            e.getStackTrace();

        }



        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Intent tileIntent = new Intent(appContext.getApplicationContext(), QuickSettingTileService.class);

                appContext.startService(tileIntent);
            }
        } catch (Exception e) {
            e.getStackTrace();

        }




    }
    /**
     * Starts DetectService unless "notifi_pattern" is 3, then stops PopService when "pop" is true;
     * unmute calls it for source "first_fragment".
     */
    static void switchToDetect(){


        if(prefs.getInt("notifi_pattern",1)!=3){
            try {
                Intent intent = new Intent(appContext, DetectService.class);
                appContext.startService(intent);
            } catch (Exception e) {
                e.printStackTrace();

            }


        }






        try {
            if(prefs.getBoolean("pop",true)){
                appContext.stopService(new Intent(appContext.getApplicationContext(), PopService.class));




            } } catch (Exception e) {
            e.getStackTrace();

        }






    }



}
