/*
 * Exercises RecordStore's level, classic, maze and labyrinth records and the ball totals. Values
 * are read back with -1 as the default, so a key never written shows as -1. setUp starts a new
 * player, turns the saved red-ball option off and fixes the hole speed at 10. Tests set
 * MotionTimer.phase before saving, and the expected keys show phase 0 writing under normal and
 * phase 1 under hard.
 */
package com.soltenix.android.ballroll.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.soltenix.android.ballroll.BallActivity;
import com.soltenix.android.ballroll.BallGameTest;
import com.soltenix.android.ballroll.MotionTimer;
import com.soltenix.android.ballroll.engine.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Records keep the best result, under keys per mode and red-ball option; totals add up. */
@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest
{
	private SharedPreferences p;

	@Before public void setUp() throws Exception
	{
		BallGameTest.newPlayer();
		BallActivity.savedRedBallOption = false;
		GameSettings.holeSpeed = 10;
		p = App.prefs;
	}

	private double get(String key)
	{
		return RecordStore.getValue(key, -1, key.contains("red") ? "int" : "long", p);
	}

	@Test public void levelRecordsKeepTheBestAndUnlockTheNext()
	{
		MotionTimer.phase = 0;
		RecordStore.saveLevelRecord(5000, 2, 1);
		RecordStore.saveLevelRecord(7000, 1, 1);
		RecordStore.saveLevelRecord(4000, 3, 1);
		// Time and red count are each kept at their lowest, separately: 4000 comes from the third
		// run and 1 from the second.
		assertEquals(4000, get("level_1_time_normal"), 0);
		assertEquals(1, get("level_1_red_normal"), 0);
		assertEquals(10, RecordStore.getValue("level_1_hole_speed", -1, "float", p), 0);
		assertTrue(p.getBoolean("level_1_red_enabled_normal", false));
		// A record on level 1 unlocks level 2, and the one on level 2 below unlocks level 3.
		assertEquals(2, p.getInt("level_normal_unlocked", 1));
		RecordStore.saveLevelRecord(9000, 0, 2);
		assertEquals(3, p.getInt("level_normal_unlocked", 1));

		MotionTimer.phase = 1;
		GameSettings.redBallOption = false;
		RecordStore.saveLevelRecord(6000, 0, 1);
		// With the red-ball option off, hard mode writes under the no_red_ball key, leaves the
		// plain hard key unset and leaves the normal unlock count at 3.
		assertEquals(6000, get("level_1_time_hard_no_red_ball"), 0);
		assertEquals(-1, get("level_1_time_hard"), 0);
		assertFalse(p.getBoolean("level_1_red_enabled_hard", true));
		assertEquals(2, p.getInt("level_hard_unlocked", 1));
		assertEquals(3, p.getInt("level_normal_unlocked", 1));
	}

	@Test public void classicRecordAndTotals()
	{
		RecordStore.saveClassicRecord(60000, 0, 0);
		RecordStore.saveClassicRecord(70000, 3, 0);
		// The slower 70000 run with 3 red balls changes neither the 60000 time nor the 0 red
		// count.
		assertEquals(60000, get("rec_normal_min_time"), 0);
		assertEquals(0, get("rec_normal_red_balls"), 0);
		assertTrue(p.getBoolean("has_record_easy_mode", false));
		assertEquals(2, p.getInt("uploaded_perfect_easy", 0));
		assertEquals(-1, get("rec_hard_min_time"), 0);

		RecordStore.addBallTotals(1000, 3);
		RecordStore.addBallTotals(500, 2);
		RecordStore.addBallTotals(0, 0);
		// 1000 + 500 + 0 gives 1500 and 3 + 2 + 0 gives 5; both ball counters grow by the same
		// amounts.
		assertEquals(1500, get("total_time_all_games"), 0);
		assertEquals(5, RecordStore.getValue("total_balls_all_games", 0, "int", p), 0);
		assertEquals(5, RecordStore.getValue("balls_since_upload", 0, "int", p), 0);
	}

	/** A maze level or the labyrinth finished with no gold keeps the gold record saved before. */
	@Test public void mazeRecordsKeepTheBestGold()
	{
		MotionTimer.phase = 3;
		RecordStore.saveMazeRecord(50000, 3, 1);
		// The 40000 run replaces the 50000 time; only the gold count stays at 3.
		RecordStore.saveMazeRecord(40000, 0, 1);
		RecordStore.saveLabyrinthRecord(500000, 20);
		RecordStore.saveLabyrinthRecord(400000, 0);
		SharedPreferences m = App.mazePrefs;
		assertEquals(40000, RecordStore.getValue("level_1_time_maze", -1, "long", m), 0);
		assertEquals(3, RecordStore.getValue("level_1_gold_maze", -1, "int", m), 0);
		assertEquals(400000, RecordStore.getValue("rec_labyrinth_min_time", -1, "long", m), 0);
		assertEquals(20, RecordStore.getValue("rec_labyrinth_num_gold", -1, "int", m), 0);
	}

	@Test public void aValueCountsOnlyUnderItsOwnKey()
	{
		RecordStore.saveLevelRecord(5000, 0, 1);
		// The string stored for level 1 is copied under level 2's key, yet it reads back as -1
		// there.
		p.edit().putString("level_2_time_normal_s", p.getString("level_1_time_normal_s", null)).commit();
		assertEquals(5000, get("level_1_time_normal"), 0);
		assertEquals(-1, get("level_2_time_normal"), 0);
	}
}
