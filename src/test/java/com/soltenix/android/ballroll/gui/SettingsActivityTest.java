/*
 * Works through SettingsActivity as a player would. openSettings launches the start menu, adds an
 * accelerometer and taps into the settings. Each test clicks preferences by key, answers the
 * dialogs they open, and then passes the settings result back to StartActivity with backToStart.
 * Finally it checks the statics the game reads. gameTilt opens the labyrinth and feeds it
 * readings, so calibration and axis options are checked on the game's smoothed tilt.
 */
package com.soltenix.android.ballroll.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.soltenix.android.ballroll.Ball;
import com.soltenix.android.ballroll.FromStart;
import com.soltenix.android.ballroll.engine.App;
import com.soltenix.android.ballroll.engine.GameActivityBase;
import com.soltenix.android.ballroll.engine.GameView;
import com.soltenix.android.ballroll.maze.MazeScreenActivity;
import com.soltenix.android.ballroll.maze.MazeView;
import com.soltenix.android.ballroll.util.GameSettings;
import com.soltenix.android.ballroll.util.RecordStore;
import com.soltenix.android.ballroll.util.SoundUtils;
import com.soltenix.android.billard.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest
{
	private StartActivity start;
	private SettingsActivity settings;

	@Before public void openSettings() throws Exception
	{
		start = FromStart.launch();
		// The sensor is added before settings are built, so options that depend on a tilt sensor
		// are present.
		FromStart.withAccelerometer();
		settings = FromStart.tap(start, R.id.btn_settings, SettingsActivity.class);
	}

	@After public void stopGame()
	{
		// Pauses a labyrinth game opened by gameTilt, because gameView is static and stays set
		// after the test.
		if (GameActivityBase.gameView instanceof MazeView)
		{
			((MazeView) GameActivityBase.gameView).pauseGame();
		}
	}

	/** Job 11: each setting chosen on the screen is in force once the player is back at the menu. */
	@Test public void settingsTakeEffectInNextGame()
	{
		click("wood_bg_color");
		ShadowAlertDialog wood = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Item 1 of the colour list is expected to give "blue".
		wood.clickOnItem(1);
		FromStart.settle(1);
		click("ball_colors");
		AlertDialog colors = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(colors).clickOnItem(0);
		shadowOf(colors).clickOnItem(2);
		shadowOf(colors).clickOnItem(3);
		// Items 0, 2 and 3 are toggled in the multi-choice list, and the choice is asserted only
		// after the positive button.
		colors.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		FromStart.settle(1);
		// Each click toggles a check box; the asserts below expect each one flipped from its value
		// when the test started.
		click("red_ball_option");
		click("wrap_around_map");
		click("vary_ball_size");
		click("play_animations");
		click("screen_orientation");
		click("tilt_or_swipe");
		// Item 1 switches the control to swipe, replacing the tilt that withAccelerometer wrote.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		FromStart.settle(1);
		// The orientation is applied to the settings screen at once, so it is checked before
		// leaving.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, settings.getRequestedOrientation());
		backToStart();

		assertEquals("blue", GameSettings.woodBgColor);
		assertEquals("blue|green", String.join("|", GameSettings.ballColors));
		assertFalse(GameSettings.redBallOption);
		assertFalse(Ball.reflecting);
		assertTrue(GameSettings.varyBallSize);
		assertFalse(MazeView.animate);
		assertTrue(GameSettings.screenOrientation);
		assertTrue(App.swipeControl);
		assertFalse(App.tiltControl);
	}

	/** Job 12: the music dialog's track, volume and sound boxes reach MusicPlayer, SoundUtils and the volume keys. */
	@Test public void musicAndSoundsDialog()
	{
		// A copy-on-write list lets await read it while the create listener adds players.
		final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();
		// Every data source reports a 60000 ms length and no preparation delay, so prepare
		// completes at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		click("music_prefs");
		Dialog dialog = ShadowDialog.getLatestDialog();
		((Spinner) dialog.findViewById(R.id.music_track_spinner)).setSelection(3);
		FromStart.settle(2);
		((SeekBar) dialog.findViewById(R.id.pref_music_volume)).setProgress(80);
		dialog.findViewById(R.id.check_sounds).performClick();
		// The music starts through posted work, so the newest player is polled until it reaches
		// STARTED.
		assertTrue("music plays", FromStart.await(() -> playing(players), 5000));
		ShadowMediaPlayer player = players.get(players.size() - 1);
		assertEquals(DataSource.toDataSource("android.resource://" + settings.getPackageName() + "/" + R.raw.t_rb),
				player.getDataSource());
		assertEquals(0.8f, player.getLeftVolume(), 0.001f);
		// The settings screen must report this result code, which backToStart passes on to the
		// start menu.
		assertEquals(4563, shadowOf(settings).getResultCode());

		AudioManager audio = (AudioManager) start.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		// One volume-up key press on the settings screen raises the music stream by one step, from
		// 5 to 6.
		settings.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		backToStart();
		assertFalse(SoundUtils.isEnabled());
	}

	/** Job 13: the records dialog shows the records the games stored. */
	@Test public void recordsDialog()
	{
		GameSettings.redBallOption = true;
		// The arguments are time in ms, red balls, and 0 for Classic or 1 for Hard. 65000 ms shows
		// as "01:05", 42000 ms as "42 secs" and 125000 ms as "02:05".
		RecordStore.saveClassicRecord(65000, 2, 0);
		RecordStore.saveClassicRecord(42000, 0, 1);
		RecordStore.saveLabyrinthRecord(125000, 7);
		RecordStore.addTotals(125000, 9);
		click("dialog_records");
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertEquals("Classic\n   Time: 01:05\n   Red balls: 2\n\nHard\n   Time: 42 secs\n   Red balls: 0\n\n"
				+ "Labyrinth\n   Time: 02:05\n   Gold: 7\n   Gold in all games: 9", message);
	}

	/** Job 14: the calibration ball follows the tilt; Calibrate stores clamped offsets that the game subtracts. */
	@Test public void tiltCalibration() throws Exception
	{
		click("dialog_calibrate");
		// Thirty equal readings give the smoothing time to settle on 3.0.
		for (int i = 0; i < 30; i++)
		{
			FromStart.tilt(3.0, -7.0);
		}
		assertEquals(3.0, TiltBallView.tiltX, 0.01);
		settings.findViewById(R.id.btn_calibrate).performClick();
		// Six rounds give the overlay 600 ms of looper time to close.
		FromStart.settle(6);
		assertNull("overlay closes", settings.findViewById(R.id.dlg_root));
		// The -7 reading is stored clamped to -4.905.
		assertEquals(-4.905f, App.defaultPrefs.getFloat("s_acc_offset_y", 0), 0.001f);

		backToStart();
		// A reading of (3, -4.905) minus the stored offsets (3, -4.905) gives 0 on both axes.
		double[] tilt = gameTilt(3.0, -4.905);
		assertEquals(0, tilt[0], 0.01);
		assertEquals(0, tilt[1], 0.01);
	}

	/** Job 15: invert X, invert Y, swap X/Y and Reset change the game's tilt mapping. */
	@Test public void advancedControls() throws Exception
	{
		click("advanced_prefs");
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.check_invert_y).performClick();
		// Reset clears the invert_y that was checked just before it.
		dialog.findViewById(R.id.btn_reset).performClick();
		assertFalse(App.prefs.getBoolean("invert_y", true));
		dialog.findViewById(R.id.check_invert_x).performClick();
		dialog.findViewById(R.id.check_swap_xy).performClick();
		backToStart();
		// (2, 5) swapped gives (5, 2), and negating X then gives the expected (-5, 2).
		double[] tilt = gameTilt(2, 5);
		assertEquals(-5, tilt[0], 0.01);
		assertEquals(2, tilt[1], 0.01);
	}

	/** Clicks the preference in the settings list, as a player's tap does. */
	private void click(String key)
	{
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			// Compared by identity, because the adapter's items are the Preference objects
			// themselves.
			if (adapter.getItem(i) == settings.findPreference(key))
			{
				list.performItemClick(null, i, adapter.getItemId(i));
				FromStart.settle(1);
				return;
			}
		}
		// Fails when the key is not listed, for instance when the option is hidden.
		fail("no preference " + key);
	}

	/** Leaves the settings and hands their result to the start menu. */
	private void backToStart()
	{
		// receiveResult finds the request code by matching this intent against the one the menu
		// used to start the settings.
		Intent request = new Intent(start, SettingsActivity.class);
		settings.finish();
		shadowOf(start).receiveResult(request, shadowOf(settings).getResultCode(), null);
		FromStart.settle(1);
	}

	/** Opens the labyrinth, sends one steady reading and returns the game's tilt. */
	private double[] gameTilt(double x, double y) throws Exception
	{
		// Resetting these makes each call open level 1 as a fresh labyrinth.
		MazeView.setLevelNr(1);
		MazeView.threadsStarted = false;
		FromStart.tap(start, R.id.btn_game_labyrinth, MazeScreenActivity.class);
		for (int i = 0; i < 30; i++)
		{
			FromStart.tilt(x, y);
		}
		// Both values are statics on GameView, read after the thirty readings have been smoothed.
		return new double[] {GameView.smoothedTiltX, GameView.smoothedTiltY};
	}

	private static boolean playing(List<ShadowMediaPlayer> players)
	{
		// Only the most recently created player counts.
		return !players.isEmpty() && players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED;
	}
}
