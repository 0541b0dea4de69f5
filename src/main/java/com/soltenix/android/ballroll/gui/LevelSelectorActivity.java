package com.soltenix.android.ballroll.gui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.soltenix.android.ballroll.BallActivity;
import com.soltenix.android.ballroll.BallSimView;
import com.soltenix.android.ballroll.Levels;
import com.soltenix.android.ballroll.MotionTimer;
import com.soltenix.android.ballroll.engine.App;
import com.soltenix.android.ballroll.maze.MazeScreenActivity;
import com.soltenix.android.ballroll.maze.MazeView;
import com.soltenix.android.ballroll.util.GameSettings;
import com.soltenix.android.ballroll.util.InterstitialAds;
import com.soltenix.android.ballroll.util.Logger;
import com.soltenix.android.ballroll.util.MusicPlayer;
import com.soltenix.android.ballroll.util.RecordStore;
import com.soltenix.android.ballroll.util.ScreenUtils;
import com.soltenix.android.billard.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Displays the scrollable grid of level tiles and routes the user to {@link BallActivity} or
 * {@link MazeScreenActivity} depending on the active game mode.
 */
public class LevelSelectorActivity extends Activity {

    /** Number of grid columns; adjusted based on screen size. */
    private double mColumns = 4;

    /** Computed width of each level tile in pixels. */
    private double mBWidth;

    /** Computed height of each level tile in pixels. */
    private double mBHeight;

    /** Horizontal gap between adjacent tiles in pixels. */
    private double mSpX;

    /** Vertical gap between adjacent tiles in pixels. */
    private double mSpY;

    /** Left margin of the tile grid in pixels. */
    private int mLeftMargin;

    /** Top margin of the tile grid in pixels. */
    private int mTopMargin;

    /** All tile {@link TextView}s created by {@link #buildGrid}. */
    private ArrayList<TextView> mLevelButtons;

    /** The number of unlocked levels the grid was built for. */
    private int mLevelSize;
    private ScrollView mScrollView;
    private Rect mScrollBounds = new Rect();

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState standard instance-state bundle
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StartActivity.reloadNeeded = false;
        ScreenUtils.setOrientation(this);

        setContentView(R.layout.levels);
        configureColumns();
    }

    /**
     * Reads the device's screen-size qualifier from resources and sets the column count.
     *
     * <p>Screens below the large size keep the default count of 4. Larger configurations add
     * one column per size tier. When {@link GameSettings#screenOrientation} is set, the column
     * count is scaled by the screen's width-to-height ratio.</p>
     */
    private void configureColumns() {
        try {
            int columnCount;
            int layoutInfo = this.getResources().getConfiguration().screenLayout;
            // Each larger size tier adds one column; every other size keeps 4.
            if ((layoutInfo & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                columnCount = 5;
            } else if ((layoutInfo & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                columnCount = 6;
            } else if ((layoutInfo & Configuration.SCREENLAYOUT_SIZE_MASK) == 5) {
                columnCount = 7;
            } else if ((layoutInfo & Configuration.SCREENLAYOUT_SIZE_MASK) == 6) {
                columnCount = 8;
            } else {
                columnCount = 4;
            }
            mColumns = columnCount;

            // scales the column count by the screen's aspect ratio
            if (GameSettings.screenOrientation) {
                Point pt = ScreenUtils.getScreenSize();
                // The cast truncates. Example: with 4 columns, a 1920 × 1080 screen gives 7.1, so
                // 7 columns, and a 1080 × 1920 screen gives 2.25, so 2.
                mColumns = (int) ((float) pt.x / (float) pt.y * mColumns);
            }
        } catch (Throwable t) {
            // On an exception, mColumns keeps the default 4 or the tier value already assigned.
            Logger.errorWithThrowable("", "error ", t);
        }
    }

    /**
     * Called when the activity returns to the foreground.
     *
     * <p>If {@link InterstitialAds#interstitialShowing} is set, clears it and finishes this
     * activity. Otherwise refreshes the tiles, the scroll listeners, the title, music and
     * banner.
     */
    protected void onResume() {
        super.onResume();
        // The flag is consumed once, and this screen then closes instead of refreshing.
        if (InterstitialAds.interstitialShowing) {
            InterstitialAds.interstitialShowing = false;
            finish();
        } else {
            StartActivity.reloadNeeded = false;
            if (StartActivity.getInstance() != null) {
                StartActivity.getInstance().hideMenu();
            }
            refreshTiles();
            setupScrollListeners();
            styleTitle();
            MusicPlayer.start();
            StartActivity.updateBanner(this);
            StartActivity.resumeBanner();
        }
    }

    /**
     * Ensures the grid contains at least {@code unlockedLevels} tiles for the active mode.
     * Restyles existing tiles if the grid already exists; rebuilds from scratch if it does not
     * or if an error occurs while restyling.
     */
    private void refreshTiles() {
        int activeLevels = Levels.getUnlockedLevel();
        // Existing tiles are only restyled when the grid already covers every unlocked level; more
        // unlocked levels force a rebuild.
        if (mLevelButtons != null && !mLevelButtons.isEmpty() && mLevelSize >= activeLevels) {
            // refreshes colors
            try {
                int i = 1;
                for (Iterator<TextView> it = mLevelButtons.iterator(); it.hasNext(); i++) {
                    styleTile(it.next(), i);
                }
            } catch (Throwable t) {
                // when there's an error, proceeds to recreate buttons
                mLevelButtons = null;
                buildGrid(activeLevels);
            }
        } else {
            buildGrid(activeLevels);
        }
    }

    /**
     * Applies the score color state to {@code textView} for level number {@code i}.
     *
     * <p>The state is derived from the current game mode:</p>
     * <ul>
     *   <li>Maze (mode 3): {@link #mazeLevelState}.</li>
     *   <li>Other modes: {@link #classicLevelState}.</li>
     * </ul>
     * <p>Locked levels (state 3) other than level 1 are left unstyled and not clickable.
     * A state of 0 maps to {@code sel_btn_green}, 1 to {@code sel_btn_gold}, and anything
     * else to {@code sel_btn_bronze}.</p>
     *
     * @param textView the tile to style
     * @param i        the 1-based level number
     */
    private void styleTile(TextView textView, int i) {
        int state;
        if (MotionTimer.phase == 3) {
            state = mazeLevelState(i);
        } else {
            state = classicLevelState(i);
        }
        // Level 1 is always clickable and styled, even when its state is locked.
        if (state != 3 /*locked*/|| i == 1) {
            // add click listener to unlocked only
            attachClick(textView);
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
            if (state == 0) {
                textView.setTextColor(ContextCompat.getColor(this, R.color.black));
                textView.setBackgroundResource(R.drawable.sel_btn_green);

            } else if (state == 1) {
                textView.setTextColor(ContextCompat.getColor(this, R.color.black));
                textView.setBackgroundResource(R.drawable.sel_btn_gold);
            } else {
                textView.setTextColor(ContextCompat.getColor(this, R.color.white));
                textView.setBackgroundResource(R.drawable.sel_btn_bronze);
            }
        }
    }

    /**
     * Creates {@code levelSize} level-tile {@link TextView}s and positions them in the relative
     * layout grid.
     *
     * <p>Tiles are laid out row by row, left to right, top to bottom. The tile size is derived
     * from the screen width divided by mColumns×2, and the margin is chosen to centre the grid
     * horizontally.</p>
     *
     * @param levelSize the number of tiles to create (capped by the level count)
     */
    private void buildGrid(int levelSize) {
        RelativeLayout container = (RelativeLayout) findViewById(R.id.rel_layout);
        container.setFocusable(true);
        // The container holds only tiles; a rebuild drops the old ones before adding the new.
        container.removeAllViews();

        Point display = ScreenUtils.getScreenSize();
        double screenWidth = display.x;
        // Example: a 1080 px wide screen with 4 columns gives 135 px per half-column. That makes
        // tiles of 162 px, gaps of 108 px and a left margin of (1080 − 648 − 324) / 2 = 54 px.
        mBHeight = mBWidth = screenWidth / (2 * mColumns) * 1.2;
        mSpY = mSpX = screenWidth / (2 * mColumns) * 0.8;
        // The top margin is set equal to the left margin.
        mLeftMargin = mTopMargin = (int) ((screenWidth - mColumns * mBWidth - (mColumns - 1) * mSpX) / 2);
        if (mLevelButtons != null) {
            mLevelButtons.removeAll(mLevelButtons);
        } else {
            mLevelButtons = new ArrayList<TextView>();
        }
        int i = 1;
        int maxLevels = Levels.getLevelCount();
        mLevelSize = levelSize;
        // Rows are capped at 100, so the grid holds at most 100 × mColumns tiles; the returns
        // below normally end the loop earlier.
        for (int row = 0; row < 100; row++) {
            for (int column = 0; column < mColumns; column++) {
                TextView textView = new TextView(this);
                StringBuilder levelNumber = new StringBuilder();
                levelNumber.append(i);
                textView.setText("" + levelNumber);
                // The text size is 60% of the tile height, for example 97 px for a 162 px tile.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(mBHeight * 0.6));
                textView.setGravity(Gravity.CENTER);

                // Set some parameters for the view
                RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
                        (int) this.mBWidth, (int) this.mBHeight);
                // Anchors each tile to the container's left edge so leftMargin is measured from it.
                lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

                lParams.leftMargin = mLeftMargin + (int) (column * (this.mBWidth + this.mSpX));
                lParams.topMargin = mTopMargin + (int) (row * (this.mBHeight + this.mSpY));
                container.addView(textView, lParams);
                mLevelButtons.add(textView);
                styleTile(textView, i);
                i++;
                // Tile creation stops at the smaller of levelSize and the level count. The check
                // runs after each tile is added, so at least one tile is created even when
                // levelSize is 0 or less.
                if (i > levelSize) {
                    return;
                }
                if (i > maxLevels) {
                    return;
                }
            }
        }
    }

    /**
     * Tints the "Level Selector" title and sets its text size to at least 20 px.
     */
    private void styleTitle() {
        TextView levelSelectTitle = (TextView) findViewById(R.id.txt_select_level);
        if (GameSettings.screenOrientation) {
            levelSelectTitle.setTextColor(ContextCompat.getColor(this, R.color.blue));
        }
        levelSelectTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                (float)Math.max(this.mBWidth * 0.45, 20));
    }

    /**
     * Reads the stored score of a non-maze level from SharedPreferences and returns its
     * state: 0 (green), 1 (gold), 2 (bronze), or 3 (locked).
     */
    private int classicLevelState(int i) {
        SharedPreferences values = App.prefs;

        String goalIndex;
        String blockedIndex;
        if (MotionTimer.phase == 0) {
            goalIndex = "level_" + i + "_red_normal";
            blockedIndex = "level_" + i + "_red_enabled_normal";
        } else {
            goalIndex = "level_" + i + "_red_hard";
            blockedIndex = "level_" + i + "_red_enabled_hard";
        }
        // gets data from internal and external recorders
        int recordRedBalls = (int) RecordStore.getValue(goalIndex, 9999, "int", App.prefs);
        int prefsRedBalls = App.prefs.getInt(goalIndex, 9999);
        int min = Math.min(recordRedBalls, prefsRedBalls);
        boolean levelUnlocked = values.getBoolean(blockedIndex, false);

        int color;
        // The lock is checked first, so a locked level shows as locked whatever its score.
        if (i > Levels.getUnlockedLevel()) {
            color = 3; // locked
        } else if (!levelUnlocked && BallSimView.isAdvancedLevel(i)) {
            color = 2; // bronze
        } else {
            // Only 0 maps to green and only 1 to gold; every other value, including 9999, maps to
            // bronze.
            switch (min) {
                case 0:
                    color = 0;
                    break;
                case 1:
                    color = 1;
                    break;
                default:
                    color = 2;
                    break;
            }
        }
        return color;
    }

    /**
     * Computes a maze-level performance state from a gold/time ratio.
     *
     * <p>The ratio is the best gold count divided by the best completion time in seconds.
     * Levels 8 and above receive a 1.4× factor.</p>
     *
     * @param i the 1-based maze level number
     * @return 3 if locked, 2 if ratio &lt; 0.5, 1 if ratio &lt; 0.8, 0 otherwise
     **/
    private int mazeLevelState(int i) {
        String timeIndex = "level_" + i + "_time_maze";
        String goldIndex = "level_" + i + "_gold_maze";
        // Times are stored in milliseconds. The default of 3600000 ms is 3600 s, so a level with
        // no record rates 0 / 3600 = 0, which is bronze.
        double best_time = App.prefs.getLong(timeIndex, 3600000) / (double)1000;
        // gets data from internal and external recorders
        double recordTime = RecordStore.getValue(timeIndex, (float)3600000, "long", App.mazePrefs) / (double)1000;
        // The faster of the two stored times is used, and below, the larger of the two gold
        // counts.
        best_time = Math.min(recordTime, best_time);
        double best_gold = App.prefs.getInt(goldIndex, 0);
        double best = Math.max(RecordStore.getValue(goldIndex, 0, "int", App.mazePrefs), best_gold);

        // Example: 40 gold in 50 s gives 0.8, green. 20 gold in 50 s gives 0.4, bronze, but from
        // level 8 on it becomes 0.56, gold. A zero time gives Infinity, green, or NaN when gold is
        // also zero; NaN fails both comparisons and maps to bronze.
        double rate = best / best_time;
        int color;
        if (i > Levels.getUnlockedLevel()) {
        	color = 3; // locked
		} else {
			if (i >= 8) {
				// make it easier
				rate = rate * 1.4;
			}
			if (rate >= 0.8) {
				color = 0;
			} else {
				color = rate >= 0.5 ? 1 : 2;
			}
		}
        return color;
    }

    /**
     * Attaches a click listener to {@code textView} that opens the level corresponding to its
     * displayed number.
     *
     * <p>The listener removes itself on click to prevent double-taps and then parses the tile
     * text to extract the level number; level 1 is used if parsing fails or the number is out
     * of range.</p>
     *
     * @param textView the tile to make clickable
     */
    private void attachClick(final TextView textView) {
        textView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The listener is removed on the first tap. It is reattached only when styleTile
                // runs again on the next onResume.
                textView.setOnClickListener(null);
                // parses level
                String buttonText = textView.getText().toString();
                // Non-digits are stripped before parsing. Text that still does not parse, or a
                // number outside 1 to the level count, opens level 1.
                String s = buttonText.replaceAll("[^0-9]", "");
                int levelNumber = 1;
                try {
                    levelNumber = Integer.valueOf(s);
                    if (levelNumber < 1 || levelNumber > Levels.getLevelCount()) {
                        levelNumber = 1;
                    }
                } catch (Throwable t) {
                    levelNumber = 1;
                }
                openLevel(levelNumber);
            }
        });
    }

    /**
     * Launches {@link MazeScreenActivity} (for maze mode) or {@link BallActivity} (for other modes)
     * with the selected level number.
     *
     * <p>Calls {@link #startActivityForResult} with a request code of 2 for maze, 1 otherwise,
     * then immediately applies a no-transition override animation.</p>
     *
     * @param levelNumber the 1-based level number to open
     */
    private void openLevel(int levelNumber) {

        if (MotionTimer.phase == 3) {
            Intent intent = new Intent(this, MazeScreenActivity.class);
            // The level number is set statically on the view class before the activity starts.
            MazeView.setLevelNr(levelNumber);
            // Request codes 1 and 2 are checked in onActivityResult.
            startActivityForResult(intent, 2);
        } else {
            Intent intent = new Intent(this, BallActivity.class);
            BallSimView.setLevelNr(levelNumber);
            startActivityForResult(intent, 1);
        }
        overridePendingTransition(0, 0);
    }

    /**
     * Forwards the result from {@link BallActivity} or {@link MazeScreenActivity}.
     *
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The result is passed on before finishing, so the caller sees the same code. Code 10
        // comes from the game screen's exitToLevelSelect.
        setResult(resultCode);
        if (resultCode == 10) {
            // the game screen asked to return; close this screen as well
            finish();
        }
        if (requestCode == 1 || requestCode == 2) {
            StartActivity.checkSkippedModes();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Pauses background music and the banner when this Activity is pushed to the background.
     */
    protected void onPause() {
        MusicPlayer.onPause();
        StartActivity.pauseBanner();
        super.onPause();
    }

    /**
     * Handles back-key (finishes the activity) and volume-key presses.
     *
     * @param keyCode the hardware key code
     * @param event   the raw key event
     * @return {@code true} if the event was consumed
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean processedEvent = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                overridePendingTransition(0, 0);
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
     * Adds a scroll change listener to update tile visibility when the user scrolls.
     * {@link #updateVisibleTiles()} is also called once the layout is complete.
     */
    private void setupScrollListeners() {
        // Setup scroll listener
        mScrollView = (ScrollView) findViewById(R.id.srl_levels);
        ViewTreeObserver vto = mScrollView.getViewTreeObserver();
        vto.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            public void onScrollChanged() {
                updateVisibleTiles();
            }
        });
        // Add layout listener to update visibility when layout is complete
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Remove listener to avoid multiple calls
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // removeOnGlobalLayoutListener exists from API 16; older versions only have
                    // removeGlobalOnLayoutListener.
                    mScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mScrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                updateVisibleTiles();
            }
        });
    }
    /**
     * Checks whether tiles are visible within mScrollView's bounds; tiles outside that
     * area are hidden. Only executed when {@link ScreenUtils#hasNavBar()} returns true.
     */
    private void updateVisibleTiles() {
        if (ScreenUtils.hasNavBar()) {
            mScrollView.getHitRect(mScrollBounds);

            for (TextView t : mLevelButtons) {
                updateTileVisibility(t);
            }
        }
    }

    /**
     * Calculates alpha based on how much of the view remains visible as it's
     * getting out of view bounds.
     *
     * @param tile the level tile to check
     */
    private void updateTileVisibility(TextView tile) {

        // getLocalVisibleRect overwrites mScrollBounds with the tile's visible part in the tile's
        // own coordinates. It returns false when no part of the tile is visible.
        if (tile.getLocalVisibleRect(mScrollBounds)) {
            // Set visible if it's partially visible
            tile.setVisibility(View.VISIBLE);

            // Calculate alpha based on how much of the view is visible
            if (mScrollBounds.top <= 0) {
                float visibleRatio = (float) mScrollBounds.height() / tile.getHeight();
                tile.setAlpha((float) Math.pow(visibleRatio, 1.5));
            }
        } else {
            // Hide if view is not visible at all
            tile.setVisibility(View.INVISIBLE);
        }
    }
}
