/*
 * Provides the shared base for a ball-rolling game view: it routes input from the accelerometer,
 * drag gestures or taps, runs the level-complete, final-victory and instruction dialogs, and
 * decides when to ask for a rating or show an interstitial ad. Subclasses supply level loading,
 * numbering, advancing, last-level detection and sensor preparation through abstract hooks. A
 * finished level goes through showLevelComplete, then setDialogState, which pauses the stopwatch.
 * A button tap then calls dismissDialog and continueLevel, which reaches the subclass's
 * advanceLevel. The static smoothedTiltX/smoothedTiltY and completedLevels are shared across all
 * instances, and prompt counters persist in App.prefs.
 */
package com.soltenix.android.ballroll.engine;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltenix.android.ballroll.MotionTimer;
import com.soltenix.android.ballroll.Levels;
import com.soltenix.android.ballroll.gui.BallIntroView;
import com.soltenix.android.ballroll.gui.StartActivity;
import com.soltenix.android.ballroll.util.Analytics;
import com.soltenix.android.ballroll.util.GameSettings;
import com.soltenix.android.ballroll.util.InterstitialAds;
import com.soltenix.android.ballroll.util.Logger;
import com.soltenix.android.ballroll.util.NetworkUtils;
import com.soltenix.android.ballroll.util.ScreenUtils;
import com.soltenix.android.ballroll.util.StopWatch;
import com.soltenix.android.ballroll.util.TimeFormatter;
import com.soltenix.android.billard.R;

/**
 * Implements SensorEventListener so that this view itself is the listener that startTiltSensor
 * registers and stopTiltSensor unregisters.
 */
public abstract class GameView extends View implements SensorEventListener {

	/* Timing */
	protected StopWatch timer;
	private Display display;
	private Paint strokePaint;

	/* Threads */
	private SwipeMotionThread swipeThread;
	private BallIntroView instructionsPanel;
	private AnimationDrawable phoneAnimation;
	ViewGroup levelDialog;
	private GameActivityBase activity;

	/* Accelerometer */
	private static Sensor sensor;
	/**
	 * Captured once in startTiltSensor; onSensorChanged uses it to map device axes onto screen
	 * axes, so a rotation after registration takes effect only on the next start.
	 */
	private int displayRotation;
	private double accelX, accelY;
	private SensorManager sensorManager;
	/**
	 * Static and public, so every instance writes the same pair; onSensorChanged updates them as a
	 * running average of corrected accelerometer readings.
	 */
	public static double smoothedTiltX, smoothedTiltY;
	/**
	 * Counts how many one-second waits checkTiltSensor has scheduled without receiving a reading;
	 * stopTiltSensor resets it.
	 */
	private int tiltChecks = 0;
	/**
	 * Becomes true on the first accelerometer event after start and stays true until
	 * stopTiltSensor.
	 */
	private boolean tiltActive = false;
	/**
	 * Created without a looper argument, so its tasks run on the looper of the thread that
	 * constructs the view.
	 */
	private Handler tiltHandler = new Handler();
	private Runnable tiltTimeout = new Runnable() {
		public void run() {
			// Fires one second after checkTiltSensor posts it; the stopwatch is restarted only if
			// no sensor event has arrived by then.
			if (!tiltActive)
				restartTimer();
		}
	};

	/* Dialogs & Instructions */
	public static int rateClicks = 0;
	/**
	 * Counts levels finished since the last resetCompletedLevels; shouldShowInterstitial reads it
	 * to space out ads.
	 */
	private static int completedLevels = 0;
	protected boolean dialogShowing = false;
	protected boolean playing = false;
	int dialogState = 0; // 0: none; 1: instructions; 2: level complete;
							// 3: victory
	private Handler uiHandler = new Handler();

	/* Screen Control */
	protected boolean resultsSaved = false;
	/**
	 * Starts true with cachedResult false, so isLastLevel answers false without calling
	 * checkLastLevel until restartLevel invalidates the cache.
	 */
	private boolean cacheValid = true;
	private boolean cachedResult = false;
	private Handler keepAwakeHandler = new Handler();
	/**
	 * Posted by resetScreenTimeout; it lets the screen sleep again once ten minutes pass without
	 * another keepScreenAwake call.
	 */
	private Runnable screenOffTask = new Runnable() {
		public void run() {
			setKeepScreenOn(false);
		}
	};

	private Runnable showDialogTask = new Runnable() {
		// Runs 500 ms after postDialogDelayed; the null check covers a dialog dismissed during
		// that delay.
		public void run() {
			if (levelDialog != null)
				levelDialog.setVisibility(View.VISIBLE);
		}
	};

	/* Listeners */
	private View.OnClickListener dismissClick = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				// Clearing the listener first means further taps on the same view do nothing while
				// the dialog is torn down and the level advances.
				v.setOnClickListener(null);
				dismissDialog();
				continueLevel();
			} catch (Throwable t) {
			}
		}
	};

	private View.OnClickListener finalClick = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				v.setOnClickListener(null);
				// Used only by the final-victory dialog, so tapping anywhere on it leaves the game
				// for the level selection.
				activity.exitToLevelSelect();
			} catch (Throwable t) {
			}
		}
	};

	// Tap: dismiss the dialog and restart the timer. A repeated tap within
	// four seconds shows the tilt instructions once, early in the game.
	private View.OnClickListener tapClick = new View.OnClickListener() {

		// Set when the listener object is created and updated after each handled tap, so the
		// four-second window is measured from the previous tap.
		private long lastClickMs = System.currentTimeMillis();
		private int clickCount = 0;

		public void onClick(View v) {
			if (isInstructionShowing()) {
				return;
			}

			try {
				long now = System.currentTimeMillis();
				long diff = now - lastClickMs;
				// Never reset, so after the second tap only the time gap decides; e.g. a tap 3000
				// ms after the last counts as a double tap, while one 5000 ms later is single.
				clickCount++;
				boolean singleClick = (clickCount < 2 || diff >= 4000);

				if (!singleClick && playing) {
					// The preference defaults to 0, so on a fresh install the tilt hint can appear
					// once while no more than two levels are unlocked.
					int numtimes = getPrefInt("times_showed_instructions");
					int numlevels = Levels.getUnlockedLevel();

					if (numtimes < 1 && numlevels <= 2) {
						showInstructionDialog(R.string.instr_tilt_phone, 1, true);
						setPrefInt("times_showed_instructions", ++numtimes);
						// Swapping in tapAgainClick keeps further double taps from reopening the
						// hint; from then on, any tap outside the instruction dialog just
						// dismisses and restarts.
						v.setOnClickListener(tapAgainClick);
						lastClickMs = now;
						return;
					}
				}

				dismissAndRestart();
				lastClickMs = now;
			} catch (Throwable t) {
			}
		}
	};

	private View.OnClickListener tapAgainClick = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				if (!isInstructionShowing()) {
					dismissAndRestart();
				}
			} catch (Throwable t) {
			}
		}
	};

	private boolean isInstructionShowing() {
		// Only the instruction dialog (state 1) blocks taps on the game view; its own OK button
		// must be used to close it.
		return dialogShowing && dialogState == 1;
	}

	private void dismissAndRestart() {
		dismissDialog();
		restartTimer();
	}

	/* Performance */
	static double swipeSensitivity;

	private final double tiltThreshold = 0.5;

	/**
	 * Installs the tap listener and stopwatch, then reads display, paint, speed-based sensitivity
	 * and screen density before any level is loaded.
	 */
	public GameView(GameActivityBase activity) {
		super(activity);

		this.activity = activity;

		setOnClickListener(tapClick);

		timer = new StopWatch();

		initDisplay();
		initPaint();
		initSensitivity();
		initDensity();
	}

	private void stopSwipeThread() {
		// Interrupting only a live thread makes this safe to call from pauseGame when no drag has
		// ever started.
		if (swipeThread != null && swipeThread.isAlive())
			swipeThread.interrupt();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Single tap-based control
		if (!App.swipeControl) {
			// In tap mode, only the finger lift counts, and performClick routes it to the current
			// click listener (tapClick or tapAgainClick).
			if (event.getAction() == MotionEvent.ACTION_UP)
				performClick();
			return true;
		}

		// Classic drag based control
		try {
			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				// Each new touch replaces any running drag thread, so at most one is alive at a
				// time.
				stopSwipeThread();
				swipeThread = new SwipeMotionThread(event);
				swipeThread.setName("swT");
				swipeThread.start();
				break;

			case MotionEvent.ACTION_MOVE:
				// If no ACTION_DOWN created a thread first, swipeThread is null here and the
				// resulting exception is caught and logged below.
				swipeThread.updateTouch(event);
				break;

			case MotionEvent.ACTION_UP:
				swipeThread.stopThread();
				break;
			}
		} catch (Throwable t) {
			Logger.errorWithThrowable("", "error ontouch:", t);
		}

		return true;
	}

	void keepScreenAwake() {
		// Only tilt-controlled devices keep the screen on, since the player may not touch it while
		// tilting.
		if (App.hasTiltSensor) {
			setKeepScreenOn(true);
			resetScreenTimeout();
		}
	}

	private void resetScreenTimeout() {
		keepAwakeHandler.removeCallbacks(screenOffTask);
		// Removing the pending task first restarts the ten-minute (600 × 1000 ms) countdown rather
		// than stacking a second one.
		keepAwakeHandler.postDelayed(screenOffTask, 600 * 1000);
	}

	abstract public void startLevel();

	protected void restartLevel() {
		// Invalidating the cache makes the next isLastLevel call ask checkLastLevel again for the
		// newly started level.
		cacheValid = false;
		cachedResult = false;
		cancelShowingAd();
		keepScreenAwake();
	}

	protected void completeLevel() {
		// If the cache is still valid, this reassigns the cached value unchanged; otherwise it
		// recomputes and revalidates it.
		cachedResult = isLastLevel();
		// completedLevels is static, so it is shared by all GameView instances and survives level
		// restarts. Only resetCompletedLevels clears it.
		completedLevels++;
	}

	abstract protected void loadLevel();

	abstract protected int getLevelNum();

	abstract protected void advanceLevel();

	/**
	 * Memoized. checkLastLevel runs once, and then only again after restartLevel clears cacheValid.
	 */
	protected boolean isLastLevel() {
		if (cacheValid) {
			return cachedResult;
		}

		cachedResult = checkLastLevel();
		cacheValid = true;
		return cachedResult;
	}

	abstract protected boolean checkLastLevel();

	/*
	 * ---------------------------------------- Initialization
	 * ----------------------------------------
	 */

	@SuppressWarnings("deprecation")
	private void initDisplay() {
		display = ((WindowManager) activity
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	private void initDensity() {
		// Converts touch pixels to a density-independent scale: 160 divided by densityDpi, e.g.
		// 0.5 on a 320 dpi screen and 1.0 on a 160 dpi screen.
		SwipeMotionThread.sensitivity = 160.f
				/ App.getContext().getResources().getDisplayMetrics().densityDpi;
	}

	private void initSensitivity() {
		// Tilt-capable devices start from base 1.1; others fall back to the swipe base 0.3, the
		// same values onSensorChanged and checkTiltSensor switch to later.
		setSwipeSensitivity(App.hasTiltSensor ? 1.1f : .3f);
	}

	private void setSwipeSensitivity(double base) {
		// Scales the base value by ballSpeed relative to 70. With base = 1.1 and ballSpeed 70 the
		// result is 1.1; with ballSpeed 35 it is 0.55. A zero result falls back to base and resets
		// ballSpeed to 70.
		swipeSensitivity = base * GameSettings.ballSpeed / 70.0f;

		if (0 == swipeSensitivity) {
			swipeSensitivity = base;
			GameSettings.ballSpeed = 70;
		}
	}

	private void initPaint() {
		strokePaint = new Paint();
		strokePaint.setColor(0xFFCC00);
		// Setting alpha after the color makes the stroke fully opaque, because setColor replaces
		// the alpha channel together with the color.
		strokePaint.setAlpha(255);
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);

		strokePaint.setStrokeWidth(ScreenUtils.dpToPx(4.0));
	}

	/*
	 * ---------------------------------------- Instructions
	 * ----------------------------------------
	 */

	protected void showInstructions(boolean fadeInContent) {
		// The start-of-game hint applies only to level 1, only in tilt mode, and only when the
		// instruction mode is 2 or 3.
		if (getLevelNum() != 1 || !showsTiltInstructionAtStart() || !App.tiltControl)
			return;

		int timesShown = getPrefInt("numtimes_showed_instr_tiltphone_at_start");
		int numlevels = Levels.getUnlockedLevel();

		// Uses its own preference counter, separate from the double-tap hint, so each hint is
		// shown at most once while fewer than three levels are unlocked.
		if (timesShown < 1 && numlevels < 3) {
			showInstructionDialog(R.string.instr_game_goal, 1, fadeInContent);
			setPrefInt("numtimes_showed_instr_tiltphone_at_start", ++timesShown);
		}
	}

	private boolean showsTiltInstructionAtStart() {
		return App.tiltInstructionMode == 2 || App.tiltInstructionMode == 3;
	}

	/*
	 * ---------------------------------------- Other Public Methods
	 * ----------------------------------------
	 */
	public void setContext(GameActivityBase activity) {
		this.activity = activity;
	}

	public boolean isPlaying() {
		return playing;
	}

	protected int findNextValidLevel(int numlevel, boolean advance) {

		// Once the current mode is unlocked, no levels are skipped and the requested number is
		// returned as is.
		if (GameSettings.isCurrentModeUnlocked())
			return numlevel;

		// Verify first if this phase has all its levels completed.
		// If so, unlock the next game mode; otherwise skip the levels
		// that are excluded for the current one.

		String highest_level_key = Levels.getHighestLevelKey();
		int max_level = App.prefs.getInt(highest_level_key, 0);
		int max_level_num = Levels.getLevelCount();

		// Reaching stored highest level 10 unlocks the whole mode, after which later calls take
		// the early return above.
		if (max_level == 10) {
			GameSettings.unlockCurrentMode();
			return numlevel;
		}

		int lastlev = numlevel;

		// Walks forward past excluded levels but stops at the level count, so the last level is
		// returned even if it is excluded; e.g. start 4 with 4 and 5 excluded yields 6.
		while (isExcludedLevel(lastlev) && lastlev < max_level_num) {
			lastlev++;
		}

		// Progress is written only when advancing and at least one excluded level was skipped.
		if (lastlev > numlevel && advance)
			saveLevelProgress(highest_level_key, lastlev,
					Levels.getUnlockedLevel());

		return lastlev;
	}

	private void saveLevelProgress(String highest_level_key, int lastlev,
			int num_levels) {

		SharedPreferences.Editor editor = App.prefs.edit();

		// Seeds the highest-level key with 1 the first time, so later reads do not rely on the
		// default of 0.
		if (!App.prefs.contains(highest_level_key))
			editor.putInt(highest_level_key, 1);

		// The unlocked level only moves forward, and never onto an excluded level; both writes go
		// out in one commit.
		if (lastlev >= num_levels && !isExcludedLevel(lastlev))
			editor.putInt(Levels.getUnlockedLevelKey(), lastlev);

		editor.commit();
	}

	protected boolean isExcludedLevel(int level) {
		// Phases 0, 1 and 3 each have their own excluded set; any other phase excludes nothing.
		return MotionTimer.phase == 0 ? GameSettings.exLevelsEasy.contains(level)
				: MotionTimer.phase == 1 ? GameSettings.exLevelsHard
						.contains(level) : MotionTimer.phase == 3 ? GameSettings.exLevelsMaze
						.contains(level) : false;
	}

	protected void restartTimer() {
		timer.start();
	}

	protected void pauseGame() {
		// Stopping the drag thread as well as the stopwatch means an open dialog cannot keep
		// moving the ball.
		timer.stop();
		stopSwipeThread();
	}

	/*
	 * ---------------------------------------- Dialogs
	 * ----------------------------------------
	 */

	private void showLevelDialog(int visibilityType) {
		// Any previous dialog is removed first, so each dialog starts from a freshly inflated
		// layout.
		if (levelDialog != null)
			dismissDialog();

		inflateDialog(visibilityType);
	}

	private void inflateDialog(int visibilityType) {
		ViewGroup root = (ViewGroup) activity.findViewById(R.id.root_layout);
		// Inflating with attachToRoot false returns the dialog itself and leaves it unattached, so
		// it is added below by hand.
		levelDialog = (ViewGroup) activity.getLayoutInflater().inflate(
				R.layout.dlg_level_complete, root, false);

		levelDialog.setVisibility(visibilityType);

		// Only add the dialog if it is not already part of the layout
		if (levelDialog != null && activity.findViewById(R.id.dlg_root) == null)
			root.addView(levelDialog);
	}

	public void showDialog() {
		if (levelDialog != null)
			levelDialog.setVisibility(View.VISIBLE);
	}

	protected void showLevelComplete(String timeMsg, String ballsMsg,
			int ballsColor_id) {

		// Starts invisible; setDialogState later shows it at once or after the ad delay.
		showLevelDialog(View.INVISIBLE);

		TextView tv_time = (TextView) levelDialog
				.findViewById(R.id.msg_level_time);
		tv_time.setText(timeMsg);

		TextView tv_redballs = (TextView) levelDialog
				.findViewById(R.id.msg_level_redballs);
		tv_redballs.setText(ballsMsg);
		tv_redballs.setTextColor(ContextCompat.getColor(activity,
				ballsColor_id));

		TextView tv_question = (TextView) levelDialog
				.findViewById(R.id.question_or_instructions);
		TextView tv_welldone = (TextView) levelDialog
				.findViewById(R.id.msg_level_welldone);
		TextView tv_final = (TextView) levelDialog
				.findViewById(R.id.msg_final_victory);
		tv_final.setVisibility(View.GONE);
		tv_time.setVisibility(View.VISIBLE);
		tv_redballs.setVisibility(View.VISIBLE);
		tv_question.setVisibility(View.VISIBLE);
		tv_welldone.setVisibility(View.VISIBLE);

		// Listeners and state are set only while the activity is alive, so a finishing activity
		// gets no interactive dialog.
		if (!activity.isFinishing() && levelDialog != null) {
			setDialogState(2);
			levelDialog.setOnClickListener(dismissClick);
			setDialogButtonListeners();
		}

		// On extra large screens the whole dialog is touched to continue
		if (ScreenUtils.isXLargeScreen()) {
			tv_question.setText(R.string.touch_to_continue);
			levelDialog.findViewById(R.id.dlg_root_child).setMinimumWidth(100);
			levelDialog.findViewById(R.id.btn_yes).setVisibility(View.GONE);
			levelDialog.findViewById(R.id.btn_no).setVisibility(View.GONE);
		}

		StartActivity.updateBanner(activity);
	}

	public void showFinalVictory(String welldone, String finalVictory,
			String timeMsg, String ballsMsg, int ballsColor_id) {

		// Pausing before inflating also stops the timer value that the time message already
		// reflects.
		pauseGame();
		showLevelDialog(View.INVISIBLE);

		TextView tv_welldone = (TextView) levelDialog
				.findViewById(R.id.msg_level_welldone);
		tv_welldone.setText(welldone);

		TextView tv_final = (TextView) levelDialog
				.findViewById(R.id.msg_final_victory);
		tv_final.setText(finalVictory);
		tv_final.setVisibility(View.VISIBLE);

		TextView tv_time = (TextView) levelDialog
				.findViewById(R.id.msg_level_time);
		tv_time.setText(timeMsg);

		TextView tv_redballs = (TextView) levelDialog
				.findViewById(R.id.msg_level_redballs);
		tv_redballs.setText(ballsMsg);
		tv_redballs.setTextColor(ContextCompat.getColor(activity,
				ballsColor_id));

		TextView tv_question = (TextView) levelDialog
				.findViewById(R.id.question_or_instructions);

		// Computed once and reused for both the message text and the buttons, so they always
		// agree; asking is recorded only when the rate button is shown.
		boolean shouldRate = shouldShowRateButton();
		tv_question.setText(getFinalMessage(shouldRate));

		((LinearLayout) levelDialog.findViewById(R.id.llt2))
				.setOrientation(LinearLayout.VERTICAL);

		if (!activity.isFinishing()) {
			setDialogState(3);
			levelDialog.setOnClickListener(finalClick);
			setFinalDlgButtons(shouldRate);
		}

		if (shouldRate)
			recordRateAsk();
	}

	/**
	 * Called every time the dialog is shown.
	 **/
	private void setDialogState(int state) {
		// Order matters: the state is set before the dialog can appear, the flag blocks tapClick
		// and showInstructionDialog, and pauseGame stops timing while it is open.
		dialogState = state;
		showOrDelayDialog();
		dialogShowing = true;
		levelDialog.bringToFront();
		pauseGame();
	}

	private void showOrDelayDialog() {

		long now = System.currentTimeMillis();
		// Milliseconds since the last interstitial; with a default of 0, this is large on the
		// first check.
		long wait_time = now - InterstitialAds.lastShownTime;

		InterstitialAds conf = App.getAdConfig();

		// Devices with a navigation bar use the full-screen interval, others the standard one.
		long min_interval = ScreenUtils.hasNavBar() ? InterstitialAds.minFullscreenIntervalMs
				: InterstitialAds.minIntervalMs;

		// All five must hold: an ad config exists, an ad is loaded, a show is pending, the network
		// is up, and the minimum interval has passed.
		boolean showingAd = conf != null && conf.isAnyAdLoaded()
				&& conf.showPending && NetworkUtils.isNetworkAvailable()
				&& wait_time > min_interval;

		if (showingAd)
			postDialogDelayed();
		else
			levelDialog.setVisibility(View.VISIBLE);
	}

	private void postDialogDelayed() {
		uiHandler.postDelayed(showDialogTask, 500);
	}

	protected void bringDialogToFront() {
		// Re-raises only a visible dialog, so a delayed or invisible one is not touched.
		if (levelDialog != null && levelDialog.getVisibility() == View.VISIBLE)
			levelDialog.bringToFront();
	}

	private void setFinalDlgButtons(boolean shouldRate) {
		// With rating, the no button leaves for level selection and the yes button opens the store
		// page for this app's package.
		if (shouldRate) {
			Button btn_no = (Button) levelDialog.findViewById(R.id.btn_no);
			btn_no.setText(R.string.btn_dont_rate);
			btn_no.setVisibility(View.VISIBLE);
			btn_no.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						v.setOnClickListener(null);
						activity.exitToLevelSelect();
					} catch (Throwable t) {
						// Leaving for level selection still happens if the first attempt threw,
						// and the error is logged.
						activity.exitToLevelSelect();
						Logger.errorWithThrowable("", "", t);
					}
				}
			});
			Button btn_yes = (Button) levelDialog.findViewById(R.id.btn_yes);
			btn_yes.setText(R.string.btn_rate_game);
			btn_yes.setVisibility(View.VISIBLE);
			btn_yes.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						v.setOnClickListener(null);
						Uri uri = Uri.parse("market://details?id="
								+ App.getContext().getPackageName());
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						activity.startActivity(intent);
						// Counting the rate makes hasRatedApp true, so shouldShowRateButton
						// returns false from then on.
						incrementRatedCount();
						activity.exitToLevelSelect();
						// Static counter of rate-button presses shared across instances.
						rateClicks++;
					} catch (Throwable t) {
						activity.exitToLevelSelect();
						Logger.errorWithThrowable("", "", t);
					}
				}
			});
		} else {
			// Without rating, the dialog shows a single OK button that also leaves for level
			// selection.
			levelDialog.findViewById(R.id.btn_no).setVisibility(View.GONE);
			Button btn_yes = (Button) levelDialog.findViewById(R.id.btn_yes);
			btn_yes.setVisibility(View.VISIBLE);
			btn_yes.setText("OK");
			btn_yes.setTypeface(btn_yes.getTypeface(), Typeface.NORMAL);
			btn_yes.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						v.setOnClickListener(null);
						activity.exitToLevelSelect();
					} catch (Throwable t) {
					}
				}
			});
		}
	}

	private void setDialogButtonListeners() {
		// Yes continues to the next level through continueLevel; no removes the dialog and
		// finishes the activity.
		levelDialog.findViewById(R.id.btn_yes).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						try {
							v.setOnClickListener(null);
							dismissDialog();
							continueLevel();
						} catch (Throwable t) {
						}
					}
				});

		levelDialog.findViewById(R.id.btn_no).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						try {
							v.setOnClickListener(null);
							dismissDialog();
							activity.finishActivity();
						} catch (Throwable t) {
						}
					}
				});
	}

	public void continueLevel() {
		// The subclass's advanceLevel decides what continuing means.
		advanceLevel();
	}

	public void dismissDialog() {
		// Bitmaps are released even when no dialog exists, so a call with no dialog still frees
		// any animation or intro panel.
		releaseAnimations();

		if (levelDialog == null) {
			return;
		}

		ViewGroup root = (ViewGroup) activity.findViewById(R.id.root_layout);
		// Without the root layout, the state is left untouched, so dialogShowing and dialogState
		// keep their values.
		if (root == null)
			return;

		root.removeView(levelDialog);
		// Resetting both fields re-enables taps and lets showInstructionDialog open a new dialog.
		dialogShowing = false;
		dialogState = 0;
		levelDialog = null;
	}

	private void releaseAnimations() {
		if (phoneAnimation != null) {
			phoneAnimation.stop();
			// The frame list holds the first bitmap three times, so the loop visits it more than
			// once while recycling and detaching each frame.
			for (int i = 0; i < phoneAnimation.getNumberOfFrames(); i++) {
				Drawable d = phoneAnimation.getFrame(i);
				if (d instanceof BitmapDrawable) {
					((BitmapDrawable) d).getBitmap().recycle();
				}
				d.setCallback(null);
			}
			phoneAnimation.setCallback(null);
			System.gc();
		}

		if (instructionsPanel != null) {
			instructionsPanel.recycleBitmaps();
			System.gc();
		}
	}

	/*
	 * ---------------------------------------- Messages
	 * ----------------------------------------
	 */

	protected String getTimeMsg() {
		// Uses the stopwatch's accumulated total, so pauses while dialogs were open are not
		// counted.
		long time = timer.getTotal();
		String time_s = TimeFormatter.formatDuration(
				activity.getString(R.string.level_complete_seconds), time);
		// Ends with a comma and space so the caller can append the ball message directly.
		return activity.getString(R.string.level_complete_time) + ": "
				+ time_s + ", ";
	}

	/**
	 * SharedPreferences
	 * */

	protected int getPrefInt(String key) {
		return App.prefs.getInt(key, 0);
	}

	protected void setPrefInt(String key, int value) {
		SharedPreferences.Editor editor = App.prefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/*
	 * ---------------------------------------- Instructions dialog
	 * ----------------------------------------
	 */

	private boolean showsTiltAnimation() {
		// Modes 1 and 3 show the phone animation; the start-of-game hint uses modes 2 and 3.
		return App.tiltInstructionMode == 3 || App.tiltInstructionMode == 1;
	}

	private boolean showsRedBallIntro() {
		return App.redBallInstructionMode == 3 || App.redBallInstructionMode == 1;
	}

	protected void showInstructionDialog(int instr_msgid, int phone_accel_instr,
			boolean tilt) {

		// Returns early if the activity is finishing; a null activity passes this check.
		if (activity != null && activity.isFinishing())
			return;

		// Refuses to stack over any open dialog, whether level-complete, victory or another
		// instruction.
		if (dialogShowing)
			return;

		// Unlike the level dialogs, this one is inflated visible, and setDialogState shows it
		// again or after the ad delay.
		showLevelDialog(View.VISIBLE);

		TextView tv_instr = (TextView) levelDialog
				.findViewById(R.id.question_or_instructions);
		tv_instr.setText(instr_msgid);
		tv_instr.setTextColor(ContextCompat.getColor(activity, R.color.blue_light));
		tv_instr.setTypeface(tv_instr.getTypeface(), Typeface.NORMAL);

		levelDialog.findViewById(R.id.msg_level_welldone).setVisibility(
				View.GONE);
		levelDialog.findViewById(R.id.msg_final_victory).setVisibility(
				View.GONE);
		levelDialog.findViewById(R.id.llt2).setVisibility(View.GONE);
		levelDialog.findViewById(R.id.btn_no).setVisibility(View.GONE);
		levelDialog.findViewById(R.id.dlg_root_child).setBackgroundResource(
				R.drawable.dialog_bg_opaque);

		setupPhoneImage(phone_accel_instr, tilt);

		Button b = (Button) levelDialog.findViewById(R.id.btn_yes);
		b.setText("OK");
		// OK closes the hint and restarts the stopwatch without changing level.
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					v.setOnClickListener(null);
					restartAfterInstructions();
				} catch (Throwable t) {
				}
			}
		});

		setDialogState(1);

		// The darker background is used when screenOrientation is set, the lighter one otherwise.
		int bg_id = GameSettings.screenOrientation ? R.color.transparent_dlg_dark
				: R.color.transparent_dlg;

		levelDialog.findViewById(R.id.dlg_root).setBackgroundColor(
				ContextCompat.getColor(activity, bg_id));
	}

	private void setupPhoneImage(int accel_instr, boolean tilt) {

		ImageView imageView = (ImageView) levelDialog
				.findViewById(R.id.phone_image);
		ViewGroup phoneLayout = (ViewGroup) levelDialog
				.findViewById(R.id.phone_image_llt);

		// Type 1 shows the tilting-phone animation, type 2 the red-ball intro panel; each depends
		// on its own instruction mode, and anything else hides the image area.
		if (accel_instr == 1 && showsTiltAnimation()) {

			phoneLayout.setVisibility(View.VISIBLE);

			int canvas_width = (int) getResources().getDimension(
					R.dimen.phone_width);
			int canvas_height = (int) getResources().getDimension(
					R.dimen.phone_height);
			imageView.getLayoutParams().width = canvas_width;
			imageView.getLayoutParams().height = canvas_height;

			// If decoding the frames fails, for example from lack of memory, the image area is
			// hidden and the dialog still opens.
			try {
				phoneAnimation = buildPhoneAnimation(canvas_width,
						canvas_height);
				setBackgroundCompat(imageView, phoneAnimation);
				// When tilt is false, the animation is attached but stays still until
				// startPhoneAnimation runs it.
				if (tilt)
					phoneAnimation.start();
			} catch (Throwable t) {
				phoneLayout.setVisibility(View.GONE);
			}
		} else if (accel_instr == 2 && showsRedBallIntro()) {
			phoneLayout.setVisibility(View.VISIBLE);
			levelDialog.findViewById(R.id.phone_image).setVisibility(View.GONE);

			// The panel is kept in a field so releaseAnimations can recycle its bitmaps when the
			// dialog closes.
			instructionsPanel = new BallIntroView(activity, phoneLayout);
			instructionsPanel.fadeInContent();
		} else {
			phoneLayout.setVisibility(View.GONE);
		}
	}

	@SuppressWarnings("deprecation")
	private void setBackgroundCompat(ImageView imageView,
			AnimationDrawable background) {
		// Below Jelly Bean only setBackgroundDrawable exists; later versions use setBackground.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			imageView.setBackgroundDrawable(background);
		else
			imageView.setBackground(background);
	}

	private AnimationDrawable buildPhoneAnimation(int canvas_width,
			int canvas_height) {
		Resources res = App.getContext().getResources();
		AnimationDrawable animation = new AnimationDrawable();
		// Each frame is decoded sampled to the target size, so memory stays near the displayed
		// size rather than the source image size.
		BitmapDrawable d1 = new BitmapDrawable(res, ScreenUtils.decodeSampled(
				res, R.drawable.phone_1, canvas_width, canvas_height));
		BitmapDrawable d2 = new BitmapDrawable(res, ScreenUtils.decodeSampled(
				res, R.drawable.phone_2, canvas_width, canvas_height));
		BitmapDrawable d3 = new BitmapDrawable(res, ScreenUtils.decodeSampled(
				res, R.drawable.phone_3, canvas_width, canvas_height));
		BitmapDrawable d4 = new BitmapDrawable(res, ScreenUtils.decodeSampled(
				res, R.drawable.phone_4, canvas_width, canvas_height));
		// Frames run 1, 2, 1, 3, 1, 4 for one second each, so the phone returns to the first pose
		// between each tilt and a loop lasts six seconds.
		animation.addFrame(d1, 1000);
		animation.addFrame(d2, 1000);
		animation.addFrame(d1, 1000);
		animation.addFrame(d3, 1000);
		animation.addFrame(d1, 1000);
		animation.addFrame(d4, 1000);
		animation.setOneShot(false);
		return animation;
	}

	void startPhoneAnimation() {
		if (phoneAnimation == null)
			return;

		try {
			phoneAnimation.start();
		} catch (Throwable t) {
		}
	}

	void restartAfterInstructions() {
		// Same as the OK button path: the dialog is removed, then timing resumes.
		dismissDialog();
		restartTimer();
	}

	/*
	 * ---------------------------------------- Rate game
	 * ----------------------------------------
	 */

	// Return the final message
	private String getFinalMessage(boolean showRateButton) {
		return showRateButton ? activity.getString(R.string.victory_rate_game)
				: activity.getString(R.string.victory_final_level_thanks);
	}

	private boolean shouldShowRateButton() {
		boolean networkAvailable = NetworkUtils.isNetworkAvailable();
		boolean never_rated = !hasRatedApp();
		boolean not_asked_recently = !wasAskedRecently();
		boolean not_asked_often = !isRateAskLimitReached();
		// True only when the network is up, the app was never rated, no prompt came in the last
		// two days, and the prompt count is at most 4.
		return !(!networkAvailable || !never_rated
				|| !not_asked_recently || !not_asked_often);
	}

	private boolean hasRatedApp() {
		return App.prefs.getInt("num_times_rated_app", 0) >= 1;
	}

	private boolean wasAskedRecently() {
		long last_asked_ms = App.prefs.getLong("when_asked_to_rate", 0);
		long now = System.currentTimeMillis();
		// A missing timestamp defaults to 0, giving a huge age, so the first prompt is never
		// treated as recent.
		double hours = ((double) (now - last_asked_ms)) / 1000.0 / 3600.0;
		// Fewer than two days counts as recent; e.g. 30 hours is 1.25 days, so no prompt.
		return hours / 24.0 < 2;
	}

	private boolean isRateAskLimitReached() {
		// The limit is reached after more than four asks, so the prompt can appear at most five
		// times.
		return App.prefs.getInt("n_asked_to_rate", 0) > 4;
	}

	private void recordRateAsk() {

		long now = System.currentTimeMillis();
		SharedPreferences.Editor ed = App.prefs.edit();
		// Stores the time and increments the count in one commit, which feeds wasAskedRecently and
		// isRateAskLimitReached.
		ed.putLong("when_asked_to_rate", now);
		ed.putInt("n_asked_to_rate",
				App.prefs.getInt("n_asked_to_rate", 0) + 1);
		ed.commit();
	}

	private void incrementRatedCount() {

		try {
			int numRates = App.prefs.getInt("num_times_rated_app", 0);
			SharedPreferences.Editor ed = App.prefs.edit();
			ed.putInt("num_times_rated_app", numRates + 1);
			ed.commit();
		} catch (Throwable t) {
		}
	}

	/*
	 * Public get methods
	 */
	public StopWatch getTimer() {
		return this.timer;
	}

	/**
	 * Ad-related
	 * */

	protected void cancelShowingAd() {
		InterstitialAds conf = App.getAdConfig();

		// Cancels only when both the activity and the ad config exist.
		if (activity != null && conf != null)
			conf.cancelShowingAd();
	}

	/**
	 * Static, so it clears the count for all instances.
	 */
	public static void resetCompletedLevels() {
		completedLevels = 0;
	}

	protected void onLevelFinished(boolean showAd) {
		// Nothing ad-related happens offline.
		if (NetworkUtils.isNetworkAvailable()) {

			InterstitialAds conf = App.getAdConfig();

			// && binds tighter than ||, so ads are initialised when no config exists yet, or when
			// ads are enabled and ready to load.
			if (conf == null || conf.isAdsEnabled() && conf.isReadyToLoad())
				activity.initAds();

			showInterstitialIfDue(showAd);
		}
	}

	protected void markAdPending() {
		InterstitialAds conf = App.getAdConfig();

		if (conf != null)
			conf.showPending = true;
	}

	private void showInterstitialIfDue(boolean showAd) {
		// Only a level after which an interstitial is due marks an ad as pending and may show one.
		if (!showAd)
			return;

		InterstitialAds conf = App.getAdConfig();

		if (conf != null) {
			conf.showPending = true;
			showLoadedInterstitial();
		}
	}

	protected boolean shouldShowInterstitial() {

		// Devices with a navigation bar use the banner frequency and first level, others the
		// standard ones.
		boolean large_enough = ScreenUtils.hasNavBar();
		int frequency = large_enough ? InterstitialAds.bannerLevelFrequency
				: InterstitialAds.levelFrequency;

		int firstLevel = large_enough ? InterstitialAds.bannerFirstLevel
				: InterstitialAds.firstLevel;

		boolean lastLevel = isLastLevel();
		// Fires at completedLevels = firstLevel and then every frequency levels. With firstLevel 3
		// and frequency 2, it fires at 3, 5, 7 and so on. frequency must be non-zero, because the
		// integer modulo throws otherwise.
		boolean atCertainLevel = completedLevels >= firstLevel;
		boolean atLevelInterval = atCertainLevel
				&& (completedLevels - firstLevel) % frequency == 0;

		// No interstitial is due after the last level.
		return !lastLevel && atCertainLevel && atLevelInterval;
	}

	private void showLoadedInterstitial() {
		InterstitialAds conf = App.getAdConfig();

		if (conf != null && conf.hasLoadedAd()) {
			// The activity is handed to the ad config before the show request.
			conf.setTopActivity(activity, true);
			conf.requestShow(activity);
		}
	}

	/* --------------------------------------------------
	 * Accelerometer 
	 * --------------------------------------------------
	 */

	protected void startTiltSensor() {
		// The subclass hook runs first, even when the accelerometer is not used.
		prepareSensors();

		if (App.hasTiltSensor && App.tiltControl) {
			sensorManager = (SensorManager) activity
					.getSystemService(Context.SENSOR_SERVICE);
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			// Registers this view at game rate; the sensor field is static, so all instances share
			// the last one obtained.
			sensorManager.registerListener(this, sensor,
					SensorManager.SENSOR_DELAY_GAME);
			displayRotation = display.getRotation();
		}
	}

	abstract protected void prepareSensors();

	protected void stopTiltSensor() {
		if (sensorManager != null)
			sensorManager.unregisterListener(this);

		tiltActive = false;
		tiltChecks = 0;
		tiltHandler.removeCallbacks(tiltTimeout);
	}

	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
			return;

		// Maps device axes to screen axes; e.g. at 90 degrees, screen x is minus device y and
		// screen y is device x.
		switch (displayRotation) {
		case Surface.ROTATION_0:
			accelX = event.values[0];
			accelY = event.values[1];
			break;
		case Surface.ROTATION_90:
			accelX = -event.values[1];
			accelY = event.values[0];
			break;
		case Surface.ROTATION_180:
			accelX = -event.values[0];
			accelY = -event.values[1];
			break;
		case Surface.ROTATION_270:
			accelX = event.values[1];
			accelY = -event.values[0];
			break;
		default:
			accelX = event.values[0];
			accelY = event.values[1];
		}

		// User settings can flip either axis and then swap them, after the rotation mapping.
		if (GameSettings.invertX)
			accelX = -accelX;
		if (GameSettings.invertY)
			accelY = -accelY;
		if (GameSettings.swapXY) {
			double temp = accelX;
			accelX = accelY;
			accelY = temp;
		}

		// The level's offsets are subtracted after inverting and swapping, so they apply to the
		// already-corrected axes.
		accelX -= Levels.accelOffsetX;
		accelY -= Levels.accelOffsetY;

		// Negating both axes flips the sign of the corrected reading.
		accelX *= -1;
		accelY *= -1;

		// Averages each new reading with the previous value; e.g. from 0, two readings of 2 give 1
		// and then 1.5.
		smoothedTiltX = .5 * accelX + .5 * smoothedTiltX;
		smoothedTiltY = .5 * accelY + .5 * smoothedTiltY;

		// The first reading marks tilt as working, cancels any pending timeout and switches to the
		// tilt base of 1.1.
		if (!tiltActive) {
			tiltActive = true;
			tiltHandler.removeCallbacks(tiltTimeout);
			setSwipeSensitivity(1.1f);
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	protected void checkTiltSensor() {
		// Returns at once when tilt control is off or readings have already arrived.
		if (!(App.hasTiltSensor && App.tiltControl) || tiltActive)
			return;

		// The first three calls without readings each schedule a one-second timeout; the fourth
		// gives up on the accelerometer.
		if (tiltChecks < 3) {
			tiltHandler.postDelayed(tiltTimeout, 1000);
			tiltChecks++;
		} else {
			Analytics.logAccelerometerNotWorking();
			// Switches to swipe control at base 0.3 and stores that choice so later sessions start
			// in swipe mode.
			App.swipeControl = true;
			App.tiltControl = false;
			setSwipeSensitivity(.3f);
			saveTiltPreference();
		}

	}

	private void saveTiltPreference() {
		// Stores "2" for tilt and "1" for swipe as a string; here tilt was just turned off, so "1"
		// is written.
		String tiltValue = String.valueOf(App.tiltControl ? 2 : 1);
		SharedPreferences.Editor ed = App.defaultPrefs.edit();
		ed.putString("tilt_or_swipe", tiltValue);
		ed.commit();
	}

}
