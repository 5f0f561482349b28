package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;

class TableInfo {

	public boolean isPottable(int ball) {
		if ((m_validMask & (1 << ball)) == 0) {
			calculateAngle(ball);
		}

		return m_pottableMasks[ball] != 0;
	}

	public int getPocketMask(int ball) {
		if ((m_validMask & (1 << ball)) == 0) {
			calculateAngle(ball);
		}

		return m_pottableMasks[ball];
	}

	// returns -1 if none pottable
	public int getBestPottablePocket(int ball) {
		int best = -1;
		int bestDist = Integer.MAX_VALUE;

		int pocket = -1;
		int pocketMask = getPocketMask(ball);

		// Starting from -1 makes the scan include pocket 0.
		while ((pocket = FixedPoint.getNextSetBit(pocketMask, pocket)) != -1) {
			// squared distance from ball to pocket in fixed point
			int distsq = (int)(
					((long)(Geometry.posPocket[pocket][0] - m_ballPos[ball][0])
					*
					(Geometry.posPocket[pocket][0] - m_ballPos[ball][0])
					) >> 16
					) +
					(int)(
							((long)(Geometry.posPocket[pocket][1] - m_ballPos[ball][1])
							*
							(Geometry.posPocket[pocket][1] - m_ballPos[ball][1])
							) >> 16
							);

			// Ties keep the lower-numbered pocket since only a strictly shorter distance replaces
			// the best.
			if (distsq < bestDist) {
				bestDist = distsq;
				best = pocket;
			}
		}

		return best;
	}

	public int getMinAngle(int ball, int pocket) {
		if ((m_validMask & (1 << ball)) == 0) {
			calculateAngle(ball);
		}

		// Entry is only set when the ball was within range of this pocket, so an out-of-range
		// pocket returns whatever was last stored for it.
		int angle = (m_pottingAngles[(pocket * 22) + ball] & 0xFFFF0000) >> 16;
		// Stored angles keep only bits 8..23 of the full angle, so shifting back by 8 restores the
		// scale; the lowest 8 bits are lost.
		return (angle & 0xFFFF) << 8;
	}
	public int getMaxAngle(int ball, int pocket) {
		if ((m_validMask & (1 << ball)) == 0) {
			calculateAngle(ball);
		}

		int angle = (m_pottingAngles[(pocket * 22) + ball] & 0x0000FFFF);
		return (angle & 0xFFFF) << 8;
	}


	public int getPottableBalls(int activeMask) {
		// Only recomputes when some requested ball lacks a valid cache; calculateAngle itself
		// skips balls that are already valid.
		if ((m_validMask & activeMask) != activeMask) {
			int iBall = -1;
			while ((iBall = FixedPoint.getNextSetBit(activeMask, iBall)) != -1) {
				calculateAngle(iBall);
			}
		}

		return m_pottableMask & activeMask;
	}

	public int getNotPottableBalls(int activeMask) {
		int pottable = getPottableBalls(activeMask);
		// XOR equals removal here because the pottable result is always a subset of activeMask.
		return activeMask ^ pottable;
	}

	//this writes into outPos[] the location you should hit ball to pot it
	public void getGhostPos (int [] outPos, int ball, int pocket, int ballDiametersAway) {
				
		outPos[0] = m_ballPos[ball][0] - Geometry.pocketLips[pocket][0];
		outPos[1] = m_ballPos[ball][1] - Geometry.pocketLips[pocket][1];
		VecMath.norm2d(outPos, outPos);

		// Ghost position lies ballDiametersAway diameters from the ball centre along the
		// pocket-to-ball direction, on the far side from the pocket.
		outPos[0] = m_ballPos[ball][0] + (int)FixedPoint.mul(outPos[0], (Geometry.cBallDiameter * ballDiametersAway));
		outPos[1] = m_ballPos[ball][1] + (int)FixedPoint.mul(outPos[1], (Geometry.cBallDiameter * ballDiametersAway));

	}

	public void getGhostForPlant(int [] inoutPos, int potball, int playball){
		// inoutPos holds the point the play ball must be sent towards on entry, and receives the
		// ghost position for the play ball on return.
		inoutPos[0] = m_ballPos[playball][0] - inoutPos[0];
		inoutPos[1] = m_ballPos[playball][1] - inoutPos[1];
		VecMath.norm2d(inoutPos, inoutPos);
		inoutPos[0] = m_ballPos[playball][0] + (int)FixedPoint.mul(inoutPos[0], Geometry.cBallDiameter);
		inoutPos[1] = m_ballPos[playball][1] + (int)FixedPoint.mul(inoutPos[1], Geometry.cBallDiameter);
	}
	
	public boolean liesWithinLimits(int [] cue, int target, int pocket) {
		getGhostPos(ghost, target, pocket, 1);
		vec[0] = cue[0] - ghost[0];
		vec[1] = cue[1] - ghost[1];
		int cueAngle = Geometry.getAngleOfVector2D(vec);
		int min = getMinAngle(target, pocket);
		int max = getMaxAngle(target, pocket);

		if (isWithinAngles(cueAngle, min, max)) {
			return true;
		}

		return false;
	}

	public boolean isValidForDouble(int cushion, int ball) {
		switch (cushion) {
		case 0: {
			// Compares the cue ball (index 0) with the object ball on the axis facing the given
			// cushion; cushions other than 0 to 3 give false.
			return m_ballPos[0][0] > m_ballPos[ball][0];
		}
		case 1: {
			return m_ballPos[0][1] < m_ballPos[ball][1];
		}
		case 2: {
			return m_ballPos[0][0] < m_ballPos[ball][0];
		}
		case 3: {
			return m_ballPos[0][1] > m_ballPos[ball][1];
		}
		}

		return false;
	}

	/**
	 * Works out the potting angles of a ball for every pocket and which
	 * pockets it can be potted into, unless already valid.
	 * @param ball Ball to test
	 */
	public void calculateAngle(int ball) {
		if ((m_validMask & (1 << ball)) == 0) {
			// Cleared before the pocket loop because each in-range, unobstructed pocket ORs its
			// bit in.
			m_pottableMasks[ball] = 0;
			int[] ballpos = m_ballPos[ball];
			for (int pocket = 0; pocket < 6; ++pocket) {
				// find distance from pocket
				int[] pocketpos = Geometry.pocketLips[pocket];
				
				int dist = FixedPoint.sqrt_bits( 
						(int)(((long)(ballpos[0] - pocketpos[0])*(ballpos[0] - pocketpos[0])) >> 16) +
						(int)(((long)(ballpos[1] - pocketpos[1])*(ballpos[1] - pocketpos[1])) >> 16)
						 );

				// Pockets 2 and 3 use a smaller capture radius and also an angle gate below.
				int range = ((pocket == 2) || (pocket == 3)) ? cPottingRadiusMiddle : cPottingRadius;
				if (dist <= range) {
					
					// get angle from pocket to ball centre
					vec[0] = ballpos[0] - pocketpos[0];
					vec[1] = ballpos[1] - pocketpos[1];
					int angle = Geometry.getAngleOfVector2D(vec);

					// middle pockets only accept balls from a limited range of angles
					if (pocket == 2) {
						// Pocket 2 only accepts balls whose pocket-to-ball angle lies from
						// cMiddleRejectAngle to 0x600000.
						if (angle < cMiddleRejectAngle || angle > 0x600000) {
							continue;
						}
					}
					else if (pocket == 3) {
						if (angle > 0xE00000 || angle < 0xA00000) {
							continue;
						}
					}

					// get pocket limits
					int minAngle = cPocketAngles[pocket][cMinAngle];
					int maxAngle = cPocketAngles[pocket][cMaxAngle];
					
					// narrow the angles due to distance
					int addon = 0;
					if (dist > cMinTaperDist) {
						// clip distance
						int percent = 0;
						// Beyond cMaxTaperDist percent stays 0 and the half-width is just
						// cMinPottingAngle.
						if (dist <= cMaxTaperDist) {
							dist -= cMinTaperDist;
							int realDist = cTaperDiff - dist;
							// Percent is 1.0 (0x10000) at cMinTaperDist and falls to 0 at
							// cMaxTaperDist, so the window is widest close in and narrows to
							// cMinPottingAngle far away.
							percent = (int)FixedPoint.div(realDist, cTaperDiff);
						}
						
						addon = cMinPottingAngle + (int)FixedPoint.mul(percent, cPottingDiff);
						// Adding 16777216 (one full turn, 0x1000000) before subtracting keeps the
						// result non-negative, e.g. angle 0x100000 minus addon 0x2A0000 wraps to
						// 0xE60000.
						minAngle = (16777216 + angle - addon) & 0xFF0000;
						maxAngle = (angle + addon) & 0xFF0000;
					}

					// pack both angles into one int, 16 bits each
					minAngle = (minAngle & 0xFFFF00) >> 8;
					maxAngle = (maxAngle & 0xFFFF00) >> 8;

					int index = (pocket * 22) + ball;
					m_pottingAngles[index] = (minAngle << 16) | maxAngle;

					getGhostPos(ghost, ball, pocket, 1);
					// The path is tested from the ball centre to the pocket lip with ball 0
					// ignored, so the cue ball never counts as a blocker.
					int obstruction = checkBallPathIsFree(ballpos, pocketpos, 0);
					if (obstruction == -1) {
						m_pottableMasks[ball] |= 1 << pocket;
						m_pottableMask |= 1 << ball;
					}
					else {
						// Records which ball blocked this one so updateBalls can invalidate just
						// the blocked balls when the blocker moves.
						m_obstructionMask[obstruction] |= 1 << ball;
					}
					
				}
			}

			// Marked valid even if no pocket is in range, so an unpottable ball is not recomputed
			// until positions change.
			m_validMask |= 1 << ball;
		}
	}
	
	// returns the first in-play ball hit on the line from -> to, or -1 if none (excludeBall ignored)
	public int checkBallPathIsFree(int[] from, int[] to, int excludeBall) {
		vec[0] = to[0] - from[0];
		vec[1] = to[1] - from[1];
		VecMath.norm2d(vec, vec);

		int intersect = GameLogic.getFirstBallIntersect(m_ballPos, from, vec, ghost, m_inplay);

		if (intersect != excludeBall && intersect != -1) {
			return intersect;
		}
		
		return -1;
	}

	// ================================================================

	private static int[] vec = new int[2];
	/**
	 * Shared scratch buffers across all instances, so these methods are not reentrant or usable
	 * from several threads at once.
	 */
	private static int[] ghost = new int[2];

	public boolean isWithinBallAngles(int angle, int pocket, int ball) {
		int ourAngle = m_pottingAngles[(pocket * 22) + ball];

		int minAngle = (ourAngle & 0xFFFF0000) >> 16;
		int maxAngle = (ourAngle & 0xFFFF);

		minAngle = (minAngle & 0xFFFF) << 8;
		maxAngle = (maxAngle & 0xFFFF) << 8;

		return isWithinAngles(angle, minAngle, maxAngle);
	}

	public boolean isWithinAngles(int angle, int min, int max) {
		// A window whose min exceeds max wraps through zero; both ends and the angle are rotated
		// by (full turn - min) so the window starts at 0 and a plain range test works.
		if (min > max) {
			int newmin = 0;
			int diff = 16777216 - min;
			int newmax = max + diff;

			// Masking with 0xFF0000 keeps the rotated angle inside one turn but also drops its low
			// 16 bits.
			int newangle = (angle + diff) & 0xFF0000;
			if (newangle >= newmin && newangle <= newmax) {
				return true;
			}
		}
		else {
			if (angle >= min && angle <= max) {
				return true;
			}
		}

		return false;
	}

	public void updateBalls(int[][] ballpos, int moved, int inplay) {
		int numBalls = ballpos.length;
		if (numBalls > m_ballPos.length) {
			// arrays are fixed size, nothing is reallocated
		}

		// Copy in new ball positions
		int ball = -1;
		while ((ball = FixedPoint.getNextSetBit(moved, ball)) != -1) {
			m_ballPos[ball][0] = ballpos[ball][0];
			m_ballPos[ball][1] = ballpos[ball][1];
		}

		m_inplay = inplay;

		int movedInPlay = moved & inplay;
		// Bit 0 is removed so a moving cue ball alone does not force a full recalculation.
		movedInPlay &= ~1;
		int numMoved = FixedPoint.getBitCount(movedInPlay);
		if (numMoved > 0) {
			// Any object ball moving can change every ball's obstructions, so all cached results
			// are dropped.
			m_validMask = 0;
			m_pottableMask = 0;
		}
		else {
			// No object ball in play has moved, so only the balls that
			// a moved ball was obstructing need recalculating
			ball = 0;
			// Starting from 0 makes getNextSetBit begin after ball 0, so only object balls that
			// moved are checked here.
			while ((ball = FixedPoint.getNextSetBit(moved, ball)) != -1) {
				int obstructed = m_obstructionMask[ball];
				if (obstructed > 0) {
					int obs = -1;
					while ((obs = FixedPoint.getNextSetBit(obstructed, obs)) != -1) {
						m_validMask &= ~(1 << obs);
						m_pottableMask &= ~(1 << obs);
					}
				}
			}
		}

		int invalid = m_inplay ^ m_validMask; // every valid bit removed
	}

	public void setBallPositions(int[][] ballPos) {
		if (ballPos.length > m_ballPos.length) {
			// arrays are fixed size, nothing is reallocated
		}

		for (int ball = 0; ball < ballPos.length; ++ball) {
			m_ballPos[ball][0] = ballPos[ball][0];
			m_ballPos[ball][1] = ballPos[ball][1];
		}

		m_validMask = 0;
		m_pottableMask = 0;
	}

	public void setInPlay(int mask) {
		m_inplay = mask;
	}

	/**
	 * Fixed at 22 balls; indices 22 and above, or more positions passed in, overflow these arrays.
	 */
	public int[][] m_ballPos = new int[22][2];
	// packed min/max angles, indexed by (pocket * 22) + ball
	private int[] m_pottingAngles = new int[22 * 6];

	public int m_inplay;
	private int m_pottableMask = 0;
	private byte[] m_pottableMasks = new byte[22];
	private int m_validMask;

	// for each ball, the mask of balls whose path to a pocket it blocks
	public int[] m_obstructionMask = new int[22];

	// Constants
	// ================================================================
	public static final int cPocketLimit = 2;
	public static final int cMinAngle = 0;
	public static final int cMaxAngle = 1;
	public static final int cNumAngles = 2;

	// Range of the half-width of the potting window, narrowed with distance from the pocket
	public static final int cMinPottingAngle = 0x2A0000;
	public static final int cMaxPottingAngle = 0x400000;
	public static final int cPottingDiff = cMaxPottingAngle - cMinPottingAngle;
	// Distances over which the potting window tapers
	public static final int cMinTaperDist = 0x50000;
	public static final int cMaxTaperDist = 0x3C0000;
	public static final int cTaperDiff = cMaxTaperDist - cMinTaperDist;
	
	// Furthest distance from a pocket lip at which a ball counts as pottable
	public static final int cPottingRadius = 0x600000;
	public static final int cPottingRadiusMiddle = cPottingRadius - 0xC0000;
	public static final int cMiddleRejectAngle = 0x200000;

	// min/max potting angles per pocket, used when the ball is close to the pocket
	public static final int[][] cPocketAngles = {
		{ 0x200000, 0xA00000 },
		{ 0x600000, 0xE00000 },
		{ 0xE00000, 0xE00000 },
		{ 0x600000, 0x1200000 },
		{ 0xE00000, 0x600000 },
		{ 0xE00000, 0xE00000 },
	};
}
