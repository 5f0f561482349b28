/*
 * Chooses the computer player's shot by building candidate shots as Unit objects, simulating each
 * one on the engine, and keeping those that pass. search() resets its state, reads ball masks from
 * PoolGame2, and then takes one path: an opening shot, a cue-ball placement in hand, or a regular
 * pot search over approach types. A pass on the top-weighted units then tunes power so the cue
 * ball is left lined up on a further target or near a good grid cell. addCandidate scores every
 * unit and filters it against a moving scoreFloor, and pickBest later returns the winner. Trials
 * overwrite the cue position in PoolGame2.ballPositions and board.points and restore it
 * afterwards. The fixed-point scratch arrays are static and shared, and bind or attach must run
 * before search.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.graphics.Rect;
import com.dorbeno.j2me.lib.sys.MathUtil;
import java.util.Vector;

public final class MoveSearcher {

    /**
     * Holds every Unit accepted by addCandidate during the current search; search empties it
     * first, and pickBest reads it afterwards.
     */
    private Vector candidates = new Vector(3, 3);
    /**
     * Filled by sortTop with at most topCount units in descending weight; both refinement passes
     * iterate it.
     */
    private Unit[] topCandidates = null;
    /**
     * Copy of the board with the ball being potted removed, so the refinement pass can test lines
     * to a next target as if that ball were already gone.
     */
    private ContactSet workBoard = new ContactSet();
    /**
     * Ball bitmask from PoolGame2.getBallMaskScore(), walked with MathUtil.nextSetBit; bit n
     * stands for ball index n, and bit 0 is never read as a target.
     */
    private int activeMask = 0;
    /**
     * Balls the regular search tries to pot: board.solidBits of the active balls. It may include
     * balls outside activeMask, which only the combination approach uses.
     */
    private int ownMask = 0;
    /**
     * Balls whose positions and open faces score each heatmap cell in searchHeat.
     */
    private int targetMask = 0;
    /**
     * Set by pickBest to the targetId of a chosen kind-1 unit, and passed to updateHeuristic for
     * every later accepted unit.
     */
    private int preferredIndex = -1;
    private ContactSet board;
    private PoolGame2 engine;
    /**
     * Starting acceptance limit for scoreFloor at each search and for each ball; also the upper
     * clamp for health in searchHeat. Changed only through configure.
     */
    private static int baseScore = 100;
    /**
     * Moving limit: addCandidate rejects a unit scoring more than scoreFloor + 10 and then sets
     * the floor to each accepted score. search skips approach types whose table cost already
     * reaches that margin.
     */
    private static int scoreFloor = baseScore;
    private static int limitValue = 10 << 16;
    /**
     * Amount added to or taken from the power bounds after a failed trial in every power search,
     * so a larger value means fewer simulations and coarser power.
     */
    private static int stepSize = 2;
    /**
     * Number of next-target balls with at least one open face that the refinement pass tries per
     * top candidate.
     */
    private static int searchDepth = 1;
    /**
     * Upper bound on the size of topCandidates.
     */
    private static int topCount = 5;
    /**
     * Set only by the two-cushion last resort; pickBest then returns a random unit instead of the
     * heaviest.
     */
    private static boolean fallbackMode = false;
    private static int[] tmpPos = new int[2];
    private static int[] tmpMove = new int[2];
    /**
     * Six cue-ball start points for an opening shot, one chosen at random. All lie on y =
     * -pocketSpan except the second, which sits 786432 (12 in 16.16) further back. x is 0,
     * ±halfSlackX or ±halfSlackX/2.
     */
    private static int[][] startOffsets = {
        {0, -TableGeometry.pocketSpan}, {0, -(TableGeometry.pocketSpan + 786432)},
        {TableGeometry.halfSlackX, -TableGeometry.pocketSpan}, {-TableGeometry.halfSlackX, -TableGeometry.pocketSpan},
        {TableGeometry.halfSlackX >> 1, -TableGeometry.pocketSpan}, {-(TableGeometry.halfSlackX >> 1), -TableGeometry.pocketSpan}
    };
    /**
     * Opening start points used instead of startOffsets when isStandardMode() holds, at x = ±1, ±2
     * and ±3 pocketRadius on y = -pocketSpan.
     */
    private static int[][] altOffsets = {
        {TableGeometry.pocketRadius, -TableGeometry.pocketSpan}, {-TableGeometry.pocketRadius, -TableGeometry.pocketSpan},
        {TableGeometry.pocketRadius << 1, -TableGeometry.pocketSpan}, {-(TableGeometry.pocketRadius << 1), -TableGeometry.pocketSpan},
        {3 * TableGeometry.pocketRadius, -TableGeometry.pocketSpan}, {-(3 * TableGeometry.pocketRadius), -TableGeometry.pocketSpan}
    };
    private static int[] tmpTarget = new int[2];
    private static int[] tmpDelta = new int[3];
    private static int[] tmpPoint = new int[2];

    /**
     * Eight offsets built from two and three pocket radii. Each is added to an active ball's
     * position to get trial cue placements for ball in hand. Note that -pocketRadius << 1 parses
     * as (-pocketRadius) << 1, i.e. minus two radii.
     */
    private static final int[][] ringOffsets = {{0, TableGeometry.pocketRadius * 3}, {TableGeometry.pocketRadius << 1, TableGeometry.pocketRadius << 1}, {TableGeometry.pocketRadius * 3, 0}, {TableGeometry.pocketRadius * 3, -TableGeometry.pocketRadius << 1}, {0, -TableGeometry.pocketRadius * 3}, {-TableGeometry.pocketRadius << 1, -TableGeometry.pocketRadius << 1}, {-TableGeometry.pocketRadius * 3, 0}, {-TableGeometry.pocketRadius << 1, -TableGeometry.pocketRadius << 1}};

    /**
     * Scratch for the perpendicular offset in computeNormals before it is copied into
     * sideCandidates.
     */
    private static int[] normalBuf = new int[2];

    /**
     * Output of computeNormals: the two aim points beside a ball, indexed by side 0 and 1.
     */
    private static int[][] sideCandidates = new int[2][2];

    /**
     * Output of computeNormals: -65536 for the side-0 point and 65536 for the other; makeCandidate
     * copies the value into Unit.depth.
     */
    private static int[] sideCosts = new int[2];

    /**
     * Unit direction of one edge of the next target's angle range, built from two MathUtil.sin
     * calls, with a zero third component.
     */
    private static int[] probe = new int[3];

    /**
     * Per-instance scratch for the normalized cue-to-aim direction passed to engine.setupShot, and
     * for step directions in the simulation loops.
     */
    private int[] tmpVector = new int[2];

    /**
     * Cue position before the current simulation step; copied from curPos at the end of each step,
     * so each step is measured from the last one.
     */
    private static int[] savedPos = new int[3];
    private static int[] curPos = new int[3];
    /**
     * Output of TableGeometry.computeIntersection when testing a cue step against an angle edge.
     */
    private static int[] stepPos = new int[3];
    /**
     * Ghost point for potting the next target through the chosen face, from board.projectPoint
     * with factor 1.
     */
    private static int[] fromPos = new int[2];
    /**
     * Despite holding int pairs like positions, entries 0 and 1 are the start and end angles of
     * the next target's face sector (sectorStart and sectorEnd), checked with ContactSet.inRange.
     */
    private static int[] nearPos = new int[2];
    /**
     * Half-size of the square box around a pocket opening inside which isNear reports the cue ball
     * as near.
     */
    private static int nearLimit = TableGeometry.pocketRadius * 3;
    /**
     * Bounds of the grid cell chosen in searchHeat, set by setRect; rectMax is rectMin plus 12
     * units on each axis.
     */
    private static int[] rectMin = new int[2];
    private static int[] rectMax = new int[2];
    /**
     * Centre of the cell set by setCell; the heat score and the searchHeat hit test both measure
     * from it.
     */
    private static int[] centerPos = new int[2];

    /**
     * Integer axis unit vectors (not scaled to 16.16) used as edge normals when rayCushionDistance
     * tests a cue step against the chosen cell.
     */
    private static int[] dirNorth = {0, 1};
    private static int[] dirSouth = {0, -1};
    private static int[] dirWest = {-1, 0};
    private static int[] dirEast = {1, 0};

    /**
     * Heat score for each cell of a 4 by 8 grid, indexed column + row * 4 with column along x;
     * rewritten by every searchHeat call.
     */
    private static int[] heatmap = new int[32];
    /**
     * Lowest heat of any cell where a simulated cue ball stopped during the current candidate's
     * power search; 100 means none is recorded yet.
     */
    private static int bestHeat;
    /**
     * Not an index: stores the originX power that produced bestHeat.
     */
    private static int bestHeatIndex;


    /**
     * Stores the board and engine every later call uses. It does the same as attach, and one of
     * them must run before search, which dereferences both.
     */
    final void bind(ContactSet b, PoolGame2 g) {
        board = b;
        engine = g;
    }


    /**
     * Repeatedly takes the highest-weight candidate not yet marked in the used bitmask, so
     * candidates keeps its order. Ties go to the lower index because the test is strict. Example:
     * weights 5, 9, 7 with topCount 5 give three slots holding 9, 7, 5.
     */
    private void sortTop() {
        // Example: three candidates with topCount 5 give an array of length three.
        topCandidates = new Unit[MathUtil.min(topCount, candidates.size())];
        int used = 0;

        for (int i = 0; i < topCandidates.length; i++) {
            int bestVal = Integer.MIN_VALUE + 1;
            int bestIdx = -1;

            for (int j = 0; j < candidates.size(); j++) {
                if ((used & (1 << j)) == 0) {
                    Unit u = (Unit) candidates.elementAt(j);
                    if (u.weight > bestVal) {
                        bestVal = u.weight;
                        bestIdx = j;
                    }
                }
            }

            used |= (1 << bestIdx);
            topCandidates[i] = (Unit) candidates.elementAt(bestIdx);
        }
    }


    /**
     * Public twin of bind; sets the board and engine used by search and every simulation helper.
     */
    public final void attach(ContactSet board, PoolGame2 engine) {
        this.board = board;
        this.engine = engine;
    }

    /**
     * Fills candidates for the current turn. It may also set fallbackMode and topCandidates, and
     * it leaves the cue position as it found it except on the special-mode opening path. Call it
     * before pickBest.
     */
    public final void search() {
        // Reset search state
        candidates.removeAllElements();
        // Cleared so pickBest ranks by weight unless this search ends in the two-cushion last
        // resort.
        fallbackMode = false;

        activeMask = PoolGame2.getBallMaskScore();
        ownMask = board.solidBits(PoolGame2.getActiveBalls());
        targetMask = PoolGame2.getTurnScore();
        // Each search starts from the configured baseScore, not from the last accepted score of
        // the previous turn.
        scoreFloor = baseScore;

        // Opening shot logic
        if (engine.isFirstShot()) {
            // Special-mode opening: puts the cue ball at a random start point, looks for direct
            // and then side shots, then runs the cell search. This placement is not restored
            // afterwards.
            if (PoolGame2.isSpecialMode()) {
                int[][] offsets = PoolGame2.isStandardMode() ? altOffsets : startOffsets;
                int[] pos = offsets[PoolGame2.randomInRange(0, offsets.length - 1)];

                // Place cue ball
                PoolGame2.ballPositions[0][0] = pos[0];
                PoolGame2.ballPositions[0][1] = pos[1];
                // board.points mirrors ballPositions so ContactSet path checks see the cue ball at
                // its new spot.
                board.points[0][0] = pos[0];
                board.points[0][1] = pos[1];
                PoolGame2.ballPositions[0][2] = TableGeometry.pocketHalfRadius;

                // Side shots are tried only when no direct shot survived validation and scoring.
                addDirect();
                if (!hasCandidates()) {
                    addSides();
                }
                // searchHeat refines the top-weighted candidates towards a good leave and appends
                // the results.
                searchHeat();
                hasCandidates();
                return;
            }

            // Normal opening: aim at the ball closest to the cue ball from a random start position
            int[][] offsets = PoolGame2.isStandardMode() ? altOffsets : startOffsets;
            int[] pos = offsets[PoolGame2.randomInRange(0, offsets.length - 1)];

            // Picks the active ball nearest the cue ball by squared distance; ties keep the lower
            // ball index.
            int closest = -1;
            int bestDist = Integer.MAX_VALUE;
            int b = -1;
            while ((b = MathUtil.nextSetBit(activeMask, b)) != -1) {
                int dist = Rect.distance2(board.points[b], board.points[0]);
                if (dist < bestDist) {
                    closest = b;
                    bestDist = dist;
                }
            }

            // The opening unit aims straight at the nearest ball's centre, with pocket and cushion
            // fields -1. It is added without any simulation.
            Unit u = newCandidate(closest, closest, -1, -1, 0, 0, 0, board.points[closest]);
            // Each branch makes a fresh randomInRange(-1, 1) draw scaled by 1 << 16. Because unary
            // minus binds before the shift, the negative branch returns the second draw shifted,
            // e.g. a draw of -1 gives -65536.
            u.originY = PoolGame2.randomInRange(-1, 1) < 0 ? -(-PoolGame2.randomInRange(-1, 1) << 16) : PoolGame2.randomInRange(-1, 1) << 16;
            u.originX = PoolGame2.randomOffset();
            // velocities carries the chosen cue start point. Flag 2 is set on every unit in this
            // class that carries a cue placement.
            u.velocities[0] = pos[0];
            u.velocities[1] = pos[1];
            u.setFlag(2);
            addCandidate(u);
            return;
        }

        // Place the cue ball behind a ball that lines up with a pocket
        if (PoolGame2.needsCueMove && !PoolGame2.isStandardMode()) {
            int b = -1;
            int bestBall = -1;
            int bestPocket = -1;
            // Starts at 6 so any ball whose faceMask has up to six bits is considered.
            int bestFaces = 6;
            int bestFar = Integer.MAX_VALUE;
            int[] targetPos = new int[2];

            // Saves the real cue position before the trial placements below, which overwrite it.
            tmpDelta[0] = PoolGame2.ballPositions[0][0];
            tmpDelta[1] = PoolGame2.ballPositions[0][1];
            tmpDelta[2] = PoolGame2.ballPositions[0][2];

            while ((b = MathUtil.nextSetBit(activeMask, b)) != -1) {
                int opMask = board.faceMask(b);
                int faceCount = MathUtil.bitCount(opMask);
                // A ball with fewer face bits always replaces the current best; an equal count
                // needs a strictly nearer pocket, enforced by the skip just below.
                if (faceCount <= bestFaces) {
                    int pocket = -1;
                    while ((pocket = MathUtil.nextSetBit(opMask, pocket)) != -1) {
                        int dist2 = Rect.distanceSquared2(TableGeometry.pocketOpenings[pocket], board.points[b]);
                        if (dist2 >= bestFar && faceCount >= bestFaces) {
                            continue;
                        }

                        // tmpMove becomes the point on the ball-to-pocket line from
                        // board.projectPoint with factor 3. It must be in the zone and free of
                        // balls other than b to count as a cue spot.
                        board.projectPoint(tmpMove, b, pocket, 3);

                        if (TableGeometry.isInPocketZone(tmpMove) && PoolGame2.findCollidingBall(tmpMove, board.mask, 1 << b) == -1) {
                            bestFaces = faceCount;
                            bestBall = b;
                            bestPocket = pocket;
                            bestFar = dist2;
                            targetPos[0] = tmpMove[0];
                            targetPos[1] = tmpMove[1];
                        }
                    }
                }
            }

            if (bestBall != -1) {
                // Three placements per chosen ball. j = 1 uses the pocket-to-ball direction
                // unchanged; j = 0 and j = 2 turn it with a 2-D rotation built from two
                // MathUtil.sin values each.
                for (int j = 0; j < 3; j++) {
                    Unit u = new Unit();
                    u.kind = 1;
                    u.originY = 0;

                    // Compute approach vectors to the pocket
                    board.projectPoint(u.positions, bestBall, bestPocket, 1);
                    // Direction from the pocket's cushion face point to the ball, normalized, so
                    // the cue spot lies on the far side of the ball from the pocket.
                    Rect.subtract2(tmpPoint, board.points[bestBall], TableGeometry.cushionFacePoints[bestPocket]);
                    Rect.normalizeTo2(tmpPoint, tmpPoint);

                    if (j == 0) {
                        tmpTarget[0] = MathUtil.mul(tmpPoint[0], MathUtil.sin(4849664)) - MathUtil.mul(tmpPoint[1], MathUtil.sin(655360));
                        tmpTarget[1] = MathUtil.mul(tmpPoint[0], MathUtil.sin(655360)) + MathUtil.mul(tmpPoint[1], MathUtil.sin(4849664));
                    } else if (j == 1) {
                        tmpTarget[0] = tmpPoint[0];
                        tmpTarget[1] = tmpPoint[1];
                    } else if (j == 2) {
                        tmpTarget[0] = MathUtil.mul(tmpPoint[0], MathUtil.sin(20316160)) - MathUtil.mul(tmpPoint[1], MathUtil.sin(16121856));
                        tmpTarget[1] = MathUtil.mul(tmpPoint[0], MathUtil.sin(16121856)) + MathUtil.mul(tmpPoint[1], MathUtil.sin(20316160));
                    }

                    // Cue spot = ball position + direction * 3 pocket radii.
                    Rect.addScaled2(u.velocities, board.points[bestBall], tmpTarget, TableGeometry.pocketRadius * 3);
                    u.setFlag(2);
                    u.typeB = (short) bestBall;
                    u.typeA = (short) bestBall;
                    u.indexC = (short) bestPocket;
                    u.targetId = -1;
                    u.rank = 0;

                    // Temp place cue ball
                    PoolGame2.ballPositions[0][0] = u.velocities[0];
                    PoolGame2.ballPositions[0][1] = u.velocities[1];
                    board.points[0][0] = u.velocities[0];
                    board.points[0][1] = u.velocities[1];
                    PoolGame2.ballPositions[0][2] = TableGeometry.pocketHalfRadius;

                    // Only placements whose simulated shot pots the ball are kept.
                    if (validate(u)) {
                        addCandidate(u);
                    }
                }
            }

            // Restore cue ball
            PoolGame2.ballPositions[0][0] = tmpDelta[0];
            PoolGame2.ballPositions[0][1] = tmpDelta[1];
            PoolGame2.ballPositions[0][2] = tmpDelta[2];
            board.points[0][0] = tmpDelta[0];
            board.points[0][1] = tmpDelta[1];
        }

        // Regular shot search
        if (!hasCandidates()) {
            int ball = -1;
            while ((ball = MathUtil.nextSetBit(ownMask, ball)) != -1) {
                int opMask = board.faceMask(ball);
                int pocket = -1;
                // Reset per object ball, so one ball's accepted scores do not block another ball's
                // shots.
                scoreFloor = baseScore;

                while ((pocket = MathUtil.nextSetBit(opMask, pocket)) != -1) {
                    // Try all approach types
                    for (int type = 1; type < 5; type++) {
                        // Only type 3 is tried for balls outside the active mask
                        if (type != 3 && (activeMask & (1 << ball)) == 0)
                            continue;
                        // Uses the same +10 margin as addCandidate. Example: with a floor of 100,
                        // a type whose table cost is 110 or more is skipped.
                        if (Unit.positionTable[type][0] >= scoreFloor + 10)
                            continue;

                        int pos;

                        switch (type) {
                            case 1:
                            {
                                if ((activeMask & (1 << ball)) == 0)
                                    break;

                                // Direct pot: the cue ball must lie in the ball's sector for this
                                // pocket, and pos acts as a 1/0 flag.
                                pos = (board.inSector(board.points[0], ball, pocket)) ? 1 : 0;

                                if (pos != 0) {
                                    board.projectPoint(tmpMove, ball, pocket, 1);
                                    // findCandidate returning -1 means no ball blocks the line
                                    // from the cue ball to the aim point.
                                    pos = board.findCandidate(board.points[0], tmpMove, ball) == -1 ? 1 : 0;
                                }

                                if (pos != 0) {
                                    // Four units per pocket with rank 0 to 3, which moveBonus
                                    // turns into no spin, distance-based spin, -0.75 and +0.75.
                                    for (int i = 0; i < 4; i++) {
                                        board.projectPoint(tmpMove, ball, pocket, 1);
                                        Unit u = newCandidate(ball, ball, pocket, -1, 1, i, 0, tmpMove);
                                        if (validate(u)) {
                                            addCandidate(u);
                                        }
                                    }
                                }
                                break;
                            }

                            case 2: // Rail
                            {
                                if ((activeMask & (1 << ball)) == 0)
                                    break;

                                // Cushion bits near the ball within 24 units, kept only where they
                                // match the pocket's sector start mask.
                                pos = TableGeometry.cushionOutcode(board.points[ball], 24 << 16);
                                int cushion = pos & TableGeometry.getSectorStart(pocket);
                                int cushionIdx = -1;

                                while ((cushionIdx = MathUtil.nextSetBit(cushion, cushionIdx)) != -1) {
                                    if (!board.isBeyond(cushionIdx, ball))
                                        continue;
                                    // The line from the ball to the pocket's cushion face point
                                    // must be clear, ignoring ball 0.
                                    if (board.findCandidate(board.points[ball], TableGeometry.cushionFacePoints[pocket], 0) != -1)
                                        continue;

                                    // Aim point: from the pocket point on the next cushion,
                                    // through the ball, pushed one pocket radius past the ball's
                                    // centre. The cue ball must then reach it unblocked.
                                    int next = TableGeometry.nextCushion(pocket, cushionIdx);
                                    TableGeometry.setPocketPoint(tmpPos, next, cushionIdx);
                                    Rect.subtract2(tmpMove, board.points[ball], tmpPos);
                                    Rect.normalizeTo2(tmpMove, tmpMove);
                                    Rect.addScaled2(tmpMove, board.points[ball], tmpMove, TableGeometry.pocketRadius);
                                    if (board.findCandidate(board.points[0], tmpMove, ball) != -1)
                                        continue;

                                    Unit u = newCandidate(ball, ball, pocket, cushionIdx, 2, 0, 0, tmpMove);
                                    if (validate(u)) {
                                        addCandidate(u);
                                    }
                                }
                                break;
                            }

                            // Combination: the cue ball hits another active ball aiShot, which
                            // drives ball into the pocket; typeA is the potted ball and typeB the
                            // first ball struck.
                            case 3: // Via another ball
                            {
                                board.projectPoint(tmpMove, ball, pocket, 1);
                                int aiShot = -1;
                                while ((aiShot = MathUtil.nextSetBit(activeMask, aiShot)) != -1) {
                                    if (aiShot == ball)
                                        continue;
                                    // aiShot must reach the pot aim point for ball without another
                                    // ball in the way.
                                    if (board.findCandidate(board.points[aiShot], tmpMove, ball) != -1)
                                        continue;

                                    // tmpMove is replaced by the contact point on aiShot, which
                                    // the cue ball must reach with a clear path.
                                    board.projectPointSimple(tmpMove, aiShot);
                                    if (board.findCandidate(board.points[0], tmpMove, aiShot) != -1)
                                        continue;

                                    Unit u = newCandidate(ball, aiShot, pocket, -1, 3, 0, 0, tmpMove);
                                    if (validate(u)) {
                                        addCandidate(u);
                                    }
                                }
                                break;
                            }

                            case 4:
                            {
                                if ((activeMask & (1 << ball)) == 0)
                                    break;

                                // Kick shot: each cushion bit near the ball gives a mirror image
                                // of the aim point, so the cue ball is aimed off that cushion.
                                pos = TableGeometry.cushionOutcode(board.points[ball], 24 << 16);
                                board.projectPoint(tmpMove, ball, pocket, 1);
                                int limit = -1;

                                while ((limit = MathUtil.nextSetBit(pos, limit)) != -1) {
                                    // Mirror across cushion
                                    tmpPos[0] = tmpMove[0];
                                    tmpPos[1] = tmpMove[1];
                                    TableGeometry.mirrorAcrossCushion(tmpPos, limit);

                                    Unit u = newCandidate(ball, ball, pocket, limit, 4, 0, 0, tmpPos);
                                    if (validate(u)) {
                                        addCandidate(u);
                                    }
                                }
                                break;
                            }

                            default:
                                break;
                        }
                    }
                }
            }
        }

        // With candidates, non-alternate modes refine the top units for position and return;
        // alternate mode keeps them as scored.
        if (hasCandidates()) {
            sortTop();
            if (!PoolGame2.isAlternateMode()) {
                // Vary the best shots so the cue ball is left lined up on a further target
                for (int s = 0; s < topCandidates.length; s++) {
                    Unit src = topCandidates[s];
                    int mask = board.mask;
                    // workBoard gets the current points and every ball except the one being
                    // potted.
                    workBoard.reset(board.points);
                    int others = mask & ~(1 << src.typeA);
                    workBoard.setMask(others);
                    // Next targets come from PoolGame2.maskBallsForSpot and are walked from the
                    // highest bit down with prevBit.
                    int targets = PoolGame2.maskBallsForSpot(others, src.typeA) & others;
                    int target = -1;
                    int triesLeft = searchDepth;
                    int budget = 3;

                    // Stops after searchDepth targets that have faces, or after three refined
                    // units have been accepted for this source.
                    while ((target = MathUtil.prevBit(targets, target)) != -1 && triesLeft > 0 && budget > 0) {
                        int faces = workBoard.faceMask(target);
                        if (faces != 0) {
                            triesLeft--;
                        }
                        int face = -1;
                        while ((face = MathUtil.nextSetBit(faces, face)) != -1) {
                            // Tries the source's rank and every higher rank up to 3 for each open
                            // face of the target.
                            for (int rank = src.rank; rank < 4; rank++) {
                                Unit u = src.copy();
                                u.targetId = (short) target;
                                u.indexC = (short) face;
                                u.rank = (short) rank;

                                // Binary search for a power that leaves the cue ball on the next shot line
                                int hi = 28;
                                // Faces 2 and 3 cap the search at power 14 instead of 28.
                                if (u.indexC == 2 || u.indexC == 3) {
                                    hi = 14;
                                }
                                // Converts originX back to the 0-28 power scale, the inverse of
                                // toFixed; e.g. originX 32768 gives 14.
                                int lo = MathUtil.mul(28 << 16, u.originX) >> 16;
                                u.originX = toFixed(lo);
                                u.originY = moveBonus(u.positions, u.originX, u.rank);
                                int power = lo;
                                // Angle range of the target's face sector; a cue ball stopping
                                // inside it within reach has a line on the next pot.
                                nearPos[0] = board.sectorStart(u.targetId, u.indexC);
                                nearPos[1] = board.sectorEnd(u.targetId, u.indexC);
                                board.projectPoint(fromPos, u.targetId, u.indexC, 1);
                                boolean ok;

                                while (true) {
                                    u.originX = toFixed(power);

                                    engine.clearVelocities();
                                    Rect.subtract2(tmpVector, u.positions, PoolGame2.ballPositions[0]);
                                    Rect.normalizeTo2(tmpVector, tmpVector);
                                    engine.setupShot(tmpVector, u.originX, u.depth, u.originY);

                                    int hit;
                                    // Steps the cue ball while moveBall returns -3; the first
                                    // other value is treated as the ball struck.
                                    for (hit = -3; hit == -3; hit = engine.moveBall(0, false)) {
                                    }

                                    int result;
                                    simulate: {
                                        // Result 3: the cue ball did not hit the intended object
                                        // ball first.
                                        if (hit != u.typeA) {
                                            engine.applyCuePositions();
                                            result = 3;
                                        } else {
                                            // Runs the object ball until it stops;
                                            // isBallOutOfBounds true is taken as potted, otherwise
                                            // the trial scores 4.
                                            while (engine.moveBall(u.typeA, false) != -2) {
                                            }
                                            if (PoolGame2.isBallOutOfBounds(u.typeA)) {
                                                savedPos[0] = PoolGame2.ballPositions[0][0];
                                                savedPos[1] = PoolGame2.ballPositions[0][1];
                                                savedPos[2] = PoolGame2.ballPositions[0][2];

                                                int travelled = 0;
                                                int hitMask = 0;
                                                int outcome = 0;
                                                int moved;

                                                // Steps the cue ball to rest, summing distance
                                                // travelled and a bitmask of balls it touches, and
                                                // flags a scratch or a pass near a pocket.
                                                do {
                                                    moved = engine.moveBall(0, false);

                                                    curPos[0] = PoolGame2.ballPositions[0][0];
                                                    curPos[1] = PoolGame2.ballPositions[0][1];
                                                    curPos[2] = PoolGame2.ballPositions[0][2];

                                                    if (PoolGame2.isBallOutOfBounds(0)) {
                                                        engine.applyCuePositions();
                                                        result = 4; // Scratch
                                                        break simulate;
                                                    }

                                                    // Flag 0 marks a unit whose cue ball passes near a
                                                    // pocket opening.
                                                    if (isNear(0, PoolGame2.ballPositions[0])) {
                                                        u.setFlag(0);
                                                    }

                                                    travelled += Rect.distance2(curPos, savedPos);

                                                    if (moved > 0) {
                                                        hitMask |= 1 << moved;
                                                        // Flag 1 marks a cue ball that touches the next
                                                        // target ball on its way.
                                                        if (moved == u.targetId) {
                                                            u.setFlag(1);
                                                        }
                                                    }

                                                    if (outcome == 0) {
                                                        Rect.subtract2(tmpVector, curPos, savedPos);
                                                        Rect.normalizeTo2(tmpVector, tmpVector);

                                                        // Does this step cross one of the two edges of the target's angle range?
                                                        boolean crosses = false;
                                                        // Outcome 2 means a step's path crosses a sector
                                                        // edge between 2 and 48 units from the ghost point,
                                                        // i.e. too much power.
                                                        for (int k = 0; k < 2; k++) {
                                                            int angle = nearPos[k];
                                                            probe[0] = MathUtil.sin(angle);
                                                            // Adding 4194304 to the angle gives the second
                                                            // component through the same sin table, pairing the
                                                            // two into a direction.
                                                            probe[1] = MathUtil.sin(angle + 4194304);
                                                            probe[2] = 0;
                                                            if (TableGeometry.computeIntersection(stepPos, fromPos, probe, savedPos, tmpVector) && TableGeometry.isOnTable(stepPos)) {
                                                                crosses = true;
                                                                break;
                                                            }
                                                        }

                                                        int dist;
                                                        if (crosses && (dist = Rect.distance2(stepPos, fromPos)) < 3145728 && dist > 131072) {
                                                            outcome = 2;
                                                        }
                                                    }

                                                    savedPos[0] = curPos[0];
                                                    savedPos[1] = curPos[1];
                                                    savedPos[2] = curPos[2];
                                                } while (moved != -2);

                                                // Records where the cue ball came to rest, its total
                                                // travel and every ball it hit, for scoring by
                                                // updateValue.
                                                u.accelerations[0] = PoolGame2.ballPositions[0][0];
                                                u.accelerations[1] = PoolGame2.ballPositions[0][1];
                                                u.power = travelled;
                                                u.spinFlags = hitMask;

                                                Rect.subtract2(tmpVector, PoolGame2.ballPositions[0], fromPos);
                                                int dist = Rect.normalizeTo2(tmpVector, tmpVector);
                                                int ang = TableGeometry.angleOf(tmpVector);

                                                // Outcome 1 needs the stop point within 48 units of
                                                // the ghost point, inside the face's angle range,
                                                // and with a clear line to it on workBoard.
                                                if (dist < 3145728 && ContactSet.inRange(ang, nearPos[0], nearPos[1]) && workBoard.findCandidate(u.accelerations, fromPos, u.targetId) == -1) {
                                                    outcome = 1;
                                                }

                                                engine.applyCuePositions();
                                                result = outcome;
                                            } else {
                                                engine.applyCuePositions();
                                                result = 4;
                                            }
                                        }
                                    }

                                    // Result 1 keeps this power; result 2 lowers the upper bound,
                                    // and 0, 3 and 4 raise the lower bound.
                                    if (result == 1) {
                                        ok = true;
                                        break;
                                    }
                                    if (result == 0) {
                                        lo = power + stepSize;
                                    } else if (result == 3) {
                                        lo = power + stepSize;
                                    } else if (result == 4) {
                                        lo = power + stepSize;
                                    } else {
                                        hi = power - stepSize;
                                    }

                                    // Midpoint of the new bounds. Example with stepSize 2: power
                                    // 14 gives outcome 0, so lo 16, hi 28 and the next power is
                                    // 22; outcome 2 there gives hi 20 and the next power 18.
                                    power = lo + (hi - lo) / 2;
                                    if (result == 1 || lo >= hi) {
                                        ok = false;
                                        break;
                                    }
                                }

                                // The budget drops only when addCandidate accepts the refined
                                // unit.
                                if (ok && addCandidate(u)) {
                                    budget--;
                                }
                            }
                        }
                    }
                }
                return;
            }
        } else {
            // Cue ball in hand: try positions around each ball
            if (PoolGame2.needsCueMove && !PoolGame2.isStandardMode()) {
                int[] pos = new int[2];
                int b = -1;
                int[] savedCue = new int[3];
                savedCue[0] = PoolGame2.ballPositions[0][0];
                savedCue[1] = PoolGame2.ballPositions[0][1];
                savedCue[2] = PoolGame2.ballPositions[0][2];

                while ((b = MathUtil.nextSetBit(activeMask, b)) != -1) {
                    for (int i = 0; i < ringOffsets.length; i++) {
                        Rect.add2(pos, board.points[b], ringOffsets[i]);
                        // A ring spot must be inside the zone and clear of every ball except the
                        // one it surrounds.
                        if (TableGeometry.isInPocketZone(pos) && PoolGame2.findCollidingBall(pos, board.mask, 1 << b) == -1) {
                            PoolGame2.ballPositions[0][0] = pos[0];
                            PoolGame2.ballPositions[0][1] = pos[1];
                            PoolGame2.ballPositions[0][2] = TableGeometry.pocketHalfRadius;
                            board.points[0][0] = pos[0];
                            board.points[0][1] = pos[1];

                            // makeCandidate simulates a side hit from this spot; the spot is
                            // stored in velocities and flagged 2 like other placements.
                            Unit u = makeCandidate(b);
                            if (u != null) {
                                u.velocities[0] = pos[0];
                                u.velocities[1] = pos[1];
                                u.setFlag(2);
                                addCandidate(u);
                            }

                            // Once five candidates exist, the ring loop for the current ball stops
                            // at its next legal spot; the remaining balls still get a look.
                            if (candidates.size() >= 5) {
                                break;
                            }
                        }
                    }
                }

                // Restore cue ball
                PoolGame2.ballPositions[0][0] = savedCue[0];
                PoolGame2.ballPositions[0][1] = savedCue[1];
                PoolGame2.ballPositions[0][2] = savedCue[2];
                board.points[0][0] = savedCue[0];
                board.points[0][1] = savedCue[1];
            }

            if (!hasCandidates()) {
                addDirect();
                // addDirect runs a second time only when PoolGame2.retryDirect is set and the
                // first pass added nothing.
                if (PoolGame2.retryDirect && !hasCandidates()) {
                    addDirect();
                }
            }

            if (!hasCandidates()) {
                addSides();
            }

            // Last resort: two-cushion shots, picked at random later
            if (!hasCandidates()) {
                // From here pickBest chooses at random among the two-cushion units.
                fallbackMode = true;
                int ball = -1;

                while ((ball = MathUtil.nextSetBit(activeMask, ball)) != -1) {
                    for (int i = 0; i < 4; i++) {
                        // The pairing test keeps only pairs where one index is even and the other
                        // odd, so both mirrors use different cushions.
                        for (int j = 0; j < 4; j++) {
                            // Only pair an even cushion index with an odd one
                            if ((i != 0 && i != 2 || j != 1 && j != 3) && (i != 1 && i != 3 || j != 0 && j != 2))
                                continue;

                            // The aim point starts at the ball's centre and is mirrored across
                            // both cushions in turn.
                            tmpPos[0] = board.points[ball][0];
                            tmpPos[1] = board.points[ball][1];

                            // Mirror across two cushions
                            TableGeometry.mirrorAcrossCushion(tmpPos, i);
                            TableGeometry.mirrorAcrossCushion(tmpPos, j);

                            int zone = TableGeometry.zoneOf(tmpPos);
                            // Images too close to the cushion face point of their zone are
                            // skipped.
                            if (Rect.distanceSquared2(tmpPos, TableGeometry.cushionFacePoints[zone]) <= 25)
                                continue;

                            if (board.findCandidate(board.points[0], tmpPos, 0) != -1)
                                continue;

                            Unit u = new Unit();
                            u.positions[0] = tmpPos[0];
                            u.positions[1] = tmpPos[1];
                            u.typeA = (short) ball;
                            u.typeB = (short) ball;
                            u.indexC = -1;
                            u.targetId = -1;
                            u.angleDeg = (short) i;
                            // Fixed power 48 << 10, i.e. 0.75 in 16.16, and kind 7; no power
                            // search is done.
                            u.originX = 48 << 10;
                            u.kind = 7;
                            u.depth = 0;

                            boolean scratch = false;
                            engine.clearVelocities();
                            Rect.subtract2(tmpVector, u.positions, PoolGame2.ballPositions[0]);
                            Rect.normalizeTo2(tmpVector, tmpVector);
                            engine.setupShot(tmpVector, u.originX, u.depth, u.originY);

                            // Only a scratch (4 from probeIdle) discards the unit; which ball is
                            // hit first is not checked.
                            if (probeIdle() == 4) {
                                scratch = true;
                            }
                            engine.applyCuePositions();
                            if (!scratch) {
                                addCandidate(u);
                            }
                        }
                    }
                }
            }

            hasCandidates();
            // Position search runs only when real shots exist, not for the random fallback.
            if (!fallbackMode && hasCandidates()) {
                searchHeat();
            }
        }
    }


    /**
     * Parameters map onto fields under other names: type to typeA (ball potted), target to typeB
     * (ball hit first), slot to indexC, angle to angleDeg, rank to kind, spin to rank. The depth
     * argument is ignored and depth is always 0.
     */
    private static Unit newCandidate(int type, int target, int slot, int angle, int rank, int spin, int depth, int[] pos) {
        Unit u = new Unit();
        u.typeA = (short) type;
        u.typeB = (short) target;
        u.targetId = -1;
        u.indexC = (short) slot;
        u.angleDeg = (short) angle;
        u.kind = (short) rank;
        u.rank = (short) spin;
        u.depth = 0;
        u.positions[0] = pos[0];
        u.positions[1] = pos[1];
        return u;
    }


    /**
     * Scores the grid, picks its lowest cell, then for each top unit searches for a power that
     * leaves the cue ball in that cell, falling back to the coolest cell reached. Successes are
     * added with targetId 0.
     */
    private void searchHeat() {
        sortTop();
        int tMask = targetMask;

        // Score each cell of the 4x8 grid from the target balls' distance and pocket lines; lower is better
        int bestCell = -1;
        // Lowest score wins; ties keep the earlier cell, visited column-major from column 0 row 0.
        int bestDist = Integer.MAX_VALUE;

        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 8; row++) {
                int cell = col + (row << 2);
                int t = -1;
                int dist = 0;

                setCell(col, row);

                while ((t = MathUtil.nextSetBit(tMask, t)) != -1) {
                    int[] tPos = board.points[t];
                    int r = Rect.distance2(tPos, centerPos);
                    int val = MathUtil.div(TableGeometry.outerWidth - r, TableGeometry.outerWidth);
                    // Adds 5 * (outerWidth - r) / outerWidth, truncated toward zero; the sign test
                    // makes negatives round up, e.g. -1.5 becomes -1 rather than -2.
                    dist += MathUtil.mul(327680, val) < 0 ? -(-MathUtil.mul(327680, val) >> 16) : MathUtil.mul(327680, val) >> 16;

                    int faces = board.faceMask(t);
                    int face = -1;

                    while ((face = MathUtil.nextSetBit(faces, face)) != -1) {
                        // Only faces whose sector contains the cell centre add a term, 10 * (96 -
                        // d) / 96 with d the distance in units, truncated the same way.
                        if (!board.inSector(centerPos, t, face))
                            continue;

                        val = MathUtil.div(6291456 - Rect.distance2(centerPos, tPos), 6291456);
                        dist += MathUtil.mul(655360, val) < 0 ? -(-MathUtil.mul(655360, val) >> 16) : MathUtil.mul(655360, val) >> 16;
                    }
                }

                setRect(cell);
                heatmap[cell] = dist;

                if (dist < bestDist) {
                    bestCell = cell;
                    bestDist = dist;
                }
            }
        }

        // Try to leave the cue ball in the best cell with each top candidate
        setRect(bestCell);

        // Each top unit is copied, so sortTop's units stay untouched and the refined unit is an
        // extra candidate.
        for (int s = 0; s < topCandidates.length; s++) {
            Unit src = topCandidates[s];
            Unit u = src.copy();

            setRect(bestCell);
            setCell(bestCell % 4, bestCell / 4);
            bestHeat = 100;
            bestHeatIndex = -1;

            // Binary search for correct shot power
            int hi = 14;
            // Power runs from the unit's own power plus 2 up to 14, on the 0-28 scale; spin is
            // removed by setting originY to 0.
            int lo = (MathUtil.mul(28 << 16, u.originX) >> 16) + 2;
            u.originX = toFixed(lo);
            u.originY = 0;
            int power = lo;
            boolean ok;

            while (true) {
                u.originX = toFixed(power);

                engine.clearVelocities();
                Rect.subtract2(tmpVector, u.positions, PoolGame2.ballPositions[0]);
                Rect.normalizeTo2(tmpVector, tmpVector);
                engine.setupShot(tmpVector, u.originX, u.depth, u.originY);

                int to = -1;
                // Unlike the refinement loop, -1 also keeps the cue ball stepping here.
                while (to == -1 || to == -3) {
                    to = engine.moveBall(0, false);
                }

                int result;
                simulate: {
                    // The cue ball must first hit the unit's own object ball; anything else gives
                    // result 3.
                    if (to == u.typeA) {
                        savedPos[0] = PoolGame2.ballPositions[0][0];
                        savedPos[1] = PoolGame2.ballPositions[0][1];
                        savedPos[2] = PoolGame2.ballPositions[0][2];

                        int travelled = 0;
                        int hitMask = 0;
                        int hitTarget = 0;
                        int moved;

                        do {
                            moved = engine.moveBall(0, false);

                            curPos[0] = PoolGame2.ballPositions[0][0];
                            curPos[1] = PoolGame2.ballPositions[0][1];
                            curPos[2] = PoolGame2.ballPositions[0][2];

                            if (PoolGame2.isBallOutOfBounds(0)) {
                                engine.applyCuePositions();
                                result = 4; // Scratch
                                break simulate;
                            }

                            if (isNear(0, PoolGame2.ballPositions[0])) {
                                u.setFlag(0);
                            }

                            travelled += Rect.distance2(curPos, savedPos);

                            if (moved > 0) {
                                hitMask |= 1 << moved;
                            }

                            if (hitTarget == 0) {
                                // Does this step pass through the chosen cell?
                                boolean intersects;
                                // Cheap bounding test before the four edge rays: the step must
                                // overlap the cell's x and y range.
                                if ((savedPos[0] >= rectMin[0] || curPos[0] >= rectMin[0]) && (savedPos[0] < rectMax[0] || curPos[0] < rectMax[0])
                                        && (savedPos[1] >= rectMin[1] || curPos[1] >= rectMin[1]) && (savedPos[1] < rectMax[1] || curPos[1] < rectMax[1])) {
                                    Rect.subtract2(tmpVector, curPos, savedPos);
                                    Rect.normalizeTo2(tmpVector, tmpVector);

                                    int dist = TableGeometry.rayCushionDistance(rectMin, dirNorth, savedPos, tmpVector);
                                    // A crossing counts when the ray meets an edge at a distance
                                    // from 0 up to but not including 12 units, the cell size.
                                    if (dist >= 0 && dist < (12 << 16)) {
                                        intersects = true;
                                    } else {
                                        dist = TableGeometry.rayCushionDistance(rectMin, dirEast, savedPos, tmpVector);
                                        if (dist >= 0 && dist < (12 << 16)) {
                                            intersects = true;
                                        } else {
                                            dist = TableGeometry.rayCushionDistance(rectMax, dirSouth, savedPos, tmpVector);
                                            if (dist >= 0 && dist < (12 << 16)) {
                                                intersects = true;
                                            } else {
                                                dist = TableGeometry.rayCushionDistance(rectMax, dirWest, savedPos, tmpVector);
                                                intersects = dist >= 0 && dist < (12 << 16);
                                            }
                                        }
                                    }
                                } else {
                                    intersects = false;
                                }

                                if (intersects) {
                                    hitTarget = 2;
                                }
                            }

                            savedPos[0] = curPos[0];
                            savedPos[1] = curPos[1];
                            savedPos[2] = curPos[2];
                        } while (moved != -2);

                        u.accelerations[0] = PoolGame2.ballPositions[0][0];
                        u.accelerations[1] = PoolGame2.ballPositions[0][1];
                        u.power = travelled;
                        u.spinFlags = hitMask;

                        // Stopping within 12 units of the cell centre is success (result 1).
                        if (Rect.distance2(PoolGame2.ballPositions[0], centerPos) <= 786432) {
                            hitTarget = 1;
                        } else {
                            // Remember the lowest-scoring cell the cue ball stopped in
                            int[] cue = PoolGame2.ballPositions[0];
                            // Maps the stop point onto the grid, clamped to columns 0-3 and rows
                            // 0-7. Example: x = 20 units past -halfLengthX gives column 1.
                            int cellX = MathUtil.div(TableGeometry.halfLengthX + cue[0], 786432) >> 16;
                            int cellY = MathUtil.div(TableGeometry.halfWidthY + cue[1], 786432) >> 16;
                            if (cellX < 0) {
                                cellX = 0;
                            } else if (cellX >= 4) {
                                cellX = 3;
                            }
                            if (cellY < 0) {
                                cellY = 0;
                            } else if (cellY >= 8) {
                                cellY = 7;
                            }
                            int heat = heatmap[cellX + (cellY << 2)];
                            // Keeps the power of the coolest cell reached so far, used when no
                            // trial lands on the target cell.
                            if (heat < bestHeat) {
                                bestHeat = heat;
                                bestHeatIndex = u.originX;
                            }
                        }

                        engine.applyCuePositions();
                        result = hitTarget;
                    } else {
                        engine.applyCuePositions();
                        result = 3;
                    }
                }

                // On success, health becomes the clamped best heat and power becomes the recorded
                // power plus 13107 (0.2 in 16.16).
                if (result == 1) {
                    u.health = MathUtil.clamp(bestHeat, 0, baseScore);
                    u.originX = bestHeatIndex + 13107;
                    ok = true;
                    break;
                }
                if (result == 0) {
                    lo = power + stepSize;
                } else if (result == 3) {
                    lo = power + stepSize;
                } else if (result == 4) {
                    // A scratch lowers the upper bound by stepSize, crossing the cell by 1, and a
                    // short or wrong hit raises the lower bound.
                    hi = power - stepSize;
                } else {
                    hi = power - 1;
                }

                power = lo + (hi - lo) / 2;
                if (result != 1 && lo < hi)
                    continue;

                // When the bounds meet without landing in the cell, any stop with heat under 100
                // is still used.
                if (bestHeat < 100) {
                    u.originX = bestHeatIndex + 13107;
                    u.health = MathUtil.clamp(bestHeat, 0, baseScore);
                    ok = true;
                } else {
                    ok = false;
                }
                break;
            }

            if (ok) {
                u.targetId = 0;
                addCandidate(u);
            }
        }
    }


    /**
     * True when at least one unit has been accepted in this search.
     */
    public final boolean hasCandidates() {
        return !candidates.isEmpty();
    }


    /**
     * Scores the unit, applies the floor test, and on acceptance appends it. Example: with floor
     * 100, a score of 108 passes and moves the floor to 108, so 119 is then refused. Alternate
     * mode and power-up units skip the test.
     */
    private boolean addCandidate(Unit u) {
        u.updateValue(board);
        if (!PoolGame2.isAlternateMode() && u.score > scoreFloor + 10 && !u.isPowerUp())
            return false;
        // The floor follows the latest accepted score, even if that score is lower than the
        // previous floor.
        scoreFloor = u.score;
        u.updateHeuristic(board, preferredIndex);
        candidates.addElement(u);
        return true;
    }


    /**
     * In fallback mode returns a random candidate, or null if there are none. Otherwise it returns
     * the first unit with the largest weight above -1, or null. A chosen kind-1 unit's targetId is
     * remembered for later scoring.
     */
    public final Unit pickBest() {
        Unit best = null;

        Unit u;
        if (fallbackMode) {

            if (candidates.isEmpty())
                return null;
            int pick = PoolGame2.randomInRange(0, candidates.size() - 1);
            return (Unit) candidates.elementAt(pick);

        } else {
            int bestVal = -1;
            for (int i = 0; i < candidates.size(); i++) {
                u = (Unit) candidates.elementAt(i);
                if (u.weight > bestVal) {
                    bestVal = u.weight;
                    best = u;
                }
            }
            if (best != null && best.kind == 1) {
                preferredIndex = best.targetId;
            }
            return best;
        }
    }


    /**
     * Returns the spin for a rank. Rank 1 derives it from Dynamics.spinForDistance for the
     * cue-to-aim distance at this power, divided by power, and anything below -1.0 becomes -0.75.
     * Ranks 2 and 3 give -0.75 and +0.75; any other rank gives 0.
     */
    private int moveBonus(int[] startPos, int power, int mode) {
        int bonus = 0;

        switch (mode) {
            case 1:
            {
                int dist = Rect.distance2(startPos, board.points[0]);
                bonus = MathUtil.div(Dynamics.spinForDistance(MathUtil.mul(power, Dynamics.maxForce), dist), power);
                if (bonus < -(1 << 16))
                    bonus = -48 << 10;
                break;
            }

            case 2:
                bonus = -48 << 10;
                break;

            case 3:
                bonus = 48 << 10;
                break;

            default:
                break;
        }

        return bonus;
    }


    /**
     * The offset is the from-to-ball direction scaled to pocketRadius - 0.25, then turned 90
     * degrees either way. The side index depends on which quadrant fromPos lies in relative to the
     * ball.
     */
    private void computeNormals(int[] fromPos, int ball, int[] outCosts, int[][] outPoints) {
        // Compute points beside the ball, perpendicular to the line from fromPos
        Rect.subtract2(tmpVector, board.points[ball], fromPos);
        Rect.normalizeTo2(tmpVector, tmpVector);
        Rect.scale2(tmpVector, tmpVector, TableGeometry.pocketRadius - (1 << 16) / 4);

        // Side 0 holds the left normal when fromPos is below and left of the ball, or not below
        // and right of it; otherwise that point goes to side 1.
        int side = ((fromPos[1] < board.points[ball][1]) ? (fromPos[0] < board.points[ball][0]) : (fromPos[0] > board.points[ball][0])) ? 0 : 1;

        // Left normal
        normalBuf[0] = -tmpVector[1];
        normalBuf[1] = tmpVector[0];
        Rect.add2(normalBuf, normalBuf, board.points[ball]);
        outPoints[side][0] = normalBuf[0];
        outPoints[side][1] = normalBuf[1];
        outCosts[side] = -65536;

        side = 1 - side;

        // Right normal
        normalBuf[0] = tmpVector[1];
        normalBuf[1] = -tmpVector[0];
        Rect.add2(normalBuf, normalBuf, board.points[ball]);
        outPoints[side][0] = normalBuf[0];
        outPoints[side][1] = normalBuf[1];
        outCosts[side] = 65536;
    }


    /**
     * Tries both side points in order and returns the first whose line from the cue ball is clear
     * and whose tryChain passes; otherwise null. The depth is ±1.0 from computeNormals.
     */
    private Unit makeCandidate(int ball) {
        computeNormals(board.points[0], ball, sideCosts, sideCandidates);

        for (int i = 0; i < 2; i++) {
            if (board.findCandidate(board.points[0], sideCandidates[i], ball) != -1)
                continue;

            Unit u = new Unit();
            u.positions[0] = sideCandidates[i][0];
            u.positions[1] = sideCandidates[i][1];
            u.depth = sideCosts[i];
            u.typeA = (short) ball;
            u.indexC = -1;
            u.targetId = -1;
            u.kind = 5;
            u.rank = 0;

            if (tryChain(u)) {
                return u;
            }
        }

        return null;
    }


    /**
     * Adds at most one side-hit unit (kind 5) for each active ball.
     */
    private void addDirect() {
        int b = -1;
        while ((b = MathUtil.nextSetBit(activeMask, b)) != -1) {
            Unit u = makeCandidate(b);
            if (u != null) {
                addCandidate(u);
            }
        }
    }


    /**
     * Each active ball gives up to eight kick units (kind 6): both side points mirrored across
     * each of the four cushions, with the cushion stored in angleDeg.
     */
    private void addSides() {
        int b = -1;
        while ((b = MathUtil.nextSetBit(activeMask, b)) != -1) {
            computeNormals(board.points[0], b, sideCosts, sideCandidates);

            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 4; j++) {
                    tmpPos[0] = sideCandidates[i][0];
                    tmpPos[1] = sideCandidates[i][1];
                    TableGeometry.mirrorAcrossCushion(tmpPos, j);

                    Unit u = new Unit();
                    u.positions[0] = tmpPos[0];
                    u.positions[1] = tmpPos[1];
                    u.typeA = (short) b;
                    u.typeB = (short) b;
                    u.angleDeg = (short) j;
                    u.indexC = -1;
                    u.targetId = -1;
                    u.kind = 6;
                    u.depth = 0;

                    if (tryChain(u)) {
                        addCandidate(u);
                    }
                }
            }
        }
    }


    /**
     * Maps a power on the 0-28 scale to 16.16, e.g. 14 gives 32768 (0.5) and 28 gives 65536.
     */
    private static int toFixed(int n) {
        return MathUtil.div(n << 16, 28 << 16);
    }


    /**
     * Simulates the unit's shot from the current cue position and classifies the cue ball's first
     * contact. It returns 3 for no contact, 7 for a wrong ball, 4 for a scratch and 6 otherwise,
     * setting flag 0 if the cue ball passed near a pocket.
     */
    private int trySimulate(Unit u) {
        engine.clearVelocities();
        Rect.subtract2(tmpVector, u.positions, PoolGame2.ballPositions[0]);
        Rect.normalizeTo2(tmpVector, tmpVector);
        engine.setupShot(tmpVector, u.originX, u.depth, u.originY);

        int b = -1;
        while (b == -1 || b == -3) {
            b = engine.moveBall(0, false);
        }

        if (b == -2) {
            engine.applyCuePositions();
            return 3;
        } else if (b != u.typeA) {
            engine.applyCuePositions();
            return 7; // Hit wrong ball
        } else {
            int result = probeIdle();
            if (result == 4) {
                engine.applyCuePositions();
                return 4; // Scratch
            } else if (result == 8) {
                u.setFlag(0);
            }
            engine.applyCuePositions();
            return 6; // OK
        }
    }


    /**
     * Simulates the whole shot and returns 5 only if the cue ball first hits typeB, does not
     * scratch and, for a combination, typeB then hits typeA, and typeA ends out of bounds. A wrong
     * first contact gives 3; every other failure gives 4.
     */
    private int checkPath(Unit u) {
        engine.clearVelocities();
        Rect.subtract2(tmpVector, u.positions, PoolGame2.ballPositions[0]);
        Rect.normalizeTo2(tmpVector, tmpVector);
        engine.setupShot(tmpVector, u.originX, u.depth, u.originY);

        int b = -1;
        while (b == -1 || b == -3) {
            b = engine.moveBall(0, false);
        }

        if (b != u.typeB) {
            engine.applyCuePositions();
            return 3;
        }

        // The cue ball is run to rest before any object ball moves, and its rest point is kept in
        // accelerations.
        int result = probeIdle();
        if (result == 4) {
            engine.applyCuePositions();
            return 4; // Scratch
        } else if (result == 8) {
            u.setFlag(0);
        }

        u.accelerations[0] = PoolGame2.ballPositions[0][0];
        u.accelerations[1] = PoolGame2.ballPositions[0][1];

        // Check intermediate ball if different from final
        if (u.typeB != u.typeA) {
            // For a combination, typeB is stepped past -3 and must strike typeA.
            for (b = -3; b == -3; b = engine.moveBall(u.typeB, false)) {
                ;
            }

            if (b != u.typeA) {
                engine.applyCuePositions();
                return 4;
            }
        }

        // Check final pocket
        while ((b = engine.moveBall(u.typeA, false)) != -2) {
            ;
        }

        if (!PoolGame2.isBallOutOfBounds(u.typeA)) {
            engine.applyCuePositions();
            return 4;
        }

        engine.applyCuePositions();
        return 5; // OK
    }


    /**
     * Precondition: indexC is a valid pocket index, since pocketOpenings is read with it. A shot
     * that fails at power 14 is rejected at once. Otherwise powers 4, 4 + stepSize and so on below
     * 14 are tried, and the first that pots is kept; spin is computed once at power 14.
     */
    private boolean validate(Unit u) {
        // Compute shot direction
        Rect.subtract2(tmpVector, board.points[u.typeA], TableGeometry.pocketOpenings[u.indexC]);
        Rect.normalizeTo2(tmpVector, tmpVector);
        TableGeometry.angleOf(tmpVector);

        // Step the power up from the lowest value until the shot works
        int lo = 4;

        // Full-range test at 14 on the 0-28 scale, i.e. 0.5.
        u.originX = toFixed(14);
        u.originY = moveBonus(u.positions, u.originX, u.rank);

        if (checkPath(u) != 5)
            return false;

        int b;
        do {
            int power = lo;
            u.originX = toFixed(power);

            b = checkPath(u);
            if (b == 5) {
                return true;
            }
            // Both failure codes from checkPath raise the power by stepSize; with stepSize 2 the
            // trials are 4, 6, 8, 10 and 12.
            if (b == 3) {
                lo = power + stepSize;
            } else if (b == 4) {
                lo = power + stepSize;
            } else if (b == 4) {
                return false;
            }
        } while (b != 1 && lo < 14);
        return false;
    }


    /**
     * Static, so the settings apply to every instance; a new baseScore reaches scoreFloor at the
     * next search.
     */
    public static void configure(int baseScore, int limit, int stepSize, int depth) {
        MoveSearcher.baseScore = baseScore;
        MoveSearcher.limitValue = 15 << 16;
        MoveSearcher.stepSize = stepSize;
        MoveSearcher.searchDepth = depth;
    }


    /**
     * Finds the pocket zone of the cue ball's current position and tests whether pos lies in a
     * square box of half-size nearLimit around that zone's pocket opening. The ball argument is
     * not read.
     */
    private boolean isNear(int ball, int[] pos) {
        int cueBall = TableGeometry.zoneOf(PoolGame2.ballPositions[0]);
        int dx = MathUtil.abs(pos[0] - TableGeometry.pocketOpenings[cueBall][0]);
        int dy = MathUtil.abs(pos[1] - TableGeometry.pocketOpenings[cueBall][1]);
        return dx < nearLimit && dy < nearLimit;
    }


    /**
     * Steps the cue ball until moveBall returns -2, for at most 100 steps. It returns 4 at once if
     * the cue ball goes out of bounds, 8 if any step was near a pocket, and 9 otherwise.
     */
    private int probeIdle() {
        int b = 0;
        int result = 9;
        int limit = 100;

        while (b != -2 && limit-- > 0) {
            b = engine.moveBall(0, false);
            if (PoolGame2.isBallOutOfBounds(0)) {
                return 4; // Scratch
            }
            if (isNear(0, PoolGame2.ballPositions[0])) {
                result = 8;
            }
        }

        return result;
    }


    /**
     * Same shape as validate but uses trySimulate and only needs the right first contact. It tests
     * power 16 first, then 3, 3 + stepSize and so on below 16, returning true at the first 6 and
     * false on a wrong ball or a scratch.
     */
    private boolean tryChain(Unit u) {
        int lo = 3;

        u.originX = toFixed(16);
        u.originY = 0;

        if (trySimulate(u) != 6)
            return false;

        int result;
        do {
            int power = lo;
            u.originX = toFixed(power);
            result = trySimulate(u);

            if (result == 6)
                return true; // OK
            if (result == 7)
                return false; // Wrong ball
            if (result == 3) {
                lo = power + stepSize;
            } else if (result == 10) {
                lo = power + stepSize;
            } else if (result == 4) {
                // Scratch
                return false;
            }
        } while (result != 1 && lo < 16);
        return false;
    }


    /**
     * Sets the 12-unit cell for index col: x index col % 4 and y index col / 4, measured from
     * (-halfLengthX, -halfWidthY). Example: cell 9 starts 12 units along x and 24 along y.
     */
    private static void setRect(int col) {
        int row = col % 4;
        col = col / 4;

        rectMin[0] = row * (12 << 16) - TableGeometry.halfLengthX;
        rectMin[1] = col * (12 << 16) - TableGeometry.halfWidthY;
        rectMax[0] = rectMin[0] + (12 << 16);
        rectMax[1] = rectMin[1] + (12 << 16);
    }


    /**
     * Places centerPos at the middle of the cell with x index row and y index col, i.e. 6 units in
     * from the corner setRect would use.
     */
    private static void setCell(int row, int col) {
        centerPos[0] = row * (12 << 16) - TableGeometry.halfLengthX + (12 << 16) / 2;
        centerPos[1] = col * (12 << 16) - TableGeometry.halfWidthY + (12 << 16) / 2;
    }
}
