/*
 * A foreground service that polls every 700 ms for the app in the foreground and changes sound
 * settings to match it. A Timer thread posts each tick to a Handler; the posted task reads recent
 * usage events and, when the package changes, calls showOverlay. showOverlay looks the package (or
 * a key such as "charging") up in the SQLite table mytable, then applies, restores or swaps stream
 * volumes, ringer mode and mute state, and shows a short overlay of before and after values. Which
 * of these it does depends on the SharedPreferences flag "auto_jikkoutyuu", which is shared with
 * the rest of the app, and on whether a row matched. Each pass ends by rebuilding the foreground
 * notification through updateNotification, so prefs must have been loaded by onStartCommand first.
 */
package jp.gartenia.android.volumecontrolpro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves both started and bound use, and implements ActionListener so that code holding the
 * service can pause and resume polling through onActionStop and onActionStart.
 */
public class DetectService extends Service implements ActionListener {

	/**
	 * Assigned only in onStartCommand. The timer task, showOverlay and updateNotification all read
	 * it, so they depend on a start command having arrived first.
	 */
	private SharedPreferences prefs = null;
	NotificationManager notificationManager;
	RemoteViews notificationViews;
	NotificationCompat.Builder notificationBuilder;
	/**
	 * Channel for the full notification. The minimal notification uses its own channel id, so the
	 * two keep separate importance settings.
	 */
	String channelId = "my_channel_id_01";

	TextView volumeText1;
	TextView volumeText2;
	TextView volumeText3;
	TextView volumeText4;
	TextView volumeText5;
	TextView volumeText6;
	TextView volumeText7;
	TextView ringerText;
	TextView muonText;

	TextView targetVolumeText1;
	TextView targetVolumeText2;
	TextView targetVolumeText3;
	TextView targetVolumeText4;
	TextView targetVolumeText5;
	TextView targetVolumeText6;
	TextView targetVolumeText7;

	TextView targetRingerText;

	NotificationManager minimalNotificationManager;
	NotificationCompat.Builder minimalNotificationBuilder;
	Intent minimalIntent;
	String minimalChannelId = "my_channel_id_0111111";


	/**
	 * currentApp is the key searched in mytable and lastApp is the key from the previous tick.
	 * Both start as "test", so the first real package detected counts as a change.
	 * getForegroundPackage returns lastApp when it finds no foreground event, and the timer then
	 * sees no change.
	 */
	String currentApp = "test";
	String lastApp = "test";

    /**
     * A non-null timer means polling is running. Every path that stops polling cancels it and sets
     * it back to null, so the null checks elsewhere can restart it.
     */
    Timer timer;
    Handler handler;


    private HeadsetStateReceiver headsetReceiver = null;
	ScreenReceiver screenReceiver;


	/**
	 * Counts timer ticks since the overlay appeared. toastShowing is static, so it is shared by
	 * every instance of this class in the process.
	 */
	int toastTicks = 0;
	static boolean toastShowing = false;

	/**
	 * Profile fields filled from the matching mytable row. volumeSwitch turns volume changes on.
	 * volumeCheckN chooses which of the seven streams take part. savedVolumeN is each stream's
	 * target. The streams always come in this order: alarm, music, ring, notification, system,
	 * voice call, DTMF. When no row matches, these fields keep the previous values, and the
	 * restore path depends on that.
	 */
	int volumeSwitch = 0;
	int volumeCheck1 = 1;
	int volumeCheck2 = 1;
	int volumeCheck3 = 1;
	int volumeCheck4 = 1;
	int volumeCheck5 = 1;
	int volumeCheck6 = 1;
	int volumeCheck7 = 1;

	int savedVolume1 = 0;
	int savedVolume2 = 0;
	int savedVolume3 = 0;
	int savedVolume4 = 0;
	int savedVolume5 = 0;
	int savedVolume6 = 0;
	int savedVolume7 = 0;
	/**
	 * soundModeSwitch turns the ringer change on, with soundMode as its target in app codes 1, 2
	 * and 3. muonModeSwitch turns the mute step on: muonMode 1 mutes and 2 unmutes.
	 */
	int soundModeSwitch = 0;
	int soundMode = 1;
	int muonModeSwitch = 0;
	int muonMode = 2;

	/**
	 * ringerMode holds the ringer state, in app codes, that was read before a profile changed it,
	 * and the restore path writes it back. lastRingerMode is a scratch reading used only when
	 * switching between two profiles.
	 */
	int ringerMode = 1;
	int lastRingerMode = 1;
	/**
	 * currentVolumeN hold the live stream levels read just before a profile writes its targets,
	 * and these are the levels later written back. previousVolumeN are scratch readings used only
	 * when switching to a profile whose volumeSwitch is 0.
	 */
	int currentVolume1 = 0;
	int currentVolume2 = 0;
	int currentVolume3 = 0;
	int currentVolume4 = 0;
	int currentVolume5 = 0;
	int currentVolume6 = 0;
	int currentVolume7 = 0;
	int previousVolume1 = 0;
	int previousVolume2 = 0;
	int previousVolume3 = 0;
	int previousVolume4 = 0;
	int previousVolume5 = 0;
	int previousVolume6 = 0;
	int previousVolume7 = 0;



	/**
	 * Set to 1 when any row in the overlay was made visible.
	 */
	int volumeChanged = 0;

	/**
	 * Static, so the result of the latest lookup can be seen across the process. showOverlay
	 * resets settingsFound to false before each scan.
	 */
	static SoundControlDbHelper settingsDbHelper;
	static SQLiteDatabase settingsDatabase;
	static boolean settingsFound = false;
	/**
	 * Labels for the ringer row, one for the mode before and one for the mode after. Codes 1, 2
	 * and 3 map to the string resources te11, te12 and te13.
	 */
	String ringerModeName = "";
	String storedRingerModeName = "";

	/**
	 * All rebuilt by each showOverlay call. overlayView is the window currently attached through
	 * windowManager. It is removed before a new one is added, and again in onDestroy.
	 */
	View overlayView = null;
	WindowManager windowManager = null;
	WindowManager.LayoutParams overlayParams = null;
	LayoutInflater inflater = null;
	LinearLayout toastLayout;
	LinearLayout volumeLayout1;
	LinearLayout volumeLayout2;
	LinearLayout volumeLayout3;
	LinearLayout volumeLayout4;
	LinearLayout volumeLayout5;
	LinearLayout volumeLayout6;
	LinearLayout volumeLayout7;
	LinearLayout ringerLayout;

	LinearLayout muonLayout;

	/**
	 * Set by updateNotification from VolumeMuteController and read by showNormalNotification to
	 * choose icons.
	 */
	boolean muted = false;

	private final IBinder binder = new LocalBinder();
	/**
	 * Gives clients in the same process direct access to the running service instance.
	 */
	public class LocalBinder extends Binder {
		DetectService getService() {
            return DetectService.this;
        }
    }

	private AudioManager audioManager;



	@Override
	public IBinder onBind(Intent intent) {
		// Every binding receives the same binder object, created with the service.
		return binder;
	}

	@Override
	public void onRebind(Intent intent) {
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind, not onBind, when a client binds again
		// after all clients have unbound.
		return true;
	}





	@Override
	public void onCreate() {

		super.onCreate();


	}

	@Override
	public void onDestroy() {
		// Each teardown step has its own try block, so a failure does not skip the steps after it.
		// For example, unregistering a receiver that was never registered throws.
		// stopForeground(true) also removes the notification.
		super.onDestroy();

		try {
			this.unregisterReceiver(headsetReceiver);
		} catch (Exception e) {
			e.getStackTrace();
		}

		try {
			this.unregisterReceiver(screenReceiver);
		} catch (Exception e) {
			e.getStackTrace();
		}

		try {
			windowManager.removeView(overlayView);
		} catch (Exception e) {
			e.getStackTrace();
		}

		try {
			toastTicks = 0;
		} catch (Exception e) {
			e.getStackTrace();
		}
		try {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		} catch (Exception e) {
			e.getStackTrace();
		}


		try {
			stopForeground(true);
		} catch (Exception e) {
			e.getStackTrace();
		}

	}



	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {


		// Reloaded on every start command. MODE_MULTI_PROCESS asks for values written by other
		// processes to be read again.
		prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);

		// "dousatyuu", which defaults to true, decides whether detection runs. Each registration
		// is guarded by a null check, so repeated start commands never register the same receiver
		// twice.
		if (prefs.getBoolean("dousatyuu", true)) {
			try {
				if (headsetReceiver == null) {
					headsetReceiver = new HeadsetStateReceiver();
					try {
						IntentFilter filter = new IntentFilter();
						filter.addAction(Intent.ACTION_HEADSET_PLUG);
						registerReceiver(headsetReceiver, filter);
					} catch (Exception e) {
						e.getStackTrace();
					}
				}
			} catch (Exception e) {
				e.getStackTrace();
			}
			try {
				if (screenReceiver == null) {
					// The screen receiver is given this service. One receiver instance is
					// registered under two filters, one for screen on and one for screen off.
					screenReceiver = new ScreenReceiver(this);
					IntentFilter onFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
					registerReceiver(screenReceiver, onFilter);
					IntentFilter offFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
					registerReceiver(screenReceiver, offFilter);
				}
			} catch (Exception e) {
				e.getStackTrace();
			}
			// Polling starts only if no timer exists, so a second start command does not create a
			// parallel timer.
			if (timer == null) {
				startTimer();
			}
		}
		else {
			// The receivers are set back to null, so a later enabling start command registers them
			// again.
			try {
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
			} catch (Exception e) {
				e.getStackTrace();
			}
			try {
				this.unregisterReceiver(headsetReceiver);
				headsetReceiver = null;
			} catch (Exception e) {
				e.getStackTrace();
			}
			try {
				this.unregisterReceiver(screenReceiver);
				screenReceiver = null;
			} catch (Exception e) {
				e.getStackTrace();
			}
		}

		// Runs on both branches, so every start command reaches startForeground through
		// updateNotification.
		updateNotification();

		// START_STICKY asks the system to recreate the service after it is killed. The intent
		// argument may then be null; this method never reads it.
		return START_STICKY;
	}
	@Override
	public void onActionStop() {
		// Stops polling only. The receivers stay registered, so onActionStart can resume without a
		// new start command.
		try {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
	}
	@Override
	public void onActionStart() {
		try {
			// Creates a timer only when none exists, so repeated calls cannot stack timers.
			if (timer == null) {
				startTimer();
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
	}
	public void startTimer(){
    	try {
			// new Handler() binds to the Looper of the calling thread. The posted work touches
			// views, so that thread must be the main thread, as it is when the call comes from
			// onStartCommand. The Timer thread itself only posts.
			handler = new Handler();
			timer = new Timer();
			// First run is immediate (delay 0) and then repeats every 700 ms.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								// Detection pauses while any of these three flags is set.
								// showOverlay sets the charging and plug flags when it applies a
								// profile for "charging" or "plug_on", so a change of foreground
								// app does not override that profile.
								if (!prefs.getBoolean("charging_jikkoutyuu", false) && !prefs.getBoolean("plug_jikkoutyuu", false) && !prefs.getBoolean("bluetooth_jikkoutyuu", false)) {
									currentApp = getForegroundPackage();
									// Work happens only when the foreground package changes. A new
									// package first clears the app flag left by the previous app
									// profile, and then showOverlay applies or restores settings
									// for it.
									if (!currentApp.equals(lastApp)) {
										lastApp = currentApp;
										if (prefs.getBoolean("app_betsu_jikkoutyuu", false)) {
											SharedPreferences.Editor editor = prefs.edit();
											editor.putBoolean("app_betsu_jikkoutyuu", false);
											editor.apply();
										}
										showOverlay(currentApp);
									}
								}

							} catch (Exception e) {
								e.getStackTrace();
							}
							// fade the overlay out after 8 ticks
							if (toastShowing) {
								toastTicks++;
								// showOverlay sets toastTicks to 0, and this same tick then counts
								// it to 1. The fade therefore starts seven ticks later: 7 × 700 ms
								// = 4900 ms after the overlay appears, and it lasts 600 ms. A new
								// showOverlay call restarts the count.
								if (toastTicks == 8) {
									toastShowing = false;
									try {
										toastLayout.animate().alpha(0f).setDuration(600);
									} catch (Exception e) {
										e.getStackTrace();
									}
								}
							} else {
								// Holds the counter at 0 while nothing is shown, so each new
								// overlay gets the full count.
								toastTicks = 0;
							}

						}
					});
				}
			}, 0, 700);
		} catch (Exception e) {
			e.getStackTrace();
		}
    }

	/**
	 * Reads the last 10 s of usage events and keeps the package of the last MOVE_TO_FOREGROUND
	 * event in that window, because events are read in order. Example: A comes to the foreground
	 * at −8 s and B at −3 s, so the result is B. With no such event, for instance when one app has
	 * been in front for more than 10 s, it returns lastApp, which the caller treats as no change.
	 */
	public String getForegroundPackage() {
		UsageStatsManager statsManager = (UsageStatsManager) this.getSystemService(Context.USAGE_STATS_SERVICE);
		long now = System.currentTimeMillis();
		// queryEvents returns events in the half-open window [now − 10000 ms, now).
		UsageEvents events = statsManager.queryEvents(now - 10000L, now);
		String foregroundPackageName = null;
		if (events != null) {
			while (events.hasNextEvent()) {
				try {
				// A new Event is made for each step because getNextEvent fills the object passed
				// to it.
				UsageEvents.Event event = new UsageEvents.Event();
				events.getNextEvent(event);
				if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
					foregroundPackageName = event.getPackageName();
				}
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
		}
		if (foregroundPackageName == null) {
			foregroundPackageName = lastApp;
		}
		return foregroundPackageName;
	}

	/**
	 * The path depends on "auto_jikkoutyuu" and on whether a row matched. Flag off with a match:
	 * apply the profile and set the flag. Flag off with no match: only hide the overlay. Flag on
	 * with no match: restore the captured settings and clear the flag. Flag on with a match:
	 * switch from the active profile to the new one. Every path ends with updateNotification.
	 */
	public void showOverlay(String packageName) {

		// Restarts the fade count so the new overlay gets its full display time.
		toastTicks = 0;
		try {
			windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		} catch (Exception e) {
			e.getStackTrace();
		}
		try {
			// Removes the overlay left from the previous call. Otherwise a new window would stack
			// on top of it.
			if (overlayView != null) {
				windowManager.removeView(overlayView);
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
		try {
			inflater = LayoutInflater.from(this);
		} catch (Exception e) {
			e.getStackTrace();
		}

		try {
			// From Android O on, overlay windows must use TYPE_APPLICATION_OVERLAY; older releases
			// use TYPE_SYSTEM_ALERT. The not-focusable and not-touchable flags mean the overlay
			// never takes key focus or touches from the app underneath.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				overlayParams = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
						PixelFormat.TRANSLUCENT);
			} else {
				overlayParams = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
						PixelFormat.TRANSLUCENT);
			}
			// The window sits at the bottom of the screen, centred horizontally, and is sized to
			// its content.
			overlayParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		} catch (Exception e) {
			e.getStackTrace();
		}
		try {
			// Inflated with no parent, because addView then makes the window manager its parent.
			overlayView = inflater.inflate(R.layout.message_detail, null);
		} catch (Exception e) {
			e.getStackTrace();
		}
		try {
			windowManager.addView(overlayView, overlayParams);
		} catch (Exception e) {
			e.getStackTrace();
		}

		// These lookups must come after inflation, since each call replaces overlayView. layout1
		// to layout7 are the seven stream rows in field order, layout8 is the ringer row and
		// layout9 is the mute row. Each textN shows the value before and each textN_2 the value
		// after.
		toastLayout = overlayView.findViewById(R.id.thumb_toast);

		volumeLayout1 = overlayView.findViewById(R.id.layout1);
		volumeLayout2 = overlayView.findViewById(R.id.layout2);
		volumeLayout3 = overlayView.findViewById(R.id.layout3);
		volumeLayout4 = overlayView.findViewById(R.id.layout4);
		volumeLayout5 = overlayView.findViewById(R.id.layout5);
		volumeLayout6 = overlayView.findViewById(R.id.layout6);
		volumeLayout7 = overlayView.findViewById(R.id.layout7);
		ringerLayout = overlayView.findViewById(R.id.layout8);
		muonLayout = overlayView.findViewById(R.id.layout9);

		ImageView volumeIcon1 = overlayView.findViewById(R.id.img1);
		ImageView volumeIcon2 = overlayView.findViewById(R.id.img2);
		ImageView volumeIcon3 = overlayView.findViewById(R.id.img3);
		ImageView volumeIcon4 = overlayView.findViewById(R.id.img4);
		ImageView volumeIcon5 = overlayView.findViewById(R.id.img5);
		ImageView volumeIcon6 = overlayView.findViewById(R.id.img6);
		ImageView volumeIcon7 = overlayView.findViewById(R.id.img7);
		volumeText1 = overlayView.findViewById(R.id.text1);
		volumeText2 = overlayView.findViewById(R.id.text2);
		volumeText3 = overlayView.findViewById(R.id.text3);
		volumeText4 = overlayView.findViewById(R.id.text4);
		volumeText5 = overlayView.findViewById(R.id.text5);
		volumeText6 = overlayView.findViewById(R.id.text6);
		volumeText7 = overlayView.findViewById(R.id.text7);
		ringerText = overlayView.findViewById(R.id.text8);
		muonText = overlayView.findViewById(R.id.text9);



		targetVolumeText1 = overlayView.findViewById(R.id.text1_2);
		targetVolumeText2 = overlayView.findViewById(R.id.text2_2);
		targetVolumeText3 = overlayView.findViewById(R.id.text3_2);
		targetVolumeText4 = overlayView.findViewById(R.id.text4_2);
		targetVolumeText5 = overlayView.findViewById(R.id.text5_2);
		targetVolumeText6 = overlayView.findViewById(R.id.text6_2);
		targetVolumeText7 = overlayView.findViewById(R.id.text7_2);
		targetRingerText = overlayView.findViewById(R.id.text8_2);
		// The overlay stays hidden unless some setting is actually changed below.
		toastLayout.setVisibility(View.GONE);


		// The special keys "charging", "power_disconnected", "plug_on" and "plug_off" become the
		// lookup key. While "bluetooth_jikkoutyuu" is set, the argument is always used as the key.
		// Any other argument leaves currentApp as it was.
		if (packageName.equals("charging")) {
			currentApp = "charging";
		}
		if (packageName.equals("power_disconnected")) {
			currentApp = "power_disconnected";
		}
		if (packageName.equals("plug_on")) {
			currentApp = "plug_on";
		}

		if (packageName.equals("plug_off")) {
			currentApp = "plug_off";
		}
		if (prefs.getBoolean("bluetooth_jikkoutyuu", false)) {
			currentApp = packageName;
		}

		settingsFound = false;

		settingsDbHelper = new SoundControlDbHelper(getApplicationContext());
		settingsDatabase = settingsDbHelper.getReadableDatabase();
		// Reads every row, newest _id first. The match is done in Java below, not in a WHERE
		// clause.
		Cursor c = settingsDatabase.query(
				"mytable",
				new String[]{"_id", "package_name", "volume_switch", "check1", "check2", "check3", "check4", "check5", "check6", "check7", "volume1", "volume2", "volume3", "volume4", "volume5", "volume6", "volume7", "sound_mode_switch", "sound_mode", "muon_mode_switch", "muon_mode"},
				null, null, null, null, "_id DESC"
		);
		if (c.moveToFirst()) {
			for (int index = 0; index < c.getCount(); index++) {
				// Each matching row overwrites the fields, so with duplicates the last row visited
				// wins. Example: rows with _id 7 and 4 for the same key leave the values of _id 4.
				// If nothing matches, the fields keep what the previous lookup loaded.
				if (c.getString(c.getColumnIndex("package_name")).equals(currentApp)) {
					settingsFound = true;
					volumeSwitch = c.getInt(c.getColumnIndex("volume_switch"));
					volumeCheck1 = c.getInt(c.getColumnIndex("check1"));
					volumeCheck2 = c.getInt(c.getColumnIndex("check2"));
					volumeCheck3 = c.getInt(c.getColumnIndex("check3"));
					volumeCheck4 = c.getInt(c.getColumnIndex("check4"));
					volumeCheck5 = c.getInt(c.getColumnIndex("check5"));
					volumeCheck6 = c.getInt(c.getColumnIndex("check6"));
					volumeCheck7 = c.getInt(c.getColumnIndex("check7"));
					savedVolume1 = c.getInt(c.getColumnIndex("volume1"));
					savedVolume2 = c.getInt(c.getColumnIndex("volume2"));
					savedVolume3 = c.getInt(c.getColumnIndex("volume3"));
					savedVolume4 = c.getInt(c.getColumnIndex("volume4"));
					savedVolume5 = c.getInt(c.getColumnIndex("volume5"));
					savedVolume6 = c.getInt(c.getColumnIndex("volume6"));
					savedVolume7 = c.getInt(c.getColumnIndex("volume7"));
					soundModeSwitch = c.getInt(c.getColumnIndex("sound_mode_switch"));
					soundMode = c.getInt(c.getColumnIndex("sound_mode"));
					muonModeSwitch = c.getInt(c.getColumnIndex("muon_mode_switch"));
					muonMode = c.getInt(c.getColumnIndex("muon_mode"));
				}
				c.moveToNext();
			}
		}
		c.close();
		// The cursor and database are closed here, before any setting is changed, so the steps
		// below work only from the fields.
		settingsDatabase.close();
		// Reset after the lookup so that it reflects only this call.
		volumeChanged = 0;


		// With the flag off, no profile is active, so only a matching row leads to any change.
		if (!prefs.getBoolean("auto_jikkoutyuu", false)) {

			if (settingsFound) {
				// Marks a profile as active, so the next change of key takes the restore or switch
				// path.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("auto_jikkoutyuu", true);
				editor.apply();

				try {
					audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
				} catch (Exception e) {
					e.getStackTrace();
				}
				if (volumeSwitch == 1) {
					try {
						// These readings become the levels that the restore path writes back
						// later.
						currentVolume1 = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
					} catch (Exception e) {
						e.getStackTrace();
					}
					try {
						currentVolume2 = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					} catch (Exception e) {
						e.getStackTrace();
					}
					try {
						currentVolume3 = audioManager.getStreamVolume(AudioManager.STREAM_RING);
					} catch (Exception e) {
						e.getStackTrace();
					}
					try {
						currentVolume4 = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
					} catch (Exception e) {
						e.getStackTrace();
					}
					try {
						currentVolume5 = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
					} catch (Exception e) {
						e.getStackTrace();
					}
					try {
						currentVolume6 = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
					} catch (Exception e) {
						e.getStackTrace();
					}
					try {
						currentVolume7 = audioManager.getStreamVolume(AudioManager.STREAM_DTMF);
					} catch (Exception e) {
						e.getStackTrace();
					}
					// Every stream follows the same pattern: a checked stream is written only when
					// its level differs from the target. Flags 0 means no system volume panel is
					// shown. Example: music is at 5 and the target is 10, so it is set to 10 and
					// its row shows 5 → 10. When the two are equal, the row is hidden.
					if (volumeCheck1 == 1) {
						if (currentVolume1 != savedVolume1) {
							try {
								audioManager.setStreamVolume(AudioManager.STREAM_ALARM, savedVolume1, 0);
							} catch (Exception e) {
								e.getStackTrace();
							}

							volumeLayout1.setVisibility(View.VISIBLE);
							volumeText1.setText(String.valueOf(currentVolume1));
							targetVolumeText1.setText(String.valueOf(savedVolume1));

							volumeChanged = 1;
						} else {
							volumeLayout1.setVisibility(View.GONE);
						}
					}
					if (volumeCheck2 == 1) {
						if (currentVolume2 != savedVolume2) {
							try {
								audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume2, 0);
							} catch (Exception e) {
								e.getStackTrace();
							}

							volumeLayout2.setVisibility(View.VISIBLE);
							volumeText2.setText(String.valueOf(currentVolume2));
							targetVolumeText2.setText(String.valueOf(savedVolume2));

							volumeChanged = 1;
						} else {
							volumeLayout2.setVisibility(View.GONE);
						}
					}
					if (volumeCheck3 == 1) {

						if (currentVolume3 != savedVolume3) {
							try {
								audioManager.setStreamVolume(AudioManager.STREAM_RING, savedVolume3, 0);
							} catch (Exception e) {
								e.getStackTrace();
							}

							volumeLayout3.setVisibility(View.VISIBLE);
							volumeText3.setText(String.valueOf(currentVolume3));
							targetVolumeText3.setText(String.valueOf(savedVolume3));

							volumeChanged = 1;
						} else {
							volumeLayout3.setVisibility(View.GONE);
						}
					}
					if (volumeCheck4 == 1) {

						if (currentVolume4 != savedVolume4) {
							try {
								audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, savedVolume4, 0);
							} catch (Exception e) {
								e.getStackTrace();
							}

							volumeLayout4.setVisibility(View.VISIBLE);
							volumeText4.setText(String.valueOf(currentVolume4));
							targetVolumeText4.setText(String.valueOf(savedVolume4));

							volumeChanged = 1;
						} else {
							volumeLayout4.setVisibility(View.GONE);
						}
					}
					if (volumeCheck5 == 1) {

						if (currentVolume5 != savedVolume5) {
							try {
								audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, savedVolume5, 0);
							} catch (Exception e) {
								e.getStackTrace();
							}

							volumeLayout5.setVisibility(View.VISIBLE);
							volumeText5.setText(String.valueOf(currentVolume5));
							targetVolumeText5.setText(String.valueOf(savedVolume5));

							volumeChanged = 1;
						} else {
							volumeLayout5.setVisibility(View.GONE);
						}
					}
					if (volumeCheck6 == 1) {

						if (currentVolume6 != savedVolume6) {
							try {
								audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, savedVolume6, 0);
							} catch (Exception e) {
								e.getStackTrace();
							}

							volumeLayout6.setVisibility(View.VISIBLE);
							volumeText6.setText(String.valueOf(currentVolume6));
							targetVolumeText6.setText(String.valueOf(savedVolume6));

							volumeChanged = 1;
						} else {
							volumeLayout6.setVisibility(View.GONE);
						}
					}
					if (volumeCheck7 == 1) {

						if (currentVolume7 != savedVolume7) {
							try {
								audioManager.setStreamVolume(AudioManager.STREAM_DTMF, savedVolume7, 0);
							} catch (Exception e) {
								e.getStackTrace();
							}

							volumeLayout7.setVisibility(View.VISIBLE);
							volumeText7.setText(String.valueOf(currentVolume7));
							targetVolumeText7.setText(String.valueOf(savedVolume7));

							volumeChanged = 1;
						} else {
							volumeLayout7.setVisibility(View.GONE);
						}
					}
				}


				if (soundModeSwitch == 1) {

					// app codes: 1 = normal, 2 = vibrate, 3 = silent
					try {
						// Converts the platform ringer constant to app codes. Any value other than
						// silent or vibrate is treated as 1.
						ringerMode = audioManager.getRingerMode();

						if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
							if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
								ringerMode = 2;
							} else if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
								ringerMode = 1;
							} else {
								ringerMode = 1;
							}
						} else {
							ringerMode = 3;
						}

					} catch (Exception e) {
						e.getStackTrace();
					}


					// The target mode is written whenever the switch is on, even if the ringer is
					// already in that mode. The row appears only when the modes differ.
					if (soundMode == 1) {
						try {
							audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
						} catch (Exception e) {
							e.getStackTrace();
						}
					}
					if (soundMode == 2) {
						try {
							audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
						} catch (Exception e) {
							e.getStackTrace();
						}
					}
					if (soundMode == 3) {
						try {
							audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
						} catch (Exception e) {
							e.getStackTrace();
						}
					}


					// Example: the ringer was in vibrate (2) and soundMode is 3, so the ringer is
					// set to silent and the row shows te12 → te13.
					if (ringerMode != soundMode) {
						if (ringerMode == 1) {
							ringerModeName = getString(R.string.te11);
						}
						if (ringerMode == 2) {
							ringerModeName = getString(R.string.te12);
						}
						if (ringerMode == 3) {
							ringerModeName = getString(R.string.te13);
						}

						if (soundMode == 1) {
							storedRingerModeName = getString(R.string.te11);
						}
						if (soundMode == 2) {
							storedRingerModeName = getString(R.string.te12);
						}
						if (soundMode == 3) {
							storedRingerModeName = getString(R.string.te13);
						}

						ringerLayout.setVisibility(View.VISIBLE);
						ringerText.setText(ringerModeName);
						targetRingerText.setText(storedRingerModeName);

						volumeChanged = 1;
					} else {
						ringerLayout.setVisibility(View.GONE);
					}
				}

				if (muonModeSwitch == 1) {

					// muonMode 1 mutes and 2 unmutes through VolumeMuteController. The
					// notification is rebuilt at once so its mute icon matches. Both values show
					// the mute row, so volumeChanged is set whenever the mute step runs.
					if (muonMode == 1) {
						try {
							VolumeMuteController.mute(getApplicationContext(), "detect_service");
							updateNotification();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
					if (muonMode == 2) {
						try {
							VolumeMuteController.unmute(getApplicationContext(), "detect_service");
							updateNotification();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}

					if (muonMode == 1) {

						muonLayout.setVisibility(View.VISIBLE);
						muonText.setText(getString(R.string.te17));
						volumeChanged = 1;
					}
					if (muonMode == 2) {

						muonLayout.setVisibility(View.VISIBLE);
						muonText.setText(getString(R.string.te18));
						volumeChanged = 1;
					}

				} else {
					muonLayout.setVisibility(View.GONE);
				}


				if (volumeChanged == 1) {
					// Records which kind of profile is active. The charging and plug_on flags
					// pause polling and choose the notification badge. Any other key, unless the
					// Bluetooth flag is set, marks an app profile, and the timer clears that mark
					// on the next change of app.
					if (currentApp.equals("charging")) {
						SharedPreferences.Editor editor2 = prefs.edit();
						editor2.putBoolean("charging_jikkoutyuu", true);
						editor2.apply();
					}
					if (currentApp.equals("plug_on")) {
						SharedPreferences.Editor editor2 = prefs.edit();
						editor2.putBoolean("plug_jikkoutyuu", true);
						editor2.apply();
					}
					if (!currentApp.equals("charging") && !currentApp.equals("plug_on") && !prefs.getBoolean("bluetooth_jikkoutyuu", false)){
						SharedPreferences.Editor editor2 = prefs.edit();
						editor2.putBoolean("app_betsu_jikkoutyuu", true);
						editor2.apply();
					}
					// "message", which defaults to true, decides whether the overlay shows. It
					// fades in over 300 ms, and toastShowing starts the fade-out count in the
					// timer.
					if (prefs.getBoolean("message", true)) {
						toastLayout.setVisibility(View.VISIBLE);
						toastLayout.setAlpha(0f);
						toastLayout.animate().alpha(1f).setDuration(300);
						toastShowing = true;
					} else {
						toastLayout.setVisibility(View.GONE);
					}
				} else {
					// When nothing visible changed, the Bluetooth flag is cleared, so that lookup
					// does not keep controlling the lookup key.
					if (prefs.getBoolean("bluetooth_jikkoutyuu", false)){
						SharedPreferences.Editor editor2 = prefs.edit();
						editor2.putBoolean("bluetooth_jikkoutyuu", false);
						editor2.apply();
					}
					toastLayout.setVisibility(View.GONE);
				}
			}


		}

		else {

			// Flag on: a profile is active. The Bluetooth flag is cleared first on both of the
			// paths below.
			if (prefs.getBoolean("bluetooth_jikkoutyuu", false)){
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("bluetooth_jikkoutyuu", false);
				editor.apply();
			}
			audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

			// No row matched the new key, so the active profile is reverted. The switch and target
			// fields still hold that profile's values, because nothing was loaded.
			if (!settingsFound) {

				SharedPreferences.Editor editor = prefs.edit();
				// Clearing the flag lets the next matching key apply a profile from scratch.
				editor.putBoolean("auto_jikkoutyuu", false);
				editor.apply();


				// Writes back the levels captured before the profile was applied. Each row shows
				// target → restored value. Example: the target was 10 and the captured level 5, so
				// music is set to 5 and the row shows 10 → 5. The test compares the captured level
				// with the target, not with the live level.
				if (volumeSwitch == 1) { // 変更する
					if (volumeCheck1 == 1) {
						if (currentVolume1 != savedVolume1) {

							try {
								audioManager.setStreamVolume(AudioManager.STREAM_ALARM, currentVolume1, 0);
							} catch (Exception e) {
								e.getStackTrace();
							}


							volumeLayout1.setVisibility(View.VISIBLE);
							volumeText1.setText(String.valueOf(savedVolume1));
							targetVolumeText1.setText(String.valueOf(currentVolume1));
							volumeChanged = 1;
						} else {
							volumeLayout1.setVisibility(View.GONE);
						}
					}
					if (volumeCheck2 == 1) {
						if (currentVolume2 != savedVolume2) {
							try {
								audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume2, 0);
							} catch (Exception e) {
								e.getStackTrace();
							}
							volumeLayout2.setVisibility(View.VISIBLE);
							volumeText2.setText(String.valueOf(savedVolume2));
							targetVolumeText2.setText(String.valueOf(currentVolume2));
							volumeChanged = 1;
						} else {
							volumeLayout2.setVisibility(View.GONE);
						}
					}
					if (volumeCheck3 == 1) {
						if (currentVolume3 != savedVolume3) {
							try {
								audioManager.setStreamVolume(AudioManager.STREAM_RING, currentVolume3, 0);
							} catch (Exception e) {
								e.getStackTrace();
							}
							volumeLayout3.setVisibility(View.VISIBLE);
							volumeText3.setText(String.valueOf(savedVolume3));
							targetVolumeText3.setText(String.valueOf(currentVolume3));
							volumeChanged = 1;
						} else {
							volumeLayout3.setVisibility(View.GONE);
						}
					}
					if (volumeCheck4 == 1) {
						if (currentVolume4 != savedVolume4) {
							try {
								audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, currentVolume4, 0);
							} catch (Exception e) {
								e.getStackTrace();
							}
							volumeLayout4.setVisibility(View.VISIBLE);
							volumeText4.setText(String.valueOf(savedVolume4));
							targetVolumeText4.setText(String.valueOf(currentVolume4));
							volumeChanged = 1;
						} else {
							volumeLayout4.setVisibility(View.GONE);
						}
					}
					if (volumeCheck5 == 1) {
						if (currentVolume5 != savedVolume5) {
							try {
								audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, currentVolume5, 0);
							} catch (Exception e) {
								e.getStackTrace();
							}

							volumeLayout5.setVisibility(View.VISIBLE);
							volumeText5.setText(String.valueOf(savedVolume5));
							targetVolumeText5.setText(String.valueOf(currentVolume5));
							volumeChanged = 1;
						} else {
							volumeLayout5.setVisibility(View.GONE);
						}
					}
					if (volumeCheck6 == 1) {
						if (currentVolume6 != savedVolume6) {
							try {
								audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, currentVolume6, 0);
							} catch (Exception e) {
								e.getStackTrace();
							}

							volumeLayout6.setVisibility(View.VISIBLE);
							volumeText6.setText(String.valueOf(savedVolume6));
							targetVolumeText6.setText(String.valueOf(currentVolume6));
							volumeChanged = 1;
						} else {
							volumeLayout6.setVisibility(View.GONE);
						}
					}
					if (volumeCheck7 == 1) {

						if (currentVolume7 != savedVolume7) {
							try {
								audioManager.setStreamVolume(AudioManager.STREAM_DTMF, currentVolume7, 0);
							} catch (Exception e) {
								e.getStackTrace();
							}

							volumeLayout7.setVisibility(View.VISIBLE);
							volumeText7.setText(String.valueOf(savedVolume7));
							targetVolumeText7.setText(String.valueOf(currentVolume7));
							volumeChanged = 1;
						} else {
							volumeLayout7.setVisibility(View.GONE);
						}
					}
				}


				if (soundModeSwitch == 1) { // 変更する
					try {

						// ringerMode is the code read before the profile changed the ringer, so
						// this writes that mode back. The three checks are exclusive, so at most
						// one runs.
						if (ringerMode == 1) {

							try {
								audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
							} catch (Exception e) {
								e.getStackTrace();
							}

						}
					} catch (Exception e) {
						e.getStackTrace();
					}

					try {

						if (ringerMode == 2) {

							try {
								audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
							} catch (Exception e) {
								e.getStackTrace();
							}

						}
					} catch (Exception e) {
						e.getStackTrace();
					}

					try {

						if (ringerMode == 3) {

							try {
								audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
							} catch (Exception e) {
								e.getStackTrace();
							}

						}
					} catch (Exception e) {
						e.getStackTrace();
					}


					// The row shows the profile's mode → the restored mode, the reverse of the
					// apply path.
					if (ringerMode != soundMode) {
						if (ringerMode == 1) {
							ringerModeName = getString(R.string.te11);
						}
						if (ringerMode == 2) {
							ringerModeName = getString(R.string.te12);
						}
						if (ringerMode == 3) {
							ringerModeName = getString(R.string.te13);
						}

						if (soundMode == 1) {
							storedRingerModeName = getString(R.string.te11);
						}
						if (soundMode == 2) {
							storedRingerModeName = getString(R.string.te12);
						}
						if (soundMode == 3) {
							storedRingerModeName = getString(R.string.te13);
						}

						ringerLayout.setVisibility(View.VISIBLE);
						ringerText.setText(storedRingerModeName);
						targetRingerText.setText(ringerModeName);
						volumeChanged = 1;
					} else {
						ringerLayout.setVisibility(View.GONE);
					}
				}

				if (muonModeSwitch == 1) {

					// Only a profile that muted is undone here. A profile that unmuted leaves the
					// mute state as it is.
					if (muonMode == 1) {
						try {
							VolumeMuteController.unmute(getApplicationContext(), "detect_service");
							updateNotification();
						} catch (RemoteException e) {
							e.printStackTrace();
						}

						muonLayout.setVisibility(View.VISIBLE);
						muonText.setText(getString(R.string.te18));
						volumeChanged = 1;
					}


				} else {
					muonLayout.setVisibility(View.GONE);
				}


				if (volumeChanged == 1) {
					if (prefs.getBoolean("message", true)) {
						toastLayout.setVisibility(View.VISIBLE);
						toastLayout.setAlpha(0f);
						toastLayout.animate().alpha(1f).setDuration(300);
						toastShowing = true;
					} else {
						toastLayout.setVisibility(View.GONE);
					}
				} else {
					toastLayout.setVisibility(View.GONE);
				}


				// Returns the switches and muonMode to their starting values. volumeCheckN,
				// savedVolumeN and soundMode keep the old profile's values until the next matching
				// row overwrites them.
				volumeSwitch = 0;
				soundModeSwitch = 0;
				muonModeSwitch = 0;
				muonMode = 2;


			} else {

				// A row matched while a profile is active, so this switches from one profile to
				// another and the flag stays set.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("auto_jikkoutyuu", true);
				editor.apply();


				if (volumeSwitch == 1) { // 変更・追加

					// Reads the live levels into currentVolumeN again, replacing the levels
					// captured before the first profile. A later restore therefore returns to the
					// levels in effect at this switch.
					try {
						currentVolume1 = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
					} catch (Exception e) {
						e.getStackTrace();
					}
					try {
						currentVolume2 = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					} catch (Exception e) {
						e.getStackTrace();
					}
					try {
						currentVolume3 = audioManager.getStreamVolume(AudioManager.STREAM_RING);
					} catch (Exception e) {
						e.getStackTrace();
					}
					try {
						currentVolume4 = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
					} catch (Exception e) {
						e.getStackTrace();
					}
					try {
						currentVolume5 = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
					} catch (Exception e) {
						e.getStackTrace();
					}
					try {
						currentVolume6 = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
					} catch (Exception e) {
						e.getStackTrace();
					}
					try {
						currentVolume7 = audioManager.getStreamVolume(AudioManager.STREAM_DTMF);
					} catch (Exception e) {
						e.getStackTrace();
					}

					if (volumeCheck1 == 1) {
						if (currentVolume1 != savedVolume1) {
							try {
								audioManager.setStreamVolume(AudioManager.STREAM_ALARM, savedVolume1, 0);
							} catch (Exception e) {
								e.getStackTrace();
							}

							volumeLayout1.setVisibility(View.VISIBLE);
							volumeText1.setText(String.valueOf(currentVolume1));
							targetVolumeText1.setText(String.valueOf(savedVolume1));
							volumeChanged = 1;
						} else {
							volumeLayout1.setVisibility(View.GONE);
						}
					}
					if (volumeCheck2 == 1) {
						if (currentVolume2 != savedVolume2) {
							try {
								audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume2, 0);
							} catch (Exception e) {
								e.getStackTrace();
							}
							volumeLayout2.setVisibility(View.VISIBLE);
							volumeText2.setText(String.valueOf(currentVolume2));
							targetVolumeText2.setText(String.valueOf(savedVolume2));
							volumeChanged = 1;
						} else {
							volumeLayout2.setVisibility(View.GONE);
						}
					}
					if (volumeCheck3 == 1) {
						if (currentVolume3 != savedVolume3) {
							try {
								audioManager.setStreamVolume(AudioManager.STREAM_RING, savedVolume3, 0);
							} catch (Exception e) {
								e.getStackTrace();
							}
							volumeLayout3.setVisibility(View.VISIBLE);
							volumeText3.setText(String.valueOf(currentVolume3));
							targetVolumeText3.setText(String.valueOf(savedVolume3));
							volumeChanged = 1;
						} else {
							volumeLayout3.setVisibility(View.GONE);
						}
					}
					if (volumeCheck4 == 1) {
						if (currentVolume4 != savedVolume4) {
							try {
								audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, savedVolume4, 0);
							} catch (Exception e) {
								e.getStackTrace();
							}
							volumeLayout4.setVisibility(View.VISIBLE);
							volumeText4.setText(String.valueOf(currentVolume4));
							targetVolumeText4.setText(String.valueOf(savedVolume4));
							volumeChanged = 1;
						} else {
							volumeLayout4.setVisibility(View.GONE);
						}
					}
					if (volumeCheck5 == 1) {
						if (currentVolume5 != savedVolume5) {
							try {
								audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, savedVolume5, 0);
							} catch (Exception e) {
								e.getStackTrace();
							}

							volumeLayout5.setVisibility(View.VISIBLE);
							volumeText5.setText(String.valueOf(currentVolume5));
							targetVolumeText5.setText(String.valueOf(savedVolume5));
							volumeChanged = 1;
						} else {
							volumeLayout5.setVisibility(View.GONE);
						}
					}
					if (volumeCheck6 == 1) {
						if (currentVolume6 != savedVolume6) {
							try {
								audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, savedVolume6, 0);
							} catch (Exception e) {
								e.getStackTrace();
							}

							volumeLayout6.setVisibility(View.VISIBLE);
							volumeText6.setText(String.valueOf(currentVolume6));
							targetVolumeText6.setText(String.valueOf(savedVolume6));
							volumeChanged = 1;
						} else {
							volumeLayout6.setVisibility(View.GONE);
						}
					}
					if (volumeCheck7 == 1) {

						if (currentVolume7 != savedVolume7) {
							try {
								audioManager.setStreamVolume(AudioManager.STREAM_DTMF, savedVolume7, 0);
							} catch (Exception e) {
								e.getStackTrace();
							}

							volumeLayout7.setVisibility(View.VISIBLE);
							volumeText7.setText(String.valueOf(currentVolume7));
							targetVolumeText7.setText(String.valueOf(savedVolume7));
							volumeChanged = 1;
						} else {
							volumeLayout7.setVisibility(View.GONE);
						}
					}
				}


				if (volumeSwitch == 0) { // 変更なし・追加


					// The new profile does not set volumes, so the live levels are read into
					// previousVolumeN and the captured currentVolumeN are written back wherever
					// they differ. Example: the captured level is 5 and the earlier profile set
					// 10, so the stream is set to 5 and the row shows 10 → 5.
					try {
						previousVolume1 = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
					} catch (Exception e) {
						e.getStackTrace();
					}
					try {
						previousVolume2 = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					} catch (Exception e) {
						e.getStackTrace();
					}
					try {
						previousVolume3 = audioManager.getStreamVolume(AudioManager.STREAM_RING);
					} catch (Exception e) {
						e.getStackTrace();
					}
					try {
						previousVolume4 = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
					} catch (Exception e) {
						e.getStackTrace();
					}
					try {
						previousVolume5 = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
					} catch (Exception e) {
						e.getStackTrace();
					}
					try {
						previousVolume6 = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
					} catch (Exception e) {
						e.getStackTrace();
					}
					try {
						previousVolume7 = audioManager.getStreamVolume(AudioManager.STREAM_DTMF);
					} catch (Exception e) {
						e.getStackTrace();
					}


					if (volumeCheck1 == 1) {
						if (currentVolume1 != previousVolume1) {
							try {
								audioManager.setStreamVolume(AudioManager.STREAM_ALARM, currentVolume1, 0);
							} catch (Exception e) {
								e.getStackTrace();
							}

							volumeLayout1.setVisibility(View.VISIBLE);
							volumeText1.setText(String.valueOf(previousVolume1));
							targetVolumeText1.setText(String.valueOf(currentVolume1));
							volumeChanged = 1;
						} else {
							volumeLayout1.setVisibility(View.GONE);
						}
					}
					if (volumeCheck2 == 1) {
						if (currentVolume2 != previousVolume2) {
							try {
								audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume2, 0);
							} catch (Exception e) {
								e.getStackTrace();
							}
							volumeLayout2.setVisibility(View.VISIBLE);
							volumeText2.setText(String.valueOf(previousVolume2));
							targetVolumeText2.setText(String.valueOf(currentVolume2));
							volumeChanged = 1;
						} else {
							volumeLayout2.setVisibility(View.GONE);
						}
					}
					if (volumeCheck3 == 1) {
						if (currentVolume3 != previousVolume3) {
							try {
								audioManager.setStreamVolume(AudioManager.STREAM_RING, currentVolume3, 0);
							} catch (Exception e) {
								e.getStackTrace();
							}
							volumeLayout3.setVisibility(View.VISIBLE);
							volumeText3.setText(String.valueOf(previousVolume3));
							targetVolumeText3.setText(String.valueOf(currentVolume3));
							volumeChanged = 1;
						} else {
							volumeLayout3.setVisibility(View.GONE);
						}
					}
					if (volumeCheck4 == 1) {
						if (currentVolume4 != previousVolume4) {
							try {
								audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, currentVolume4, 0);
							} catch (Exception e) {
								e.getStackTrace();
							}
							volumeLayout4.setVisibility(View.VISIBLE);
							volumeText4.setText(String.valueOf(previousVolume4));
							targetVolumeText4.setText(String.valueOf(currentVolume4));
							volumeChanged = 1;
						} else {
							volumeLayout4.setVisibility(View.GONE);
						}
					}
					if (volumeCheck5 == 1) {
						if (currentVolume5 != previousVolume5) {
							try {
								audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, currentVolume5, 0);
							} catch (Exception e) {
								e.getStackTrace();
							}

							volumeLayout5.setVisibility(View.VISIBLE);
							volumeText5.setText(String.valueOf(previousVolume5));
							targetVolumeText5.setText(String.valueOf(currentVolume5));
							volumeChanged = 1;
						} else {
							volumeLayout5.setVisibility(View.GONE);
						}
					}
					if (volumeCheck6 == 1) {
						if (currentVolume6 != previousVolume6) {
							try {
								audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, currentVolume6, 0);
							} catch (Exception e) {
								e.getStackTrace();
							}

							volumeLayout6.setVisibility(View.VISIBLE);
							volumeText6.setText(String.valueOf(previousVolume6));
							targetVolumeText6.setText(String.valueOf(currentVolume6));
							volumeChanged = 1;
						} else {
							volumeLayout6.setVisibility(View.GONE);
						}
					}
					if (volumeCheck7 == 1) {
						if (currentVolume7 != previousVolume7) {
							try {
								audioManager.setStreamVolume(AudioManager.STREAM_DTMF, currentVolume7, 0);
							} catch (Exception e) {
								e.getStackTrace();
							}

							volumeLayout7.setVisibility(View.VISIBLE);
							volumeText7.setText(String.valueOf(previousVolume7));
							targetVolumeText7.setText(String.valueOf(currentVolume7));
							volumeChanged = 1;
						} else {
							volumeLayout7.setVisibility(View.GONE);
						}
					}
				}


				if (soundModeSwitch == 1) { // 変更する
					// app codes: 1 = normal, 2 = vibrate, 3 = silent
					try {
						// ringerMode is read from the device again here, so a later restore
						// returns to the mode in effect at this switch.
						ringerMode = audioManager.getRingerMode();
						if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
							if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
								ringerMode = 2;
							} else if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
								ringerMode = 1;
							} else {
								ringerMode = 1;
							}
						} else {
							ringerMode = 3;
						}
					} catch (Exception e) {
						e.getStackTrace();
					}

					if (soundMode == 1) {
						try {
							audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
						} catch (Exception e) {
							e.getStackTrace();
						}
					}
					if (soundMode == 2) {
						try {
							audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
						} catch (Exception e) {
							e.getStackTrace();
						}
					}
					if (soundMode == 3) {
						try {
							audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
						} catch (Exception e) {
							e.getStackTrace();
						}
					}

					if (ringerMode != soundMode) {
						if (ringerMode == 1) {
							ringerModeName = getString(R.string.te11);
						}
						if (ringerMode == 2) {
							ringerModeName = getString(R.string.te12);
						}
						if (ringerMode == 3) {
							ringerModeName = getString(R.string.te13);
						}

						if (soundMode == 1) {
							storedRingerModeName = getString(R.string.te11);
						}
						if (soundMode == 2) {
							storedRingerModeName = getString(R.string.te12);
						}
						if (soundMode == 3) {
							storedRingerModeName = getString(R.string.te13);
						}

						ringerLayout.setVisibility(View.VISIBLE);
						ringerText.setText(ringerModeName);
						targetRingerText.setText(storedRingerModeName);
						volumeChanged = 1;
					} else {
						ringerLayout.setVisibility(View.GONE);
					}


				}

				if (soundModeSwitch == 0) { // 変更なし・追加
					try {
						// The new profile does not set the ringer, so the live mode is read into
						// lastRingerMode and ringerMode, captured earlier, is written back. The
						// row shows lastRingerMode → ringerMode.
						lastRingerMode = audioManager.getRingerMode();
						if (lastRingerMode != AudioManager.RINGER_MODE_SILENT) {
							if (lastRingerMode == AudioManager.RINGER_MODE_VIBRATE) {
								lastRingerMode = 2;
							} else if (lastRingerMode == AudioManager.RINGER_MODE_NORMAL) {
								lastRingerMode = 1;
							} else {
								lastRingerMode = 1;
							}
						} else {
							lastRingerMode = 3;
						}
					} catch (Exception e) {
						e.getStackTrace();
					}
					try {

						if (ringerMode == 1) {

							audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

						}
					} catch (Exception e) {
						e.getStackTrace();
					}

					try {

						if (ringerMode == 2) {

							audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

						}
					} catch (Exception e) {
						e.getStackTrace();
					}

					try {

						if (ringerMode == 3) {

							audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);

						}
					} catch (Exception e) {
						e.getStackTrace();
					}


					if (ringerMode != lastRingerMode) {
						if (lastRingerMode == 1) {
							ringerModeName = getString(R.string.te11);
						}
						if (lastRingerMode == 2) {
							ringerModeName = getString(R.string.te12);
						}
						if (lastRingerMode == 3) {
							ringerModeName = getString(R.string.te13);
						}

						if (ringerMode == 1) {
							storedRingerModeName = getString(R.string.te11);
						}
						if (ringerMode == 2) {
							storedRingerModeName = getString(R.string.te12);
						}
						if (ringerMode == 3) {
							storedRingerModeName = getString(R.string.te13);
						}

						ringerLayout.setVisibility(View.VISIBLE);
						ringerText.setText(ringerModeName);
						targetRingerText.setText(storedRingerModeName);
						volumeChanged = 1;
					} else {
						ringerLayout.setVisibility(View.GONE);
					}
				}


				if (muonModeSwitch == 1) {

					// Same mute step as on the apply path. Either value shows the mute row and
					// sets volumeChanged.
					if (muonMode == 1) {
						try {
							VolumeMuteController.mute(getApplicationContext(), "detect_service");
							updateNotification();
						} catch (RemoteException e) {
							e.printStackTrace();
						}

						muonLayout.setVisibility(View.VISIBLE);
						muonText.setText(getString(R.string.te17));
						volumeChanged = 1;
					}
					if (muonMode == 2) {
						try {
							VolumeMuteController.unmute(getApplicationContext(), "detect_service");
							updateNotification();
						} catch (RemoteException e) {
							e.printStackTrace();
						}

						muonLayout.setVisibility(View.VISIBLE);
						muonText.setText(getString(R.string.te18));
						volumeChanged = 1;
					}

				}
				// A profile without the mute step always unmutes and always shows the mute row. So
				// whenever the new row has muonModeSwitch 0, volumeChanged is 1 and the overlay
				// appears if "message" is on.
				if (muonModeSwitch == 0) {
					try {
						VolumeMuteController.unmute(getApplicationContext(), "detect_service");
						updateNotification();
					} catch (RemoteException e) {
						e.printStackTrace();
					}

					muonLayout.setVisibility(View.VISIBLE);
					muonText.setText(getString(R.string.te18));
					volumeChanged = 1;
				}

				// Unlike the apply path, this path leaves the charging, plug and app flags as they
				// were.
				if (volumeChanged == 1) {
					if (prefs.getBoolean("message", true)) {
						toastLayout.setVisibility(View.VISIBLE);
						toastLayout.setAlpha(0f);
						toastLayout.animate().alpha(1f).setDuration(300);
						toastShowing = true;
					} else {
						toastLayout.setVisibility(View.GONE);
					}
				} else {
					toastLayout.setVisibility(View.GONE);
				}

			}
		}

		// The final rebuild picks up any flag or mute change made above.
		updateNotification();
	}


	public void updateNotification() {
		// "notifi_pattern" defaults to 1. Pattern 3 always uses the minimal notification, pattern
		// 2 uses it only while not muted, and any other value uses the full one. Example: pattern
		// 2 while muted gives the full notification.
		muted = VolumeMuteController.isMuted(getApplicationContext());
		if (prefs.getInt("notifi_pattern", 1) == 3 || (prefs.getInt("notifi_pattern", 1) == 2 && !muted)) {
			showMinimalNotification();
		} else {
			showNormalNotification();
		}
	}


	public void showNormalNotification() {


		notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);


		// ***** ***** OREO ***** *****
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			// Built again on every rebuild. Creating a channel whose id already exists does not
			// change its importance, so IMPORTANCE_LOW only takes effect the first time. Vibration
			// is off, so the pattern set here has no effect.
			NotificationChannel mChannel = new NotificationChannel(channelId, "Volume Control", NotificationManager.IMPORTANCE_LOW);

			mChannel.setDescription("Volume Control");
			mChannel.enableLights(false);
			mChannel.setLightColor(Color.RED);
			mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
			mChannel.enableVibration(false);
			mChannel.setShowBadge(false);

			notificationManager.createNotificationChannel(mChannel);

		}


		// ***** ***** TSUJO ***** *****

		notificationBuilder = new NotificationCompat.Builder(this, channelId);


		// "notifi_priority" 1 to 5 maps to MIN through MAX, and defaults to 5. Other values keep
		// the builder's default. Priority matters only before Android O; from O on, channel
		// importance decides.
		if (prefs.getInt("notifi_priority", 5) == 1) {
			notificationBuilder.setPriority(Notification.PRIORITY_MIN);
		} else if (prefs.getInt("notifi_priority", 5) == 2) {
			notificationBuilder.setPriority(Notification.PRIORITY_LOW);
		} else if (prefs.getInt("notifi_priority", 5) == 3) {
			notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
		} else if (prefs.getInt("notifi_priority", 5) == 4) {
			notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
		} else if (prefs.getInt("notifi_priority", 5) == 5) {
			notificationBuilder.setPriority(Notification.PRIORITY_MAX);
		}

		// ***** ***** BIKO ***** *****

		notificationBuilder.setWhen(0L);
		notificationBuilder.setContentTitle(getString(R.string.app_name));
		// Ongoing, so the user cannot swipe the notification away while the service runs in the
		// foreground.
		notificationBuilder.setOngoing(true);
		notificationBuilder.setShowWhen(false);
		notificationBuilder.setTicker("Volume Control");


		Intent intent = new Intent(getApplicationContext(), NotifiClickActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Each of the four areas of the custom view opens its own activity, and each has a
		// distinct request code. FLAG_CANCEL_CURRENT replaces the PendingIntent made by the
		// previous rebuild with a new one.
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 22222, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		Intent intent2 = new Intent(getApplicationContext(), NotifiClickActivity2.class);
		intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent pendingIntent2 = PendingIntent.getActivity(getApplicationContext(), 33333, intent2, PendingIntent.FLAG_CANCEL_CURRENT);

		Intent intent3 = new Intent(getApplicationContext(), NotifiClickActivity3.class);
		intent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent pendingIntent3 = PendingIntent.getActivity(getApplicationContext(), 44444, intent3, PendingIntent.FLAG_CANCEL_CURRENT);


		Intent intent4 = new Intent(getApplicationContext(), MainActivity.class);
		PendingIntent pendingIntent4 = PendingIntent.getActivity(getApplicationContext(), 55555, intent4, PendingIntent.FLAG_CANCEL_CURRENT);

		notificationViews = new RemoteViews(getPackageName(), R.layout.notification_layout2);

		// The mute state picks the button image, whether text0 is shown and the small icon.
		if (!muted) {
			notificationViews.setImageViewResource(R.id.img_view3, R.drawable.mute_v);
			notificationViews.setViewVisibility(R.id.text0, View.GONE);
			notificationBuilder.setSmallIcon(R.drawable.detect_notifi_icon);
		} else {
			notificationViews.setImageViewResource(R.id.img_view3, R.drawable.mute_off_v);
			notificationViews.setViewVisibility(R.id.text0, View.VISIBLE);
			notificationBuilder.setSmallIcon(R.drawable.detect_muted_notifi_icon);
		}



		notificationViews.setOnClickPendingIntent(R.id.view1, pendingIntent);
		notificationViews.setOnClickPendingIntent(R.id.view2, pendingIntent2);
		notificationViews.setOnClickPendingIntent(R.id.view3, pendingIntent3);
		notificationViews.setOnClickPendingIntent(R.id.view4, pendingIntent4);



		// The badge shows the first flag that is set, in the order app, charging, plug, Bluetooth.
		// If none is set, the badge is hidden.
		if (prefs.getBoolean("app_betsu_jikkoutyuu", false)) {
			notificationViews.setImageViewResource(R.id.img_0, R.drawable.apps_v2);
			notificationViews.setViewVisibility(R.id.img_0, View.VISIBLE);
		} else if (prefs.getBoolean("charging_jikkoutyuu", false)) {
			notificationViews.setImageViewResource(R.id.img_0, R.drawable.charging_v2);
			notificationViews.setViewVisibility(R.id.img_0, View.VISIBLE);
		} else if (prefs.getBoolean("plug_jikkoutyuu", false)) {
			notificationViews.setImageViewResource(R.id.img_0, R.drawable.headphone_v2);
			notificationViews.setViewVisibility(R.id.img_0, View.VISIBLE);
		} else if (prefs.getBoolean("bluetooth_jikkoutyuu", false)) {
			notificationViews.setImageViewResource(R.id.img_0, R.drawable.bluetooth_v2);
			notificationViews.setViewVisibility(R.id.img_0, View.VISIBLE);
		} else {
			notificationViews.setViewVisibility(R.id.img_0, View.GONE);
		}

		notificationBuilder.setCustomContentView(notificationViews);



		final int NOTIFICATION_ID = 111;

		Notification notification = notificationBuilder.build();

		// Always uses id 111, so repeated calls replace the same foreground notification instead
		// of adding new ones.
		startForeground(NOTIFICATION_ID, notification);



	}



	/**
	 * Minimal variant with an IMPORTANCE_MIN channel and a fixed small icon. The title, text and
	 * tap action are set only on Android O and later.
	 */
	public void showMinimalNotification() {

		minimalNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		// ***** ***** OREO ***** *****
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			// The channel name and description come from string resources, unlike the full
			// notification's fixed "Volume Control".
			NotificationChannel mChannel = new NotificationChannel(minimalChannelId, getString(R.string.ff2), NotificationManager.IMPORTANCE_MIN);

			mChannel.setDescription(getString(R.string.ff3));
			mChannel.enableLights(false);
			mChannel.setLightColor(Color.RED);
			mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
			mChannel.enableVibration(false);
			mChannel.setShowBadge(false);

			minimalNotificationManager.createNotificationChannel(mChannel);
		}


		// ***** ***** TSUJO ***** *****

		try {
			minimalNotificationBuilder = null;
			minimalIntent = null;
		} catch (Exception e) {
			e.getStackTrace();
		}

		// Built new on each call, so no setting carries over from an earlier build.
		minimalNotificationBuilder = new NotificationCompat.Builder(this, minimalChannelId);

		// 表示時間
		minimalNotificationBuilder.setWhen(0L);


		// 小さいアイコン
		minimalNotificationBuilder.setSmallIcon(R.drawable.detect_notifi_icon);


		// ***** ***** JUYO ***** *****


		minimalNotificationBuilder.setPriority(Notification.PRIORITY_MIN);


		// ***** ***** OREO ***** *****

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			minimalNotificationBuilder.setContentTitle(getString(R.string.ff4));
			minimalNotificationBuilder.setContentText(getString(R.string.ff5)); // 説明

			minimalIntent = new Intent(getApplicationContext(), NotifiSettingActivity100.class);
			// Request code 0 with flags 0, so an existing matching PendingIntent is reused rather
			// than replaced.
			PendingIntent minimalPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, minimalIntent, 0);

			minimalNotificationBuilder.setContentIntent(minimalPendingIntent);

		}


		final int MINIMAL_NOTIFICATION_ID = 999;

		Notification minimalNotification = minimalNotificationBuilder.build();

		// Uses id 999, not the full notification's 111, so the two variants are posted under
		// different ids.
		startForeground(MINIMAL_NOTIFICATION_ID, minimalNotification);


	}

}
