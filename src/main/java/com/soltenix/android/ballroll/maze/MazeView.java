/*
 * Runs one maze level on screen. It sizes the grid from the screen and level number, generates the
 * maze, collects its walls and places the ball. It then loads bitmaps scaled to the cell size and
 * draws each frame with mostly partial invalidation. A physics thread, plus a search thread from
 * level 8 on, is started with the timer and stopped on pause. Finishing a level stores results on
 * a background thread and shows the result or victory dialog on the UI thread. Level number, grid
 * size and the thread-started flag are static, so every instance shares them.
 */
package com.soltenix.android.ballroll.maze;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.widget.Toast;

import com.soltenix.android.ballroll.Levels;
import com.soltenix.android.ballroll.engine.App;
import com.soltenix.android.ballroll.engine.GameView;
import com.soltenix.android.ballroll.gui.StartActivity;
import com.soltenix.android.ballroll.gui.StartBitmapView;
import com.soltenix.android.ballroll.maze.pathfinding.AStarSolver;
import com.soltenix.android.ballroll.maze.pathfinding.SearchThread;
import com.soltenix.android.ballroll.maze.uts.Coin;
import com.soltenix.android.ballroll.maze.uts.Marker;
import com.soltenix.android.ballroll.maze.uts.MazeUtils;
import com.soltenix.android.ballroll.maze.uts.Point2;
import com.soltenix.android.ballroll.maze.uts.RectD;
import com.soltenix.android.ballroll.util.Analytics;
import com.soltenix.android.ballroll.util.GameSettings;
import com.soltenix.android.ballroll.util.Logger;
import com.soltenix.android.ballroll.util.RecordStore;
import com.soltenix.android.ballroll.util.ScreenUtils;
import com.soltenix.android.ballroll.util.SoundUtils;
import com.soltenix.android.billard.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MazeView extends GameView {

    /**
     * Grid dimensions are static and are written by computeMazeDimensions and computeGridSize,
     * which restartLevel calls before any cell size is derived.
     */
    static int                layoutOffset;
    static int                columnCount;
    static int                rowCount;
    static double             motionFactor;

    public static boolean animate		= false;

    /**
     * animDelay is the time after level start during which launched balls are still animated: 500
     * ms when animating, otherwise 100 ms.
     */
    public static void setAnimate(boolean animate) {
        MazeView.animate = animate;
        animDelay = MazeView.animate ? 500 : 100;
    }

    /**
     * Static fields initialize in declaration order, so animate is already false here and
     * animDelay starts at 100.
     */
    static                    long    animDelay     	  = animate ? 500 : 100;

    private static int        levelNr       	  = 1;
    public static boolean     threadsStarted	  = false;

    private static int        mazeMinDimension;
    private static double     ballRadius          = 15;
    /**
     * 15 / 500 = 0.03, the fraction of a launched ball's goal offset added per drawn frame.
     */
    private static double     frameScale          = ballRadius / 500;
    private        Paint          fillPaint;
    private        Paint          paint;
    private        RectD          ballRect;
    private        RectD          tileRect;
    private        RectD          itemRect;
    private        RectF 	      oRect;
    private        Canvas         canvas;
    private        double         cellWidth;
    private        double         cellHeight;
    private        double         offsetX;
    private        double         offsetY;
    private        Bitmap         startBitmap;
    private        Bitmap         ballBitmap;
    private        Bitmap         goldBitmap;
    private        Bitmap         wallHBitmap;
    private        Bitmap         wallVBitmap;
    private        Bitmap         ballShadowBitmap;
    private        double         screenWidth;
    private        double         screenHeight;
    private        PhysicsThread  backgroundThread;
    private        SearchThread animationThread;
    private        boolean        loading;

    /**
     * Maze, walls and ball are rebuilt on each restartLevel and set to null by releaseBitmaps.
     */
    MazeGrid	  maze;
    List<MazeTile>  wallList;
    Ball          ball;
    double        ballRadiusRatio;

    /**
     * Once set by the victory branch of showLevelDialog, onDraw stops scheduling frames until
     * reset clears it.
     */
    boolean       finished;
    private       boolean        initialized   = false;
    boolean       ready         = false;
    int           numGold        = 0;

    /**
     * Totals over all stored levels, filled by sumProgress on the save thread; session values add
     * up only the levels finished in this view.
     */
    private        int      totalGold = 0;
    private        long     totalTimeMs = 0;
    private        int           sessionGold = 0;
    private        long          sessionTime = 0;
    private        int           frameCounter = 0;

    public         boolean started = false;

    /**
     * Balls waiting to be animated after launch; expired ones go to fadedBalls and are removed
     * after the loop.
     */
    private ArrayList<Ball> launchedBalls = new ArrayList<>();
    private ArrayList<Ball> fadedBalls = new ArrayList<>();
    private List<Coin> removals = new ArrayList<>();

    /**
     * While true, drawScene paints only the background; releaseBitmaps sets it and restartLevel
     * clears it after the rebuild.
     */
    private boolean needsRebuild = true;
    private List<Integer> bonusLevels = Arrays.asList(7, 14);

    MazeScreenActivity mazeActivity;

    /**
     * levelNr is static, so creating a view changes the level every other reader of getLevelNr
     * sees.
     */
    public MazeView( MazeScreenActivity activity, int level) {
        super(activity);
        this.mazeActivity = activity;
        MazeView.levelNr = level;

        // Must come before the level is built, because computeGridSize reads mazeMinDimension.
        computeMazeDimensions();

        requestFocus();
        setFocusableInTouchMode(true);
        // get maze loaded etc..
        restartLevel();
    }

    /**
     * Runs only while initialized is false; stopThreads stops the threads and clears the flag, so
     * the next call builds fresh thread objects instead of restarting finished ones.
     */
    private void initThreads() {
        // Initialize threads?
        if (!initialized) {
            createThreads();
            startThreads();
            initialized = true;
        }
    }

    /**
     * The search thread is created only from level 8 on and only when a maze exists; any failure
     * leaves the fields as they were.
     */
    private
    void createThreads() {
        try {
            this.backgroundThread = new PhysicsThread(this);
            this.backgroundThread.setName("bgT");
            // restartLevel builds the maze before restartTimer calls this, so the solver gets the
            // current maze.
            if (levelNr >= 8 && maze != null) {
                // animation thread
                this.animationThread = new AStarSolver(maze);
            }
        } catch (Throwable th) {
        }
    }

    private void startThreads() {
        // threadsStarted is static, so it is shared by every MazeView; requestThreadsStop clears
        // it when the threads are told to stop.
        if (!threadsStarted) {
            try {
                // A thread that is already alive is not started again.
                if (backgroundThread != null && !backgroundThread.isAlive()) {
                    backgroundThread.setRunning(true);
                    backgroundThread.start();
                }
                if (animationThread != null && !animationThread.isAlive()) {
                    // animation thread
                    animationThread.setRunning(true);
                    animationThread.start();
                }
                threadsStarted = true;
            } catch (Throwable th) {
                threadsStarted = false;
            }
        }
    }

    @Override
    public void startLevel() {
        restartLevel();
    }

    @Override
    protected void advanceLevel() {
        // get next level
        levelNr++;
        // The incremented number may be moved on by findNextValidLevel; the grid size is then
        // recomputed because it depends on the level.
        levelNr = findNextValidLevel(levelNr, true);
        computeMazeDimensions();
        restartLevel();
        dismissDialog();
    }

    /**
     * The order matters: cell size needs the grid size, offsets need the cell size, bitmaps are
     * scaled to the cell size, and createBall needs the ball ratio set by loadBall.
     */
    @Override
    protected void restartLevel() {
        super.restartLevel();
        // Frees the old bitmaps and objects and clears ready, so onDraw draws nothing until the
        // rebuild ends.
        reset();
        computeGridSize();
        computeCellSize();
        computeOffsets();
        initRendering();
        buildMaze();
        ready = true;
        needsRebuild = false;
        timer.reset();
        timer.start();
        // Stops any threads from the previous level before restartTimer creates new ones against
        // the new maze.
        pauseGame();
        restartTimer();
    }

    @Override
    public void restartTimer() {
        super.restartTimer();
        // loading is set once the ball is launched, so during the finish sequence the sensor and
        // threads stay off.
        if (loading == false) {
            startTiltSensor();
            initThreads();
            checkTiltSensor();
        }
        playing = true;
        invalidate();
    }

    /**
     * Tilt and ball motion are zeroed, then the threads are stopped and joined before the sensor
     * is released.
     */
    @Override
    public void pauseGame() {
        super.pauseGame();
        resetTilt();
        stopThreads();
        stopTiltSensor();
        playing = false;
    }

    /**
     * Also returns the ball to its reset state, so a resumed game does not carry the old tilt.
     */
    protected void resetTilt() {
        this.smoothedTiltX = 0;
        this.smoothedTiltY = 0;
        if (ball != null) {
            ball.reset();
        }
    }

    @Override
    public void prepareSensors() {
        // Multiplying by 1.0 makes the division floating point. Example: a ballSpeed of 70 gives
        // 70 / 70 * 20 = 20.
        motionFactor = 1.0 * GameSettings.ballSpeed / 70 * 20;
    }

    private
    void buildMaze() {
        // build the maze, collect its walls and place the ball
        generateMaze();
        collectWalls();
        createBall();
    }

    /**
     * Replaces the maze with a freshly generated one of the current grid size, then changes it
     * with the three configuration calls.
     */
    private void generateMaze() {
        // Create the logical maze...
        MazeGenerator mazeGen = new MazeGenerator(columnCount, rowCount);
        mazeGen.generate();
        maze = mazeGen.getMaze();

        maze.addBorderRects(3);
        maze.keepOneRect();
        maze.configure(4, 6);

        // Runs after the new maze is in place and before restartTimer creates a search thread over
        // it.
        SearchThread.resetStatics();
    }

    /**
     * Adds the active walls of every cell, row by row, to the list that reset created.
     */
    private
    void collectWalls() {
        // Collect all the walls of the maze...
        for (int row = 0; row < maze.getRows(); row++) {
            for (int col = 0; col < maze.getColumns(); col++) {
                for (MazeTile tw : maze.getCell(row, col).getActiveWalls()) {
                    wallList.add(tw);
                }
            }
        }
    }

    /**
     * The ball ratio used here must already be set, which initRendering does through loadBall.
     */
    private
    void createBall() {
        // Create the ball...
        prepareSensors();
        Point2 pos = MazeUtils.getPosition(maze);
        ball = new Ball( pos.x, pos.y, ballRadiusRatio);
    }

    /**
     * The shorter screen side gets mazeMinDimension cells, and the longer side gets as many as its
     * aspect ratio allows.
     */
    private
    void computeGridSize() {
        // Calculate cell size...
        Point p  = ScreenUtils.getScreenSize();
        this.screenWidth = p.x;
        this.screenHeight = ScreenUtils.subtractNavBarHeight(p.y);

        if (this.screenHeight > this.screenWidth) {
            // screen is in portrait mode
            columnCount = mazeMinDimension;
            rowCount = fitRows(this.screenWidth, this.screenHeight);
        } else {
            // screen is in landscape mode
            rowCount = mazeMinDimension;
            columnCount = fitColumns(this.screenWidth, this.screenHeight);
        }
    }

    /**
     * Restarts only in portrait and only when the screen size differs from the one stored by
     * computeGridSize; landscape changes are not checked here.
     */
    @Override
    protected void loadLevel() {
        Point p = ScreenUtils.getScreenSize();
        int width = p.x;
        int height = p.y;
        if (width <= height) {
            //Portrait
            if ( (this.screenWidth != width) || (this.screenHeight != ScreenUtils.subtractNavBarHeight(height))) {
                // looks like screen rotation occurred...
                this.restartLevel();
            }
        }
    }

    /**
     * Scales rowCount by the aspect ratio, rounds up, and keeps the result when columns + 0.3
     * cells fit the width at the current cellWidth, otherwise one fewer.
     */
    private
    int fitColumns ( double w, double h ) {
        int columns = (int)Math.ceil(w / h * rowCount);
        boolean fitted;
        fitted = ( columns * 1F + (double) 0.3F) * cellWidth <= screenWidth ;
        return fitted ? columns : columns - 1;
    }

    private
    int fitRows ( double w, double h ) {
        // Example: a 1080 x 1920 screen with 5 columns gives ceil(1920 / 1080 * 5) = 9 rows;
        // during restartLevel, reset has set cellHeight to 0, so the test passes and 9 is kept.
        int rows = (int)Math.ceil(h / w * columnCount);
        boolean fitted;
        fitted = ( rows * 1F + (double) 0.3F) * cellHeight <= screenHeight;
        return fitted ? rows : rows - 1;
    }

    /**
     * The 0.3 added to the cell counts leaves room for the wall thickness at the far edge.
     */
    private
    void computeCellSize() {
        double w = columnCount * 1F + (double) 0.3F;
        double h = rowCount    * 1F + (double) 0.3F;
        cellWidth = this.screenWidth / w;
        cellHeight = this.screenHeight / h;
        double min = Math.min(cellWidth, cellHeight);
        double qW = cellWidth / cellHeight;
        // If the cells would differ from square by more than 2%, both sides take the smaller size.
        // Example: 1080 / 5.3 = 203.8 and 1800 / 9.3 = 193.5 differ by 5%, so both become 193.5.
        if ( Math.max(qW, 1/qW) > 1.02F) {
            cellWidth = min;
            cellHeight = min;
        }
    }

    /**
     * Centers the grid. Example: 5.3 * 193.5 = 1025.6 px on a 1080 px wide screen gives offsetX of
     * about 27.2.
     */
    private
    void computeOffsets() {
        // Calculate map offset in screen
        double windSize = ( columnCount * 1F + (double) 0.3F) * cellWidth;
        offsetX = (this.screenWidth - windSize) / 2;
        windSize = ( rowCount * 1F + (double) 0.3F) * cellHeight;
        offsetY = (this.screenHeight - windSize) / 2;
    }

    private
    void initRendering() {
        paint = new Paint();
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        // loadBall must come before loadBallShadow, because the shadow size is taken from
        // ballBitmap.
        loadBackground();
        loadBall();
        loadGold();
        loadBallShadow();
        loadWallVBitmap();
        loadWallHBitmap();
        // The old bitmaps were recycled in reset; the collector is asked to run before the next
        // level's objects fill memory.
        System.gc();
    }

    /**
     * Uses the shared background bitmap and reloads it only when it is missing or recycled; a
     * failed reload is ignored.
     */
    private
    void loadBackground() {
        // Get continuous color background bitmap
        startBitmap = StartActivity.background;
        if (startBitmap == null || startBitmap.isRecycled()) {
            try {
                StartActivity.reloadBackgroundIfNeeded();
                startBitmap = StartActivity.background;
            } catch (Throwable th) {
            }
        }
    }

    private
    void loadWallHBitmap() {
        try {
            Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.wall_h);
            // Both wall bitmaps use the same sizes: thickness is 0.3 of cellWidth and length is
            // 1.3 of cellHeight, each at least 2 px. Example: 193.5 px cells give 58 x 251.
            int thickness = Math.max((int) Math.floor(cellWidth * 0.3F), 2);
            int length = Math.max((int) Math.floor(cellHeight * 1.3F), 2);
            if (b!=null) {
                wallHBitmap = Bitmap.createScaledBitmap(b, length, thickness, true);
                // createScaledBitmap returns the source itself when no scaling is needed, so the
                // source is recycled only when it is a different object.
                if (!wallHBitmap.equals(b)) b.recycle();
            } else {
                wallHBitmap = null;
            }
        } catch (Throwable th) {
            wallHBitmap = null;
        }
    }

    /**
     * Same sizes as the horizontal wall, with width and height swapped.
     */
    private
    void loadWallVBitmap() {
        try {
            Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.wall_v);
            int thickness = Math.max((int) Math.floor(cellWidth * 0.3F), 2);
            int length = Math.max((int) Math.floor(cellHeight * 1.3F), 2);
            if (b!=null) {
                wallVBitmap = Bitmap.createScaledBitmap(b, thickness, length, true);
                if (!wallVBitmap.equals(b)) b.recycle();
            } else {
                wallVBitmap = null;
            }
        } catch (Throwable th) {
            wallVBitmap = null;
        }
    }

    private
    void loadBallShadow() {
        try {
            Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ball_shadow_maze);
            // The shadow is 1.1 times as wide and 0.4 times as tall as the ball; with no ball
            // bitmap the exception leaves the shadow null.
            int bL = (int) (ballBitmap.getWidth() * 1.1);
            int bA = (int) (ballBitmap.getHeight() * 0.4);
            if (b!=null) {
                ballShadowBitmap = Bitmap.createScaledBitmap(b, bL, bA, true);
                if (!ballShadowBitmap.equals(b)) b.recycle();
            } else {
                ballShadowBitmap = null;
            }
        } catch (Throwable th) {
            ballShadowBitmap = null;
        }
    }

    private
    void loadGold() {
        // Coins are 0.3 of a cell; for cells under 4 px a size is 0, the scaling throws, and
        // drawGold falls back to yellow ovals.
        int goldWidth = (int) (cellWidth  * 0.3);
        int goldLength = (int) (cellHeight * 0.3);
        try {
            Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.gold);
            if (b!=null) {
                goldBitmap = Bitmap.createScaledBitmap(b, goldWidth, goldLength, true);
                if (!goldBitmap.equals(b)) b.recycle();
            } else {
                goldBitmap = null;
            }
        } catch (Throwable th) {
            goldBitmap = null;
        }
    }

    private
    void loadBall() {
        // Create ball drawable
        ballRadiusRatio = .20F;
        // The ball's diameter is 0.4 of a cell on each axis. Example: 193.5 px cells give a 77 px
        // ball.
        int ballWidth = (int) (ballRadiusRatio * 2.0 * cellWidth);
        int ballHeight = (int) (ballRadiusRatio * 2.0 * cellHeight);
        try {
            Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ball_steel);
            if (b!=null) {
                ballBitmap = Bitmap.createScaledBitmap(b, ballWidth, ballHeight, true);
                if (!ballBitmap.equals(b)) b.recycle();
            } else {
                ballBitmap = null;
            }
        } catch (Throwable th) {
            ballBitmap = null;
        }
    }

    @Override
    public
    void onDraw(Canvas canvas) {
        if (ready && canvas != null) {
            try {
                this.canvas = canvas;
                drawScene();
                // Each drawFrame call asks for the next redraw, so skipping it stops the frame
                // loop once the level is finished or the activity is closing.
                if (!finished && canvas != null && !mazeActivity.isFinishing()) {
                    drawFrame();
                }
            } catch (Throwable th) {
                Logger.errorWithThrowable("", "cant draw ", th);
            }
        }
    }

    /**
     * frameCounter cycles 0 to 19: frame 0 redraws the whole view, the other frames only the ball
     * area and, on even frames from level 8 on, the marker tiles.
     */
    private
    void drawFrame() {
        if (ball != null && frameCounter != 0) {
            // We can't allow dirty regions to grow to the whole screen area,
            // so draw ball dirty rectangle only...
            invalidateBallArea(started);
            // cyclically refresh visited tile positions on the screen
            if (levelNr >= 8 && frameCounter % 2 == 0) {
                invalidateTiles();
            }
        } else if (frameCounter == 0) {
            // With no ball and a non-zero counter nothing is invalidated.
            invalidate();
        }
        frameCounter = (frameCounter + 1) % 20;
    }

    private
    void invalidateBallArea(boolean started) {
        if (!started) {
            // invalidate an enlarged area around the ball
            ballRect.copyFrom(ball.bounds);
            // Before launch the dirty area is the ball grown by one ball size on each side, plus
            // 1.3 heights below it for the shadow, then scaled to pixels.
            double w2 = ball.bounds.width() * 1.0;
            double h2 = ball.bounds.height() * 1.0;
            ballRect.setBounds(
                    (ballRect.left - w2) * cellWidth,
                    (ballRect.top - h2) * cellHeight,
                    (ballRect.right + w2) * cellWidth,
                    (ballRect.bottom + h2 * 1.3) * cellHeight
            );
            ballRect.translate(offsetX, offsetY);
        } else {
            // ball in movement
            // grow the previous dirty rectangle, clamped to the screen
            double w2 = ballRect.width();
            // After launch the rectangle left by the last draw is grown by its own size on each
            // side, so a 40 px wide area becomes 120 px, clamped one pixel inside the screen.
            double h2 = ballRect.height();
            ballRect.left = Math.max(ballRect.left - w2, 1);
            ballRect.right = Math.min(ballRect.right + w2, this.screenWidth - 1);
            ballRect.top = Math.max(ballRect.top - h2, 1);
            ballRect.bottom = Math.min(ballRect.bottom + h2, this.screenHeight - 1);
        }
        // refresh square that encloses the ball
        invalidate((int) ballRect.left, (int) ballRect.top, (int) ballRect.right, (int) ballRect.bottom);
    }

    /**
     * Each marker area is grown by half its size on each side before it is scaled and shifted into
     * screen pixels.
     */
    private
    void invalidateTiles() {
        for (Marker marker : maze.getRects()) {
            // copy original tile position
            itemRect.copyFrom(marker.bounds);
            // then enlarge it
            double l = marker.bounds.width() * 0.5;
            double t = marker.bounds.height() * 0.5;
            itemRect.setBounds(
                    (itemRect.left - l) * cellWidth,
                    (itemRect.top - t) * cellHeight,
                    (itemRect.right + l) * cellWidth,
                    (itemRect.bottom + t) * cellHeight
            );
            // now shift it properly according to current screen params
            itemRect.translate(offsetX, offsetY);
            // finally invalidate it
            invalidate((int) itemRect.left, (int) itemRect.top, (int) itemRect.right, (int) itemRect.bottom);
        }
    }

    private
    void drawScene() {
        // Draw background
        StartBitmapView.drawStartBitmap( canvas);
        // Between releaseBitmaps and the end of restartLevel, only the background is drawn.
        if (ready && !needsRebuild) {
            // Draw the items first so that they appear under the walls:
            drawBlackTiles();
            drawGold();
            drawPlayer();
            drawWalls();
            // draw the launched balls when animating
            if (animate)
                drawBalls();
        }
    }

    // called when the ball is launched
    public
    void onBallLaunched(final Ball launchedBall) {
        // Posts the work to the UI thread, so the view's lists and dialogs are changed there.
        mazeActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ( App.soundEnabled || animate )
                    SoundUtils.playSound( 0, 0);

                if (!animate)
                    playFinishSound();

                // Sets the ball's stopped flag, which makes drawPlayer skip it.
                ball.stop();
                started = true;
                // loading lets drawBalls run the finish animation and keeps restartTimer from
                // starting sensors or threads.
                loading = true;

                // Without animation the level completes at once; with it, completion waits for
                // drawBalls.
                if (animate) {
                    launchedBalls.add(launchedBall);
                    isLastLevel();
                } else {
                    completeLevel();
                }
            }
        });
    }

    /**
     * Launched balls are animated only within animDelay of the level start or while the game is not
     * playing; after that the finish sequence runs once.
     */
    private
    void drawBalls() {
        // animate the launched balls, fading them out
        if (loading) {
            long now = System.currentTimeMillis();
            // The window is measured from the physics thread's level start time.
            if ( (now - PhysicsThread.levelStartTime < animDelay) || !playing) {
                for (Ball ball : launchedBalls) {
                    // Age since the ball's last update; past 500 ms the ball is dropped.
                    float dt = now - ball.lastUpdateTime;
                    if ( dt > 500) {
                        // overdue: remove the ball from the screen
                        fadedBalls.add(ball);
                    } else {
                        // ball still running...
                        double cLeft = ball.goalCell.bounds.left;
                        double cTop = ball.goalCell.bounds.top;
                        // dx and dy are how far the goal cell moved since the last frame, so the
                        // ball keeps its place relative to a moving cell.
                        double dx = cLeft - ball.goalX;
                        double dy = cTop - ball.goalY;
                        ball.posX += ball.goalOffsetX * frameScale;
                        ball.posY += ball.goalOffsetY * frameScale;
                        ball.posX += dx;
                        ball.posY += dy;
                        ball.goalX = cLeft;
                        ball.goalY = cTop;
                        // Fades linearly with age. Example: at 250 ms the alpha is (1 - 0.5) * 255
                        // = 127.
                        int alpha = (int) ((-dt/500F + 1F)*255F);
                        drawBall(canvas, ball, paint, alpha);
                    }
                }
                // Removal is deferred to fadedBalls because removing inside the for-each would throw
                // ConcurrentModificationException.
                launchedBalls.removeAll(fadedBalls);
                fadedBalls.removeAll(fadedBalls);
                // drawBall changes the alpha of the shared paint, so it is set back to opaque
                // here.
                paint.setAlpha(255);
                return;
            }
            // Reached once the window has passed while still playing; completeLevel pauses the
            // game, so later calls stay in the branch above.
            completeLevel();
            playFinishSound();
        }
    }

    private
    void drawBall(Canvas canvas, Ball ball, Paint p, int alpha) {
        // Converts the ball's cell position to pixels through the shared ballRect, which
        // invalidateBallArea grows on the next frame.
        ball.moveTo(ball.posX, ball.posY);
        // save scaled pos info in globals
        ballRect.copyFrom(ball.bounds);
        ballRect.setBounds(
                ballRect.left * cellWidth,
                ballRect.top * cellHeight,
                ballRect.right * cellWidth,
                ballRect.bottom * cellHeight
        );
        ballRect.translate(offsetX, offsetY);

        // Should we use a bitmap for the ball?
        if (ballBitmap != null && !ballBitmap.isRecycled()) {
            if (p!=null)
                p.setAlpha(alpha);
            canvas.drawBitmap(ballBitmap, (float) ballRect.left, (float) ballRect.top, p);
        } else {
            // No, just draw the ball as a orb
            fillPaint.setColor(Color.GRAY);
            fillPaint.setAlpha(alpha);
            drawOvalRect(ballRect, fillPaint);
        }
    }

    private
    void drawPlayer() {
        // Don't draw the ball if we're not playing
        if (ball != null && !ball.stopped) {
            // Use bitmap or orb?
            ballRect.copyFrom(ball.bounds);
            ballRect.setBounds(
                    ballRect.left * cellWidth,
                    ballRect.top * cellHeight,
                    ballRect.right * cellWidth,
                    ballRect.bottom * cellHeight
            );
            ballRect.translate(offsetX, offsetY);
            // orb shadow, anyone ?
            if (ballShadowBitmap != null && !ballShadowBitmap.isRecycled() && ballBitmap != null && !ballBitmap.isRecycled()) {
                float l = (float) ballRect.left;
                // The shadow starts three quarters down the ball bitmap and is drawn first, so the
                // ball covers its top.
                float t = (float) (ballRect.top + ballBitmap.getHeight() * 0.75F);
                canvas.drawBitmap(ballShadowBitmap, l, t, null);
            }
            // okay, back to the bitmap
            if (ballBitmap != null && !ballBitmap.isRecycled()) {
                canvas.drawBitmap(ballBitmap, (float) ballRect.left, (float) ballRect.top, null);
            } else {
                // No, just draw the ball as a orb
                fillPaint.setColor(Color.GRAY);
                drawOvalRect(ballRect, fillPaint);
            }
        }
    }

    private
    void drawWalls() {
        for (MazeTile tile : wallList) {
            tileRect.copyFrom(tile.bounds);
            // scale wall bounds
            tileRect.setBounds(
                    tileRect.left * cellWidth,
                    tileRect.top * cellHeight,
                    tileRect.right * cellWidth,
                    tileRect.bottom * cellHeight
            );
            //Move tile to its final position
            tileRect.translate(offsetX, offsetY);
            // Bitmaps are used only if both wall bitmaps are usable; otherwise every wall is a
            // blue rectangle, so the two kinds never mix.
            if (wallHBitmap != null && wallVBitmap != null && !wallHBitmap.isRecycled() && !wallVBitmap.isRecycled()) {
                if (tile.isHorizontal())
                    canvas.drawBitmap(wallHBitmap, (float) tileRect.left, (float) tileRect.top, null);
                else
                    canvas.drawBitmap(wallVBitmap, (float) tileRect.left, (float) tileRect.top, null);
            } else {
                fillPaint.setColor(Color.BLUE);
                drawRectangle(tileRect, fillPaint);
            }
        }
    }

    /**
     * Draws each marker rectangle as a black oval under the coins, ball and walls.
     */
    private
    void drawBlackTiles() {
        for (Marker marker : maze.getRects()) {
            itemRect.copyFrom(marker.bounds);
            // scale tile bounds
            itemRect.setBounds(
                    itemRect.left * cellWidth,
                    itemRect.top * cellHeight,
                    itemRect.right * cellWidth,
                    itemRect.bottom * cellHeight
            );
            //Move tile to its final position
            itemRect.translate(offsetX, offsetY);
            fillPaint.setColor(Color.BLACK);
            drawOvalRect(itemRect, fillPaint);
        }
    }

    private
    void drawGold() {
        // Collected coins are not drawn and are queued for removal. They are removed after the loop
        // to avoid a ConcurrentModificationException.
        for (Coin item : maze.getHoles()) {
            if (item.collected) {
                removals.add(item);
                continue;
            }
            itemRect.copyFrom(item.bounds);
            // scale gold bounds
            itemRect.setBounds(
                    itemRect.left * cellWidth,
                    itemRect.top * cellHeight,
                    itemRect.right * cellWidth,
                    itemRect.bottom * cellHeight
            );
            //Move tile to its final position
            itemRect.translate(offsetX, offsetY);
            if (goldBitmap != null && !goldBitmap.isRecycled()) {
                canvas.drawBitmap(goldBitmap, (float) itemRect.left, (float) itemRect.top, null);
            } else {
                fillPaint.setColor(Color.YELLOW);
                drawOvalRect(itemRect, fillPaint);
            }
        }
        // Collected coins are taken out of the maze's own list, so they are neither drawn nor
        // counted again.
        maze.getHoles().removeAll(removals);
        removals.removeAll(removals);
    }

    /**
     * Reuses one RectF so no object is allocated on each draw.
     */
    private
    void drawOvalRect(RectD rect, Paint p) {
        oRect.set((float) rect.left, (float) rect.top, (float) rect.right, (float) rect.bottom);
        canvas.drawOval(oRect, p);
    }

    private
    void drawRectangle(RectD rect, Paint p) {
        oRect.set((float) rect.left, (float) rect.top, (float) rect.right, (float) rect.bottom);
        canvas.drawRect(oRect, p);
    }

    private
    void reset() {
        releaseBitmaps();
        numGold = 0;
        cellWidth = 0;
        cellHeight = 0;
        offsetX = 0.0;
        offsetY = 0.0;
        screenWidth = 0;
        screenHeight = 0;
        ballRadiusRatio = 0.0;
        wallList = new ArrayList<>();
        ballRect = new RectD();
        tileRect = new RectD();
        itemRect = new RectD();
        oRect = new RectF();
        ready = false;
        finished = false;
        resultsSaved = false;
        launchedBalls.removeAll(launchedBalls);
        loading = false;
        // The physics thread's static flags are shared and are cleared here for the new level.
        PhysicsThread.levelFinished = false;
        PhysicsThread.levelStartTime = 0;
    }

    private
    void releaseBitmaps() {
        // Also clears maze, walls and ball, so nothing may draw until restartLevel rebuilds them.
        maze = null;
        wallList = null;
        fillPaint = null;
        ball = null;
        canvas  = null;
        // release any bitmap
        if (ballBitmap != null) {
            ballBitmap.recycle();
            ballBitmap = null;
        }
        if (ballShadowBitmap != null) {
            ballShadowBitmap.recycle();
            ballShadowBitmap = null;
        }
        if (goldBitmap != null) {
            goldBitmap.recycle();
            goldBitmap = null;
        }
        if (wallHBitmap != null) {
            wallHBitmap.recycle();
            wallHBitmap = null;
        }
        if (wallVBitmap != null) {
            wallVBitmap.recycle();
            wallVBitmap = null;
        }
        // drawScene skips the items until restartLevel clears this flag.
        needsRebuild = true;
        System.gc();
    }

    /**
     * The gold count is read before pauseGame. The first call stores the results and sets
     * resultsSaved; a later call shows the level dialog.
     */
    @Override
    protected
    void completeLevel() {
        super.completeLevel();
        int storedGold = numGold;
        pauseGame();
        if (!resultsSaved) {
            // first finish: store the results
            ball = null;
            timer.stop();
            final long dt = timer.getTotal();
            // Session totals add each finished level for showGameVictory.
            sessionGold += storedGold;
            sessionTime += dt;
            saveProgress(dt, storedGold);
            resultsSaved = true;
        } else {
            showLevelDialog(storedGold);
        }
        StartActivity.statsDirty = true;
    }

    private void showLevelDialog(int storedGold) {
        // Shows the victory screen on the last level or at the end of the level list, otherwise
        // the level result.
        if (!isLastLevel() && levelNr < Levels.getLevelCount() ) {
            showLevelResult(storedGold);
            this.dialogShowing = true;
        } else {
            finished = true;
            showGameVictory();
            releaseBitmaps();
            // totalTimeMs and totalGold hold what sumProgress last computed, or zero if it has not
            // run in this view.
            Analytics.logOverallGold(totalTimeMs, totalGold);
            this.dialogShowing = true;
        }
    }

    /**
     * Analytics and storage run on a new thread, then the dialog is posted back to the UI thread;
     * an exception anywhere before the post means no dialog is shown.
     */
    private void saveProgress(final long dt, final int goldCount) {
        new Thread() {
            public void run() {
                try {
                    Analytics.logMazeLevel(dt, goldCount, levelNr);
                    Runnable runnable;
                    // The current level is stored before allLevelsDone reads the records, so it
                    // counts toward the check.
                    RecordStore.saveMazeRecord(dt, goldCount, levelNr);
                    RecordStore.addTotals(dt, goldCount);
                    // Totals are summed for a full win or the last level, but the overall record
                    // is saved only for a full win.
                    final boolean allWon = allLevelsDone();
                    if (allWon || isLastLevel()) {
                        sumProgress();
                    }
                    if (allWon) {
                        RecordStore.saveLabyrinthRecord(totalTimeMs, totalGold);
                    }
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            // show the dialog unless it is already showing
                            if (!dialogShowing) {
                                // Marks an ad as pending before the dialog opens, and passes the
                                // same choice to onLevelFinished.
                                boolean showHint = shouldShowInterstitial();
                                if (showHint)
                                    markAdPending();
                                showLevelDialog(goldCount);
                                onLevelFinished(showHint);
                            }
                        }
                    };
                    mazeActivity.runOnUiThread( runnable );
                } catch (Throwable th) {}
            }

        }.start();
    }

    /**
     * Sound 2 always plays; sound 3 is added on levels 7 and 14 and on the last level.
     */
    void playFinishSound() {
        // ball dropped in bucket
        SoundUtils.playSound(2, 0);
        // extra sound on bonus levels
        if ( hasBonusSound() )
            SoundUtils.playSound(3, 0);

    }

    private boolean hasBonusSound() {
        return bonusLevels.contains(levelNr) || isLastLevel();
    }

    /**
     * When unlocked, levels 14 and above count. Otherwise a bonus level counts, or a normal level
     * whose next valid level is in exLevelsMaze.
     */
    @Override
    protected
    boolean checkLastLevel() {
        boolean extraordinary = false;
        if ( GameSettings.unlockedMaze ) {
            extraordinary = levelNr >= 14;
        } else {
            if ( !isBonusLevel() ) {
                // findNextValidLevel may skip past the plain next number.
                int testLevel = levelNr + 1;
                testLevel = findNextValidLevel(testLevel, false);
                extraordinary = GameSettings.exLevelsMaze.contains(testLevel);
            } else {
                extraordinary = true;
            }
        }
        return extraordinary;
    }

    private boolean isBonusLevel() {
        return levelNr >= 14;
    }

     /**
      * Adds the stored time and gold of levels 1 to the level count; a missing time counts as one
      * hour (3,600,000 ms) and missing gold as 0.
      */
     private
    void sumProgress() {
        totalTimeMs = 0;
        totalGold = 0;
        int nLevels = Levels.getLevelCount();
        SharedPreferences prefs = App.mazePrefs;
        for (int nv=1; nv<=nLevels; nv++) {
            String timeKey = RecordStore.mazeTimeKey(nv);
            String goldKey = RecordStore.mazeGoldKey(nv);
            int timeRef = (1000*60*60);
            long tms = (long) RecordStore.getValue(timeKey, timeRef, "long", prefs);
            int gCount = (int) RecordStore.getValue(goldKey, 0, "int", prefs);
            // accumulate partial
            totalTimeMs += tms;
            totalGold += gCount;
        }
    }

    /**
     * Requires level 14 first, then levels 1 to 13, stopping at the first one not done; the count
     * is fixed at 14 whatever getLevelCount returns.
     */
    private boolean allLevelsDone() {
        boolean wonGame = false;
        boolean lastLevelDone = isLevelDone( 14 );
        if (lastLevelDone) {
            wonGame = true;
            for (int nv=1; nv < 14; nv++) {
                wonGame = isLevelDone(nv);
                if ( !wonGame)
                    break;
            }
        }
        return wonGame;
    }

    private
    boolean isLevelDone(int level) {
        String timeKey;
        timeKey = "level_" + level + "_time_maze";
        SharedPreferences prefs = App.mazePrefs;
        int timeRef = (1000*60*60);
        // A missing record defaults to one hour, so it never counts as done; a stored time of
        // exactly one hour does not count either.
        long tms = (long) RecordStore.getValue(timeKey, timeRef, "long", prefs);
        // a level counts as done when its stored time is below one hour
        return tms < (1000*60*60);
    }

    private
    void showLevelResult(int goldCount) {
        showLevelComplete(getTimeMsg(),
                mazeActivity.getString(R.string.level_complete_gold) + ": " + goldCount,
                R.color.yellow);
    }

    private
    void showGameVictory() {
        mazeActivity.showVictory(sessionTime, sessionGold);
        pauseGame();
    }

    /**
     * The loop runs its body at most once and only when initialized; clearing the flag lets
     * initThreads build fresh threads later.
     */
    void stopThreads() {
        for (boolean once = true; initialized && once; once = false) {
            requestThreadsStop();
            joinThreads();
            initialized = false;
        }
    }

    /**
     * If backgroundThread is null the exception is swallowed and threadsStarted keeps its value.
     */
    void requestThreadsStop() {
        try {
            this.backgroundThread.setRunning(false);
            if (this.animationThread != null)
                this.animationThread.setRunning(false);
            threadsStarted = false;
        } catch (Throwable th) {
        }
    }

    /**
     * Waits up to 2 s for the physics thread and 100 ms for the search thread; an interrupt is
     * ignored.
     */
    void joinThreads() {
        try {
            this.backgroundThread.join(2000);
            if (this.animationThread != null)
                this.animationThread.join(100);
        } catch (Throwable th) {
        }
    }

    public static int getLevelNr() {
        return levelNr;
    }

    /**
     * Static, so it changes the level for every view and for the next restartLevel.
     */
    public static void setLevelNr(int levelNr) {
        MazeView.levelNr = levelNr;
    }

    @Override
    protected int getLevelNum() {
        return levelNr;
    }

    public static
    void resetLevelNr() {
        MazeView.levelNr = 1;
    }

    public
    int getNumGold() {
        return numGold;
    }

    private
    void computeMazeDimensions() {
        try {
            // 1 - Calculate the number of columns and rows...
            int screenLayout = getResources().getConfiguration().screenLayout;
            int screenSize = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            int sizeOffset = 1;
            // sizeOffset stays 1 for large and extra-large screens; for other sizes the masked
            // values 5 and 6 raise it to 2 and 3.
            if (screenSize != Configuration.SCREENLAYOUT_SIZE_LARGE &&
                    screenSize != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                if (screenSize == 5) {
                    sizeOffset = 2;
                } else if (screenSize == 6) {
                    sizeOffset = 3;
                }
            }
            layoutOffset = sizeOffset + 2;
            // Levels 8 and up restart the growth. Example: with layoutOffset 3, level 3 gives 5
            // and level 9 gives 4.
            if ( levelNr < 8 ) {
                mazeMinDimension = layoutOffset + (levelNr - 1);
            } else {
                mazeMinDimension = layoutOffset + (levelNr - 8);
            }
        } catch (Throwable ex) {}
    }

    /**
     * The hint is shown at most twice, counted across runs through the saved count.
     */
    public
    void showCollectGoldHint() {
        if ( GameSettings.timesShowedInstrGold < 2) {
            GameSettings.timesShowedInstrGold++;
            saveInstructionCount();
            mazeActivity.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mazeActivity, R.string.instr_collect_all_gold, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private
    void saveInstructionCount() {
        SharedPreferences prefs = App.defaultPrefs;
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("times_showed_instr_gold", GameSettings.timesShowedInstrGold);
        // commit writes synchronously, so the count is stored before the toast is posted.
        ed.commit();
    }

    public static int getMazeMinDimension() {
        return mazeMinDimension;
    }
}
