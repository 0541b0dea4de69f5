/*
 * Runs one tilt-controlled ball level on a view: it draws the holes, ball shadows and tinted ball
 * bitmaps, and on each frame it steps BallEngine with the smoothed tilt. restartLevel sets up the
 * level in a fixed order: screen size, holes, bitmaps, a new engine, then hole motion. onDraw
 * calls invalidate to keep redrawing until the engine reports no active balls. After animDelay,
 * completeLevel saves the results on a worker thread and then shows a result, next-level or
 * victory dialog. Static fields hold the level number, ball count, hole list and scale, and
 * MotionTimer.phase picks between the normal and hard level sets.
 */
package com.soltenix.android.ballroll;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.util.SparseArray;

import com.soltenix.android.ballroll.engine.App;
import com.soltenix.android.ballroll.engine.GameView;
import com.soltenix.android.ballroll.gui.StartActivity;
import com.soltenix.android.ballroll.gui.StartBitmapView;
import com.soltenix.android.ballroll.util.Analytics;
import com.soltenix.android.ballroll.util.GameSettings;
import com.soltenix.android.ballroll.util.Logger;
import com.soltenix.android.ballroll.util.RecordStore;
import com.soltenix.android.ballroll.util.ScreenUtils;
import com.soltenix.android.ballroll.util.SoundUtils;
import com.soltenix.android.ballroll.util.TimeFormatter;
import com.soltenix.android.billard.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BallSimView extends GameView {

    /**
     * When true, balls handed to addBalls are drawn fading out, and the finish sounds wait until
     * completeLevel has run.
     */
    public static boolean animate = false;

    /**
     * Milliseconds onDraw waits between the last active ball and completeLevel; setAnimate keeps
     * it in step with animate.
     */
    private static long animDelay = animate ? 500 : 100;

    /**
     * Ball count computed by createBalls on every restart.
     */
    static int maxBalls = 1;

    /**
     * Holes drawn by drawHoles and passed to levelFlow.init; null entries are skipped when
     * drawing.
     */
    static ArrayList<DeviceInfo> holes = new ArrayList<DeviceInfo>();

    private static int levelNr = 1;

    /**
     * Duration of the last measured frame in milliseconds, capped at 100 by updateFrameTime; until
     * the first measurement it is 15.
     */
    private static double frameTime = 15.0;
    private static final int backgroundColor = Color.rgb(20, 20, 20);

    /**
     * Multiplier on the smoothed tilt, set in prepareSensors.
     */
    private static double speedFactor = 0;

    /**
     * Fraction of a fading ball's 500 ms life that one frame covers, set in drawFadingBalls.
     */
    private static double timeStep;

    static boolean showBalls = true;

    /**
     * Levels whose completion with no red balls plays the congratulation sound, unless the level
     * is the last of Levels.
     */
    private static final List<Integer> milestoneLevels = Arrays.asList(7, 14,
            21, 26, 30, 34, 38);

    /**
     * Sums of the stored best times and red-ball counts, rebuilt by loadBestScores.
     */
    private static long totalTimeMs = 0;

    private static int totalRedBalls = 0;

    /**
     * View size divided by unitWidth and unitHeight, handed to DeviceInfo and Camera.
     */
    private double ratioX;
    private double ratioY;
    private Paint tintPaint;
    private Paint ballPaint;
    private Paint shadowPaint;

	private double centerX;
    private double centerY;
    private double halfWidth;
    private double halfHeight;
    /**
     * Half of ratioX and ratioY, set by both setCenter and updateScale.
     */
    static double scaleX;
    static double scaleY;
    /**
     * Pixels per engine unit, so a position times unitWidth gives a pixel offset; unitHeight is
     * always equal to it, which keeps both axes on one scale.
     */
    static double unitWidth;
    static double unitHeight;

    /**
     * Ball sizes in pixels for the smallest and largest size index; the steps split the range into
     * three, giving four sizes.
     */
    private int ballSize;
    private int ballSizeY;
    private int maxBallSize;
    private int maxBallSizeY;
    private float sizeStepX;
    private float sizeStepY;

    /**
     * levelDone and doneTime are set together in onDraw when the last active ball is gone; the
     * delay before completeLevel is measured from doneTime.
     */
    private long doneTime;
    private boolean levelDone;

    private Canvas canvas;

    private int viewHeight;
    private int viewWidth;
    private final double ballSizeRatio = 0.004;
    private final double maxBallSizeRatio = 0.008;

    private int bgColor = Color.BLACK;

    private RectF bounds = new RectF();

    /**
     * Outer key is the size index 0 to 3 and inner key the color index, rebuilt by
     * buildBallBitmaps on every restart.
     */
    private SparseArray<SparseArray<Bitmap>> bitmapsBySize = new SparseArray<SparseArray<Bitmap>>();

    /**
     * One shadow per size index 0 to 3, built once in initDrawing.
     */
    private SparseArray<Bitmap> shadowBitmaps = new SparseArray<Bitmap>();

    /**
     * Counts both red and wrong balls, since countRedBall and countWrongBall both raise it;
     * restartLevel sets it back to 0.
     */
    private int levelRedBalls = 0;

    /**
     * Session totals, increased once per level in completeLevel and shown by showVictory.
     */
    private int sessionRedBalls = 0;

    private int sessionTimeMs = 0;

    /**
     * Caps maxBalls on the color levels 31 to 38.
     */
    private final int ballSizeLimit = 24;

    /**
     * activeBalls holds the balls from addBalls while they fade; fadingBalls collects expired ones
     * so they can be removed after the loop rather than during iteration.
     */
    private ArrayList<Ball> activeBalls = new ArrayList<Ball>();

    private ArrayList<Ball> fadingBalls = new ArrayList<Ball>();

    /**
     * Timestamps of the previous and current onDraw call, in milliseconds; 0 means not yet
     * measured.
     */
    private long lastFrame = 0;
    private long now = 0;
    
    /**
     * The engine is not stepped until more than 100 ms have passed since restartTimer set
     * startTime.
     */
    private long startTime;
	private long elapsed;

    /**
     * Set by finishOrNext when the normal set ends and the hard set should follow; advanceLevel
     * then calls switchToHard.
     */
    private boolean skipToNext = false;

    /**
     * Replaced from a dimension resource in initDrawing and used only by isTextTooWide.
     */
    private float textSize = 33.0f;

    /**
     * Set once the game has moved to phase 1, or when checkHardUnlocked finds its cached result.
     */
    private static boolean hardSwitched = false;

    /**
     * Caches a true result of checkHardUnlocked; a false result is checked again on the next call.
     */
    private static boolean hardUnlockChecked = false;

    /**
     * Replaced by a new engine in createBalls on every restart.
     */
    protected BallEngine ballEngine;

    /**
     * Created only in phase 1; once it exists, startHoleMotion and the pause and resume paths keep
     * using it.
     */
    protected MotionTimer levelFlow;

    BallActivity activity;

    /**
     * Keeps animDelay consistent with the new flag, as the static initializer does at load time.
     */
    public static void setAnimate(boolean animate) {
        BallSimView.animate = animate;
        BallSimView.animDelay = BallSimView.animate ? 500 : 100;
    }

    /**
     * initDrawing must run before restartLevel, because the ball bitmaps built there use the sizes
     * and steps that initDrawing computes.
     */
    public BallSimView(BallActivity a, int level) {
        super(a);

        this.activity = a;

        // Stored in the static field, which restartLevel and every level method read.
        levelNr = level;

        initDrawing();
        restartLevel();
        showInstructions(false);
    }

    @Override
    protected void restartLevel() {
        super.restartLevel();

        // Player settings are restored first, so the color choices below start from them on every
        // restart.
        activity.restorePlayerSettings();

        // With the "alternate" color option, the ball colors are chosen anew for each level.
        if (GameSettings.containsItem(GameSettings.ballColors, "alternate"))
            GameSettings.selectLevelColors(levelNr);

        // On levels 31 to 38 the player's settings are set aside for this level.
        if (!usesPlayerColors(levelNr))
            BallActivity.putAsidePlayerSettings();

        // This runs before setUpHoles so the ratios passed on there match the current
        // screen.
        updateScreenSize();

        setUpHoles();

        // The ball bitmaps are rebuilt from ballSize and sizeStepX, which the constructor set
        // through initDrawing.
        buildBallBitmaps();
        // This must come before startHoleMotion and stopBalls, which bind and reset the
        // engine created here.
        createBalls();
        startHoleMotion();

        stopBalls();

        timer.reset();
        timer.start();

        // The counter starts at zero here, so countRedBall's seventh-ball check works per level.
        levelRedBalls = 0;

        // Clearing the clock makes the first frames reuse the previous frameTime instead of a
        // lapse measured from time zero.
        resetFrameClock();

        // Removing the list from itself empties it, so no fading balls carry over from the
        // previous level.
        activeBalls.removeAll(activeBalls);

        // Clearing resultsSaved lets completeLevel save this level's results once.
        levelDone = false;
        doneTime = 0;
        resultsSaved = false;

        // restartTimer also starts the redraw loop through invalidate and the 100 ms wait before
        // the engine moves.
        restartTimer();
        dismissDialog();

        showStartInstructions();
    }

    @Override
    public void startLevel() {
        restartLevel();
    }

    @Override
    public void restartTimer() {
    	// The tilt sensor is started again, and the hole motion resumes when it exists.
    	super.restartTimer();
        startTiltSensor();
        if (levelFlow != null)
            levelFlow.start();
        playing = true;
        // Starts the redraw loop; onDraw keeps calling invalidate as long as it runs to its end.
        invalidate();
        checkTiltSensor();
        elapsed = 0;
        startTime = System.currentTimeMillis();
    }

    @Override
    public void pauseGame() {
    	// The engine is reset through stopBalls and playing is cleared, so onDraw draws but no
    	// longer steps the engine.
    	super.pauseGame();
        stopTiltSensor();
        stopBalls();
        if (levelFlow != null)
            levelFlow.stop();
        playing = false;
    }

    /**
     * Zeroing the smoothed tilt means the next step after a resume starts from no tilt rather than
     * from the last reading.
     */
    protected void stopBalls() {
        smoothedTiltX = 0d;
        smoothedTiltY = 0d;
        ballEngine.reset();
    }

    /**
     * Example: level 30 and level 39 return true; levels 31 through 38 return false.
     */
    public static boolean usesPlayerColors(int level) {
        // levels 31 to 38 are excluded
        return level < 31 || level > 38;
    }

    public static boolean isColorLevel() {
        return !usesPlayerColors(levelNr);
    }

    /**
     * The count doubles per level and is scaled by Levels.ballMultiplier; level 5 gives 16 times
     * the multiplier. For large levels the double-to-int cast clamps at Integer.MAX_VALUE, and the
     * caps below bring the count down.
     */
    private void createBalls() {

        maxBalls = (int) Math.pow(2, levelNr - 1);
        maxBalls = (int) (maxBalls * Levels.ballMultiplier);

        int baseMaxBalls = Levels.baseMaxBalls;

        // Color levels are capped at ballSizeLimit, and other levels above 7 are capped at
        // Levels.hardMaxBalls.
        if (!usesPlayerColors(levelNr)) {
            maxBalls = Math.min(maxBalls, ballSizeLimit);
        } else if (levelNr > 7) {
            maxBalls = Math.min(maxBalls, Levels.hardMaxBalls);
        }

        // With varied ball sizes, a count above the base is multiplied by Ball.friction but kept
        // at least baseMaxBalls; smaller counts are scaled only on color levels.
        if (GameSettings.varyBallSize) {
            if (maxBalls > baseMaxBalls) {
                maxBalls = (int) Math.max(Ball.friction * maxBalls, baseMaxBalls);
            } else if (!usesPlayerColors(levelNr)) {
                maxBalls = (int) (Ball.friction * maxBalls);
            }
        }

        // Levels 1 to 4 get fixed counts that override the formula: 4, 6, 8, 12 in phase 1 and 1,
        // 3, 6, 8 in phase 0.
        if (MotionTimer.phase == 1) {

            if (levelNr == 1)
                maxBalls = 4;
            else if (levelNr == 2)
                maxBalls = 6;
            else if (levelNr == 3)
                maxBalls = 8;
            else if (levelNr == 4)
                maxBalls = 12;

        } else if (MotionTimer.phase == 0) {

            if (levelNr == 1)
                maxBalls = 1;
            else if (levelNr == 2)
                maxBalls = 3;
            else if (levelNr == 3)
                maxBalls = 6;
            else if (levelNr == 4)
                maxBalls = 8;
        }

        // This final cap applies to every branch above, including the fixed counts.
        maxBalls = Math.min(maxBalls, baseMaxBalls);

        // A new engine replaces the old one; startHoleMotion and stopBalls act on it right after.
        ballEngine = new BallEngine(this);
    }

    /**
     * Camera is given the engine again on every restart, because createBalls has just replaced it.
     */
    private void startHoleMotion() {
        if (levelFlow == null && MotionTimer.phase == 1)
            levelFlow = new MotionTimer();

        if (levelFlow != null) {
            Camera.bindEngine(ballEngine);
            levelFlow.init(holes, levelNr);
            levelFlow.start();
        }
    }

    /**
     * The scale depends on levelNr and must be set before the holes are configured with the
     * current ratios; MotionTimer's time is reset afterwards so hole motion starts over.
     */
    private void setUpHoles() {
        MotionTimer.setScale(levelNr);
        configureHoles();
        Camera.setRatios(ratioX, ratioY);
        MotionTimer.resetTime();
        dismissAndRestart();
    }

    private void configureHoles() {
        DeviceInfo.configure(ratioX, ratioY, ballSizeRatio, levelNr);
    }

    /**
     * The background is reloaded only when it is missing or recycled, and any failure is
     * swallowed.
     */
    private void reloadStartBackground() {
        if (StartActivity.background == null
                || StartActivity.background.isRecycled()) {
            try {
                StartActivity.reloadBackgroundIfNeeded();
            } catch (Throwable t1) {}
        }
    }

    private void initDrawing() {
        System.gc();

        tintPaint = new Paint();
        shadowPaint = new Paint();
        ballPaint = new Paint();
        ballPaint.setStyle(Paint.Style.FILL);
        ballPaint.setAntiAlias(true);

        // setViewSize computes unitWidth, which the size lines below read.
        Point size = ScreenUtils.getScreenSize();
        setViewSize(size.x, size.y);

        reloadStartBackground();

        // Get initial size values
        ballSize = (int) (unitWidth * ballSizeRatio + 0.5);
        ballSizeY = (int) (unitHeight * ballSizeRatio + 0.5);
        maxBallSize = (int) (unitWidth * maxBallSizeRatio + 0.5);
        maxBallSizeY = (int) (unitHeight * maxBallSizeRatio + 0.5);

        // Size step between the possible ball sizes
        sizeStepX = 0;
        sizeStepY = 0;
        // The difference is divided as an int before it is stored as a float, so a difference of
        // 57 gives 19 and a difference of 58 also gives 19.
        sizeStepX = (maxBallSize - ballSize) / 3;
        sizeStepY = (maxBallSizeY - ballSizeY) / 3;

        // The text size is read in pixels for this display and replaces the default of 33.
        textSize = getResources().getDimension(R.dimen.dlg_txt_time_balls);

        // Shadows are built only here, so they keep the sizes of the screen seen when the view was
        // created.
        buildShadowBitmaps();

        dismissAndRestart();

        // bgColor is the fill color of every hole in drawHoles.
        if (GameSettings.screenOrientation)
            bgColor = backgroundColor;
        else
            bgColor = Color.BLACK;

        System.gc();
    }

    /**
     * Returns null when decoding fails or throws. createScaledBitmap returns the source itself
     * when the size already matches, so the source is recycled only when a separate copy was made.
     */
    private Bitmap decodeScaledBitmap(int bmpId, int width, int height) {
        Bitmap bitmap = null;
        try {
            Bitmap b = BitmapFactory.decodeResource(activity
                    .getApplicationContext().getResources(), bmpId);
            if (b != null) {
                bitmap = Bitmap
                        .createScaledBitmap(b, width, height, true);

                if (!bitmap.equals(b))
                    b.recycle();
            }
        } catch (Throwable t) {
        }

        return bitmap;
    }

    private void dismissAndRestart() {
    }

    /**
     * Errors during recycling are logged and a garbage collection is requested instead of letting
     * them stop the rebuild.
     */
    private void tryRecycleBallBitmaps() {
        try {

            recycleBallBitmaps();

        } catch (Throwable t) {
            Logger.errorWithThrowable("SimView", "", t);
            System.gc();
        }
    }

    /**
     * The loop reads keys 0 to size-1 with get, which matches the keys buildBallBitmaps appends.
     * The map itself is not cleared, so entries for sizes not rebuilt keep recycled bitmaps.
     * setBmp then hands those to the balls, and drawing falls back to ovals for them.
     */
    private void recycleBallBitmaps() {
        if (bitmapsBySize == null)
            return;

        for (int i = 0; i < bitmapsBySize.size(); ++i) {

            SparseArray<Bitmap> ballsBySize = bitmapsBySize.get(i);

            if (ballsBySize != null) {
                for (int j = 0; j < ballsBySize.size(); ++j) {
                    Bitmap image = ballsBySize.valueAt(j);
                    if (image != null && !image.isRecycled()) {
                        image.recycle();
                    }
                }
            }
        }

        System.gc();
    }

    private void buildBallBitmaps() {

        tryRecycleBallBitmaps();

        // Four sizes when ball sizes vary, otherwise only size index 0.
        int sizes = (GameSettings.varyBallSize) ? 4 : 1;

        for (int i = 0; i < sizes; ++i) {
            SparseArray<Bitmap> ballsBySize = createBallBitmaps(i);
            // append on a key that already exists replaces its value, so the map keeps one entry
            // per size across rebuilds.
            bitmapsBySize.append(i, ballsBySize);
        }
    }

    /**
     * Builds one size's bitmaps keyed by color index. Example: with ballSize 57 and step 19, index
     * 2 gives 95 by 95 pixels. Height starts from ballSize, not ballSizeY, which is the same value
     * because unitHeight equals unitWidth.
     */
    private SparseArray<Bitmap> createBallBitmaps(int index) {
        try {

            SparseArray<Bitmap> ballsBySize;
            Bitmap bitmap;
            ballsBySize = new SparseArray<Bitmap>();
            int width = (int) (ballSize + index * sizeStepX);
            int height = (int) (ballSize + index * sizeStepY);

            bitmap = decodeScaledBitmap(R.drawable.ball_white, width, height);
            if (bitmap != null && !bitmap.isRecycled()) {

                Bitmap.Config bitmapConfig = bitmap.getConfig();

                if (bitmapConfig == null) {
                    bitmapConfig = Bitmap.Config.ARGB_8888;
                }

                // The tinted copies are made from the white base before it may be recycled below.
                addTintedBall(2, bitmapConfig,
                        ballsBySize, bitmap);

                addTintedBall(1, bitmapConfig,
                        ballsBySize, bitmap);

                addTintedBall(3, bitmapConfig,
                        ballsBySize, bitmap);

                addTintedBall(4, bitmapConfig,
                        ballsBySize, bitmap);

                // The white base is kept as key 0 only when that color is in use; otherwise it is
                // no longer needed after tinting.
                if (GameSettings.colorIndices.contains(0)) {
                    ballsBySize.append(0, bitmap);
                } else
                    bitmap.recycle();

                if (GameSettings.colorIndices.contains(5)) {
                    ballsBySize.append(5, decodeScaledBitmap(
                            R.drawable.ball_steel, width, height));
                }

                // The red ball is added whatever colors are selected; it is drawn for the engine's
                // RED key.
                ballsBySize.append(BallEngine.RED, decodeScaledBitmap(
                        R.drawable.ball_red, width, height));

            } else {
                // A failed decode stores null for this size; setBmp then leaves ballImage null and
                // the balls are drawn as ovals.
                ballsBySize = null;
            }

            return ballsBySize;

        } catch (Throwable t) {
            Logger.errorWithThrowable("SimView", "", t);
            return null;
        }
    }

    /**
     * Tints a mutable copy of the white ball by drawing it onto itself through tintPaint. The
     * lighting filter multiplies each channel, so a white pixel with Color.GREEN becomes (0, 255,
     * 0). Colors not in GameSettings.colorIndices are skipped.
     */
    private void addTintedBall(int colorIndex, Bitmap.Config bitmapConfig,
                                SparseArray<Bitmap> ballsBySize, Bitmap unmodifiedBall) {

        if (GameSettings.colorIndices.contains(colorIndex)) {
            setPaint(getBallColor(levelNr, colorIndex));

            Bitmap tempBMP = unmodifiedBall.copy(bitmapConfig, true);

            Canvas canvas = new Canvas(tempBMP);
            canvas.drawBitmap(tempBMP, 0f, 0f, tintPaint);

            ballsBySize.append(colorIndex, tempBMP);
        }
    }

    /**
     * The colour that the balls of a colour key are drawn with on a level; DeviceInfo gives it to
     * the holes of that key. Keys that addTintedBall does not tint keep their colorMap colour.
     */
    static int getBallColor(int levelNr, int colorIndex) {
        // Keys 1 to 4 have fixed colors and other keys take colorMap's; levels 32 and 34 to 37
        // override some keys. Example: level 36 with key 1 gives Levels.colorLevelA.
        int color = colorIndex == 2 ? Color.GREEN : colorIndex == 1 ? Color.rgb(0, 127, 255)
                : colorIndex == 3 ? Color.YELLOW : colorIndex == 4 ? Color.rgb(255, 80, 255)
                : GameSettings.colorMap.get(colorIndex);
        if (levelNr == 32 && colorIndex == 2) {
            color = Levels.colorLevelB;
        } else if (levelNr == 34 && colorIndex == 2) {
            color = Levels.colorLevelB;
        }

        else if (levelNr == 35 || levelNr == 36) {
            if (colorIndex == 2) {
                color = Levels.colorLevelB;
            } else if (colorIndex == 1) {
                color = Levels.colorLevelA;
            }
        }

        else if (levelNr == 37) {
            if (colorIndex == 1) {
                color = Levels.colorLevelA;
            } else if (colorIndex == 2) {
                color = Levels.colorLevelD;
            } else if (colorIndex == 4) {
                color = Levels.colorLevelC;
            }
        }
        return color;
    }

    /**
     * Builds four shadows whatever varyBallSize is, each 1.1 times the ball width and half its
     * height. Example: ballSize 57 at index 0 gives a 62 by 28 shadow. A null source fills all
     * four entries with null, and any throwable stops the loop silently.
     */
    private void buildShadowBitmaps() {
        try {

            float w, h;
            int x, y;
            boolean flag = true;

            Bitmap image = BitmapFactory.decodeResource(activity
                    .getApplicationContext().getResources(), R.drawable.ball_shadow);

            for (int i = 0; i < 4; i++) {
                Bitmap dst = null;
                w = ballSize + i * sizeStepX;
                h = ballSize + i * sizeStepY;
                x = (int) (w * 1.1);
                y = (int) (h * 0.5);

                if (image != null) {
                    dst = Bitmap.createScaledBitmap(image, x, y, true);

                    // A shadow at the source's own size is the source itself, which then stays.
                    if (dst.equals(image)) {
                        flag = false;
                    }
                }
                shadowBitmaps.append(i, dst);
            }

            // The source is recycled only when no shadow is the source object itself.
            if (flag)
                image.recycle();

        } catch (Throwable t) {}
    }

    /**
     * The color set here is used by the next addTintedBall draw; LightingColorFilter(color, 0)
     * multiplies each channel and adds nothing.
     */
    private void setPaint(int color) {
        tintPaint.setColor(color);
        LightingColorFilter colorFilter = new LightingColorFilter(color, 0);
        tintPaint.setColorFilter(colorFilter);
    }

    /**
     * unitWidth comes from the smaller raw dimension, while viewHeight has the navigation bar
     * removed. setCenter runs before unitWidth is recomputed, so updateScale must follow to
     * correct the scale it set.
     */
    private void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = ScreenUtils.subtractNavBarHeight(height);
        setCenter(viewWidth, viewHeight);

        // compute the scale factors
        double checkSize = Math.min(width, height);
		unitWidth = checkSize * 13.157893;
        unitHeight = unitWidth;

        ratioX = viewWidth / unitWidth;
        ratioY = viewHeight / unitHeight;

        updateScale();
    }

    private void updateScale() {
        scaleX = viewWidth / unitWidth * 0.5;
        scaleY = viewHeight / unitHeight * 0.5;
    }

    /**
     * The level restarts only when updateScreenSize finds a new size.
     */
    @Override
    protected void loadLevel() {
        if (updateScreenSize()) {
            restartLevel();
        }
    }

    /**
     * Only portrait sizes are taken, and only when width or the bar-adjusted height differs from
     * the stored view; in landscape it returns false and keeps the old sizes.
     */
    private boolean updateScreenSize() {
        boolean didUpdate = false;
        Point size = ScreenUtils.getScreenSize();
        int width = size.x;
        int height = size.y;

        if (width <= height
                && (viewWidth != width || viewHeight != ScreenUtils
                .subtractNavBarHeight(height))) {
            setViewSize(width, height);
            didUpdate = true;
        }

        return didUpdate;
    }

    /**
     * centerX equals halfWidth but goes through float arithmetic; the scale set here uses whatever
     * unitWidth currently holds.
     */
    private void setCenter(double width, double height) {
        centerX = (float) width * 0.5f;
        centerY = (float) height * 0.5f;
        halfWidth = width * 0.5;
        halfHeight = height * 0.5;
        scaleX = width / unitWidth * 0.5;
        scaleY = height / unitHeight * 0.5;
    }

    /**
     * Each ball is stamped with the current frame time, from which drawFadingBalls measures its
     * 500 ms life.
     */
    public void addBalls(ArrayList<Ball> descendants) {
        for (Ball b : descendants) {
            b.timestamp = now;
        }
        activeBalls.addAll(descendants);
    }

    /**
     * Example: a 15 ms frame gives timeStep 0.03, and a ball 250 ms old is drawn with alpha 127.
     * Balls older than 500 ms go to fadingBalls and are removed after the loop.
     */
    private void drawFadingBalls() {

        float lifeSpan = 500;
        
        timeStep = frameTime / lifeSpan;
        
        for (Ball ball : activeBalls) {
            float elapsedTime = (now - ball.timestamp);

            if (elapsedTime > lifeSpan) {
                fadingBalls.add(ball);
                continue;
            }

            // Adds how far the hole moved since the last frame, then stores its
            // current place for the next one.
            double holeDx = ball.hole.x - ball.holeX;
            double holeDy = ball.hole.y - ball.holeY;

            // move by its own speed and follow the movement of the hole
            ball.posX = ball.posX + ball.slideX * timeStep;
            ball.posY = ball.posY + ball.slideY * timeStep;
            ball.posX = holeDx + ball.posX;
            ball.posY = holeDy + ball.posY;
            ball.holeX = ball.hole.x;
            ball.holeY = ball.hole.y;

            // shadowPaint is passed as both paints, so the fading alpha applies to the bitmap or
            // to the oval fallback.
            drawBall(canvas, ball, shadowPaint, shadowPaint,
                    (int) ((1 - elapsedTime / lifeSpan) * 255));
        }

        activeBalls.removeAll(fadingBalls);
        fadingBalls.removeAll(fadingBalls);
        // The fading loop leaves the paint at the last ball's alpha, so it is set back to opaque
        // here.
        shadowPaint.setAlpha(255);
    }

    public void setBmp(Ball ball) {
        // The outer key is the size index 0 to 3 filled by buildBallBitmaps and the inner key
        // is the color index, so ball.sizeIndex picks the size and ball.colorKey the color. A
        // missing size or color leaves ballImage null, and the ball is then drawn as an oval.
        SparseArray<Bitmap> ballsBySize = bitmapsBySize.get(ball.sizeIndex);
        ball.ballImage = (ballsBySize != null) ? ballsBySize.get(ball.colorKey) : null;

        // imageLeft and imageTop form the top-left corner that centers the scaled ball on the view
        // center when posX and posY are 0.
        double x = ballSize * ball.scale * 0.5;
        double y = ballSizeY * ball.scale * 0.5;
        ball.imageLeft = centerX - x;
        ball.imageTop = centerY - y;

        ball.shadowImage = shadowBitmaps.get(ball.sizeIndex);

        double x2 = ballSize * ball.scale;
        double y2 = ballSizeY * ball.scale;

        // The shadow sits 9% of the scaled width to the right and 62% of the scaled height below
        // the ball; with ballSize 57 and scale 1 that is about 5 by 35 pixels.
        x2 = x2 * 0.09;
        y2 = y2 * 0.62;

        ball.shadowLeft = ball.imageLeft + x2;
        ball.shadowTop = ball.imageTop + y2;
    }

    /**
     * The last argument is used as the alpha value, 0 to 255, and not as a time.
     */
    private void drawBall(Canvas canvas, Ball ball, Paint paint1,
                          Paint paint, int elapsedTime) {
        double currentX = ball.imageLeft + ball.posX * unitWidth;
        double currentY = ball.imageTop - ball.posY * unitHeight;

        // A recycled or missing bitmap falls back to an oval in the ball's color.
        if (ball.ballImage != null && !ball.ballImage.isRecycled()) {
            if (paint1 != null) paint1.setAlpha(elapsedTime);
            canvas.drawBitmap(ball.ballImage, (float) (currentX),
                    (float) (currentY), paint1);
        } else {
            paint.setColor(GameSettings.colorMap.get(ball.colorKey));
            paint.setAlpha(elapsedTime);

            // The oval spans diameter engine units right and down from the image corner.
            double w = ball.imageLeft + (ball.posX + ball.diameter)
                    * unitWidth;
            double h = ball.imageTop - (ball.posY - ball.diameter)
                    * unitHeight;

            bounds.set((float) (currentX), (float) (currentY),
                    (float) (w), (float) (h));

            canvas.drawOval(bounds, paint);
        }
    }

    /**
     * All shadows are drawn before any ball, so no shadow is painted over a neighboring ball.
     */
    private void drawBalls() {
        for (Ball ball : ballEngine.balls) {
            if (ball.shadowImage != null && !ball.shadowImage.isRecycled()) {

                // y is subtracted since the screen's y axis points downwards
                double currentX = ball.shadowLeft + ball.posX * unitWidth;
                double currentY = ball.shadowTop - ball.posY * unitHeight;

                canvas.drawBitmap(ball.shadowImage, (float) (currentX),
                        (float) (currentY), null);
            }
        }

        for (Ball ball : ballEngine.balls) {
            double currentX = ball.imageLeft + ball.posX * unitWidth;
            double currentY = ball.imageTop - ball.posY * unitHeight;

            if (ball.ballImage != null && !ball.ballImage.isRecycled()) {
                canvas.drawBitmap(ball.ballImage, (float) (currentX),
                        (float) (currentY), null);
            } else {
                // The oval fallback takes its color from colorMap by colorKey and is forced
                // opaque.
                int color = GameSettings.colorMap.get(ball.colorKey);
                ballPaint.setColor(color);
                ballPaint.setAlpha(255);

                double w = ball.imageLeft + (ball.posX + ball.diameter)
                        * unitWidth;
                double h = ball.imageTop - (ball.posY - ball.diameter)
                        * unitHeight;

                bounds.set((float) (currentX), (float) (currentY),
                        (float) (w), (float) (h));

                canvas.drawOval(bounds, ballPaint);
            }
        }
    }

    /**
     * Each hole is an oval in bgColor centered at the view center plus its position in units. A
     * non-black hole gets an inner oval inset by 20% of its width on every side, so a 100 pixel
     * hole shows a 60 pixel color disc.
     */
    private void drawHoles() {
        if (!showBalls)
            return;

        for (int i = 0; i < holes.size(); i++) {
            DeviceInfo d = holes.get(i);
            if (d == null)
                continue;

            float left = (float) (halfWidth + (d.x - d.radius)
                    * unitWidth);
            float top = (float) (halfHeight - (d.y + d.radius)
                    * unitHeight);

            ballPaint.setColor(bgColor);

            float right = (float) (halfWidth + (d.x + d.radius)
                    * unitWidth);
            float bottom = (float) (halfHeight - (d.y - d.radius)
                    * unitHeight);

            bounds.set(left, top, right, bottom);

            canvas.drawOval(bounds, ballPaint);

            if (d.color != Color.BLACK) {
                ballPaint.setColor(d.color);

                float left2 = left + (right - left) * 0.2f;
                float top2 = top + (right - left) * 0.2f;
                float right2 = right - (right - left) * 0.2f;
                float bottom2 = bottom - (right - left) * 0.2f;

                bounds.set(left2, top2, right2, bottom2);

                canvas.drawOval(bounds, ballPaint);
            }
        }
    }

    private void resetFrameClock() {
        lastFrame = 0;
        now = 0;
    }

    /**
     * The lapse is computed from the two previous calls, before now is updated, so frameTime is
     * the gap between the last two frames. Example: a 250 ms stall gives a frameTime of 100 and a
     * 16 ms gap gives 16.
     */
    private void updateFrameTime() {
        double lapse = now - lastFrame;
        double lim = 100;

        // While lastFrame is 0, during the first two frames after resetFrameClock, frameTime
        // keeps its previous value. A lapse measured from time zero is never used.
        if (lastFrame != 0) {
            frameTime = (lapse < lim) ? lapse : lim;  
        }

        lastFrame = now;
        now = System.currentTimeMillis();
    }

    /**
     * A finishing activity resets the engine and ends the loop. While a dialog shows, the frame is
     * drawn but not invalidated, which stops redrawing until something calls invalidate again.
     */
    @Override
    public void onDraw(Canvas canvas) {
        updateFrameTime();

        this.canvas = canvas;

        if (activity.isFinishing()) {
            stopBalls();
            return;
        }

        try {

            StartBitmapView.drawStartBitmap(canvas);

            drawHoles();

            if (animate)
                drawFadingBalls();

            drawBalls();

            if (dialogShowing) return;

            if (playing) {

    			elapsed = now - startTime;
				if (elapsed > 100) {
					// Tilt is scaled by speedFactor, and the frame time is passed in seconds.
					ballEngine.step(smoothedTiltX * speedFactor, smoothedTiltY * speedFactor, frameTime * 0.001 );
				}

                // The first frame with no active balls stops the timer and fixes doneTime; later
                // frames wait for animDelay.
                if (ballEngine.activeCount() == 0) {
                    if (!levelDone) {
                        levelDone = true;
                        doneTime = System.currentTimeMillis();
                        timer.stop();
                        isLastLevel();
                        if (!animate)
                            playFinishSounds();
                    }

                    long time = now - doneTime;

                    // After the delay completeLevel runs, and onDraw returns without invalidate,
                    // which ends the redraw loop.
                    if (levelDone && time >= animDelay) {
                        completeLevel();
                        if (animate)
                            playFinishSounds();
                        return;
                    }
                }
            }

            if (!activity.isFinishing()) {
                invalidate();
            }

        } catch (Throwable ignored) {
            invalidate();
            return;
        }
    }

    private void playFinishSounds() {
        // The completion sound plays, followed by a second sound for a milestone or when
        // isLastLevel holds.
        SoundUtils.playSound(2, 0);
        if (shouldPlayCongrats()) {
            SoundUtils.playSound(3, 0);
        }
    }

    /**
     * True on a milestone level that is not the last level and had no red balls, with sound
     * enabled; isLastLevel alone also makes it true.
     */
    private boolean shouldPlayCongrats() {
        boolean showCongrats = false;

        int key = getLevelNr();
        int balls = getNumRedBalls();

        if (milestoneLevels.contains(key) && key != Levels.getLevelCount() && balls == 0) {
            if (App.soundEnabled)
                showCongrats = true;
        }

        return showCongrats || isLastLevel();
    }

    /**
     * The ball count is read before pauseGame, which resets the engine through stopBalls.
     */
    @Override
    protected void completeLevel() {
        super.completeLevel();

        int ballCount = ballEngine.ballCount;
        pauseGame();

        if (levelFlow != null)
            levelFlow.stop();

        // resultsSaved marks that this level's results were saved, and restartLevel clears it. The
        // first call saves; a later call only moves on.
        if (!resultsSaved) {
            final long levelTime = timer.getTotal();

            sessionRedBalls += levelRedBalls;
            sessionTimeMs += levelTime;

            saveResultsAsync(levelTime, ballCount);

            resultsSaved = true;
        } else {
            finishOrNext();
        }

        // Marks the stored statistics as changed for StartActivity.
        StartActivity.statsDirty = true;
    }

    /**
     * There are three outcomes: the level result before the last level; the level result with
     * skipToNext set when the hard set should follow; otherwise the victory dialog with the
     * session totals.
     */
    private void finishOrNext() {
        if (!isLastLevel() && levelNr < Levels.getLevelCount()) {
            showLevelResult();
        } else if (!hardSwitched && shouldSwitchToHard()) {
            skipToNext = true;
            showLevelResult();
        } else {
            showVictory(sessionTimeMs, sessionRedBalls);
            Analytics.logOverallTime(totalTimeMs, totalRedBalls);
            dialogShowing = true;
        }
    }

    /**
     * skipToNext makes switchToHard set levelNr to 1 before findNextValidLevel searches from
     * there.
     */
    @Override
    protected void advanceLevel() {
        levelNr += 1;

        if (skipToNext)
            switchToHard();

        levelNr = findNextValidLevel(levelNr, true);

        if (shouldSwitchToHard() && isFinalLevel()) {
            switchToHard();
        }

        restartLevel();
    }

    /**
     * Moves to phase 1 at level 1 and records the switch so that finishOrNext will not offer it
     * again.
     */
    private void switchToHard() {
        MotionTimer.phase = 1;
        levelNr = 1;
        skipToNext = false;
        hardSwitched = true;
    }

    /**
     * Only in phase 0, with hard levels started, and when checkHardUnlocked is false.
     */
    private boolean shouldSwitchToHard() {
        return MotionTimer.phase == 0
                && App.startHardLevels
                && !checkHardUnlocked();
    }

    private boolean isFinalLevel() {
        int last = Levels.getLevelCount();
        return levelNr >= last && isExcludedLevel(levelNr);
    }

    /**
     * Hard levels count as unlocked when the stored "level_hard_unlocked" value is above its
     * default of 1 and Levels does not lock them. A true result is cached and also sets
     * hardSwitched.
     */
    private boolean checkHardUnlocked() {
        boolean ret;

        if (hardUnlockChecked) {
            ret = true;
            hardSwitched = true;
        } else {
            int nextHardNr = App.prefs.getInt(
                    "level_hard_unlocked", 1);
            ret = nextHardNr > 1 && !Levels.isHardLocked();
            hardUnlockChecked = ret;
        }

        return ret;
    }

    /**
     * The headline and message depend on the phase; the time is formatted from the session total
     * in milliseconds.
     */
    private void showVictory(long totalTime, int redBalls) {
        String topic, message;
        String timeText = MotionTimer.phase == 0
                ? activity.getString(R.string.victory_good)
                : activity.getString(R.string.victory_excellent);

        if (MotionTimer.phase == 0) {
            message = activity.getString(R.string.victory_final_level_msg_normal);
        } else {
            message = activity.getString(R.string.victory_final_level_msg_hard);
        }

        String time = TimeFormatter.formatDuration(
                activity.getString(R.string.level_complete_seconds),
                totalTime);

        topic = new StringBuilder().append(
                activity.getString(R.string.total_game_time)).append(": ")
                .append(time).toString();

        String redBallText = new StringBuilder().append(
                activity.getString(R.string.total_game_red_balls)).append(": ").append(redBalls)
                .toString();

        showFinalVictory(timeText, message, topic, redBallText, R.color.red_light);
    }

    /**
     * Writes the analytics and records on a worker thread, then posts the next dialog to the UI
     * thread unless a dialog is already showing. levelRedBalls and levelNr are read when the
     * thread runs, not when it is started. Any throwable ends the thread before that step, so
     * finishOrNext is not run from here.
     */
    private void saveResultsAsync(final long time, final int balls) {

        new Thread() {
            @Override
            public void run() {
                try {
                    Analytics.logLevelResult(time, levelRedBalls, levelNr);
                    RecordStore.saveLevelRecord(time, levelRedBalls, levelNr);
                    RecordStore.addBallTotals(time, balls);
                    saveTotalsIfComplete(MotionTimer.phase);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (dialogShowing) return;

                            boolean showHint = shouldShowInterstitial();

                            if (showHint) {
                                markAdPending();
                            }

                            finishOrNext();
                            onLevelFinished(showHint);
                        }
                    });

                } catch (Throwable t) {
                    return;
                }
            }
        }.start();
    }

    /**
     * Totals are saved only once every level of the phase has a stored time.
     */
    public static void saveTotalsIfComplete(int phase) {
        if (allLevelsTimed(phase)) {
            loadBestScores(phase);
            RecordStore.saveClassicRecord(totalTimeMs, totalRedBalls, phase);
        }
    }

    /**
     * Sums the stored per-level bests. Example: level 3 in phase 1 with both red ball options off
     * reads "level_3_time_hard_no_red_ball". A missing time counts as 3600000 ms and a missing
     * count as 9999.
     */
    private static void loadBestScores(int phase) {
        String prefTime;
        String prefRedBalls;

        SharedPreferences prefs = App.prefs;
        totalTimeMs = 0;
        totalRedBalls = 0;

        int numLevels = Levels.getLevelCount();

        for (int i = 1; i <= numLevels; i++) {
            if (phase == 0) {
                prefTime = "level_" + i + "_time_normal";
            } else {
                prefTime = "level_" + i + "_time_hard";
            }

            if (phase == 0) {
                prefRedBalls = "level_" + i + "_red_normal";
            } else {
                prefRedBalls = "level_" + i + "_red_hard";
            }

            // Get appropriate key based on current red ball option
            if (!GameSettings.redBallOption && !BallActivity.savedRedBallOption) {
                prefTime += "_no_red_ball";
                prefRedBalls += "_no_red_ball";
            }

            long time = (long) RecordStore.getValue(prefTime, 3600f * 1000f, "long", prefs);
            int balls = (int) RecordStore.getValue(prefRedBalls, 9999f, "int", prefs);
            totalTimeMs = time + totalTimeMs;
            totalRedBalls = balls + totalRedBalls;
        }
    }

    /**
     * Phase 0 has 7 levels and other phases 46. The last level is checked first, then levels 1 to
     * n-1.
     */
    private static boolean allLevelsTimed(int phase) {
        int numLevels;

        if (phase == 0) {
            numLevels = 7;
        } else {
            numLevels = 46;
        }

        if (hasLevelTime(numLevels, phase)) {
            for (int i = 1; i < numLevels; i++) {
                if (!hasLevelTime(i, phase)) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    private static boolean hasLevelTime(int level, int phase) {
        String pref;

        if (phase == 0) {
            pref = "level_" + level + "_time_normal";
        } else {
            pref = "level_" + level + "_time_hard";
        }

        if (!GameSettings.redBallOption && !BallActivity.savedRedBallOption) {
            pref += "_no_red_ball";
        }

        // The default equals the limit, so a level with no stored time returns false.
        float fastNorm = 3600f * 1000f;
        long limit = (long) RecordStore.getValue(pref, fastNorm, "long", App.prefs);
        return limit < 3600000L;
    }

    /**
     * In phase 0 with easy levels unlocked, level 7 and above are last, and starting hard levels
     * means none is. Otherwise an advanced level is last, or a level whose next valid level is in
     * exLevelsEasy. Phase 1 follows the same pattern with 46 and exLevelsHard.
     */
    @Override
    protected boolean checkLastLevel() {
        boolean ret;

        if (MotionTimer.phase == 0) {
            if (GameSettings.unlockedEasy) {
                ret = levelNr >= 7;
            } else if (App.startHardLevels) {
                ret = false;
            } else {
                if (!isAdvancedLevel(levelNr)) {
                    int nextLevel = findNextValidLevel(levelNr + 1, false);
                    ret = GameSettings.exLevelsEasy.contains(nextLevel);
                } else {
                    ret = true;
                }
            }
        } else {
            if (GameSettings.unlockedHard) {
                ret = levelNr >= 46;
            } else {
                if (!isHardLevelNr(levelNr)) {
                    int nextLevel = findNextValidLevel(levelNr + 1, false);
                    ret = GameSettings.exLevelsHard.contains(nextLevel);
                } else {
                    ret = true;
                }
            }
        }

        return ret;
    }

    private boolean isHardLevelNr(int nr) {
        final int firstExtraLevel = 46;
        return nr >= firstExtraLevel;
    }

    public static boolean isAdvancedLevel(int nr) {
        return nr >= 7;
    }

    /**
     * Color levels report wrong balls instead of red balls; both read the same counter.
     */
    private void showLevelResult() {
        String timeMessage = getTimeMsg();

        boolean redBalls = usesPlayerColors(levelNr);

        int identifier = redBalls ? R.string.level_complete_red_balls
                : R.string.level_complete_wrong_balls;

        String result = activity.getString(identifier) + ": " + levelRedBalls;

        // When the combined text is wider than 83% of the view, the short label is used.
        if (isTextTooWide(timeMessage, result)) {

            int smallerText = redBalls ? R.string.level_red_balls_short
                    : R.string.level_wrong_balls_short;

            result = activity.getString(smallerText) + ": " + levelRedBalls;
        }

        showLevelComplete(timeMessage, result, R.color.red_light);
    }

    /**
     * Measures the combined text in bold at textSize. Example: on a 1080 pixel wide view, text
     * wider than 896.4 pixels counts as too wide.
     */
    private boolean isTextTooWide(String topic, String title) {
        boolean largeText;
        Paint textPaint = new Paint();
        Rect bounds = new Rect();
        String message = topic + title;

        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(textSize);
        textPaint.getTextBounds(message, 0, message.length(), bounds);

        if (bounds.width() > viewWidth * 0.83) {
            largeText = true;
        } else {
            largeText = false;
        }

        return largeText;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // ignore
    }

    /**
     * On the seventh counted ball of a level, while playing and near the first red ball level, the
     * red ball instruction dialog may show. The stored counter limits it to one showing, and
     * instrLevel keeps it from repeating on the level where the start instructions appeared.
     */
    void countRedBall() {
        levelRedBalls += 1;

        if (levelRedBalls == 7) {
            if (playing
                    && levelNr <= GameSettings.findNextRedBallLevel() + 1
                    && !instrShown) {
                int timesShown = getPrefInt("times_showed_instr_red_ball");

                if (Levels.getUnlockedLevel() <= Math.max(4, GameSettings.findNextRedBallLevel()) + 1
                        && timesShown < 1
                        && instrLevel != levelNr) {
                    // Red ball instructions dialog
                    int messageId = R.string.instr_red_ball_last;

                    showInstructionDialog(messageId, 2, true);
                    ++timesShown;
                    setPrefInt("times_showed_instr_red_ball", timesShown);
                    instrShown = true;
                    instrLevel = levelNr;
                }
            }
        }
    }

    /**
     * Once set, instrShown stays set for the life of this view, so countRedBall shows the dialog
     * at most once per view.
     */
    private boolean instrShown = false;

    private int instrLevel = 0;

    private void showStartInstructions() {
        // Shown at most once through the stored counter, and only when redBallInstructionMode is
        // 2 or 3.
        if (!hasShownStartInstr()
                && levelNr >= GameSettings.findNextRedBallLevel() && startInstructionEnabled()) {
            // The stored count is loaded here, so hasShownStartInstr sees it from the next restart
            // on.
            instrStartCount = getPrefInt("numtimes_showed_instr_red_ball_at_start");

            if (Levels.getUnlockedLevel() <= Math.max(4, GameSettings.findNextRedBallLevel()) + 1
                    && instrStartCount < 1) {
                // Red ball instructions dialog
                int messageId = R.string.instr_red_ball_last;
                showInstructionDialog(messageId, 2, true);
                setPrefInt("numtimes_showed_instr_red_ball_at_start", ++instrStartCount);
                instrLevel = levelNr;
            }
        }
    }

    private boolean hasShownStartInstr() {
        return instrStartCount >= 1;
    }

    private boolean startInstructionEnabled() {
        return App.redBallInstructionMode == 2
                || App.redBallInstructionMode == 3;
    }

    /**
     * Starts at 0 for each new view, so the first check after creation always goes on to read the
     * stored count.
     */
    private int instrStartCount = 0;

    void countWrongBall() {
        levelRedBalls += 1;
    }

    int getNumRedBalls() {
        return levelRedBalls;
    }

    static int getLevelNr() {
        return levelNr;
    }

    public static void setLevelNr(int nr) {
        levelNr = nr;
    }

    @Override
    protected int getLevelNum() {
        return levelNr;
    }

    static void resetLevelNr() {
        levelNr = 1;
    }

    /**
     * Example: a ballSpeed of 70 gives the base factor itself, and 140 gives twice it. A speed of
     * 0 is replaced by 70, so the balls always respond to tilt.
     */
    @Override
    protected void prepareSensors() {
        speedFactor = GameSettings.ballSpeed * 0.27000001072883606 / 70d;
        if (0 == speedFactor) {
            speedFactor = 0.27000001072883606;
            GameSettings.ballSpeed = 70.0;
        }
    }

}
