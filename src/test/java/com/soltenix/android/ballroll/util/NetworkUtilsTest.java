/*
 * Checks NetworkUtils.isInEuropeanUnion under Robolectric. Before each call it sets the shadow
 * telephony manager's SIM country, network country and phone type, and the JVM default time zone.
 * Every case goes through inEu, which sets all four inputs each time, so no value carries over
 * from an earlier case. The default time zone is process-wide, so it is captured when the test
 * object is built and restored after each test.
 */
package com.soltenix.android.ballroll.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest
{
	private final TimeZone zone = TimeZone.getDefault();
	private final Context context = RuntimeEnvironment.getApplication();
	private final ShadowTelephonyManager phone = shadowOf(
			(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));

	@After public void tearDown()
	{
		TimeZone.setDefault(zone);
	}

	private boolean inEu(String sim, String network, int phoneType, String timeZone)
	{
		phone.setSimCountryIso(sim);
		phone.setNetworkCountryIso(network);
		phone.setPhoneType(phoneType);
		TimeZone.setDefault(TimeZone.getTimeZone(timeZone));
		return NetworkUtils.isInEuropeanUnion(context);
	}

	/** The SIM's or the network's country decides, matched without case; a CDMA phone's network is not asked. */
	@Test public void countryFromSimOrNetwork()
	{
		assertEquals(false, inEu("us", "us", TelephonyManager.PHONE_TYPE_GSM, "America/New_York"));
		assertEquals(true, inEu("de", "us", TelephonyManager.PHONE_TYPE_GSM, "America/New_York"));
		assertEquals(true, inEu("", "FR", TelephonyManager.PHONE_TYPE_GSM, "America/New_York"));
		// Same country as the case above, whose upper case the match ignores, but on a CDMA phone,
		// so false is expected.
		assertEquals(false, inEu("", "fr", TelephonyManager.PHONE_TYPE_CDMA, "America/New_York"));
		assertEquals(false, inEu("deu", "", TelephonyManager.PHONE_TYPE_GSM, "Asia/Kolkata"));
	}

	/** Without a country, a European time zone or a short id such as UTC counts as the EU. */
	@Test public void timeZoneWithoutCountry()
	{
		assertEquals(true, inEu("", "", TelephonyManager.PHONE_TYPE_NONE, "Europe/Paris"));
		assertEquals(true, inEu("", "", TelephonyManager.PHONE_TYPE_NONE, "UTC"));
		assertEquals(false, inEu("", "", TelephonyManager.PHONE_TYPE_NONE, "Asia/Kolkata"));
	}
}
