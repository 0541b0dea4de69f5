/*
 * Hosts the game's preference screen: onCreate loads the preference XML and then attaches
 * listeners to individual preferences, which copy changed values into static GameSettings, App and
 * Levels fields and persist them to SharedPreferences. Music, sounds and axis options are edited
 * in custom dialogs built fresh on each click. Tilt calibration is an overlay layout inflated into
 * the activity's content view and torn down by hideCalibration. Changes that affect playback are
 * reported to the caller through result codes merged by updateResult, and the back key closes an
 * open calibration overlay before it ever finishes the activity.
 */
package com.soltenix.android.ballroll.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.soltenix.android.ballroll.BallSimView;
import com.soltenix.android.ballroll.Levels;
import com.soltenix.android.ballroll.maze.MazeView;
import com.soltenix.android.ballroll.engine.App;
import com.soltenix.android.ballroll.util.Analytics;
import com.soltenix.android.ballroll.util.BannerAdManager;
import com.soltenix.android.ballroll.util.GameSettings;
import com.soltenix.android.ballroll.util.Logger;
import com.soltenix.android.ballroll.util.MusicPlayer;
import com.soltenix.android.ballroll.util.RecordStore;
import com.soltenix.android.ballroll.util.ScreenUtils;
import com.soltenix.android.ballroll.util.SoundUtils;
import com.soltenix.android.ballroll.util.TimeFormatter;
import com.soltenix.android.billard.R;

public class SettingsActivity extends PreferenceActivity {
	
	/**
	 * Live tilt preview shown inside the calibration overlay; its sensor is unregistered in
	 * hideCalibration.
	 */
	private TiltBallView calibrateView;
	/**
	 * Root of the inflated calibration overlay, set by showCalibration and cleared when
	 * hideCalibration removes it from the content view.
	 */
	private ViewGroup calibrateLayout;
	/**
	 * Tells onKeyDown whether back should close the overlay instead of the activity.
	 */
	private boolean calibrateVisible = false;
	/**
	 * First change code passed to updateResult; 0 means nothing has been reported yet.
	 */
	private int resultCode = 0;
	/**
	 * Kept so onDestroy can dismiss a records dialog that is still showing.
	 */
	private AlertDialog recordsDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScreenUtils.setOrientation(this);

        addPreferencesFromResource(R.xml.preferences); // must be before any "findPreference"
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Each setup call looks up a preference by key and dereferences it, so all of them must
        // run after the XML is loaded.
        setupOrientationPref();
        setupMusicPrefs();
        setupWoodColorPref();
        setupRecordsPref();
        setupCalibratePref();
        setupAdvancedPrefs();
        setupVaryBallSize();
        setupAnimations();
        
        // Must run after setupCalibratePref, which dereferences the dialog_calibrate preference
        // that this call may remove from the screen.
        removeTiltPrefs();
        
    }
	
	@Override
	protected void onResume() {
		super.onResume();
        // Music resumes whenever this screen returns to the foreground and pauses in onPause, so
        // playback follows the screen's visibility.
        MusicPlayer.start();
	}

	@Override
	protected void onPause() {
		MusicPlayer.onPause();
		super.onPause();
	}
	
	/**
	 * Clicking the music entry opens the custom music dialog; returning true marks the click as
	 * handled.
	 */
	private void setupMusicPrefs() {
		Preference musicPreference = getPreferenceScreen().findPreference("music_prefs");
        OnPreferenceClickListener musicListener = new OnPreferenceClickListener(){
			public boolean onPreferenceClick(Preference preference) {
				showMusicDialog();
				return true;
			}
        };
        musicPreference.setOnPreferenceClickListener(musicListener);
	}

	/**
	 * Merges change codes into one activity result: the first change sets its own code, and any
	 * later different code switches the result to 4563. Example: a volume change (4562) sets 4562,
	 * then a track change (4561) sets 4563; further 4562 changes match resultCode and leave 4563
	 * in place.
	 */
	private void updateResult(int changeCode) {
		if(resultCode == 0) {
			resultCode = changeCode;
			setResult(resultCode);
		} else if(changeCode != resultCode) {
			setResult(4563);
		}
	}

	/**
	 * Returns early when the track is unchanged; otherwise restarts playback on the new track, or
	 * releases the player for "off", then logs the change, flags it as user-set and reports result
	 * 4561. Writing the track to prefs is done by the spinner listener, not here.
	 */
	private void setMusicTrack(String track) {
		if(GameSettings.musicTrack.equals(track)) {
			return;
		} else {
			GameSettings.musicTrack = track;
    		MusicPlayer.setTrack(track);
			if(!track.equalsIgnoreCase("off")) {
				MusicPlayer.reset();
				MusicPlayer.start();
			} else {
				MusicPlayer.releaseAsync();
				MusicPlayer.setTrack("off");
			}
			Analytics.logMusicTrackChanged(track);
			markUserSet("user_set_music_track");
			updateResult(4561);
		}
	}

	/**
	 * Writes the flag only the first time the user changes that setting; any failure is logged and
	 * not rethrown.
	 */
	private void markUserSet(String userSetPref) {
		try {
			if(!App.defaultPrefs.contains(userSetPref)) {
				Editor editor = App.defaultPrefs.edit();
				editor.putBoolean(userSetPref, true);
				editor.commit();
			}
		} catch(Throwable t) {
			Logger.errorWithThrowable("SettingsActivity", "error: ", t);
		}
	}

	private void setupWoodColorPref() {
		ListPreference woodPref = (ListPreference)findPreference("wood_bg_color");
		// Recolors both shared wood bitmaps in place from the old hue to the new one, then stores
		// the new color in GameSettings. Returning false for a null or unchanged value tells the
		// ListPreference not to save it.
		Preference.OnPreferenceChangeListener woodListener = new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean ok = false;
				String newWoodColor = (String)newValue;
				if(newWoodColor != null && !newWoodColor.equals(GameSettings.woodBgColor)) {
					String oldWoodColor = GameSettings.woodBgColor;
					// background old color change to new color
					ScreenUtils.applyHueFilter(StartActivity.background, oldWoodColor, newWoodColor);
					ScreenUtils.applyHueFilter(BannerAdManager.woodBitmap, oldWoodColor, newWoodColor);
					Analytics.logBackgroundColor(newWoodColor);

					GameSettings.woodBgColor = newWoodColor;
					ok = true;
				}
				return ok;
			}
		};
		woodPref.setOnPreferenceChangeListener(woodListener);
	}

	/**
	 * Only on devices without a tilt sensor: drops the tilt/swipe choice and the calibration entry
	 * from the game-control category, logging any lookup failure.
	 */
	private void removeTiltPrefs() {
		if(!App.hasTiltSensor) {
			try {
				Preference swipePref = findPreference("tilt_or_swipe");
				PreferenceCategory controlCat = (PreferenceCategory)findPreference("prefcat_game_control");
				controlCat.removePreference(swipePref);
				
				Preference calibratePref = findPreference("dialog_calibrate");
				controlCat.removePreference(calibratePref);
			} catch(Throwable t) {
				Logger.errorWithThrowable("", "", t);
			}
		}
	}

	/**
	 * Only records that the user touched this option; returning true lets the checkbox store the
	 * new value itself.
	 */
	private void setupVaryBallSize() {
		CheckBoxPreference checkbox = (CheckBoxPreference)getPreferenceManager().findPreference("vary_ball_size");
		Preference.OnPreferenceChangeListener varyListener = new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				try {
					if(!App.defaultPrefs.contains("user_set_vary_ball_size")) {
						Editor editor = App.defaultPrefs.edit();
						editor.putBoolean("user_set_vary_ball_size", true);
						editor.commit();
					}
				} catch(Throwable t) {
					Logger.errorWithThrowable("SettingsActivity", "error: ", t);
				}
				return true;
			}
		};
		checkbox.setOnPreferenceChangeListener(varyListener);
	}
	
	/**
	 * Besides the user-set flag, pushes the new value straight into both game views; newValue is
	 * parsed from its string form, so "true" enables animations and anything else disables them.
	 */
	private void setupAnimations() {
		CheckBoxPreference animPref = (CheckBoxPreference)getPreferenceManager().findPreference("play_animations");
		Preference.OnPreferenceChangeListener animListener = new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				try {
					if(!App.defaultPrefs.contains("user_set_play_animations")) {
						Editor editor = App.defaultPrefs.edit();
						editor.putBoolean("user_set_play_animations", true);
						editor.commit();
					}
					boolean animate = Boolean.valueOf(newValue.toString());
					BallSimView.setAnimate(animate);
					MazeView.setAnimate(animate);
				} catch(Throwable t) {
					Logger.errorWithThrowable("SettingsActivity", "error: ", t);
				}
				return true;
			}
		};
		animPref.setOnPreferenceChangeListener(animListener);
	}

	/**
	 * Clicking the advanced entry opens the axis dialog; returning true marks the click as
	 * handled.
	 */
	private void setupAdvancedPrefs() {
		Preference advancedPrefs = getPreferenceScreen().findPreference("advanced_prefs");
        OnPreferenceClickListener advancedListener = new OnPreferenceClickListener(){
			public boolean onPreferenceClick(Preference preference) {
				showAdvancedDialog();
				return true;
			}
        };
        advancedPrefs.setOnPreferenceClickListener(advancedListener);
	}

	/**
	 * Builds a new dialog on every call. Each of the three checkboxes is first loaded from
	 * App.prefs into GameSettings, and each toggle writes straight back to both, so OK only
	 * dismisses and there is nothing left to save.
	 */
	private void showAdvancedDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dlg_advanced_prefs);
		dialog.setTitle(R.string.advanced_prefs);

		// invert x axis
		GameSettings.invertX = App.prefs.getBoolean("invert_x", false);
		final CheckBox invertXBox = (CheckBox)dialog.findViewById(R.id.check_invert_x);
		// setChecked runs before the listener is attached, so restoring the saved state does not
		// trigger a write.
		invertXBox.setChecked(GameSettings.invertX);
		invertXBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				GameSettings.invertX = isChecked;
				Editor editor = App.prefs.edit();
				editor.putBoolean("invert_x", isChecked);
				editor.commit();
			}
		});

		// invert y axis
		GameSettings.invertY = App.prefs.getBoolean("invert_y", false);
		final CheckBox invertYBox = (CheckBox)dialog.findViewById(R.id.check_invert_y);
		invertYBox.setChecked(GameSettings.invertY);
		invertYBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				GameSettings.invertY = isChecked;
				Editor editor = App.prefs.edit();
				editor.putBoolean("invert_y", isChecked);
				editor.commit();
			}
		});

		// swap x and y
		GameSettings.swapXY = App.prefs.getBoolean("swap_xy", false);
		final CheckBox swapXYBox = (CheckBox)dialog.findViewById(R.id.check_swap_xy);
		swapXYBox.setChecked(GameSettings.swapXY);
		swapXYBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				GameSettings.swapXY = isChecked;
				Editor editor = App.prefs.edit();
				editor.putBoolean("swap_xy", isChecked);
				editor.commit();
			}
		});
		
		// OK button
		View okButton = dialog.findViewById(R.id.btn_ok);
		okButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		// Reset button
		View resetButton = dialog.findViewById(R.id.btn_reset);
		// Reset goes through setChecked, so each listener fires and stores false; a box that is
		// already unchecked fires nothing.
		resetButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				invertXBox.setChecked(false);
				invertYBox.setChecked(false);
				swapXYBox.setChecked(false);
			}
		});
		
		dialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		dialog.show();
	}

	/**
	 * Each click rebuilds the overlay from scratch and then makes it visible.
	 */
	private void setupCalibratePref() {
		Preference calibratePref = getPreferenceScreen().findPreference("dialog_calibrate");
        OnPreferenceClickListener calibrateListener = new OnPreferenceClickListener(){
			public boolean onPreferenceClick(Preference preference) {
				restartCalibration();
				revealCalibration();
				return true;
			}
        };
        calibratePref.setOnPreferenceClickListener(calibrateListener);
	}

	/**
	 * Stops the tilt sensor first, then detaches the overlay; visibility and the layout reference
	 * are cleared only when the content view is found.
	 */
	private void hideCalibration() {
		if(calibrateView != null) {
			calibrateView.unregisterSensor();
		}
		if(calibrateLayout != null) {
			ViewGroup parent = (ViewGroup)findViewById(android.R.id.content);
			if(parent != null) {
				parent.removeView(calibrateLayout);
				calibrateVisible = false;
				calibrateLayout = null;
			}
		}
	}

	/**
	 * Removing any existing overlay first keeps showCalibration from stacking a second copy.
	 */
	private void restartCalibration() {
		if(calibrateLayout != null) {
			hideCalibration();
		}
		showCalibration();
	}

	/**
	 * Inflates without attaching, then adds the overlay only when no dlg_root view is already in
	 * the hierarchy, which guards against a second overlay.
	 */
	private void showCalibration() {
		ViewGroup parent = (ViewGroup)findViewById(android.R.id.content);
		calibrateLayout = (ViewGroup)getLayoutInflater().inflate(R.layout.dlg_calibrate, parent, false);
		if(calibrateLayout != null && findViewById(R.id.dlg_root) == null) {
			parent.addView(calibrateLayout);
			ViewGroup canvasLayout = (ViewGroup)calibrateLayout.findViewById(R.id.llt_cbr);
			calibrateView = new TiltBallView(this);
			canvasLayout.addView(calibrateView);
			setupCalibrateButton();

			// Tapping the ball view saves offsets just like the button; a tap elsewhere on the
			// overlay dismisses it without saving.
			calibrateView.setOnClickListener(this.calibrateClickListener);
			calibrateLayout.setOnClickListener(new OnClickListener(){
				public void onClick(View view) {
					// allow only one click
					view.setOnClickListener(null);
					hideCalibration();
				}
			});
			
			// Moves the overlay to the end of the content view's children so it draws over the
			// preference list.
			calibrateLayout.bringToFront();
		}
	}

	private void setupCalibrateButton() {
		final Button button = (Button)calibrateLayout.findViewById(R.id.btn_calibrate);
		button.bringToFront();
		button.setOnClickListener(calibrateClickListener);
	}

	/**
	 * Shared by the calibrate button and the tilt view: it detaches itself from the clicked view
	 * so a second tap does nothing, stores the current tilt as the new accelerometer offset and
	 * hides the overlay after half a second.
	 */
	private OnClickListener calibrateClickListener = new OnClickListener() {
		public void onClick(View v) {
			// allow only one click
			v.setOnClickListener(null);
			saveOffsets();
			scheduleHide();
		}
		private void scheduleHide() {
			// The 500 ms delay keeps the overlay visible briefly after the tap; the handler posts
			// to the thread that created the activity.
			handler.postDelayed(new Runnable() {
				public void run() {
					hideCalibration();
				}
			}, 500);
		}
		private void saveOffsets() {
			Levels.accelOffsetX = TiltBallView.tiltX;
			Levels.accelOffsetY = TiltBallView.tiltY;
			// Offsets come from TiltBallView's static tilt values and are clamped before saving,
			// so an extreme tilt is stored at most at the limit.
			Levels.accelOffsetX = clampOffset(Levels.accelOffsetX, 4.905);
			Levels.accelOffsetY = clampOffset(Levels.accelOffsetY, 4.905);
			// save prefs
			Editor editor = App.defaultPrefs.edit();
			// Stored as floats in defaultPrefs, so the double offsets lose precision when saved.
			editor.putFloat("s_acc_offset_x", (float)Levels.accelOffsetX);
			editor.putFloat("s_acc_offset_y", (float)Levels.accelOffsetY);
			editor.commit();
		}
		// Keeps the sign and caps the magnitude: with limit 4.905, -6.2 becomes -4.905, 3.1 stays
		// 3.1, and 0 stays 0 because signum(0) is 0.
		private double clampOffset(double offset, double maxAbsOffset) {
			return Math.signum(offset) * Math.min( Math.abs(offset), maxAbsOffset );
		}
	};

    /**
     * Relies on showCalibration having just set calibrateLayout.
     */
    private void revealCalibration() {
		calibrateLayout.setVisibility(View.VISIBLE);
		calibrateVisible = true;
		calibrateLayout.bringToFront();
	}

	/**
	 * The music dialog currently being built; the setup helpers and updateVolumeVisibility all
	 * look up their views in it, so it must be assigned first.
	 */
	private Dialog musicDialog;
    private Handler handler = new Handler();

	/**
	 * Order matters: the dialog gets its content in setupMusicDialog before any helper looks up a
	 * view. Reset restores sounds on, volume 35 and the first track through the widgets
	 * themselves, so their listeners apply and persist the values.
	 */
	private void showMusicDialog() {
    	musicDialog = new Dialog(this);
    	setupMusicDialog();
    	CheckBox checkSounds = setupSoundsCheckbox();
    	setupSoundsCategory();
    	SeekBar musicSeek = setupMusicVolume();
    	Spinner musicSpinner = setupMusicTrackSpinner();
    	
		musicDialog.findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				musicDialog.dismiss();
			}
    	});
		musicDialog.findViewById(R.id.btn_reset).setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				checkSounds.setChecked(true);
				musicSeek.setProgress(35);
				musicSpinner.setSelection(0);
			}
    	});
		
		musicDialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	musicDialog.show();
    }

	/**
	 * FEATURE_NO_TITLE must be requested before setContentView, or the request throws; because of
	 * it, the title set below is not displayed.
	 */
	private void setupMusicDialog() {
		// no title
    	musicDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// transparent window background
    	musicDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    	musicDialog.setContentView(R.layout.pref_music_dialog);
		musicDialog.setTitle(R.string.title_music_and_sounds);
		musicDialog.findViewById(R.id.root_scrl).setBackgroundResource(R.drawable.dialog_pref_bg);
	}

	/**
	 * Loads the saved volume (default 35) into GameSettings and sets the progress before attaching
	 * the listener, so the initial value is not rewritten. Later changes are saved, applied to the
	 * player and reported as result 4562, and the equality check skips repeated identical values.
	 */
	private SeekBar setupMusicVolume() {
    	final SeekBar musicSeek = (SeekBar)musicDialog.findViewById(R.id.pref_music_volume);
    	updateVolumeVisibility(GameSettings.musicTrack);
    	
    	GameSettings.musicVolume = App.defaultPrefs.getInt("music_volume", 35);
    	musicSeek.setProgress((int)GameSettings.musicVolume);
    	musicSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(GameSettings.musicVolume != progress) {
					GameSettings.musicVolume = progress;
					Editor editor = App.defaultPrefs.edit();
					editor.putInt("music_volume", progress);
					editor.commit();
					MusicPlayer.updateVolume();
					updateResult(4562);
				}
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
    	});
    	return musicSeek;
    }
	
	/**
	 * Unlike the axis dialog, the listener is attached before setChecked, so if the saved state
	 * differs from the layout's initial state the listener runs once: it plays sound 0 when
	 * turning on, shows or hides the sound category and rewrites the pref.
	 */
	private CheckBox setupSoundsCheckbox() {
		final CheckBox checkSounds = (CheckBox)musicDialog.findViewById(R.id.check_sounds);
		final ViewGroup soundsCat = (ViewGroup)musicDialog.findViewById(R.id.llt_cat_sounds);
		
		GameSettings.soundsOn = App.defaultPrefs.getBoolean("are_sounds_on", true);
		checkSounds.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				GameSettings.soundsOn = isChecked;
				if(GameSettings.soundsOn) {
					SoundUtils.playSound(0, 0);
					soundsCat.setVisibility(View.VISIBLE);
				} else {
					soundsCat.setVisibility(View.GONE);
				}
				// save to prefs
				Editor editor = App.defaultPrefs.edit();
				editor.putBoolean("are_sounds_on", isChecked);
				editor.commit();
			}
		});
		checkSounds.setChecked(GameSettings.soundsOn);
		return checkSounds;
	}

	/**
	 * Toggles App.soundEnabled, saved under mode_many_sounds; each time it is switched on it plays
	 * the next track index (0, 1, 2, ...), counted per dialog because soundIndex lives in this
	 * listener instance. As above, the listener is attached before setChecked.
	 */
	private CheckBox setupSoundsCategory() {
		final CheckBox checkCatSounds = (CheckBox)musicDialog.findViewById(R.id.check_sounds_cat);
		checkCatSounds.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			private int soundIndex = 0;
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				App.soundEnabled = isChecked;
				if(App.soundEnabled) {
					SoundUtils.playTrack(soundIndex);
					soundIndex++;
				}
				// update preferences
				Editor editor = App.defaultPrefs.edit();
				editor.putBoolean("mode_many_sounds", isChecked);
				editor.commit();
			}
		});
		checkCatSounds.setChecked(App.soundEnabled);
		return checkCatSounds;
	}
	
    /**
     * The initial selection comes from the saved track before the listener is attached;
     * trackIndexOf falls back to position 0 for an unknown track.
     */
    private Spinner setupMusicTrackSpinner() {
    	final Spinner spinner = (Spinner)musicDialog.findViewById(R.id.music_track_spinner);
    	ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.musicTrackHuman, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    	spinner.setAdapter(adapter);
    	spinner.setSelection(trackIndexOf(GameSettings.musicTrack)); // select after setting adapter
    	final AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener(){
    		protected Adapter lastAdapter = null;
			public void onItemSelected(AdapterView<?> av, View v, int position, long id) {
				// prevent receiving event before user interaction
				if(lastAdapter != av.getAdapter()) {
					lastAdapter = av.getAdapter();
				} else {
					String newTrack = trackNameAt(position);
					setMusicTrack(newTrack);
					updateVolumeVisibility(newTrack);

		    		Editor editor = App.defaultPrefs.edit();
					editor.putString("music_track", GameSettings.musicTrack);
					editor.commit();
				}
			}
			public void onNothingSelected(AdapterView<?> av) {
			}
		};
    	spinner.setOnItemSelectedListener(listener);
    	return spinner;
    }

	/**
	 * Volume controls are shown only for a real track, and their progress is reapplied from
	 * GameSettings; for "off", a spacer above the buttons takes their place.
	 */
	private void updateVolumeVisibility(String track) {
		final SeekBar musicSeek = (SeekBar)musicDialog.findViewById(R.id.pref_music_volume);
		if(!track.equalsIgnoreCase("off")) {
    		// make visible
			musicSeek.setVisibility(View.VISIBLE);
			musicSeek.setProgress((int)GameSettings.musicVolume);
    		musicDialog.findViewById(R.id.txt_pref_music_volume).setVisibility(View.VISIBLE);
    		musicDialog.findViewById(R.id.space_above_bottom_btns).setVisibility(View.GONE);
    	} else {
    		// make invisible
    		musicSeek.setVisibility(View.GONE);
    		musicDialog.findViewById(R.id.txt_pref_music_volume).setVisibility(View.GONE);
    		musicDialog.findViewById(R.id.space_above_bottom_btns).setVisibility(View.VISIBLE);
    	}
	}

    /**
     * Maps a spinner position into the machine-name track array, which must be index-aligned with
     * the displayed musicTrackHuman array; an out-of-range position is logged and yields "off".
     */
    private String trackNameAt(int spinnerPosition) {
    	String trackName = "off";
    	final String[] trackArray = App.getContext().getResources().getStringArray(R.array.musicTrackComputer);
        if(spinnerPosition >= 0 && spinnerPosition < trackArray.length) {
        	trackName = trackArray[spinnerPosition];
		} else {
			Logger.error("SettingsActivity", "can't find music track");
		}
    	return trackName;
    }

    /**
     * Searches the machine-name array for GameSettings.musicTrack and returns its index, or logs
     * and returns 0 when it is absent.
     */
    private int trackIndexOf(String musicTrack) {
		final String[] trackArray = App.getContext().getResources().getStringArray(R.array.musicTrackComputer);
		for(int i = 0; i<trackArray.length; ++i) {
			if(trackArray[i].equals(GameSettings.musicTrack)) {
				return i;
			}
		}
		Logger.error("SettingsActivity", "can't find music track");
		return 0;
	}

	/**
	 * Builds the records text on every click: normal and hard records from App.prefs, then
	 * labyrinth records with App.mazePrefs passed to RecordStore.
	 */
	private void setupRecordsPref() {
		Preference recordsPref = getPreferenceScreen().findPreference("dialog_records");
        OnPreferenceClickListener listener = new OnPreferenceClickListener(){
			public boolean onPreferenceClick(Preference preference) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
				builder.setTitle(getString(R.string.records));
				String msgStr = "" + difficultyRecord(0) + "\n\n" + difficultyRecord(1) + "\n\n" + labyrinthRecord();
				builder.setMessage(msgStr);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface di, int which) {
						cancelDialog(di);
					}
				});
				builder.setCancelable(true);
				recordsDialog = builder.create();
				recordsDialog.show();
				recordsDialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
				return true;
			}
			// Level 0 selects the normal keys and any other value selects hard; without the red
			// ball option every key gets a _no_red_ball suffix. Each figure is the smaller of the
			// raw pref and RecordStore's value, and the sentinels 3600000 ms and 9999 mean no
			// record, shown as an empty field. Example: raw 95000 ms with RecordStore 90000 shows
			// 90000 formatted.
			private String difficultyRecord(int level) {
				SharedPreferences prefs = App.prefs;
				String timeKey = level == 0 ? ("rec_normal_min_time") : ("rec_hard_min_time");
				String redKey = level == 0 ? ("rec_normal_red_balls") : ("rec_hard_red_balls");
				// header string
				String difficultyStr = (level == 0)
						? (getString(R.string.rec_difficulty_normal))
						: (getString(R.string.rec_difficulty_hard));
				String recordStr = "" + difficultyStr;
				// records keys depend on whether we are using red ball or not
				if(!GameSettings.redBallOption) {
					timeKey += "_no_red_ball";
					redKey += "_no_red_ball";
				}
				
				// time record
				long defTime = prefs.getLong(timeKey, 3600000L);
				double recVal = RecordStore.getValue(timeKey, 3600.0f*1000.0f, "long", prefs);
				long timeRec = Math.min( (long)recVal, defTime);
				String timeStr = (timeRec < 3600000L) ? (TimeFormatter.formatDuration(getString(R.string.level_complete_seconds), timeRec)) : ("");
				recordStr += ("\n   " + getString(R.string.level_complete_time) + ": " + timeStr);
				
				// red ball record
				int defRedBalls = prefs.getInt(redKey, 9999);
				recVal = RecordStore.getValue(redKey, 9999.0f, "int", prefs);
				int redRec = Math.min( (int)recVal, defRedBalls);
				String redStr = (redRec < 9999) ? ("" + redRec) : ("");
				recordStr += ("\n   " + getString(R.string.total_game_red_balls) + ": " + redStr);
				return recordStr;
			}
			// Time takes the minimum as for the difficulty levels, but gold counts take the
			// maximum, so their sentinel is -1 and a negative value shows empty. Example: raw gold
			// 12 with RecordStore 15 shows 15. The all-games total uses the per-game gold figure
			// as its default when maze_gold_all_games is absent, and RecordStore reads it under
			// total_gold_all_games.
			private String labyrinthRecord() {
				long defTime, recTime, defGold, recGold;

				SharedPreferences prefs = App.mazePrefs;
				SharedPreferences defaultPrefs = App.prefs;
				
				String labStr = "";
				labStr += getString(R.string.difficulty_labyrinth);
				// time record
				defTime = defaultPrefs.getLong("rec_labyrinth_min_time", 3600000L);
				recTime = Math.min( (long)RecordStore.getValue("rec_labyrinth_min_time", 3600.0f*1000.0f, "long", prefs), defTime);
				String timeStr = (recTime < 3600000L) ? (TimeFormatter.formatDuration(getString(R.string.level_complete_seconds), recTime)) : ("");
				labStr += ("\n   " + getString(R.string.level_complete_time) + ": " + timeStr);
				// gold record
				defGold = (long)defaultPrefs.getInt("rec_labyrinth_num_gold", -1);
				recGold = Math.max( (int)RecordStore.getValue("rec_labyrinth_num_gold", -1.0f, "int", prefs), (int)defGold);
				String goldStr = (recGold >= 0) ? ("" + recGold) : ("");
				labStr += ("\n   " + getString(R.string.total_game_gold) + ": " + goldStr);
				// total gold all games
				defGold = defaultPrefs.getLong("maze_gold_all_games", recGold);
				recGold = Math.max( (long)RecordStore.getValue("total_gold_all_games", (float)recGold, "long", prefs), defGold);
				goldStr = (recGold >= 0) ? ("" + recGold) : ("");
				labStr += ("\n   " + getString(R.string.total_gold_all_games) + ": " + goldStr);
				return labStr;
			}
        };
        recordsPref.setOnPreferenceClickListener(listener);
	}

	/**
	 * Applies the new orientation to this activity at once as well as storing it in GameSettings;
	 * returning true lets the checkbox persist the value.
	 */
	private void setupOrientationPref() {
		CheckBoxPreference prefCheckBox = (CheckBoxPreference)getPreferenceManager().findPreference("screen_orientation");
		OnPreferenceChangeListener listener = new OnPreferenceChangeListener(){
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				try {
					GameSettings.screenOrientation = Boolean.valueOf(newValue.toString());
				    ScreenUtils.setOrientation(SettingsActivity.this);
				} catch(Throwable t) {
					Logger.errorWithThrowable("SettingsActivity", "error: ", t);
				}
				return true;
			}
		};
		prefCheckBox.setOnPreferenceChangeListener(listener);
	}
	
	/**
	 * Dismisses a records dialog that is still showing so it does not outlive the activity's
	 * window.
	 */
	@Override
	protected void onDestroy() {
		if(recordsDialog != null && recordsDialog.isShowing())
			recordsDialog.dismiss();
		super.onDestroy();
	}

	private void cancelDialog(DialogInterface di) {
		if(di != null)
			di.cancel();
	}
    
	/**
	 * Volume keys are routed to StartActivity's volume handling and consumed. Back closes the
	 * calibration overlay if it is shown, otherwise it finishes with no exit animation. Any other
	 * key returns false so default handling can apply.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean didUseKey = true;
		switch(keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			StartActivity.volumeUp();
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			StartActivity.volumeDown();
			break;
		case KeyEvent.KEYCODE_BACK:
			if(calibrateVisible) {
				hideCalibration();
			} else {
				finish();
				this.overridePendingTransition(0, 0);
			}
			break;
		default:
			didUseKey = false;
			break;
		}
		return didUseKey;
	}

}
