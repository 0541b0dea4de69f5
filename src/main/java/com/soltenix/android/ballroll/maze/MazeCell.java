/*
 * Models one unit square of the maze grid at integer coordinates. It holds four wall tiles, a
 * neighbor list, an optional coin and search state (mark, parent, walkable) that reset() clears.
 * Walls are switched on and off by index, and the active ones are counted or gathered for
 * collision checks. Cells compare equal by coordinates alone, so the direction helpers, which
 * build fresh cells, still match cells held in lists.
 */
package com.soltenix.android.ballroll.maze;

import com.soltenix.android.ballroll.maze.uts.Coin;
import com.soltenix.android.ballroll.maze.uts.RectD;

import java.util.ArrayList;
import java.util.Observable;

public class MazeCell extends Observable {

	public boolean hasCoin = false;

	private boolean marked = false;

	private boolean walkable = true;

	private MazeCell parent = null;

	private ArrayList<MazeCell> neighbors = new ArrayList<MazeCell>();

	private ArrayList<MazeCell> excluded = new ArrayList<MazeCell>();

	/**
	 * Indexed 0 to 3; oppositeWall pairs 0 with 2 and 1 with 3.
	 */
	private MazeTile[] walls = new MazeTile[4];

	private int cellX;
	private int cellY;

	public Coin coin;
	private boolean finished;

	// ==========================================================================

	public MazeCell(int pCellX, int pCellY) {
		this.cellX = pCellX;
		this.cellY = pCellY;
		this.finished = false;

		for (int i = 0; i < walls.length; i++) {
			// Even indices are horizontal and odd ones vertical: 0 is the horizontal wall at (x,
			// y), 1 the vertical wall at (x+1, y), 2 the horizontal wall at (x, y+1) and 3 the
			// vertical wall at (x, y).
			boolean hor = i % 2 == 0;

			if (i == 0 || i == 3) {
				walls[i] = new MazeTile(pCellX, pCellY, hor);
			} else if (i == 1) {
				walls[i] = new MazeTile(pCellX + 1f, pCellY, hor);

			} else {
				walls[i] = new MazeTile(pCellX, pCellY + 1f, hor);
			}
		}
	}

	// ==========================================================================
	// GETTERS
	// ==========================================================================
	public int countWalls() {
		int count = 0;
		for (int i = 0; i < walls.length; i++) {
			if (walls[i].isActive()) {
				count++;
			}
		}
		return count;
	}

	public ArrayList<MazeTile> getActiveWalls() {
		ArrayList<MazeTile> activeWalls = new ArrayList<MazeTile>();
		for (int i = 0; i < walls.length; i++) {
			if (walls[i].isActive()) {
				activeWalls.add(walls[i]);
			}
		}
		return activeWalls;
	}

	@Override
	public String toString() {
		return "x: " + cellX + ", y: " + cellY;
	}

	/**
	 * Adds half the wall count and wraps, e.g. 3 gives (3 + 2) % 4 = 1, the vertical wall on the
	 * other side.
	 */
	public int oppositeWall(int n) {
		return (n + 2) % walls.length;
	}

	public void setWall(int pItem, boolean pValue) {
		// An index outside 0..3 throws inside the try and is silently ignored, leaving every wall
		// unchanged.
		try {
			walls[pItem].setActive(pValue);
		} catch (Throwable e) {
		}
	}

	// ==========================================================================

	public MazeCell east() {
		// Builds a new detached cell with its own fresh walls rather than looking one up; it
		// matches a grid cell only through equals.
		return new MazeCell(this.getCellX() + 1, this.getCellY());
	}

	public MazeCell north() {
		return new MazeCell(this.getCellX(), this.getCellY() + 1);
	}

	public MazeCell west() {
		return new MazeCell(this.getCellX() - 1, this.getCellY());
	}

	public MazeCell south() {
		// South decreases y and north increases it.
		return new MazeCell(this.getCellX(), this.getCellY() - 1);
	}

	public int getCellX() {
		return cellX;
	}

	public int getCellY() {
		return cellY;
	}

	// ==========================================================================

	public void markFinished() {
		this.finished = true;
	}

	public boolean isFinished() {
		return finished;
	}

	public RectD getRect() {
		return new RectD(cellX, cellY, cellX + 1, cellY + 1);
	}

	// ==========================================================================

	public void reset() {
		// Only search state is cleared; walls, neighbors, coin and the finished flag are kept.
		this.marked = false;
		this.walkable = true;
		this.parent = null;
	}

	public void addNeighbor(MazeCell cell) {
		// Both checks use equals, so a different object with the same coordinates counts as
		// already present.
		if (this.neighbors.contains(cell) || this.excluded.contains(cell)) {
			return;
		}
		neighbors.add(cell);
	}

	public ArrayList<MazeCell> getNeighbors() {
		// Returns the live list, so changes made by callers affect this cell.
		return neighbors;
	}

	// ==========================================================================

	public boolean isWalkable() {
		return walkable;
	}

	public boolean isMarked() {
		return marked;
	}

	public void toggleMark() {
		this.marked = !marked;
	}

	public MazeCell getParent() {
		return parent;
	}

	public void setParent(MazeCell pParent) {
		this.parent = pParent;
	}

	public boolean hasParent() {
		return parent != null;
	}

	// ==========================================================================

	@Override
	public boolean equals(Object o) {

		if (o instanceof MazeCell) {
			MazeCell mc = (MazeCell) o;
			return (this.cellX == mc.cellX && this.cellY == mc.cellY);
		}

		return false;
	}
}
