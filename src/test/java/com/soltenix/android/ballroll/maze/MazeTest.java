/*
 * Robolectric tests of the labyrinth mode. The maze generator and A* solver are checked on their
 * own grids, while ball physics runs on real PhysicsThread instances against a MazeView opened
 * through MazeScreenActivity. After each open, the view is read from the static
 * GameActivityBase.gameView and kept in a field so the After method can pause it whatever the test
 * did. The ball is steered either by writing MazeView's static smoothed tilt (roll) or through
 * FromStart.tilt along an A* path (rollTo). Timing is real: waits use wall-clock limits and short
 * sleeps.
 */
package com.soltenix.android.ballroll.maze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.TextView;

import com.soltenix.android.ballroll.FromStart;
import com.soltenix.android.ballroll.MotionTimer;
import com.soltenix.android.ballroll.engine.App;
import com.soltenix.android.ballroll.engine.GameActivityBase;
import com.soltenix.android.ballroll.gui.StartActivity;
import com.soltenix.android.ballroll.maze.pathfinding.AStarSolver;
import com.soltenix.android.ballroll.maze.uts.Coin;
import com.soltenix.android.ballroll.maze.uts.Marker;
import com.soltenix.android.ballroll.util.GameSettings;
import com.soltenix.android.ballroll.util.ScreenUtils;
import com.soltenix.android.billard.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MazeTest
{
	/**
	 * The view under test, set by the tests that open a maze.
	 */
	private MazeView view;

	@After public void stopThreads()
	{
		// JUnit makes a new instance for each test, so view is null in the tests that only build
		// grids.
		if (view != null)
		{
			view.pauseGame();
		}
	}

	/**
	 * Job 6: Labyrinth opens the maze; tilting rolls the ball over gold to the goal; after the
	 * ball's launch animation (frames drawn here) the dialog shows time and gold.
	 */
	@Test public void labyrinthFromStartMenu() throws Exception
	{
		StartActivity start = FromStart.launch();
		MazeView.setLevelNr(1);
		MazeView.threadsStarted = false;
		FromStart.withAccelerometer();
		MazeScreenActivity maze = FromStart.tap(start, R.id.btn_game_labyrinth, MazeScreenActivity.class);
		view = (MazeView) GameActivityBase.gameView;
		assertEquals("the maze fills the game view", ScreenUtils.subtractNavBarHeight(ScreenUtils.getScreenSize().y),
				view.getHeight());

		// The first coin and the cell of the first marker, which these tests treat as the goal,
		// are the two stops of the roll.
		Coin coin = view.maze.getHoles().get(0);
		MazeCell goal = view.maze.getRects().get(0).getCell();
		rollTo(coin.cell);
		rollTo(goal);
		// At most 100 frames are drawn, each followed by one settle and a 20 ms sleep, so the wait
		// lasts at least about 2 s before the dialog check fails.
		Canvas frame = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 100 && !FromStart.visible(maze, R.id.dlg_root); i++)
		{
			view.draw(frame);
			FromStart.settle(1);
			FromStart.sleep(20);
		}
		assertTrue("level dialog", FromStart.visible(maze, R.id.dlg_root));
		int gold = view.getNumGold();
		assertTrue(gold >= 1);
		assertTrue(((TextView) maze.findViewById(R.id.msg_level_time)).getText().toString().startsWith("Time: "));
		assertEquals("Gold: " + gold, ((TextView) maze.findViewById(R.id.msg_level_redballs)).getText().toString());
		// Finishing level 1 stores 2 as the highest unlocked maze level. The default of 1 would
		// mean nothing was saved.
		assertEquals(2, App.prefs.getInt("level_maze_unlocked", 1));
	}

	/** Every cell is reachable, and cells are linked exactly where no wall stands between them. */
	@Test public void generatedMazeLinksEveryCellThroughOpenWalls()
	{
		for (int level : new int[] {1, 5, 12})
		{
			MazeView.setLevelNr(level);
			// Sizes follow the level: level 1 gives 4 and 7, and levels 5 and 12 both give 8 and
			// 11, since 12 % 7 is 5.
			MazeGenerator generator = new MazeGenerator(3 + level % 7, 6 + level % 7);
			generator.generate();
			MazeGrid grid = generator.getMaze();
			// reached works as a breadth-first queue. Index i walks it while new neighbours are
			// appended, so the loop ends when no cell adds anything new.
			ArrayList<MazeCell> reached = new ArrayList<MazeCell>();
			reached.add(grid.getCell(0, 0));
			for (int i = 0; i < reached.size(); i++)
			{
				for (MazeCell next : reached.get(i).getNeighbors())
				{
					if (!reached.contains(next))
					{
						reached.add(next);
					}
				}
			}
			// Reaching every cell from (0, 0) means the maze is connected.
			assertEquals(grid.rows * grid.columns, reached.size());
			for (int r = 0; r < grid.rows; r++)
			{
				for (int c = 0; c < grid.columns; c++)
				{
					MazeCell cell = grid.getCell(r, c);
					// Only the cell below and the cell to the right are checked, which covers each
					// adjacent pair once. A pair whose other cell equals this one is skipped, and
					// that is the only guard for the last row and column.
					for (MazeCell other : new MazeCell[] {grid.getCell(r + 1, c), grid.getCell(r, c + 1)})
					{
						if (!other.equals(cell))
						{
							// A link and a missing wall must go together both ways: linked cells
							// have no wall between them, and unlinked ones have one.
							assertEquals(cell + " / " + other, cell.getNeighbors().contains(other),
									grid.findWallBetween(cell, other) == null);
						}
					}
				}
			}
		}
	}

	/** A* goes cell by linked cell from start to goal by the shortest way, and finds nothing where no wall is open. */
	@Test public void aStarPathFollowsLinksOrIsEmpty()
	{
		MazeView.setLevelNr(4);
		MazeGenerator generator = new MazeGenerator(5, 7);
		generator.generate();
		MazeGrid grid = generator.getMaze();
		MazeCell start = grid.getCell(0, 0);
		MazeCell goal = grid.getCell(4, 6);
		// The path leaves out the start and ends at the goal, so each step is checked against the
		// previous cell's links, beginning from start.
		ArrayList<MazeCell> path = new AStarSolver(grid).findPath(start, goal);
		MazeCell previous = start;
		for (MazeCell cell : path)
		{
			assertTrue(previous + " -> " + cell, previous.getNeighbors().contains(cell));
			previous = cell;
		}
		assertEquals(goal, previous);
		assertFalse(path.contains(start));

		// A fresh MazeGrid that is never generated has no links, so no path exists.
		MazeGrid closed = new MazeGrid(3, 3);
		assertTrue(new AStarSolver(closed).findPath(closed.getCell(0, 0), closed.getCell(2, 2)).isEmpty());

		// two ways round a loop: the path takes the shorter, four steps
		MazeGrid loop = new MazeGrid(3, 3);
		// The links form the loop (0,0), (1,0), (1,1), (0,1), plus a tail (0,2), (1,2), (2,2),
		// with (2,1) a dead end. The short way is (0,1), (0,2), (1,2), (2,2): four cells, since
		// the start is left out, against six going round through (1,0) and (1,1).
		for (int[] l : new int[][] {{0, 0, 1, 0}, {0, 0, 0, 1}, {0, 1, 1, 1}, {0, 1, 0, 2}, {0, 2, 1, 2}, {1, 0, 1, 1},
				{1, 1, 2, 1}, {1, 2, 2, 2}})
		{
			// Each link is added on both cells so it holds in either direction.
			loop.getCell(l[0], l[1]).addNeighbor(loop.getCell(l[2], l[3]));
			loop.getCell(l[2], l[3]).addNeighbor(loop.getCell(l[0], l[1]));
		}
		assertEquals(4, new AStarSolver(loop).findPath(loop.getCell(0, 0), loop.getCell(2, 2)).size());
	}

	/** Against a wall the ball stops outside it; through an opening it rolls on into the next cell. */
	@Test public void ballStopsAtWallsAndRollsThroughOpenings() throws Exception
	{
		openMaze(1);
		view.pauseGame();
		MazeCell goal = view.maze.getRects().get(0).getCell(), walled = null, open = null;
		int[] toWall = null, toOpen = null;
		// The scan keeps the last walled step and the last open step it meets toward the right or
		// down. It leaves out any pair that touches the goal, since reaching the goal ends the
		// level.
		for (int x = 0; x < view.maze.rows; x++)
		{
			for (int y = 0; y < view.maze.columns; y++)
			{
				for (int[] d : new int[][] {{1, 0}, {0, 1}})
				{
					MazeCell cell = view.maze.getCell(x, y), next = view.maze.getCell(x + d[0], y + d[1]);
					if (next.equals(cell) || cell.equals(goal) || next.equals(goal))
					{
						continue;
					}
					if (cell.getNeighbors().contains(next))
					{
						open = cell;
						toOpen = d;
					}
					else
					{
						walled = cell;
						toWall = d;
					}
				}
			}
		}
		// roll puts the ball 0.45 past the cell's coordinate, so along(d) minus along(cell, d)
		// starts at 0.45. Above 0.5, the ball has moved toward the wall.
		PhysicsThread physics = roll(walled, toWall);
		final MazeCell at = walled;
		final int[] w = toWall;
		assertTrue("rolls toward the wall",
				FromStart.await(() -> along(w) - along(at, w) > 0.5, 3000));
		double far = 0;
		// For 300 ms the furthest reach is sampled every 2 ms. Staying under 0.6 keeps the ball
		// well short of the cell border at 1.0.
		for (long end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end; FromStart.sleep(2))
		{
			far = Math.max(far, along(toWall) - along(walled, toWall));
		}
		// Each thread is stopped and joined, for up to 1 s, before the next roll so the two do not
		// run side by side.
		physics.setRunning(false);
		physics.join(1000);
		assertTrue("stops at the wall: " + far, far < 0.6);

		physics = roll(open, toOpen);
		final MazeCell from = open;
		final int[] d = toOpen;
		// Over 1.1, the ball has crossed the border at 1.0 into the next cell.
		assertTrue("rolls into the next cell", FromStart.await(() -> along(d) - along(from, d) > 1.1, 3000));
		physics.setRunning(false);
		physics.join(1000);
	}

	/**
	 * From level 8 the goal moves; a coin is picked once; the goal ends the level only when no gold
	 * is left, and after level 14 the victory dialog shows.
	 */
	@Test public void lastLevelGoalMovesWantsAllGoldThenVictory() throws Exception
	{
		openMaze(14);
		final Marker goal = view.maze.getRects().get(0);
		final double left = goal.bounds.left, top = goal.bounds.top;
		assertTrue("goal moves", FromStart.await(() -> goal.bounds.left != left || goal.bounds.top != top, 3000));
		view.pauseGame();
		// Zeroed before the goal is reached below, where the gold toast is expected.
		GameSettings.timesShowedInstrGold = 0;
		Coin coin = view.maze.getHoles().get(0);
		// A zero direction sets no tilt, so the ball stays in the coin's cell.
		PhysicsThread physics = roll(coin.cell, new int[] {0, 0});
		assertTrue(FromStart.await(() -> view.getNumGold() > 0, 3000));
		// A further 200 ms with the ball still on the coin must not raise the count past 1.
		FromStart.sleep(200);
		assertEquals(1, view.getNumGold());
		assertTrue(coin.collected);
		physics.setRunning(false);
		physics.join(1000);

		goal.setCell(goal.getCell());
		physics = roll(goal.getCell(), new int[] {0, 0});
		assertTrue(FromStart.await(() -> "Collect all the gold first!".equals(ShadowToast.getTextOfLatestToast()), 3000));
		// The thread keeps running while gold remains, so the level has not ended.
		assertTrue(physics.isAlive());
		// Clearing the holes list leaves no gold, so the goal the ball sits on can end the level
		// and the thread exits within the 3 s join.
		view.maze.getHoles().clear();
		physics.join(3000);
		assertFalse(physics.isAlive());
		assertTrue("victory", FromStart.await(() -> FromStart.visible(view.mazeActivity, R.id.msg_final_victory), 5000));
		assertEquals("You finished every labyrinth.",
				((TextView) view.mazeActivity.findViewById(R.id.msg_final_victory)).getText().toString());
	}

	/**
	 * Opens the maze at the level as MazeScreenActivity does when started, with animations off: no
	 * frames are drawn here, so the level ends straight from the physics.
	 */
	private void openMaze(int level)
	{
		MotionTimer.phase = 3;
		MazeView.setLevelNr(level);
		MazeView.threadsStarted = false;
		MazeView.setAnimate(false);
		Robolectric.buildActivity(MazeScreenActivity.class).setup();
		view = (MazeView) GameActivityBase.gameView;
	}

	/** Puts a new ball in the middle of the cell, tilted toward direction d, and runs the physics on it. */
	private PhysicsThread roll(MazeCell cell, int[] d)
	{
		// The X tilt has the sign of the direction and the Y tilt the opposite sign. The rolling
		// checks expect either one to move the ball toward larger coordinates.
		MazeView.smoothedTiltX = 5 * d[0];
		MazeView.smoothedTiltY = -5 * d[1];
		// The ball starts 0.45 past the cell's coordinates on both axes.
		view.ball = new Ball(cell.getCellX() + 0.45, cell.getCellY() + 0.45, view.ballRadiusRatio);
		PhysicsThread physics = new PhysicsThread(view);
		physics.start();
		return physics;
	}

	/** The ball's position along direction d, and the cell's. */
	private double along(int[] d)
	{
		// A dot product with the unit step: posX for {1, 0}, posY for {0, 1}, and 0 for {0, 0}.
		return d[0] * view.ball.posX + d[1] * view.ball.posY;
	}

	private static double along(MazeCell cell, int[] d)
	{
		return d[0] * cell.getCellX() + d[1] * cell.getCellY();
	}

	/** Steers the ball along the maze's A* path to the cell by tilting toward the next cell. */
	private void rollTo(MazeCell target)
	{
		Ball ball = view.ball;
		// The ball's starting cell comes from posX and posY plus the radius, truncated.
		MazeCell from = view.maze.getCell((int) (ball.posX + ball.radius), (int) (ball.posY + ball.radius));
		ArrayList<MazeCell> path = new ArrayList<MazeCell>();
		// findPath leaves the start out, so it is put first to centre the ball there before moving
		// on.
		path.add(from);
		path.addAll(new AStarSolver(view.maze).findPath(from, target));
		for (MazeCell cell : path)
		{
			// Each cell gets at most 3 s, and the loop also stops once the level is finished.
			long end = System.currentTimeMillis() + 3000;
			while (!PhysicsThread.levelFinished && System.currentTimeMillis() < end)
			{
				// The error runs from the ball's point to 0.65 into the cell. Within 0.1 on both
				// axes, the cell counts as reached.
				double ex = cell.getCellX() + 0.65 - (ball.posX + ball.radius);
				double ey = cell.getCellY() + 0.65 - (ball.posY + ball.radius);
				if (Math.abs(ex) < 0.1 && Math.abs(ey) < 0.1)
				{
					break;
				}
				// The gain is 6, clamped to ±5: an error of 0.5 tilts by 3, while one of 1.2 would
				// give 7.2 and is held at 5. X is negated and Y is not.
				FromStart.tilt(-clamp(6 * ex), clamp(6 * ey));
				FromStart.sleep(10);
			}
		}
		// The tilt is levelled at the end so the ball is not driven further.
		FromStart.tilt(0, 0);
	}

	private static double clamp(double v)
	{
		return Math.max(-5, Math.min(5, v));
	}
}
