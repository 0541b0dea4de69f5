package com.soltenix.android.ballroll.util;

/**
 * Sums time over start/stop pairs. getTotal only counts segments closed by stop, so a segment
 * still running is not included.
 */
public class StopWatch {
	
	private long startTime = 0;
	
	private long lastSegment = 0;
	private long accumulated = 0;
	private long total = 0;
	private boolean running = false;

	public StopWatch() {
		reset();
	}
	
	public void start() {
		// ensures that a single start is made from stopped state
		if (!running) {
			this.running = true;
			this.startTime = System.currentTimeMillis();
		}
	}
	
	public void reset() {
		// resets counter
		this.lastSegment = 0;
		this.accumulated = 0;
		this.total = 0;
		
		this.running = false;
	}
	
	public void stop() {
		// ensures that a single stop is made from running state
		if (running) {
			this.lastSegment = System.currentTimeMillis() - startTime;
			this.total = accumulated + lastSegment;
			this.accumulated += lastSegment;
			
			this.running = false;
		}
	}

	public long getTotal() {
		return total;
	}
}
