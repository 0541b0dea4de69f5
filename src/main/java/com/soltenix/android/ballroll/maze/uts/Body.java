/*
 * Keeps a shape's bounding rectangle and half of the width it had at construction.
 */
package com.soltenix.android.ballroll.maze.uts;

public class Body {
    public RectD bounds;
    public double halfWidth;

    public Body(RectD bounds) {
        this.bounds = bounds;
        this.halfWidth = bounds.width() / 2;
    }
}
