package com.soltenix.android.ballroll.maze;

import android.os.Build;

import com.soltenix.android.ballroll.maze.uts.Coin;
import com.soltenix.android.ballroll.maze.uts.Marker;
import com.soltenix.android.ballroll.maze.uts.MazeUtils;
import com.soltenix.android.ballroll.maze.uts.Offset;
import com.soltenix.android.ballroll.maze.uts.Point2;
import com.soltenix.android.ballroll.maze.uts.RectD;
import com.soltenix.android.ballroll.util.Logger;
import com.soltenix.android.ballroll.util.SoundUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixed-step physics loop. Each tick moves the ball, resolves wall contacts, picks up coins and
 * checks for the goal.
 */
public class PhysicsThread extends Thread {

	private final double margin = 1d;
	private final double maxSpeed = 10d;
	boolean paused = false;
	// ==========================================================================

	private long lastRefreshTime;
	/** Walls of the cells near the ball. */
	private ArrayList<MazeTile> nearbyWalls = new ArrayList<MazeTile>();
	/** Cells near the ball. */
	private ArrayList<MazeCell> nearbyCells = new ArrayList<MazeCell>();
	/** Walls colliding with the ball at the probed position. */
	private ArrayList<MazeTile> collidingWalls = new ArrayList<MazeTile>();

	private MazeView game;
	private Ball ball;
	private MazeGrid grid;

	public static long levelStartTime;

	private RectD wallRect = new RectD();
	private RectD probeRect = new RectD();
	private Offset position = new Offset();

	private volatile boolean running = true;

	private final double timeScale;
	private final long frameMillis;
	private final double frameSeconds;

	public PhysicsThread(MazeView pMaze) {
		this.game = pMaze;
		if (game != null) {
			this.ball = game.ball;
			this.grid = game.maze;
		}

		if (Build.VERSION.SDK_INT <= 6) {			
			timeScale = 1.3d;
		} else if (Build.VERSION.SDK_INT <= 10) {
			timeScale = 1d;
		} else {
			timeScale = 1d;
		}
		
		// For example, timeScale 1.3 gives 13 ms frames and a 0.013 s step, and timeScale 1 gives
		// 10 ms and 0.01 s.
		frameMillis = (long) (timeScale * 10d);
		frameSeconds = frameMillis * 0.001d;
	}

	private void sleepMillis(double m) {
		try {
			Thread.sleep((long) m);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	// ==========================================================================
	// THREAD
	// ==========================================================================

	@Override
	public void run() {

		// For an already finished game the thread only refreshes the UI once and ends without
		// looping.
		if (game != null && game.finished) {
			postUiUpdate();
		} else {
			sleepMillis(250);

			long thTime = 0l;

			while (running) {
				try {
					thTime = System.currentTimeMillis();

					// Until the game is ready, the loop keeps ticking without moving the ball.
					if (game != null && ball != null && game.ready) {
						updatePhysics();
						handleCollision();
					}

					// fetch the references again if they were not available yet
					if (ball == null || grid == null) {
						ball = game.ball;
						grid = game.maze;
					}

					// keep the physics at same speed among devices
					thTime = System.currentTimeMillis() - thTime;
					// Sleep for the rest of the frame. If a tick took frameMillis or longer, the
					// next tick starts at once.
					long sleepMills = frameMillis - thTime;
					if (sleepMills >= 1) {
						Thread.sleep(sleepMills);
					}

				} catch (InterruptedException e) {
					return;
				} catch (Throwable t) {
					Logger.errorWithThrowable("", "", t);
				}
			}
		}
	}

	/**
	 * At most one coin is picked up per tick, because findHitCoin returns the first hit.
	 */
	private void handleCollision() {
		if (grid != null && ball != null) {
			Coin hitCoin = findHitCoin();
			if (hitCoin != null) {
				/*
				 * ball picks up the coin
				 */
				SoundUtils.playCoins();
				grid.collapseHole(hitCoin);
				game.numGold++;
			}
		}

	}

	/**
	 * Checks the proximity between the ball and the coins of the nearby cells.
	 * 
	 * @return hit coin or {@code null}
	 */
	private Coin findHitCoin() {
		// A coin is hit when the center distance is below 0.8 of the coin radius plus the ball
		// radius. Squares are compared to avoid a sqrt. For example, coin width 0.5 and ball
		// radius 0.2 give tr 0.4, and the hit needs dis < 0.16.
		for (int i = 0; i < nearbyCells.size(); i++) {
			MazeCell cell = nearbyCells.get(i);
			if (cell.hasCoin) {
				Coin coin = cell.coin;
				double hiX = coin.bounds.centerX();
				double hiY = coin.bounds.centerY();
				double ballX = ball.bounds.centerX();
				double ballY = ball.bounds.centerY();
				double fact = 0.8d;
				double rHole = coin.bounds.width() / 2d;
				double rBall = ball.radius;
				double dx = ballX - hiX;
				double dy = ballY - hiY;
				double tr = fact * rHole + rBall;
				double dis = dx * dx + dy * dy;
				if (dis < tr * tr) {
					return coin;
				}
			}
		}
		return null;
	}

	/**
	 * Clamps to [0, columnCount - 1], so the int cast always gives a column index inside the grid.
	 */
	private double clampX(double x) {
		// keeps the values positive
		double clampX = x < 0 ? 0 : x;

		// trim the right most values
		double biggestX = MazeView.columnCount - 1;
		clampX = clampX > biggestX ? biggestX : clampX;

		return clampX;
	}

	private double clampY(double y) {
		// keeps the values positive
		double clampY = y < 0 ? 0 : y;

		// trim the bottom most values
		double biggestY = MazeView.rowCount - 1;
		clampY = clampY > biggestY ? biggestY : clampY;
		return clampY;
	}

	/**
	 * Performs the physics of the ball.
	 */
	private void updatePhysics() {

		// Order matters. update() only proposes drawX/drawY, tryMove and resolveBallPosition
		// validate it, and moveTo commits it to posX/posY.
		ball.update(frameSeconds);

		double lastX = ball.drawX;
		double lastY = ball.drawY;
		position.set(ball.posX, ball.posY);

		// the search radius for grid cells
		collectNearbyCells();

		tryMove(lastX, lastY);

		// place the ball on a valid position
		position = resolveBallPosition();
		ball.moveTo(position.x, position.y);

		// The goal is checked only against the committed position.
		Marker goalCell = findReachedGoal();
		if (goalCell != null) {
			onGoalReached(goalCell);
		}
	}

	private void onGoalReached(Marker goalCell) {
		// From level 8 on, the goal only completes once getHoles() is empty. Until then
		// game.showCollectGoldHint() is called at most once every 3000 ms.
		if (MazeView.getLevelNr() >= 8 && game.maze.getHoles().size() != 0) {
			long currentTime = System.currentTimeMillis();
			if (currentTime - lastRefreshTime > 3000) {
				game.showCollectGoldHint();
				lastRefreshTime = currentTime;
			}
		} else {
			// The static levelFinished flag makes the completion steps run once. setRunning(false)
			// ends the loop after this tick.
			if (!levelFinished) {
				levelFinished = true;
				levelStartTime = System.currentTimeMillis();
				game.getTimer().stop();
				aimAtGoal(goalCell);
				setRunning(false);
				game.onBallLaunched(ball);
			}
		}
	}

	private void aimAtGoal(Marker goalCell) {
		ball.goalCell = goalCell;
		// The offsets are the goal center minus the ball center, scaled by goalScale. For example,
		// radius 0.25 and halfWidth 0.5 give goalScale 0.5.
		ball.goalScale = ball.radius / goalCell.halfWidth;
		double goalX = goalCell.bounds.left;
		double goalY = goalCell.bounds.top;
		ball.goalOffsetX = (goalCell.halfWidth + goalX - (ball.posX + ball.radius)) * ball.goalScale;
		ball.goalOffsetY = (goalCell.halfWidth + goalY - (ball.posY + ball.radius)) * ball.goalScale;
		ball.goalX = goalX;
		ball.goalY = goalY;
		ball.lastUpdateTime = System.currentTimeMillis();
	}

	/**
	 * The goal is reached when the center distance is below the goal half-width minus half the
	 * ball radius. For example, width 1 and radius 0.2 give tr 0.4.
	 */
	private Marker findReachedGoal() {
		List<Marker> rects = game.maze.getRects();

		for (Marker marker : rects) {
			double hiX = marker.bounds.centerX();
			double hiY = marker.bounds.centerY();
			double ballX = ball.bounds.centerX();
			double ballY = ball.bounds.centerY();
			double fact = 0.5d;
			double rHole = marker.bounds.width() / 2d;
			double rBall = ball.radius;
			double dx = ballX - hiX;
			double dy = ballY - hiY;
			double dis = Math.sqrt(dx * dx + dy * dy);
			double tr = rHole - fact * rBall;
			if (dis < tr) {
				return marker;
			}
		}
		return null;
	}

	// ==========================================================================
	// WALLS
	// ==========================================================================

	private void collectNearbyCells() {

		// removeAll on itself empties the list.
		nearbyCells.removeAll(nearbyCells);

		double posX = ball.posX;
		double posY = ball.posY;
		double ballSize = ball.radius;

		// Samples the ball's square (posX..posX + 2r) widened by 0.33 * margin on each side. It is
		// clamped to the grid, and corners, edge midpoints and center give up to nine cells.
		double left = clampX(posX - margin * 0.33f);
		double right = clampX(posX + ballSize * 2 + margin * 0.33f);

		double top = clampY(posY - margin * 0.33f);
		double bottom = clampY(posY + ballSize * 2 + margin * 0.33f);

		double centerX = clampX((left + right) / 2);
		double centerY = clampY((top + bottom) / 2);

		// Find all associated cells.
		MazeGrid grid = game.maze;
		MazeCell upperLeft = grid.getCell((int) left, (int) top);
		MazeCell bottomLeft = grid.getCell((int) left, (int) bottom);
		MazeCell upperRight = grid.getCell((int) right, (int) top);
		MazeCell bottomRight = grid.getCell((int) right, (int) bottom);
		MazeCell topCenter = grid.getCell((int) centerX, (int) top);
		MazeCell bottomCenter = grid.getCell((int) centerX, (int) bottom);
		MazeCell leftCenter = grid.getCell((int) left, (int) centerY);
		MazeCell rightCenter = grid.getCell((int) right, (int) centerY);
		MazeCell center = grid.getCell((int) centerX, (int) centerY);

		// Add them to the list of nearby cells.
		if (!nearbyCells.contains(upperLeft)) {
			nearbyCells.add(upperLeft);
		}
		if (!nearbyCells.contains(bottomLeft)) {
			nearbyCells.add(bottomLeft);
		}
		if (!nearbyCells.contains(upperRight)) {
			nearbyCells.add(upperRight);
		}
		if (!nearbyCells.contains(bottomRight)) {
			nearbyCells.add(bottomRight);
		}
		if (!nearbyCells.contains(topCenter)) {
			nearbyCells.add(topCenter);
		}
		if (!nearbyCells.contains(bottomCenter)) {
			nearbyCells.add(bottomCenter);
		}
		if (!nearbyCells.contains(leftCenter)) {
			nearbyCells.add(leftCenter);
		}
		if (!nearbyCells.contains(rightCenter)) {
			nearbyCells.add(rightCenter);
		}
		if (!nearbyCells.contains(center)) {
			nearbyCells.add(center);
		}

		// Get the cell walls.
		nearbyWalls.removeAll(nearbyWalls);
		for (int i = 0; i < nearbyCells.size(); i++) {
			ArrayList<MazeTile> cellWalls = nearbyCells.get(i).getActiveWalls();

			// Add new walls to the list.
			if (!nearbyWalls.containsAll(cellWalls)) {
				nearbyWalls.addAll(cellWalls);
			}
		}
	}

	/** Checks the possible movement. */
	private boolean tryMove(double lastX, double lastY) {

		boolean did = false;

		if (game != null && ball != null) {
			ArrayList<MazeTile> colliding = findWallsNear(lastX, lastY);

			// A horizontal and a vertical wall forming a corner around the ball block the move
			// entirely.
			if (colliding.size() >= 2 && hasCollidingPair(colliding)) {
				position.x = ball.posX;
				position.y = ball.posY;
				ball.blocked = true;

			} else {

				// Check if we can move to the said position without colliding.
				if (findWallsNear(lastX, lastY).isEmpty()) {
					position.x = lastX;
					position.y = lastY;
					ball.blocked = false;
					ball.stuck = false;
					did = true;

				} else if (findWallsNear(ball.posX, lastY).isEmpty()) {
					position.x = ball.posX;
					position.y = lastY;
					ball.blocked = true;
					ball.stuck = false;
					did = true;
				} else if (findWallsNear(lastX, ball.posY).isEmpty()) {
					position.x = lastX;
					position.y = ball.posY;
					ball.blocked = true;
					ball.stuck = false;
					did = true;
				} else {

					// colliding is the same shared list that findWallsNear refills on every call.
					// Here it holds the walls of the last probe (lastX, ball.posY).
					if (colliding.size() == 1 || colliding.size() == 2) {
						// Find the corner that we touched.
						Point2 corner = findClosestCorner(colliding.get(0));

						if (corner == null) {
							did = revertMove();
						} else {
							// Now reflect the ball based on its angle.
							position = reflectPosition(lastX, lastY, corner);
							did = true;
						}
					} else {
						did = revertMove();
					}
				}
			}
		}

		return did;
	}

	/**
	 * Once the ball is found stuck it is returned to it's previous location
	 * 
	 * @return always {@code false}
	 */
	private boolean revertMove() {
		position.x = ball.posX;
		position.y = ball.posY;
		ball.stuck = true;
		return false;
	}

	/**
	 * Determines if the ball on a certain position is colliding with the walls.
	 * 
	 * @return the walls that collide with the ball in the given position
	 */
	private ArrayList<MazeTile> findWallsNear(double pLastPosX, double pLastPosY) {
		// Returns the shared collidingWalls list. Callers must read it before the next call
		// overwrites it.
		this.collidingWalls.removeAll(collidingWalls);
		for (MazeTile wall : nearbyWalls) {
			wallRect.copyFrom(wall.bounds);
			// The probe box uses the ball's current size placed at the tested position.
			probeRect.setBounds(pLastPosX, pLastPosY, pLastPosX + ball.bounds.width(), pLastPosY + ball.bounds.height());
			if (MazeUtils.circleHitsRect(wallRect, probeRect)) {
				if (!collidingWalls.contains(wall)) {
					collidingWalls.add(wall);
				}
			}
		}
		return collidingWalls;
	}

	/**
	 * We have a corner and the ball's direction and velocity. Reflect the ball
	 * off the corner and return the position we should be in. The reflection
	 * will always be outward (i.e., you bounce in the direction opposite to the
	 * corner).
	 */
	private Offset reflectPosition(double pLastPosX, double pLastPosY, Point2 corner) {
		// Normalized velocity vector.
		double angleX = pLastPosX - ball.posX;
		double angleY = pLastPosY - ball.posY;

		double an = Math.sqrt(angleX * angleX + angleY * angleY);
		angleX = angleX / an;
		angleY = angleY / an;

		// Ball center.
		double ballSize = ball.radius;
		double dwX = ball.posX + ballSize;
		double dwY = ball.posY + ballSize;

		// Normal to incidence, also normalized.
		double vx = (corner.x - dwX);
		double vy = -(corner.y - dwY);

		double vn = Math.sqrt(vy * vy + vx * vx);
		vx = vx / vn;
		vy = vy / vn;

		// Reflection normal to angle CCW.
		double rX = vy;
		double rY = vx;

		// We need to flip so we get the bounce in the direction
		// opposite to the corner, not the hit.
		double angleA = Math.acos(rX * angleX + rY * angleY);
		// acos returns values in [0, π]. The vector, r or -r, whose angle to the movement
		// direction is smaller is kept.
		double angleB = Math.acos(angleX * (-rX) + angleY * (-rY));

		if (Math.abs(angleB) < Math.abs(angleA)) {
			rX = -rX;
			rY = -rY;
		}

		// Scale back to the length of the movement.
		rX = rX * an * margin;
		rY = rY * an * margin;

		// New position.
		position.x = rX + ball.posX;
		position.y = rY + ball.posY;
		return position;
	}

	/**
	 * Uses the proposed (draw) center. Returns the nearest corner only when exactly one corner
	 * lies within the ball radius; otherwise null, so the caller reverts.
	 */
	private Point2 findClosestCorner(MazeTile wall) {

		// Ball center.
		double ballX = ball.drawX + ball.radius;
		double ballY = ball.drawY + ball.radius;

		Point2 ballCenter = new Point2(ballX, ballY);

		Point2[] corners = { new Point2(wall.bounds.left, wall.bounds.top),
				new Point2(wall.bounds.left + wall.bounds.width(), wall.bounds.top),
				new Point2(wall.bounds.left, wall.bounds.top + wall.bounds.height()),
				new Point2(wall.bounds.left + wall.bounds.width(), wall.bounds.top + wall.bounds.height()) };

		// Distance to closest corner.
		double closestDist = 1e+8;
		int closest = 0, count = 0;

		for (int i = 0; i < corners.length; i++) {
			// Squared distance to a corner.
			double distance = distanceSquared(ballCenter, corners[i]);

			// Get the closest corner index.
			if (distance <= closestDist) {
				closestDist = distance;
				closest = i;
			}

			// How many corners are we actually touching?
			if (distance < ball.radius * ball.radius) {
				count++;
			}
		}

		// If we touch only one corner, return it. Otherwise we may be
		// colliding with a wall, but think we're colliding with a corner.
		return count == 1 ? corners[closest] : null;
	}

	private static double distanceSquared(Point2 point1, Point2 point2) {
		double x = point1.x - point2.x;
		double y = point1.y - point2.y;

		return x * x + y * y;
	}

	/**
	 * Checks if there is any pair of walls that are colliding with the ball.
	 * Used to detect corners.
	 * 
	 * @param pWalls
	 *            the wall list to search
	 */
	private boolean hasCollidingPair(ArrayList<MazeTile> pWalls) {
		for (int i = 0; i < pWalls.size(); i++) {
			for (int j = i + 1; j < pWalls.size(); j++) {
				if (isCrossingPair(pWalls.get(i), pWalls.get(j))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Only a horizontal/vertical pair counts. It is true when the ball center lies in one of the
	 * four quadrants around their crossing point, at least one radius away, plus 0.3 on the
	 * positive side.
	 */
	private boolean isCrossingPair(MazeTile first, MazeTile second) {
		boolean didCross = false;

		if (first.isHorizontal() != second.isHorizontal()) {
			MazeTile horizontal = first.isHorizontal() ? first : second;
			MazeTile vertical = first.isVertical() ? first : second;

			// We have one of both.
			double posX = ball.posX + ball.radius;
			double posY = ball.posY + ball.radius;
			double ballRadius = ball.radius;
			double wTX = vertical.getX();
			double wTY = horizontal.getY();

			// Perform some checks.
			didCross = (posX >= wTX + 0.3f + ballRadius && posY >= wTY + 0.3f
					+ ballRadius || posX <= wTX - ballRadius
					&& posY >= wTY + 0.3f + ballRadius
					|| posX >= wTX + 0.3f + ballRadius && posY <= wTY - ballRadius || posX
					<= wTX - ballRadius
					&& posY <= wTY - ballRadius);
		}

		return didCross;
	}

	/**
	 * If the committed position is valid, an invalid target is rejected. Otherwise the ball falls
	 * back to oldLastX/oldLastY, its position from before the previous update.
	 */
	private Offset resolveBallPosition() {
		if (!isOutOfBounds(ball.posX, ball.posY)
				&& findWallsNear(ball.posX, ball.posY).isEmpty()) {
			// The target position is not valid, so the ball stays where it is.
			if (isOutOfBounds(position.x, position.y) || !findWallsNear(position.x, position.y).isEmpty()) {
				position.x = ball.posX;
				position.y = ball.posY;
				ball.blocked = true;
			}
		} else {
			// The ball itself is on an invalid place, move it back.
			ball.posX = ball.oldLastX;
			ball.posY = ball.oldLastY;
			position.x = ball.posX;
			position.y = ball.posY;
			ball.blocked = true;
		}

		return position;
	}

	private boolean isOutOfBounds(double lastX, double lastY) {
		// Valid positions lie strictly inside (0.3, columnCount - 2 * ballRadiusRatio). For
		// example, 10 columns and ratio 0.25 give right = 9.5.
		double right = MazeView.columnCount - game.ballRadiusRatio * 2;
		double bottom = MazeView.rowCount - game.ballRadiusRatio * 2;

		return lastX <= 0.3f || lastX >= right || lastY <= 0.3f
				|| lastY >= bottom;
	}

	/**
	 * Refreshes the game on the UI thread.
	 */
	private void postUiUpdate() {
		// The refresh calls touch views, so they are posted to the UI thread.
		game.mazeActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				game.playFinishSound();
				game.completeLevel();
			}
		});
	}

	public void setRunning(boolean pRunning) {
		this.running = pRunning;
	}

	public static boolean levelFinished = false;

}
