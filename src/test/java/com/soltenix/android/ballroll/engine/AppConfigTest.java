/*
 * Checks how App.onCreate fetches the config over HTTP and stores it. Each test serves lines from
 * a local ConfigServer, then reruns onCreate through restart. It then reads back the "cfg_" status
 * that App logged, the values in prefs and defaultPrefs, and the statics those values were applied
 * to. setUp waits out the fetch from the normal launch so it can't write during a test, and
 * tearDown restores the config URL and stops the server.
 */
package com.soltenix.android.ballroll.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.soltenix.android.ballroll.FromStart;
import com.soltenix.android.ballroll.Levels;
import com.soltenix.android.ballroll.util.GameSettings;
import com.soltenix.android.ballroll.util.InterstitialAds;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest
{
	/** One value a line, in App.parseConfig's order, none of them a default. */
	private static final String[] CONFIG = {"F|P|M", "P|M", "default", "41000", "42000", "5", "6", "7", "8", "0",
			"1", "50000", "3", "1g_2g_3g_4g_5g_6g_7g", "1b_2b", "2", "0", "4_5", "9", "3", "2", "4", "rb"};

	/**
	 * Captured when the test instance is made, before any serve call, so tearDown can put back the
	 * URL that App used.
	 */
	private final String configUrl = Levels.configUrl;
	private HttpServer server;

	@Before public void setUp() throws Exception
	{
		FromStart.awaitConfig();
	}

	@After public void tearDown()
	{
		Levels.configUrl = configUrl;
		if (server != null)
		{
			// stop(0) closes the server at once, without waiting for open exchanges.
			server.stop(0);
		}
	}

	/** Starts the process again on this install (App.onCreate, its config thread) and gives the status it logged. */
	private static String restart() throws Exception
	{
		// Both flags are cleared so that they reflect only the run that follows.
		App.configApplied = false;
		App.configFailed = false;
		// The log is cleared so that the loop below sees only this run's lines.
		ShadowLog.clear();
		// onCreate runs again on the existing application, so what is already stored stays, as it
		// does after a process restart on the same install.
		RuntimeEnvironment.getApplication().onCreate();
		FromStart.awaitConfig();
		String status = null;
		for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("App"))
		{
			// The last matching message wins, with its 4-character "cfg " prefix cut off: "cfg
			// cfg_ok" becomes "cfg_ok". If nothing matches, the result is null.
			status = log.msg.startsWith("cfg cfg_") ? log.msg.substring(4) : status;
		}
		return status;
	}

	/** Job 2: a first launch stores the served config line by line under its keys, applies it and ends "cfg_ok". */
	@Test public void servedConfigLandsInPrefs() throws Exception
	{
		// Both stores are cleared so that every value asserted below can only have come from the
		// served lines, as on a first launch.
		App.prefs.edit().clear().commit();
		App.defaultPrefs.edit().clear().commit();
		server = FromStart.serve(CONFIG);
		assertEquals("cfg_ok", restart());
		// Some keys land in prefs and others in defaultPrefs, so each assert reads the store that
		// key goes to.
		SharedPreferences prefs = App.prefs, defaults = App.defaultPrefs;
		assertEquals("P|M", prefs.getString("med_stack_banner", null));
		assertEquals("default", prefs.getString("M_adId", null));
		assertEquals(42000, prefs.getLong("sMinWaitBetweenInterst_B", 0));
		assertEquals(5, prefs.getInt("sShowInterstAfterLevelFreq", 0));
		assertEquals(6, prefs.getInt("sShowInterstAfterLevelN", 0));
		assertEquals(7, prefs.getInt("sShowInterstAfterLevelFreq_B", 0));
		assertEquals(8, prefs.getInt("sShowInterstAfterLevelN_B", 0));
		// The "0" at index 9 and the "1" at index 10 are read as false and true.
		assertFalse(prefs.getBoolean("sShowBannerNewUser", true));
		assertTrue(prefs.getBoolean("sShowBannerOldUser", false));
		assertEquals(50000, prefs.getLong("sBannerSinceInstall", 0));
		assertEquals(3, prefs.getInt("sMinCpuForBanner", 0));
		assertEquals("1g_2g_3g_4g_5g_6g_7g", defaults.getString("keyColorsEasy", null));
		assertEquals("1b_2b", defaults.getString("keyColorsHard", null));
		assertEquals(2, prefs.getInt("keyEuPopupType", 0));
		assertFalse(prefs.getBoolean("keyStartHardLevels", true));
		assertEquals("4_5", defaults.getString("keyExLevelsEasy", null));
		assertEquals("9", defaults.getString("keyExLevelsHard", null));
		assertEquals(2, defaults.getInt("keyFirstLevelRedBallEasy", 0));
		assertEquals("rb", defaults.getString("music_track", null));
		// applied at once
		assertEquals(Arrays.asList("F", "P", "M"), App.interstitialStack);
		assertEquals(41000, InterstitialAds.minIntervalMs);
		assertEquals(Arrays.asList(3), GameSettings.exLevelsMaze);
		assertEquals(4, GameSettings.firstRedBallHard);
	}

	/** A short answer gives "cfg_err" and the values stored before stay in force. */
	@Test public void shortAnswerKeepsStoredValues() throws Exception
	{
		App.prefs.edit().putString("med_stack_interst", "F|M").putLong("sMinWaitBetweenInterst", 41000).commit();
		// Only indices 0 to 11 are served, fewer lines than parseConfig reads.
		server = FromStart.serve(Arrays.copyOf(CONFIG, 12));
		assertEquals("cfg_err", restart());
		// The stored value and the applied stack and interval keep their earlier values.
		assertEquals("F|M", App.prefs.getString("med_stack_interst", null));
		assertEquals(Arrays.asList("F", "M"), App.interstitialStack);
		assertEquals(41000, InterstitialAds.minIntervalMs);
	}

	/** An ad stack that names none of M, F, P falls back to the default order. */
	@Test public void unknownAdStackFallsBackToDefault() throws Exception
	{
		String[] config = CONFIG.clone();
		// Index 0 is the interstitial stack and index 1 the banner stack. The two fall back to
		// different orders: M|F|P for banners and P, F, M for interstitials.
		config[0] = "X|Y";
		config[1] = "Z";
		server = FromStart.serve(config);
		assertEquals("cfg_ok", restart());
		assertEquals("M|F|P", App.prefs.getString("med_stack_banner", null));
		assertEquals(Arrays.asList("P", "F", "M"), App.interstitialStack);
	}

	/** An install from before the install version was kept counts as old at any current version: no new-user banner. */
	@Test public void installFromBeforeTheVersionKeyCountsAsOld() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		// Sets the current version code on the shadow package info.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 35;
		// The app counts as launched before, but with no stored instVersionCode.
		App.prefs.edit().putBoolean("flag_has_app_launched", true).remove("instVersionCode").commit();
		String[] config = CONFIG.clone();
		// Index 9 allows banners for new users, index 10 refuses them for old users, and index 12
		// sets the CPU minimum to 1. A false canShowBanner therefore shows that the install was
		// counted as old.
		config[9] = "1";
		config[10] = "0";
		config[12] = "1";
		server = FromStart.serve(config);
		assertEquals("cfg_ok", restart());
		assertFalse(App.canShowBanner());
	}
}
