package com.dorbeno.j2me.game;

/**
 * The ball layout the computer player plans on: a copy of the table's ball positions, refreshed
 * for the balls PoolTable reports as moved. Written from PoolTable's calls (no part holds it).
 */
final class BallRenderer {
	public int[][] basePoints = new int[22][2];
	/** Balls on the table when the layout was last refreshed. */
	public int activeMask;

	/** Copies the positions of the balls in changed; active is the mask of balls on the table. */
	public final void update(int[][] positions, int changed, int active) {
		for (int i = 0; i < positions.length && i < basePoints.length; i++) {
			if ((changed & 1 << i) != 0) {
				basePoints[i][0] = positions[i][0];
				basePoints[i][1] = positions[i][1];
			}
		}
		activeMask = active;
	}
}
