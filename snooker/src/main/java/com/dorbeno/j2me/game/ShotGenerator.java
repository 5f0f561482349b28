/*
 * Generates and ranks candidate shots for a computer snooker player. generateShot reads the
 * playable, pottable and opponent ball masks, then fills m_listShots with break shots,
 * ball-in-hand pots, pots of four kinds (simple, double, plant, rail) or, failing those, safeties
 * that range from direct hits down to two-cushion last-ditch shots. Each candidate gets its power
 * by running GameLogic's ball prediction between initBallPredictions and clearBallPredictions,
 * either scanning up from a soft power or bisecting a range; addShot then rates risk and score and
 * drops non-safeties outside the risk window. The top scorers, ranked by orderShots, are cloned
 * into positional variants that try to leave the cue ball inside another ball's potting angles or,
 * for safeties, in the lowest-scoring cell of a 3 by 6 zone grid. Static scratch arrays and zone
 * state are shared across calls and instances, so calls must not overlap.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;

import java.util.Vector;

/**
 * An instance is bound to a table and game by setupVars before generateShot is used, and its
 * candidates stay in m_listShots until the next generateShot.
 */
public class ShotGenerator {

	/**
	 * Spin kinds stored in a shot's englishType; calculateEnglish turns each into a cue tip
	 * offset, and simple pots try all four, indices 0 to cEnglishTypes - 1.
	 */
	public static final short cEnglishNone = 0;
	public static final short cEnglishStun = 1;
	public static final short cEnglishDraw = 2;
	public static final short cEnglishFollow = 3;
	public static final short cEnglishTypes = 4;
	public static final short cEnglishStart = cEnglishNone;

	/**
	 * Side spin codes 0 to 2, with cSideEnglishTypes as their count.
	 */
	public static final short cSideEnglishCenter = 0;
	public static final short cSideEnglishLeft = 1;
	public static final short cSideEnglishRight = 2;
	public static final short cSideEnglishTypes = 3;

	/**
	 * Cushions farther than 24 table units (16.16) from an object ball are not tried for doubles.
	 */
	private static final int cMaxRailDist						= 24 << 16;

	/**
	 * Candidates for the current turn, cleared at the start of each generateShot; addShot is the
	 * only place that appends to it.
	 */
	private Vector m_listShots							= new Vector(3,3);
	private TableInfo m_table;
	private GameLogic m_game;
	private Shot[] m_shotOrderArray = null; // best shots ordered by score, used for positional play
	/**
	 * Scratch table for positional play: generatePositionalShots copies the real positions into it
	 * with the potted object ball removed, and willCrossAngles checks the final cue path against
	 * it.
	 */
	private TableInfo m_predictTable					= new TableInfo();

	public static int m_maxRisk							= 100;			//	how likely are we to miss pots etc.

	public static int m_lowestRisk						= 100;			//	used to evaluate tradeoff between risk and score
	/**
	 * Width of the band above m_lowestRisk in which non-safety shots are still accepted and shot
	 * types still tried; with m_lowestRisk 40 the cut-off is 50.
	 */
	private static final int cRiskWindow					= 10;

	/**
	 * 16.16 fixed point, so the default stands for 10.0; setPlayerVars shifts its argument to
	 * match.
	 */
	public static int m_riskToScoreRatio				= 10 << 16;
	/**
	 * Step, in power units of 0 to 28 (see getPower), by which the power searches move their
	 * bounds.
	 */
	public static int m_shotIncrement					= 2;
	/**
	 * How many secondary balls with at least one open pocket each ranked pot may be tried for
	 * position on.
	 */
	public static int m_maxPositional					= 1;
	public static int cMaxShotsForPositional			= 5;		// restrict to 5 best shots for position

	/**
	 * Bit masks with bit n for ball n: balls that may be struck, balls with an open pocket, and
	 * the opponent's balls, which positional safeties keep the cue ball away from.
	 */
	private int m_playableMask							= 0;
	private int m_pottableMask							= 0;
	private int m_avoidMask								= 0;
	/**
	 * Position ball of the last simple pot picked by getBestShot, passed to calculateScore; -1
	 * until one is picked.
	 */
	private int m_playedForBall							= -1;

	/**
	 * Set when only two-cushion safeties were found; getBestShot then picks at random instead of
	 * by score. Static, so shared by every instance.
	 */
	public static boolean m_bLastDitchEffort			= false;

	/**
	 * Static scratch buffers shared by all instances; createShot copies ghost into the new shot,
	 * so the buffer can be refilled straight after.
	 */
	private static int[] mirrorPos						= new int[2];
	private static int[] ghost							= new int[2];

	/**
	 * Must be called before generateShot, which reads both references.
	 */
	void setupVars(TableInfo table, GameLogic game) {
		m_table = table;
		m_game = game;
	}

	/**
	 * Selection sort of the top scores: each pass takes the highest-scoring unpicked shot, with
	 * bit i of changed marking list index i as picked, and ties keep the earlier index. With a cap
	 * of 5 and scores 5, 9, 7 the array becomes 9, 7, 5; with eight shots only the best five are
	 * kept.
	 */
	private void orderShots() {
		// shots are ordered highest to lowest score
		int max;
		int maxIndex;
		int changed = 0;
		// Size is capped at cMaxShotsForPositional; an empty list gives an empty array.
		int length = cMaxShotsForPositional < m_listShots.size() ? cMaxShotsForPositional : m_listShots.size();
		m_shotOrderArray = new Shot[length];

		for (int currentPos = 0; currentPos < m_shotOrderArray.length; currentPos++) {
			max = -Integer.MAX_VALUE;
			maxIndex = -1;

			for (int i = 0; i < m_listShots.size(); i++) {
				if ((changed & (1 << i)) == 0) {
					Shot shot = (Shot)m_listShots.elementAt(i);
					if (shot.score > max) {
						maxIndex = i;
						max = shot.score;
					}
				}
			}
			if (maxIndex >= 0 && maxIndex >= m_listShots.size()) {
			}

			if (currentPos >= 0 && currentPos >= m_listShots.size()) {
			}

			// Marking the index keeps this shot out of later passes.
			changed |= (1 << maxIndex);
			m_shotOrderArray[currentPos] = (Shot)m_listShots.elementAt(maxIndex);
		}
		// -- CHECK order --
		for (int i = 0; i < m_shotOrderArray.length; i++) {
			Shot shot = m_shotOrderArray[i];
		}
	}

	/**
	 * Rebuilds m_listShots for the turn. A break returns right after generateBreak. Ball in hand
	 * outside the D first adds pots from chosen cue placements, and tryCreatePot runs only when
	 * those found nothing. Pots are then ranked and given positional variants; a player needing
	 * snookers, or one with no pot at all, gets safeties instead. The inplay argument is not read.
	 */
	public void generateShot(int inplay) {
		m_listShots.removeAllElements();
		m_bLastDitchEffort = false;

		// Masks are refreshed on each call; the table's getPottableBalls is given the game's
		// pottable set.
		m_playableMask = m_game.getPlayableBalls();
		m_pottableMask = m_table.getPottableBalls(m_game.getPottableBalls());
		m_avoidMask = m_game.getPlayableBallOpponent();

		// Restart the risk window from the player's ceiling so the previous turn cannot narrow it.
		m_lowestRisk = m_maxRisk;

		if (m_game.isBreaking()) {
			generateBreak();
			return;
		}
		if (GameLogic.moveCueBall && !m_game.hasD()) {
			generateBallInHandShot();
		}

		boolean needsSnooker = m_game.needsSnookers();
		if (needsSnooker) {
			tryCreateSafety();
		} else {
			if (!hasShots()) {
				tryCreatePot();
			}
			if (hasShots()) {
				// Ranking must come first, since generatePositionalShots walks m_shotOrderArray.
				orderShots();

				// check to see if it's an all or nothing game
				if (!GameLogic.allOrNothingGame()) {
					generatePositionalShots();
				}
			} else {
				tryCreateSafety();
			}
		}
	}

	/**
	 * Maps shot types 1 to 4 to their generators; any other value adds nothing.
	 */
	private void generateShotByType(int type, int ball, int pocket) {

			switch (type) {
			case 1:
							generatePotSimple(ball, pocket);
							break;
			case 2:
							generatePotDouble(ball, pocket);
							break;
			case 3:
							generatePotPlant(ball, pocket);
							break;
			case 4:
							generatePotRail(ball, pocket);
							break;
			}
	}

	/**
	 * For each pottable ball and each pocket in its pocket mask, tries every pot type the risk
	 * window still allows.
	 */
	private void tryCreatePot() {
		int ball = -1;
		int pocket = -1;

		while ((ball = FixedPoint.getNextSetBit(m_pottableMask, ball)) != -1) {
			int pocketMask = m_table.getPocketMask(ball);
			pocket = -1;

			// The window is reset per ball, so a low-risk pot on one ball does not stop other
			// balls from being tried.
			m_lowestRisk = m_maxRisk;

			while ((pocket = FixedPoint.getNextSetBit(pocketMask, pocket)) != -1) {

				// shot types 1..4: simple, double, plant, rail
				for (int type = 1; type < 5; type++) {
					 // Plants (type 3) are tried even when the target ball may not be struck,
					 // since the cue ball first hits a different playable ball; the other types
					 // need the target itself to be playable.
					 if (type == 3 || (m_playableMask & (1 << ball)) != 0) {

						// Skip a type whose first diffRanges entry already lies outside the
						// window; with m_lowestRisk 30, only types whose entry is below 40 are
						// generated.
						if (Shot.diffRanges[type][0] < m_lowestRisk + cRiskWindow) {
							generateShotByType(type, ball, pocket);
						}
					}
				}
			}
		}
	}

	/**
	 * Simple pot: up to four candidates, one per english type, all aimed at the straight ghost
	 * position.
	 */
	private void generatePotSimple(int ball, int pocket) {
		if ((m_playableMask & (1 << ball)) == 0) {
			return;
		}

		// canPot also rejects a blocked cue path, so nothing is simulated for it.
		if (canPot(ball, pocket)) {

			for (int e = 0; e < cEnglishTypes; e++) {

				// ghost is a shared static buffer, refilled here before createShot copies it.
				m_table.getGhostPos(ghost, ball, pocket, 1);
				Shot newshot = createShot(ball, ball, pocket, -1, 1, e, 0, ghost);

				if (createRegularShot(newshot)) {
					addShot(newshot);
				}
			}
		}
	}

	/**
	 * Double: the object ball rebounds off a nearby cushion into the pocket. Only cushions within
	 * cMaxRailDist of the ball and opposite the pocket are tried, and only with no english.
	 */
	private void generatePotDouble(int ball, int pocket) {
		if ((m_playableMask & (1 << ball)) == 0)
		return;

		int cushionMask = Geometry.getCushionsWithin(m_table.m_ballPos[ball], cMaxRailDist);
		cushionMask &= Geometry.getCushionsOppositePocket(pocket);
		int cushion = -1;


		while ((cushion = FixedPoint.getNextSetBit(cushionMask,cushion)) != -1) {
			if (m_table.isValidForDouble(cushion, ball)) {
				// A result of -1 from checkBallPathIsFree is treated as a clear path throughout
				// this class.
				if (m_table.checkBallPathIsFree(m_table.m_ballPos[ball], Geometry.pocketLips[pocket], 0) == -1) {
					int oppPocket = Geometry.getOppositePocket(pocket, cushion);
					// The pocket paired with this cushion is mirrored across it; the object ball
					// is sent toward that image so the rebound carries it into the pocket.
					Geometry.mirrorPocketPos(mirrorPos, oppPocket, cushion);
					// Direction from the mirrored pocket back through the ball, normalised to unit
					// length.
					ghost[0] = m_table.m_ballPos[ball][0] - mirrorPos[0];
					ghost[1] = m_table.m_ballPos[ball][1] - mirrorPos[1];
					VecMath.norm2d(ghost, ghost);
					// Ghost = ball position plus one ball diameter along that direction, as a
					// 16.16 product; a cue ball arriving there drives the object ball toward the
					// mirror image.
					ghost[0] = m_table.m_ballPos[ball][0] + (((ghost[0] ^ Geometry.cBallDiameter) & 0x8000000) != 0
							? -(int) ((long) -ghost[0] * Geometry.cBallDiameter >> 16)
							: (int) ((long) ghost[0] * Geometry.cBallDiameter >> 16));
					ghost[1] = m_table.m_ballPos[ball][1] + (((ghost[1] ^ Geometry.cBallDiameter) & 0x8000000) != 0
							? -(int) ((long) -ghost[1] * Geometry.cBallDiameter >> 16)
							: (int) ((long) ghost[1] * Geometry.cBallDiameter >> 16));

					// The cue ball's own path to the ghost must also be clear.
					if (m_table.checkBallPathIsFree(m_table.m_ballPos[0], ghost, ball) == -1) {
						Shot newshot = createShot(ball, ball, pocket, cushion, 2, 0, 0, ghost);

						if (createRegularShot(newshot)) {
							addShot(newshot);
						}
					}
				}
			}
		}
	}

	/**
	 * Plant: the cue ball strikes another playable ball, which then pots ball. For each candidate
	 * playball, its path to ball's ghost and the cue ball's path to its own contact point must
	 * both be clear.
	 */
	private void generatePotPlant(int ball, int pocket) {
		int playball = -1;
		m_table.getGhostPos(ghost, ball, pocket, 1);

		while ((playball = FixedPoint.getNextSetBit(m_playableMask, playball)) != -1) {
			if (playball == ball) continue;
			// Refilled on each pass because getGhostForPlant below overwrites the shared ghost
			// buffer.
			m_table.getGhostPos(ghost, ball, pocket, 1);

			if (!m_game.canPlantBalls(playball, ball)) {
				continue;
			}
			if (m_table.checkBallPathIsFree(m_table.m_ballPos[playball], ghost, ball) != -1) {
				continue;
			}

			// ghost now holds the aim point on playball instead of the pot ghost on ball.
			m_table.getGhostForPlant(ghost, ball, playball);

			if (m_table.checkBallPathIsFree(m_table.m_ballPos[0], ghost, playball) == -1) {
				// objectBall is the ball to pot and firstHit the plant ball; willPotObject checks
				// both contacts in that order.
				Shot newshot = createShot(ball, playball, pocket, -1, 3, 0, 0, ghost);

				if (createRegularShot(newshot)) {
					addShot(newshot);
				}
			}
		}
	}

	/**
	 * Rail pot: the cue ball comes off one of the pocket's own cushions to reach the ghost, so the
	 * aim point is the ghost mirrored across that cushion.
	 */
	private void generatePotRail(int ball, int pocket) {
		if ((m_playableMask & (1 << ball)) == 0) return;

		int rails = Geometry.getPocketCushions(pocket);
		m_table.getGhostPos(ghost, ball, pocket, 1);
		int rail = -1;

		while ((rail = FixedPoint.getNextSetBit(rails,rail)) != -1) {
			// Copied from ghost on each pass because mirrorBallPosition mirrors in place.
			mirrorPos[0] = ghost[0];
			mirrorPos[1] = ghost[1];
			Geometry.mirrorBallPosition(mirrorPos, rail);

			Shot newshot = createShot(ball, ball, pocket, rail, 4, 0, 0, mirrorPos);
			if (createRegularShot(newshot)) {
				addShot(newshot);
			}
		}
	}

	/**
	 * Builds a Shot with no position ball (-1). Shot types used in this class: 0 break, 1 simple
	 * and ball-in-hand pot, 2 double, 3 plant, 4 rail pot, 5 direct safety, 6 one-cushion safety,
	 * 7 two-cushion safety.
	 */
	private Shot createShot(int objectBall, int firstBall, int pocket, int rail, int shottype, int english, int side, int[] ghost) {

		Shot newshot = new Shot();

		newshot.objectBall = (short)objectBall;
		newshot.firstHit = (short)firstBall;
		newshot.positionBall = -1;
		newshot.pocket = (short)pocket;
		newshot.rail = (short)rail;
		newshot.type = (short)shottype;
		newshot.englishType = (short)english;
		newshot.side = (short)side;

		newshot.ghostPos[0] = ghost[0];
		newshot.ghostPos[1] = ghost[1];

		return newshot;
	}

	/**
	 * Fallback chain for safeties: after the ball-in-hand placements, each later stage runs only
	 * while the list is still empty, ending with two-cushion shots that set m_bLastDitchEffort.
	 */
	private void tryCreateSafety() {
		if (GameLogic.moveCueBall && !m_game.hasD()) {
			generateBallInHandJustHit();
		}

		if (!hasShots()) {
			generateSafeties();
			// With a free ball, direct safeties are generated a second time when the first pass
			// found none.
			if (GameLogic.freeBall && !hasShots()) {
				generateSafeties();
			}
		}
		if (!hasShots()) {
			generateSafetyRailShots();
		}
		if (!hasShots()) {
			m_bLastDitchEffort = true;
			generateSafetyRailShotsOff2();			// last ditch effort
		}
		if (!hasShots()) {
		}
		// Positional variants are skipped in last-ditch mode, where the pick is random anyway.
		if (!m_bLastDitchEffort && hasShots()) {
			generatePositionalSafeties();
		}
	}

	/**
	 * Clones each ranked safety and searches for a power that leaves the cue ball in the zone
	 * scoring lowest against the opponent's balls. Originals stay in the list and each successful
	 * clone is added beside them.
	 */
	private void generatePositionalSafeties() {
		orderShots();

		int zone = calcBestZone(m_avoidMask);
		// calcBestZone leaves the bounds of the last zone it scanned, so the chosen zone's bounds
		// are set again here.
		calcZoneBounds(zone);

		for (int shotIndex = 0; shotIndex < m_shotOrderArray.length; shotIndex++) {
            Shot shot = m_shotOrderArray[shotIndex];
            Shot newshot = (Shot)shot.clone();

			if (createPositionalSafetyShot(newshot, zone)) {
				newshot.positionBall = 0;							// dummy flag
				addShot(newshot);
			}
        }
	}

	/**
	 * Cue placements on the baulk line: centre, 12 units further back, and both sides at
	 * cHalfTableWidthWCAB and at half of it.
	 */
	public static final int[][] breakPos = { {0, -Geometry.cBaulkLine}, {0, -(Geometry.cBaulkLine+(12 << 16))}, {Geometry.cHalfTableWidthWCAB, -Geometry.cBaulkLine},
		{-Geometry.cHalfTableWidthWCAB, -Geometry.cBaulkLine}, {Geometry.cHalfTableWidthWCAB >> 1, -Geometry.cBaulkLine}, {-(Geometry.cHalfTableWidthWCAB >> 1), -Geometry.cBaulkLine} };

	/**
	 * With a D, placements two and three ball diameters either side of centre on the baulk line.
	 */
	public static final int[][] breakPosWithD = { {2 * Geometry.cBallDiameter, -Geometry.cBaulkLine}, { -2 * Geometry.cBallDiameter, -Geometry.cBaulkLine},
		{3 * Geometry.cBallDiameter, -Geometry.cBaulkLine}, {-3 * Geometry.cBallDiameter, -Geometry.cBaulkLine} };

	/**
	 * Ball-in-hand pots place the cue ball cNumBallsAway diameters from the object ball.
	 */
	private static final int cNumBallsAway = 3;
	private static final int cNumBallsAwayAngle = 2;
	private static final int cDegreeToRotate = 10 << 16;

	// break shot: either safeties from a random break position, or a full power shot at the closest ball
	private void generateBreak() {
		// Careful break: the cue ball is moved to a random placement in both position arrays, then
		// direct safeties, falling back to one-cushion safeties, are generated from there.
		if (m_game.shouldBreakCarefully()) {
			int[][] list = m_game.hasD() ? breakPosWithD : breakPos;
			int choose = m_game.randRange(0, list.length-1);

			int[] pos = list[choose];
			// Both copies move because the simulation starts from m_game.ballPos while path checks
			// read m_table.m_ballPos.
			m_game.ballPos[0][0] = pos[0];
			m_game.ballPos[0][1] = pos[1];
			m_table.m_ballPos[0][0] = pos[0];
			m_table.m_ballPos[0][1] = pos[1];
			m_game.ballPos[0][2] = Geometry.cBallRadius;

			generateSafeties();
			if (!hasShots()) {
				generateSafetyRailShots();
			}
			generatePositionalSafeties();

			if (!hasShots()) {
			}
		} else {
			// Power break: full power at the playable ball nearest the cue ball's current
			// position; the random placement is only stored in newCuePos. Needs at least one
			// playable ball, since closest is then used as an index.
			int[][] list = m_game.hasD() ? breakPosWithD : breakPos;
			int choose = m_game.randRange(0, list.length-1);

			int[] pos = list[choose];

			int closest = -1;
			int bestdist = Integer.MAX_VALUE;
			int ball = -1;

			// Distance via 16.16 squares and sqrt_bits; strict less-than keeps the first ball on
			// ties.
			while ((ball = FixedPoint.getNextSetBit(m_playableMask, ball)) != -1) {
				// find closest ball to cue ball
				int dist = FixedPoint.sqrt_bits((int) ((long) (m_table.m_ballPos[ball][0] - m_table.m_ballPos[0][0])
						* (m_table.m_ballPos[ball][0] - m_table.m_ballPos[0][0]) >> 16)
						+ (int) ((long) (m_table.m_ballPos[ball][1] - m_table.m_ballPos[0][1])
						* (m_table.m_ballPos[ball][1] - m_table.m_ballPos[0][1]) >> 16));
				if (dist < bestdist) {
					closest = ball;
					bestdist = dist;
				}
			}

			// The aim point is the ball's centre, with no pocket and no rail.
			Shot newshot = createShot(closest, closest, -1, -1, 0, 0, 0, m_table.m_ballPos[closest]);

			// Tip offset is -1, 0 or +1 whole unit in 16.16, drawn at random.
			newshot.cueTipPos = (GameLogic.randRange(-1, 1) < 0 ? -((-GameLogic.randRange(-1, 1)) << 16) : (GameLogic.randRange(-1, 1)) << 16);
			// 1 << 16 is full power.
			newshot.shotPower = 1 << 16;
			newshot.newCuePos[0] = pos[0];
			newshot.newCuePos[1] = pos[1];
			// Flag 2 accompanies each shot in this class that sets newCuePos.
			newshot.setFlag(2);

			addShot(newshot);
		}

	}

	/**
	 * Static scratch buffers for ball-in-hand placement and the saved cue position.
	 */
	private static int[] rotatedPos						= new int[2];
	private static int[] backupCuePos					= new int[3];
	private static int[] outPos							= new int[2];

	/**
	 * Ball in hand outside the D: chooses one playable ball and pocket, then tries three cue
	 * placements behind the ball and keeps those that pot. The cue ball is moved to each trial
	 * spot for the simulation and restored from backupCuePos at the end.
	 */
	private void generateBallInHandShot() {

		int ball = -1;
		int pocket = -1;
		int bestBall = -1;
		int bestPocket = -1;
		// Balls with more open pockets than the best so far are skipped; 6 lets any ball in at
		// first.
		int leastPockets = 6;
		int bestDistSQ = Integer.MAX_VALUE;
		int numPockets = 0;
		int distSQ = 0;
		int[] bestPos = new int[2];

		backupCuePos[0] = m_game.ballPos[0][0];
		backupCuePos[1] = m_game.ballPos[0][1];
		backupCuePos[2] = m_game.ballPos[0][2];

		while ((ball = FixedPoint.getNextSetBit(m_playableMask, ball)) != -1) {

			int pocketMask = m_table.getPocketMask(ball);
			numPockets = FixedPoint.getBitCount(pocketMask);

			if (numPockets > leastPockets) continue;

			pocket = -1;

			while ((pocket = FixedPoint.getNextSetBit(pocketMask, pocket)) != -1) {

				// Squared ball-to-pocket distance in 16.16.
				distSQ = (int) ((long) (Geometry.posPocket[pocket][0] - m_table.m_ballPos[ball][0])
						* (Geometry.posPocket[pocket][0] - m_table.m_ballPos[ball][0]) >> 16)
						+ (int) ((long) (Geometry.posPocket[pocket][1] - m_table.m_ballPos[ball][1])
						* (Geometry.posPocket[pocket][1] - m_table.m_ballPos[ball][1]) >> 16);
				// Accept when nearer, or when the ball has fewer open pockets. If the best is a
				// ball with 2 pockets at squared distance 9, a ball with 1 pocket at 25 still
				// wins, and its later pockets must then beat 25.
				if (distSQ < bestDistSQ || numPockets < leastPockets) {
					m_table.getGhostPos(ghost, ball, pocket, 3);

					// The ghost must lie inside the cushions and ballTouchesBall must return -1,
					// meaning no overlap is found.
					if (!Geometry.pointOnTableWithoutCushions(ghost)) {
						continue;
					}

					int obstruction = GameLogic.ballTouchesBall(m_table.m_ballPos, ghost, m_table.m_inplay, (1 << ball));
					if (obstruction != -1) {
						continue;
					}

					leastPockets = numPockets;
					bestBall = ball;
					bestPocket = pocket;
					bestDistSQ = distSQ;
					bestPos[0] = ghost[0];
					bestPos[1] = ghost[1];
				}
			}
		}

		if (bestBall != -1) {
			Shot newshot = null;

			for (int dir = 0; dir < 3; dir++) {

				newshot = new Shot();

				newshot.type = 1;
				newshot.cueTipPos = 0;

				m_table.getGhostPos(newshot.ghostPos, bestBall, bestPocket, 1);

				// Unit vector from the pocket lips out through the ball, the line a straight pot
				// is played along.
				outPos[0] = m_table.m_ballPos[bestBall][0] - Geometry.pocketLips[bestPocket][0];
				outPos[1] = m_table.m_ballPos[bestBall][1] - Geometry.pocketLips[bestPocket][1];
				VecMath.norm2d(outPos, outPos);

				// rotate the direction away from the pocket by +10, 0 or -10 angle units
				if (dir == 0)  {
					// Rotation in the form x·c − y·s, x·s + y·c, with sinLut(74) and sinLut(10)
					// for c and s; dir 2 uses sinLut(310) and sinLut(246) the same way.
					rotatedPos[0] = (((outPos[0] ^ FixedPoint.sinLut(74 << 16)) & 0x8000000) != 0
							? -(int) ((long) -outPos[0] * FixedPoint.sinLut(74 << 16) >> 16)
							: (int) ((long) outPos[0] * FixedPoint.sinLut(74 << 16) >> 16))
							- (((outPos[1] ^ FixedPoint.sinLut(10 << 16)) & 0x8000000) != 0
							? -(int) ((long) -outPos[1] * FixedPoint.sinLut(10 << 16) >> 16)
							: (int) ((long) outPos[1] * FixedPoint.sinLut(10 << 16) >> 16));
					rotatedPos[1] = (((outPos[0] ^ FixedPoint.sinLut(10 << 16)) & 0x8000000) != 0
							? -(int) ((long) -outPos[0] * FixedPoint.sinLut(10 << 16) >> 16)
							: (int) ((long) outPos[0] * FixedPoint.sinLut(10 << 16) >> 16))
							+ (((outPos[1] ^ FixedPoint.sinLut(74 << 16)) & 0x8000000) != 0
							? -(int) ((long) -outPos[1] * FixedPoint.sinLut(74 << 16) >> 16)
							: (int) ((long) outPos[1] * FixedPoint.sinLut(74 << 16) >> 16));
				} else if (dir == 1) {
					rotatedPos[0] = outPos[0];
					rotatedPos[1] = outPos[1];
				} else if (dir == 2)  {
					rotatedPos[0] = (((outPos[0] ^ FixedPoint.sinLut(310 << 16)) & 0x8000000) != 0
							? -(int) ((long) -outPos[0] * FixedPoint.sinLut(310 << 16) >> 16)
							: (int) ((long) outPos[0] * FixedPoint.sinLut(310 << 16) >> 16))
							- (((outPos[1] ^ FixedPoint.sinLut(246 << 16)) & 0x8000000) != 0
							? -(int) ((long) -outPos[1] * FixedPoint.sinLut(246 << 16) >> 16)
							: (int) ((long) outPos[1] * FixedPoint.sinLut(246 << 16) >> 16));
					rotatedPos[1] = (((outPos[0] ^ FixedPoint.sinLut(246 << 16)) & 0x8000000) != 0
							? -(int) ((long) -outPos[0] * FixedPoint.sinLut(246 << 16) >> 16)
							: (int) ((long) outPos[0] * FixedPoint.sinLut(246 << 16) >> 16))
							+ (((outPos[1] ^ FixedPoint.sinLut(310 << 16)) & 0x8000000) != 0
							? -(int) ((long) -outPos[1] * FixedPoint.sinLut(310 << 16) >> 16)
							: (int) ((long) outPos[1] * FixedPoint.sinLut(310 << 16) >> 16));
				}
				// Cue placed cNumBallsAway (3) diameters from the ball along the rotated
				// direction.
				newshot.newCuePos[0] = m_table.m_ballPos[bestBall][0] + (((rotatedPos[0] ^ Geometry.cBallDiameter*cNumBallsAway) & 0x8000000) != 0
						? -(int) ((long) -rotatedPos[0] * (Geometry.cBallDiameter*cNumBallsAway) >> 16)
						: (int) ((long) rotatedPos[0] * (Geometry.cBallDiameter*cNumBallsAway) >> 16));
				newshot.newCuePos[1] = m_table.m_ballPos[bestBall][1] + (((rotatedPos[1] ^ Geometry.cBallDiameter*cNumBallsAway) & 0x8000000) != 0
						? -(int) ((long) -rotatedPos[1] * (Geometry.cBallDiameter*cNumBallsAway) >> 16)
						: (int) ((long) rotatedPos[1] * (Geometry.cBallDiameter*cNumBallsAway) >> 16));
				newshot.setFlag(2);

				newshot.firstHit = (short)bestBall;
				newshot.objectBall = (short)bestBall;
				newshot.pocket = (short)bestPocket;
				newshot.positionBall = -1;
				newshot.englishType = cEnglishNone;

				// Both position copies move so the simulation and the path checks see the trial
				// placement.
				m_table.m_ballPos[0][0] = m_game.ballPos[0][0] = newshot.newCuePos[0];
				m_table.m_ballPos[0][1] = m_game.ballPos[0][1] = newshot.newCuePos[1];
				m_game.ballPos[0][2] = Geometry.cBallRadius;

				if (createRegularShot(newshot)) {
					addShot(newshot);
				}
			}
		}

		// Restore the cue ball saved on entry, including index 2.
		m_table.m_ballPos[0][0] = m_game.ballPos[0][0] = backupCuePos[0];
		m_table.m_ballPos[0][1] = m_game.ballPos[0][1] = backupCuePos[1];
		m_game.ballPos[0][2] = backupCuePos[2];
	}

	/**
	 * Cue ball placements around a target ball for a ball-in-hand safety, about 3 diameters out.
	 * The last entry is the (-x, +y) diagonal, which no other entry covers.
	 */
	private static final int[][] offsets = { {0, 3*Geometry.cBallDiameter}, {2*Geometry.cBallDiameter, 2*Geometry.cBallDiameter}, {3*Geometry.cBallDiameter, 0},
		{3*Geometry.cBallDiameter, -2*Geometry.cBallDiameter}, {0, -3*Geometry.cBallDiameter}, {-2*Geometry.cBallDiameter, -2*Geometry.cBallDiameter},
		{-3*Geometry.cBallDiameter, 0}, {-2*Geometry.cBallDiameter, 2*Geometry.cBallDiameter} };

	/**
	 * Ball in hand for safeties: around each playable ball, tries the eight offsets as cue
	 * placements and adds the safety createSafety finds from each valid spot. Once the list holds
	 * max (5) shots the current ball's offsets stop, so each later ball adds at most one more.
	 */
	private void generateBallInHandJustHit() {

		int[] testPos = new int[2];
		int ball = -1;
		int max = 5;

		// Local backup, separate from the static backupCuePos.
		int[] backupCuePos = new int[3];
		int obstruction;

		backupCuePos[0] = m_game.ballPos[0][0];
		backupCuePos[1] = m_game.ballPos[0][1];
		backupCuePos[2] = m_game.ballPos[0][2];

		while ((ball = FixedPoint.getNextSetBit(m_playableMask, ball)) != -1) {

			for (int i = 0; i < offsets.length; i++) {
				testPos[0] = m_table.m_ballPos[ball][0] + offsets[i][0];
				testPos[1] = m_table.m_ballPos[ball][1] + offsets[i][1];

				if (!Geometry.pointOnTableWithoutCushions(testPos)) {
					continue;
				}

				obstruction = GameLogic.ballTouchesBall(m_table.m_ballPos, testPos, m_table.m_inplay, (1 << ball));
				if (obstruction != -1) {
					continue;
				}

				// Both position copies move to the trial spot before createSafety simulates from
				// it.
				m_game.ballPos[0][0] = testPos[0];
				m_game.ballPos[0][1] = testPos[1];
				m_game.ballPos[0][2] = Geometry.cBallRadius;

				m_table.m_ballPos[0][0] = testPos[0];
				m_table.m_ballPos[0][1] = testPos[1];

				Shot newshot = createSafety(ball);
				if (newshot != null) {
					newshot.newCuePos[0] = testPos[0];
					newshot.newCuePos[1] = testPos[1];
					newshot.setFlag(2);

					addShot(newshot);
				}

				if (m_listShots.size() >= max) {
					break;
				}
			}

		}
		m_game.ballPos[0][0] = backupCuePos[0];
		m_game.ballPos[0][1] = backupCuePos[1];
		m_game.ballPos[0][2] = backupCuePos[2];

		m_table.m_ballPos[0][0] = backupCuePos[0];
		m_table.m_ballPos[0][1] = backupCuePos[1];

	}

	/**
	 * Walks a mask with getPrevSetBit, unlike the getNextSetBit walks elsewhere.
	 */
	int getNextBall(int mask, int current) {
		return FixedPoint.getPrevSetBit(mask, current);
	}

	/**
	 * For each ranked pot, tries each secondary ball the game allows once the object ball is gone,
	 * each open pocket for it, and each english from the shot's own upward; clones that
	 * createPositionalShot can steer into that ball's potting angles are added. Returns whether
	 * any clone was added.
	 */
	boolean generatePositionalShots() {
		boolean bSuccess = false;

		Shot shot;
		int shotIndex, pocket2, ball2, ball, pocketMask, secondary, english;
		int inplay;
		int limit = 0;
		int maxShots = 3;

		for (shotIndex = 0; shotIndex < m_shotOrderArray.length; shotIndex++) {
			shot = m_shotOrderArray[shotIndex];
			ball2 = -1;
			inplay = m_table.m_inplay;
			ball = shot.objectBall;
			// The prediction table holds the real positions without the object ball, which this
			// shot is expected to pot.
			m_predictTable.setBallPositions(m_table.m_ballPos);
			inplay &= ~(1 << ball);
			m_predictTable.setInPlay(inplay);
			secondary = m_game.getPositionalBalls(inplay, ball) & inplay;
			limit = m_maxPositional;
			maxShots = 3;

			// limit and maxShots are tested only here, before each new secondary ball, so one
			// ball's pocket and english loops can add more than maxShots clones.
			while ((ball2 = getNextBall(secondary, ball2)) != -1) {
				if (limit <= 0 || maxShots <= 0) {
					break;
				}

				pocketMask = m_predictTable.getPocketMask(ball2);
				if (pocketMask != 0) {
					// Only balls with at least one open pocket count toward m_maxPositional.
					limit--;
				}

				pocket2 = -1;

				while ((pocket2 = FixedPoint.getNextSetBit(pocketMask, pocket2)) != -1) {

					// Starts at the base shot's english, so only that type and later ones are
					// searched for position.
					for (english = shot.englishType; english < cEnglishTypes; english++) {
						Shot newshot = (Shot)shot.clone();

						newshot.positionBall = (short)ball2;
						newshot.positionPocket = (short)pocket2;
						newshot.englishType = (short)english;

						if (createPositionalShot(newshot)) {
							if (addShot(newshot)) {
								maxShots--;
								bSuccess = true;
							}
						}
					}
				}
			}
		}

		return bSuccess;
	}

	public boolean hasShots() {
		return (!m_listShots.isEmpty());
	}

	public Vector getShots() {
		return m_listShots;
	}

	public void discardShot(Shot shot) {
	}

	/**
	 * Rejects non-safeties riskier than the window above the lowest risk, except in all-or-nothing
	 * games. An accepted shot lowers m_lowestRisk to its own risk when that is lower, so the
	 * window only narrows.
	 */
	public boolean addShot(Shot shot) {
		// Risk is needed for the filter, so it comes first; difficulty and score are computed only
		// for accepted shots.
		shot.calculateRisk(m_table);

		if (!GameLogic.allOrNothingGame()) {
			if (shot.risk > (m_lowestRisk + cRiskWindow) && !shot.isSafety()) {
				return false;
			}
		}

		if (shot.risk < m_lowestRisk) {
			m_lowestRisk = shot.risk;
		}
		shot.calculateDifficulty(m_table);
		// Score uses m_playedForBall, the position ball of the last simple pot getBestShot
		// returned.
		shot.calculateScore(m_table, m_riskToScoreRatio, m_playedForBall);

		m_listShots.addElement(shot);

		return true;
	}

	/**
	 * Uniform pick over the list; null when it is empty.
	 */
	public Shot getRandomShot() {
		if (m_listShots.isEmpty()) {
			return null;
		}

		int rand = 0;

		rand = m_game.randRange(0, m_listShots.size()-1);

		Shot shot = (Shot)m_listShots.elementAt(rand);

		return shot;
	}

	/**
	 * Highest score wins, ties going to the earlier shot; shots scoring below 0 cannot be picked,
	 * so null comes back when none scores 0 or more. In last-ditch mode the pick is random.
	 */
	public Shot getBestShot() {
		if (m_bLastDitchEffort) {
			return getRandomShot();
		}

		Shot best = null;
		Shot shot;
		int i = 0;
		int bestScore = -1;

		for (i = 0; i < m_listShots.size(); i++) {
			shot = (Shot)m_listShots.elementAt(i);

			if (shot.score > bestScore) {
				bestScore = shot.score;
				best = shot;
			}
		}
		// Remembers the chosen simple pot's position ball for later scoring; -1 when it had none.
		if (best != null && best.type == 1) {
			m_playedForBall = best.positionBall;
		}

		return best;
	}

	/**
	 * A pot is possible when the cue ball lies within the table's limits for this ball and pocket
	 * and its path to the ghost is clear. Leaves that ghost in the shared buffer.
	 */
	private boolean canPot(int primaryBall, int pocket) {
		if (!m_table.liesWithinLimits(m_table.m_ballPos[0], primaryBall, pocket)) {
			return false;
		}

		m_table.getGhostPos(ghost, primaryBall, pocket, 1);

		if (m_table.checkBallPathIsFree(m_table.m_ballPos[0], ghost, primaryBall) != -1) {
			return false;
		}

		return true;
	}

	/**
	 * Returns a cue tip offset in 16.16: 0 for none, -0.75 for draw, +0.75 for follow. Stun asks
	 * Physics for the spin matching the real speed and cue-to-ghost distance, then divides by
	 * speed; results below -1.0 become -0.75. speed must be nonzero for stun.
	 */
	private int calculateEnglish(int[] ghostPos, int speed, int english) {
		int spin = 0;
		switch (english) {
		case cEnglishStun:
							int dist = FixedPoint.sqrt_bits((int) ((long) (ghostPos[0]-m_table.m_ballPos[0][0]) * (ghostPos[0]-m_table.m_ballPos[0][0]) >> 16) +
												(int) ((long) (ghostPos[1]-m_table.m_ballPos[0][1]) * (ghostPos[1]-m_table.m_ballPos[0][1]) >> 16));
							// Scales the power fraction to a real speed as a 16.16 product.
							int realspeed = ((speed ^ Physics.cMaxBallSpeed) & 0x8000000) != 0
									? -(int) ((long) -speed * Physics.cMaxBallSpeed >> 16)
									: (int) ((long) speed * Physics.cMaxBallSpeed >> 16);
							spin = Physics.getSpinForStunShot(realspeed, dist);
							spin = (int) (((long) spin << 16) / speed);
							if (spin < -65536) {
									spin = -49152;
								}
							break;
		case cEnglishDraw:
							spin = -49152;
							break;
		case cEnglishFollow:
							spin = 49152;
							break;
		case cEnglishNone:
							break;
		}
		return spin;
	}

	/**
	 * True when the observer has lower y and lower x than the point, or y not lower and higher x.
	 */
	private boolean tryHitLeft(int[] point, int[] observer) {
		if (observer[1] < point[1]) {
			return observer[0] < point[0];
		}
		return observer[0] > point[0];
	}

	private static int[] pt								= new int[2];

	/**
	 * Finds the two thin-contact aim points either side of ball as seen from 'from': the unit
	 * direction is scaled to a diameter less 0.25 (16384) and turned a right angle each way. The
	 * slot chosen by tryHitLeft gets the (-y, x) turn with side -1.0; the other slot gets (y, -x)
	 * with +1.0.
	 */
	private void getBestEdgeAndSide(int[] from, int ball, int[] spin, int[][] out_edge) {
		int firstIndex = 0;

		vec[0] = m_table.m_ballPos[ball][0] - from[0];
		vec[1] = m_table.m_ballPos[ball][1] - from[1];

		VecMath.norm2d(vec, vec);

		vec[0] = ((vec[0] ^ Geometry.cBallDiameter - 16384) & 0x8000000) != 0
				? -(int) ((long) -vec[0] * (Geometry.cBallDiameter - 16384) >> 16)
				: (int) ((long) vec[0] * (Geometry.cBallDiameter - 16384) >> 16);
		vec[1] = ((vec[1] ^ Geometry.cBallDiameter - 16384) & 0x8000000) != 0
				? -(int) ((long) -vec[1] * (Geometry.cBallDiameter - 16384) >> 16)
				: (int) ((long) vec[1] * (Geometry.cBallDiameter - 16384) >> 16);

		firstIndex = (tryHitLeft(m_table.m_ballPos[ball], from)) ? 0 : 1;

		pt[0] = -vec[1];
		pt[1] = vec[0];

		pt[0] += m_table.m_ballPos[ball][0];
		pt[1] += m_table.m_ballPos[ball][1];

		out_edge[firstIndex][0] = pt[0];
		out_edge[firstIndex][1] = pt[1];

		spin[firstIndex] = -65536;
		firstIndex = 1 - firstIndex;

		pt[0] = vec[1];
		pt[1] = -vec[0];

		pt[0] += m_table.m_ballPos[ball][0];
		pt[1] += m_table.m_ballPos[ball][1];

		out_edge[firstIndex][0] = pt[0];
		out_edge[firstIndex][1] = pt[1];

		spin[firstIndex] = 65536;
	}

	/**
	 * Static buffers filled by getBestEdgeAndSide: two aim points and their matching side spins.
	 */
	private static int[][] edge							= new int[2][2];
	private static int[] spin							= new int[2];

	/**
	 * Tries the two edges in slot order and returns the first whose path is clear and for which
	 * createSafetyShot finds a power; null when neither works. The shot is type 5 with that edge's
	 * side spin.
	 */
	private Shot createSafety(int ball) {
		Shot newshot;

		getBestEdgeAndSide(m_table.m_ballPos[0], ball, spin, edge);

		for (int i = 0; i < 2; i++) {
			if (m_table.checkBallPathIsFree(m_table.m_ballPos[0], edge[i], ball) == -1) {

				newshot = new Shot();

				newshot.ghostPos[0] = edge[i][0];
				newshot.ghostPos[1] = edge[i][1];
				newshot.side = spin[i];
				newshot.objectBall = (short)ball;
				newshot.pocket = -1;
				newshot.positionBall = -1;
				newshot.type = 5;
				newshot.englishType = cEnglishNone;

				if (createSafetyShot(newshot)) {
					return newshot;
				}
			}
		}

		return null;
	}

	/**
	 * Adds at most one direct safety per playable ball.
	 */
	private void generateSafeties() {

		int ball = -1;

		while ((ball = FixedPoint.getNextSetBit(m_playableMask, ball)) != -1) {
			Shot newshot = createSafety(ball);
			if (newshot != null) {
				addShot(newshot);
			}
		}
	}


	/**
	 * One-cushion safeties: each edge of each playable ball is mirrored across each of the four
	 * rails and aimed at, giving up to eight candidates per ball, type 6 with no side.
	 */
	private void generateSafetyRailShots() {

		Shot newshot = null;
		int ball = -1;
		int rail = 0;

		while ((ball = FixedPoint.getNextSetBit(m_playableMask, ball)) != -1) {
			getBestEdgeAndSide(m_table.m_ballPos[0], ball, spin, edge);
			for (int i = 0; i < 2; i++) {
				for (rail = 0; rail < 4; rail++) {

					mirrorPos[0] = edge[i][0];
					mirrorPos[1] = edge[i][1];

					Geometry.mirrorBallPosition(mirrorPos, rail);

					newshot = new Shot();

					newshot.ghostPos[0] = mirrorPos[0];
					newshot.ghostPos[1] = mirrorPos[1];
					newshot.objectBall = (short)ball;
					newshot.firstHit = (short)ball;
					newshot.rail = (short)rail;
					newshot.pocket = -1;
					newshot.positionBall = -1;
					newshot.type = 6;
					newshot.side = 0;

					if (createSafetyShot(newshot)) {
						addShot(newshot);
					}
				}
			}
		}
	}

	/**
	 * Two-cushion safeties: the ball's position is mirrored across one rail from {0, 2} and one
	 * from {1, 3}, in either order, and the cue ball is aimed at that double image at fixed power
	 * 0.75 (49152). Only a path check and a scratch test are applied, with no power search.
	 */
	private void generateSafetyRailShotsOff2() {

		Shot newshot = null;
		int ball = -1;
		int rail, rail2;
		int p, dist;

		while ((ball = FixedPoint.getNextSetBit(m_playableMask, ball)) != -1) {
			for (rail = 0; rail < 4; rail++) {
				for (rail2 = 0; rail2 < 4; rail2++) {

					// Keeps the eight ordered pairs that mix the two rail groups; pairs within one
					// group are skipped.
					if (!((rail == 0 || rail == 2) && (rail2 == 1 || rail2 == 3)) &&
							!((rail == 1 || rail == 3) && (rail2 == 0 || rail2 == 2))) {
						continue;
					}

					mirrorPos[0] = m_table.m_ballPos[ball][0];
					mirrorPos[1] = m_table.m_ballPos[ball][1];

					Geometry.mirrorBallPosition(mirrorPos, rail);
					Geometry.mirrorBallPosition(mirrorPos, rail2);

					// Images whose squared 16.16 distance to the nearest pocket's lips is 25 or
					// less are skipped.
					p = Geometry.getClosestPocket(mirrorPos);
					dist = (int) ((long) (mirrorPos[0] - Geometry.pocketLips[p][0]) * (mirrorPos[0] - Geometry.pocketLips[p][0]) >> 16)
							+ (int) ((long) (mirrorPos[1] - Geometry.pocketLips[p][1]) * (mirrorPos[1] - Geometry.pocketLips[p][1]) >> 16);

					if (dist > 25 && m_table.checkBallPathIsFree(m_table.m_ballPos[0], mirrorPos, 0) == -1) {

						newshot = new Shot();

						newshot.ghostPos[0] = mirrorPos[0];
						newshot.ghostPos[1] = mirrorPos[1];

						newshot.objectBall = (short)ball;
						newshot.firstHit = (short)ball;
						newshot.pocket = -1;
						newshot.positionBall = -1;
						// Only the first rail of the pair is stored.
						newshot.rail = (short)rail;
						newshot.shotPower = 49152;
						newshot.type = 7;
						newshot.side = 0;

						if (!testShotMightScratch(newshot)) {
							addShot(newshot);
						}
					}
				}
			}
		}
	}

	/**
	 * Scratch direction vector for the angle line test.
	 */
	private static int[] linevec = new int[3];

	/**
	 * Builds the unit direction of angle from sinLut(angle) and sinLut(angle + 64 units), then
	 * asks getLineLineIntersectForward whether the line through ball meets the ray from oldPos
	 * along vec; the hit, written to out_isPos, must also be on the table.
	 */
	boolean lineIntersectsPottingAngles(int[] ball, int angle, int[] oldPos, int[] vec, int[] out_isPos) {

		linevec[0] = FixedPoint.sinLut(angle);
		linevec[1] = FixedPoint.sinLut(angle + (64 << 16));
		linevec[2] = 0;

		if (Geometry.getLineLineIntersectForward(out_isPos, ball, linevec, oldPos, vec) && Geometry.pointOnTable(out_isPos)) {
			return true;
		}
		return false;
	}

	private int[] vec										= new int[2];

	/**
	 * Simulation results: cWontCross means the cue ball never crossed the target, cStopWithin that
	 * it came to rest there, cWillCross that it crossed but did not stop.
	 */
	private static final int cWontCross					= 0;
	private static final int cStopWithin					= 1;
	private static final int cWillCross					= 2;
	private static final int cWontHitInitial			= 3;
	private static final int cWontPotTarget				= 4;
	/**
	 * Has its own value, so callers can tell a scratch from a missed pot by result code.
	 */
	private static final int cScratched                 = 11;

	/**
	 * cWillPot, cWillHit and cWillHitAnother come from willPotObject and willHitObject;
	 * cMightScratch and cWontScratch from isCueInDangerOfScratching; cWontHitRail only when
	 * cMustHitRail is set.
	 */
	private static final int cWillPot					= 5;
 	private static final int cWillHit					= 6;
 	private static final int cWillHitAnother			= 7;
 	private static final int cMightScratch				= 8;
 	private static final int cWontScratch				= 9;
	private static final int cWontHitRail				= 10;


	/**
	 * A cue ball resting within 48 units of the aim point counts as position; crossings of the
	 * potting lines count only between cMinDist and this distance.
	 */
	public static final int cPassWithin					= 48 << 16;
	/**
	 * Squares of cPassWithin and cMinDist in 16.16: 48² and 2² shifted up by 16.
	 */
	private static final int cPassWithinSq				= 150994944;
	private static final int cMinDist         			= 2 << 16;
	private static final int cMinDistSq	         		= 262144;


	/**
	 * Normalises the segment's direction and tests it against both angle lines through ballPos,
	 * treating the segment as a ray from oldPos.
	 */
	boolean lineIntersectsPottingAngles(int[] oldPos, int[] newPos, int[] ballPos, int[] angles, int[] out_isPos) {
		vec[0] = newPos[0] - oldPos[0];
		vec[1] = newPos[1] - oldPos[1];

		VecMath.norm2d(vec, vec);

		for (int a = 0; a < 2; a++) {
			if (lineIntersectsPottingAngles(ballPos, angles[a], oldPos, vec, out_isPos)) {
				return true;
			}
		}
		return false;
	}

	private static int[] oldPos							= new int[3];
	private static int[] newPos							= new int[3];
	private static int[] isPos							= new int[3];

	public int willCrossAngles(Shot shot, int[] aimPos, int[] angles) {

		int ball;

		// -- set up our new game instance --
		m_game.initBallPredictions();

		// -- set up the shot --
		vec[0] = shot.ghostPos[0] - m_game.ballPos[0][0];
		vec[1] = shot.ghostPos[1] - m_game.ballPos[0][1];
		VecMath.norm2d(vec, vec);
		m_game.cueBallWithVectorInternal(vec, shot.shotPower, shot.side, shot.cueTipPos);

		// cueball
		ball = -3;

		// -1 (rail contact) and -3 from nextBallPosition are skipped. The first other result is
		// taken as the ball the cue ball struck first.
		while (ball == -1 || ball == -3) {
			ball = m_game.nextBallPosition(0, false);
		}

		if (ball != shot.objectBall) {
			m_game.clearBallPredictions();
			return cWontHitInitial;
		}

		// Runs the object ball until -2, which the loops here treat as the end of that ball's
		// motion.
		int objRes = m_game.nextBallPosition(shot.objectBall, false);

		while (objRes != -2) {
			objRes = m_game.nextBallPosition(shot.objectBall, false);
		}

		if (!m_game.isBallInPocket(shot.objectBall)) {
			m_game.clearBallPredictions();
			return cWontPotTarget;
		}

		int result = cWontCross;
		int ballsHit = 0;
		int cueDistTraveled = 0;

		oldPos[0] = m_game.ballPos[0][0];
		oldPos[1] = m_game.ballPos[0][1];
		oldPos[2] = m_game.ballPos[0][2];

		// -- follow the cue ball until it comes to rest --

		do {
			// get the next resting posistion
			objRes = m_game.nextBallPosition(0, false);

			newPos[0] = m_game.ballPos[0][0];
			newPos[1] = m_game.ballPos[0][1];
			newPos[2] = m_game.ballPos[0][2];

			if (m_game.isBallInPocket(0)) {
				m_game.clearBallPredictions();
				return cScratched;
			}

			// Flag 0 marks a cue ball that passes near a pocket.
			if (isBallTooCloseToPocket(0, m_game.ballPos[0])) {
				shot.setFlag(0);
			}

			cueDistTraveled += FixedPoint.sqrt_bits((int) ((long) (newPos[0]-oldPos[0]) * (newPos[0]-oldPos[0]) >> 16) + (int) ((long) (newPos[1]-oldPos[1]) * (newPos[1]-oldPos[1]) >> 16));

			// Positive results are balls the cue ball struck and each sets its bit; flag 1 marks
			// contact with the position ball.
			if (objRes > 0) {
				ballsHit |= (1 << objRes);
				if (objRes == shot.positionBall) {
					shot.setFlag(1);
				}
			}

			// Only the first qualifying crossing counts; once result has changed this test is not
			// run again.
			if (result == cWontCross && lineIntersectsPottingAngles(oldPos, newPos, aimPos, angles, isPos)) {
				int dist = FixedPoint.sqrt_bits((int) ((long) (isPos[0] - aimPos[0]) * (isPos[0] - aimPos[0]) >> 16) + (int) ((long) (isPos[1] - aimPos[1]) * (isPos[1] - aimPos[1]) >> 16));

				if (dist < cPassWithin && dist > cMinDist) {
					result = cWillCross;
				}
			}

			oldPos[0] = newPos[0];
			oldPos[1] = newPos[1];
			oldPos[2] = newPos[2];

		} while (objRes != -2);

		// -- see if we stopped within, it will override anything else --

		shot.finalCuePos[0] = m_game.ballPos[0][0];
		shot.finalCuePos[1] = m_game.ballPos[0][1];
		shot.distCueTraveled = cueDistTraveled;
		shot.ballsHit = ballsHit;

		// Direction from aimPos to the rest point, whose angle must fall between the two potting
		// angles.
		vec[0] = m_game.ballPos[0][0] - aimPos[0];
		vec[1] = m_game.ballPos[0][1] - aimPos[1];
		int dist = VecMath.norm2d(vec, vec);
		int angle = Geometry.getAngleOfVector2D(vec);

		// The line check uses m_predictTable, where the potted object ball is absent.
		if (dist < cPassWithin && m_table.isWithinAngles(angle, angles[0], angles[1])) {
			if (m_predictTable.checkBallPathIsFree(shot.finalCuePos, aimPos, shot.positionBall) == -1) {
				result = cStopWithin;
			}
		}
		m_game.clearBallPredictions();
		return result;
	}

	/**
	 * Converts a power step 0 to 28 into a 16.16 fraction of full power: 14 gives 32768 (0.5) and
	 * 22 gives 51492.
	 */
	private int getPower(int val) {
		int realval = val << 16;
		return (int) (((long) realval << 16) / (28L << 16));
	}

	private static int[] aimPos							= new int[2];
	private static int[] angles							= new int[2];

	/**
	 * While false, willHitObject skips its cushion-contact requirement.
	 */
	static final boolean cMustHitRail           = false;

	/**
	 * Binary search for a power that leaves the cue ball in position on positionBall, starting
	 * from the power createRegularShot found. Too little power (no crossing, wrong first hit, no
	 * pot) raises the lower bound by m_shotIncrement; a scratch or a crossing without stopping
	 * lowers the upper bound. From 10 with max 28 and step 2: 10 falls short, min 12, next try 20;
	 * if that crosses, max 18, next 15.
	 */
	private boolean createPositionalShot(Shot shot) {
		int maxPower = 28;
		int minPower;
		int result = cWontCross;

		// Pockets 2 and 3 cap the search at 14 steps.
		if (shot.pocket == 2 || shot.pocket == 3) {
			maxPower /= 2;
		}

		// 28 · shotPower >> 16, truncated, the inverse of getPower; 51492 gives 21 rather than 22.
		minPower = (((0x1c0000 ^ shot.shotPower) & 0x8000000) != 0 ? -(int) (-1835008L * shot.shotPower >> 16)
				: (int) (1835008L * shot.shotPower >> 16)) >> 16;
		shot.shotPower = getPower(minPower);
		// Spin is set once at the starting power and kept for every trial power.
		shot.cueTipPos = calculateEnglish(shot.ghostPos, shot.shotPower, shot.englishType);

		int increment = minPower;
		angles[0] = m_table.getMinAngle(shot.positionBall, shot.positionPocket);
		angles[1] = m_table.getMaxAngle(shot.positionBall, shot.positionPocket);

		m_table.getGhostPos(aimPos, shot.positionBall, shot.positionPocket, 1);

		do {
			shot.shotPower = getPower(increment);

			result = willCrossAngles(shot, aimPos, angles);
			if (result == cStopWithin) {
				return true;
			}

			if (result == cWontCross) {
				minPower = increment + m_shotIncrement;
			} else if (result == cWontHitInitial) {
				minPower = increment + m_shotIncrement;
			} else if (result == cWontPotTarget) {
				minPower = increment + m_shotIncrement;
			} else if (result == cScratched) {
				maxPower = increment - m_shotIncrement;
			} else {
				maxPower = increment - m_shotIncrement;
			}

			increment = minPower + (maxPower - minPower)/2;
		} while (result != cStopWithin && minPower < maxPower);

		return false;
	}

	/**
	 * Simulates a safety: cWontHitInitial if the cue ball stops without contact, cWillHitAnother
	 * if it first strikes another ball, cScratched if it is then potted, otherwise cWillHit, with
	 * flag 0 set when it passes near a pocket.
	 */
	int willHitObject(Shot shot) {

		int objRes;
		int scRes;
		boolean bHasHitRail = !cMustHitRail;

		// -- set up our new game instance --
		m_game.initBallPredictions();

		// -- set up the shot --
		vec[0] = shot.ghostPos[0] - m_game.ballPos[0][0];
		vec[1] = shot.ghostPos[1] - m_game.ballPos[0][1];
		VecMath.norm2d(vec, vec);
		m_game.cueBallWithVectorInternal(vec, shot.shotPower, shot.side, shot.cueTipPos);

		// cueball
		objRes = -1;
		while (objRes == -1 || objRes == -3) {
			objRes = m_game.nextBallPosition(0, false);
		}

		if (objRes == -2) {
			m_game.clearBallPredictions();
			return cWontHitInitial;
		}

		if (objRes != shot.objectBall) {
			m_game.clearBallPredictions();
			return cWillHitAnother;
		}

		// With cMustHitRail set, a cushion contact (-1) by the cue ball, or after that by the
		// object ball, is required.
		if (!bHasHitRail) {
			while (objRes != -2 && !bHasHitRail) {
				objRes = m_game.nextBallPosition(0, false);
				if (objRes == -1) {
					bHasHitRail = true;
				}
			}

			objRes = 0;
			while (objRes != -2 && !bHasHitRail) {
				objRes = m_game.nextBallPosition(shot.objectBall, false);
				if (objRes == -1) {
					bHasHitRail = true;
				}
			}

			if (!bHasHitRail) {
				m_game.clearBallPredictions();
				return cWontHitRail;
			}
		}


		// -- OK we've hit the object, -
		// --- TO avoid complexity, we are deeming safety shots a separate issue to scratches or position
		scRes = isCueInDangerOfScratching();
		if (scRes == cScratched) {
			m_game.clearBallPredictions();
			return cScratched;
		}

		if (scRes == cMightScratch) {
			shot.setFlag(0);
		}

		m_game.clearBallPredictions();

		return cWillHit;
	}

	/**
	 * Simulates a pot: the cue ball's first contact must be firstHit; the cue ball is then run to
	 * rest to test for a scratch and its rest point stored; for plants firstHit's next contact
	 * must be objectBall; last, the object ball is run to rest and must be in a pocket.
	 */
	int willPotObject(Shot shot) {

		int ball, objPos;
		int scRes;
		if (shot.firstHit > 0 && shot.objectBall <= 0) {
		}

		// -- set up our new game instance --
		m_game.initBallPredictions();

		// -- set up the shot --
		vec[0] = shot.ghostPos[0] - m_game.ballPos[0][0];
		vec[1] = shot.ghostPos[1] - m_game.ballPos[0][1];
		VecMath.norm2d(vec, vec);
		m_game.cueBallWithVectorInternal(vec, shot.shotPower, shot.side, shot.cueTipPos);

		// cueball
		ball = -1;
		while (ball == -1 || ball == -3) {
			ball = m_game.nextBallPosition(0, false);
		}

		if (ball != shot.firstHit) {
			m_game.clearBallPredictions();
			return cWontHitInitial;
		}

		// -- OK we've hit the object, -
		// --- TO avoid complexity, we are deeming safety shots a separate issue to scratches or position
		scRes = isCueInDangerOfScratching();
		if (scRes == cScratched) {
			m_game.clearBallPredictions();
			return cScratched;
		}

		if (scRes == cMightScratch) {
			shot.setFlag(0);
		}

		shot.finalCuePos[0] = m_game.ballPos[0][0];
		shot.finalCuePos[1] = m_game.ballPos[0][1];

		// -- If this is a plant --
		if (shot.firstHit != shot.objectBall) {
			objPos = -3;
			while (objPos == -3) {
				objPos = m_game.nextBallPosition(shot.firstHit, false);
			}

			if (objPos != shot.objectBall) {
				m_game.clearBallPredictions();
				return cWontPotTarget;
			}
		}

		int objRes = 0;

		while (objRes != -2) {
			objRes = m_game.nextBallPosition(shot.objectBall, false);
		}

		if (!m_game.isBallInPocket(shot.objectBall)) {
			m_game.clearBallPredictions();
			return cWontPotTarget;
		}

		m_game.clearBallPredictions();

		return cWillPot;
	}

	/**
	 * Finds the softest power that pots: a shot that fails at the maximum is dropped, then powers
	 * from 4 upward are tried in steps of m_shotIncrement. With step 2 and maximum 22 it tries 4,
	 * 6, up to 20 and keeps the first that pots; a scratch ends the search.
	 */
	private boolean createRegularShot(Shot shot) {

		int maxPower;

		// Angle of the pocket-to-ball direction, compared below with the pocket's straight-in
		// angle.
		vec[0] = m_table.m_ballPos[shot.objectBall][0] - Geometry.posPocket[shot.pocket][0];
		vec[1] = m_table.m_ballPos[shot.objectBall][1] - Geometry.posPocket[shot.pocket][1];
		VecMath.norm2d(vec, vec);
		int angle = Geometry.getAngleOfVector2D(vec);
		int diff = (angle - Geometry.straightAngles[shot.pocket]) < 0 ? -(angle - Geometry.straightAngles[shot.pocket]) : (angle - Geometry.straightAngles[shot.pocket]);

		maxPower = 22;
		// A difference of 32 angle units or more (1 << 21 in 16.16) caps power at 14 steps instead
		// of 22.
		if (diff >= (1 << 21)) {
			maxPower = 14;
		}

		int minPower = 4;
		int result = cWontCross;

		shot.shotPower = getPower(maxPower);
		shot.cueTipPos = calculateEnglish(shot.ghostPos, shot.shotPower, shot.englishType);
		result = willPotObject(shot);

		if (result != cWillPot) {
			return false;
		}

		do {
			int increment = minPower;
			shot.shotPower = getPower(increment);

			result = willPotObject(shot);
			if (result == cWillPot) {
				return true;
			}

			if (result == cWontHitInitial) {
				minPower = increment + m_shotIncrement;
			}
			else if (result == cWontPotTarget) {
				minPower = increment + m_shotIncrement;
			} else if (result == cScratched) {
				return false;
			}
		} while (result != cStopWithin && minPower < maxPower);

		return false;
	}


	/**
	 * riskToScore is given as a whole number and stored in 16.16.
	 */
	public static void setPlayerVars(int maxRisk, int riskToScore, int shotInc, int maxPositional) {
		m_maxRisk = maxRisk;
		m_riskToScoreRatio = riskToScore << 16;
		m_shotIncrement = shotInc;
		m_maxPositional = maxPositional;
	}


	// ********************************************************************************************************************
	// *********************************************      ZONES     ******************************************************
	// ********************************************************************************************************************

	// Zones: the table is divided into a grid of 3 x 6 zones, used to pick where to leave the cue ball for safeties.

	static final int cMaxAllowed = 3 * Geometry.cBallDiameter;
	public static final int cMaxZoneScore = 100;
	/**
	 * Zone scoring weights in 16.16: up to 10 per pocket a ball could be potted into and up to 5
	 * for nearness.
	 */
	private static final int cScorePerPot = 10 << 16;
	private static final int cScorePerProximity = 5 << 16;

	/**
	 * Zones are 24 units square in 3 columns by 6 rows, indexed column + 3 · row.
	 */
	private static final int cZoneWidth = 24 << 16;
	private static final int cZoneHeight = 24 << 16;

	private static final int cWidthInZones = 3;
	private static final int cHeightInZones = 6;

	/**
	 * True when pos lies within cMaxAllowed (3 diameters) on both axes of the pocket nearest the
	 * ball's game position; callers pass that same position.
	 */
	public boolean isBallTooCloseToPocket(int ball, int[] pos) {
		int p = Geometry.getClosestPocket(m_game.ballPos[ball]);

		int dx = pos[0] - Geometry.posPocket[p][0] < 0 ? -(pos[0] - Geometry.posPocket[p][0]) : pos[0] - Geometry.posPocket[p][0];
		int dy = pos[1] - Geometry.posPocket[p][1] < 0 ? -(pos[1] - Geometry.posPocket[p][1]) : pos[1] - Geometry.posPocket[p][1];

		if (dx < cMaxAllowed && dy < cMaxAllowed) {
			return true;
		}
		return false;
	}

	/**
	 * Advances the cue ball through at most 100 simulation events: cScratched as soon as it is in
	 * a pocket, cMightScratch if it came near one, else cWontScratch. It consumes the simulation,
	 * so it runs inside an initBallPredictions and clearBallPredictions pair.
	 */
	public int isCueInDangerOfScratching() {
		int objRes = 0;
		int ret = cWontScratch;
		int limit = 100;

		while (objRes != -2 && limit-- > 0) {
			objRes = m_game.nextBallPosition(0, false);
			if (m_game.isBallInPocket(0)) {
				return cScratched;
			}

			if (isBallTooCloseToPocket(0, m_game.ballPos[0])) {
				ret = cMightScratch;
			}
		}

		return ret;
	}

	/**
	 * True only when the cue ball is predicted to be potted; passing near a pocket does not count.
	 */
	public boolean testShotMightScratch(Shot shot) {
		boolean ret = false;

		// -- set up our new game instance --
		m_game.initBallPredictions();

		// -- set up the shot --
		vec[0] = shot.ghostPos[0] - m_game.ballPos[0][0];
		vec[1] = shot.ghostPos[1] - m_game.ballPos[0][1];
		VecMath.norm2d(vec, vec);
		m_game.cueBallWithVectorInternal(vec, shot.shotPower, shot.side, shot.cueTipPos);

		if (isCueInDangerOfScratching() == cScratched) {
			ret = true;
		}

		m_game.clearBallPredictions();

		return ret;
	}

	/**
	 * Softest power that still reaches the object ball: the shot must work at 22 steps, then
	 * powers from 3 upward in m_shotIncrement steps are tried and the first giving cWillHit is
	 * kept. Striking another ball first or scratching ends the search with false.
	 */
	private boolean createSafetyShot(Shot shot) {
		int maxPower = 22;
		int minPower = 3;
		int result = cWontCross;

		shot.shotPower = getPower(maxPower);
		shot.cueTipPos = 0;

		result = willHitObject(shot);

		if (result != cWillHit) {
			return false;
		}

		int increment = minPower;

		do {
			increment = minPower;
			shot.shotPower = getPower(increment);

			result = willHitObject(shot);
			if (result == cWillHit) {
				return true;
			}

			if (result == cWillHitAnother) {
				return false;
			} else if (result == cWontHitInitial) {
				minPower = increment + m_shotIncrement;
			} else if (result == cWontHitRail) {
				minPower = increment + m_shotIncrement;
			} else if (result == cScratched) {
				return false;
			}
		} while (result != cStopWithin && minPower < maxPower);

		return false;
	}

	/**
	 * Zone state shared statically: current bounds and centre, per-zone scores from calcBestZone,
	 * and the best landing found by willEnterZone.
	 */
	private static int[] s_minPos = new int[2];
	private static int[] s_maxPos = new int[2];
	private static int[] s_zoneCentre = new int[2];
	/**
	 * Edge directions used by lineIntersectsZone.
	 */
	private static int[] s_up = {0, 1};
	private static int[] s_down = {0, -1};
	private static int[] s_left = {-1, 0};
	private static int[] s_right = {1, 0};
	private static int[] s_scores = new int[cWidthInZones * cHeightInZones];

	private static int s_bestScore;
	private static int s_bestPower;

	// ------------------------- ZONE FUNCTION HEADERS -------------------------
	private void calcZoneBounds(int index) {
		int x = index % cWidthInZones;
		int y = index / cWidthInZones;

		s_minPos[0] = x * cZoneWidth - Geometry.cHalfTableWidth;
		s_minPos[1] = y * cZoneHeight - Geometry.cHalfTableLength;
		s_maxPos[0] = s_minPos[0] + cZoneWidth;
		s_maxPos[1] = s_minPos[1] + cZoneHeight;
	}

	/**
	 * Half-open test against the current bounds: minimum edges inside, maximum edges outside.
	 */
	private boolean liesWithinZone(int[] pos) {
		int x = pos[0];
		int y = pos[1];

		if (x >= s_minPos[0] && x < s_maxPos[0] && y >= s_minPos[1] && y < s_maxPos[1]) {
			return true;
		}
		return false;
	}

	private void calcZoneCentre(int index) {
		calcZoneCentre(index % cWidthInZones, index / cWidthInZones);
	}

	/**
	 * Centre is the zone's minimum corner plus 12 units on each axis.
	 */
	private void calcZoneCentre(int x, int y) {
		s_zoneCentre[0] = x * cZoneWidth - Geometry.cHalfTableWidth + (cZoneWidth >> 1);
		s_zoneCentre[1] = y * cZoneHeight - Geometry.cHalfTableLength + (cZoneHeight >> 1);
	}

	/**
	 * Returns the stored score of the zone holding pt, clamped to the grid so points past an edge
	 * use the edge zone; x 30 units in from the left edge gives column 1. Reads the scores left by
	 * calcBestZone.
	 */
	private int getZoneScore(int[] pt) {

		// Floor of offset over zone size, via 16.16 division.
		int x = (int) (((long) (Geometry.cHalfTableWidth + pt[0]) << 16) / cZoneWidth) >> 16;
		int y = (int) (((long) (Geometry.cHalfTableLength + pt[1]) << 16) / cZoneHeight) >> 16;

		if (x < 0) {
			x = 0;
		} else if (x >= cWidthInZones) {
			x = cWidthInZones - 1;
		}

		if (y < 0) {
			y = 0;
		} else if (y >= cHeightInZones) {
			y = cHeightInZones - 1;
		}

		int index = x + (y * cWidthInZones);

		if (index >= 0 && index >= s_scores.length) {
		}

		return s_scores[index];
	}

	/**
	 * Scores a zone against the balls in ballMask, lower being better for leaving the cue ball
	 * there. Each ball adds 5 · (cTableLength − distance) / cTableLength for nearness and, per
	 * pocket it could be potted into from the zone centre, 10 · (96 − distance) / 96, each
	 * truncated; 48 units away, such a pocket adds 5.
	 */
	private int scoreZone(int ballMask, int x, int y) {
		int ball = -1;
		int score = 0;
		// Also leaves s_zoneCentre at this zone's centre.
		calcZoneCentre(x, y);

		while ((ball = FixedPoint.getNextSetBit(ballMask, ball)) != -1) {
			int[] ballPos = m_table.m_ballPos[ball];
			int distToBall = FixedPoint.sqrt_bits((int) ((long) (ballPos[0] - s_zoneCentre[0]) * (ballPos[0] - s_zoneCentre[0]) >> 16) + (int) ((long) (ballPos[1] - s_zoneCentre[1]) * (ballPos[1] - s_zoneCentre[1]) >> 16));

			int distToBallMod = (int) (((long) (Geometry.cTableLength-distToBall) << 16) / Geometry.cTableLength);
			int proximityScore = ((cScorePerProximity ^ distToBallMod) & 0x8000000) != 0
					? -(int) (-(long) cScorePerProximity * distToBallMod >> 16)
					: (int) ((long) cScorePerProximity * distToBallMod >> 16);
			score += proximityScore < 0 ? -(-proximityScore >> 16) : proximityScore >> 16;
			int pocketMask = m_table.getPocketMask(ball);
			int pocket = -1;

			while ((pocket = FixedPoint.getNextSetBit(pocketMask, pocket)) != -1) {
				if (m_table.liesWithinLimits(s_zoneCentre, ball, pocket)) {
					int dist = FixedPoint.sqrt_bits((int) ((long) (s_zoneCentre[0] - ballPos[0]) * (s_zoneCentre[0] - ballPos[0]) >> 16) + (int) ((long) (s_zoneCentre[1] - ballPos[1]) * (s_zoneCentre[1] - ballPos[1]) >> 16));

					int distMod = (int) (((long) ((96 << 16) - dist) << 16) / (96L << 16));
					int potScore = ((cScorePerPot ^ distMod) & 0x8000000) != 0
							? -(int) (-(long) cScorePerPot * distMod >> 16)
							: (int) ((long) cScorePerPot * distMod >> 16);
					score += potScore < 0 ? -(-potScore >> 16) : potScore >> 16;
				}
			}
		}
		return score;
	}

	/**
	 * Whether the segment from oldPos to newPos enters the current zone. Segments wholly beyond
	 * one bound are rejected first; otherwise the line along the segment is intersected with each
	 * edge, and a hit counts when t, its position along that edge, lies within the edge's length.
	 */
	private boolean lineIntersectsZone(int[] oldPos, int[] newPos) {
		if (oldPos[0] < s_minPos[0] && newPos[0] < s_minPos[0]) {
			return false;
		}
		if (oldPos[0] >= s_maxPos[0] && newPos[0] >= s_maxPos[0]) {
			return false;
		}
		if (oldPos[1] < s_minPos[1] && newPos[1] < s_minPos[1]) {
			return false;
		}
		if (oldPos[1] >= s_maxPos[1] && newPos[1] >= s_maxPos[1]) {
			return false;
		}

		int t;
		vec[0] = newPos[0] - oldPos[0];
		vec[1] = newPos[1] - oldPos[1];
		VecMath.norm2d(vec, vec);

		// -- CHECK SIDES --
		t = Geometry.getLineLineIntersect(s_minPos, s_up, oldPos, vec);
		if (t >= 0 && t < cZoneHeight) {
			return true;
		}

		t = Geometry.getLineLineIntersect(s_minPos, s_right, oldPos, vec);
		if (t >= 0 && t < cZoneWidth) {
			return true;
		}

		t = Geometry.getLineLineIntersect(s_maxPos, s_down, oldPos, vec);
		if (t >= 0 && t < cZoneHeight) {
			return true;
		}

		t = Geometry.getLineLineIntersect(s_maxPos, s_left, oldPos, vec);
		if (t >= 0 && t < cZoneWidth) {
			return true;
		}
		return false;
	}

	/**
	 * Scores every zone, stores each in s_scores and returns the lowest, ties going to the first
	 * scanned, column by column. It leaves the bounds and centre of the last zone scanned, index
	 * 17, so callers must set them again for the zone returned.
	 */
	private int calcBestZone(int ballMask) {
		int score;
		int index = 0;
		int bestZone = -1;
		int bestScore = Integer.MAX_VALUE;

		for (int x = 0; x < cWidthInZones; x++) {
			for (int y = 0; y < cHeightInZones; y++) {
				index = (x + y * (cWidthInZones));

				score = scoreZone(ballMask, x, y);

				calcZoneBounds(index);	// figure out the size of our zone
				s_scores[index] = score;
				if (score < bestScore) {
					bestZone = index;
					bestScore = score;
				}
			}
		}
		return bestZone;
	}

	/**
	 * Simulates a safety clone: cStopWithin if the cue ball rests within cZoneWidth of the zone
	 * centre, cWillCross if it only passed through the zone, cWontCross otherwise, plus
	 * cWontHitInitial and cScratched. A rest point outside that circle whose zone scores below
	 * s_bestScore is kept with its power. The zone's bounds and centre must already be set.
	 */
	public int willEnterZone(Shot shot, int zone) {
		int ball;
		int objRes;
		int result = cWontCross;
		int ballsHit = 0;
		int cueDistTraveled = 0;

		// -- set up our new game instance --
		m_game.initBallPredictions();

		// -- set up the shot --
		vec[0] = shot.ghostPos[0] - m_game.ballPos[0][0];
		vec[1] = shot.ghostPos[1] - m_game.ballPos[0][1];
		VecMath.norm2d(vec, vec);
		m_game.cueBallWithVectorInternal(vec, shot.shotPower, shot.side, shot.cueTipPos);

		// cueball
		ball = -1;

		while (ball == -1 || ball == -3) {
			ball = m_game.nextBallPosition(0, false);
		}

		// -- did we hit what we should? --
		if (ball != shot.objectBall) {
			m_game.clearBallPredictions();
			return cWontHitInitial;
		}

		objRes = -2;

		while (objRes != -2) {
			objRes = m_game.nextBallPosition(shot.objectBall, false);
		}

		oldPos[0] = m_game.ballPos[0][0];
		oldPos[1] = m_game.ballPos[0][1];
		oldPos[2] = m_game.ballPos[0][2];

		do {
			// get the next resting posistion
			objRes = m_game.nextBallPosition(0, false);

			newPos[0] = m_game.ballPos[0][0];
			newPos[1] = m_game.ballPos[0][1];
			newPos[2] = m_game.ballPos[0][2];

			if (m_game.isBallInPocket(0)) {
				m_game.clearBallPredictions();
				return cScratched;
			}

			if (isBallTooCloseToPocket(0, m_game.ballPos[0])) {
				shot.setFlag(0);
			}

			cueDistTraveled += FixedPoint.sqrt_bits((int) ((long) (newPos[0]-oldPos[0]) * (newPos[0]-oldPos[0]) >> 16) + (int) ((long) (newPos[1]-oldPos[1]) * (newPos[1]-oldPos[1]) >> 16));

			if (objRes > 0) {
				ballsHit |= (1 << objRes);
			}

			if (result == cWontCross) {
				if (lineIntersectsZone(oldPos, newPos)) {
					result = cWillCross;
				}
			}

			oldPos[0] = newPos[0];
			oldPos[1] = newPos[1];
			oldPos[2] = newPos[2];

		} while (objRes != -2);

		shot.finalCuePos[0] = m_game.ballPos[0][0];
		shot.finalCuePos[1] = m_game.ballPos[0][1];
		shot.distCueTraveled = cueDistTraveled;
		shot.ballsHit = ballsHit;

		// -- now check if we landed within the zone
		int dx = m_game.ballPos[0][0] - s_zoneCentre[0];
		int dy = m_game.ballPos[0][1] - s_zoneCentre[1];
		int dist = (int) ((long) dx * dx >> 16) + (int) ((long) dy * dy >> 16);
		dist = FixedPoint.sqrt_bits(dist);

		// The test is a circle of radius 24 units around the centre, wider than the zone square
		// itself.
		if (dist <= cZoneWidth) {
			result = cStopWithin;
		} else {
			int score = getZoneScore(m_game.ballPos[0]);
			if (score < s_bestScore) {
				s_bestScore = score;
				s_bestPower = shot.shotPower;
			}
		}

		m_game.clearBallPredictions();

		return result;
	}

	/**
	 * Binary search for a safety power that stops the cue ball in zone: short results raise the
	 * lower bound, a scratch lowers the upper by m_shotIncrement and a pass through the zone by
	 * one step. On success power rises by a fifth of full power (13107) and zoneScore takes
	 * s_bestScore clamped to 0..m_maxRisk; failing that, the best landing scoring below
	 * cMaxZoneScore is used.
	 */
	private boolean createPositionalSafetyShot(Shot shot, int zone) {
		calcZoneBounds(zone);
		calcZoneCentre(zone);

		// Reset per call, since both are static and updated by willEnterZone.
		s_bestScore = cMaxZoneScore;
		s_bestPower = -1;

		int maxPower = 22;
		int minPower;
		int result = cWontCross;

		// Converts the clone's power back to steps (28 · power >> 16) and starts two steps higher.
		minPower = (((0x1c0000 ^ shot.shotPower) & 0x8000000) != 0 ? -(int) (-1835008L * shot.shotPower >> 16)
				: (int) (1835008L * shot.shotPower >> 16)) >> 16;
		minPower += 2;
		shot.shotPower = getPower(minPower);
		shot.cueTipPos = 0;

		int increment = minPower;

		do {
			shot.shotPower = getPower(increment);

			result = willEnterZone(shot, zone);
			if (result == cStopWithin) {
				shot.zoneScore = (s_bestScore < 0 ? 0 : (s_bestScore > m_maxRisk ? m_maxRisk : s_bestScore));
				shot.shotPower = shot.shotPower + (1 << 16) / 5;

				return true;
			}

			if (result == cWontCross) {
				minPower = increment + m_shotIncrement;
			} else if (result == cWontHitInitial) {
				minPower = increment + m_shotIncrement;
			} else if (result == cScratched) {
				maxPower = increment - m_shotIncrement;
			} else {
				maxPower = increment - 1;
			}

			increment = minPower + (maxPower - minPower)/2;
		} while (result != cStopWithin && minPower < maxPower);


		if (s_bestScore < cMaxZoneScore) {
			shot.shotPower = s_bestPower + (1 << 16) / 5;
			shot.zoneScore = (s_bestScore < 0 ? 0 : (s_bestScore > m_maxRisk ? m_maxRisk : s_bestScore));

			return true;
		}

		return false;
	}

}
