/*
 * Runs a search subclass over and over on a background thread. Each round clears the maze, lets
 * the subclass's initSearch and step search from the marker's cell to a corner, rebuilds the path
 * from parent links, and slides the marker along it one cell at a time. The goal then moves to the
 * next of four corners, indexed modulo 4. That happens after a finished animation, a failed search
 * or an empty path. cornerIndex and resumeFrame are static, so they carry over to later thread
 * instances until resetStatics runs.
 */
package com.soltenix.android.ballroll.maze.pathfinding;

import com.soltenix.android.ballroll.maze.MazeCell;
import com.soltenix.android.ballroll.maze.MazeGrid;
import com.soltenix.android.ballroll.maze.uts.Marker;
import com.soltenix.android.ballroll.util.GameSettings;

import java.util.ArrayList;

/**
 * Background thread that searches a path through the maze towards one of its
 * corners and animates the marker along that path.
 */
public abstract class SearchThread extends Thread {

    private final double frameRate = 60;
    private final double baseSpeed = 1400;
    protected MazeGrid maze;
    protected MazeCell start;
    protected MazeCell goal;
    protected boolean goalReached = false;
    protected boolean noPath = false;
    private double stepDuration;
    private long sleepMillis;
    private volatile boolean running = true;
    private int iterations = 0;
    private ArrayList<MazeCell> corners = new ArrayList<MazeCell>();
    protected MazeCell current = null;
    private ArrayList<MazeCell> path = new ArrayList<MazeCell>();
    protected ArrayList<MazeCell> visited = new ArrayList<MazeCell>();
    private double frame = 1;

    private static int cornerIndex;
    private static double resumeFrame = 1;
    private int noPathCount;
    boolean animationDone = false;

    public SearchThread(MazeGrid maze) {
        this.maze = maze;
        corners = maze.getCorners();
        start = maze.getStart();
        goal = maze.getGoal();
        // Milliseconds for one cell move, split over 60 frames. With holeSpeed 10 this is 1400 /
        // 1.0 = 1400, so each frame sleeps (long) 23.33 = 23 ms. With holeSpeed 100 it is 140 / 60
        // = 2, which is raised to the 10 ms floor.
        stepDuration = baseSpeed / (GameSettings.holeSpeed / 10.0);
        sleepMillis = Math.max((long) (stepDuration / frameRate), 10);
    }

    /**
     * Performs a single search step.
     */
    protected abstract void step();

    /**
     * @param startNode {@link MazeCell} starting node
     * @param endNode   {@link MazeCell} ending node
     * @return {@link java.util.ArrayList} of {@link MazeCell} path
     */
    public ArrayList<MazeCell> findPath(MazeCell startNode, MazeCell endNode) {
        // Empties path and visited and resets the maze before setEndpoints clears both flags and
        // has the subclass reseed its own sets.
        clearSearch();
        setEndpoints(startNode, endNode);
        // Exits only once step sets goalReached or noPath, so a subclass that never sets either
        // keeps this loop running.
        while (!goalReached && !noPath) {
            step();
            if (goalReached || noPath)
                break;
        }
        // The recursion stops at the first cell without a parent and leaves it out, so the start
        // cell is not in the path.
        tracePath(endNode);
        return path;
    }

    protected abstract void initSearch();

    private void clearSearch() {
        path.removeAll(path);
        visited.removeAll(visited);
        maze.resetAll();
    }

    @Override
    public void run() {
        try {
            initEndpoints();
            // Caps the thread at 20000 search rounds even while running stays true.
            while (running && iterations < 20000) {
                iterations++;
                // findPath returns the path field itself, so this assignment keeps the same list.
                path = findPath(start, goal);

                if (goalReached && path != null && !path.isEmpty()) {
                    animatePath();
                }

                // An animation cut short leaves animationDone false, so the corner only advances
                // after a full run or a failed search.
                if (animationDone || noPath || (path != null && path.isEmpty())) {
                    nextTarget();
                    animationDone = false;
                }

                if (noPath) {
                    // The count is never reset and is compared before it is incremented, so the
                    // thread stops on the twelfth failed round overall.
                    if (noPathCount++ > 10) {
                        running = false;
                    }
                }
            }
        } catch (Throwable e) {
            // Saves the frame so the next thread resumes the interrupted cell move partway.
            resumeFrame = frame;
            animationDone = false;
        }
    }

    public static void resetStatics() {
        resumeFrame = 1;
        // A non-negative millisecond count modulo 4 gives a starting corner from 0 to 3.
        cornerIndex = (int) (System.currentTimeMillis() % 4);
    }

    private void initEndpoints() {
        Marker marker = (Marker) maze.getRects().get(0);
        start = marker.getCell();
        maze.setStart(start);
        goal = corners.get(cornerIndex);
        if (start.equals(goal)) {
            // The marker already sits on this corner, so the next one is the goal.
            cornerIndex = (cornerIndex + 1) % 4;
            goal = corners.get(cornerIndex);
        }
    }

    private void nextTarget() {
        Marker marker = (Marker) maze.getRects().get(0);
        start = marker.getCell();
        maze.setStart(start);
        cornerIndex = (cornerIndex + 1) % 4;
        goal = corners.get(cornerIndex);
        // Clears the flags and reseeds the subclass's search for the new goal.
        setEndpoints(start, goal);
    }

    private void setEndpoints(MazeCell startNode, MazeCell endNode) {
        start = startNode;
        goal = endNode;
        goalReached = false;
        noPath = false;
        initSearch();
    }

    private void animatePath() {
        Marker marker = (Marker) maze.getRects().get(0);

        for (MazeCell node : path) {
            MazeCell startCell = marker.getCell();
            // Moving from a cell at x 3 to one at x 4 gives stepX = 1/60, and 60 translations add
            // up to one full cell.
            double dirX = node.getCellX() - startCell.getCellX();
            double dirY = node.getCellY() - startCell.getCellY();
            double stepX = dirX / frameRate;
            double stepY = dirY / frameRate;

            // Starting at resumeFrame means a resumed move plays only its remaining frames, up
            // to and including 60.
            for (frame = resumeFrame; frame <= frameRate; frame++) {
                try {
                    sleep(sleepMillis);
                } catch (InterruptedException ignore) {
                    // Saving the frame lets a later animation pick up this move where it stopped.
                    resumeFrame = frame;
                    animationDone = false;
                    return;
                }

                if (!running) {
                    resumeFrame = frame;
                    animationDone = false;
                    return;
                }
                marker.bounds.translate(stepX, stepY);
            }

            // Snapping to the cell discards fractional-step drift; resumeFrame returns to 1 so
            // the next cell animates in full.
            marker.setCell(node);
            resumeFrame = 1;
        }
        animationDone = true;
    }

    public void setRunning(boolean bRunning) {
        running = bRunning;
    }

    protected void prepareNode(MazeCell node) {
        // The check keeps a second visit from toggling the mark back off.
        if (!node.isMarked()) node.toggleMark();
    }

    /**
     * Euclidean distance between cell coordinates: adjacent cells give 1, and a move from (0,0) to
     * (3,4) gives 5.
     */
    public double distance(MazeCell start, MazeCell end) {
        return Math.sqrt(Math.pow(start.getCellX() - end.getCellX(), 2) + Math.pow(start.getCellY() - end.getCellY(), 2));
    }

    protected void visit(MazeCell node) {
        // Subclasses read current after each visit; visited holds each cell only once.
        current = node;
        prepareNode(current);
        if (!visited.contains(current))
            visited.add(current);
    }

    protected void tracePath(MazeCell node) {
        if (node.hasParent()) {
            tracePath(node.getParent());
            path.add(node);
        }
    }
}
