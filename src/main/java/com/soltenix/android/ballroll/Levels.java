/*
 * Static values and helpers of the game. Level counts and preference keys depend on
 * MotionTimer.phase, which is read at each call. A key fetched before a phase change therefore
 * names the old mode's entry. init needs App's context and must run before densityScale holds the
 * device's value; until then it is 1.
 */
package com.soltenix.android.ballroll;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;

import com.soltenix.android.ballroll.engine.App;
import com.soltenix.android.ballroll.util.GameSettings;

/**
 * Level counts, progress keys and the fixed values of the game. Phase 0 is classic, 1 hard and any
 * other phase the labyrinth.
 */
public class Levels {

	/** Address of the remote config, the config stand-in on this machine unless set otherwise. */
	public static String configUrl = System.getProperty("config.url", "http://localhost:8642/config.txt");

	/** Package the app is published under; App.isPackageMatch compares the installed one with it. */
	public static final String productionPackage = "com.soltenix.android.billard";

	/** Placeholder ad ids, used until the config gives others. */
	public static final String interstitialAdUnitId = "placeholder-interstitial";
	public static final String admobBannerId = "placeholder-banner";

	/** Tilt calibration offsets, subtracted from the accelerometer readings. */
	public static double accelOffsetX = 0;
	public static double accelOffsetY = 0;

	/** Display density, set by init. */
	public static float densityScale = 1f;

	/** Ball size before the vary-size factor and the density scaling. */
	public static int baseBallSize = 40;
	public static int ballSize = 40;
	public static int ballBoundSize = 40;

	/** Ball counts: the factor on 2^(level-1), the cap of every level and of the levels past 7. */
	public static double ballMultiplier = 1.0;
	public static int baseMaxBalls = 64;
	public static int hardMaxBalls = 48;

	/** Colours that some levels from 32 on give in place of the palette colours. */
	public static int colorLevelA = Color.rgb(0, 200, 255);
	public static int colorLevelB = Color.rgb(170, 255, 0);
	public static int colorLevelC = Color.rgb(255, 120, 200);
	public static int colorLevelD = Color.rgb(0, 150, 60);

	/** Level colours when the stored lists can't be parsed; the same as their default strings. */
	public static String[] defaultEasyColors = {"white", "white", "white", "white", "yellow", "green",
			"white"};
	/**
	 * 46 entries, one per hard level as getLevelCount gives for phase 1, against seven easy ones
	 * for the seven classic levels.
	 */
	public static String[] defaultHardColors = {"white", "white", "white", "white", "yellow", "steel",
			"white", "green", "green", "blue", "blue", "magenta", "white", "white", "steel", "steel",
			"yellow", "yellow", "green", "green", "blue", "blue", "magenta", "steel", "steel", "steel",
			"steel", "white", "white", "white", "white", "white", "white", "white", "white", "white",
			"white", "white", "white", "white", "white", "white", "white", "white", "white", "white"};

	public static void init() {
		// The density from the display metrics, e.g. 2.0 on a screen with two pixels per dp.
		densityScale = App.getContext().getResources().getDisplayMetrics().density;
	}

	/** The manifest's versionCode, or 0 when the package can't be read. */
	public static int getVersionCode() {
		Context context = App.getContext();
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static int getLevelCount() {
		// Phase 0 has 7 levels, phase 1 has 46 and any other phase has 14.
		return MotionTimer.phase == 0 ? 7 : (MotionTimer.phase == 1 ? 46 : 14);
	}

	/** Highest level of the current mode the player may open; finishing it unlocks the next. */
	public static int getUnlockedLevel() {
		// A key that is not set reads as 1, so a new player starts with only level 1 open.
		return App.prefs.getInt(getUnlockedLevelKey(), 1);
	}

	public static String getUnlockedLevelKey() {
		// One unlock key per mode, chosen by the same phase test as getLevelCount.
		return MotionTimer.phase == 0 ? "level_normal_unlocked"
				: (MotionTimer.phase == 1 ? "level_hard_unlocked" : "level_maze_unlocked");
	}

	/**
	 * Key of the current mode's skip flag: 1 once excluded levels were skipped, 10 once that
	 * unlocked the mode.
	 */
	public static String getHighestLevelKey() {
		return MotionTimer.phase == 0 ? "keyHasSkippedEasy"
				: (MotionTimer.phase == 1 ? "keyHasSkippedHard" : "keyHasSkippedMaze");
	}

	public static boolean isHardLocked() {
		// Reads the flag in GameSettings; Levels keeps no lock state of its own.
		return !GameSettings.unlockedHard;
	}

	/** The device's model, the label of the accelerometer events. */
	public static String getCurrentName() {
		return Build.MODEL;
	}

	/** Key in App.prefs that records the one-time clean-up of the app's old files. */
	public static String cleanupPrefKey() {
		// The key is fixed, so every caller checks and sets the same entry.
		return "old_cache_cleared";
	}
}
