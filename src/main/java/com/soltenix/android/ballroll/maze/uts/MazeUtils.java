package com.soltenix.android.ballroll.maze.uts;

import com.soltenix.android.ballroll.maze.MazeCell;
import com.soltenix.android.ballroll.maze.MazeGrid;

import java.util.ArrayList;

/**
 * Various utility functions for maze
 */
public class MazeUtils {

    /**
     * One instance is shared by every call to circleHitsRect instead of being allocated per call.
     */
    private static Offset scratch = new Offset();

    /**
     * @param maze the {@link MazeGrid}
     * @return the {@link Point2} of the farthest corner in the {@link MazeGrid}
     */
    public static Point2 getPosition(MazeGrid maze) {
        MazeCell cell = farthestCorner(maze);
        // The float literal widens to about 0.30300000309944153 before the addition.
        double absoluteX = cell.getCellX() + 0.303f;
        double absoluteY = cell.getCellY() + 0.303f;
        return new Point2(absoluteX, absoluteY);
    }

    /**
     * Find the farthest corner (from the current position)
     *
     * @param maze the {@link MazeGrid}
     * @return the {@link MazeCell} in the farthest corner
     */
    public static MazeCell farthestCorner(MazeGrid maze) {
        // Starting at 0 with strict comparison, ties and an all-zero case keep the earlier corner,
        // index 0 by default.
        double maxDist = 0;
        int farthest = 0;
        ArrayList<MazeCell> corners = new ArrayList<MazeCell>();
        corners.add(maze.getCell(0, 0));
        corners.add(maze.getCell(0, maze.columns - 1));
        corners.add(maze.getCell(maze.rows - 1, 0));
        corners.add(maze.getCell(maze.rows - 1, maze.columns - 1));

        Marker marker = (Marker) maze.getRects().get(0);

        for (int i = 0; i < corners.size(); i++) {
            MazeCell corner = corners.get(i);
            double dist = maze.distance(corner, marker.getCell());
            if (dist > maxDist) {
                maxDist = dist;
                farthest = i;
            }
        }
        return corners.get(farthest);
    }

    /**
     * Circle vs Rectangle collision
     *
     * @return true if a Circle and an AABB rectangle collide
     */
    public static boolean circleHitsRect(RectD rect, RectD circle) {
        boolean hit = false;

        // Absolute offsets fold the test into a single quadrant.
        scratch.x = Math.abs(circle.centerX() - rect.centerX());
        scratch.y = Math.abs(circle.centerY() - rect.centerY());

        // The circle's width is taken as its diameter; its height is not used.
        double halfCircleWidth = circle.width() / 2;

        // Farther than the half-extent plus the radius on either axis means no overlap.
        if (scratch.x > (rect.width() / 2 + halfCircleWidth)) {
            return false;
        }
        if (scratch.y > (rect.height() / 2 + halfCircleWidth)) {
            return false;
        }

        // The center lies within the rect's span on this axis, and the checks above already bound
        // the other axis.
        if (scratch.x <= (rect.width() / 2)) {
            return true;
        }
        if (scratch.y <= (rect.height() / 2)) {
            return true;
        }

        // Otherwise the nearest point is a rect corner. Squared distances avoid a sqrt: a 2x2 rect
        // with a radius-1 circle at offset (1.5,1.5) gives 0.5 ≤ 1, a hit.
        double xTerm = (scratch.x - rect.width() / 2);
        xTerm = Math.pow(xTerm, 2);
        double yTerm = scratch.y - rect.height() / 2;
        yTerm = Math.pow(yTerm, 2);
        double cornerDistance_sq = xTerm + yTerm;

        if (cornerDistance_sq <= (Math.pow(halfCircleWidth, 2))) {
            hit = true;
        }

        return hit;
    }
}
