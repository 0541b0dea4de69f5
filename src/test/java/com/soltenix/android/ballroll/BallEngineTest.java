/*
 * Drives BallEngine by hand under Robolectric. Each test starts a BallActivity at a chosen phase
 * and level and pauses the game, so only the test's own step calls move the balls. The tests put
 * balls on holes or at the table's edge and check the active count, ballCount and the view's
 * red-ball count. They change static game state, so tearDown pauses the game and sets the phase
 * back.
 */
package com.soltenix.android.ballroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.soltenix.android.ballroll.engine.App;
import com.soltenix.android.ballroll.util.GameSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

/** The classic engine: holes take the balls and count them, red and wrong balls, the table's edge. */
@RunWith(RobolectricTestRunner.class)
public class BallEngineTest
{
	private ActivityController<BallActivity> controller;

	/** The engine of a level, seen before, held still: no tilt, no hole motion, steps made by the test. */
	private BallEngine level(int phase, int level) throws Exception
	{
		BallGameTest.newPlayer();
		BallActivity.savedRedBallOption = false;
		App.prefs.edit().putInt("numtimes_showed_instr_red_ball_at_start", 1)
				.putInt("numtimes_showed_instr_tiltphone_at_start", 1).commit();
		MotionTimer.phase = phase;
		BallSimView.setLevelNr(level);
		controller = Robolectric.buildActivity(BallActivity.class).setup();
		BallGameTest.game().pauseGame();
		Thread.sleep(20);
		return BallGameTest.game().ballEngine;
	}

	@After public void tearDown()
	{
		BallGameTest.game().pauseGame();
		MotionTimer.phase = 0;
	}

	private static void onHole(Ball ball, DeviceInfo hole)
	{
		ball.posX = hole.x;
		ball.posY = hole.y;
		// savePosition stops the ball where it was put, as reset does for every ball.
		ball.savePosition();
	}

	/** A hole of the ball's colour, or of another one; a hole shows the colour its balls are drawn with. */
	private static DeviceInfo hole(Ball ball, boolean same)
	{
		// The pixel at the bitmap's centre is taken as the colour the ball is drawn in.
		int drawn = ball.ballImage.getPixel(ball.ballImage.getWidth() / 2, ball.ballImage.getHeight() / 2);
		for (DeviceInfo h : BallSimView.holes)
		{
			assertNotEquals(Color.BLACK, h.color);
			// Returns the first hole whose colour key matches, or the first that differs when same
			// is false. The colour check then tells the two apart by the drawn colour.
			if ((h.colorKey == ball.colorKey) == same)
			{
				assertEquals("a hole shows the colour of its balls", same, h.color == drawn);
				return h;
			}
		}
		throw new AssertionError("no such hole");
	}

	@Test public void ballInHoleLeavesTheTableAndIsCounted() throws Exception
	{
		BallEngine engine = level(0, 2);
		assertEquals(3, engine.activeCount());
		Ball ball = engine.balls.get(1);
		DeviceInfo hole = BallSimView.holes.get(0);
		onHole(ball, hole);
		// One 15 ms step with no tilt: the ball at the hole's centre is taken.
		engine.step(0, 0, 0.015);
		assertEquals(2, engine.activeCount());
		assertFalse(engine.balls.contains(ball));
		assertEquals(1, engine.ballCount);
		assertEquals(hole, ball.hole);
		assertEquals(0, BallGameTest.game().getNumRedBalls());
	}

	/** The red ball sunk before the others counts and comes back; sunk last it ends the level. */
	@Test public void redBallCountsUntilLast() throws Exception
	{
		BallEngine engine = level(0, 3);
		assertEquals(7, engine.activeCount());
		Ball red = engine.balls.get(6);
		assertEquals(BallEngine.RED, red.colorKey);
		DeviceInfo hole = BallSimView.holes.get(0);
		onHole(red, hole);
		engine.step(0, 0, 0.015);
		// Still seven balls: the red one sank with six others left, so it counts once and is
		// placed back off the holes.
		assertEquals(7, engine.activeCount());
		assertEquals(0, engine.ballCount);
		assertEquals(1, BallGameTest.game().getNumRedBalls());
		assertTrue(engine.balls.contains(red));
		assertFalse(red.isTouching(1));
		for (Ball b : new ArrayList<Ball>(engine.balls))
		{
			if (b != red)
			{
				onHole(b, hole);
			}
		}
		// The six others sink together, leaving only the red ball.
		engine.step(0, 0, 0.015);
		assertEquals(1, engine.activeCount());
		onHole(red, hole);
		engine.step(0, 0, 0.015);
		assertEquals(0, engine.activeCount());
		// The red ball sunk last counts as sunk, so ballCount is seven and the red count stays at
		// 1.
		assertEquals(7, engine.ballCount);
		assertEquals(1, BallGameTest.game().getNumRedBalls());
	}

	/** Levels 31 to 38 colour their holes; a ball in a hole of another colour is a wrong ball. */
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Test public void wrongBallsOnColouredLevels() throws Exception
	{
		BallEngine engine = level(1, 36);
		try
		{
			// two balls of the level's colours; the holes may have moved before they were stopped
			engine.balls = engine.obstacles = new ArrayList<Ball>(engine.balls.subList(0, 2));
			onHole(engine.balls.get(0), hole(engine.balls.get(0), true));
			engine.step(0, 0, 0.015);
			assertEquals(0, BallGameTest.game().getNumRedBalls());
			// After the first ball sank, the second is at index 0.
			onHole(engine.balls.get(0), hole(engine.balls.get(0), false));
			engine.step(0, 0, 0.015);
			assertEquals(2, engine.ballCount);
			// The wrong ball shows in the red-ball count, and both sunk balls count in ballCount.
			assertEquals(1, BallGameTest.game().getNumRedBalls());
		}
		finally
		{
			// The final check relies on finishing and destroying the activity to put the player's
			// settings back.
			controller.get().finish();
			controller.pause().stop().destroy();
		}
		assertTrue("the player's red-ball option comes back", GameSettings.redBallOption);
	}

	/** A ball rolling into another that rests at the table's edge stops against it, not inside it. */
	@Test public void ballsDoNotPassThroughEachOther() throws Exception
	{
		// Off, so the edge bounces rather than wraps; loadSettings after setup reads it.
		App.defaultPrefs.edit().putBoolean("wrap_around_map", false).commit();
		BallEngine engine = level(0, 2);
		GameSettings.loadSettings();
		engine.balls = engine.obstacles = new ArrayList<Ball>(engine.balls.subList(0, 2));
		Ball front = engine.balls.get(0), back = engine.balls.get(1);
		front.posX = BallSimView.scaleX - front.radius;
		back.posX = front.posX - 0.012;
		front.posY = back.posY = 0.02;
		front.savePosition();
		back.savePosition();
		for (int i = 0; i < 60; i++)
		{
			engine.step(2, 0, 0.015);
			// Each step must keep the centres at least the two radii apart, allowing 1e-9 for
			// rounding.
			assertTrue("apart at step " + i, front.posX - back.posX >= front.radius + back.radius - 1e-9);
		}
		assertEquals(2, engine.activeCount());
		// Centres within 0.006 of each other mean the back ball has closed the gap.
		assertTrue("rolled up to the other ball", front.posX - back.posX < 0.006);
		// pushed into each other at the edge, they can still roll apart
		back.posX = front.posX - 0.001;
		back.savePosition();
		for (int i = 0; i < 30; i++)
		{
			engine.step(-2, 0, 0.015);
		}
		assertTrue("apart again", front.posX - back.posX >= front.radius + back.radius);
	}

	/** With wrap_around_map a ball leaving one edge comes in at the other; without it, it bounces. */
	@Test public void tableEdgeWrapsOrReflects() throws Exception
	{
		for (boolean wrap : new boolean[] {true, false})
		{
			App.defaultPrefs.edit().putBoolean("wrap_around_map", wrap).commit();
			BallEngine engine = level(0, 1);
			GameSettings.loadSettings();
			Ball ball = engine.balls.get(0);
			double limit = BallSimView.scaleX - ball.radius;
			// Starts 0.0005 inside the edge, is pushed outward for five steps and then rolls
			// freely for 55.
			ball.posX = limit - 0.0005;
			ball.posY = 0.02;
			ball.savePosition();
			double maxX = -1, minX = 1;
			for (int i = 0; i < 60; i++)
			{
				engine.step(i < 5 ? 2 : 0, 0, 0.015);
				maxX = Math.max(maxX, ball.posX);
				minX = Math.min(minX, ball.posX);
			}
			assertTrue(maxX <= limit);
			if (wrap)
			{
				// Wrapping means the ball came in near the far edge, past 90% of the limit.
				assertTrue("wraps to the left edge", minX < -limit * 0.9);
			}
			else
			{
				// Bouncing means the ball never crossed the centre and ends at least 0.001 inside
				// the edge.
				assertTrue("bounces back", minX > 0 && ball.posX < limit - 0.001);
			}
		}
	}
}
