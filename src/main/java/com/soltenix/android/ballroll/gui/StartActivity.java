/*
 * Runs the start screen and the main menu, and gives other activities static helpers for the
 * banner ad and the wood background. onCreate sets up a full-screen layout, the shared background
 * bitmap, an overlay and the interstitial ad manager. When online it may poll for remote config
 * before the menu appears, and ConfigLoadTask re-enters startAfterConfig once polling ends. Menu
 * buttons launch game, settings or Play Games screens through startActivityForResult.
 * onActivityResult marks an interstitial as pending, and onResume shows it. The Games buttons run
 * a sign-in path: spinner with a timeout, GoogleApiClient connect, then onConnected uploads
 * counters stored in preferences and opens leaderboards or achievements.
 */
package com.soltenix.android.ballroll.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.soltenix.android.ballroll.BallActivity;
import com.soltenix.android.ballroll.BallSimView;
import com.soltenix.android.ballroll.Levels;
import com.soltenix.android.ballroll.MotionTimer;
import com.soltenix.android.ballroll.engine.App;
import com.soltenix.android.ballroll.engine.GameView;
import com.soltenix.android.ballroll.maze.MazeScreenActivity;
import com.soltenix.android.ballroll.util.Analytics;
import com.soltenix.android.ballroll.util.BannerAdManager;
import com.soltenix.android.ballroll.util.GameSettings;
import com.soltenix.android.ballroll.util.InterstitialAds;
import com.soltenix.android.ballroll.util.Logger;
import com.soltenix.android.ballroll.util.MarketHelper;
import com.soltenix.android.ballroll.util.MusicPlayer;
import com.soltenix.android.ballroll.util.NetworkUtils;
import com.soltenix.android.ballroll.util.RecordStore;
import com.soltenix.android.ballroll.util.ScreenUtils;
import com.soltenix.android.ballroll.util.SoundUtils;
import com.soltenix.android.ballroll.util.UploadStats;
import com.soltenix.android.billard.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * Registers itself as both connection callback and failure listener of the GoogleApiClient built
 * in buildApiClient, so sign-in results arrive in onConnected, onConnectionSuspended and
 * onConnectionFailed.
 */
public class StartActivity extends Activity implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private static final String TAG = "StartActivity";
	/**
	 * Upper bound on the config wait: pollConfig adds POLL_PERIOD per tick, so it gives up after
	 * 37 ticks of 100 ms.
	 */
	private static final long SPLASH_TIME_MS = 3700;
	/**
	 * Passed to startResolutionForResult; onActivityResult reconnects on RESULT_OK for this code
	 * and shows a toast otherwise.
	 */
	private static final int RC_REQUEST = 9001;
	private static final int RC_ERROR_DIALOG = 1111;
	/**
	 * Request codes 1, 2 and 3 (and 5001 for the Games screens) are nonzero, so returning from any
	 * of them sets resultPending; only 1 and 2 also run checkSkippedModes.
	 */
	private static final int RC_BALLACTIVITY = 2;
	private static final int RC_MAZESCREEN = 1;
	private static final int RC_LEVELSCREEN = 3;
	/**
	 * After 5000 ms spinnerTimeout calls cancelSpinner, which brings back the menu and disconnects
	 * if sign-in has not finished.
	 */
	private static final int SPINNER_TIMEOUT_MS = 5000;
	private static final int BANNER_DELAY_MS = 1500;
	
	private static final long POLL_PERIOD = 100;

	/**
	 * Set in onCreate and never cleared, so getInstance returns the most recently created
	 * StartActivity.
	 */
	private static StartActivity instance;
	public static long startTime = 0L;
	/**
	 * A no-argument Handler binds to the looper of the thread that loads the class. Several
	 * methods clear it with removeCallbacksAndMessages(null), which drops poll ticks and the
	 * spinner timeout together.
	 */
	private static Handler mainHandler = new Handler();
	/**
	 * Kept apart from mainHandler so a delayed banner load can be cancelled without touching
	 * polling or the spinner timeout.
	 */
	private static Handler bannerHandler = new Handler();

	private AlertDialog dialog;
	private GoogleApiClient apiClient;
	private ProgressBar progressBar;
	private ConfigLoadTask configTask;
	private StartBitmapView overlay;
	private ViewGroup menuLayout;
	private boolean spinnerShowing = false;
	private boolean firstLaunch = true;
	/**
	 * Gates prepareInterstitial and showMenu; onActivityResult and a finishing onDestroy set it
	 * back to true.
	 */
	public static boolean reloadNeeded = true;
	/**
	 * When false, onResume skips the pending interstitial. onGamesButton clears it, so returning
	 * from the Play Games screens shows no ad; startGame and the settings button set it again.
	 */
	private static boolean resumeEnabled = true;
	private static BannerAdManager banner;
	private static UploadStats uploadStats = new UploadStats();
	/**
	 * Other code sets this; the next onActivityResult then counts one more game toward the upload
	 * counter and clears it.
	 */
	public static boolean statsDirty = false;
	/**
	 * True only while App.hasLaunched is false; onCreate recomputes it before App.markLaunched
	 * runs.
	 */
	private static boolean euConsentRequired = !App.hasLaunched;
	private static boolean cookieBannerShown = false;
	public static int backgroundRes = R.drawable.wood;
	private Runnable pollTick = new Runnable() {
		public void run() {
			pollConfig();
		}
	};
	/**
	 * Total simulated wait so far, in POLL_PERIOD steps; never reset, so a later pollConfig call
	 * goes straight to the timeout branch.
	 */
	private long waitedMs = 0;
	/**
	 * Makes showProgress act only once per activity instance.
	 */
	private boolean progressShown = false;
	private static AudioManager audioManager;
	/**
	 * Lets releaseResources run at most once, for example when exitApp runs it and onDestroy
	 * follows.
	 */
	private boolean released = false;
	
	/**
	 * Set by any nonzero result in onActivityResult and consumed by onResume, which shows the
	 * interstitial only when resumeEnabled is also true.
	 */
	private boolean resultPending = false;
	private boolean menuInflated = false;
	public static Bitmap background = null;
	/**
	 * Posted by showSpinner and onResume; removed in onPause, onStop, cancelSpinner and the
	 * connection callbacks.
	 */
	private Runnable spinnerTimeout = new Runnable() {
		public void run() {
			cancelSpinner();
		}
	};	
	// 1: leaderboards, 2: achievements
	private int pendingAction = 1;
	/**
	 * Blocks a second resolution flow while one is already started; cleared when the RC_REQUEST
	 * result returns or when the resolution could not start.
	 */
	private boolean resolvingConnection = false;
	/**
	 * Static so the static cancelListener and resolveConnectionFailure can record the last Play
	 * Services error and log it when a dialog is cancelled.
	 */
	private static int errorCode = -1;
	private static String errorReason = "noGPsrvs";
	
	/**
	 * Shared by every Play Services error dialog; cancelling one logs the errorCode and
	 * errorReason recorded just before it was shown.
	 */
	private static DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialogInterface) {
        	Analytics.logServiceError(errorCode, errorReason);        	
        }
	};	

	private void resetReloadFlags() {
		reloadNeeded = true;
		resumeEnabled = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// savedInstanceState is null only on a fresh start. After recreation (for example
		// rotation) firstLaunch is false, so the ad manager is reused and sounds are not reloaded.
		super.onCreate(savedInstanceState);

		firstLaunch = (savedInstanceState == null);
		euConsentRequired = !App.hasLaunched;
		instance = this;

		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		ScreenUtils.setOrientation(this);

		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activities);
		// The progress bar and root_layout exist only after setContentView, so these lookups and
		// addOverlay must follow it.
		progressBar = (ProgressBar) findViewById(R.id.marker_progress);
		reloadBackgroundIfNeeded();
		addOverlay();
		
        if (!firstLaunch && App.adConfig != null) {
            // Reuse the existing ad manager when the activity is recreated.
            App.adConfig.setTopActivity(this, false); 
        } else {
            App.adConfig = new InterstitialAds(this, false);
        }
		
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

		if (firstLaunch) {
			// Runs only on a fresh start, after euConsentRequired has already read the launch
			// flag, so the first run still sees the consent requirement.
			App.markLaunched();
			resetReloadFlags();
			
	        // Pre-load the sounds.
			SoundUtils.loadAsync();
		}

		// Offline starts skip the config wait and show the menu at once.
		if (NetworkUtils.isNetworkAvailable()) {
			startAfterConfig();
		} else {
			showStartScreen();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The shared bitmap may have been recycled by another instance's releaseResources, or the
		// screen size may have changed while paused.
		reloadBackgroundIfNeeded();
		refreshOverlay();		
		MusicPlayer.start();
		// A sign-in spinner still up gets its timeout back, which onPause cancelled.
		if (spinnerShowing) {
			mainHandler.postDelayed(spinnerTimeout, SPINNER_TIMEOUT_MS);
		}
		
		// Shows at most one interstitial per returned result, then clears the flag.
		if (resultPending && resumeEnabled) {
		    App.adConfig.setupInterstitial(this);
			showInterstitial();
			resultPending = false;
		}
		
		App.adConfig.onActivityPaused(this);
		StartActivity.updateBanner(this);
	}

	private void startAfterConfig() {
		// Waits for config only when it is not applied yet and EU consent may be needed. Otherwise
		// the menu shows and every pending mainHandler callback is dropped, including leftover
		// poll ticks.
		if (!App.configApplied && euConsentRequired) {			
			showProgress();
			pollConfig();
		} else {
			hideSpinner();
			prepareInterstitial();
			showStartScreen();
			
			mainHandler.removeCallbacksAndMessages(null);
		}
	}

	private void showStartScreen() {
		// The menu goes up before the popup except for dialog popups (type 2), where the dialog is
		// shown first.
		App.configFailed = true;
		if (App.euPopupType == 2) { // dialog popup
			showEuPopupIfNeeded();
			showMenu();
		} else {
			showMenu();
			showEuPopupIfNeeded();
		}
	}

	private void pollConfig() {
		// Example: config applied after 12 ticks gives waitedMs 1200 < 3700 and status
		// "cfg_unknown". If it never arrives, waitedMs reaches 3700 and the status is
		// "cfg_timeout". ConfigLoadTask then reports the status and calls startAfterConfig again.
		if (waitedMs < SPLASH_TIME_MS && !App.configApplied) {
			waitedMs += POLL_PERIOD;
			mainHandler.postDelayed(pollTick, POLL_PERIOD);	
		} else {			
			// Stop polling and report whether the config arrived in time.
			mainHandler.removeCallbacksAndMessages(pollTick);
			String status = (waitedMs < SPLASH_TIME_MS) ? "cfg_unknown" : "cfg_timeout";
			this.configTask = new ConfigLoadTask();
			this.configTask.execute(status);
		}
	}

	private void showEuPopupIfNeeded() {
		// Show a popup alerting the user about cookies.
		if (euConsentRequired && !App.prefs.contains("sHasShownEuPopup")) {
			int popupType = App.euPopupType;
			// Type 1 becomes type 2 on small screens, and App.euPopupType keeps the new value for
			// later calls.
			if (popupType == 1 && ScreenUtils.isSmallScreen()) {
				// Replace the banner by a dialog on small screens.
				App.euPopupType = popupType = 2;
			}
			// The shown flag is written only inside the EU branch, so outside the EU the check
			// runs again on every start.
			if (NetworkUtils.isInEuropeanUnion(this)) {				
				if (popupType == 1) { // Cookie banner
					showCookieBanner();
					cookieBannerShown = true;
					if (banner != null) {
						banner.hide();
					}
				} else if (popupType == 2) { // Dialog popup
					showCookieDialog();					
				}
				// Do not show the popup again.				
				App.prefs.edit().putBoolean("sHasShownEuPopup", true).commit();
			}
		}
	}

	private void showCookieDialog() {
		// Both the OK button and a cancel only close the dialog; nothing else depends on the
		// user's choice.
		new AlertDialog.Builder(this)
			.setTitle(R.string.cookies_title)
			.setMessage(R.string.cookies_msg)
			.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					dialogInterface.dismiss();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialogInterface) {
				}
			})
			.show();
	}

	private void showCookieBanner() {
		
		// The whole layout and its button share one listener, so a tap on either hides the banner.
		View subTermsLayout = this.findViewById(R.id.llt_cookie_banner);
		subTermsLayout.setVisibility(View.VISIBLE);
		
		View subTermsButton = this.findViewById(R.id.btn_cookie_banner);
		subTermsButton.setVisibility(View.VISIBLE);
		subTermsLayout.bringToFront();
		
		final View.OnClickListener onClick = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideCookieBanner();				
			}
		};
		subTermsLayout.setOnClickListener(onClick);
		subTermsButton.setOnClickListener(onClick);
		tintBackground(subTermsButton);		
	}
	
	private void tintBackground(View btnCookieBanner) {
		try {
			// MULTIPLY with 200 on each channel scales the button colours to 200/255, about 78%,
			// which darkens them evenly; any failure is only logged.
			int color = Color.rgb(200, 200, 200);
			btnCookieBanner.getBackground().setColorFilter(
					color, PorterDuff.Mode.MULTIPLY);
		} catch (Throwable e) {
			Logger.errorWithThrowable(TAG, "", e);
		}
	}

	private void hideCookieBanner() {
		// Also called from hideMenu and the back key, so the flag keeps repeated calls from
		// touching the view again.
		if (cookieBannerShown) { // To make sure this is called only once.
			// Hide the cookie banner.
			findViewById(R.id.llt_cookie_banner).setVisibility(View.GONE);
			cookieBannerShown = false;
		}
	}

	private void prepareInterstitial() {
		// Create the interstitial ad.
		if (reloadNeeded) {
			App.adConfig.setupInterstitial(this);
		}
	}

	/**
	 * Public entry point for other activities. Any Throwable from the banner code is logged, so a
	 * banner problem never ends the caller.
	 */
	public static void updateBanner(Activity activity) {
		try{ // nothrow
			updateBannerUnsafe(activity);
		} catch (Throwable e) {
			Logger.errorWithThrowable(TAG, "", e);
		}
	}

	private static void updateBannerUnsafe(Activity activity) {
		// Show the banner only if the navigation bar is present.
		if (ScreenUtils.hasNavBar()) {
			
			// A destroyed manager (after a finishing onDestroy) is replaced by a new one, so
			// activities can keep calling this.
			if (banner == null || banner.destroyed) {
				banner = new BannerAdManager();
			}
			ViewGroup bannerBackground = (ViewGroup) activity.findViewById(R.id.llt_banner_bg);
			bannerBackground.setVisibility(View.VISIBLE);
			banner.updateBackground(bannerBackground);

			// On the start screen, loading is delayed by BANNER_DELAY_MS (1500 ms). Other
			// activities load immediately.
			if (activity != null && activity instanceof StartActivity && banner.canLoad()) {
				loadBannerDelayed(activity);
			} else {
				loadBanner(activity);
			}
			
		} else {
			((ViewGroup) activity.findViewById(R.id.llt_banner_bg)).setVisibility(View.GONE);
			refreshBackground(activity);
			if (banner != null) {
				banner.hide();
			}
		}
	}
	
	private static void loadBannerDelayed(final Activity activity) {
		// Clears an earlier pending load first, so repeated onResume calls leave a single delayed
		// load.
		bannerHandler.removeCallbacksAndMessages(null);
		bannerHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadBanner(activity);
			}
		}, BANNER_DELAY_MS);	
	}
	
	private static void loadBanner(Activity activity) {
		final ViewGroup bannerLayout = (ViewGroup) activity.findViewById(R.id.llt_banner);
		// load runs even when attach is skipped; the banner then loads without being placed in the
		// layout until a later call attaches it.
		banner.createViews();
		// Attach the banner only when no cookie banner is shown and the banner is due.
        if (!isCookieBannerShown() && App.isBannerDue()) {
        	banner.attach(bannerLayout);	        	
        }
    	banner.load(bannerLayout);  
    	if (activity instanceof StartActivity) {
    		banner.resume();
    	}
	}
	
	private static void refreshBackground(Activity activity) {
		// Make sure the wood image is properly loaded.
		if (!GameSettings.screenOrientation) {
			try{ // nothrow()
				if (reloadBackgroundIfNeeded() && activity != null && activity instanceof StartActivity) {
					((StartActivity)activity).refreshOverlay();
				}
			} catch (Throwable e) {
				Logger.errorWithThrowable(TAG, "", e);
			}
		}
	}

	public static boolean isCookieBannerShown() {
		return cookieBannerShown;
	}

	public static void resumeBanner() {
		if (banner != null && ScreenUtils.hasNavBar()) {
			banner.refreshWoodView();
			banner.resume();
		}
	}

	public static void pauseBanner() {
		// Also drops a delayed load that has not fired yet, so no banner loads into a paused
		// screen.
		bannerHandler.removeCallbacksAndMessages(null);
		if (banner != null && ScreenUtils.hasNavBar()) {
			banner.pause();
		}
	}

	private void addOverlay() {
		// Creates the overlay once per instance; showMenu calls this again without adding a second
		// view.
		if (overlay == null) {
			overlay = new StartBitmapView(this);
			((FrameLayout) findViewById(R.id.root_layout)).addView(overlay);
		} 
	}

	private void showMenu() {
		addOverlay();
		// Skipped when reloadNeeded is false, which leaves the menu as it is.
		if (reloadNeeded) {
			showMainMenu();
		}
	}

	private void showProgress() {
		if (!progressShown) {			
			progressBar.setVisibility(View.VISIBLE);
			progressBar.bringToFront();
			progressShown = true;
		}
	}

	private void showInterstitial() {
		App.adConfig.setTopActivity(this, false);
		App.adConfig.requestShow(this);		
	}

	@Override
	public void onPause() {
		// The spinner timeout removed here is posted again in onResume while the spinner is still
		// shown.
		cancelPendingWork();
		MusicPlayer.onPause();
		StartActivity.pauseBanner();
		super.onPause();
	}

	private void cancelPendingWork() {
		mainHandler.removeCallbacks(spinnerTimeout);
		if (App.adConfig != null) {
			App.adConfig.cancelShowingAd();
		}
	}

	@Override
	public void onDestroy() {
		 
		// True only when the activity is really going away, not when it is recreated for a
		// configuration change. Only then are shared resources, the completed-level state and the
		// banner released.
		if (isFinishing()) {
			
			if (!released) {
				try{ // nothrow()
					releaseResources();
				} catch (Throwable e) {
					Logger.errorWithThrowable(TAG, "", e);
				}
			}
			
			reloadNeeded = true;
			GameView.resetCompletedLevels();
		}
		
		// A dialog still showing when its activity is destroyed leaks its window, so it is closed
		// here.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		
		if (App.adConfig != null) {
			App.adConfig.onActivityDestroyed(this);		
		}
		
		if (isFinishing() && banner != null) {
			banner.destroy();
		}

		// cancel(true) also interrupts the background thread if App.onConfigStatus is still
		// running.
		if (this.configTask != null) {
			this.configTask.cancel(true);
		}

		App.configFailed = true;
		App.interruptConfig();
		
		super.onDestroy();
	}

	private void releaseResources() {
		// Clears both handlers so no queued runnable touches the activity after exit; the bitmap
		// is recycled, so later users must reload it through reloadBackgroundIfNeeded.
		SoundUtils.releaseAsync();
		recycleBackground();
		mainHandler.removeCallbacksAndMessages(null);
		bannerHandler.removeCallbacksAndMessages(null);
		System.gc();
		released = true;
	}

	private void refreshOverlay() {
		if (overlay != null) {
			overlay.refresh();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Load the appropriate wood background.
		reloadBackgroundIfNeeded();
		refreshOverlay();
		
		if (banner != null) {
			banner.refreshWoodView();
		}
	}

	/**
	 * Returns true when a new bitmap was loaded (none, recycled, or wrong size) and false when the
	 * current one is kept. Callers use true to refresh the views that draw it.
	 */
	public static boolean reloadBackgroundIfNeeded() {

		boolean recreate = true;
		
		if (background != null && !background.isRecycled()) {
			if (backgroundSizeChanged()) {
				background.recycle();
				background = null;
				loadBackground();				
			} else {
				recreate = false;
			}			
		} else {
			background = null;
			loadBackground();
		}				
		return recreate;
	}

	private static void loadBackground() {
		System.gc();
		// The orientation setting picks wood_h or wood. The scaled bitmap then gets its hue
		// shifted from the default "yellow" to the colour chosen in GameSettings.woodBgColor.
		backgroundRes = (GameSettings.screenOrientation == true) ? R.drawable.wood_h
				: R.drawable.wood;

		background = ScreenUtils.loadScaledBitmap(backgroundRes);
		final String defHue = "yellow";
		final String randomHue = GameSettings.woodBgColor; 
		ScreenUtils.applyHueFilter(background, defHue, randomHue);
		System.gc();
	}

	/**
	 * Precondition: background is non-null. Compares it with the screen height minus the
	 * navigation bar and allows up to 3 px. Example: screen 1080×1794 against a 1080×1920 bitmap
	 * differs by 126 px and reloads; a 2 px difference keeps the bitmap.
	 */
	private static boolean backgroundSizeChanged() {
		Point size = ScreenUtils.getScreenSize();
		int screenWidth = size.x;
		int screenHeight = ScreenUtils.subtractNavBarHeight(size.y);
		int bmpWidth = background.getWidth();
		int bmpHeight = background.getHeight();
		return (Math.abs(screenWidth - bmpWidth) > 3 || 
				Math.abs(screenHeight - bmpHeight) > 3);
	}

	private static void recycleBackground() {
		if (background != null) {
			if (!background.isRecycled()) {
				background.recycle();
			}
			background = null;
		}
	}

	private void startGame() {
		
		// Once level 2 or higher is unlocked, every mode button opens the level selector. Before
		// that, phase 3 opens the maze and other phases open BallActivity.
		if (Levels.getUnlockedLevel() >= 2) {
			startActivityForResult(	new Intent(this, LevelSelectorActivity.class), RC_LEVELSCREEN);
		}
		else if (MotionTimer.phase == 3) {
			startActivityForResult(	new Intent(this, MazeScreenActivity.class), RC_MAZESCREEN); 
		} else {
			startActivityForResult(	new Intent(this, BallActivity.class), RC_BALLACTIVITY);
		}
		
		overridePendingTransition(0, 0); // Disable the transition animation.
		hideMenu();
		hideSpinner();
		// Re-enables the interstitial for the return from the game, in case a Games button press
		// had turned it off.
		resumeEnabled = true;
	}

	@Override
	protected void onActivityResult(int rc, int resultCode, Intent intent) {
		
		// Any nonzero request code (games, level selector, Play Games screens) marks an
		// interstitial as pending; returning from settings (code 0) does not.
		if (rc != 0) {
			resultPending = true;
		}		
		
		if (rc == 0) { // Return from SettingsActivity.
			GameSettings.markVisitedPrefs();
			GameSettings.loadSettings();
			ScreenUtils.setOrientation(this);
			
			// Result 4563 matches both checks, so it logs both the track start and the volume
			// change.
			if (resultCode == 4561 ||
			    resultCode == 4563) {
				Analytics.logMusicTrackStart(GameSettings.musicTrack);
			}
			
			if (resultCode == 4562 || 
				resultCode == 4563) {
				Analytics.logVolumeChanged(GameSettings.musicTrack, GameSettings.musicVolume);
			}
		}
		
		// Every return forces the menu to show again and rebinds its buttons, whose listeners were
		// cleared on click.
		reloadNeeded = true;
		showMainMenu();
		
		if (statsDirty) {
			uploadStats.incrementGamesSinceUpload();
			statsDirty = false;
		}		
		
		// Result code 10001 from any returning activity disconnects Play Games.
		if (resultCode == 10001 && apiClient != null) {
			disconnectGames();
		}

		// listen for Google Play Games sign in results
		if (rc == RC_REQUEST) {
			resolvingConnection = false;
			if (resultCode == Activity.RESULT_OK && apiClient != null) {
				apiClient.connect(); // user wants to sign in.
			} else {
				Toast.makeText(this,
						"Can't connect to Google Play Games", Toast.LENGTH_SHORT).show();
			}
		}	
		
		if (rc == RC_BALLACTIVITY || rc == RC_MAZESCREEN) {
			// Returning from a game.
			checkSkippedModes();
		}
	}

	public static void checkSkippedModes() {
		// Checks only the mode just played (phase 0, 1 or 3) and only while that mode is still
		// locked.
		if (!GameSettings.unlockedEasy && MotionTimer.phase == 0) {
			unlockIfSkipped("keyHasSkippedEasy");
		}
		if (!GameSettings.unlockedHard && MotionTimer.phase == 1) {
			unlockIfSkipped("keyHasSkippedHard");
		}
		if (!GameSettings.unlockedMaze && MotionTimer.phase == 3) {
			unlockIfSkipped("keyHasSkippedMaze");
		}
	}

	private static void unlockIfSkipped(String key) {
		// The stored value 1 unlocks the mode and is replaced by 10, so the unlock happens once;
		// any other value does nothing.
		if (App.prefs.getInt(key, 0) == 1) {
			GameSettings.unlockCurrentMode();
			SharedPreferences.Editor e = App.prefs.edit();
			e.putInt(key, 10);
			e.commit();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean processed = false;
		// Volume keys and back are consumed here. Any other key returns false so the system
		// handles it.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP: {
			volumeUp();
			processed = true;
			break;
		}
		case KeyEvent.KEYCODE_VOLUME_DOWN: {
			volumeDown();
			processed = true;
			break;
		}
		case KeyEvent.KEYCODE_BACK: {
			try {
				// Back first cancels a running sign-in, then closes the cookie banner, and only
				// then leaves the app. If any of these throws, the activity is still finished.
				if (spinnerShowing) {
					cancelSpinner();
				} else if (cookieBannerShown) {
					hideCookieBanner();
				} else {
					exitApp();
				}
			} catch (Throwable e) {
				Logger.errorWithThrowable(TAG, "", e);
				finish();
			}
			processed = true;
			break;
		} default: {
			// Make sure the event is passed on to the activity "below" this one.
			processed = false;
		}
		}

		return processed;
	}

	private void exitApp() {
		releaseResources();	
		finish();
	}

	public void hideMenu() {
		// The isFinishing check avoids touching views of an activity that is already closing.
		if (menuLayout != null && menuInflated && !isFinishing()) {
			menuLayout.setVisibility(View.GONE);
		}
		hideCookieBanner();
	}
	
	private void showMainMenu() {
		// Three cases: inflated but hidden, so make it visible; not inflated yet, so inflate it;
		// already visible, so leave it. In every case the listeners are rebound.
		if (menuInflated && menuLayout != null &&
		    menuLayout.getVisibility() != View.VISIBLE) {
			menuLayout.setVisibility(View.VISIBLE);
		} else if (!menuInflated) {
			inflateMenu(); // inflates it for the first time			
			menuInflated = true;
		}
		bindMenuButtons();
	}

	private void inflateMenu() {
		final ViewGroup rootView = (ViewGroup) findViewById(R.id.root_layout);
		// Inflated without attaching, then added only when no dlg_root view already exists in the
		// hierarchy.
		menuLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.start, rootView, false); 
		if (menuLayout != null && findViewById(R.id.dlg_root) == null) {
			rootView.addView(menuLayout);
		}
	}

	private void bindMenuButtons() {
		final View btnClassic = menuLayout.findViewById(R.id.btn_game_normal);
		btnClassic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each handler removes its own listener so a second quick tap cannot start two
				// activities; showMainMenu binds them again.
				view.setOnClickListener(null);
				// startGame reads MotionTimer.phase right after, so the phase must be set first.
				MotionTimer.phase = 0;
				hideMenu();
				startGame();
			}
		});

		final View btnHard = menuLayout.findViewById(R.id.btn_game_hard);
		btnHard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				view.setOnClickListener(null);
				MotionTimer.phase = 1;
				hideMenu();
				startGame();
			}
		});

		final View btnMaze = menuLayout.findViewById(R.id.btn_game_labyrinth);
		btnMaze.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				view.setOnClickListener(null);
				MotionTimer.phase = 3;
				hideMenu();
				startGame();
			}
		});


		final View btnSettings = menuLayout.findViewById(R.id.btn_settings);
		btnSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				view.setOnClickListener(null);
				Intent intent = new Intent(StartActivity.this, SettingsActivity.class);
				startActivityForResult(intent, 0);
				overridePendingTransition(0, 0); // Disable the transition animation.
				hideCookieBanner(); 
				resumeEnabled = true;
			}
		});

        // Devices below Gingerbread get no Play Games buttons; an exit button takes their place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {

        	final View btnLeaderboards = menuLayout.findViewById(R.id.btn_leaderboards);
        	btnLeaderboards.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View view) {
        			onGamesButton(view, 1);
        		}        		
        	});
        	
            final View btnAchievements = menuLayout.findViewById(R.id.btn_achievements);
            btnAchievements.setOnClickListener(new View.OnClickListener() {
            	@Override
            	public void onClick(View view) {
            		onGamesButton(view, 2);
            	}        		
            });            
        } else {
        	menuLayout.findViewById(R.id.btns_achieve_and_lead).setVisibility(View.GONE);
        	menuLayout.findViewById(R.id.push_down).setVisibility(View.GONE);
        	menuLayout.findViewById(R.id.push_up).setVisibility(View.GONE);  
        	menuLayout.findViewById(R.id.btn_exit).setVisibility(View.VISIBLE);   
        	menuLayout.findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View view) {
    				view.setOnClickListener(null);
    				exitApp();
    			}
    		});
        }
	}

	/**
	 * button is 1 for leaderboards, 2 for achievements. It doubles as the analytics value
	 * and as pendingAction.
	 */
	private void onGamesButton(View btnView, int button) {
		if (!NetworkUtils.isNetworkAvailable()) {
			Analytics.logButtonPress(button, "offline", 0);			
			showInternetRequired(button);
		} else {			
			GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
			// The number passed here goes through the same error path as a real availability
			// status.
			if (availability == null) {
				handlePlayServicesError(button, 16);
			} else {			
			
				int status = availability.isGooglePlayServicesAvailable(this);
				if (status == ConnectionResult.SUCCESS) {
					// Turns off the interstitial for the return from the Play Games screens. The
					// button is disabled and the menu hidden while the spinner runs; pendingAction
					// then tells onConnected which screen to open.
					resumeEnabled = false;
					btnView.setOnClickListener(null);
					hideMenu();
					showSpinner();
					pendingAction = button;
					connectGames();
					Analytics.logButtonPress(button, "gp_available", 1);					
				} else {
					handlePlayServicesError(button, status);
				}
			}
		}
	}

	private void handlePlayServicesError(int button, int status) {
		Analytics.logButtonPress(button, "gp_available", 0);		
		errorCode = status;
		errorReason = "noGPsrvs";
		try {
			GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
			// The Play Services resolution dialog is shown only when the error is user-resolvable
			// and a market app is installed; otherwise a plain message appears.
			if (availability.isUserResolvableError(status) && MarketHelper.hasMarketInstalled()) { // failure can be fixed by the user.
				showPlayServicesErrorDialog(availability, status, button);
			} else {
				showMessage(getString(R.string.err_google_play_services));
			}				
		} catch (Throwable e) {
			Logger.errorWithThrowable(TAG, "", e);
			showMessage(getString(R.string.err_google_play_services));
		}		
    }	
	
	private void showPlayServicesErrorDialog(GoogleApiAvailability availability, int status, int button) {
		try {
			// getErrorDialog may return null, in which case nothing is shown. If it throws, the
			// app's own update prompt appears instead.
			Dialog dlg = availability.getErrorDialog(
	            	this, 
	            	status, 
	            	RC_ERROR_DIALOG,
	            	cancelListener);
			if (dlg != null) {
		            dlg.show();
			}
		} catch (Throwable e) {
			Logger.errorWithThrowable(TAG, "", e);
			showPlayServicesRequired(button);
		}
    }
	
	private void showPlayServicesRequired(final int button) {
		AlertDialog.Builder builder = new AlertDialog.Builder(StartActivity.this);
		// "%1%" is replaced with the button label: achievements for button 2, leaderboards otherwise.
		builder.setMessage(getString(R.string.msg_play_services_required)
				.replace("%1%", (button == 2) ? 
				getString(R.string.btn_achievements) : 
				getString(R.string.btn_leaderboards)));
		// The update button opens the Play Services store page and closes the prompt without
		// logging; the cancel button logs the stored error.
		builder.setPositiveButton(R.string.common_google_play_services_update_button, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialogInterface, int which) {
            openPlayServicesMarket();
            dialogInterface.cancel();
        	}
    	});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialogInterface, int which) {
				dialogInterface.cancel();
				Analytics.logServiceError(errorCode, errorReason);
        	}
    	});
		builder.setCancelable(true);
		dialog = builder.create();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.show();
	}

	private void openPlayServicesMarket() {
		try{ // nothrow()
			MarketHelper.openMarketPage(this, "com.google.android.gms");
		} catch (Throwable e) {
			Logger.errorWithThrowable(TAG, "", e);
		}
		
	}

	private void showSpinner() {
		// Unlike showProgress, this always shows the bar and schedules the timeout, and
		// spinnerShowing lets onResume and the back key find it.
		progressBar.setVisibility(View.VISIBLE);
		progressBar.bringToFront();		
		mainHandler.postDelayed(spinnerTimeout, SPINNER_TIMEOUT_MS);
		spinnerShowing = true;
	}

	private void cancelSpinner() {
		// Used for both the timeout and the back key: brings back the menu and drops any
		// half-finished connection.
		mainHandler.removeCallbacks(spinnerTimeout);
		hideSpinner();
		showMainMenu();
		disconnectGames();
	}

	private void hideSpinner() {
		progressBar.setVisibility(View.GONE);
		spinnerShowing = false;
	}

	private void disconnectGames() {
		// Without a client the spinner is left as it is.
		if (apiClient != null) {
			apiClient.disconnect();
			hideSpinner();
		}
	}

	@Override
	protected void onStop() {
		// Play Games is disconnected whenever the activity stops, including when its own
		// leaderboard screen covers it. The next button press builds a new client in connectGames.
		mainHandler.removeCallbacks(spinnerTimeout);
		// Disconnect from Google Play Games
		disconnectGames();
		super.onStop();
	}

	private void showInternetRequired(final int button) {
		showMessage(getString(R.string.msg_internet_required).replace("%1%",
				(button == 2) ? 
				getString(R.string.btn_achievements) : 
				getString(R.string.btn_leaderboards)));		
	}

	private void showMessage(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(StartActivity.this);
		builder.setMessage(msg);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialogInterface, int which) {
				dialogInterface.cancel();
			}
		});
		builder.setCancelable(true);
		dialog = builder.create();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.show();
	}

	public void connectGames() {
		// Every call builds a fresh client, replacing any earlier one.
		buildApiClient();
		// Connect to Google Play Games
		apiClient.connect();
	}

	private void buildApiClient() {
		// Create the client used to connect the player to Google Play Games.
		apiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(Games.API)
				.addScope(Games.SCOPE_GAMES)
				.setViewForPopups(findViewById(android.R.id.content))
				.build();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {		
		hideSpinner();
		mainHandler.removeCallbacks(spinnerTimeout);
		// Runs one resolution at a time. If none could start, the flag is cleared so a later
		// failure can try again; the menu comes back in both cases.
		if (!resolvingConnection) {
			resolvingConnection = true;
			if (!resolveConnectionFailure(this, apiClient, connectionResult, RC_REQUEST, getString(R.string.err_google_play_services))) {
				resolvingConnection = false;
			}
			showMainMenu();
		}
	}

	public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient apiClient, ConnectionResult result, int requestCode, String errorMessage) {

		boolean resolved = false;

		// Returns true only when a resolution activity was started. If its intent was already
		// cancelled, it reconnects to get a fresh result and returns false. Without a resolution
		// it shows the Play Services dialog, or a plain error dialog when none is available or
		// showing it fails.
		if (result != null && result.hasResolution()) {
			try {
				result.startResolutionForResult(activity, requestCode);
				resolved = true;				
			} 
			catch (IntentSender.SendIntentException e) {
				// The intent was canceled before it was sent. Attempt to connect
				// again to get an updated ConnectionResult.			
	            apiClient.connect();
			}
		}
		else {
			
			try {			
				errorCode = result.getErrorCode();
				errorReason = "ctcFailNoSolut";
				Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(
		            	activity, 
		            	errorCode, 
		            	requestCode, 
		            	cancelListener);
		        if (dialog != null) {
		            dialog.show();
		        } else { 
		        	showErrorDialog(activity, errorMessage);
		        }
			} catch (Throwable e) {
				Logger.errorWithThrowable(TAG, "", e);
				showErrorDialog(activity, errorMessage);
			}
		}

		return resolved;
	}

	@Override
	public void onConnected(Bundle connectionHint) {		
		// Order matters: stored counters and records are loaded before the sync reads them, and
		// the chosen screen opens last; any pendingAction other than 1 opens achievements.
		mainHandler.removeCallbacks(spinnerTimeout);
		Analytics.logButtonPress(pendingAction, "onConnected", 1);				
		hideSpinner();
		loadUploadStats(); // load uploadStats variables from disk into objects
		loadRecords(); // check for badges and records not synched with Google servers
		if (!uploadStats.isEmpty()) {
			syncWithGames();
		}
		// Now activate the action assigned to the pressed button (achievements or leaderboards).
		if (pendingAction == 1) { 
			showLeaderboards(); 
		} else { 
			showAchievements();
		} 
	}

	private void showLeaderboards() {
		// Both screens open only while the client is connected; a failure to open is only logged.
		if (isSignedIn()) {
			try{ // nothrow()
				Intent intent = Games.Leaderboards.getAllLeaderboardsIntent(apiClient);
				
				startActivityForResult(intent, 5001);
				
				hideMenu();
				
			} catch (Throwable e) {
				Logger.errorWithThrowable(TAG, "", e);
			}
		}
	}

	private void showAchievements() {
		if (isSignedIn()) {
			try{ // nothrow()
				Intent intent = Games.Achievements.getAchievementsIntent(apiClient);
				startActivityForResult(intent, 5001);
				hideMenu();
			} catch (Throwable e) {
				Logger.errorWithThrowable(TAG, "", e);
			}
		}		
	}	
	
	private void loadUploadStats() {
        // Counters are read through RecordStore as floats with default 0 and cast to int.
        uploadStats.ballsSinceUpload = (int) RecordStore.getValue("balls_since_upload", 0.0F, "int", App.prefs);
        uploadStats.goldSinceUpload = (int) RecordStore.getValue("gold_since_upload", 0.0F, "int", App.prefs);
        uploadStats.gamesSinceUpload = (int) RecordStore.getValue("games_since_upload", 0.0F, "int", App.prefs);
	}

	private void loadRecords() {
		
		// With no easy-mode time record yet, the totals are saved first through
		// BallSimView.saveTotalsIfComplete(0).
		if (!App.prefs.contains("rec_normal_min_time")) {
			BallSimView.saveTotalsIfComplete(0);
		}
		
		uploadStats.hasRecordEasyMode = App.prefs.getBoolean("has_record_easy_mode", false);
		if (uploadStats.hasRecordEasyMode) {
			// 3.6E06 ms is one hour, the fallback when the flag is set but no time is stored.
			float defaultTime = 3.6E06F;
			uploadStats.uploadIntervalMs = (long) RecordStore.getValue("rec_normal_min_time", defaultTime, "long", App.prefs);
		}
		// 9999 is the default when no record exists, so the stored perfect-run counts are read
		// only when the best run had zero red balls.
		if ((int) RecordStore.getValue("rec_normal_red_balls", 9999.0F, "int", App.prefs) == 0) {
			uploadStats.uploadedPerfectEasy = App.prefs.getInt("uploaded_perfect_easy", 0);
		}
		if ((int) RecordStore.getValue("rec_hard_red_balls", 9999.0F, "int", App.prefs) == 0) {
			uploadStats.uploadedPerfectHard = App.prefs.getInt("uploaded_perfect_hard", 0);
		}		
	}
	
	private void syncWithGames() {			
		
		if (isSignedIn()) {
		
			// Each counter raises its achievements by the same amount and is then zeroed. Example:
			// 5 balls add 5 to all three ball achievements, and the leaderboard gets the stored
			// lifetime total.
			if (uploadStats.ballsSinceUpload > 0) {
				Games.Achievements.increment(apiClient,
						getString(R.string.achievement_first_ball), uploadStats.ballsSinceUpload);
				Games.Achievements.increment(apiClient,
						getString(R.string.achievement_100_balls), uploadStats.ballsSinceUpload);
				Games.Achievements.increment(apiClient,
						getString(R.string.achievement_1000_balls), uploadStats.ballsSinceUpload);
				
				int totalBalls = (int) RecordStore.getValue("total_balls_all_games", 0.0F, "int", App.prefs);
				Games.Leaderboards.submitScore(apiClient,
						getString(R.string.leaderboard_balls_collected), totalBalls);					
				
				uploadStats.ballsSinceUpload = 0;
			}
			if (uploadStats.goldSinceUpload > 0) {
				Games.Achievements.increment(apiClient,
						getString(R.string.achievement_10_gold), uploadStats.goldSinceUpload);
				Games.Achievements.increment(apiClient,
						getString(R.string.achievement_100_gold), uploadStats.goldSinceUpload);
				Games.Achievements.increment(apiClient,
						getString(R.string.achievement_1000_gold), uploadStats.goldSinceUpload);
				
				uploadStats.goldSinceUpload = 0;
				
				// Gold totals come from App.mazePrefs, not App.prefs.
				int totalGold = (int) RecordStore.getValue("total_gold_all_games", 0.0F, "int", App.mazePrefs);				
				Games.Leaderboards.submitScore(apiClient,
						getString(R.string.leaderboard_gold_collected), totalGold);
			}
			
			if (uploadStats.gamesSinceUpload > 0) {
				Games.Achievements.increment(apiClient, 
						getString(R.string.achievement_advanced), uploadStats.gamesSinceUpload);			
				Games.Achievements.increment(apiClient, 
						getString(R.string.achievement_veteran), uploadStats.gamesSinceUpload);
				
				uploadStats.gamesSinceUpload = 0;
			}
			if (uploadStats.hasRecordEasyMode) {
				Games.Leaderboards.submitScore(apiClient,
						getString(R.string.leaderboard_easy_levels_time), uploadStats.uploadIntervalMs);
				uploadStats.hasRecordEasyMode = false;
			}	
			
			// Each perfect-run counter goes down by one per sync, so one unlock is sent per
			// connection.
			if (uploadStats.uploadedPerfectEasy > 0) {
				Games.Achievements.unlock(apiClient,
						getString(R.string.achievement_perfect));
				uploadStats.uploadedPerfectEasy--;
			}
			if (uploadStats.uploadedPerfectHard > 0) {
				Games.Achievements.unlock(apiClient,
						getString(R.string.achievement_flawless_victory));
				uploadStats.uploadedPerfectHard--;
			}
			
			// Saves the zeroed and decremented values so the next sync does not send them again;
			// nothing is saved when the client is not connected.
			uploadStats.saveState();
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		hideSpinner();
		mainHandler.removeCallbacks(spinnerTimeout);
		// A suspended connection is started again right away, with the spinner already hidden.
		apiClient.connect();
	}

	public static void showErrorDialog(final Activity activity, String errorMessage) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// A null listener on the neutral button still closes the dialog, since AlertDialog buttons
		// dismiss by default.
		AlertDialog alert = builder.setMessage(errorMessage)
				.setNeutralButton(android.R.string.ok, null).create();
		alert.show();
	}

	/**
	 * Runs App.onConfigStatus on a background thread with the status string from pollConfig. Back
	 * on the main thread it re-enters startAfterConfig and starts the music; the Long result is
	 * always 0.
	 */
	private class ConfigLoadTask extends AsyncTask<String, Integer, Long> {

		@Override
		protected Long doInBackground(String... params) {
			return loadConfig(params);
		}

		@Override
		protected void onPostExecute(Long result) {
			onConfigLoaded(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			updateProgress(values);
		}

		protected Long loadConfig(String... params) {
			App.onConfigStatus(params[0]);
			return 0L;
		}

		protected void updateProgress(Integer... values) {
		}

		protected void onConfigLoaded(Long result) {
			startAfterConfig();
			MusicPlayer.start();
		}
	}

	private boolean isSignedIn() {
		return (apiClient != null && apiClient.isConnected());
	}
	
	public static void volumeUp() {
	    try{
	        // When no AudioManager is cached yet, a press only fetches it and the volume changes
	        // from the next press on; errors are ignored.
	        if (audioManager == null) {
	            audioManager = (AudioManager) App.getContext().getSystemService(Context.AUDIO_SERVICE);
	        }
	        else {
	            StartActivity.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
	        }
	        
	    } catch(Throwable e){}
	}
	
    public static void volumeDown() {
        try{
            // Same as volumeUp but lowers the music stream, showing the system volume UI.
            if (audioManager == null) {
                audioManager = (AudioManager) App.getContext().getSystemService(Context.AUDIO_SERVICE);
            }
            else {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);                
            }
    
        } catch(Throwable e){}
    }
    
    public static StartActivity getInstance() {
        return instance;
    }
}
