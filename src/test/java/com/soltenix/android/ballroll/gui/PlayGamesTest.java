/*
 * Checks the start menu's Leaderboards and Achievements buttons when the device is offline, when
 * services answer, and when they fail. GoogleApiAvailability.result and the Games achievement and
 * leaderboard collections are static: tests set or clear them, and @After puts the result back.
 * Each outcome is read from the latest alert dialog's message or from the intent the start menu
 * started.
 */
package com.soltenix.android.ballroll.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.Games;
import com.soltenix.android.ballroll.FromStart;
import com.soltenix.android.ballroll.engine.App;
import com.soltenix.android.ballroll.util.GameSettings;
import com.soltenix.android.ballroll.util.RecordStore;
import com.soltenix.android.billard.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** Job 16: the Leaderboards and Achievements buttons of the start menu. */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest
{
	@After public void servicesBack()
	{
		// Puts success back so that a failing code does not carry into later tests.
		GoogleApiAvailability.result = ConnectionResult.SUCCESS;
	}

	@Test public void offlineAsksForInternet() throws Exception
	{
		StartActivity start = FromStart.launch();
		ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network info is what the app sees as being offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		start.findViewById(R.id.btn_leaderboards).performClick();
		FromStart.settle(1);
		assertEquals("An internet connection is required for Leaderboards.", message());
		// getNextStartedActivity returns null when the click opened no screen.
		assertNull(shadowOf(start).getNextStartedActivity());
	}

	@Test public void onlineSyncsPendingStatsAndOpensLeaderboards() throws Exception
	{
		// Cleared so that every count asserted below comes from this test's sync.
		Games.Achievements.increments.clear();
		Games.Achievements.unlocked.clear();
		Games.Leaderboards.scores.clear();
		GameSettings.redBallOption = true;
		// 12 balls, 5 gold and a classic record of 65000 ms with 0 red balls are pending. The
		// asserts expect them as achievement increments of 12 and 5, leaderboard scores of 12, 5
		// and 65000, and achievement_perfect unlocked.
		RecordStore.addBallTotals(30000, 12);
		RecordStore.addTotals(20000, 5);
		RecordStore.saveClassicRecord(65000, 0, 0);
		StartActivity start = FromStart.launch();
		start.findViewById(R.id.btn_leaderboards).performClick();
		FromStart.settle(1);

		Intent screen = shadowOf(start).getNextStartedActivity();
		assertEquals("stubs.games.SHOW_LEADERBOARDS", screen.getAction());
		assertEquals(Integer.valueOf(12), Games.Achievements.increments.get("achievement_100_balls"));
		assertEquals(Integer.valueOf(5), Games.Achievements.increments.get("achievement_1000_gold"));
		assertEquals(Arrays.asList("achievement_perfect"), Games.Achievements.unlocked);
		assertEquals(Long.valueOf(12), Games.Leaderboards.scores.get("leaderboard_balls_collected"));
		assertEquals(Long.valueOf(5), Games.Leaderboards.scores.get("leaderboard_gold_collected"));
		assertEquals(Long.valueOf(65000), Games.Leaderboards.scores.get("leaderboard_easy_levels_time"));
		// The pending-ball counter is back to 0 after the sync.
		assertEquals(0, (int) RecordStore.getValue("balls_since_upload", 0, "int", App.prefs));
	}

	@Test public void playServicesErrorShowsItsMessage() throws Exception
	{
		StartActivity start = FromStart.launch();
		// Set after launch, so the launch itself sees success; the test expects an error dialog
		// for this code.
		GoogleApiAvailability.result = 2;
		start.findViewById(R.id.btn_achievements).performClick();
		FromStart.settle(1);
		assertEquals("Google Play services could not be reached.", message());
		assertNull(shadowOf(start).getNextStartedActivity());
	}

	private static String message()
	{
		// Reads the message of the newest alert dialog; if none has been shown this fails rather
		// than returning null.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
