package com.soltenix.android.ballroll;

import com.soltenix.android.ballroll.util.GameSettings;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Moves every DeviceInfo on a java.util.Timer thread every 16 ms. The time and tickCount fields
 * are static, so all instances share them.
 */
public class MotionTimer {
	public static double timeStep;
	static double scale;
	private static double velocityStep;
	private static double time;

	
	private Timer timer;
	private TimerTask task;
	
	public static int phase = 0;
	
	private ArrayList<DeviceInfo> holes;
	private static double tickCount;
	private static int level = 1;
	
	/**
	 * Resets the shared static clock, which also affects any other instance.
	 */
	public MotionTimer() {
		time = 0;
		tickCount = 0;
	}

	public void init(ArrayList<DeviceInfo> holes, int currentLevel) {
		this.holes = holes;
		level = currentLevel;
		time = 0;
		tickCount = 0;
	}
	static void setTime(double s) {
		time = s;
	}

	/**
	 * The clock of the holes' motion, seen from the level's start: puts the shared time back to 0,
	 * so every level's holes start from their laid-out places.
	 */
	static void resetTime() {
		setTime(0);
	}

	public static void setScale(int value) {
		// Example: holeSpeed 10 gives scale 1.0, timeStep 0.01 and velocityStep about 0.0133. That
		// is about 0.83 units of time per second at 60 ticks.
		scale = 1.0 * GameSettings.holeSpeed / 10; // ex: 10 -> 1.0 / 15 -> 1.5

		timeStep = 0.009999999999999998 * scale;
		velocityStep = 0.013333333333333332 * scale;

		DeviceInfo.setTimeStep(timeStep);
	}

	private void updateHoles() {
		for (int i = 0; i < holes.size(); i++) {
			updateHole(holes.get(i));
		}
	}
	
	/**
	 * Most cases set x and y directly and return. Cases 13 to 20 break instead and have newX and
	 * newY assigned at the end. The sine-based cases compute absolute positions from time rather
	 * than adding steps.
	 */
	static void updateHole(DeviceInfo deviceInfo) {
		double newX = 0;
		double newY = 0;
		double x0 = deviceInfo.x;
		double y0 = deviceInfo.y;
		switch (deviceInfo.motionType) {
		case 1: // Camera
			((Camera) deviceInfo).update();
			return;
		case 8:
			deviceInfo.x = x0 + deviceInfo.speedX;
			deviceInfo.y = y0 + deviceInfo.speedY;
			bounceOffWalls(deviceInfo);
			return;

			// horizontal
		case 9:
			// The factor 0.9 keeps the swing at 90% of rangeX.
			deviceInfo.x = deviceInfo.rangeX * Math.sin(deviceInfo.frequency
					* time)
					* 0.9;
			deviceInfo.y = 0;
			return;
			// vertical
		case 10:
			deviceInfo.x = 0;
			deviceInfo.y = deviceInfo.rangeY
					* Math.sin(-deviceInfo.frequency * time) * 0.9;
			return;
		case 11:
			deviceInfo.x = deviceInfo.rangeX * Math.sin(deviceInfo.frequency
					* time)
					* 0.9;
			deviceInfo.y = deviceInfo.rangeY
					* Math.sin(-deviceInfo.frequency * time) * 0.9;
			return;
		case 12:
			deviceInfo.x = deviceInfo.rangeX * Math.sin(-deviceInfo.frequency
					* time)
					* 0.9;
			deviceInfo.y = deviceInfo.rangeY
					* Math.sin(-deviceInfo.frequency * time) * 0.9;
			return;
		case 13: {
			double nx = Math.cos(1.5 * time * deviceInfo.frequency);
			double ny = Math.sin(-1.5 * time * deviceInfo.frequency);
			// amplitude grows with the elapsed ticks, up to maxAmplitude
			double h = tickCount * 0.004 * 0.05 * deviceInfo.frequency;
			// Example: with scale 1 and frequency 1, 1000 ticks (about 16 s) give dim 0.2 before
			// the maxAmplitude cap.
			double dim = h * scale;
			newX = 0.9 * (nx * Math
					.min(1. * deviceInfo.maxAmplitude, dim));
			newY = Math.min(1. * deviceInfo.maxAmplitude,
					dim) * ny * 0.9;
			break;
		}
		case 14: {
			double nx = Math
					.cos(time * 1.5f * deviceInfo.frequency);
			double ny = Math
					.sin(time * 1.5f * deviceInfo.frequency);
			// amplitude grows with the elapsed ticks, up to maxAmplitude
			double h = tickCount * 0.004 * 0.05 * deviceInfo.frequency;
			double dim = h * scale;
			newX = 0.9 * (nx * Math
					.min(1. * deviceInfo.maxAmplitude, dim));
			newY = Math.min(1. * deviceInfo.maxAmplitude,
					dim) * ny * 0.9;
			break;
		}
		// Cases 15 to 20 trace Lissajous curves with fixed frequency ratios. Unlike 13 and 14,
		// their growth term ignores frequency.
		case 15: {
			double nx = Math
					.sin(3.0 * time * 0.6 * deviceInfo.frequency);
			double ny = Math
					.cos(2.0 * time * 0.6 * deviceInfo.frequency);
			// amplitude grows with the elapsed ticks, up to maxAmplitude
			double h = tickCount * 0.004 * 0.05;
			double dim = h * scale;
			newX = Math.min(1. * deviceInfo.maxAmplitude, dim) * nx;
			newY = Math.min(1. * deviceInfo.maxAmplitude, dim) * ny;
			break;
		}
		case 16: {
			double nx = Math
					.cos(2.0 * time * 0.55 * deviceInfo.frequency);
			double ny = Math
					.sin(-4.0 * time * 0.55 * deviceInfo.frequency);
			// amplitude grows with the elapsed ticks, up to maxAmplitude
			double h = tickCount * 0.004 * 0.05;
			double dim = h * scale;
			newX = Math.min(1. * deviceInfo.maxAmplitude, dim) * nx;
			newY = Math.min(1. * deviceInfo.maxAmplitude, dim) * ny;
			break;
		}
		case 17: {
			double nx = Math
					.sin(4.0 * time * 0.55 * deviceInfo.frequency);
			double ny = -Math
					.cos(2.0 * time * 0.55 * deviceInfo.frequency);
			// amplitude grows with the elapsed ticks, up to maxAmplitude
			double h = tickCount * 0.004 * 0.05;
			double dim = h * scale;
			newX = Math.min(1. * deviceInfo.maxAmplitude, dim) * nx;
			newY = Math.min(1. * deviceInfo.maxAmplitude, dim) * ny;
			break;
		}
		case 18: {
			double nx = Math.cos(4.0 * time * 0.4);
			double ny = Math.sin(3.0 * time * 0.4);
			// amplitude grows with the elapsed ticks, up to maxAmplitude
			double h = tickCount * 0.004 * 0.05;
			double dim = h * scale;
			newX = Math.min(1. * deviceInfo.maxAmplitude, dim) * nx;
			newY = Math.min(1. * deviceInfo.maxAmplitude, dim) * ny;
			break;
		}
		case 19: {
			double nx = Math
					.cos(2.0 * time * 0.6 * deviceInfo.frequency);
			double ny = Math
					.sin(3.0 * time * 0.6 * deviceInfo.frequency);
			// amplitude grows with the elapsed ticks, up to maxAmplitude
			double h = tickCount * 0.004 * 0.05;
			double dim = h * scale;
			newX = Math.min(1. * deviceInfo.maxAmplitude, dim) * nx;
			newY = Math.min(1. * deviceInfo.maxAmplitude, dim) * ny;
			break;
		}
		case 20: {
			double nx = Math.sin(3.0 * time * 0.4);
			double ny = Math.cos(4.0 * time * 0.4);
			// amplitude grows with the elapsed ticks, up to maxAmplitude
			double h = tickCount * 0.004 * 0.05;
			double dim = h * scale;
			newX = Math.min(1. * deviceInfo.maxAmplitude, dim) * nx;
			newY = Math.min(1. * deviceInfo.maxAmplitude, dim) * ny;
			break;
		}
			// circle around (centerX, centerY)
		case 119:
			// The negated sine makes this orbit run opposite to case 120.
			deviceInfo.x = deviceInfo.centerX
					+ deviceInfo.orbitRadius
					* Math.cos(time * deviceInfo.angularSpeed + deviceInfo.phaseOffset);
			deviceInfo.y = deviceInfo.centerY
					+ deviceInfo.orbitRadius
					* Math.sin(-(time * deviceInfo.angularSpeed + deviceInfo.phaseOffset));
			return;
			// circle around (centerX, centerY), opposite direction
		case 120:
			deviceInfo.x = deviceInfo.centerX
					+ deviceInfo.orbitRadius
					* Math.cos(time * deviceInfo.angularSpeed + deviceInfo.phaseOffset);
			deviceInfo.y = deviceInfo.centerY
					+ deviceInfo.orbitRadius
					* Math.sin(time * deviceInfo.angularSpeed + deviceInfo.phaseOffset);
			return;
		case 121: { // circle with the radius pulsing in and out
			// The radius swings between 0.4 and 1.0 of orbitRadius, six times per orbit period.
			double r = deviceInfo.orbitRadius
					* (0.7 + (0.3 * Math.cos(time * deviceInfo.angularSpeed * 6.0)));
			deviceInfo.x = deviceInfo.centerX
					+ Math.cos(time * deviceInfo.angularSpeed + deviceInfo.phaseOffset) * r;
			deviceInfo.y = deviceInfo.centerY
					+ r * Math.sin(-(time * deviceInfo.angularSpeed + deviceInfo.phaseOffset));
			return;
		}
			// circle closing - opening
		case 126: 
		{
			// The radius runs from 0 to orbitRadius and starts at the centre when time is 0. Case
			// 127 starts at the full radius instead.
			double r = deviceInfo.orbitRadius * (0.5 - 0.5 * Math.cos(time * deviceInfo.angularSpeed * 4.0));
			deviceInfo.x = deviceInfo.centerX + Math.cos(time * deviceInfo.angularSpeed + deviceInfo.phaseOffset) * r;
			deviceInfo.y = deviceInfo.centerY + r * Math.sin(-(time * deviceInfo.angularSpeed + deviceInfo.phaseOffset));
			return;
		}			
		case 127: // circle opening - closing
		{
			double r = deviceInfo.orbitRadius * (0.5f + 0.5f * Math.cos(time * deviceInfo.angularSpeed * 4.0f));
			deviceInfo.x = deviceInfo.centerX + Math.cos(time * deviceInfo.angularSpeed + deviceInfo.phaseOffset) * r;
			deviceInfo.y = deviceInfo.centerY + r * Math.sin(-(time * deviceInfo.angularSpeed + deviceInfo.phaseOffset));
			return;
		}
			// size pulsing
		case 201:
			updateHoleSize(deviceInfo);
			return;
		case 202: // size pulsing while moving
			updateHoleSize(deviceInfo);
			deviceInfo.updateSpeed();
			deviceInfo.x += deviceInfo.speedX;
			deviceInfo.y += deviceInfo.speedY;
			bounceOffWalls(deviceInfo);
			return;
		default: // straight movement, bouncing off the walls
			deviceInfo.x = x0 + deviceInfo.speedX;
			deviceInfo.y = y0 + deviceInfo.speedY;
			bounceOffWalls(deviceInfo);
			return;
		}
		deviceInfo.x = newX;
		deviceInfo.y = newY;
	}

	private static void updateHoleSize(DeviceInfo deviceInfo) {
		// The radius is baseRadius at time 0 and reaches 3.4 times baseRadius when cos(time) is
		// -1.
		deviceInfo.radius = deviceInfo.baseRadius * (1.0 + 1.2 - 1.2 * Math.cos(time));
	}

	/**
	 * Clamps the position to plus or minus the range and flips that speed component, so the next
	 * step moves inward.
	 */
	private static void bounceOffWalls(DeviceInfo deviceInfo) {
		// X
		if (deviceInfo.x > deviceInfo.rangeX) {
			deviceInfo.x = deviceInfo.rangeX;
			deviceInfo.speedX = -deviceInfo.speedX;
		} else if (deviceInfo.x < -deviceInfo.rangeX) {
			deviceInfo.x = -deviceInfo.rangeX;
			deviceInfo.speedX = -deviceInfo.speedX;
		}
		// Y
		if (deviceInfo.y > deviceInfo.rangeY) {
			deviceInfo.y = deviceInfo.rangeY;
			deviceInfo.speedY = -deviceInfo.speedY;
		} else if (deviceInfo.y < -deviceInfo.rangeY) {
			deviceInfo.y = -deviceInfo.rangeY;
			deviceInfo.speedY = -deviceInfo.speedY;
		}
	}

	/**
	 * Repeated calls reuse the running timer. The first update comes after getStartDelay ms, then one
	 * every 16 ms on the timer thread.
	 */
	public void start() {
		if (timer  == null) {
		   timer  = new Timer();
		}
		if (task == null) {
			task = new TimerTask() {
				@Override
				public void run() {
					try {
						updateHoles();
						// The clock advances only after all holes were updated without error.
						time += velocityStep;
						tickCount++;
					} catch (Throwable e) {
						// can't recover, so just cancel to avoid further crashes
						stop();
					}
				}
			};
			long delay = getStartDelay();
			timer.schedule(task, delay, 16);
		}
	}

	// initial delay before the movement starts, depending on the level
	private long getStartDelay() {
		// Level 38 waits 3000 ms, 35-37 wait 2400, 33-34 wait 1800, 31-32 wait 1500, 8-30 wait
		// 1200, 3-7 and 39 or above wait 1000, and below 3 wait 500.
		long delay = 1000;
		if (level < 39) {
			if (level == 38) {
				delay = 3000;
			} else if (level >= 35) {
				delay = 2400;
			} else if (level >= 33) {
				delay = 1800;
			} else if (level >= 31) {
				delay = 1500;
			} else if (level >= 8) {
				delay = 1200;
			} else if (level < 3) {
				delay = 500;			
			}
		}		
		return delay;
	}
	
	/**
	 * May be called repeatedly, including from inside the task. A cancelled Timer cannot be
	 * scheduled again, so start then builds a new one.
	 */
	public void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (task != null) {
			task.cancel();
			task = null;
		}
	}
	
}
