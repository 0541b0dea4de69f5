/*
 * End-to-end tests that start from the start menu, tap a mode and play levels through the real
 * activities. The accelerometer is driven by FromStart.tilt and Robolectric's main looper is
 * advanced by hand. playLevel is the shared driver: it answers dialogs, steers the chosen ball to
 * its nearest hole and draws frames until the level dialog appears. Static game state is set for a
 * new player before each test and put back after it, since later test classes share it.
 */
package com.soltenix.android.ballroll;

import static com.soltenix.android.ballroll.FromStart.follow;
import static com.soltenix.android.ballroll.FromStart.idle;
import static com.soltenix.android.ballroll.FromStart.sensors;
import static com.soltenix.android.ballroll.FromStart.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.TextView;

import com.soltenix.android.ballroll.engine.App;
import com.soltenix.android.ballroll.engine.GameActivityBase;
import com.soltenix.android.ballroll.gui.StartActivity;
import com.soltenix.android.ballroll.util.GameSettings;
import com.soltenix.android.ballroll.util.InterstitialAds;
import com.soltenix.android.ballroll.util.RecordStore;
import com.soltenix.android.ballroll.util.ScreenUtils;
import com.soltenix.android.ballroll.util.SoundUtils;
import com.soltenix.android.billard.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Jobs 4, 5, 7, 9, 10 and 19, played from the start menu with the accelerometer. */
@RunWith(RobolectricTestRunner.class)
public class BallGameTest
{
	/**
	 * A small canvas, reused for every frame: only the drawing calls matter, not the pixels.
	 */
	private static final Canvas canvas = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));

	/** The app as a new player has it once the config thread is done, on a phone with an accelerometer. */
	@Before public void setUp() throws Exception
	{
		newPlayer();
	}

	public static void newPlayer() throws Exception
	{
		// Waits for the config thread first, so its results do not land after the settings set
		// below.
		FromStart.awaitConfig();
		FromStart.withAccelerometer();
		App.startHardLevels = true;
		InterstitialAds.interstitialShowing = false;
		GameSettings.unlockedEasy = GameSettings.unlockedHard = GameSettings.unlockedMaze = false;
		GameSettings.redBallOption = true;
		// Reloads the excluded-level lists from the current preferences.
		GameSettings.loadExLevels();
		BallSimView.setLevelNr(1);
		SoundUtils.setEnabled(true);
	}

	/** Stops the holes' timer and puts back what the tests changed for later test classes. */
	@After public void tearDown()
	{
		if (game() != null)
		{
			game().pauseGame();
		}
		// Puts back the 64-ball cap that some tests lower to 1.
		Levels.baseMaxBalls = 64;
		MotionTimer.phase = 0;
		GameSettings.unlockedEasy = GameSettings.unlockedHard = GameSettings.unlockedMaze = false;
	}

	/** Opens the start menu and taps a mode button. */
	static StartActivity menu(int button) throws Exception
	{
		StartActivity start = FromStart.launch();
		start.findViewById(button).performClick();
		return start;
	}

	/** Returns the activity that tapping the mode button starts. */
	public static Activity tapMode(int button) throws Exception
	{
		// follow returns the activity that the tapped button started.
		return follow(menu(button));
	}

	public static BallSimView game()
	{
		// The view is a static of GameActivityBase, so this returns the game view created last,
		// which tearDown checks for null.
		return (BallSimView) GameActivityBase.gameView;
	}

	public static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Plays until the level dialog shows: taps OK on instructions, tilts the phone so that the
	 * first ball (the red one last) rolls to the nearest hole, and draws a frame whenever the game
	 * has asked for one, about 60 times a second.
	 */
	public static void playLevel(Activity a) throws Exception
	{
		// At most 1500 frames of about 16 ms each, roughly 24 seconds of play, before the test
		// fails.
		for (int frame = 0; frame < 1500; frame++)
		{
			if (visible(a, R.id.dlg_root))
			{
				// A dialog showing the level time ends the loop. Any other dialog, such as an
				// instruction, is confirmed with yes.
				if (visible(a, R.id.msg_level_time))
				{
					return;
				}
				a.findViewById(R.id.btn_yes).performClick();
			}
			BallSimView view = game();
			Ball ball = null;
			for (Ball b : view.ballEngine.balls)
			{
				// Takes the first ball, but swaps it for the next whenever the one held is red.
				// The red ball is therefore steered only when it is last in the list or alone.
				if (ball == null || ball.colorKey == BallEngine.RED)
				{
					ball = b;
				}
			}
			if (ball != null)
			{
				DeviceInfo hole = null;
				for (DeviceInfo h : BallSimView.holes)
				{
					if (hole == null || Math.hypot(h.x - ball.posX, h.y - ball.posY)
							< Math.hypot(hole.x - ball.posX, hole.y - ball.posY))
					{
						hole = h;
					}
				}
				// Adding 1e-9 keeps d above zero when the ball sits right on the hole.
				double dx = hole.x - ball.posX, dy = hole.y - ball.posY, d = Math.hypot(dx, dy) + 1e-9;
				// A tilt of length 2, opposite in sign to the direction from the ball to the hole.
				FromStart.tilt(-2 * dx / d, -2 * dy / d);
			}
			if (view.isDirty())
			{
				// Draws only when the view has asked for a frame, as the game would between
				// frames.
				view.draw(canvas);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			// The main looper gets 16 ms of fake time for the UI, and the real sleep gives the
			// hole timer thread the same.
			Thread.sleep(16);
		}
		fail("the level did not end");
	}

	/** Job 4: Classic, tilt the ball into the hole, the level dialog, records, Yes to level 2. */
	@Test public void classicLevelIsPlayedAndSaved() throws Exception
	{
		Activity a = tapMode(R.id.btn_game_normal);
		assertTrue(a instanceof BallActivity);
		assertEquals("the table fills the game view", ScreenUtils.subtractNavBarHeight(ScreenUtils.getScreenSize().y),
				game().getHeight());
		assertEquals(0, MotionTimer.phase);
		assertEquals(1, game().ballEngine.activeCount());
		playLevel(a);
		assertTrue(text(a, R.id.msg_level_time), text(a, R.id.msg_level_time).matches("Time: \\d+ secs, "));
		assertEquals("Red balls: 0", text(a, R.id.msg_level_redballs));
		assertEquals(2, App.prefs.getInt("level_normal_unlocked", 1));
		// The stored time must be under a minute; 3600000 is the default read when nothing is
		// stored.
		assertTrue(RecordStore.getValue("level_1_time_normal", 3600000, "long", App.prefs) < 60000);
		assertEquals(0, RecordStore.getValue("level_1_red_normal", 9999, "int", App.prefs), 0);
		assertEquals(1, RecordStore.getValue("total_balls_all_games", 0, "int", App.prefs), 0);
		a.findViewById(R.id.btn_yes).performClick();
		assertEquals(2, BallSimView.getLevelNr());
		// Level 2 starts with three balls, as in BallEngineTest.
		assertEquals(3, game().ballEngine.activeCount());
		assertFalse(visible(a, R.id.dlg_root));
		assertFalse(a.isFinishing());
	}

	/** Job 5: Hard, the hole moves (MotionTimer) and takes the tilted balls. */
	@Test public void hardLevelHasMovingHoles() throws Exception
	{
		// A cap of 1 on the ball count keeps the hard level short enough for playLevel.
		Levels.baseMaxBalls = 1;
		Activity a = tapMode(R.id.btn_game_hard);
		assertEquals(1, MotionTimer.phase);
		a.findViewById(R.id.btn_yes).performClick();
		DeviceInfo hole = BallSimView.holes.get(0);
		double x = hole.x, y = hole.y;
		// Waits up to 300 times 10 ms for the timer thread to move the hole 0.003 from its start.
		for (int i = 0; i < 300 && Math.hypot(hole.x - x, hole.y - y) < 0.003; i++)
		{
			Thread.sleep(10);
		}
		assertTrue("the hole moves", Math.hypot(hole.x - x, hole.y - y) >= 0.003);
		playLevel(a);
		assertEquals(2, App.prefs.getInt("level_hard_unlocked", 1));
		assertTrue(RecordStore.getValue("level_1_time_hard", 3600000, "long", App.prefs) < 60000);
		a.findViewById(R.id.btn_no).performClick();
		assertTrue(a.isFinishing());
	}

	/** Taps the level selector's tile of the level and follows into the game. */
	public static Activity tapTile(Activity selector, int level) throws Exception
	{
		android.view.ViewGroup grid = selector.findViewById(R.id.rel_layout);
		for (int i = 0; i < grid.getChildCount(); i++)
		{
			// Tiles are matched by their text, which is the level number.
			if (((TextView) grid.getChildAt(i)).getText().toString().equals("" + level))
			{
				grid.getChildAt(i).performClick();
				return follow(selector);
			}
		}
		fail("no tile " + level);
		return null;
	}

	/** Job 5: with hard still locked, a classic run whose remaining levels are excluded goes on to hard. */
	@Test public void classicRunGoesOnToHardWhileHardIsLocked() throws Exception
	{
		// Levels 2 to 7 are excluded, so finishing level 1 leaves no classic level to go to.
		App.defaultPrefs.edit().putString("keyExLevelsEasy", "2_3_4_5_6_7").commit();
		GameSettings.loadExLevels();
		Activity a = tapMode(R.id.btn_game_normal);
		playLevel(a);
		a.findViewById(R.id.btn_yes).performClick();
		assertEquals(1, MotionTimer.phase);
		assertEquals(1, BallSimView.getLevelNr());
		// Hard level 1 starts with four balls.
		assertEquals(4, game().ballEngine.activeCount());
		assertNotNull(game().levelFlow);
	}

	/** Job 7: the last classic level ends in the victory dialog with the totals; Rate opens the market. */
	@Test public void lastLevelShowsVictoryAndRate() throws Exception
	{
		Levels.baseMaxBalls = 1;
		// Off, so the last classic level ends in the victory dialog rather than going on to hard.
		App.startHardLevels = false;
		App.prefs.edit().putInt("level_normal_unlocked", 7).commit();
		Activity a = tapTile(tapMode(R.id.btn_game_normal), 7);
		assertEquals(7, BallSimView.getLevelNr());
		assertEquals(2, game().ballEngine.activeCount());
		playLevel(a);
		assertEquals("You finished every classic level.", text(a, R.id.msg_final_victory));
		assertTrue(text(a, R.id.msg_level_time), text(a, R.id.msg_level_time).matches("Total time: \\d+ secs"));
		assertTrue(text(a, R.id.msg_level_redballs).startsWith("Red balls: "));
		assertEquals("Rate", text(a, R.id.btn_yes));
		a.findViewById(R.id.btn_yes).performClick();
		Intent market = shadowOf(a).getNextStartedActivity();
		assertEquals("market://details?id=com.soltenix.android.billard", market.getDataString());
		assertTrue(a.isFinishing());
		// After Rate the activity finishes with result code 10.
		assertEquals(10, shadowOf(a).getResultCode());
		assertEquals(1, App.prefs.getInt("num_times_rated_app", 0));
	}

	/** Job 9: the pause button shows the overlay, which survives recreation; Resume, Restart, Exit. */
	@Test public void pauseOverlay() throws Exception
	{
		Intent intent = shadowOf(menu(R.id.btn_game_normal)).getNextStartedActivity();
		// Built from the intent the menu started, so that the controller can recreate the
		// activity.
		ActivityController<BallActivity> c = Robolectric.buildActivity(BallActivity.class, intent).setup();
		idle();
		c.get().findViewById(R.id.btn_yes).performClick();
		c.get().findViewById(R.id.im_pause_btn).performClick();
		assertTrue(visible(c.get(), R.id.llt_pause));
		assertEquals("Level 1", text(c.get(), R.id.txt_level_nr));
		assertTrue(text(c.get(), R.id.txt_stats).matches("Time: \\d+ secs\nRed balls: 0"));
		// Pausing takes the game view off the sensor listeners; resuming puts it back.
		assertFalse(shadowOf(sensors()).hasListener(game()));
		c.recreate();
		idle();
		BallActivity a = c.get();
		assertTrue("the pause survives recreation", visible(a, R.id.llt_pause));
		a.findViewById(R.id.btn_resume).performClick();
		assertFalse(visible(a, R.id.llt_pause));
		assertTrue(shadowOf(sensors()).hasListener(game()));
		a.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertTrue(visible(a, R.id.llt_pause));
		// Moves the first ball, so the restart check can see it placed again.
		game().ballEngine.balls.get(0).posX = 0.03;
		a.findViewById(R.id.btn_restart_level).performClick();
		assertFalse(visible(a, R.id.llt_pause));
		// Back at about 0.0166, the same spot as at the start, since the engine seeds its
		// placement with the level number.
		assertEquals(0.0166, game().ballEngine.balls.get(0).posX, 0.001);
		a.findViewById(R.id.im_pause_btn).performClick();
		a.findViewById(R.id.btn_exit_to_menu).performClick();
		assertTrue(a.isFinishing());
	}

	/** Job 10: the sound toggle in the game's menu switches the sounds and keeps the choice. */
	@Test public void soundToggle() throws Exception
	{
		Activity a = tapMode(R.id.btn_game_normal);
		android.view.Menu menu = new org.robolectric.fakes.RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		android.view.MenuItem item = menu.findItem(R.id.toggle_sounds);
		// The item names the action it would take, so with sounds on it reads Sounds off.
		assertEquals("Sounds off", item.getTitle().toString());
		a.onOptionsItemSelected(item);
		assertFalse(SoundUtils.isEnabled());
		assertEquals("Sounds on", item.getTitle().toString());
		assertFalse(App.defaultPrefs.getBoolean("are_sounds_on", true));
		// Reloading from the stored preferences keeps the sounds off.
		GameSettings.loadSettings();
		assertFalse(SoundUtils.isEnabled());
		a.onOptionsItemSelected(item);
		assertTrue(App.defaultPrefs.getBoolean("are_sounds_on", false));
		assertEquals("Sounds off", item.getTitle().toString());
	}

	/**
	 * Job 19: while classic is locked its excluded levels (2 and 3 from the config) are skipped,
	 * the level reached is unlocked, and back in the menu the skip flag unlocks classic once.
	 */
	@Test public void unlockingSkipsExcludedLevels() throws Exception
	{
		App.defaultPrefs.edit().putString("keyExLevelsEasy", "2_3").commit();
		GameSettings.loadExLevels();
		StartActivity start = menu(R.id.btn_game_normal);
		// The started intent is kept, so that the game's result can be delivered to the menu
		// below.
		Intent intent = shadowOf(start).peekNextStartedActivity();
		Activity a = follow(start);
		playLevel(a);
		a.findViewById(R.id.btn_yes).performClick();
		// Levels 2 and 3 are skipped, so Yes goes from level 1 to level 4, which is also unlocked.
		assertEquals(4, BallSimView.getLevelNr());
		assertEquals(4, App.prefs.getInt("level_normal_unlocked", 1));
		// Flag 1: levels were skipped, but classic is not yet unlocked.
		assertEquals(1, App.prefs.getInt("keyHasSkippedEasy", 0));
		assertFalse(GameSettings.unlockedEasy);
		a.findViewById(R.id.im_pause_btn).performClick();
		a.findViewById(R.id.btn_exit_to_menu).performClick();
		// Delivers the game's result to the start menu by hand; the menu's handling of that result
		// unlocks classic and sets the flag to 10.
		shadowOf(start).receiveResult(intent, shadowOf(a).getResultCode(), null);
		assertTrue(GameSettings.unlockedEasy);
		assertEquals(10, App.prefs.getInt("keyHasSkippedEasy", 0));
	}
}
