/*
 * Holds a rows-by-columns grid of cells, the shared wall list, a start and goal cell and the four
 * corner cells. It also places markers and holes in cells according to how many walls each cell
 * keeps. MazeGenerator carves passages through it with findWallBetween, removeWall, getCell and
 * isInside, and reads the corners in their stored cyclic order. Holes skip cells that hold a
 * marker, so configure only avoids markers that addBorderRects has already placed. The hole bounds
 * are static, so they are shared by every instance.
 */
package com.soltenix.android.ballroll.maze;

import com.soltenix.android.ballroll.maze.uts.Coin;
import com.soltenix.android.ballroll.maze.uts.Marker;
import com.soltenix.android.ballroll.maze.uts.RectD;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MazeGrid {

	private MazeCell[][] cells;
	private List<MazeTile> walls;
	private MazeCell start, goal;
	public int rows, columns;
	// cells in the corners of the map
	ArrayList<MazeCell> corners = new ArrayList<MazeCell>();

	/** markers placed in selected cells of the maze */
	private List<Marker> rects = new ArrayList<Marker>();
	private List<Coin> holes = new ArrayList<Coin>();

	// lower and upper bounds for the number of holes
	private static double minHoles;
	private static double maxHoles;

	public MazeGrid(int rows, int columns) {

		this.cells = new MazeCell[rows][columns];
		this.walls = new ArrayList<MazeTile>();
		this.rows = rows;
		this.columns = columns;

		List<MazeTile> cellWalls = new ArrayList<MazeTile>();

		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < columns; col++) {
				this.cells[row][col] = new MazeCell(row, col);
				cellWalls.addAll(cells[row][col].getActiveWalls());
				// A wall shared by two cells is added only once, because contains checks for it
				// first.
				for (MazeTile mw : cellWalls) {
					if (!walls.contains(mw))
						walls.add(mw);
				}
				cellWalls.clear();
			}
		}

		// The corners go round the grid in order, so each entry is next to the following one,
		// which breakLongPaths relies on when it pairs entry i with (i + 1) % 4.
		corners.add(this.cells[0][0]);
		corners.add(this.cells[rows - 1][0]);
		corners.add(this.cells[rows - 1][columns - 1]);
		corners.add(this.cells[0][columns - 1]);

		this.start = this.cells[0][0];
		this.goal = this.cells[rows - 1][columns - 1];

	}

	/** Returns the wall shared by both cells, or null if there is none */
	public MazeTile findWallBetween(MazeCell c1, MazeCell c2) {
		ArrayList<MazeTile> c1Walls = c1.getActiveWalls();
		// This keeps only the walls that both cells list as active, so the first one left is the
		// shared wall.
		c1Walls.retainAll(c2.getActiveWalls());
		return c1Walls.isEmpty() ? null : c1Walls.get(0);
	}

	public MazeCell getStart() {
		return start;
	}

	public MazeCell getGoal() {
		return goal;
	}

	public void setStart(MazeCell c) {
		start = c;
	}

	/** Removes the wall from the maze's wall list and returns it */
	public MazeTile removeWall(MazeTile wall) {
		// Returns wall whether or not it was in the list; null input returns null.
		return wall == null ? null : walls.remove(wall) ? wall : wall;
	}

	/** Returns the cell, clamping out-of-range coordinates to the grid */
	public MazeCell getCell(int row, int col) {
		try {
			return cells[row][col];
		} catch (ArrayIndexOutOfBoundsException IE) {
			// For example, getCell(-1, 5) on a 4x4 grid is clamped to cells[0][3].
			if (row < 0)
				row = 0;
			if (row > rows - 1)
				row = rows - 1;
			if (col < 0)
				col = 0;
			if (col > columns - 1)
				col = columns - 1;
			return cells[row][col];
		}
	}

	public ArrayList<MazeCell> getCorners() {
		return this.corners;
	}

	public int getRows() {
		// These need at least one row, since getColumns reads cells[0].
		return cells.length;
	}

	public int getColumns() {
		return cells[0].length;
	}

	public void addBorderRects(int wallCount) {

		for (int r = 0; r < cells.length; r++) {
			for (int c = 0; c < cells[r].length; c++) {
				// The start cell at (0,0) never gets a marker.
				if (!(r == 0 && c == 0)) {
					if (cells[r][c].countWalls() == wallCount) {
						addRect(cells[r][c]);
					}
				}
			}
		}

		// If no cell had exactly wallCount walls, the scan tries again one wall lower and stops
		// once a marker exists or the count reaches 0.
		if (rects.size() < 1 && wallCount >= 1) {
			addBorderRects(wallCount - 1);
		}
	}

	public void keepOneRect() {
		int nr = rects.size();
		Random r = new Random(System.currentTimeMillis());
		// Needs at least one marker; with none, the modulo by zero throws ArithmeticException.
		int index = Math.abs(r.nextInt()) % nr;
		Marker rect = rects.get(index);
		ArrayList<Marker> al = new ArrayList<Marker>();
		al.add(rect);
		rects.retainAll(al);

	}

	private void addRect(MazeCell cell) {
		RectD rd = cell.getRect();
		rd.left += 0.3f;
		rd.top += 0.3f;
		Marker rect = new Marker(rd, cell);
		rects.add(rect);
	}

	public void configure(double minHoleRatio, double maxHoleRatio) {
		// Both bounds grow with the square root of the column count; for example, 16 columns and a
		// max ratio of 2 give at most 8 holes.
		double columnsRoot = Math.sqrt(columns);
		minHoles = minHoleRatio * columnsRoot;
		maxHoles = maxHoleRatio * columnsRoot;
		// Five passes over the grid, each with a 30% chance per cell, add holes until maxHoles is
		// reached.
		for (int i = 0; i <= 4; i++)
			placeHoles(3);
	}

	private void placeHoles(int wallCount) {
		for (int r = 0; r < cells.length; r++) {
			for (int c = 0; c < cells[r].length; c++) {
				// Holes placed by earlier passes count towards the limit.
				if (holes.size() >= maxHoles)
					return;
				if (cells[r][c].countWalls() == wallCount) {
					if (Math.random() < 0.3) {
						// Cells holding a marker, corner cells, and cells already holding a hole
						// (hasCoin) are skipped.
						if (!hasRectAt(cells[r][c]) && !isCorner(r, c) && !cells[r][c].hasCoin) {
							Coin h = createHole(cells[r][c]);
							cells[r][c].hasCoin = true;
							cells[r][c].coin = h;
						}
					}
				}
			}
		}

		// If there are still too few holes, cells with one fewer wall are tried next, down to zero
		// walls.
		if (holes.size() <= minHoles && wallCount >= 1)
			placeHoles(wallCount - 1);
	}

	private boolean isCorner(int row, int col) {
		return (row == 0 && col == 0) || (row == 0 && col == columns - 1) || (row == rows - 1 && col == 0) || (row == rows - 1 && col == columns - 1);
	}

	private Coin createHole(MazeCell cell) {
		RectD rd = cell.getRect();
		rd.left += 0.3f + 0.19999999403953553;
		rd.top += 0.3f + 0.19999999403953553;
		rd.right -= 0.19999999403953553;
		rd.bottom -= 0.19999999403953553;
		Coin hole = new Coin(rd, cell);
		holes.add(hole);
		return hole;
	}

	public void collapseHole(Coin hole) {
		// The hole stays in the holes list and is only flagged as collected; clearing hasCoin lets
		// placeHoles use the cell again.
		hole.cell.hasCoin = false;
		hole.collected = true;
	}

	private boolean hasRectAt(MazeCell cell) {
		for (Marker r : rects) {
			if (r.getCell().equals(cell))
				return true;
		}
		return false;
	}

	public boolean isInside(MazeCell cell) {
		// The cell's X value is checked against the row count and its Y value against the column
		// count.
		return (cell.getCellX() >= 0 && cell.getCellX() < this.getRows()) && (cell.getCellY() >= 0 && cell.getCellY() < this.getColumns());
	}

	public List<Marker> getRects() {
		return rects;
	}

	public List<Coin> getHoles() {
		return holes;
	}

	public double distance(MazeCell cell1, MazeCell cell2) {
		// This is the straight-line distance in cells; for example, (0,0) to (3,4) gives 5.
		return Math.sqrt(Math.pow(cell1.getCellX() - cell2.getCellX(), 2) + Math.pow(cell1.getCellY() - cell2.getCellY(), 2));
	}

	public void resetAll() {

		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				// Only the cells are reset; the marker and hole lists are left as they are.
				cells[r][c].reset();

			}
		}

	}

}
