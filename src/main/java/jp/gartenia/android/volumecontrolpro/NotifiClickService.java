/*
 * Shows a centered system overlay with one seek bar and one label for each of seven streams:
 * alarm, music, ring, notification, system, voice call and DTMF. onCreate registers a
 * VolumeReceiver for volume change broadcasts. Each start command reloads preferences, creates the
 * inflater once, and picks a window shape by orientation. showFullScreenOverlay (landscape) and
 * refreshOverlay (portrait) each remove the old view, build new window parameters and call
 * buildOverlay. buildOverlay inflates and adds the view, then runs bindVolumeControls to fill and
 * wire the controls. The close button, a background tap or the back key stop the service, and
 * onDestroy removes the view and the receiver.
 */
package jp.gartenia.android.volumecontrolpro;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class NotifiClickService extends Service {

	 /**
	  * The service is only started, never bound, so binding returns null.
	  */
	 @Override
	 public IBinder onBind(Intent i)
	 {
		 return null;
	 }
	 /**
	  * Reopened on every start command; refreshOverlay reads the portrait window height from it.
	  */
	 private SharedPreferences preferences = null;
	 /**
	  * The view attached to the window manager; each rebuild inflates a new one, and the view
	  * fields below are looked up again from it.
	  */
	 View overlayView=null;
	 WindowManager windowManager=null;
	 /**
	  * Must be created by showFullScreenOverlay or refreshOverlay before buildOverlay runs,
	  * because buildOverlay sets its gravity.
	  */
	 WindowManager.LayoutParams layoutParams=null;
	 /**
	  * Created on the first start command and reused for every later rebuild.
	  */
	 LayoutInflater inflater=null;

	 RelativeLayout screenLayout;
	 TextView alarmVolumeText;
	 TextView musicVolumeText;
	 TextView ringVolumeText;
	 TextView notificationVolumeText;
	 TextView systemVolumeText;
	 TextView voiceVolumeText;
	 TextView dtmfVolumeText;
	 SeekBar alarmSeekBar;
	 SeekBar musicSeekBar;
	 SeekBar ringSeekBar;
	 SeekBar notificationSeekBar;
	 SeekBar systemSeekBar;
	 SeekBar voiceSeekBar;
	 SeekBar dtmfSeekBar;
	 TextView closeButton;
	 /**
	  * Registered once in onCreate and unregistered in onDestroy.
	  */
	 BroadcastReceiver volumeReceiver;

	 private AudioManager audioManager;

	 /**
	  * Stream maxima read in bindVolumeControls; a failed read stores 0, which gives the matching
	  * seek bar a range of 0 to 0.
	  */
	 int alarmMaxVolume=0;
	 int musicMaxVolume=0;
	 int ringMaxVolume=0;
	 int notificationMaxVolume=0;
	 int systemMaxVolume=0;
	 int voiceMaxVolume=0;
	 int dtmfMaxVolume=0;

	 /**
	  * Last known level of each stream, refreshed from AudioManager on each bind and from the seek
	  * bar as it moves; a failed read keeps the previous value, which is 0 at first.
	  */
	 int alarmVolume=0;
	 int musicVolume=0;
	 int ringVolume=0;
	 int notificationVolume=0;
	 int systemVolume=0;
	 int voiceVolume=0;
	 int dtmfVolume=0;

 /**
  * Needs layoutParams and inflater already set: it centers the window, inflates a fresh layout,
  * adds it to the screen, looks up the controls by id and hands off to bindVolumeControls.
  */
 public void buildOverlay()
	{
    layoutParams.gravity = Gravity.CENTER;

	 // The window manager is fetched on every build. The removeView call that runs before a build
	 // uses the instance from the previous build, so on the first build it has none, and its catch
	 // absorbs the resulting exception.
	 try {
		 windowManager=(WindowManager) getSystemService(Context.WINDOW_SERVICE);
	 } 
 	 catch (Exception e) {
       e.getStackTrace();
 	 }


	 try {
		 overlayView=inflater.inflate(R.layout.notifi_click_service, null);
	 } 
 	 catch (Exception e) {
       e.getStackTrace();
 	 }


	 try {
		 // A failure here is swallowed, so the lookups below still run on the inflated but
		 // unattached view.
		 windowManager.addView(overlayView, layoutParams);
	 } 
 	 catch (Exception e) {
       e.getStackTrace();
 	 }

	 //対応付け
	 screenLayout=overlayView.findViewById(R.id.gamen);
	 alarmVolumeText = overlayView.findViewById(R.id.volume1_text);
	 musicVolumeText = overlayView.findViewById(R.id.volume2_text);
	 ringVolumeText = overlayView.findViewById(R.id.volume3_text);
	 notificationVolumeText = overlayView.findViewById(R.id.volume4_text);
	 systemVolumeText = overlayView.findViewById(R.id.volume5_text);
	 voiceVolumeText = overlayView.findViewById(R.id.volume6_text);
	 dtmfVolumeText = overlayView.findViewById(R.id.volume7_text);
	 alarmSeekBar = overlayView.findViewById(R.id.seek1);
	 musicSeekBar = overlayView.findViewById(R.id.seek2);
	 ringSeekBar = overlayView.findViewById(R.id.seek3);
	 notificationSeekBar = overlayView.findViewById(R.id.seek4);
	 systemSeekBar = overlayView.findViewById(R.id.seek5);
	 voiceSeekBar = overlayView.findViewById(R.id.seek6);
	 dtmfSeekBar = overlayView.findViewById(R.id.seek7);
	 closeButton=overlayView.findViewById(R.id.dialog_button2);

	 // Binding has to follow the lookups because it writes into these views and attaches listeners
	 // to them.
	 bindVolumeControls();
	
	}

	 /**
	  * Portrait layout. It drops the current view and rebuilds at full width with a height of
	  * twice the stored "metrics_height2" value. A stored 540 gives a window 1080 pixels tall, and
	  * a missing key gives 0.
	  */
	 public void refreshOverlay()
	 {
		 try {
			 windowManager.removeView(overlayView);
	 	 } 
 		 catch (Exception e) {
           e.getStackTrace();
 	 	 }
		 // Android O and later require TYPE_APPLICATION_OVERLAY for overlay windows; earlier
		 // versions use TYPE_SYSTEM_ALERT.
		 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		 {
		 // FLAG_NOT_TOUCH_MODAL passes touches outside the window's bounds to whatever lies behind
		 // it, and FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen edges.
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
	 * Reads each stream's maximum and current level, shows the level as text, sets each bar's
	 * range and position, then attaches the listeners. It runs after each buildOverlay, so
	 * reopening the overlay picks up volumes changed elsewhere.
	 */
	public void bindVolumeControls()
	{
		try {
			audioManager = (AudioManager) this.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		} catch (Exception e) {
			e.getStackTrace();
		}
		//最大値を取得
		try {
			alarmMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		} catch (Exception e) {
			alarmMaxVolume = 0;
			e.getStackTrace();
		}
		try {
			musicMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		} catch (Exception e) {
			musicMaxVolume = 0;
			e.getStackTrace();
		}
		try {
			ringMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
		} catch (Exception e) {
			ringMaxVolume = 0;
			e.getStackTrace();
		}
		try {
			notificationMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
		} catch (Exception e) {
			notificationMaxVolume = 0;
			e.getStackTrace();
		}
		try {
			systemMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
		} catch (Exception e) {
			systemMaxVolume = 0;
			e.getStackTrace();
		}
		try {
			voiceMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		} catch (Exception e) {
			voiceMaxVolume = 0;
			e.getStackTrace();
		}
		try {
			dtmfMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_DTMF);
		} catch (Exception e) {
			dtmfMaxVolume = 0;
			e.getStackTrace();
		}

		// 現在値を取得

		try {
			alarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
		} catch (Exception e) {
			e.getStackTrace();
		}
		try {
			musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		} catch (Exception e) {
			e.getStackTrace();
		}
		try {
			ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
		} catch (Exception e) {
			e.getStackTrace();
		}
		try {
			notificationVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		} catch (Exception e) {
			e.getStackTrace();
		}
		try {
			systemVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
		} catch (Exception e) {
			e.getStackTrace();
		}
		try {
			voiceVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		} catch (Exception e) {
			e.getStackTrace();
		}
		try {
			dtmfVolume = audioManager.getStreamVolume(AudioManager.STREAM_DTMF);
		} catch (Exception e) {
			e.getStackTrace();
		}
		// Labels show the raw stream index, not a percentage: music at 7 of a maximum of 15 shows
		// "7".
		alarmVolumeText.setText(String.valueOf(alarmVolume));
		musicVolumeText.setText(String.valueOf(musicVolume));
		ringVolumeText.setText(String.valueOf(ringVolume));
		notificationVolumeText.setText(String.valueOf(notificationVolume));
		systemVolumeText.setText(String.valueOf(systemVolume));
		voiceVolumeText.setText(String.valueOf(voiceVolume));
		dtmfVolumeText.setText(String.valueOf(dtmfVolume));

		// The maximum is set before the progress so the position is not clamped to the bar's old
		// range. Progress is set before the listener is attached, so this initial positioning does
		// not write the volume back to the stream.
		alarmSeekBar.setMax(alarmMaxVolume);
		alarmSeekBar.setProgress(alarmVolume);
		alarmSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			// Fires for user drags and programmatic changes alike, since fromUser is not checked.
			// It writes the level to the stream with flags 0, so no system volume panel appears,
			// then updates the cached level and the label.
			@Override
			public void onProgressChanged(SeekBar sb,
										  int progress, boolean fromUser) {
				try {
					audioManager.setStreamVolume(AudioManager.STREAM_ALARM,
						progress, 0);
				} catch (Exception e) {
					e.getStackTrace();
				}
				alarmVolume = progress;
				alarmVolumeText.setText(String.valueOf(progress));
			}
		});
		musicSeekBar.setMax(musicMaxVolume);
		musicSeekBar.setProgress(musicVolume);
		musicSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar sb,
										  int progress, boolean fromUser) {
				try {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						progress, 0);
				} catch (Exception e) {
					e.getStackTrace();
				}
				musicVolume = progress;
				musicVolumeText.setText(String.valueOf(progress));
			}
		});
		ringSeekBar.setMax(ringMaxVolume);
		ringSeekBar.setProgress(ringVolume);
		ringSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar sb,
										  int progress, boolean fromUser) {
				try {
					audioManager.setStreamVolume(AudioManager.STREAM_RING,
						progress, 0);
				} catch (Exception e) {
					e.getStackTrace();
				}
				ringVolume = progress;
				ringVolumeText.setText(String.valueOf(progress));
			}
		});

		notificationSeekBar.setMax(notificationMaxVolume);
		notificationSeekBar.setProgress(notificationVolume);
		notificationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar sb,
										  int progress, boolean fromUser) {
				try {
					audioManager.setStreamVolume(
						AudioManager.STREAM_NOTIFICATION, progress, 0);
				} catch (Exception e) {
					e.getStackTrace();
				}
				notificationVolume = progress;
				notificationVolumeText.setText(String.valueOf(progress));
			}
		});

		systemSeekBar.setMax(systemMaxVolume);
		systemSeekBar.setProgress(systemVolume);
		systemSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar sb,
										  int progress, boolean fromUser) {
				try {
					audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM,
						progress, 0);
				} catch (Exception e) {
					e.getStackTrace();
				}
				systemVolume = progress;
				systemVolumeText.setText(String.valueOf(progress));
			}
		});

		voiceSeekBar.setMax(voiceMaxVolume);
		voiceSeekBar.setProgress(voiceVolume);
		voiceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar sb,
										  int progress, boolean fromUser) {
				try {
					audioManager.setStreamVolume(
						AudioManager.STREAM_VOICE_CALL, progress, 0);
				} catch (Exception e) {
					e.getStackTrace();
				}
				voiceVolume = progress;
				voiceVolumeText.setText(String.valueOf(progress));
			}
		});

		// The DTMF bar repeats the same order as the others: range, then position, then listener.
		dtmfSeekBar.setMax(dtmfMaxVolume);
		dtmfSeekBar.setProgress(dtmfVolume);
		dtmfSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar sb,
										  int progress, boolean fromUser) {
				try {
					audioManager.setStreamVolume(AudioManager.STREAM_DTMF,
						progress, 0);
				} catch (Exception e) {
					e.getStackTrace();
				}
				dtmfVolume = progress;
				dtmfVolumeText.setText(String.valueOf(progress));
			}
		});

		// stopSelf leads to onDestroy, which removes the overlay and unregisters the receiver.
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

	 // Taps that reach the root layout dismiss the overlay in the same way as the close button.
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

	 // Being focusable in touch mode lets the view keep key focus after it is touched, so the
	 // back-key listener below can receive events.
	 overlayView.setFocusableInTouchMode(true);
	 overlayView.setOnKeyListener(new View.OnKeyListener(){
	public boolean onKey(View view, int keyCode, KeyEvent event) {
	     // Only the back key is consumed; returning false lets every other key continue through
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
	  * Reads the current orientation from resources and rebuilds the window: full screen in
	  * landscape, the preference-based height otherwise.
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
	  * Unregistering and view removal are wrapped separately, so a failure in one does not skip
	  * the other.
	  */
	 @Override
	 public void onDestroy()
	 {
	 super.onDestroy();
	 try{
	 unregisterReceiver(volumeReceiver);
	 } 
 	 catch (Exception e) {
       e.getStackTrace();
 	 }
 	 try {
		 windowManager.removeView(overlayView);
 	 } 
 	 catch (Exception e) {
       e.getStackTrace();
 	 }

	 }

	 /**
	  * Rebuilds the overlay for the current orientation on every start, so a repeated start
	  * replaces the overlay already on screen instead of adding a second one.
	  */
	 @Override
	 public int onStartCommand(Intent intent, int flags, int startId)
	 {

	 // MODE_MULTI_PROCESS makes this call reread the file, so values written by another process
	 // are seen.
	 preferences = getSharedPreferences("app", MODE_MULTI_PROCESS);

	 if(inflater==null)
	 {
	 try {
		 inflater=LayoutInflater.from(this);
	 } 
 	 catch (Exception e) {
       e.getStackTrace();
 	 }
	 }

	 	if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) { 
	 	showFullScreenOverlay();
	 	} else { 
	 	refreshOverlay();
	 	} 

	 // The system does not recreate the service if its process is killed.
	 return Service.START_NOT_STICKY;

	 }

	 @Override
	 public void onCreate()
	 {
	 super.onCreate();

		 try{
			 // The null check keeps the receiver from being registered twice.
			 if(volumeReceiver == null)
			 {
				 volumeReceiver = new VolumeReceiver();
				 IntentFilter filter = new IntentFilter();
				 // Listens for the platform's volume changed broadcast; what happens on each
				 // broadcast is decided by VolumeReceiver.
				 filter.addAction("android.media.VOLUME_CHANGED_ACTION");
				 registerReceiver(volumeReceiver, filter);
			 }
		 } 
		 catch (Exception e) {
			 e.getStackTrace();
		 }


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
