package com.soltenix.android.ballroll;

/**
 * The clock of the holes' motion, seen from the level's start: reset puts MotionTimer's shared
 * time back to 0, so every level's holes start from their laid-out places.
 */
public class Timer2 {
	static void reset() {
		MotionTimer.setTime(0);
	}
}
