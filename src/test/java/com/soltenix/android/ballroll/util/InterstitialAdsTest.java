/*
 * Robolectric tests of InterstitialAds as driven by the start screen. setUp clears the ad
 * manager's static show time and showing flag. start stores a mediation stack and minimum wait in
 * preferences, reloads the ad config and waits for a loaded ad, while show asks for a display and
 * runs the main looper. A stack lists network letters separated by pipes, tried in order. Outcomes
 * are read from the events FromStart.hits returns under interst, banner and err_cln, and private
 * members are reached by reflection.
 */
package com.soltenix.android.ballroll.util;

import static com.soltenix.android.ballroll.FromStart.await;
import static com.soltenix.android.ballroll.FromStart.hits;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.soltenix.android.ballroll.BallActivity;
import com.soltenix.android.ballroll.FromStart;
import com.soltenix.android.ballroll.engine.App;
import com.soltenix.android.ballroll.gui.StartActivity;
import com.soltenix.android.billard.R;
import com.mopub.mobileads.MoPubInterstitial;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdsTest
{
	@Before public void setUp() throws Exception
	{
		FromStart.awaitConfig();
		App.configApplied = true;
		App.hasLaunched = true;
		InterstitialAds.lastShownTime = 0;
		InterstitialAds.interstitialShowing = false;
		FromStart.field(StartActivity.class, "cookieBannerShown").set(null, false);
	}

	/** Stores the ad settings a config gave, then opens the start screen, which loads an interstitial. */
	private static ActivityController<StartActivity> start(String stack) throws Exception
	{
		// Both minimum waits are 40000 ms, the interval that minimumIntervalBetweenInterstitials
		// works against.
		App.prefs.edit().putString("med_stack_interst", stack).putLong("sMinWaitBetweenInterst", 40000)
				.putLong("sMinWaitBetweenInterst_B", 40000).commit();
		App.loadAdConfig();
		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
		// Up to 10 s of real time is allowed for an ad to load.
		assertTrue("condition not reached", await(() -> App.adConfig.hasLoadedAd(), 10000));
		return controller;
	}

	private static void show(StartActivity start)
	{
		App.adConfig.requestShow(start);
		// Running the looper lets work the request posts to the main thread happen before the
		// caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Job 17: back from a game, the start screen shows an interstitial from the first network configured. */
	@Test public void interstitialAfterGame() throws Exception
	{
		ActivityController<StartActivity> controller = start("P|F|M");
		StartActivity start = controller.get();
		start.findViewById(R.id.btn_game_normal).performClick();
		Intent game = shadowOf(start).getNextStartedActivity();
		// The game intent is answered with RESULT_OK while the start screen is stopped. The screen
		// then comes back through restart, start and resume, the path it takes after a game.
		controller.pause().stop();
		shadowOf(start).receiveResult(game, Activity.RESULT_OK, null);
		controller.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("P/stScr"), hits("interst"));
	}

	/** A game screen that pauses while an interstitial shows tells the ad manager, which takes the ad as closed. */
	@Test public void gamePausedWhileAdShows() throws Exception
	{
		StartActivity start = start("M").get();
		start.findViewById(R.id.btn_game_normal).performClick();
		ActivityController<BallActivity> game = Robolectric.buildActivity(BallActivity.class,
				shadowOf(start).getNextStartedActivity()).setup();
		// The showing flag is set by hand, as if an ad were up when the game pauses.
		InterstitialAds.interstitialShowing = true;
		game.pause();
		assertFalse(InterstitialAds.interstitialShowing);
		assertTrue(InterstitialAds.lastShownTime > 0);
	}

	/** M, F and P are each tried when first in the stack; an unknown entry is passed over. */
	@Test public void networksTriedInConfiguredOrder() throws Exception
	{
		for (String stack : new String[] {"F|M|P", "M|P|F", "X|P|M"})
		{
			// The show time is cleared each round so the interval does not block the next stack's
			// show.
			InterstitialAds.lastShownTime = 0;
			show(start(stack).get());
		}
		// X is unknown, so its stack is served by P, the next entry.
		assertEquals(Arrays.asList("F/stScr", "M/stScr", "P/stScr"), hits("interst"));
	}

	/** No interstitial shows until the configured minimum interval has passed since the last one closed. */
	@Test public void minimumIntervalBetweenInterstitials() throws Exception
	{
		StartActivity start = start("M").get();
		show(start);
		assertEquals(1, hits("interst").size());
		// 30 s since the last show is under the 40 s wait, so nothing more is shown. 11 s more
		// make 41 s, and the second show goes through.
		InterstitialAds.lastShownTime = System.currentTimeMillis() - 30000;
		show(start);
		assertEquals(1, hits("interst").size());
		InterstitialAds.lastShownTime -= 11000;
		show(start);
		assertEquals(2, hits("interst").size());
	}

	/** After the first network failed, a show request waits for the next network's load instead of starting over. */
	@Test public void showWaitsForTheNextNetworkAfterAFailure() throws Exception
	{
		StartActivity start = start("M|P").get();
		// onNetworkFailed is private, so it is called by reflection to mark M as failed without a
		// real load error.
		Method failed = InterstitialAds.class.getDeclaredMethod("onNetworkFailed", String.class);
		failed.setAccessible(true);
		failed.invoke(App.adConfig, "M");
		App.adConfig.requestShow(start);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(Arrays.asList("P/stScr"), hits("interst"));
	}

	/** An ad the network fails to show is dropped and a new one loaded, which the next request shows. */
	@Test public void adThatFailsToShowIsReloaded() throws Exception
	{
		StartActivity start = start("P").get();
		// The loaded field of the MoPub object held by the ad manager is set false, so the ad on
		// hand is not shown.
		FromStart.field(MoPubInterstitial.class, "loaded")
				.set(FromStart.field(InterstitialAds.class, "mopubInterstitial").get(App.adConfig), false);
		show(start);
		// No event is recorded for the failed show, and the second request finds the reloaded ad.
		assertTrue(hits("interst").isEmpty());
		show(start);
		assertEquals(Arrays.asList("P/stScr"), hits("interst"));
	}

	/** App.isPackageMatch false: the start screen reports the client error, loads no ad and closes. */
	@Test public void otherPackageClosesScreen() throws Exception
	{
		// The static isProductionPackage is forced false and set back to true in finally so later
		// tests are not affected.
		Field match = FromStart.field(App.class, "isProductionPackage");
		match.set(null, false);
		try
		{
			StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(start.isFinishing());
			assertFalse(App.adConfig.hasLoadedAd());
			assertEquals(1, hits("err_cln").size());
		}
		finally
		{
			match.set(null, true);
		}
	}

	/** Job 17's banner: where the config allows it on a tall screen, the first network of its stack shows under the menu. */
	@Test public void bannerUnderStartMenu() throws Exception
	{
		// A new user, a minimum CPU of 1 and no wait since install are stored so each of these
		// config conditions allows the banner.
		App.prefs.edit().putString("med_stack_banner", "F|M").putBoolean("sShowBannerNewUser", true)
				.putInt("sMinCpuForBanner", 1).putLong("sBannerSinceInstall", 0).commit();
		App.loadAdConfig();
		// isTallScreen is forced true, and its old value is kept to be put back in finally.
		Field tall = FromStart.field(ScreenUtils.class, "isTallScreen");
		Object wasTall = tall.get(null);
		tall.set(null, true);
		try
		{
			StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
			ViewGroup banner = (ViewGroup) start.findViewById(R.id.llt_banner);
			assertTrue(banner.isShown());
			// The third child of the banner layout must also be shown, and only F, the first
			// network of F|M, loads.
			assertTrue(banner.getChildAt(2).isShown());
			assertEquals(Arrays.asList("loadB/F"), hits("banner"));
		}
		finally
		{
			tall.set(null, wasTall);
		}
	}
}
