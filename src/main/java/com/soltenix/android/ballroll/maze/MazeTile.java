/*
 * Models one wall segment of the maze in cell units, anchored at its (x, y) corner and sized by
 * orientation, with bounds kept for drawing. The view reads bounds and orientation to draw and
 * scale each wall.
 */
package com.soltenix.android.ballroll.maze;

import com.soltenix.android.ballroll.maze.uts.RectD;

public class MazeTile {

    boolean    collected = false;
    RectD      bounds;

    private boolean active;
    private double x;
    private double y;
    private boolean horizontal;

    /**
     * Leaves active false and bounds as an empty rectangle at the origin.
     */
    public MazeTile() {
        bounds = new RectD(0, 0, 0, 0);
    }

    public MazeTile(double x, double y, boolean isHorizontal) {
        this.x = x;
        this.y = y;
        this.horizontal = isHorizontal;
        active = true;
        // The float literals widen to double, so sizes are the float values of 1.3 and 0.3.
        // Example: a horizontal tile at (2, 3) spans to about (3.3, 3.3).
        double width = isHorizontal ? 1.3F : 0.3F;
        double height = isHorizontal ? 0.3F : 1.3F;
        setBounds(new RectD(x, y, x + width, y + height));
    }

    private
    void setBounds(RectD rect) {
        bounds = rect;
    }

    public
    void setActive(boolean active) {
        if (this.active != active) {
            this.active = active;
        }
    }

    public
    boolean isActive() {
        return active;
    }

    /**
     * Compares only position and orientation; collected, active and bounds are ignored.
     */
    @Override
    public
    boolean equals(Object rhs) {
        boolean isEqual = false;
        if (rhs instanceof MazeTile) {
            isEqual = x == ((MazeTile) rhs).getX() &&
                      y == ((MazeTile) rhs).getY() &&
                    horizontal == ((MazeTile) rhs).isHorizontal();
        }
        return isEqual;
    }

    public
    boolean isHorizontal() {
        return horizontal;
    }

    public
    boolean isVertical() {
        return !horizontal;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
