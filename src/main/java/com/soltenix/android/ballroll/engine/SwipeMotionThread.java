package com.soltenix.android.ballroll.engine;

import android.view.MotionEvent;

import com.soltenix.android.ballroll.util.GameSettings;
import com.soltenix.android.ballroll.util.Logger;

/**
 * Moves the ball in response to touch-swipe input.
 *
 * <p>While active, every 20 ms the swipe delta since the previous tick is converted into tilt
 * values and stored into {@link GameView#smoothedTiltX} / {@link GameView#smoothedTiltY}.
 * After {@link #stopThread()} the tilt decays by a factor of 0.8 every 50 ms until it is small
 * or 20 decay steps have passed.
 */
public class SwipeMotionThread extends Thread {

    /** Overall sensitivity multiplier applied to the swipe delta. */
    static double sensitivity = 1;

    /** Velocity multiplier taken from {@link GameView#swipeSensitivity}. */
    private static double speedScale;

    /** Set to {@code false} by {@link #stopThread()} to exit the active phase. */
    private volatile boolean running = true;

    /** {@code true} while the decay phase is running. */
    private boolean decelerating = false;

    /** Number of decay ticks elapsed; decay ends after 20 ticks. */
    private int decelSteps = 0;

    /**
     * The X position the current swipe delta is measured from; updated after each movement.
     */
    private float start_x;
    /**
     * The Y position the current swipe delta is measured from; updated after each movement.
     */
    private float start_y;
    /**
     * The latest touch Y position, updated on every touch move.
     */
    private volatile float current_y;
    /**
     * The latest touch X position, updated on every touch move.
     */
    private volatile float current_x;

    /**
     * Creates a new thread centred at the touch-down point.
     *
     * @param event the initial motion event; its position becomes the origin from which the
     *              first delta is calculated
     */
    public SwipeMotionThread(MotionEvent event) {
        start_x = event.getX();
        start_y = event.getY();
        current_x = start_x;
        current_y = start_y;

        // This value is static and copied once per thread. A changed GameView.swipeSensitivity
        // therefore takes effect with the next swipe, and a concurrent thread shares the same
        // value.
        speedScale = GameView.swipeSensitivity;
    }

    /**
     * Updates the current position.
     *
     * @param event the latest touch move event
     */
    void updateTouch(MotionEvent event) {
        current_x = event.getX();
        current_y = event.getY();
    }

    /**
     * Converts the current swipe delta into tilt values and stores them into the shared
     * smoothed-tilt fields, then updates the swipe origin for the next tick.
     *
     * <p>Conversion steps:
     * <ol>
     *   <li>Compute raw delta: {@code diffX = current_x − start_x},
     *       {@code diffY = current_y − start_y}.</li>
     *   <li>Scale by {@link #sensitivity} and {@link #speedScale}; the Y value is negated.</li>
     *   <li>Apply the invert settings and swap both values unless {@code swapXY} is set.</li>
     *   <li>Store the Y value into {@link GameView#smoothedTiltX} and the X value into
     *       {@link GameView#smoothedTiltY}.</li>
     *   <li>Reset the origin ({@code start_x}, {@code start_y}) to the current position so the
     *       next tick computes only the incremental delta.</li>
     * </ol>
     */
    private void moveBall() {

        // The position is read once, so a touch move during this tick counts in the next one.
        float x = current_x;
        float y = current_y;
        double diffX = x - start_x;
        double diffY = y - start_y;

        // With the finger held still, the step counter is reset each tick, so the 20-step cap
        // never applies here. The tilt decays by 0.8 per 20 ms tick until both axes are at or
        // below 0.05. Example: a tilt of 1.0 falls to about 0.044 after 14 ticks and is zeroed on
        // the 15th, roughly 300 ms later.
        if (diffX == 0 && diffY == 0) {
            // resets counter and decays the current tilt
            decelSteps = 0;
            decelerate();
        } else {

            double tl_x = diffX * sensitivity;
            double tl_y = diffY * sensitivity;

            // Tilt follows the finger's travel per tick. Example: 15 px in one 20 ms tick, with
            // sensitivity 1 and speedScale 0.1, gives 1.5.
            double smoothAngleX = tl_x * speedScale;
            // Screen Y grows downward, so negating it makes an upward swipe positive.
            double smoothAngleY = -tl_y * speedScale;

            smoothAngleX = GameSettings.invertX ? -smoothAngleX : smoothAngleX;
            smoothAngleY = GameSettings.invertY ? -smoothAngleY : smoothAngleY;

            // The axes are swapped when swapXY is false; setting swapXY keeps them unswapped.
            if (!GameSettings.swapXY) {
                double v = smoothAngleY;
                smoothAngleY = smoothAngleX;
                smoothAngleX = v;
            }

            // The 0.0/1.0 weights make the new value replace the old one completely, with no
            // blending.
            GameView.smoothedTiltX = 0.0 * GameView.smoothedTiltX + 1.0 * smoothAngleY;
            GameView.smoothedTiltY = 0.0 * GameView.smoothedTiltY + 1.0 * smoothAngleX;

            // resets swipe
            start_x = x;
            start_y = y;
        }
    }

    /**
     * Runs the active phase until {@link #stopThread()} is called, then the decay phase.
     */
    @Override
    public void run() {
        while (running) {
            try {
                moveBall();
                Thread.sleep(20);
            }
            catch (InterruptedException ex) {
                // An interrupt ends the thread at once and leaves the last tilt in place without
                // decay.
                return;
            }
            catch (Throwable t) {
                Logger.errorWithThrowable("", "", t);
                return;
            }
        }
        // lets the motion decay after the swipe has ended
        decelerating = true;
        // The decay runs in 50 ms steps and stops after at most 20 steps, about 1 s. Example: a
        // tilt of 1.0 is zeroed on the 15th step, about 750 ms in.
        while (decelerating) {
            try {
                decelerate();
                Thread.sleep(50);
            }
            catch (InterruptedException ex) {
                return;
            } catch (Throwable t) {
                Logger.errorWithThrowable("", "", t);
                return;
            }
        }

    }

    /**
     * Multiplies both smoothed-tilt components by {@code 0.8}; once the tilt is small or 20
     * steps have passed, sets it to zero and ends the decay.
     */
    private void decelerate() {
        if (!isMoving() || decelSteps >= 20) {
            GameView.smoothedTiltX = 0.0;
            GameView.smoothedTiltY = 0.0;
            decelerating = false;
            return;
        }
        GameView.smoothedTiltX *= 0.8;
        GameView.smoothedTiltY *= 0.8;
        decelerating = true;
        decelSteps++;
    }

    private boolean isMoving() {
        // Either axis above 0.05 counts as moving; the decay ends only when both are at or below
        // it.
        return Math.abs(GameView.smoothedTiltX) > 0.05 || Math.abs(GameView.smoothedTiltY) > 0.05;
    }

    /**
     * Signals the thread to exit the active phase and enter the decay phase.
     */
    void stopThread() {
        // This ends only the active loop; the decay phase still runs afterwards.
        running = false;
    }
}
