/*
 * A hole that, on each update call, steps toward the mean position of the engine's balls and is
 * then clamped to the table. Each step is at most SPEED times MotionTimer.timeStep. The engine and
 * the table size are static, shared by every Camera and set through bindEngine and setRatios. With
 * no engine or no balls the hole stays put.
 */
package com.soltenix.android.ballroll;

import java.util.ArrayList;

/**
 * A hole that follows the balls like a camera follows the play: on each MotionTimer tick it
 * moves at the hole speed toward the centre of the balls still on the table, and stays on the
 * table.
 */
public class Camera extends DeviceInfo {
	/** The camera's step per tick, as a multiple of MotionTimer.timeStep. */
	private static final double SPEED = 0.03;

	private static BallEngine engine;
	private static double ratioX;
	private static double ratioY;

	Camera() {
		motionType = 1;
	}

	static void bindEngine(BallEngine world) {
		engine = world;
	}

	static void setRatios(double x, double y) {
		ratioX = x;
		ratioY = y;
	}

	/**
	 * Runs on the MotionTimer thread. The engine replaces its list rather than changing it, so
	 * the list read here stays whole.
	 */
	void update() {
		if (engine == null) {
			return;
		}
		ArrayList<Ball> balls = engine.balls;
		int n = balls.size();
		if (n == 0) {
			return;
		}
		double sumX = 0;
		double sumY = 0;
		for (int i = 0; i < n; i++) {
			Ball b = balls.get(i);
			sumX += b.posX;
			sumY += b.posY;
		}
		double dx = sumX / n - x;
		double dy = sumY / n - y;
		double dist = Math.hypot(dx, dy);
		double step = SPEED * MotionTimer.timeStep;
		// With timeStep 0.01 the step is 0.0003. A closer target is reached exactly, so the hole
		// does not overshoot and jitter.
		if (dist > step) {
			speedX = dx / dist * step;
			speedY = dy / dist * step;
		} else {
			speedX = dx;
			speedY = dy;
		}
		double limitX = ratioX / 2 - radius;
		double limitY = ratioY / 2 - radius;
		// Clamped so the whole hole stays inside a table of ratioX by ratioY units.
		x = Math.max(-limitX, Math.min(limitX, x + speedX));
		y = Math.max(-limitY, Math.min(limitY, y + speedY));
	}
}
