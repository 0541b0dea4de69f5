/*
 * Turns game results, device state and settings into Google Analytics events built with
 * HitBuilders.EventBuilder and sent through App.tracker. Each public method returns without
 * sending unless the tracker is usable: most check App.isTrackerReady(), while the interstitial
 * and banner methods only need a non-null App.tracker. The result methods bucket values at fixed
 * thresholds and compose a level id from input mode, difficulty and position. They pass both to
 * the private send helpers, emitting a count hit and then a time hit. MotionTimer.phase and
 * GameSettings are only read, never changed.
 */
package com.soltenix.android.ballroll.util;

import android.os.Build;

import com.soltenix.android.ballroll.Levels;
import com.soltenix.android.ballroll.MotionTimer;
import com.soltenix.android.ballroll.engine.App;
import com.google.android.gms.analytics.HitBuilders;

import java.util.Map;

public class Analytics {
	
	/**
	 * Sends a balls hit and then a time hit for one level. The id joins getLevelSuffix(), then N
	 * for MotionTimer.phase 0 or H for any other phase, then L_ and the padded position, so
	 * tiltOrSwipe 1, phase 0 and level 7 give sNL_07.
	 */
	public static void logLevelResult(long time, int ballsUsed, int levelPos) {
		if (!App.isTrackerReady()) {
			return;
		}

		String catId = getLevelSuffix() + (MotionTimer.phase == 0 ? "N" : "H") 
				+ "L_" + twoDigits(levelPos);

		String actId = MotionTimer.phase == 0 ? "normal" : "hard";
		
		long seconds = time / 1000;
		
		// The time bucket splits at 240 whole seconds: 239999 ms is 239 s and stays level_time,
		// while 240000 ms becomes level_time_long.
		String interval = seconds < 240 ? "level_time" : "level_time_long";
		String balls = ballsUsed < 15 ? "level_balls" : "level_balls_big"; 
		
		sendBallsEvent(balls, catId, actId, ballsUsed);
    	sendTimeEvent(interval, catId, actId, time);
	}
	
	private static void sendBallsEvent(String balls, String catId, String actId,
			int ballsUsed) {
		
		Map<String,String> hitParameters =
                new HitBuilders.EventBuilder().
                setCategory(balls).
                setAction(catId).
                setLabel(actId).
                setValue(ballsUsed).build();

		App.tracker.send(hitParameters);
	}

	/**
	 * Has the same event shape as sendBallsEvent; callers pass gold amounts as the value.
	 */
	private static void sendCountEvent(String interval, String catId, String actId,
				int ballsUsed) {
		
		Map<String,String> hitParameters =
                new HitBuilders.EventBuilder().
                setCategory(interval).
                setAction(catId).
                setLabel(actId).
                setValue(ballsUsed).build();

		App.tracker.send(hitParameters);
	}
	
	/**
	 * Integer division truncates, so 125900 ms is sent as 125.
	 */
	private static void sendTimeEvent(String interval, String catId, String actId,
			long time) {
		
		// the event value is the time in seconds
		Map<String,String> hitParameters =
		        new HitBuilders.EventBuilder().
		        setCategory(interval).
		        setAction(catId).
		        setLabel(actId).
		        setValue((int) (time / 1000L)).build();

		App.tracker.send(hitParameters);
	}

	/**
	 * Maps GameSettings.tiltOrSwipe to the id prefix: 1 gives s, 2 gives ts, and 0 or any other
	 * value gives an empty prefix, so mode 0 ids start with the difficulty letter.
	 */
	public static String getLevelSuffix() {
		String suffix = "";
		switch (GameSettings.tiltOrSwipe) {
			case 0:
				suffix = "";
				break;
			case 1:
				suffix = "s";
				break;
			case 2:
				suffix = "ts";
				break;
			default:
				suffix = "";
				break;
		}
		return suffix;
	}
	
	/**
	 * Reports a whole run: the difficulty goes in the action and GameSettings.colorSetKey in the
	 * label, passed through the helpers' catId and actId slots. Time splits at 3600 s and balls at
	 * 100.
	 */
	public static void logOverallTime(long time, int ballsUsed) {
		if (!App.isTrackerReady()) {
			return;
		}

		String action = MotionTimer.phase == 0 ? "normal" : "hard";
		String label = GameSettings.colorSetKey;

		long seconds = time / 1000;

		String interval = seconds < 3600 ? "overall_time" : "overall_time_long";
		String balls = ballsUsed < 100 ? "overall_balls" : "overall_balls_big";

		sendBallsEvent(balls, action, label, ballsUsed);
		sendTimeEvent(interval, action, label, time);
	}

	/**
	 * Maze levels report gold instead of balls under the fixed label maze. The id uses mL in place
	 * of the difficulty letter, so prefix ts and level 3 give tsmL_03. Time is compared in
	 * milliseconds here.
	 */
	public static void logMazeLevel(long time, int gold, int levelPos) {
		if (!App.isTrackerReady()) {
			return;
		}
		
		String interval = gold < 100 ? "level_gold" : "level_gold_big";
        String interval2 = time < 240000 ? "level_time" : "level_time_long";

		String catId = getLevelSuffix() + "mL" + "_" + twoDigits(levelPos);
		String actId = "maze";
		
        sendCountEvent(interval, catId, actId, gold);
    	sendTimeEvent(interval2, catId, actId, time);
	}

	/**
	 * Adds one leading zero below 10: 5 gives 05, while 10 and above are unchanged, so 100 stays
	 * 100.
	 */
	private static String twoDigits(int n) {
		if (n >= 10) {
			return "" + n;
		} else {
			return "0" + n;
		}
	}

	/**
	 * The action is the screen size name. The label is soundOFF when SoundUtils reports sound
	 * disabled, otherwise soundAll or soundFew depending on App.soundEnabled. Gold splits at 700
	 * and time at 3600 s.
	 */
	public static void logOverallGold(long time, int gold) {
		if (!App.isTrackerReady()) {
			return;
		}

		String catId = ScreenUtils.getScreenSizeName();
		String actId;
		if (!SoundUtils.isEnabled()) {
			actId = "soundOFF";
		} else if (App.soundEnabled) {
			actId = "soundAll";
		} else {
			actId = "soundFew";
		}

		long seconds = time / 1000;

		String interval = seconds < 3600 ? "overall_time" : "overall_time_long";
		String interval2 = gold < 700 ? "overall_gold" : "overall_gold_big";

		sendCountEvent(interval2, catId, actId, gold);
		sendTimeEvent(interval, catId, actId, time);
	}

	public static void logAccelerometerNotWorking() {
		
		if (!App.isTrackerReady()) {
			return;
		}
        
		String label = Levels.getCurrentName();
		// The value is 1 when MotionTimer.phase is 3 and 0 otherwise; the string is parsed back to
		// an int for setValue.
		String bugValue = MotionTimer.phase == 3 ? "1" : "0";
        
        Map<String,String> hitParameters =
                new HitBuilders.EventBuilder().
                	setCategory("no_acc").
                	setAction("acc_not_working").
                	setLabel(label).
                	setValue(Integer.valueOf(bugValue)).build();
				
        App.tracker.send(hitParameters);	
	}

	public static void logAccelerometerMissing() {
		if (!App.isTrackerReady()) {
			return;
		}
		
		String label = Levels.getCurrentName();
		int bugValue = Build.VERSION.SDK_INT;
		
        Map<String,String> hitParameters =
                new HitBuilders.EventBuilder().
                	setCategory("no_acc").
                	setAction("acc_not_present").
                	setLabel(label).
                	setValue(bugValue).build();
				
        App.tracker.send(hitParameters);
	}

	public static void logInterstitial(String loc, boolean paused) {
		// Only a null tracker stops this hit; isTrackerReady() is not consulted.
		if (App.tracker == null) {
			return;
		}
		
		String action = paused ? "pause" : "stScr";
		
		Map<String,String> hitParameters =
                new HitBuilders.EventBuilder().
                	setCategory("interst").
                	setAction(loc).
                	setLabel(action).
                	build();
        App.tracker.send(hitParameters);
	}
	
	public static void logBannerLoad(String provider) {
		if (App.tracker == null) {
			return;
		}
		
		Map<String,String> hitParameters = 
	        new HitBuilders.EventBuilder().
	        	setCategory("banner").
	        	setAction("loadB").
	        	setLabel(provider).
	        	build();
		App.tracker.send(hitParameters);
	}
	
	public static void logButtonPress(int type, String from, int launchedGame) {
	
		if (!App.isTrackerReady()) {
			return;
		}
		
		// Any Throwable while building or sending is swallowed without logging.
		try {
			String category = "btn_achieve";
			if (type == 1) {
				category = "btn_lead";
			}
			
			Map<String,String> hitParameters =
	                new HitBuilders.EventBuilder().
	                	setCategory("btn_press").
	                	setAction(from).
	                	setLabel(category).
	                	setValue(launchedGame).build();
			App.tracker.send(hitParameters);
		} catch(Throwable ex) {}
	}
	
	public static void logServiceError(int errorCode, String msg) {
		
		if (!App.isTrackerReady()) {
			return;
		}
		
		try {
			// Error code 3 becomes the label code3, and msg becomes the action.
			Map<String,String> hitParameters = new HitBuilders.EventBuilder()
				.setCategory("servErrDlgCancel").
				setAction(msg).
				setLabel("code" + errorCode).
				build();
			App.tracker.send(hitParameters);
		} catch(Throwable ex) {}
	}

	public static void logConfig(boolean configProcessed, String status) {
		
		// Nothing is sent unless configProcessed is true, even when the tracker is ready.
		if (configProcessed && App.isTrackerReady()) {
			
			try {
				Map<String,String> hitParameters = new HitBuilders.EventBuilder()
	            	.setCategory("cfg")
	            	.setAction(status)
	            	.build();
				App.tracker.send(hitParameters);
			} catch(Throwable ex) {}
		
        }
	}
	
	/**
	 * The volume is cast to long, dropping any fraction, so 42.9 is sent as 42. Failures go to
	 * Logger with an empty tag and message.
	 */
	public static void logVolumeChanged(String trackName, double electedVol) {
		if (App.isTrackerReady()) {
			try {
				App.tracker.send(new HitBuilders.EventBuilder()
					.setCategory("setting_changed")
					.setAction("music_volume").
					setLabel(trackName).
					setValue((long)electedVol).build());
			} catch (Throwable e) {
				Logger.errorWithThrowable("", "", e);
			}
		}
	}
	
	public static void logMusicTrackStart(String newTrack) {
		if (App.isTrackerReady()) {
			try {
				App.tracker.send(new HitBuilders.EventBuilder()
					.setCategory("setting_start")
					.setAction("music_track_s")
					.setLabel(newTrack)
					.build());
			} catch (Throwable e) {
				Logger.errorWithThrowable("", "", e);
			}
		}
	}
	
	public static void logMusicTrackChanged(String newTrack) {
		if (App.isTrackerReady()) {
			try {
				App.tracker.send(new HitBuilders.EventBuilder()
					.setCategory("setting_changed")
					.setAction("music_track")
					.setLabel(newTrack)
					.build());
			} catch (Throwable e) {
				Logger.errorWithThrowable("", "", e);
			}
		}
	}
	
	/**
	 * The value records GameSettings.screenOrientation as 1 for true and 0 for false alongside the
	 * chosen color.
	 */
	public static void logBackgroundColor(String color) {
		if (App.isTrackerReady()) {
			try {
				App.tracker.send(new HitBuilders.EventBuilder()
					.setCategory("setting_changed")
					.setAction("bg_color")
					.setLabel(color)
					.setValue(GameSettings.screenOrientation ? 1 : 0)
					.build());
			} catch (Throwable e) {
				Logger.errorWithThrowable("", "", e);
			}
		}
	}

	public static void logClientError() {
		
		if (App.isTrackerReady()) {
			
			try {
				
				String lang = App.getContext().getResources().getConfiguration().locale.getLanguage();
				String appName = App.getContext().getPackageName();
				
				App.tracker.send(
						
					new HitBuilders.EventBuilder()
					.setCategory("err_cln")
					.setAction(appName)
					.setLabel(lang)
					.build()
					
				);
			
			} catch (Throwable e) {
				Logger.errorWithThrowable("", "", e);
			}
		}
	}
}
