/*
 * Robolectric tests of GameSettings' unlock rules. setUp makes a new player through BallGameTest,
 * and each test writes preference values, then calls one loader or unlock method. tearDown puts
 * the static phase and unlock flags back so no test inherits another's unlocks.
 */
package com.soltenix.android.ballroll.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soltenix.android.ballroll.BallGameTest;
import com.soltenix.android.ballroll.MotionTimer;
import com.soltenix.android.ballroll.engine.App;
import com.soltenix.android.ballroll.gui.StartActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Unlocking: excluded levels while a mode is locked, and what unlocks a mode. */
@RunWith(RobolectricTestRunner.class)
public class GameSettingsTest
{
	@Before public void setUp() throws Exception
	{
		BallGameTest.newPlayer();
	}

	@After public void tearDown()
	{
		MotionTimer.phase = 0;
		GameSettings.unlockedEasy = GameSettings.unlockedHard = GameSettings.unlockedMaze = false;
	}

	@Test public void excludedLevelsFromTheConfig()
	{
		// Lists are level numbers joined by underscores, so "3_5" reads as levels 3 and 5 and
		// keeps easy locked. "N" and the unreadable "x" exclude nothing and leave their modes
		// unlocked.
		App.defaultPrefs.edit().putString("keyExLevelsEasy", "3_5").putString("keyExLevelsHard", "N")
				.putString("keyExLevelsMaze", "x").commit();
		GameSettings.loadExLevels();
		assertEquals(Arrays.asList(3, 5), GameSettings.exLevelsEasy);
		assertFalse(GameSettings.unlockedEasy);
		assertTrue("nothing excluded", GameSettings.unlockedHard);
		assertTrue("an unreadable list excludes nothing", GameSettings.unlockedMaze);
	}

	@Test public void firstRedBallLevelSkipsExcludedLevelsWhileLocked()
	{
		MotionTimer.phase = 1;
		// With levels 5 and 6 excluded and 5 as the first red-ball level, a locked mode moves on
		// to 7, the first level not excluded. Once the mode is unlocked, the excluded 5 is
		// allowed.
		App.defaultPrefs.edit().putString("keyExLevelsHard", "5_6").putInt("keyFirstLevelRedBallHard", 5).commit();
		GameSettings.loadExLevels();
		GameSettings.loadLevelDefaults();
		assertEquals(7, GameSettings.findNextRedBallLevel());
		GameSettings.unlockedHard = true;
		assertEquals(5, GameSettings.findNextRedBallLevel());
	}

	@Test public void progressAndSkipFlagsUnlockAtStart()
	{
		// At start, a skip flag of 10 unlocks its mode while 1 does not. level_maze_unlocked 2
		// unlocks the maze only through unlockOnProgress.
		App.prefs.edit().putInt("keyHasSkippedEasy", 1).putInt("keyHasSkippedHard", 10)
				.putInt("level_maze_unlocked", 2).commit();
		GameSettings.unlockOnSkips();
		assertFalse(GameSettings.unlockedEasy);
		assertTrue(GameSettings.unlockedHard);
		assertFalse(GameSettings.unlockedMaze);
		GameSettings.unlockOnProgress();
		assertTrue(GameSettings.unlockedMaze);
		assertFalse(GameSettings.unlockedEasy);
	}

	/** Back from a game, the flag of the mode just played unlocks it, once. */
	@Test public void skippedModeFlagUnlocksOnce()
	{
		MotionTimer.phase = 0;
		App.prefs.edit().putInt("keyHasSkippedEasy", 1).putInt("keyHasSkippedHard", 1).commit();
		// The easy flag of 1 unlocks easy and is rewritten as 10, the value
		// progressAndSkipFlagsUnlockAtStart shows unlocking at start. The hard flag stays 1.
		StartActivity.checkSkippedModes();
		assertTrue(GameSettings.unlockedEasy);
		assertEquals(10, App.prefs.getInt("keyHasSkippedEasy", 0));
		assertFalse(GameSettings.unlockedHard);
		assertEquals(1, App.prefs.getInt("keyHasSkippedHard", 0));
		GameSettings.unlockedEasy = false;
		// A second call finds 10, not 1, so it does not unlock again.
		StartActivity.checkSkippedModes();
		assertFalse(GameSettings.unlockedEasy);
	}
}
