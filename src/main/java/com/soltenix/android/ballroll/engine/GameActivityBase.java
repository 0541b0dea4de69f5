package com.soltenix.android.ballroll.engine;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltenix.android.ballroll.gui.StartActivity;
import com.soltenix.android.ballroll.util.GameSettings;
import com.soltenix.android.ballroll.util.InterstitialAds;
import com.soltenix.android.ballroll.util.Logger;
import com.soltenix.android.ballroll.util.MusicPlayer;
import com.soltenix.android.ballroll.util.ScreenUtils;
import com.soltenix.android.ballroll.util.SoundUtils;
import com.soltenix.android.billard.R;

/**
 * Abstract game screen.
 *
 * <p>Implements the lifecycle handling shared by every game type: placing the game view into
 * the root layout, wiring the pause overlay, handling Back / Volume keys, managing the
 * interstitial ads and dismissing the game dialog on exit. Subclasses supply the concrete
 * {@link GameView} and the texts of the pause overlay via the abstract members below.
 */
public abstract class GameActivityBase extends Activity {

    /** Tag used for log statements in this class. */
    private static final String TAG = "GameActivity";

    /**
     * The currently active game view, shared across activity instances. Set via
     * {@link #createGame()} on a fresh start.
     */
    public static GameView gameView;

    /** Time at which the last resume resumed the game; see {@link #checkResumeDelay()}. */
    private static long lastResumeTime = 0;

    /** Whether the pause overlay is currently shown. */
    private static boolean pauseOverlayVisible = false;

    /** Whether the player paused the game. */
    private static boolean pausedByUser = false;

    /** Whether an instance of this activity was destroyed. */
    private static boolean wasDestroyed = false;

    /** Whether the pause overlay was visible at the last {@link #onPause()} call. */
    private static boolean wasPauseVisible;

    /** View widgets. */
    private ViewGroup pauseLayout;
    private ImageView pauseButton;
    private TextView statsText;
    private TextView levelNumberText;
    private MenuItem soundsMenuItem;

    /**
     * Sets up the activity content, creates or restores the game view, binds the view
     * widgets and initialises the interstitial ads.
     *
     * @param savedInstanceState standard instance-state bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initContent();

        // The existing game is restored only when there is a saved state and a game view in
        // memory; otherwise a fresh game is started.
        if (savedInstanceState != null && gameView != null) {
            loadGame();
        } else {
            // A fresh start clears the static pause and resume flags before the new view exists.
            // Those statics outlive any single activity instance and would otherwise carry a
            // previous game's pause state into the first onResume.
            GameSettings.unlockOnProgress();
            resetFlags();
            gameView = createGame();
        }

        // This must run after gameView is assigned above, because it reads the view's parent and
        // adds the view to the layout. Moved earlier, it would dereference a null gameView on a
        // first launch.
        bindViews();
        initAds();

        App.markLaunched();
    }

    /** Resets the resume-tracking flags to their initial state. */
    protected void resetFlags() {
        pausedByUser = false;
        lastResumeTime = 0;
        pauseOverlayVisible = false;
        wasPauseVisible = false;
    }

    /**
     * Returns the {@link InterstitialAds} instance kept in {@link App}, creating one if it does
     * not exist yet, and points it at the current activity.
     *
     * @return the shared interstitial ad instance
     */
    private InterstitialAds obtainInterstitialAds() {
        Logger.verbose(TAG, "setIsPauseScr");
        InterstitialAds adConfig = App.getAdConfig();
        if (adConfig == null) {
            adConfig = new InterstitialAds(this, true);
            App.setAdConfig(adConfig);
        } else {
            adConfig.setTopActivity(this, true);
        }
        return adConfig;
    }

    /** Sets up the interstitial ad for this activity. */
    void initAds() {
        Logger.verbose(TAG, "initLoadAds");
        InterstitialAds adConfig = obtainInterstitialAds();
        adConfig.setupInterstitial(this);
    }

    /**
     * Finds and wires up the view widgets declared in the layout.
     *
     * <p>Adds {@link #gameView} to {@code root_layout} (removing it from a previous parent
     * first), caches widget references, wires the pause button and the pause-overlay buttons,
     * and brings the game view's dialog to front.
     */
    protected void bindViews() {
        // Refer to the root layout to add to it the GameView
        ViewGroup rootLayout = (ViewGroup) findViewById(R.id.root_layout);
        // The static gameView may still be attached to the root layout of a destroyed instance. A
        // View can have only one parent, so addView throws IllegalStateException unless the view
        // is detached first.
        ViewGroup parent = (ViewGroup) gameView.getParent();
        if (parent != null) {
            parent.removeView(gameView);
        }
        rootLayout.addView(gameView);

        // Keep a reference to the group containing the pause buttons
        pauseLayout = (ViewGroup) findViewById(R.id.llt_pause);

        // Setup TextViews
        levelNumberText = (TextView) findViewById(R.id.txt_level_nr);
        statsText = (TextView) findViewById(R.id.txt_stats);

        // Setup the pause button and buttons in the pause screen
        setupPauseButton();
        bindPauseButtons();

        // The game view was added last, so it sits above the other children, and its dialog is
        // raised again on top of it.
        gameView.bringDialogToFront();
    }

    /**
     * Restarts music and decides whether to hide the pause overlay, restore it, or resume the
     * game; then refreshes the banner and the game view.
     *
     * <p>If the player paused the game and the overlay was showing, the overlay is restored
     * (after the activity was destroyed); otherwise the game is resumed via
     * {@link #resumeGame()}.
     */
    @Override
    public void onResume() {
        super.onResume();
        MusicPlayer.start();
        // A finished level whose results are saved is completed again, which shows its dialog,
        // and the overlay is hidden; the pause flags are left unchanged.
        if (gameView.resultsSaved) {
            gameView.completeLevel();
            hidePauseOverlay();
        } else {
            // A user pause is kept only if its overlay was still showing at the last onPause. The
            // overlay is shown again only after the activity was recreated; a surviving instance
            // keeps its overlay as it was.
            if (pausedByUser && canRestorePauseOverlay()) {
                if (wasDestroyed) {
                    showPauseOverlay();
                }
            } else {
                // Any other stopped state restarts the timer and hides the overlay. The timestamp
                // lets checkResumeDelay skip the pause when onPause follows within 100 ms.
                resumeGame();
                lastResumeTime = System.currentTimeMillis();
            }
        }
        // wasDestroyed is consumed by this one resume, so a later resume of the same instance does
        // not show the overlay again.
        wasDestroyed = false;

        StartActivity.updateBanner(this);
        StartActivity.resumeBanner();
        if (gameView != null) {
            gameView.keepScreenAwake();
            gameView.loadLevel();
        }
    }

    /**
     * Returns {@code true} if the pause overlay was visible at the last {@link #onPause()} call
     * and is still marked as shown.
     */
    private boolean canRestorePauseOverlay() {
        // Both flags must agree: wasPauseVisible is sampled in onPause, and pauseOverlayVisible is
        // set by showPauseOverlay and cleared by hidePauseOverlay.
        return pauseLayout != null && wasPauseVisible && pauseOverlayVisible;
    }

    /**
     * Pauses the game, pauses music, notifies the interstitial ads, pauses the banner and
     * records whether the pause overlay is visible.
     */
    @Override
    public void onPause() {
        // The game is paused before music and ads, without showing the overlay.
        this.checkResumeDelay();
        MusicPlayer.onPause();
        InterstitialAds adConfig = App.getAdConfig();
        if (adConfig != null) {
            adConfig.onActivityPaused(this);
            adConfig.cancelShowingAd();
        }
        StartActivity.pauseBanner();
        // This is sampled before super.onPause so the next onResume can decide whether to keep the
        // user pause. It relies on bindViews having set pauseLayout in onCreate.
        wasPauseVisible = pauseLayout.getVisibility() == View.VISIBLE;
        super.onPause();
    }

    /**
     * Pauses the game without showing the overlay, unless a resume resumed the game
     * less than 100 ms ago.
     */
    private void checkResumeDelay() {
        long currentTime = System.currentTimeMillis();
        // Example: if a resume resumed the game at t = 5000 ms, a pause at 5080 ms leaves the game
        // running, while a pause at 5150 ms pauses it. The initial value 0 always lets the pause
        // through.
        if (currentTime - lastResumeTime > 100) {
            pauseGame(false);
        }
    }

    /**
     * Sets the pause button to its low opacity (0.08), hides the pause overlay and cancels a
     * showing ad. Any {@link Throwable} is caught and reported via {@link Logger}.
     */
    private void hidePauseOverlay() {
        try {
            // The button stays nearly transparent (alpha 0.08) while playing and becomes fully
            // opaque only while paused.
            pauseButton.setAlpha(0.08f);
            pauseLayout.setVisibility(View.GONE);
            pauseOverlayVisible = false;
            InterstitialAds adConfig = App.getAdConfig();
            if (adConfig != null) {
                adConfig.cancelShowingAd();
            }
        } catch (Throwable t) {
            // pauseButton stays null when setupPauseButton failed, and this catch keeps onResume
            // going. In that case the visibility flag is not cleared.
            Logger.errorWithThrowable("", "", t);
        }
    }

    /**
     * Makes the pause button fully opaque, brings the pause overlay to front, populates the
     * level number and stats text in the overlay, and records that the overlay is now visible.
     */
    private void showPauseOverlay() {
        try {
            pauseButton.setAlpha(1);
            // Listeners are rebound on every show because each pause-overlay listener clears
            // itself after one click.
            bindPauseButtons();
            pauseLayout.setVisibility(View.VISIBLE);
            pauseLayout.bringToFront();
            // updates available stats in the pause layout
            updateStatsText();
            // This is set only after every earlier step succeeded. If a step throws, the exception
            // is swallowed and the overlay is not recorded as visible.
            pauseOverlayVisible = true;
        } catch (Throwable e) {
        }
    }

    /**
     * Reads the current level label and stats text from the subclass and renders them into the
     * respective TextViews inside the pause overlay.
     */
    private void updateStatsText() {
        if (levelNumberText != null) {
            levelNumberText.setText(getLevelLabel());
        }
        if (statsText != null) {
            statsText.setText(getStatsText());
        }
    }

    /**
     * Wires click listeners for the pause overlay and its three buttons: Resume,
     * Restart Level, and Exit to Menu.
     *
     * <p>Each listener removes itself before acting to prevent double-click processing.
     */
    private void bindPauseButtons() {
        try {
            // This listener toggles the pause state
            View.OnClickListener onPauseListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // avoids double clicks
                    v.setOnClickListener(null);
                    togglePause();
                }
            };
            // The layout behind the buttons reacts to clicks as well as the resume button
            pauseLayout.setOnClickListener(onPauseListener);
            findViewById(R.id.btn_resume).setOnClickListener(onPauseListener);

            // Clicking this button resets the level to initial state
            findViewById(R.id.btn_restart_level).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.setOnClickListener(null);
                            // The level is restarted first; resumeGame then restarts the timer and
                            // hides the overlay.
                            resetGame();
                            resumeGame();
                        }
                    });
            // Clicking this button goes back to menu
            findViewById(R.id.btn_exit_to_menu).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.setOnClickListener(null);
                            finishActivity();
                        }
                    });
        } catch (Throwable t) {
        }

    }

    /**
     * Initialises the pause button with its image, start opacity (0.08), and click listener.
     */
    protected void setupPauseButton() {
        try {
            pauseButton = (ImageView) findViewById(R.id.im_pause_btn);
            pauseButton.setImageResource(R.drawable.btn_pause);
            pauseButton.bringToFront();
            pauseButton.setAlpha(0.08f);

            pauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the overlay buttons, this listener never removes itself, so it
                    // responds to every tap.
                    togglePause();
                }
            });
        } catch (Throwable t) {
        }
    }

    /**
     * Handles hardware key events for volume and navigation.
     *
     * <p>Back key: while a dialog is showing, restarts after the instructions, continues the
     * level, or exits to the level selector, depending on the dialog state; otherwise pauses the
     * game if possible or finishes the activity.
     * Volume Up / Down: handled by {@link StartActivity}.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean processedEvent = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // While a dialog is showing, Back depends on its state. State 1 restarts after the
                // instructions, and state 2 continues the level unless it is the last level. Any
                // other state exits with result 10.
                if (isDialogShowing()) {
                    // If dialog showing instructions
                    if (gameView.dialogState == 1) {
                        gameView.restartAfterInstructions();
                    } else if (gameView.dialogState == 2 && !gameView.isLastLevel()) {
                        gameView.continueLevel();
                    } else {
                        exitToLevelSelect();
                    }
                } else if (this.canPauseGame()) {
                    this.pauseGame(true);
                    // This is set after pauseGame(true) so the next onResume keeps the overlay of
                    // this user pause.
                    pausedByUser = true;
                } else {
                    finishActivity();
                }
                // Back is always consumed, so the platform's default Back handling never runs on
                // this screen.
                processedEvent = true;
                break;

            case KeyEvent.KEYCODE_VOLUME_UP:
                StartActivity.volumeUp();
                processedEvent = true;
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                StartActivity.volumeDown();
                processedEvent = true;
                break;
        }
        return processedEvent;
    }

    /**
     * Returns {@code true} if the game view is showing a dialog.
     *
     * @return {@code true} when the dialog is visible
     */
    protected boolean isDialogShowing() {
        return gameView != null && gameView.dialogShowing;
    }

    /**
     * Returns {@code true} if the game is currently in a state where it can be paused.
     *
     * @return {@code true} when pausing is allowed
     */
    protected boolean canPauseGame() {
        return (gameView != null && gameView.isPlaying());
    }

    /** Restarts the current level by calling {@link GameView#startLevel()}. */
    protected void resetGame() {
        gameView.startLevel();
    }

    /**
     * Toggles the pause state.
     *
     * <p>If pausing is allowed ({@link #canPauseGame()}), the game is paused and the pause
     * overlay is shown; {@link #pausedByUser} is set to {@code true}. Otherwise the game is
     * restarted and the overlay is hidden.
     */
    protected void togglePause() {
        if (gameView != null) {
            // The branch taken depends only on canPauseGame(), not on whether the game is already
            // paused.
            if (this.canPauseGame()) {
                this.pauseGame(true);
                pausedByUser = true;
            }
            else {
                resumeGame();
                pausedByUser = false;
            }
        }
    }

    /**
     * Restarts the game view's timer and hides the pause overlay.
     */
    protected void resumeGame() {
        try {
            if (gameView != null) {
				// Exceptions from the game view are swallowed, so the overlay below is hidden in
				// every case.
				gameView.restartTimer();
            }
        } catch (Throwable t) {
        }
        this.hidePauseOverlay();
    }

    /**
     * Pauses the game and, if {@code showPauseOverlay} is {@code true}, shows the pause
     * overlay on top of the paused game view.
     *
     * @param showPauseOverlay whether to display the overlay
     */
    protected void pauseGame(boolean showPauseOverlay)  {

        try {
            if (gameView != null) {
                gameView.pauseGame();
            }
        } catch (Throwable t) {
        }
        // The overlay is shown even when gameView is null or its pause threw.
        if (showPauseOverlay) {
            this.showPauseOverlay();
        }
    }

    /**
     * Inflates the options menu and stores a reference to the sound-toggle item so its title
     * stays in sync with {@link SoundUtils#isEnabled()}.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);

        // This assumes the sound toggle is the first item in R.menu.menu. The reference is kept so
        // saveSoundSetting can relabel the item after a failed write.
        soundsMenuItem = menu.getItem(0);
        this.updateSoundMenuTitle(soundsMenuItem);
        return true;
    }

    /**
     * Handles options item selections; currently only the sound-toggle item.
     *
     * @param item the selected menu item
     * @return {@code true} if the event was consumed
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processedEvent;
        switch (item.getItemId()) {

            case R.id.toggle_sounds:
                // The in-memory flag is toggled before the write, and saveSoundSetting reverts it
                // if the write throws.
                SoundUtils.toggleEnabled();
                this.updateSoundMenuTitle(item);
                saveSoundSetting();
                processedEvent = true;
                break;
            default:
                processedEvent = super.onOptionsItemSelected(item);
                break;
        }
        return processedEvent;
    }

    /**
     * Persists the current sound-enabled state to default SharedPreferences.
     *
     * <p>If writing fails the toggle is reverted via a second {@code toggleEnabled()} call so
     * the in-memory state does not diverge from the persisted state.
     */
    private void saveSoundSetting() {
        try {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this)
                    .edit();
            editor.putBoolean("are_sounds_on", SoundUtils.isEnabled());
            // commit writes synchronously, but its boolean result is ignored, so only a thrown
            // exception triggers the revert below.
            editor.commit();
        } catch (Throwable t) {
            SoundUtils.toggleEnabled();
            this.updateSoundMenuTitle(soundsMenuItem);
        }
    }

    /**
     * Updates the sound-toggle menu item title to read "Sounds Off" when sounds are on,
     * and "Sounds On" when sounds are off.
     *
     * @param statusItem the menu item to relabel
     */
    private void updateSoundMenuTitle(MenuItem statusItem) {
        if (SoundUtils.isEnabled()) {
            // The title names the action the item performs next, not the current state.
            statusItem.setTitle(R.string.sounds_off);
        } else {
            statusItem.setTitle(R.string.sounds_on);
        }
    }

    /**
     * Dismisses the game dialog, sets result code 10 for the calling activity and finishes.
     */
    void exitToLevelSelect() {
        dismissGameDialog();
        // LevelSelectorActivity finishes itself on result code 10, so this returns past the
        // selector as well.
        setResult(10);
        finishActivity();
    }

    /**
     * Delegates to {@link GameView#dismissDialog()}.
     */
    public void dismissGameDialog() {
        if (gameView != null) {
            gameView.dismissDialog();
        }
    }

    /**
     * Called when the activity is destroyed.
     *
     * <p>If the activity is finishing, pauses the game as well. In all cases marks
     * {@link #wasDestroyed} for the next {@link #onResume()} and notifies the interstitial ads.
     */
    @Override
    protected void onDestroy() {
        // Both branches dismiss the dialog, and dismissGameDialog below dismisses it again; only a
        // finishing activity also pauses the game.
        if (this.isFinishing()) {
            if (gameView != null) {
                gameView.pauseGame();
                gameView.dismissDialog();
            }
        }
        else if (gameView != null) {
            gameView.dismissDialog();
        }
        dismissGameDialog();
        // This flag is static, so the onResume of the next instance reads it.
        wasDestroyed = true;
        InterstitialAds adConfig = App.getAdConfig();
        if (adConfig != null) {
            adConfig.onActivityDestroyed(this);
        }
        super.onDestroy();
    }

    /**
     * Finishes the activity with no transition animation.
     */
    public void finishActivity() {
        finish();
        // This is called right after finish to suppress the closing transition.
        overridePendingTransition(0, 0);
    }

    /**
     * Sets the screen orientation and the activity layout, prevents {@link StartActivity}
     * from reloading, and notifies the running {@link StartActivity}.
     */
    private void initContent() {
        ScreenUtils.setOrientation(this);

        setContentView(R.layout.activities);
        StartActivity.reloadNeeded = false;
        if (StartActivity.getInstance() != null) {
            StartActivity.getInstance().hideMenu();
        }
    }

    /**
     * Called when the window gains or loses focus; on gaining focus starts the phone
     * animation of the game view.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (gameView != null) {
                // The phone animation starts on every focus gain, including a return from a dialog
                // or another window.
                gameView.startPhoneAnimation();
            }
        }
    }

    /**
     * Creates and returns a fresh game view for the current game type.
     *
     * <p>Called in {@link #onCreate(Bundle)} when no prior game state is restored.
     *
     * @return a new {@link GameView} subclass
     */
    protected abstract GameView createGame();

    /**
     * Restores the existing in-memory game.
     *
     * <p>Called in {@link #onCreate(Bundle)} when there is a saved instance state and the
     * game view is still in memory.
     */
    protected abstract void loadGame();

    /**
     * Returns the level label shown in the pause overlay.
     *
     * @return the level label string
     */
    protected abstract String getLevelLabel();

    /**
     * Returns the game-specific stats string shown in the pause overlay.
     *
     * @return the stats string for the pause screen
     */
    protected abstract String getStatsText();

}
