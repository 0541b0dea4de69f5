/*
 * Robolectric tests of the start screen. Each test resets shared static state in setUp, launches
 * StartActivity through setup(), and drives it with shadows of the main looper, the connectivity
 * and telephony services and alert dialogs. The offline and inEu helpers are always called before
 * launch in the tests that use them. Results are checked through view visibility, stored
 * preferences, log lines and the events FromStart.hits returns for a category.
 */
package com.soltenix.android.ballroll.gui;

import static com.soltenix.android.ballroll.FromStart.await;
import static com.soltenix.android.ballroll.FromStart.follow;
import static com.soltenix.android.ballroll.FromStart.hits;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.soltenix.android.ballroll.FromStart;
import com.soltenix.android.ballroll.engine.App;
import com.soltenix.android.billard.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest
{
	/**
	 * The six menu buttons that must all be shown once the spinner is gone.
	 */
	private static final int[] MENU = {R.id.btn_game_normal, R.id.btn_game_hard, R.id.btn_game_labyrinth,
			R.id.btn_settings, R.id.btn_leaderboards, R.id.btn_achievements};

	@Before public void setUp() throws Exception
	{
		FromStart.awaitConfig();
		// A null target reaches the static field. Clearing it stops a banner shown in one test
		// from hiding the banner in the next.
		FromStart.field(StartActivity.class, "cookieBannerShown").set(null, false);
		// Type 1 is the banner form that euCookieBannerShowsOnce expects. cookieDialogAndBackKey
		// switches to type 2 to get the dialog.
		App.euPopupType = 1;
		// Most tests start with the config already applied so the menu shows at once. The
		// first-launch and offline tests clear it.
		App.configApplied = true;
	}

	private static StartActivity launch()
	{
		// setup() runs create, start and resume, so the returned activity already has its layout.
		return Robolectric.buildActivity(StartActivity.class).setup().get();
	}

	private static void offline()
	{
		// A null active network is how these tests mean no connection.
		shadowOf((ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
	}

	private static void inEu()
	{
		shadowOf((TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
	}

	/** Job 1: a first launch online waits behind the spinner for the config, 3.7 s at most, then shows the menu. */
	@Test public void firstLaunchWaitsForConfigThenShowsMenu() throws Exception
	{
		App.configApplied = false;
		StartActivity start = launch();
		// 36 steps of 100 ms move the looper 3.6 s, just under the 3.7 s limit, so the spinner
		// must still show. The 10 ms sleeps give real time to work off the main looper.
		for (int i = 0; i < 36; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
		assertEquals(View.VISIBLE, start.findViewById(R.id.marker_progress).getVisibility());
		assertNull(start.findViewById(R.id.btn_game_normal));

		// 200 ms more brings the clock to 3.8 s, past the limit. await then allows up to 10 s of
		// real time for the menu to appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue("condition not reached", await(() -> start.findViewById(R.id.btn_game_normal) != null, 10000));
		assertEquals(View.GONE, start.findViewById(R.id.marker_progress).getVisibility());
		for (int id : MENU)
		{
			assertTrue(start.findViewById(id).isShown());
		}
		// The timeout is the only cfg event reported.
		assertEquals(Arrays.asList("cfg_timeout"), hits("cfg"));
	}

	/** Job 1 offline: App reports "cfg_offline" and the menu shows at once, with no spinner. */
	@Test public void offlineStartShowsMenuAtOnce() throws Exception
	{
		offline();
		App.configApplied = false;
		// Clearing the log first means the match below can only come from this onCreate run.
		ShadowLog.clear();
		// The application's onCreate is run again so it sees the offline state set just above.
		RuntimeEnvironment.getApplication().onCreate();
		assertTrue(ShadowLog.getLogsForTag("App").stream().anyMatch(log -> log.msg.equals("cfg cfg_offline")));

		StartActivity start = launch();
		assertTrue(start.findViewById(R.id.btn_game_normal).isShown());
		assertEquals(View.GONE, start.findViewById(R.id.marker_progress).getVisibility());
	}

	/** Job 3: a first launch in the EU shows the cookie banner, a tap hides it, and it is shown once. */
	@Test public void euCookieBannerShowsOnce() throws Exception
	{
		inEu();
		StartActivity start = launch();
		View banner = start.findViewById(R.id.llt_cookie_banner);
		assertEquals(View.VISIBLE, banner.getVisibility());
		start.findViewById(R.id.btn_cookie_banner).performClick();
		assertEquals(View.GONE, banner.getVisibility());
		assertTrue(App.prefs.getBoolean("sHasShownEuPopup", false));

		// A second launch in the same test, with the preference still set, keeps the banner
		// hidden.
		assertEquals(View.GONE, launch().findViewById(R.id.llt_cookie_banner).getVisibility());
	}

	/** Popup type 2 is a dialog that Back closes; Back on the banner hides it and leaves the screen open. */
	@Test public void cookieDialogAndBackKey() throws Exception
	{
		inEu();
		App.euPopupType = 2;
		launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(App.getContext().getString(R.string.cookies_title), shadowOf(dialog).getTitle());
		dialog.onBackPressed();
		assertFalse(dialog.isShowing());

		// Removing the stored flag and clearing hasLaunched lets the banner show again for the
		// second half.
		App.prefs.edit().remove("sHasShownEuPopup").commit();
		App.hasLaunched = false;
		App.euPopupType = 1;
		StartActivity start = launch();
		// Back is sent straight to onKeyDown. A true result means the key was consumed instead of
		// closing the screen.
		assertTrue(start.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(View.GONE, start.findViewById(R.id.llt_cookie_banner).getVisibility());
		assertFalse(start.isFinishing());
	}

	/** Job 18: button presses and setting changes go to the tracker. */
	@Test public void buttonsAndSettingsReachTracker() throws Exception
	{
		// Offline, the leaderboards button reports under the offline prefix and opens a dialog
		// naming Leaderboards.
		offline();
		StartActivity start = launch();
		start.findViewById(R.id.btn_leaderboards).performClick();
		assertEquals(Arrays.asList("offline/btn_lead"), hits("btn_press"));
		assertTrue(((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText()
				.toString().contains("Leaderboards"));

		start.findViewById(R.id.btn_settings).performClick();
		// The cast expects follow to give back the SettingsActivity that the settings tap started.
		SettingsActivity settings = (SettingsActivity) follow(start);
		ListPreference wood = (ListPreference) settings.findPreference("wood_bg_color");
		// The change listener is called directly, and true means the new value is accepted. The
		// event is reported as bg_color, not under the preference key.
		assertTrue(wood.getOnPreferenceChangeListener().onPreferenceChange(wood, "blue"));
		assertEquals(Arrays.asList("bg_color/blue"), hits("setting_changed"));
	}

	/** Job 20: Back on the start menu releases the background and finishes. */
	@Test public void backOnMenuExits() throws Exception
	{
		// hasLaunched is set true here, the opposite of the reset in cookieDialogAndBackKey, where
		// the banner had to show again.
		App.hasLaunched = true;
		StartActivity start = launch();
		assertNotNull(StartActivity.background);
		assertTrue(start.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(start.isFinishing());
		assertNull(StartActivity.background);
	}
}
