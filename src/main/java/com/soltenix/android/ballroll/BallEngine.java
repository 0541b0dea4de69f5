/*
 * Runs the table for one level. The constructor places the level's balls. step then moves them
 * under the tilt and hands the balls that reached a hole to the view as fading balls, and the view
 * gets the counts of red and wrong balls. Balls reach the engine through the static Ball.world,
 * which the constructor and reset point here. After any ball sinks, the ball list is swapped for a
 * new one rather than edited, so Camera on the timer thread always reads a whole list.
 */
package com.soltenix.android.ballroll;

import com.soltenix.android.ballroll.util.GameSettings;

import java.util.ArrayList;
import java.util.Random;

/**
 * The table's world: the balls of the level, their steps under the tilt and the holes that take
 * them. The red ball has to go last; sunk before the others it counts as a red ball and comes
 * back onto the table. On levels 31 to 38 a ball sunk in a hole of another colour counts as a
 * wrong ball.
 */
public class BallEngine {
	/** Colour key of the red ball, in GameSettings.colorMap and the ball bitmaps. */
	static final int RED = 1000;

	/** Share of its speed a ball keeps from one step to the next. */
	private static final double MOMENTUM = 0.97;

	/** The balls on the table. The list is replaced, never changed, once it is shown. */
	ArrayList<Ball> balls = new ArrayList<Ball>();

	/** What a ball may not move into: the balls on the table. */
	ArrayList<Ball> obstacles = balls;

	/** The balls sunk in this level. */
	int ballCount = 0;

	private final BallSimView view;
	private final Random random;
	private final boolean wrongBalls;

	BallEngine(BallSimView view) {
		this.view = view;
		// Static, so the newest engine constructed is the one every ball asks, until reset is
		// called on another.
		Ball.world = this;

		int level = BallSimView.getLevelNr();
		// Seeded by the level, so a level's placement is the same on every start and restart.
		random = new Random(level);
		wrongBalls = !BallSimView.usesPlayerColors(level);

		ArrayList<Integer> keys = new ArrayList<Integer>(GameSettings.colorIndices);
		// Without this an empty colour list would make i % keys.size() divide by zero; key 0 is
		// used instead.
		if (keys.isEmpty()) {
			keys.add(0);
		}
		int sizes = GameSettings.varyBallSize ? 4 : 1;
		for (int i = 0; i < BallSimView.maxBalls; i++) {
			// Keys and sizes cycle by index: keys [2, 3] with varyBallSize give balls 0 to 4 the
			// keys 2, 3, 2, 3, 2 and the sizes 0, 1, 2, 3, 0.
			addBall(new Ball(i, keys.get(i % keys.size()), i % sizes, MOMENTUM));
		}
		if (GameSettings.redBallOption && level >= GameSettings.findNextRedBallLevel()) {
			// Added after the others, so the red ball is last in the list and has index maxBalls.
			addBall(new Ball(BallSimView.maxBalls, RED, 0, MOMENTUM));
		}
	}

	private void addBall(Ball ball) {
		view.setBmp(ball);
		place(ball);
		balls.add(ball);
	}

	/**
	 * Puts the ball at rest on a free spot away from the holes, or on the last spot tried when
	 * the table is crowded.
	 */
	private void place(Ball ball) {
		double limitX = BallSimView.scaleX - ball.radius;
		double limitY = BallSimView.scaleY - ball.radius;
		for (int tries = 0; tries < 50; tries++) {
			ball.posX = (2 * random.nextDouble() - 1) * limitX;
			ball.posY = (2 * random.nextDouble() - 1) * limitY;
			// Fifty tries at most; if none fits, the last random spot is kept even if it overlaps.
			if (!ball.isTouching(2.5) && canMoveTo(balls, ball, ball.posX, ball.posY)) {
				break;
			}
		}
		ball.savePosition();
	}

	/**
	 * Whether the ball fits at (x, y) without overlapping one of the obstacles. Balls that already
	 * overlap, pushed together at an edge, may still move apart.
	 */
	boolean canMoveTo(ArrayList<Ball> obstacles, Ball ball, double x, double y) {
		for (int i = 0; i < obstacles.size(); i++) {
			Ball other = obstacles.get(i);
			if (other == ball) {
				continue;
			}
			double dx = other.posX - x;
			double dy = other.posY - y;
			double min = other.radius + ball.radius;
			double nowX = other.posX - ball.posX;
			double nowY = other.posY - ball.posY;
			// A move is refused only if it overlaps and does not widen the gap. With radii summing
			// to 0.02 and a current distance of 0.015, a target 0.018 away is allowed and one
			// 0.012 away is not.
			if (dx * dx + dy * dy < min * min && dx * dx + dy * dy <= nowX * nowX + nowY * nowY) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Moves every ball by the tilt for the given seconds, then lets the holes take the balls
	 * that reached them.
	 */
	void step(double tiltX, double tiltY, double seconds) {
		int n = balls.size();
		DeviceInfo[] holes = new DeviceInfo[n];
		boolean anySunk = false;
		// Counts the non-red balls that stay on the table this step. Balls sinking in the same
		// step as the red one are not counted, so the red ball goes down with them.
		int othersLeft = 0;
		for (int i = 0; i < n; i++) {
			Ball ball = balls.get(i);
			ball.move(tiltX, tiltY, seconds);
			ball.bounceOffTable();
			holes[i] = ball.findTouchingHole();
			if (holes[i] != null) {
				anySunk = true;
			} else if (ball.colorKey != RED) {
				othersLeft++;
			}
		}
		if (!anySunk) {
			// Nothing sunk: the list is kept as it is and nothing is allocated.
			return;
		}

		ArrayList<Ball> left = new ArrayList<Ball>(n);
		ArrayList<Ball> fading = new ArrayList<Ball>();
		int redBalls = 0;
		int wrong = 0;
		for (int i = 0; i < n; i++) {
			Ball ball = balls.get(i);
			DeviceInfo hole = holes[i];
			if (hole == null) {
				left.add(ball);
			} else if (ball.colorKey == RED && othersLeft > 0) {
				// Sunk too early: a copy fades in the hole and the ball goes back onto the table.
				Ball copy = new Ball(ball.index, RED, ball.sizeIndex, 0);
				copy.posX = ball.posX;
				copy.posY = ball.posY;
				view.setBmp(copy);
				sink(copy, hole);
				fading.add(copy);
				place(ball);
				left.add(ball);
				redBalls++;
			} else {
				if (wrongBalls && ball.colorKey != RED
						&& hole.colorKey != ball.colorKey) {
					wrong++;
				}
				sink(ball, hole);
				fading.add(ball);
				ballCount++;
			}
		}
		// obstacles is set to the same new list, so the two fields stay one list.
		balls = left;
		obstacles = left;

		if (BallSimView.animate) {
			view.addBalls(fading);
		}
		// The counts go to the view after the list swap, one call per ball.
		for (int i = 0; i < redBalls; i++) {
			view.countRedBall();
		}
		for (int i = 0; i < wrong; i++) {
			view.countWrongBall();
		}
	}

	/**
	 * Sets up the fade: the ball slides to the hole's centre within the fade and follows the
	 * hole's moves, which BallSimView.drawFadingBalls reads from the hole's last position.
	 */
	private void sink(Ball ball, DeviceInfo hole) {
		ball.hole = hole;
		ball.holeX = hole.x;
		ball.holeY = hole.y;
		ball.slideX = hole.x - ball.posX;
		ball.slideY = hole.y - ball.posY;
	}

	int activeCount() {
		return balls.size();
	}

	/**
	 * Stops every ball where it is; the engine becomes the one the balls ask.
	 */
	void reset() {
		Ball.world = this;
		for (int i = 0; i < balls.size(); i++) {
			balls.get(i).savePosition();
		}
	}
}
