/*
 * Checks StopWatch with real sleeps, so times are asserted only as lower bounds: getTotal sums
 * stopped segments, ignores one still running and returns 0 after reset.
 */
package com.soltenix.android.ballroll.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StopWatchTest
{
	@Test public void totalSumsClosedSegmentsOnly() throws Exception
	{
		StopWatch watch = new StopWatch();
		watch.start();
		Thread.sleep(30);
		watch.stop();
		long first = watch.getTotal();
		assertTrue(first >= 30);
		// a running segment is not counted until it is stopped
		watch.start();
		Thread.sleep(30);
		assertEquals(first, watch.getTotal());
		watch.stop();
		assertTrue(watch.getTotal() >= first + 30);
		watch.reset();
		assertEquals(0, watch.getTotal());
	}
}
