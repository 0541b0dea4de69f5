/*
 * A body placed in a maze cell, holding that cell and whether the coin has been collected.
 */
package com.soltenix.android.ballroll.maze.uts;

import com.soltenix.android.ballroll.maze.MazeCell;

/**
 * A body tied to a maze cell; collected starts false.
 */
public class Coin extends Body {
    public MazeCell cell;
    public boolean collected = false;

    public Coin(RectD bounds, MazeCell cell) {
        super(bounds);
        this.cell = cell;
    }
}
