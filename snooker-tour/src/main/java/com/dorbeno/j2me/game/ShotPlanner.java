package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;

/**
 * The computer player's choice of shot: for every ball it may hit and every pocket it finds where
 * the cue ball must meet the ball (the ghost ball), and picks the pot with the straightest cut and
 * the shortest travel, leaving out pots another ball is in the way of. Written from PoolTable's calls (no part holds it; 038's ShotGenerator is
 * another build of it in the snooker module).
 */
final class ShotPlanner {
	private static int skill = 50;
	private static int candidates = 15;
	private static int steps = 2;
	private static int level = 5;

	private BallRenderer view;
	private PoolTable table;
	private ShotPlan plan;
	private boolean planning;

	private static int[] toPocket = new int[2];
	private static int[] aim = new int[2];
	private static int[] ghost = new int[2];
	private static int[] near = new int[2];

	public final void init(BallRenderer view, PoolTable table) {
		this.view = view;
		this.table = table;
	}

	/**
	 * skill: the player's potting stat; maxCandidates: how many shots are weighed at most; planSteps
	 * and skillLevel come from the player's stats too (more steps for weaker players).
	 */
	public static void configure(int skillStat, int maxCandidates, int planSteps, int skillLevel) {
		skill = skillStat;
		candidates = maxCandidates;
		steps = planSteps;
		level = skillLevel;
	}

	/** Starts planning a shot for the player at the table. */
	final void start() {
		plan = null;
		planning = true;
	}

	public final void tickPlan() {
		if (planning) {
			plan = choose();
			planning = false;
		}
	}

	public final boolean hasPlan() {
		return plan != null;
	}

	public final ShotPlan nextPlan() {
		ShotPlan next = plan;
		plan = null;
		PoolTable.aiPlanned = false;
		return next;
	}

	private ShotPlan choose() {
		int legal = table.currentMask() & view.activeMask & ~1;
		int[] cue = view.basePoints[0];
		ShotPlan best = null;
		int weighed = 0;
		for (int ball = 1; ball < 22 && weighed < candidates; ball++) {
			if ((legal & 1 << ball) == 0)
				continue;
			weighed++;
			int[] pos = view.basePoints[ball];
			for (int p = 0; p < TrackGeometry.cornerPositions.length; p++) {
				VecMath.sub(toPocket, TrackGeometry.cornerPositions[p], pos);
				int pocketDistance = VecMath.norm2d(toPocket, toPocket);
				ghost[0] = pos[0] - FixedPoint.fpMul(toPocket[0], TrackGeometry.lineWidth);
				ghost[1] = pos[1] - FixedPoint.fpMul(toPocket[1], TrackGeometry.lineWidth);
				VecMath.sub(aim, ghost, cue);
				int aimDistance = VecMath.norm2d(aim, aim);
				int cut = VecMath.dot2d(aim, toPocket);
				// thinner than about 78 degrees is left alone, and so is a pot with a ball in the way
				if (aimDistance == 0 || cut < 13107 || !firstHit(cue, aim, ball, view.activeMask)
						|| !firstHit(pos, toPocket, -1, view.activeMask & ~(1 << ball)))
					continue;
				int travel = VecMath.divFP(aimDistance + pocketDistance, TrackGeometry.fullLength);
				int difficulty = FixedPoint.clamp((65536 - cut) * 100 / 65536 + travel * 40 / 65536 * steps / 2, 0, 100);
				if (best == null || difficulty < best.difficulty) {
					if (best == null)
						best = new ShotPlan();
					best.fromIndex = ball;
					best.targetPos[0] = ghost[0];
					best.targetPos[1] = ghost[1];
					best.difficulty = difficulty;
					best.power = FixedPoint.clamp(16384 + VecMath.divFP(travel, cut) / 2, 16384, 65536);
					best.spinX = 0;
					best.spinY = level > 5 ? -8192 : 0;
				}
			}
		}
		if (best == null) {
			// no pot on: play at the first ball it may hit, one in plain view first (full, or thin
			// on either side when another ball hides its middle)
			best = new ShotPlan();
			for (int ball = 1, pass = 0; pass < 2 && best.fromIndex == 0; ball++) {
				if (ball == 22) {
					ball = 0;
					pass++;
					continue;
				}
				for (int k = 0; k < (pass == 0 ? 3 : 1) && (legal & 1 << ball) != 0; k++) {
					int side = k == 2 ? -1 : k, edge = TrackGeometry.lineWidth * 3 / 4;
					VecMath.sub(aim, view.basePoints[ball], cue);
					VecMath.norm2d(aim, aim);
					ghost[0] = view.basePoints[ball][0] - side * FixedPoint.fpMul(aim[1], edge);
					ghost[1] = view.basePoints[ball][1] + side * FixedPoint.fpMul(aim[0], edge);
					VecMath.sub(aim, ghost, cue);
					VecMath.norm2d(aim, aim);
					if (pass == 1 || firstHit(cue, aim, ball, view.activeMask)) {
						best.fromIndex = ball;
						best.targetPos[0] = ghost[0];
						best.targetPos[1] = ghost[1];
						break;
					}
				}
			}
			best.difficulty = 100 - Math.min(skill, 100) / 2;
			best.power = 32768;
		}
		return best;
	}

	/** Whether the ball a shot from 'from' along dir meets first is ball (-1: none). */
	private boolean firstHit(int[] from, int[] dir, int ball, int mask) {
		return PoolTable.findBestBall(view.basePoints, from, dir, near, mask) == ball;
	}
}
