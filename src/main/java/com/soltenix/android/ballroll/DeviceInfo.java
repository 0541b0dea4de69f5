/*
 * Holds a hole's position, size, colour and motion parameters. configure builds the whole hole
 * list of a level from the level number and MotionTimer.phase. MotionTimer reads the motion fields
 * each tick and moves the hole. The shared timeStep scales the straight movers' speeds, so
 * setTimeStep has to run before configure for the speeds set there to use the new step.
 */
package com.soltenix.android.ballroll;

import android.graphics.Color;

import com.soltenix.android.ballroll.util.GameSettings;

import java.util.ArrayList;

/**
 * A hole in the table. Positions and sizes are in the table's units, with the origin at the
 * table's centre and y pointing up, like the balls. MotionTimer moves the hole by its motionType;
 * configure lays out the holes of a level.
 */
public class DeviceInfo {
	/** No motion: MotionTimer's default case with zero speed leaves the hole in place. */
	static final int STATIC = 0;

	/** The hole speed per tick, as a multiple of the time step (about 0.025 units/s at 1.0). */
	private static final double HOLE_SPEED = 0.04;

	/** Motion of the first hole of each hard level, in level order. */
	private static final int[] LEAD_TYPES = {9, 10, 201, 119, 8, 11, 12, 120, 13, 14, 121, 202,
			126, 127, 15, 16, 17, 18, 19, 20, 1};

	/** Motion of the further holes of a hard level, which move around their own spot. */
	private static final int[] EXTRA_TYPES = {119, 8, 120, 201, 127, 202, 121, 126};

	/**
	 * Ball colour keys of levels 31 to 38, which play with their own colours while the player's
	 * are put aside (BallActivity.putAsidePlayerSettings); they hold the keys that
	 * BallSimView.addTintedBall tints in those levels.
	 */
	private static final int[][] LEVEL_COLORS = {{1, 2}, {2, 3}, {1, 3}, {2, 4}, {1, 2},
			{1, 2, 3}, {1, 2, 4}, {1, 2, 3, 4}};

	private static double timeStep = 0.01;

	public double x;
	public double y;
	public double radius;
	public double baseRadius;
	/** The colour of the hole's inner dot; black draws none. */
	public int color = Color.BLACK;
	/** On levels 31 to 38, the colour key of the balls that belong in the hole. */
	public int colorKey = -1;
	public int motionType = STATIC;

	/** Step per tick for the straight movers (8, 202 and the default case). */
	public double speedX;
	public double speedY;
	/** How far the centre may go from the table's centre. */
	public double rangeX;
	public double rangeY;
	public double frequency;
	public double maxAmplitude;
	/** The orbit of types 119 to 127. */
	public double centerX;
	public double centerY;
	public double orbitRadius;
	public double angularSpeed;
	public double phaseOffset;

	static void setTimeStep(double step) {
		timeStep = step;
	}

	/**
	 * The hole keeps its direction and moves slower the wider it opens, so a pulsing hole crosses
	 * the table at the normal speed only when it is at its base size.
	 */
	void updateSpeed() {
		double speed = Math.hypot(speedX, speedY);
		if (speed > 0 && radius > 0) {
			// Sets the speed's length to HOLE_SPEED * timeStep * baseRadius / radius. With
			// timeStep 0.01 and the radius at twice the base, that is 0.0002 per tick instead of
			// 0.0004. A still hole or a zero radius is left alone.
			double factor = HOLE_SPEED * timeStep * baseRadius / radius / speed;
			speedX *= factor;
			speedY *= factor;
		}
	}

	/**
	 * Replaces BallSimView.holes with the holes of the level. The table spans ratioX by ratioY
	 * units. Classic levels get still holes, hard levels (MotionTimer.phase 1) moving ones; the
	 * layout follows from the level number alone. Levels 31 to 38 colour their holes with the
	 * level's ball colours, one hole at least per colour; a ball belongs in a hole of its colour.
	 */
	public static void configure(double ratioX, double ratioY, double ballSizeRatio, int level) {
		double halfX = ratioX / 2;
		double halfY = ratioY / 2;
		double r = ballSizeRatio * 1.5;
		boolean moving = MotionTimer.phase == 1;

		// Moving levels add a hole every ten levels: level 1 gives 1, level 6 gives 2 and level 46
		// gives 6. Classic levels add one every two: level 3 gives 2 and level 7 gives 4. The
		// result is then kept within 1 to 6.
		int count = moving ? 1 + (level + 4) / 10 : 1 + (level - 1) / 2;
		count = Math.max(1, Math.min(count, 6));

		boolean colored = !BallSimView.usesPlayerColors(level);
		// The level colours are filled in only when the player's list is empty. Level 36 takes row
		// 5, which holds the keys 1, 2 and 3.
		if (colored && GameSettings.colorIndices.isEmpty()) {
			for (int key : LEVEL_COLORS[(level - 31) % LEVEL_COLORS.length]) {
				GameSettings.colorIndices.add(key);
			}
		}
		ArrayList<Integer> keys = new ArrayList<Integer>(GameSettings.colorIndices);
		if (colored) {
			// At least one hole per colour, so three colours on a one-hole level give three holes.
			count = Math.max(count, keys.size());
		}

		ArrayList<DeviceInfo> holes = new ArrayList<DeviceInfo>();
		for (int k = 0; k < count; k++) {
			// Lead types cycle every 21 levels; extra types cycle over 8 by level plus hole
			// number.
			int type = !moving ? STATIC
					: k == 0 ? LEAD_TYPES[(level - 1) % LEAD_TYPES.length]
					: EXTRA_TYPES[(level + k) % EXTRA_TYPES.length];
			// Type 1 is the hole that follows the balls.
			DeviceInfo d = type == 1 ? new Camera() : new DeviceInfo();
			d.motionType = type;
			// Types 201 and 202 get holes at 0.6 of the normal size.
			d.baseRadius = (type == 201 || type == 202) ? r * 0.6 : r;
			d.radius = d.baseRadius;
			d.rangeX = halfX - r;
			d.rangeY = halfY - r;
			d.frequency = 0.8 + 0.1 * (level % 5);
			d.maxAmplitude = Math.min(halfX, halfY) - r;

			// A single hole sits in the middle, more holes on a ring that turns with the level.
			double angle = level * 0.9 + 2 * Math.PI * k / count;
			// For two holes at level 1 the angles are 0.9 and 0.9 + pi. That puts the holes
			// opposite each other on a ring at 0.45 of the range.
			double ring = count == 1 ? 0 : (moving ? 0.45 : 0.6);
			d.centerX = Math.cos(angle) * ring * d.rangeX;
			d.centerY = Math.sin(angle) * ring * d.rangeY;
			// The orbit fits between the centre and the range on both axes, but is never smaller
			// than one hole radius.
			d.orbitRadius = Math.max(r, Math.min(d.rangeX - Math.abs(d.centerX),
					d.rangeY - Math.abs(d.centerY)));
			d.angularSpeed = 0.8 + 0.1 * ((level + k) % 4);
			d.phaseOffset = 2 * Math.PI * k / count;

			if (type == 8 || type == 202) {
				double heading = level * 1.3 + k * 2.1;
				d.speedX = Math.cos(heading) * HOLE_SPEED * timeStep;
				d.speedY = Math.sin(heading) * HOLE_SPEED * timeStep;
			}

			// The start is where MotionTimer puts the hole at time 0, so it does not jump.
			if (type >= 9 && type <= 20) {
				d.x = 0;
				d.y = 0;
			} else if (type == 119 || type == 120 || type == 121 || type == 127) {
				d.x = d.centerX + d.orbitRadius * Math.cos(d.phaseOffset);
				// Only type 120 uses +phaseOffset for y; the other three orbit types use the
				// mirrored angle.
				d.y = d.centerY + d.orbitRadius * Math.sin(type == 120 ? d.phaseOffset : -d.phaseOffset);
			} else {
				d.x = d.centerX;
				d.y = d.centerY;
			}

			if (colored) {
				// Colours cycle over the holes: four holes with the keys 1, 2 and 3 get 1, 2, 3,
				// 1.
				d.colorKey = keys.get(k % keys.size());
				d.color = BallSimView.getBallColor(level, d.colorKey);
			}
			holes.add(d);
		}
		// The list is replaced in one assignment, never built in place.
		BallSimView.holes = holes;
	}
}
