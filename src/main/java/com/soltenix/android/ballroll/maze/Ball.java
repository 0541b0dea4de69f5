package com.soltenix.android.ballroll.maze;

import com.soltenix.android.ballroll.maze.uts.Marker;
import com.soltenix.android.ballroll.maze.uts.RectD;

public class Ball {
	/** Ball position. */
	public double posX, posY;

	/** Ball radius. */
	public double radius;

	public RectD bounds;

	/** Ball drawing position. */
	double drawX, drawY;

	/** Base length for capping the movement per update. */
	private double collisionRange;

	/** Whether the ball is blocked in its movement. */
	boolean blocked;

	/** Whether the ball is completely stuck (any movement will be penalized). */
	boolean stuck;

	/** Friction coefficient. */
	double friction;

	/** Current acceleration values. */
	double accelX, accelY;
	/** Previous position. */
	double lastX, lastY;
	/** Position before the previous update. */
	double oldLastX, oldLastY;

	private final double maxStep;
	private static double tickCounter = 0d;

	public long lastUpdateTime;
	public double goalScale;
	public Marker goalCell;
	public double goalOffsetX, goalOffsetY;
	public double goalX, goalY;

	/**
	 * Constructor.
	 */
	public Ball(double x, double y, double pRadius) {
		this.maxStep = 10d;

		this.posX = x;
		this.posY = y;

		this.radius = pRadius;

		bounds = new RectD(posX, posY, posX + radius * 2, posY + radius * 2);

		// For example, radius 0.25 gives (0.3 + 0.5) * 0.98 ≈ 0.784, so applyMovement caps a step
		// at about 0.549.
		collisionRange = (0.3f + radius * 2) * 0.98d;

		// Keeps 85% of the previous step each update.
		this.friction = 1 - 0.15d;
		this.computeSpeedFactor();

		// Set drawing position as well.
		this.drawX = posX;
		this.drawY = posY;

		// Previous position starts at the current one.
		this.lastX = posX;
		this.lastY = posY;
		this.accelX = 0;
		this.accelY = 0;
	}

	// ==========================================================================

	private double speedFactor;

	private void computeSpeedFactor() {
		// Computed once per ball. For example, motionFactor 1, min(columns, rows) 16 and
		// layoutOffset 4 give 1.1 * sqrt(4) = 2.2.
		speedFactor = 1.1d * MazeView.motionFactor;
		speedFactor *= Math.pow((double) Math.min(MazeView.columnCount, MazeView.rowCount) / (MazeView.layoutOffset), 0.5);
	}

	public void moveTo(double x, double y) {
		bounds.setBounds(x, y, x + this.radius * 2, y + radius * 2);
		this.posX = x;
		this.posY = y;
		this.drawX = this.posX;
		this.drawY = this.posY;
	}

	public boolean stopped;

	public void stop() {
		this.stopped = true;
	}

	/**
	 * Update the acceleration of the ball.
	 * 
	 * @param dt
	 *            Time delta since last update, in seconds.
	 */
	public void update(double dt) {
		oldLastX = lastX;
		oldLastY = lastY;

		double stepX = MazeView.smoothedTiltX;
		double stepY = -MazeView.smoothedTiltY;

		// Parsed as (blocked && tickCounter == 0) || stuck. tickCounter is static and cycles 0..9,
		// so a blocked ball gets damped tilt one tick in ten.
		if (blocked && tickCounter == 0 || stuck) {
			stepX *= 0.1d;
			stepY *= 0.1d;
		}

		double acceX = speedFactor * stepX;
		double acceY = speedFactor * stepY;

		// Time delta squared.
		double dtSquared = dt * dt;

		// Acceleration times squared delta, plus friction.
		double newPosX = posX + friction * (posX - lastX) + accelX * dtSquared;
		double newPosY = posY + friction * (posY - lastY) + dtSquared * accelY;

		lastX = posX;
		lastY = posY;

		// Position update.
		applyMovement(newPosX, newPosY, acceX, acceY);
		tickCounter = (tickCounter + 1) % 10d;
	}

	private void applyMovement(double newPosX, double newPosY, double accX, double accY) {

		double dx = newPosX - posX;
		double dy = newPosY - posY;

		// Cap the speed.
		double maxSpeed = collisionRange * 0.7d;

		// Steps are capped in both directions.
		dx = Math.max(Math.min(dx, maxSpeed), -maxSpeed);
		dy = Math.max(Math.min(dy, maxSpeed), -maxSpeed);

		newPosX = dx + posX;
		newPosY = dy + posY;
		// Only the draw position changes. posX/posY stay until moveTo commits.
		this.drawX = newPosX;
		this.drawY = newPosY;

		this.accelX = accX;
		this.accelY = accY;
	}

	/**
	 * Setting last to the current position clears the carried velocity.
	 */
	public void reset() {
		this.lastX = posX;
		this.lastY = posY;
		this.accelX = 0;
		this.accelY = 0;
	}

}
