package com.soltenix.android.ballroll.maze.pathfinding;

import com.soltenix.android.ballroll.maze.MazeCell;
import com.soltenix.android.ballroll.maze.MazeGrid;

import java.util.ArrayList;

/**
 * A* Shortest Path Algorithm for solving the Maze.
 */
public class AStarSolver extends SearchThread {

	ArrayList<MazeCell> closedSet;
	ArrayList<MazeCell> openSet;

	public AStarSolver(MazeGrid maze) {
		super(maze);
		closedSet = new ArrayList<MazeCell>();
		openSet = new ArrayList<MazeCell>();
		initSearch();
	}

	@Override
	protected void initSearch() {
		// removeAll on the list itself empties it, so leftovers from an earlier findPath are
		// dropped and the open set holds only the start.
		closedSet.removeAll(closedSet);
		openSet.removeAll(openSet);
		visit(start);
		openSet.add(start);
	}

	@Override
	protected void step() {
		// An empty open set means every reachable cell was expanded without meeting the goal.
		if (openSet.isEmpty()) {
			noPath = true;
			return;
		}

		visit(lowestCostNode());

		// The goal check comes after selection, so the goal is still in openSet when the search
		// stops.
		if (current.equals(goal)) {
			goalReached = true;
		} else {
			openSet.remove(current);
			closedSet.add(current);
			expandNeighbors();
		}
	}

	private void expandNeighbors() {
		for (MazeCell neighbor : current.getNeighbors()) {
			if (!neighbor.isWalkable())
				continue;

			// Tentative score: the current cell's cost plus the straight-line step to the
			// neighbor.
			double gScore = costFromStart(current) + distance(current, neighbor);

			// skip closed or open nodes that offer no shorter path
			if ((closedSet.contains(neighbor) || openSet.contains(neighbor)) && gScore >= costFromStart(neighbor)) {
				continue;
			}

			// The parent is overwritten only by a shorter path; tracePath follows these links back
			// from the goal.
			neighbor.setParent(current);
			if (!openSet.contains(neighbor))
				openSet.add(neighbor);
		}
	}

	/**
	 * @return the {@link MazeCell} with the minimum estimated cost to goal
	 */
	private MazeCell lowestCostNode() {
		MazeCell targetNode = null;
		double minCost = 9999;
		for (MazeCell node : openSet) {
			double estTotalCost = estimatedCost(node);
			// Strict comparison keeps the first of equally cheap nodes, in openSet order.
			if (estTotalCost < minCost) {
				minCost = estTotalCost;
				targetNode = node;
			}
		}
		return targetNode;
	}

	/**
	 * Calculate the total estimated cost to reach the goal
	 *
	 * @param node the cell to evaluate
	 * @return the estimated total cost
	 */
	private double estimatedCost(MazeCell node) {
		return costFromStart(node) + distance(node, goal);
	}

	/**
	 * Length of the path from start along the parent links, e.g. three steps cost 3.0.
	 */
	private double costFromStart(MazeCell node) {
		double cost = 0;
		for (MazeCell cell = node; cell.hasParent(); cell = cell.getParent()) {
			cost += distance(cell, cell.getParent());
		}
		return cost;
	}

}
