/*
 * An x, y pair of doubles. The no-argument constructor sets both to the UNSET value, -1111.
 */
package com.soltenix.android.ballroll.maze.uts;

public class Point2 {
    private static double UNSET = -1111;
    public double x;
    public double y;

    public Point2() {
        x = UNSET;
        y = UNSET;
    }

    public Point2(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
