package com.soltenix.android.ballroll.maze;

import com.soltenix.android.ballroll.maze.pathfinding.AStarSolver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

public class MazeGenerator {

	private ArrayList<MazeTile> walls;
	private ArrayList<MazeCell> cells;
	private Stack<MazeCell> visitStack;
	private MazeGrid maze;

	public MazeGenerator(int rows, int columns) {
		this.maze = new MazeGrid(rows, columns);
		walls = new ArrayList<MazeTile>();
		cells = new ArrayList<MazeCell>();
		visitStack = new Stack<MazeCell>();
	}

	public MazeGrid getMaze() {
		return maze;
	}

	public void generate() {

		MazeCell theGoal = maze.getGoal();

		// Carving starts from the goal cell, which is then finished.
		visitStack.push(theGoal);
		theGoal.markFinished();

		/**
		 * Collect all cells and walls of this maze in the arraylists cells and walls. This does not set any boolean fields in the cells and walls.
		 * Elements of this arraylist will be removed one at a time as the recursive backtracker visits them.
		 */
		for (int r = 0; r < maze.getRows(); r++) {
			for (int c = 0; c < maze.getColumns(); c++) {
				cells.add(maze.getCell(r, c));
			}
		}

		cells.remove(theGoal);

		Iterator<MazeCell> it = cells.iterator();
		while (it.hasNext()) {
			for (MazeTile mw : it.next().getActiveWalls()) {
				if (!walls.contains(mw))
					walls.add(mw);
			}
		}

		// Loops until every cell has been carved into, since cells are removed only at that point.
		while (!cells.isEmpty()) {

			ArrayList<MazeCell> candidates = new ArrayList<MazeCell>();
			if (visitStack.size() > 0) {
				candidates = getOpenNeighbors(visitStack.peek());
			}
			/**
			 * If the set of unfinished neighbors is not empty, select an element at random
			 */
			if (candidates.size() > 0) {
				// select random
				MazeCell nextCell = candidates.get((int) Math.floor(Math.random() * candidates.size()));
				carveWall(visitStack.peek(), nextCell);
				visitStack.push(nextCell);
				// A finished cell is never offered again by getOpenNeighbors.
				nextCell.markFinished();
				cells.remove(nextCell);

			} else {
				if (!visitStack.isEmpty())
					visitStack.pop(); // backtrack
				else
					visitStack.push(cells.get((int) Math.random() * (cells.size() - 1))); // restart elsewhere
			}
		}

		if (MazeView.getLevelNr() > 3)
			breakLongPaths();
	}

	/**
	 * Removes the wall between the two cells and links them as neighbors
	 **/
	private boolean carveWall(MazeCell current, MazeCell next) {
		MazeTile wall = maze.findWallBetween(current, next);
		if (wall != null) {
			walls.remove(wall);
			openWall(current, next, wall);
			next.addNeighbor(current);
			current.addNeighbor(next);
			return true;
		}
		return false;
	}

	/** Breaks suspiciously long paths between corners */
	private void breakLongPaths() {
		for (int i = 0; i < maze.corners.size(); i++) {

			MazeCell corner = maze.corners.get(i);
			// Requires exactly four corners; each one is paired with the next in order, and the
			// two share a side.
			MazeCell nextCorner = maze.corners.get((i + 1) % 4);
			ArrayList<MazeCell> path = (new AStarSolver(maze)).findPath(corner, nextCorner);
			double pathlength = path.size();

			int dx = Math.abs(corner.getCellX() - nextCorner.getCellX());
			int dy = Math.abs(corner.getCellY() - nextCorner.getCellY());
			// Path length counts cells, so a straight path along a side has exactly rows or
			// columns cells. Any detour therefore exceeds these values.
			int rowLimit = maze.rows;
			int columnLimit = maze.columns;

			// path between corners on the same side is longer than that side
			if ((dy == 0 && pathlength > rowLimit) || (dx == 0 && pathlength > columnLimit)) {
				breakWallsAlong(path);
			}
		}
	}

	/**
	 * Break one wall between two adjacent cells along the path p
	 */
	private void breakWallsAlong(ArrayList<MazeCell> p) {
		// Carves at most one wall per call: the first cell pair taken from opposite ends of the
		// path that is grid-adjacent yet still walled off. carveWall fails on pairs with no shared
		// wall, so the search moves on.
		int len = p.size();
		for (int i = 0; i < len - 1; i++) {

			MazeCell c1 = p.get(i);

			// We don't want to just knock out the entire path.
			for (int j = len - 1; j > 0; j--) {

				MazeCell c2 = p.get(j);

				if (areAdjacent(c1, c2) && carveWall(c1, c2))
					return;

			}
		}
	}

	private boolean areAdjacent(MazeCell c1, MazeCell c2) {
		return Math.abs(c1.getCellX() - c2.getCellX()) + Math.abs(c1.getCellY() - c2.getCellY()) == 1;
	}

	/** Get the right side of cell1 given the coordinates of wall between the two */
	private int sideOf(MazeCell c1, MazeCell c2, MazeTile wall) {
		// Horizontal wall: 2 if c2 is at CellY + 1, else 0. Vertical wall: 1 if c2 is at CellX +
		// 1, else 3.
		int side = 0;
		if (wall.isHorizontal()) {
			if (c1.getCellY() + 1 == c2.getCellY())
				side = 2;
		} else {
			if (c1.getCellX() + 1 == c2.getCellX())
				side = 1;
			else
				side = 3;
		}
		return side;
	}

	/** Returns a list of neighboring cells that have not yet been visited. */
	private ArrayList<MazeCell> getOpenNeighbors(MazeCell current) {
		ArrayList<MazeCell> nbrs = new ArrayList<MazeCell>();
		if (maze.isInside(current.east())) {
			// The finished flag is read from the grid's own cell, looked up by coordinates.
			if (!maze.getCell(current.east().getCellX(), current.east().getCellY()).isFinished()) {
				nbrs.add(maze.getCell(current.east().getCellX(), current.east().getCellY()));
			}
		}
		if (maze.isInside(current.west())) {
			if (!maze.getCell(current.west().getCellX(), current.west().getCellY()).isFinished()) {
				nbrs.add(maze.getCell(current.west().getCellX(), current.west().getCellY()));
			}
		}
		if (maze.isInside(current.south())) {
			if (!maze.getCell(current.south().getCellX(), current.south().getCellY()).isFinished()) {
				nbrs.add(maze.getCell(current.south().getCellX(), current.south().getCellY()));
			}
		}
		if (maze.isInside(current.north())) {
			if (!maze.getCell(current.north().getCellX(), current.north().getCellY()).isFinished()) {
				nbrs.add(maze.getCell(current.north().getCellX(), current.north().getCellY()));
			}
		}
		return nbrs;
	}

	/** Set both cells to open walls between them */
	private void openWall(MazeCell c1, MazeCell c2, MazeTile wall) {
		if (wall != null) {
			int side = sideOf(c1, c2, wall);
			maze.removeWall(wall);
			// Both cells clear their facing sides so that their wall states stay consistent.
			c2.setWall(c1.oppositeWall(side), false);
			c1.setWall(side, false);
		}
	}

}
