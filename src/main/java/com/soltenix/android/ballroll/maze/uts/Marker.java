/*
 * A body bound to a maze cell. Setting a new cell also moves the bounds onto that cell's
 * rectangle.
 */
package com.soltenix.android.ballroll.maze.uts;

import com.soltenix.android.ballroll.maze.MazeCell;

public class Marker extends Body {
    private MazeCell cell;

    public Marker(RectD bounds, MazeCell cell) {
        super(bounds);
        this.cell = cell;
    }

    public MazeCell getCell() {
        return cell;
    }

    public void setCell(MazeCell cell) {
        this.cell = cell;
        RectD cellRect = cell.getRect();
        // inset of the marker inside its cell
        float padding = 0.3f;
        double left = cellRect.left + padding;
        double top = cellRect.top + padding;
        // Only the left and top edges are inset by 0.3, so the marker comes out 0.3 narrower and
        // 0.3 shorter than its cell.
        double right = cellRect.right;
        double bottom = cellRect.bottom;
        this.bounds.setBounds(left, top, right, bottom);
    }
}
