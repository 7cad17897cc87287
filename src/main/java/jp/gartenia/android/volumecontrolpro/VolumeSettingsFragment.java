/*
 * Lets a user pick per-key audio settings and saves every change to the SQLite table "mytable" at
 * once, one row per package_name. The fragment shows three tappable rows: one starts
 * AppListActivity, and the other two open VolumeSettingsDialog for the fixed keys "charging" and
 * "plug_on". The dialog loads the row for its key. If there is none, it inserts one seeded from
 * the device's current stream volumes and ringer mode. It then binds seven stream sliders with
 * checkboxes, three on/off switches and two radio groups to that row. Each handler writes its own
 * column back through an update keyed by the static targetPackage. Each on/off switch also records
 * in SharedPreferences "app", under the same key, whether any switch is on. The row has to exist
 * before any handler runs, because the updates only change rows that already exist.
 */
package jp.gartenia.android.volumecontrolpro;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Hosts the three setting rows and an expandable description; its static fields are also read and
 * written by every VolumeSettingsDialog.
 */
public class VolumeSettingsFragment extends Fragment {

	/**
	 * Opened and closed around each single read or write; every handler assigns it before use, so
	 * no handle is kept open between calls.
	 */
	static SQLiteDatabase database;
	/**
	 * Key of the row being edited, set in onCreateDialog. Handlers read it when they run, not when
	 * they are created, so after another dialog is created they all write to the newer key.
	 */
	static String targetPackage = "test";
	/**
	 * Set true when the load loop meets a row for targetPackage; if it stays false, a fresh row is
	 * inserted.
	 */
	static boolean found;

	/**
	 * Replaced by a new helper every time a dialog is created.
	 */
	static SoundControlDbHelper dbHelper;

	/**
	 * The Dialog built by the most recent onCreateDialog call.
	 */
	static Dialog dialog;

	RelativeLayout appListLayout, chargingLayout, plugOnLayout;
	ImageView expandButton;
	TextView descriptionText;
	/**
	 * Starts false, so the first tap on the expand icon shows the description and switches to the
	 * up icon.
	 */
	boolean expanded = false;

	/**
	 * Public no-argument constructor, kept so the framework can recreate the fragment.
	 */
	public VolumeSettingsFragment() {
	}

	/**
	 * Factory with no arguments; the fragment needs no state from its caller.
	 */
	public static VolumeSettingsFragment newInstance() {
		return new VolumeSettingsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// attachToRoot is false because the returned view is added to the container by the
		// fragment machinery.
		View rootView = inflater.inflate(
				R.layout.fragment_second,
				container, false);

		appListLayout = rootView.findViewById(R.id.layout0);
		chargingLayout = rootView.findViewById(R.id.layout1);
		plugOnLayout = rootView.findViewById(R.id.layout2);
		expandButton = rootView.findViewById(R.id.expand);
		descriptionText = rootView.findViewById(R.id.setsumei);

		// Flips expanded and keeps the icon and the description visibility in step with it: up
		// icon while shown, down icon while gone.
		expandButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (expanded) {
						expanded = false;
						expandButton.setImageResource(R.drawable.down3_v);
						descriptionText.setVisibility(View.GONE);
					} else {
						expanded = true;
						expandButton.setImageResource(R.drawable.up3_v);
						descriptionText.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
		});

		// Starts AppListActivity; the application context is only used to build the intent.
		appListLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent(getActivity()
							.getApplicationContext(), AppListActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
		});

		// Passes "charging" as the key, so it stands in the package_name column and in the
		// preference name. The local named dialog hides the static field of the same name.
		chargingLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VolumeSettingsDialog dialog = new VolumeSettingsDialog("charging");
				dialog.show(getActivity().getSupportFragmentManager(), "dialog");
			}
		});

		// Same as the charging row, but with the key "plug_on".
		plugOnLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VolumeSettingsDialog dialog = new VolumeSettingsDialog("plug_on");
				dialog.show(getActivity().getSupportFragmentManager(), "dialog");
			}
		});

		return rootView;
	}

	/**
	 * Adds nothing beyond the superclass behaviour.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Lint is suppressed because there is a non-default constructor; the public no-argument one
	 * below is kept for recreation.
	 */
	@SuppressLint("ValidFragment")
	public static class VolumeSettingsDialog
			extends androidx.fragment.app.DialogFragment {

		/**
		 * Key read from the arguments Bundle; it is copied into the static targetPackage for the
		 * handlers.
		 */
		String appPackage = "";

		ImageView selectImage, volumeSwitch, soundSwitch, muonSwitch;
		LinearLayout currentVolumeLayout, volumeFrame, soundFrame, muonFrame;
		SeekBar seekVolume1, seekVolume2, seekVolume3, seekVolume4, seekVolume5, seekVolume6, seekVolume7;
		CheckBox check1Box, check2Box, check3Box, check4Box, check5Box, check6Box, check7Box;
		TextView volume1Text, volume2Text, volume3Text, volume4Text, volume5Text, volume6Text, volume7Text, closeButton;
		RelativeLayout soundModeLayout1, soundModeLayout2, soundModeLayout3, muonModeLayout1, muonModeLayout2;
		RadioButton soundMode1Button, soundMode2Button, soundMode3Button, muonMode1Button, muonMode2Button;

		/**
		 * Each *_switch field is 0 or 1. While one is 1, its frame is hidden and its switch shows
		 * the on image.
		 */
		int volume_switch = 0;

		/**
		 * Defaults are 1, so a newly inserted row starts with every checkbox ticked.
		 */
		int check1 = 1;
		int check2 = 1;
		int check3 = 1;
		int check4 = 1;
		int check5 = 1;
		int check6 = 1;
		int check7 = 1;

		/**
		 * Volumes 1 to 7 belong to the alarm, music, ring, notification, system, voice-call and
		 * DTMF streams, in that order. They are replaced either from the stored row or from the
		 * device.
		 */
		int volume1 = 0;
		int volume2 = 0;
		int volume3 = 0;
		int volume4 = 0;
		int volume5 = 0;
		int volume6 = 0;
		int volume7 = 0;

		/**
		 * sound_mode 1, 2 and 3 select radio buttons 1, 2 and 3; the default of 1 is what a new
		 * row gets if reading the ringer mode fails.
		 */
		int sound_mode_switch = 0;
		int sound_mode = 1;

		int muon_mode_switch = 0;
		/**
		 * Default 2 selects the second radio button for a new row.
		 */
		int muon_mode = 2;

		AudioManager audioManager;

		/**
		 * Stream maxima, used as slider ranges. A failed lookup leaves 0, so that slider can only
		 * sit at 0.
		 */
		int max1 = 0;
		int max2 = 0;
		int max3 = 0;
		int max4 = 0;
		int max5 = 0;
		int max6 = 0;
		int max7 = 0;

		/**
		 * Opened in onCreateDialog; switch handlers store one boolean per key in it.
		 */
		private SharedPreferences prefs;

		/**
		 * Holds the last result of isAnyModeEnabled.
		 */
		boolean anyModeEnabled = false;

		/**
		 * True when at least one of the three switches is 1. For example, volume_switch 0,
		 * sound_mode_switch 1 and muon_mode_switch 0 gives true. It also stores the result in
		 * anyModeEnabled.
		 */
		public boolean isAnyModeEnabled() {
			if (volume_switch == 1 || sound_mode_switch == 1 || muon_mode_switch == 1) {
				anyModeEnabled = true;
			} else {
				anyModeEnabled = false;
			}
			return anyModeEnabled;
		}

		/**
		 * Used when the framework recreates the dialog; the arguments set earlier are restored, so
		 * getArguments still holds the key.
		 */
		public VolumeSettingsDialog() {
		}

		/**
		 * Stores the key in the arguments Bundle instead of a field, so it survives recreation
		 * through the no-argument constructor.
		 */
		VolumeSettingsDialog(String appPackage) {
			Bundle args = new Bundle();
			args.putString("appPackage", appPackage);
			setArguments(args);
		}

		/**
		 * Builds a full-screen, title-less dialog and loads or creates the row for the key. It
		 * then fills every view from the fields and attaches the handlers that write each change
		 * back. The load and possible insert come before any handler is attached, because each
		 * handler's update needs the row to exist.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// MODE_MULTI_PROCESS asks for the file to be reloaded across processes, so other
			// processes of the app can see the per-key flags.
			prefs = getActivity().getSharedPreferences("app", Context.MODE_MULTI_PROCESS);

				// The new Dialog is kept in the static field, replacing the one from any earlier
				// call.
				dialog = new Dialog(getActivity());
				// requestFeature must come before setContentView; Android rejects feature requests
				// once content has been added.
				dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
				dialog.setContentView(
				R.layout.dialog_rotation_select_applist);

				// The colour is fully transparent, so only the layout's own drawing shows over the
				// full-screen window.
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				// Called after setContentView so the window fills the screen in both directions.
				dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);
				// Every id below must exist in dialog_rotation_select_applist; a missing one
				// leaves a null field that fails when it is first used.
				selectImage =  dialog.findViewById(R.id.select_imgview);
				volumeSwitch =  dialog.findViewById(R.id.volume_switch);
				soundSwitch =  dialog.findViewById(R.id.sound_switch);
			muonSwitch =  dialog.findViewById(R.id.muon_switch);
				currentVolumeLayout =  dialog.findViewById(R.id.genzaiti);
				volumeFrame =  dialog.findViewById(R.id.frame1);
				soundFrame =  dialog.findViewById(R.id.frame2);
			muonFrame =  dialog.findViewById(R.id.frame3);
				seekVolume1 =  dialog.findViewById(R.id.seek1);
				seekVolume2 =  dialog.findViewById(R.id.seek2);
				seekVolume3 =  dialog.findViewById(R.id.seek3);
				seekVolume4 =  dialog.findViewById(R.id.seek4);
				seekVolume5 =  dialog.findViewById(R.id.seek5);
				seekVolume6 =  dialog.findViewById(R.id.seek6);
				seekVolume7 =  dialog.findViewById(R.id.seek7);
				check1Box =  dialog.findViewById(R.id.checkbox1);
				check2Box =  dialog.findViewById(R.id.checkbox2);
				check3Box =  dialog.findViewById(R.id.checkbox3);
				check4Box =  dialog.findViewById(R.id.checkbox4);
				check5Box =  dialog.findViewById(R.id.checkbox5);
				check6Box =  dialog.findViewById(R.id.checkbox6);
				check7Box =  dialog.findViewById(R.id.checkbox7);
				volume1Text =  dialog.findViewById(R.id.volume1_text);
				volume2Text =  dialog.findViewById(R.id.volume2_text);
				volume3Text =  dialog.findViewById(R.id.volume3_text);
				volume4Text =  dialog.findViewById(R.id.volume4_text);
				volume5Text =  dialog.findViewById(R.id.volume5_text);
				volume6Text =  dialog.findViewById(R.id.volume6_text);
				volume7Text =  dialog.findViewById(R.id.volume7_text);
				soundModeLayout1 =  dialog.findViewById(R.id.sound_mode_layout1);
				soundModeLayout2 =  dialog.findViewById(R.id.sound_mode_layout2);
			soundModeLayout3 =  dialog.findViewById(R.id.sound_mode_layout3);
				soundMode1Button =  dialog.findViewById(R.id.sound_mode1);
				soundMode2Button =  dialog.findViewById(R.id.sound_mode2);
				soundMode3Button =  dialog.findViewById(R.id.sound_mode3);
			muonModeLayout1 =  dialog.findViewById(R.id.muon_layout1);
				muonModeLayout2 =  dialog.findViewById(R.id.muon_layout2);
				muonMode1Button =  dialog.findViewById(R.id.muon_mode1);
				muonMode2Button =  dialog.findViewById(R.id.muon_mode2);
				closeButton =  dialog.findViewById(R.id.dialog_button2);


			// Copied to the static field because the anonymous handlers below use targetPackage,
			// not appPackage.
			appPackage = getArguments().getString("appPackage");
			targetPackage = appPackage;

			// Reset because the field is static and may still be true from an earlier dialog.
			found = false;

			// A fresh helper for this dialog; a readable database is enough for the lookup.
			dbHelper = new SoundControlDbHelper(getContext());
			database = dbHelper.getReadableDatabase();
			// The column names must match the table schema; each getColumnIndex below looks up one
			// of them.
			String[] columns = {"_id","package_name","volume_switch","check1","check2","check3","check4","check5","check6","check7","volume1","volume2","volume3","volume4","volume5","volume6","volume7","sound_mode_switch","sound_mode","muon_mode_switch","muon_mode"};
			// Reads all rows, newest _id first, and filters by package in Java rather than in SQL.
			Cursor c = database.query("mytable", columns, null,
					null, null, null, "_id DESC");

			//それぞれのデータへのアクセス
			if (c.moveToFirst()) {
				// Every matching row overwrites the fields. With duplicates the last one visited
				// wins: rows with _id 5 and 2 for "charging" leave the values from row 2.
				for (int i = 0; i < c.getCount(); i++) {
					String package_name = c.getString(c.getColumnIndex("package_name"));

					if (package_name.equals(targetPackage)) {
						found = true;

						volume_switch = c.getInt(c.getColumnIndex("volume_switch"));

						check1 = c.getInt(c.getColumnIndex("check1"));
						check2 = c.getInt(c.getColumnIndex("check2"));
						check3 = c.getInt(c.getColumnIndex("check3"));
						check4 = c.getInt(c.getColumnIndex("check4"));
						check5 = c.getInt(c.getColumnIndex("check5"));
						check6 = c.getInt(c.getColumnIndex("check6"));
						check7 = c.getInt(c.getColumnIndex("check7"));

						volume1 = c.getInt(c.getColumnIndex("volume1"));
						volume2 = c.getInt(c.getColumnIndex("volume2"));
						volume3 = c.getInt(c.getColumnIndex("volume3"));
						volume4 = c.getInt(c.getColumnIndex("volume4"));
						volume5 = c.getInt(c.getColumnIndex("volume5"));
						volume6= c.getInt(c.getColumnIndex("volume6"));
						volume7 = c.getInt(c.getColumnIndex("volume7"));

						sound_mode_switch = c.getInt(c.getColumnIndex("sound_mode_switch"));
						sound_mode = c.getInt(c.getColumnIndex("sound_mode"));

						muon_mode_switch = c.getInt(c.getColumnIndex("muon_mode_switch"));
						muon_mode = c.getInt(c.getColumnIndex("muon_mode"));
					}

					// Advances even when there is no match; the count-based loop relies on exactly
					// one move per pass.
					c.moveToNext();
				}
			}

			// The cursor is closed before its database, and both are closed before any write
			// reopens the database.
			c.close();
			database.close();

			try {
				// Later stream calls use this manager; if obtaining it fails, those calls throw
				// and their own catch blocks apply.
				audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

			} catch (Exception e) {
				e.getStackTrace();
			}

			try {
				// Each maximum has its own try, so one failing stream leaves only that maximum at
				// 0 and does not skip the others.
				max1 = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
			} catch (Exception e) {
				max1 = 0;
				e.getStackTrace();
			}

			try {
				max2 = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			} catch (Exception e) {
				max2 = 0;
				e.getStackTrace();
			}

			try {
				max3 = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
			} catch (Exception e) {
				max3 = 0;
				e.getStackTrace();
			}

			try {
				max4 = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
			} catch (Exception e) {
				max4 = 0;
				e.getStackTrace();
			}

			try {
				max5 = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
			} catch (Exception e) {
				max5 = 0;
				e.getStackTrace();
			}

			try {
				max6 = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
			} catch (Exception e) {
				max6 = 0;
				e.getStackTrace();
			}

			try {
				max7 = audioManager.getStreamMaxVolume(AudioManager.STREAM_DTMF);
			} catch (Exception e) {
				max7 = 0;
				e.getStackTrace();
			}

			// No stored row: the sliders start from the device's present volumes, and a new row is
			// written.
			if (!found) {

				try {
					volume1 = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
				} catch (Exception e) {
					e.getStackTrace();
				}

				try {
					volume2 = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				} catch (Exception e) {
					e.getStackTrace();
				}

				try {
					volume3 = audioManager.getStreamVolume(AudioManager.STREAM_RING);
				} catch (Exception e) {
					e.getStackTrace();
				}

				try {
					volume4 = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
				} catch (Exception e) {
					e.getStackTrace();
				}

				try {
					volume5 = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
				} catch (Exception e) {
					e.getStackTrace();
				}

				try {
					volume6 = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
				} catch (Exception e) {
					e.getStackTrace();
				}

				try {
					volume7 = audioManager.getStreamVolume(AudioManager.STREAM_DTMF);
				} catch (Exception e) {
					e.getStackTrace();
				}

				try {
					// Maps the ringer mode to the radio numbering: normal to 1, vibrate to 2,
					// silent to 3, and any other value to 1.
					int mode = audioManager.getRingerMode();
					switch (mode) {
						case AudioManager.RINGER_MODE_NORMAL:
							sound_mode = 1;
							break;
						case AudioManager.RINGER_MODE_SILENT:
							sound_mode = 3;
							break;
						case AudioManager.RINGER_MODE_VIBRATE:
							sound_mode = 2;
							break;
						default:
							sound_mode = 1;
							break;
					}


				} catch (Exception e) {
					e.getStackTrace();
				}

				// Inserts the row that every later update depends on; an update with no matching
				// row changes nothing. Switches are stored as 0, and checks and the muon mode take
				// the field defaults.
				database = dbHelper.getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("package_name", targetPackage);
				values.put("volume_switch", 0);
				values.put("check1", check1);
				values.put("check2", check2);
				values.put("check3", check3);
				values.put("check4", check4);
				values.put("check5", check5);
				values.put("check6", check6);
				values.put("check7", check7);
				values.put("volume1", volume1);
				values.put("volume2", volume2);
				values.put("volume3", volume3);
				values.put("volume4", volume4);
				values.put("volume5", volume5);
				values.put("volume6", volume6);
				values.put("volume7", volume7);
				values.put("sound_mode_switch", 0);
				values.put("sound_mode", sound_mode);
				values.put("muon_mode_switch", 0);
				values.put("muon_mode", muon_mode);

				//データの追加
				database.insert("mytable", null, values);
				database.close();
			}

			// Shows the loaded or device volumes as text before the sliders are set.
			volume1Text.setText(String.valueOf(volume1));
			volume2Text.setText(String.valueOf(volume2));
			volume3Text.setText(String.valueOf(volume3));
			volume4Text.setText(String.valueOf(volume4));
			volume5Text.setText(String.valueOf(volume5));
			volume6Text.setText(String.valueOf(volume6));
			volume7Text.setText(String.valueOf(volume7));

			// Only the values 0 and 1 change a checkbox; any other stored value leaves it as the
			// layout set it.
			if (check1 == 0) {
				check1Box.setChecked(false);
			}

			if (check1 == 1) {
				check1Box.setChecked(true);
			}

			if (check2 == 0) {
				check2Box.setChecked(false);
			}

			if (check2 == 1) {
				check2Box.setChecked(true);
			}

			if (check3 == 0) {
				check3Box.setChecked(false);
			}

			if (check3 == 1) {
				check3Box.setChecked(true);
			}

			if (check4 == 0) {
				check4Box.setChecked(false);
			}

			if (check4 == 1) {
				check4Box.setChecked(true);
			}

			if (check5 == 0) {
				check5Box.setChecked(false);
			}

			if (check5 == 1) {
				check5Box.setChecked(true);
			}

			if (check6 == 0) {
				check6Box.setChecked(false);
			}

			if (check6 == 1) {
				check6Box.setChecked(true);
			}

			if (check7 == 0) {
				check7Box.setChecked(false);
			}

			if (check7 == 1) {
				check7Box.setChecked(true);
			}

			// Copies the device's current stream volumes into the sliders, labels and row. Each
			// stream has its own try, so one failure does not stop the rest. setProgress here
			// calls onProgressChanged with the same value, but onStopTrackingTouch is not called,
			// so each column is written here directly.
			currentVolumeLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					try {
						volume1 = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
					} catch (Exception e) {
						e.getStackTrace();
					}

					try {
						volume2 = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					} catch (Exception e) {
						e.getStackTrace();
					}

					try {
						volume3 = audioManager.getStreamVolume(AudioManager.STREAM_RING);
					} catch (Exception e) {
						e.getStackTrace();
					}

					try {
						volume4 = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
					} catch (Exception e) {
						e.getStackTrace();
					}

					try {
						volume5 = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
					} catch (Exception e) {
						e.getStackTrace();
					}

					try {
						volume6 = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
					} catch (Exception e) {
						e.getStackTrace();
					}

					try {
						volume7 = audioManager.getStreamVolume(AudioManager.STREAM_DTMF);
					} catch (Exception e) {
						e.getStackTrace();
					}


					try {
						seekVolume1.setProgress(volume1);
						volume1Text.setText(String.valueOf(volume1));

						// Saves the refreshed value; a new handle is opened and closed for each
						// column.
						database = dbHelper.getWritableDatabase();
						String sql = "update mytable set volume1='" + volume1 + "' where(package_name='" + targetPackage + "');";
						database.execSQL(sql);
						database.close();
					} catch (Exception e) {
						e.getStackTrace();
					}

					try {
						seekVolume2.setProgress(volume2);
						volume2Text.setText(String.valueOf(volume2));

						database = dbHelper.getWritableDatabase();
						String sql = "update mytable set volume2='" + volume2 + "' where(package_name='" + targetPackage + "');";
						database.execSQL(sql);
						database.close();
					} catch (Exception e) {
						e.getStackTrace();
					}

					try {
						seekVolume3.setProgress(volume3);
						volume3Text.setText(String.valueOf(volume3));

						database = dbHelper.getWritableDatabase();
						String sql = "update mytable set volume3='" + volume3 + "' where(package_name='" + targetPackage + "');";
						database.execSQL(sql);
						database.close();
					} catch (Exception e) {
						e.getStackTrace();
					}

					try {
						seekVolume4.setProgress(volume4);
						volume4Text.setText(String.valueOf(volume4));

						database = dbHelper.getWritableDatabase();
						String sql = "update mytable set volume4='" + volume4 + "' where(package_name='" + targetPackage + "');";
						database.execSQL(sql);
						database.close();
					} catch (Exception e) {
						e.getStackTrace();
					}

					try {
						seekVolume5.setProgress(volume5);
						volume5Text.setText(String.valueOf(volume5));

						database = dbHelper.getWritableDatabase();
						String sql = "update mytable set volume5='" + volume5 + "' where(package_name='" + targetPackage + "');";
						database.execSQL(sql);
						database.close();
					} catch (Exception e) {
						e.getStackTrace();
					}

					try {
						seekVolume6.setProgress(volume6);
						volume6Text.setText(String.valueOf(volume6));

						database = dbHelper.getWritableDatabase();
						String sql = "update mytable set volume6='" + volume6 + "' where(package_name='" + targetPackage + "');";
						database.execSQL(sql);
						database.close();
					} catch (Exception e) {
						e.getStackTrace();
					}

					try {
						seekVolume7.setProgress(volume7);
						volume7Text.setText(String.valueOf(volume7));

						database = dbHelper.getWritableDatabase();
						String sql = "update mytable set volume7='" + volume7 + "' where(package_name='" + targetPackage + "');";
						database.execSQL(sql);
						database.close();
					} catch (Exception e) {
						e.getStackTrace();
					}

				}
			});

			// CompoundButton toggles its state before the click listener runs, so isChecked
			// already gives the new state; both branches write it as 0 or 1.
			check1Box.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!check1Box.isChecked()) {

						check1 = 0;

						database = dbHelper.getWritableDatabase();
						String sql = "update mytable set check1='" + check1 + "' where(package_name='" + targetPackage + "');";
						database.execSQL(sql);
						database.close();
					} else {
						check1 = 1;

						database = dbHelper.getWritableDatabase();
						String sql = "update mytable set check1='" + check1 + "' where(package_name='" + targetPackage + "');";
						database.execSQL(sql);
						database.close();
					}
				}
			});

			check2Box.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!check2Box.isChecked()) {

						check2 = 0;

						database = dbHelper.getWritableDatabase();
						String sql = "update mytable set check2='" + check2 + "' where(package_name='" + targetPackage + "');";
						database.execSQL(sql);
						database.close();
					} else {
						check2 = 1;

						database = dbHelper.getWritableDatabase();
						String sql = "update mytable set check2='" + check2 + "' where(package_name='" + targetPackage + "');";
						database.execSQL(sql);
						database.close();
					}
				}
			});

			check3Box.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!check3Box.isChecked()) {

						check3 = 0;

						database = dbHelper.getWritableDatabase();
						String sql = "update mytable set check3='" + check3 + "' where(package_name='" + targetPackage + "');";
						database.execSQL(sql);
						database.close();
					} else {
						check3 = 1;

						database = dbHelper.getWritableDatabase();
						String sql = "update mytable set check3='" + check3 + "' where(package_name='" + targetPackage + "');";
						database.execSQL(sql);
						database.close();
					}
				}
			});

			check4Box.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!check4Box.isChecked()) {

						check4 = 0;

						database = dbHelper.getWritableDatabase();
						String sql = "update mytable set check4='" + check4 + "' where(package_name='" + targetPackage + "');";
						database.execSQL(sql);
						database.close();
					} else {
						check4 = 1;

						database = dbHelper.getWritableDatabase();
						String sql = "update mytable set check4='" + check4 + "' where(package_name='" + targetPackage + "');";
						database.execSQL(sql);
						database.close();
					}
				}
			});

			check5Box.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!check5Box.isChecked()) {

						check5 = 0;

						database = dbHelper.getWritableDatabase();
						String sql = "update mytable set check5='" + check5 + "' where(package_name='" + targetPackage + "');";
						database.execSQL(sql);
						database.close();
					} else {
						check5 = 1;

						database = dbHelper.getWritableDatabase();
						String sql = "update mytable set check5='" + check5 + "' where(package_name='" + targetPackage + "');";
						database.execSQL(sql);
						database.close();
					}
				}
			});

			check6Box.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!check6Box.isChecked()) {

						check6 = 0;

						database = dbHelper.getWritableDatabase();
						String sql = "update mytable set check6='" + check6 + "' where(package_name='" + targetPackage + "');";
						database.execSQL(sql);
						database.close();
					} else {
						check6 = 1;

						database = dbHelper.getWritableDatabase();
						String sql = "update mytable set check6='" + check6 + "' where(package_name='" + targetPackage + "');";
						database.execSQL(sql);
						database.close();
					}
				}
			});

			check7Box.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!check7Box.isChecked()) {

						check7 = 0;

						database = dbHelper.getWritableDatabase();
						String sql = "update mytable set check7='" + check7 + "' where(package_name='" + targetPackage + "');";
						database.execSQL(sql);
						database.close();
					} else {
						check7 = 1;

						database = dbHelper.getWritableDatabase();
						String sql = "update mytable set check7='" + check7 + "' where(package_name='" + targetPackage + "');";
						database.execSQL(sql);
						database.close();
					}
				}
			});

			// The maximum is set before the progress, because the progress is clamped to the
			// current maximum. For example, max1 7 and volume1 5 put the thumb at 5 of 7, while
			// max1 0 pins it at 0. The listener is attached afterwards, so this first setProgress
			// triggers no callback.
			seekVolume1.setMax(max1);
			seekVolume1.setProgress(volume1);//(シークバーのつまみの位置を設定)
			seekVolume1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {//(シークバーのつまみがドラッグされると呼ばれる)
				// 動き出すと呼ばれる
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				// 動いているときに呼ばれる
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Tracks the thumb on every move, whether the move comes from the user or from
					// code, and updates the label.
					volume1 = progress;
					volume1Text.setText(String.valueOf(progress));
				}

				// 止まったときに呼ばれる
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {


					// Writes once, when the drag ends: a drag from 3 through 4 and 5 to 6 stores
					// only 6.
					database = dbHelper.getWritableDatabase();
					String sql = "update mytable set volume1='" + volume1 + "' where(package_name='" + targetPackage + "');";
					database.execSQL(sql);
					database.close();
				}
			});

			// Same pattern as the first slider, for the music stream and max2.
			seekVolume2.setMax(max2);
			seekVolume2.setProgress(volume2);//(シークバーのつまみの位置を設定)
			seekVolume2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {//(シークバーのつまみがドラッグされると呼ばれる)
				// 動き出すと呼ばれる
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				// 動いているときに呼ばれる
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					volume2 = progress;
					volume2Text.setText(String.valueOf(progress));
				}

				// 止まったときに呼ばれる
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

					database = dbHelper.getWritableDatabase();
					String sql = "update mytable set volume2='" + volume2 + "' where(package_name='" + targetPackage + "');";
					database.execSQL(sql);
					database.close();
				}
			});

			// Same pattern, for the ring stream and max3.
			seekVolume3.setMax(max3);
			seekVolume3.setProgress(volume3);//(シークバーのつまみの位置を設定)
			seekVolume3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {//(シークバーのつまみがドラッグされると呼ばれる)
				// 動き出すと呼ばれる
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				// 動いているときに呼ばれる
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					volume3 = progress;
					volume3Text.setText(String.valueOf(progress));
				}

				// 止まったときに呼ばれる
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

					database = dbHelper.getWritableDatabase();
					String sql = "update mytable set volume3='" + volume3 + "' where(package_name='" + targetPackage + "');";
					database.execSQL(sql);
					database.close();
				}
			});

			// Same pattern, for the notification stream and max4.
			seekVolume4.setMax(max4);
			seekVolume4.setProgress(volume4);//(シークバーのつまみの位置を設定)
			seekVolume4.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {//(シークバーのつまみがドラッグされると呼ばれる)
				// 動き出すと呼ばれる
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				// 動いているときに呼ばれる
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					volume4 = progress;
					volume4Text.setText(String.valueOf(progress));
				}

				// 止まったときに呼ばれる
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

					database = dbHelper.getWritableDatabase();
					String sql = "update mytable set volume4='" + volume4 + "' where(package_name='" + targetPackage + "');";
					database.execSQL(sql);
					database.close();
				}
			});

			// Same pattern, for the system stream and max5.
			seekVolume5.setMax(max5);
			seekVolume5.setProgress(volume5);//(シークバーのつまみの位置を設定)
			seekVolume5.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {//(シークバーのつまみがドラッグされると呼ばれる)
				// 動き出すと呼ばれる
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				// 動いているときに呼ばれる
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					volume5 = progress;
					volume5Text.setText(String.valueOf(progress));
				}

				// 止まったときに呼ばれる
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {


					database = dbHelper.getWritableDatabase();
					String sql = "update mytable set volume5='" + volume5 + "' where(package_name='" + targetPackage + "');";
					database.execSQL(sql);
					database.close();
				}
			});

			// Same pattern, for the voice-call stream and max6.
			seekVolume6.setMax(max6);
			seekVolume6.setProgress(volume6);//(シークバーのつまみの位置を設定)
			seekVolume6.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {//(シークバーのつまみがドラッグされると呼ばれる)
				// 動き出すと呼ばれる
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				// 動いているときに呼ばれる
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					volume6 = progress;
					volume6Text.setText(String.valueOf(progress));
				}

				// 止まったときに呼ばれる
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {


					database = dbHelper.getWritableDatabase();
					String sql = "update mytable set volume6='" + volume6 + "' where(package_name='" + targetPackage + "');";
					database.execSQL(sql);
					database.close();
				}
			});

			// Same pattern, for the DTMF stream and max7.
			seekVolume7.setMax(max7);
			seekVolume7.setProgress(volume7);//(シークバーのつまみの位置を設定)
			seekVolume7.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {//(シークバーのつまみがドラッグされると呼ばれる)
				// 動き出すと呼ばれる
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				// 動いているときに呼ばれる
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					volume7 = progress;
					volume7Text.setText(String.valueOf(progress));
				}

				// 止まったときに呼ばれる
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

					database = dbHelper.getWritableDatabase();
					String sql = "update mytable set volume7='" + volume7 + "' where(package_name='" + targetPackage + "');";
					database.execSQL(sql);
					database.close();
				}
			});

			// Applies the stored switches; a switch at 0 leaves its frame and image as the layout
			// defines them.
			if (volume_switch == 1) {
				volumeFrame.setVisibility(View.GONE);
				volumeSwitch.setImageResource(R.mipmap.onswitch2);
			}

			if (sound_mode_switch == 1) {
				soundFrame.setVisibility(View.GONE);
				soundSwitch.setImageResource(R.mipmap.onswitch2);
			}

			if (muon_mode_switch == 1) {
				muonFrame.setVisibility(View.GONE);
				muonSwitch.setImageResource(R.mipmap.onswitch2);
			}

			// Sets the three radio buttons together, since they are handled as a group by hand; a
			// stored value outside 1 to 3 changes none of them.
			if (sound_mode == 1) {
				soundMode1Button.setChecked(true);
				soundMode2Button.setChecked(false);
				soundMode3Button.setChecked(false);
			}

			if (sound_mode == 2) {
				soundMode1Button.setChecked(false);
				soundMode2Button.setChecked(true);
				soundMode3Button.setChecked(false);
			}

			if (sound_mode == 3) {
				soundMode1Button.setChecked(false);
				soundMode2Button.setChecked(false);
				soundMode3Button.setChecked(true);
			}

			// Only values 1 and 2 select a muon radio button; other values leave the layout state.
			if (muon_mode == 1) {
				muonMode1Button.setChecked(true);
				muonMode2Button.setChecked(false);
			}

			if (muon_mode == 2) {
				muonMode1Button.setChecked(false);
				muonMode2Button.setChecked(true);
			}


			// Toggles volume_switch, hides or shows its frame, swaps the switch image, saves the
			// column and then updates the preference for the key.
			volumeSwitch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (volume_switch == 0) {
						volumeFrame.setVisibility(View.GONE);
						volumeSwitch.setImageResource(R.mipmap.onswitch2);
						volume_switch = 1;

						database = dbHelper.getWritableDatabase();
						String sql = "update mytable set volume_switch='" + volume_switch + "' where(package_name='" + targetPackage + "');";
						database.execSQL(sql);
						database.close();

						// The field has just become 1, so this test always passes and the
						// preference is set to true.
						if (isAnyModeEnabled()) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean(targetPackage, true).apply();
						}

					} else {
						volumeFrame.setVisibility(View.VISIBLE);
						volumeSwitch.setImageResource(R.mipmap.offswitch2);
						volume_switch = 0;

						database = dbHelper.getWritableDatabase();
						String sql = "update mytable set volume_switch='" + volume_switch + "' where(package_name='" + targetPackage + "');";
						database.execSQL(sql);
						database.close();

						// False is written only when all three switches are off. For example, if
						// sound_mode_switch is still 1 when volume is turned off, the preference
						// stays true.
						if (!isAnyModeEnabled()) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean(targetPackage, false).apply();
						}
					}
				}
			});

			// Same toggle pattern as the volume switch, for sound_mode_switch and its frame.
			soundSwitch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (sound_mode_switch == 0) {
						soundFrame.setVisibility(View.GONE);
						soundSwitch.setImageResource(R.mipmap.onswitch2);
						sound_mode_switch = 1;

						database = dbHelper.getWritableDatabase();
						String sql = "update mytable set sound_mode_switch='" + sound_mode_switch + "' where(package_name='" + targetPackage + "');";
						database.execSQL(sql);
						database.close();

						if (isAnyModeEnabled()) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean(targetPackage, true).apply();
						}

					} else {
						soundFrame.setVisibility(View.VISIBLE);
						soundSwitch.setImageResource(R.mipmap.offswitch2);
						sound_mode_switch = 0;

						database = dbHelper.getWritableDatabase();
						String sql = "update mytable set sound_mode_switch='" + sound_mode_switch + "' where(package_name='" + targetPackage + "');";
						database.execSQL(sql);
						database.close();

						if (!isAnyModeEnabled()) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean(targetPackage, false).apply();
						}
					}
				}
			});

			// Rows act as radio items: the three buttons are set by hand to keep one selected,
			// then the choice is saved.
			soundModeLayout1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					soundMode1Button.setChecked(true);
					soundMode2Button.setChecked(false);
					soundMode3Button.setChecked(false);

					sound_mode = 1;
					database = dbHelper.getWritableDatabase();
					String sql = "update mytable set sound_mode='" + sound_mode + "' where(package_name='" + targetPackage + "');";
					database.execSQL(sql);
					database.close();
				}
			});

			soundModeLayout2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					soundMode1Button.setChecked(false);
					soundMode2Button.setChecked(true);
					soundMode3Button.setChecked(false);

					sound_mode = 2;
					database = dbHelper.getWritableDatabase();
					String sql = "update mytable set sound_mode='" + sound_mode + "' where(package_name='" + targetPackage + "');";
					database.execSQL(sql);
					database.close();
				}
			});

			soundModeLayout3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					soundMode1Button.setChecked(false);
					soundMode2Button.setChecked(false);
					soundMode3Button.setChecked(true);

					sound_mode = 3;
					database = dbHelper.getWritableDatabase();
					String sql = "update mytable set sound_mode='" + sound_mode + "' where(package_name='" + targetPackage + "');";
					database.execSQL(sql);
					database.close();
				}
			});

			// Same toggle pattern as the volume switch, for muon_mode_switch and its frame.
			muonSwitch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (muon_mode_switch == 0) {
						muonFrame.setVisibility(View.GONE);
						muonSwitch.setImageResource(R.mipmap.onswitch2);
						muon_mode_switch = 1;

						database = dbHelper.getWritableDatabase();
						String sql = "update mytable set muon_mode_switch='" + muon_mode_switch + "' where(package_name='" + targetPackage + "');";
						database.execSQL(sql);
						database.close();

						if (isAnyModeEnabled()) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean(targetPackage, true).apply();
						}

					} else {
						muonFrame.setVisibility(View.VISIBLE);
						muonSwitch.setImageResource(R.mipmap.offswitch2);
						muon_mode_switch = 0;

						database = dbHelper.getWritableDatabase();
						String sql = "update mytable set muon_mode_switch='" + muon_mode_switch + "' where(package_name='" + targetPackage + "');";
						database.execSQL(sql);
						database.close();

						if (!isAnyModeEnabled()) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean(targetPackage, false).apply();
						}
					}
				}
			});

			// Selects the first muon button, clears the other, and saves muon_mode 1.
			muonModeLayout1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					muonMode1Button.setChecked(true);
					muonMode2Button.setChecked(false);

					muon_mode = 1;
					database = dbHelper.getWritableDatabase();
					String sql = "update mytable set muon_mode='" + muon_mode + "' where(package_name='" + targetPackage + "');";
					database.execSQL(sql);
					database.close();
				}
			});

			// Selects the second muon button and saves muon_mode 2.
			muonModeLayout2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					muonMode1Button.setChecked(false);
					muonMode2Button.setChecked(true);

					muon_mode = 2;
					database = dbHelper.getWritableDatabase();
					String sql = "update mytable set muon_mode='" + muon_mode + "' where(package_name='" + targetPackage + "');";
					database.execSQL(sql);
					database.close();
				}
			});

			// Only closes the dialog; every change has already been written by its own handler.
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					dismiss();
				}
			});

			// DialogFragment shows this returned dialog as its own.
			return dialog;
		}

	}
}
