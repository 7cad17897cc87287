/*
 * Shows a centered overlay with three rows, one each for the normal, vibrate and silent ringer
 * modes, each backed by a radio button. Only the first start command builds the overlay: it loads
 * preferences, creates the inflater, and calls showFullScreenOverlay or refreshOverlay by
 * orientation. Either one swaps the window and calls buildOverlay, which inflates the layout,
 * looks up the views and runs bindModeControls. bindModeControls reads the current ringer mode
 * into ringerMode, checks the matching button, and makes each row tap apply its mode. The close
 * button, a background tap and the back key all stop the service, onDestroy removes the window,
 * and configuration changes rebuild it.
 */
package jp.gartenia.android.volumecontrolpro;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class NotifiClickService2 extends Service {

	 @Override
	 public IBinder onBind(Intent i)
	 {
		 return null;
	 }
	 private SharedPreferences preferences = null;
	 View overlayView=null;
	 WindowManager windowManager=null;
	 WindowManager.LayoutParams layoutParams=null;
	 LayoutInflater inflater=null;
	 RelativeLayout screenLayout;
	 RelativeLayout normalModeLayout;
	 RelativeLayout vibrateModeLayout;
	 RelativeLayout silentModeLayout;
	 RadioButton normalModeButton;
	 RadioButton vibrateModeButton;
	 RadioButton silentModeButton;

	 TextView closeButton;

	 /**
	  * Local code for the checked row: 1 is normal, 2 vibrate, 3 silent. It starts at 1, and it
	  * makes a tap on the row that is already selected do nothing.
	  */
	 int ringerMode=1;

	 private AudioManager audioManager;

 /**
  * Same ordering rule as the volume overlay: layoutParams and inflater must be set before this
  * runs.
  */
 public void buildOverlay()
	{
    layoutParams.gravity = Gravity.CENTER;

	 try {
		 windowManager=(WindowManager) getSystemService(Context.WINDOW_SERVICE);
	 } 
 	 catch (Exception e) {
       e.getStackTrace();
 	 }


	 try {
		 overlayView=inflater.inflate(R.layout.notifi_click_service2, null);
	 } 
 	 catch (Exception e) {
       e.getStackTrace();
 	 }


	 try {
		 windowManager.addView(overlayView, layoutParams);
	 } 
 	 catch (Exception e) {
       e.getStackTrace();
 	 }

	 	//対応付け
	 	screenLayout=overlayView.findViewById(R.id.gamen);
	 	normalModeLayout=overlayView.findViewById(R.id.sound_mode_layout1);
	 	vibrateModeLayout=overlayView.findViewById(R.id.sound_mode_layout2);
	 	silentModeLayout=overlayView.findViewById(R.id.sound_mode_layout3);
	 	normalModeButton=overlayView.findViewById(R.id.sound_mode1);
	 	vibrateModeButton=overlayView.findViewById(R.id.sound_mode2);
	 	silentModeButton=overlayView.findViewById(R.id.sound_mode3);
	 	closeButton=overlayView.findViewById(R.id.dialog_button2);

		// Taps that reach the root layout stop the service, the same as the close button.
		screenLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				try{
					stopSelf();
				}
				catch (Exception e)
				{
					e.getStackTrace();
				}
			}
		});

		bindModeControls();
	
	}

	 /**
	  * Portrait layout: full width and twice the stored "metrics_height2" value in height, so a
	  * stored 540 gives 1080 pixels and a missing key gives 0.
	  */
	 public void refreshOverlay()
	 {
		 try {
			 windowManager.removeView(overlayView);
	 	 } 
 		 catch (Exception e) {
           e.getStackTrace();
 	 	 }
		 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		 {
		 layoutParams=new WindowManager.LayoutParams(
		 WindowManager.LayoutParams.MATCH_PARENT,preferences.getInt("metrics_height2", 0)*2,
		 WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
		 WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
		 PixelFormat.TRANSLUCENT);
		 }
		 else
		 {
		 layoutParams=new WindowManager.LayoutParams(
		 WindowManager.LayoutParams.MATCH_PARENT,preferences.getInt("metrics_height2", 0)*2,
		 WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
		 WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
		 PixelFormat.TRANSLUCENT);
		 }
		 buildOverlay();
	 }

	/**
	 * Runs after each buildOverlay, so the checked row matches the device's ringer mode at the
	 * time the overlay is shown.
	 */
	public void bindModeControls()
	{
		try {
			audioManager = (AudioManager) this.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		} catch (Exception e) {
			e.getStackTrace();
		}

		// Any mode other than silent or vibrate is treated as normal. If the read throws,
		// ringerMode keeps its previous value.
		try {
			switch (audioManager.getRingerMode()) {
				case AudioManager.RINGER_MODE_SILENT:
					ringerMode=3;
					break;
				case AudioManager.RINGER_MODE_VIBRATE:
					ringerMode=2;
					break;
				case AudioManager.RINGER_MODE_NORMAL:
				default:
					ringerMode=1;
					break;
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
		// ringerMode only ever holds 1, 2 or 3, so exactly one of these blocks runs and exactly
		// one button ends up checked.
		if(ringerMode == 1)
		{
			normalModeButton.setChecked(true);
			vibrateModeButton.setChecked(false);
			silentModeButton.setChecked(false);
		}
		if(ringerMode == 2)
		{
			normalModeButton.setChecked(false);
			vibrateModeButton.setChecked(true);
			silentModeButton.setChecked(false);
		}
		if(ringerMode == 3)
		{
			normalModeButton.setChecked(false);
			vibrateModeButton.setChecked(false);
			silentModeButton.setChecked(true);
		}

		// A tap updates the buttons and ringerMode first, then applies the mode, and applies the
		// same mode again 50 ms later.
		normalModeLayout.setOnClickListener(v -> {
            //ノーマル
            if(ringerMode != 1) {
                normalModeButton.setChecked(true);
                vibrateModeButton.setChecked(false);
                silentModeButton.setChecked(false);
                ringerMode=1;
                try {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                // Handler() attaches to the looper of the current thread, which is the main thread
                // inside a click callback, so the delayed call runs there.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }, 50);
            }
        });

		vibrateModeLayout.setOnClickListener(v -> {
            //マナー
            if(ringerMode != 2) {
                normalModeButton.setChecked(false);
                vibrateModeButton.setChecked(true);
                silentModeButton.setChecked(false);
                ringerMode=2;
                try {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }, 50);
            }
        });

		// Silent is reached by setting normal first and then silent, and silent is applied again
		// 50 ms later. From vibrate, the mode goes vibrate, then normal, then silent, then silent
		// again.
		silentModeLayout.setOnClickListener(v -> {
            if(ringerMode != 3) {
                normalModeButton.setChecked(false);
                vibrateModeButton.setChecked(false);
                silentModeButton.setChecked(true);
                ringerMode=3;
                try {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                try {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                } catch (Exception e) {
                    e.getStackTrace();
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }, 50);
            }
        });

		// stopSelf leads to onDestroy, which removes the overlay window.
		closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				try{
					stopSelf();
				}
				catch (Exception e)
				{
					e.getStackTrace();
				}
			}
		});

		overlayView.setFocusableInTouchMode(true);
		overlayView.setOnKeyListener(new View.OnKeyListener(){
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Only the back key is consumed; other keys return false and continue through
				// normal dispatch.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
								//キーを押したときの処理
								stopSelf();
								return true;
				}
				return false;
			}
		});
	}



	 /**
	  * Reads the current orientation from resources and rebuilds the window for it.
	  */
	 @Override
	 public void onConfigurationChanged(Configuration newConfig)
	 { 
	 
	 if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) { 
		 showFullScreenOverlay();
		 } else { 
		 refreshOverlay();
		 } 
	 super.onConfigurationChanged(newConfig); 

	 }



	 /**
	  * Only the window is removed, because this service registers no receiver.
	  */
	 @Override
	 public void onDestroy()
	 {
	 super.onDestroy();
 	 try {
		 windowManager.removeView(overlayView);
 	 } 
 	 catch (Exception e) {
       e.getStackTrace();
 	 }

	 }

	 /**
	  * The orientation branch sits inside the inflater null check, so only the first start command
	  * after creation builds the overlay; later starts only reload preferences and return.
	  */
	 @Override
	 public int onStartCommand(Intent intent, int flags, int startId)
	 {

	 preferences = getSharedPreferences("app", MODE_MULTI_PROCESS);

	 if(inflater==null)
	 {
	 try {
		 inflater=LayoutInflater.from(this);
	 } 
 	 catch (Exception e) {
       e.getStackTrace();
 	 }

	 	if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) { 
	 	showFullScreenOverlay();
	 	} else { 
	 	refreshOverlay();
	 	} 

	 }
	 // The system does not recreate the service if its process is killed.
	 return Service.START_NOT_STICKY;

	 }

	 /**
	  * Nothing is set up here beyond the base class; all setup happens on the start command.
	  */
	 @Override
	 public void onCreate()
	 {
	 super.onCreate();


	 }

	/**
	 * Landscape layout: replaces the view with a window that fills the whole screen, using the
	 * same window type choice and flags as refreshOverlay.
	 */
	public void showFullScreenOverlay()
	{

	 try {
		 windowManager.removeView(overlayView);
	 } 
 	 catch (Exception e) {
       e.getStackTrace();
 	 }

	 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
	 {
	 layoutParams=new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, 
	 WindowManager.LayoutParams.MATCH_PARENT, 
	 WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 
	 WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, 
	 PixelFormat.TRANSLUCENT); 
	 }
	 else
	 {
	 layoutParams=new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
	 WindowManager.LayoutParams.MATCH_PARENT,
	 WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
	 WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, 
	 PixelFormat.TRANSLUCENT);
	 }


	 buildOverlay();
	}

}
