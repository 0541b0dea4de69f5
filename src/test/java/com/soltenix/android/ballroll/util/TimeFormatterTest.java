/*
 * Checks formatDuration on millisecond inputs: below 60000 it gives whole seconds rounded down,
 * with the unit word (999 gives 0), and from 60000 up it gives zero-padded mm:ss.
 */
package com.soltenix.android.ballroll.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest
{
	@Test public void secondsUnderAMinuteThenMinutesAndSeconds()
	{
		assertEquals("0 secs", TimeFormatter.formatDuration("secs", 999));
		assertEquals("59 secs", TimeFormatter.formatDuration("secs", 59999));
		assertEquals("01:00", TimeFormatter.formatDuration("secs", 60000));
		assertEquals("01:05", TimeFormatter.formatDuration("secs", 65000));
		assertEquals("12:34", TimeFormatter.formatDuration("secs", 754000));
	}
}
