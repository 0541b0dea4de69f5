/*
 * A mutable pair of doubles that starts at zero; set overwrites both values in place.
 */
package com.soltenix.android.ballroll.maze.uts;

public class Offset {
    public double x, y;

    public Offset() {
        x = 0;
        y = 0;
    }

    public void set(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
