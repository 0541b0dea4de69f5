/*
 * Moves one ball across a tilting table with a Verlet step: the next position comes from the
 * current position, the last displacement scaled by momentum, and the tilt impulse. savePosition
 * sets the previous position to the current one and clears the impulse, so the next move starts
 * from rest; move then runs each frame with the tilt. The shared static world decides through
 * canMoveTo whether a step into other balls is allowed. The static reflecting flag, read by
 * constrainToTable and bounceOffTable, makes the table edges bounce or wrap for every ball, and
 * findTouchingHole checks the ball against the holes listed in BallSimView.
 */
package com.soltenix.android.ballroll;

import android.graphics.Bitmap;

public class Ball {
	/**
	 * Share of speed kept after hitting an edge on this axis: 0.7 sends a ball back at 70 percent
	 * of its averaged speed.
	 */
	private double restitutionX = .7;
	private double restitutionY = .7;
	
	public static double friction;
	
	static {
		// sum of the squared radii of the four ball types
		double minRadius = 0.002, ballRadius, sumOfSquares = 0;
		for (int i = 0; i < 4; ++i) {
			ballRadius = minRadius + i * 0.0006666666666666666;
			sumOfSquares += ballRadius*ballRadius;
		}
		double param = 1.6e-05;
		// Radii 0.002, 0.00267, 0.00333 and 0.004 give a sum of squares near 3.82e-5, so friction
		// is about 0.419 here and about 0.593 after the blend below.
		friction = param != 0 ? param / sumOfSquares : 1;
		friction = 0.7*friction + (1 - 0.7);
	}

	/**
	 * whether balls bounce off the table edges instead of wrapping around
	 */
	public static boolean reflecting = true;

	private static double probeScale = 1;
	private double prevX;
	private double prevY;

	/**
	 * Furthest the ball center may go from the table center on this axis, so the ball's edge stays
	 * on the table; it is fixed at construction.
	 */
	private final double limitX;

	private final double limitY;

	private double velocityX;
	/**
	 * Velocity from the step before, averaged with the current one when a bounce sets the rebound
	 * speed.
	 */
	private double prevVelocityX;
	private double velocityY;
	private double prevVelocityY;
	/**
	 * Tilt input, blended in moveIfFree and clamped to plus or minus 5 by limitSpin.
	 */
	private double impulseX;
	private double impulseY;

	/**
	 * Factor on the last displacement in each Verlet step; a value below 1 slows the ball.
	 */
	private double momentum;

	double posX;
	double posY;

	public long timestamp;
	public DeviceInfo hole;
	public double targetX;
	public double slideX;
	public double slideY;
	public double holeX;
	public double holeY;
	public Bitmap ballImage;
	public double imageLeft;
	public double imageTop;

	public Bitmap shadowImage;

	public double shadowLeft;
	public double shadowTop;

	static BallEngine world;
	float scale = 1;

	int sizeIndex = 0;
	int index = 0;

	int colorKey;
	double radius;
	double diameter; //optimization

	/**
	 * Size indices 0 to 3 give radius 0.002 to 0.004 and scale 1 to 2. The limits come from the
	 * table size at construction.
	 */
	Ball(int index, int colorKey, int sizeIndex, double momentum) {
		this.index = index;
		this.colorKey = colorKey;
		this.sizeIndex = sizeIndex;
		// Example: sizeIndex 3 gives scale 2 and radius 0.004.
		this.scale = (float) (1 + sizeIndex * 0.3333333333333333);
		this.radius = 0.002 + sizeIndex * 0.0006666666666666666;
		this.diameter = this.radius * 2;
		this.limitX = BallSimView.scaleX - this.radius;
		this.limitY = BallSimView.scaleY - this.radius;
		this.momentum = momentum;
	}

	public void savePosition() {
		this.prevX = posX;
		this.prevY = posY;
		impulseX = 0;
		impulseY = 0;
	}

	/**
	 * Example: posX 0.1, prevX 0.09, momentum 0.98, impulseX 2 and time 1 give 0.1 + 0.0098 + 0.03
	 * = 0.1398.
	 */
	public void move(double refX, double refY, double time) {
		// verlet integration
		double newPosX = this.posX + this.momentum * (this.posX - this.prevX)
				+ impulseX * (0.015 * time);
		double newPosY = this.posY + this.momentum * (this.posY - this.prevY)
				+ impulseY * (0.015 * time);
		
		// Velocities are taken before prevX and prevY are overwritten below, so they hold the
		// displacement of the step just finished.
		prevVelocityX = velocityX;
		prevVelocityY = velocityY;
		velocityX = posX - prevX;
		velocityY = posY - prevY;
		
		// The previous position is moved up before the collision test, so a blocked step leaves
		// pos equal to prev and the ball starts again from zero speed.
		prevX = posX;
		prevY = posY;

		// A step into another ball is not taken; the ball keeps its place and takes the new tilt.
		if (moveIfFree(newPosX, newPosY, refX, refY)) {
			constrainToTable(newPosX, newPosY, refX, refY);
		}
		limitSpin();
	}


	private boolean moveIfFree(double newX, double newY, double refX, double refY) {
		if (world.canMoveTo(world.obstacles, this, newX,
				newY)) {
			double weight = 0.5;
			// Goes halfway to the new point; constrainToTable then replaces it on each axis that
			// stays inside the limits.
			posX = posX * (1 - weight) + newX * weight;
			posY = posY * (1 - weight) + newY * weight;
			impulseX = impulseX * (1 - weight) + refX * weight;
			impulseY = impulseY * (1 - weight) + refY * weight;
			return true;
		}
		impulseX = refX;
		impulseY = refY;
		return false;
	}

	private void constrainToTable(double newX, double newY, double refX,
			double refY) {
		if (!reflecting) {
			// simply move
			posX = newX;
			posY = newY;
			impulseX = refX;
			impulseY = refY;
		} else {
			// basic bounce
			boolean lowX = newX < -limitX;
			boolean highX = newX > limitX;
			boolean outOfLimitsX = lowX || highX;

			boolean lowY = newY < -limitY;
			boolean highY = newY > limitY;
			boolean outOfLimitsY = lowY || highY;

			if (!outOfLimitsX && !outOfLimitsY) {
				// free movement
				posX = newX;
				posY = newY;
				impulseX = refX;
				impulseY = refY;
			} else if (!outOfLimitsX && outOfLimitsY) {
				posX = newX;
				impulseX = refX;
				impulseY = 0;
				// Setting prev beyond the wall by the averaged speed times restitution makes the
				// next step's pos minus prev point back inward. Example: velocities 0.01 and 0.012
				// give 0.0077, so the ball next moves about 0.0077 times momentum away from the
				// wall.
				double vankX = (velocityY + prevVelocityY) / 2 * restitutionY;
				posY = lowY ? -limitY : limitY;
				prevY = posY + vankX;
			} else if (outOfLimitsX && !outOfLimitsY) {
				posY = newY;
				impulseY = refY;
				impulseX = 0;
				double vankY = (velocityX + prevVelocityX) / 2 * restitutionX;
				posX = lowX ? -limitX : limitX;
				prevX = posX + vankY;
			} else { // outOfLimitsX && outOfLimitsY
				// With both axes out, the blended position from moveIfFree stays and both
				// velocities are turned back.
				impulseX = 0;
				impulseY = 0;
				double vankX = (velocityX + prevVelocityX) / 2 * restitutionX;
				double vankY = (velocityY + prevVelocityY) / 2 * restitutionY;
				prevX = posX + vankX;
				prevY = posY + vankY;
			}
		}
	}

	private void limitSpin() {
		// Keeps the tilt push within plus or minus 5, so one step's impulse term is at most 5
		// times 0.015 times time.
		if (Math.abs(impulseX) > 5) {
			impulseX = Math.signum(impulseX) * 5;
		}
		if (Math.abs(impulseY) > 5) {
			impulseY = Math.signum(impulseY) * 5;
		}
	}

	public void bounceOffTable() {
		// just limit potential
		double prevX = posX;
		double prevY = posY;

		// These limits come from the current table scale, not from the fields fixed at
		// construction.
		double limitX = BallSimView.scaleX - radius;
		double limitY = BallSimView.scaleY - radius;

		if (posX > limitX) {
			// Wrapping puts the ball just inside the opposite edge: with a limit of 1, x 1.01
			// becomes -0.99.
			posX = reflecting ? limitX : -limitX * 0.99;
		} else if (posX < -limitX) {
			posX = reflecting ? -limitX : limitX * 0.99;
		}

		if (posY > limitY) {
			posY = reflecting ? limitY : -limitY * 0.99;
		} else if (posY < -limitY) {
			posY = reflecting ? -limitY : limitY * 0.99;
		}

		// After a wrap the previous position is reset, otherwise pos minus prev would read as a
		// jump across the whole table, such as -1.99 in the example above.
		if (!reflecting && (Math.signum(posX) != Math.signum(prevX) || Math.signum(posY) != Math.signum(prevY))) {
			this.prevX = posX;
			this.prevY = posY;
		}

	}

	public boolean isTouching(double toleranceScale) {
		// probeScale is static and is set back to 1, so direct calls to findTouchingHole use no
		// extra tolerance.
		probeScale = toleranceScale;
		boolean touching = findTouchingHole() != null;
		probeScale = 1;
		return touching;
	}

	public DeviceInfo findTouchingHole() {
		for (int i = 0; i < BallSimView.holes.size(); i++) {
			DeviceInfo b = BallSimView.holes.get(i);
			double deltaX = b.x;
			double deltaY = b.y;
			double diffX = posX - deltaX;
			double diffY = posY - deltaY;
			// A ball counts as inside when its center is closer than the hole radius times the
			// tolerance, less half the ball radius. Example: hole radius 0.01, tolerance 1 and
			// ball radius 0.004 give 0.008, so the squared distance must be under 6.4e-5.
			double scaledThreshold = b.radius * probeScale - 0.5 * radius;
			double squareRadius = scaledThreshold * scaledThreshold;
			double dist = diffX * diffX + diffY * diffY;
			if (dist < squareRadius) {
				// Holes are checked in list order, and the first match is returned.
				return b;
			}
		}
		return null;
	}
}
