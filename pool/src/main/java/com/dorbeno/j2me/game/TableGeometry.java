/*
 * Models a pool table in 16.16 fixed point, where 65536 stands for 1.0, and finds where a moving
 * ball meets its cushions and pocket jaws. The static initializer derives the dimensions from a
 * few scaled constants and builds the lookup tables, but the 24 jaw points in pocketPoints stay
 * zero until initPocketPoints runs, so that call must come before any cushion query.
 * findCushionHit is the main entry: it picks one of four cushion lines and, near a pocket, hands
 * off to tryCushionTarget, which tests two jaw segments through trySegmentBounce and turns the
 * contact into a direction with reflectVelocity. All helpers share static scratch arrays plus
 * bounceFlag and lastCushionIndex, so each call overwrites the previous call's intermediate
 * results.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.graphics.Rect;
import com.dorbeno.j2me.lib.sys.MathUtil;

// =============================================================================
// TableGeometry - Table coordinates (16.16 fixed point) and cushion/pocket collision helpers
// =============================================================================

final class TableGeometry {

    /**
     * Pocket-jaw inset from each rail, 5.5 scaled by unitScale; edgeMargin is set to the same
     * value.
     */
    public static final int margin;
    public static int unitScale;
    private static int railOffset;
    private static int cornerRadius;
    private static int bevelWidth;
    private static int edgeMargin;
    private static int railWidth;
    private static int innerWidth;
    private static int innerHeight;
    public static final int pocketRadius;
    public static final int pocketSpan;
    public static final int pocketSpanAlt;
    public static final int pocketOffset;
    public static final int restitution;
    private static int cushionEndX;
    private static int cushionEndY;
    private static int middleCushionX;
    public static final int cornerOffset;
    public static final int outerWidth;
    private static int outerHeight;
    public static final int halfLengthX;
    public static final int halfWidthY;
    public static final int cornerLimit;
    public static final int pocketHalfRadius;
    private static int slackY;
    private static int slackX;
    public static final int halfSlackX;
    public static final int halfSlackY;
    public static final int cushionLimitX;
    public static final int cushionLimitY;
    /**
     * Twenty-four jaw points filled by initPocketPoints; a jaw segment is the pair of rows i and i
     * + 1, and the third column holds cornerRadius.
     */
    private static int[][] pocketPoints;
    public static final int[][] cornerAnchors;
    public static final int[] breakSpot;
    /**
     * Unit vectors (0,1), (0,-1), (1,0), (-1,0); findCushionHit and findNearestCushion use them as
     * the direction of each cushion's limit line through cornerAnchors, and tryCushionTarget turns
     * its output to face the one for its cushion.
     */
    private static int[][] cushionNormals;
    public static final int[][] pocketCenters;
    /**
     * Rows 0 and 1 hold four points on x = -halfLengthX and x = halfLengthX, rows 2 and 3 two
     * points on y = halfWidthY and y = -halfWidthY, each with a width in the third column.
     */
    private static int[][][] cushionSegments;
    /**
     * For cushions 0 to 3 (the -x, +x, +y and -y sides in findCushionHit), the first pocketPoints
     * index of each jaw segment tryCushionTarget may test; for cushions 0 and 1, entries 1 and 2
     * lie beside y = 0 and entries 0 and 3 at the ends.
     */
    private static int[][] cushionSegmentIndex;
    /**
     * Six pairs of cushionSegments rows, held as references to those same arrays, whose midpoints
     * become cushionFacePoints.
     */
    private static int[][][] segmentEnds;
    public static final int[][] cushionFacePoints;
    public static final int[][] pocketOpenings;
    public static final int[] pocketPriorities;
    private static int leftCushionInset;
    private static int bottomCushionInset;
    private static int sideBandTop;
    private static int topBandLower;
    private static int rightBandLimit;
    /**
     * Two-element scratch vectors reused by the helpers below; their contents matter only within
     * the call that wrote them, except that reflectVelocity reads hitPointBuffer as
     * trySegmentBounce left it.
     */
    private static int[] deltaBuffer;
    private static int[] normalBuffer;
    private static int[] segmentBuffer;
    private static int[] segmentDirBuffer;
    private static int[] cornerABuffer;
    private static int[] cornerBBuffer;
    /**
     * Set by trySegmentBounce only for a corner-post hit; reflectVelocity reads it to choose how
     * to build the direction, so the two must run back to back.
     */
    private static boolean bounceFlag;
    private static int[] hitPointBuffer;
    private static int[] perpBuffer;
    private static int[] reflectTmp;
    private static int[] offsetTmp;
    private static int[] centerDelta;
    private static int[] normalTmp;
    private static int[] perpTmp;
    /**
     * Cushion of the last jaw hit found by tryCushionTarget; -1 until then, and flat rail hits
     * leave it unchanged.
     */
    private static int lastCushionIndex;
    private static int[] candidatePoint;
    private static int[] ballDirection;
    /**
     * Row 0 serves targets 1 and 3, row 1 all others; both are indexed by a source in 0..5, and
     * row 1 swaps each pair 0/1, 2/3, 4/5.
     */
    private static final int[][] nextCushionTable;
    private static int[] sectorStartTable;
    private static int[] sectorEndTable;
    
    /**
     * Bounds are inclusive, so a centre exactly on ±halfLengthX or ±halfWidthY counts as on the
     * table.
     */
    public static final boolean isOnTable(int[] ballPos) {
        if (ballPos[0] >= -halfLengthX && ballPos[0] <= halfLengthX) {
            if (ballPos[1] >= -halfWidthY && ballPos[1] <= halfWidthY) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Same inclusive box test as isOnTable but against halfSlackX and halfSlackY, which take
     * pocketRadius and 64 (1/1024 unit) off the inner size before halving.
     */
    public static final boolean isInPocketZone(int[] ballPos) {
        if (ballPos[0] >= -halfSlackX && ballPos[0] <= halfSlackX) {
            if (ballPos[1] >= -halfSlackY && ballPos[1] <= halfSlackY) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Perpendicular distance of pointC from the line pointA to pointB, signed by the dot product
     * of A minus C with the line's left-hand normal, so it is positive when C lies right of the
     * direction A to B. Example: A (0,0), B (1,0), C (0,-2) gives normal (0,1), delta (0,2) and
     * result 2.
     */
    private static int signedDistance(int[] pointA, int[] pointB, int[] pointC) {
        deltaBuffer[0] = pointA[0] - pointC[0];
        deltaBuffer[1] = pointA[1] - pointC[1];
        normalBuffer[0] = -(pointB[1] - pointA[1]);
        normalBuffer[1] = pointB[0] - pointA[0];
        Rect.normalizeTo2(normalBuffer, normalBuffer);
        return Rect.dot2(normalBuffer, deltaBuffer);
    }
    
    // Parameter along (linePoint, lineDir) where it meets the line through origin
    // with the given direction; 0 if the lines are parallel.
    public static int rayCushionDistance(int[] origin, int[] direction, 
            int[] linePoint, int[] lineDir) {
        // The result counts multiples of lineDir, so it is a distance only when lineDir is unit
        // length, and a zero cannot be told from a meeting exactly at linePoint, so callers treat
        // values at or below 0 or 64 as a miss. Example: origin (0,0), direction (0,1), linePoint
        // (2,-3), lineDir (-1,0) gives numerator -2 over denom -1, so t = 2 and the meeting point
        // (0,-3).
        int deltaY = linePoint[1] - origin[1];
        int deltaX = linePoint[0] - origin[0];
        int cross1 = MathUtil.mul(direction[0], deltaY);
        int cross2 = MathUtil.mul(direction[1], deltaX);
        int denom = MathUtil.mul(direction[1], lineDir[0]) 
            - MathUtil.mul(direction[0], lineDir[1]);
        if (denom != 0) {
            int t = MathUtil.div(cross1 - cross2, denom);
            return t;
        }
        return 0;
    }
    
    /**
     * Swaps the two lines' roles so the parameter runs along direction from origin; only a meeting
     * strictly ahead writes intersection, while parallel lines or a meeting at or behind origin
     * leave it untouched and return false.
     */
    public static boolean computeIntersection(int[] intersection, int[] origin, 
            int[] direction, int[] linePoint, int[] lineDir) {
        int dist = rayCushionDistance(linePoint, lineDir, origin, direction);
        if (dist > 0) {
            intersection[0] = origin[0] + MathUtil.mul(direction[0], dist);
            intersection[1] = origin[1] + MathUtil.mul(direction[1], dist);
            return true;
        }
        return false;
    }
    
    /**
     * Tests the move fromPos to toPos against the jaw from pocketPoints[cushion] to
     * pocketPoints[cushion + 1], with the jaw line pushed threshold along its left normal so the
     * centre is held threshold away. A crossing inside both jaw and move, with 64 of slack, counts
     * if it is on the table; a near miss may report fromPos instead; when the move misses the jaw
     * span, the end point nearer the table centre is treated as a post of radius threshold.
     * Returns true with hitPoint written, setting bounceFlag only in the post case.
     */
    private static boolean trySegmentBounce(int[] hitPoint, int[] fromPos, 
            int[] toPos, int cushion, int threshold) {
        // Cleared first so a segment hit or a miss leaves it false for reflectVelocity.
        bounceFlag = false;
        Rect.subtract2(segmentBuffer, toPos, fromPos);
        // segmentBuffer becomes the unit move direction; the returned length bounds how far along
        // the move a hit may lie.
        int segmentLength = Rect.normalizeTo2(segmentBuffer, segmentBuffer);
        cornerABuffer[0] = pocketPoints[cushion][0];
        cornerABuffer[1] = pocketPoints[cushion][1];
        cornerBBuffer[0] = pocketPoints[cushion + 1][0];
        cornerBBuffer[1] = pocketPoints[cushion + 1][1];
        Rect.subtract2(segmentDirBuffer, cornerBBuffer, cornerABuffer);
        int cushionLength = Rect.normalizeTo2(segmentDirBuffer, segmentDirBuffer);
        perpBuffer[0] = -segmentDirBuffer[1];
        perpBuffer[1] = segmentDirBuffer[0];
        // Signed distances of both move ends from the unshifted jaw, taken before cornerABuffer
        // moves at the next step; only the near-miss test below uses them.
        int startDist = signedDistance(cornerABuffer, cornerBBuffer, fromPos);
        int endDist = signedDistance(cornerABuffer, cornerBBuffer, toPos);
        Rect.addScaled2(cornerABuffer, cornerABuffer, perpBuffer, threshold);
        boolean validHit = false;
        // hitDist is the parameter along the jaw where the move line crosses the shifted jaw line
        // and checkDist the parameter along the move; each must exceed 64 and fall short of its
        // own length.
        int hitDist = rayCushionDistance(fromPos, segmentBuffer, cornerABuffer, segmentDirBuffer);
        if (hitDist > 64 && hitDist < cushionLength) {
            int checkDist = rayCushionDistance(cornerABuffer, segmentDirBuffer, fromPos, segmentBuffer);
            if (checkDist > 64 && checkDist < segmentLength) {
                Rect.addScaled2(hitPointBuffer, fromPos, segmentBuffer, checkDist);
                signedDistance(cornerABuffer, cornerBBuffer, hitPointBuffer);
                if (isOnTable(hitPointBuffer)) {
                    hitPoint[0] = hitPointBuffer[0];
                    hitPoint[1] = hitPointBuffer[1];
                    return true;
                }
            }
            // Reached when the exact crossing is off the table or outside the move: if toPos ends
            // on the negative side of the jaw by less than pocketHalfRadius minus 256 (1/256 unit)
            // and its signed distance is above the start's, fromPos is reported as the contact.
            if (endDist < 0 && endDist > -pocketHalfRadius + 256 && endDist > startDist) {
                hitPoint[0] = fromPos[0];
                hitPoint[1] = fromPos[1];
                return true;
            }
        } else {
            // Missed the segment itself: test against its nearer end point
            cornerABuffer[0] = pocketPoints[cushion][0];
            cornerABuffer[1] = pocketPoints[cushion][1];
            // Restores corner A, which was shifted above, then keeps the corner with the smaller
            // squared length, the one nearer the table origin (0,0) rather than nearer the ball.
            if (Rect.lengthSquared2(cornerABuffer) < Rect.lengthSquared2(cornerBBuffer)) {
                hitPointBuffer[0] = cornerABuffer[0];
                hitPointBuffer[1] = cornerABuffer[1];
            } else {
                hitPointBuffer[0] = cornerBBuffer[0];
                hitPointBuffer[1] = cornerBBuffer[1];
            }
            // cornerPoint aliases hitPointBuffer, so the chosen corner is still there after return
            // for reflectVelocity to read.
            int[] cornerPoint = hitPointBuffer;
            int crossThreshold = 0;
            int bestDist = threshold;
            int[] nextPos = toPos;
            int[] prevPos = fromPos;
            int[] outHit = hitPoint;
            // Rebuilds the unit move direction and uses its perpendicular, so crossDist is the
            // distance along the move to the point nearest the corner.
            Rect.subtract2(segmentBuffer, nextPos, prevPos);
            int selfLen = Rect.normalizeTo2(segmentBuffer, segmentBuffer);
            segmentDirBuffer[0] = -segmentBuffer[1];
            segmentDirBuffer[1] = segmentBuffer[0];
            int crossDist = rayCushionDistance(cornerPoint, segmentDirBuffer, prevPos, segmentBuffer);
            if (crossDist > crossThreshold) {
                candidatePoint[0] = prevPos[0] + MathUtil.mul(segmentBuffer[0], crossDist);
                candidatePoint[1] = prevPos[1] + MathUtil.mul(segmentBuffer[1], crossDist);
                // candDist is the closest approach to the corner. Example: a move from (0,0)
                // toward (10,0) past a corner at (6,1) with threshold 2 gives crossDist 6 and
                // candDist 1.
                int candDist = Rect.distance2(cornerPoint, candidatePoint);
                if (candDist < bestDist) {
                    // Pulls candidatePoint back to where the centre is exactly threshold from the
                    // corner, (4.268, 0) in the example; candDist < bestDist keeps the square root
                    // inside offsetBallAlongNormal non-negative.
                    offsetBallAlongNormal(candidatePoint, prevPos, nextPos, cornerPoint, bestDist, 0);
                    int selfCheck = Rect.distance2(prevPos, candidatePoint);
                    // Accepts only contacts that do not lie beyond toPos.
                    if (selfCheck <= selfLen) {
                        outHit[0] = candidatePoint[0];
                        outHit[1] = candidatePoint[1];
                        validHit = true;
                    }
                }
            }
            if (validHit) {
                bounceFlag = true;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Finds where a circle of radius + threshold around pivot first meets the line start to end:
     * it projects pivot onto the line (reflectTmp is that foot), steps back from the foot by
     * sqrt(R^2 - d^2), with d pivot's perpendicular distance, and writes start + direction *
     * (|start - foot| - step) into offset. The distance to the foot is unsigned, and d must not
     * exceed the combined radius. Example: start (0,0), end (10,0), pivot (6,1), R 2 gives foot
     * (6,0), step about 1.732, offset (4.268, 0).
     */
    public static void offsetBallAlongNormal(int[] offset, int[] start, 
            int[] end, int[] pivot, int radius, int threshold) {
        int combinedRadius = radius + threshold;
        Rect.subtract2(centerDelta, end, start);
        Rect.normalizeTo2(normalTmp, centerDelta);
        perpTmp[0] = normalTmp[1];
        perpTmp[1] = -normalTmp[0];
        Rect.addScaled2(offsetTmp, pivot, perpTmp, combinedRadius);
        int dist = -signedDistance(start, end, pivot);
        Rect.addScaled2(reflectTmp, pivot, perpTmp, dist);
        int totalOffset = Rect.distance2(start, reflectTmp) 
            - MathUtil.sqrt(MathUtil.mul(combinedRadius, combinedRadius) 
            - MathUtil.mul(dist, dist));
        Rect.addScaled2(offset, start, normalTmp, totalOffset);
    }
    
    /**
     * Fills the 24 jaw points the static initializer only allocates, so it must run before
     * findCushionHit or any segment test. Points 0 to 3 trace the jaws around the (-x, -y) corner
     * and 8 to 11 the jaws beside y = 0 on the +x rail; the rest are mirror images: 4 to 7 flip 3
     * to 0 in x, 12 to 15 negate 0 to 3, 16 to 19 flip 3 to 0 in y, and 20 to 23 negate 8 to 11.
     * Every third column gets cornerRadius.
     */
    public static void initPocketPoints() {
        pocketPoints[0][0] = -halfLengthX + margin;
        pocketPoints[1][0] = -halfLengthX;
        pocketPoints[2][0] = -halfLengthX + railWidth;
        pocketPoints[3][0] = -halfLengthX + railWidth + edgeMargin;
        pocketPoints[0][1] = -halfWidthY + edgeMargin + railWidth;
        pocketPoints[1][1] = -halfWidthY + railWidth;
        pocketPoints[2][1] = -halfWidthY;
        pocketPoints[3][1] = -halfWidthY + margin;
        pocketPoints[4][0] = -pocketPoints[3][0];
        pocketPoints[5][0] = -pocketPoints[2][0];
        pocketPoints[6][0] = -pocketPoints[1][0];
        pocketPoints[7][0] = -pocketPoints[0][0];
        pocketPoints[4][1] = pocketPoints[3][1];
        pocketPoints[5][1] = pocketPoints[2][1];
        pocketPoints[6][1] = pocketPoints[1][1];
        pocketPoints[7][1] = pocketPoints[0][1];
        pocketPoints[8][0] = halfLengthX - margin;
        pocketPoints[9][0] = halfLengthX;
        pocketPoints[10][0] = halfLengthX;
        pocketPoints[11][0] = halfLengthX - margin;
        pocketPoints[8][1] = -railOffset - bevelWidth;
        pocketPoints[9][1] = -railOffset;
        pocketPoints[10][1] = railOffset;
        pocketPoints[11][1] = railOffset + bevelWidth;
        pocketPoints[12][0] = -pocketPoints[0][0];
        pocketPoints[13][0] = -pocketPoints[1][0];
        pocketPoints[14][0] = -pocketPoints[2][0];
        pocketPoints[15][0] = -pocketPoints[3][0];
        pocketPoints[12][1] = -pocketPoints[0][1];
        pocketPoints[13][1] = -pocketPoints[1][1];
        pocketPoints[14][1] = -pocketPoints[2][1];
        pocketPoints[15][1] = -pocketPoints[3][1];
        pocketPoints[16][0] = pocketPoints[3][0];
        pocketPoints[17][0] = pocketPoints[2][0];
        pocketPoints[18][0] = pocketPoints[1][0];
        pocketPoints[19][0] = pocketPoints[0][0];
        pocketPoints[16][1] = -pocketPoints[3][1];
        pocketPoints[17][1] = -pocketPoints[2][1];
        pocketPoints[18][1] = -pocketPoints[1][1];
        pocketPoints[19][1] = -pocketPoints[0][1];
        pocketPoints[20][0] = -pocketPoints[8][0];
        pocketPoints[21][0] = -pocketPoints[9][0];
        pocketPoints[22][0] = -pocketPoints[10][0];
        pocketPoints[23][0] = -pocketPoints[11][0];
        pocketPoints[20][1] = -pocketPoints[8][1];
        pocketPoints[21][1] = -pocketPoints[9][1];
        pocketPoints[22][1] = -pocketPoints[10][1];
        pocketPoints[23][1] = -pocketPoints[11][1];
        for (int i = 0; i < 24; i++) {
            pocketPoints[i][2] = cornerRadius;
        }
    }
    
    /**
     * Writes a unit direction along the contact surface into normal. For a post hit it takes
     * hitPointBuffer, the post, minus the second argument, which tryCushionTarget passes as the
     * contact point, normalises it and turns it a quarter turn, (x, y) to (y, -x); for a segment
     * hit it is the unit vector from pocketPoints[cushion + 1] to pocketPoints[cushion].
     */
    private static void reflectVelocity(int[] normal, int[] velocity, int cushion) {
        if (bounceFlag) {
            int[] temp = hitPointBuffer;
            int[] src = velocity;
            int[] dst = normal;
            Rect.subtract2(normal, temp, src);
            Rect.normalizeTo2(dst, dst);
            int swap = dst[0];
            dst[0] = dst[1];
            dst[1] = -swap;
        } else {
            Rect.subtract2(normal, pocketPoints[cushion], pocketPoints[cushion + 1]);
            Rect.normalizeTo2(normal, normal);
        }
    }
    
    /**
     * Tries the jaw at cushionSegmentIndex[cushion][primaryCorner], then the one at
     * secondaryCorner, each with pocketHalfRadius as contact distance; the first hit fills
     * hitPoint and a direction from reflectVelocity, flipped if needed so its dot product with
     * cushionNormals[cushion] is not negative, stores cushion in lastCushionIndex and returns it.
     * With no hit, hitPoint becomes toPos and -1 returns, normal unchanged.
     */
    private static int tryCushionTarget(int[] hitPoint, int[] normal, int cushion, 
            int primaryCorner, int secondaryCorner, int[] fromPos, int[] toPos) {
        if (trySegmentBounce(hitPoint, fromPos, toPos, cushionSegmentIndex[cushion][primaryCorner], pocketHalfRadius)) {
            reflectVelocity(normal, hitPoint, cushionSegmentIndex[cushion][primaryCorner]);
            if (Rect.dot2(normal, cushionNormals[cushion]) < 0) {
                normal[0] = -normal[0];
                normal[1] = -normal[1];
            }
            lastCushionIndex = cushion;
            return cushion;
        }
        if (trySegmentBounce(hitPoint, fromPos, toPos, cushionSegmentIndex[cushion][secondaryCorner], pocketHalfRadius)) {
            reflectVelocity(normal, hitPoint, cushionSegmentIndex[cushion][secondaryCorner]);
            if (Rect.dot2(normal, cushionNormals[cushion]) < 0) {
                normal[0] = -normal[0];
                normal[1] = -normal[1];
            }
            lastCushionIndex = cushion;
            return cushion;
        }
        hitPoint[0] = toPos[0];
        hitPoint[1] = toPos[1];
        return -1;
    }
    
    /**
     * Moves ending inside ±cushionLimitX and ±cushionLimitY return -1 with nothing written.
     * Otherwise a cushion is chosen, 0 for -x, 1 for +x, 2 for +y, 3 for -y: if fromPos is already
     * outside, by which limit it crossed, with candidatePoint its position clamped 64 inside; if
     * not, by casting the move at the four limit lines and keeping the nearest crossing within the
     * move plus 64. Near the middle of the x rails or at the ends, jaws are tried through
     * tryCushionTarget; elsewhere the flat hit at candidatePoint returns with
     * cushionNormals[cushion].
     */
    public static int findCushionHit(int[] hitPoint, int[] normal, 
            int[] fromPos, int[] toPos) {
        if (MathUtil.abs(toPos[0]) >= cushionLimitX || MathUtil.abs(toPos[1]) >= cushionLimitY) {
            int cushion = -1;
            if (MathUtil.abs(fromPos[0]) >= cushionLimitX || MathUtil.abs(fromPos[1]) >= cushionLimitY) {
                candidatePoint[0] = MathUtil.clamp(fromPos[0], -cushionLimitX + 64, cushionLimitX - 64);
                candidatePoint[1] = MathUtil.clamp(fromPos[1], -cushionLimitY + 64, cushionLimitY - 64);
                // posY is |fromPos[0]| and posX is |fromPos[1]|.
                int posY = MathUtil.abs(fromPos[0]);
                int posX = MathUtil.abs(fromPos[1]);
                // Already past an x limit: the sign of x fixes the side, and |y| below sideBandTop
                // or above topBandLower selects the middle or end jaws; between them control falls
                // through to the shared test with the clamped point.
                if (posY >= cushionLimitX) {
                    if (fromPos[0] < 0) {
                        cushion = 0;
                    } else {
                        cushion = 1;
                    }
                    if (posX < sideBandTop) {
                        return tryCushionTarget(hitPoint, normal, cushion, 1, 2, fromPos, toPos);
                    }
                    if (posX > topBandLower) {
                        return tryCushionTarget(hitPoint, normal, cushion, 0, 3, fromPos, toPos);
                    }
                } else if (posY > rightBandLimit) {
                    if (fromPos[1] < 0) {
                        cushion = 3;
                    } else {
                        cushion = 2;
                    }
                    return tryCushionTarget(hitPoint, normal, cushion, 0, 1, fromPos, toPos);
                } else {
                    // Otherwise the axis whose limit is nearer in absolute terms wins, ties going
                    // to the +y/-y cushions. Example: |x| 1.0 short of cushionLimitX and |y| 3.0
                    // past cushionLimitY give distX -1.0 and distY 3.0, so an x-side cushion is
                    // chosen.
                    int distX = posY - cushionLimitX;
                    int distY = posX - cushionLimitY;
                    if (MathUtil.abs(distX) < MathUtil.abs(distY)) {
                        if (fromPos[0] < 0) {
                            cushion = 0;
                        } else {
                            cushion = 1;
                        }
                    } else {
                        if (fromPos[1] < 0) {
                            cushion = 3;
                        } else {
                            cushion = 2;
                        }
                    }
                }
            } else {
                int minDist = 16777216;
                Rect.subtract2(ballDirection, toPos, fromPos);
                int moveDist = Rect.normalizeTo2(ballDirection, ballDirection);
                int maxDist = moveDist + 64;
                // Each limit line runs through cornerAnchors[i] along cushionNormals[i]; dist is
                // how far along the unit move it is crossed, and crossings at or behind the start
                // or more than 64 past toPos are skipped.
                for (int i = 0; i < 4; i++) {
                    int dist = rayCushionDistance(cornerAnchors[i], cushionNormals[i], fromPos, ballDirection);
                    if (dist <= 0 || dist > maxDist) continue;
                    if (dist < minDist) {
                        minDist = dist;
                        cushion = i;
                    }
                }
                // No limit line is crossed within reach, for example when the move runs parallel
                // to the only line it exceeds, so -1 returns with hitPoint and normal untouched.
                if (cushion == -1) {
                    return -1;
                }
                Rect.addScaled2(candidatePoint, fromPos, ballDirection, minDist);
            }
            // On the x rails, |y| of the contact below sideBandTop tries the middle jaws (entries
            // 1 and 2) and above topBandLower the end jaws (0 and 3); on the y rails only |x|
            // beyond rightBandLimit leads to jaws 0 and 1.
            if (cushion == 0 || cushion == 1) {
                int lateralDist = MathUtil.abs(candidatePoint[1]);
                if (lateralDist < sideBandTop) {
                    return tryCushionTarget(hitPoint, normal, cushion, 1, 2, fromPos, toPos);
                }
                if (lateralDist > topBandLower) {
                    return tryCushionTarget(hitPoint, normal, cushion, 0, 3, fromPos, toPos);
                }
            } else {
                int lateralDist = MathUtil.abs(candidatePoint[0]);
                if (lateralDist > rightBandLimit) {
                    return tryCushionTarget(hitPoint, normal, cushion, 0, 1, fromPos, toPos);
                }
            }
            // Flat rail hit at candidatePoint; lastCushionIndex is not updated on this path.
            hitPoint[0] = candidatePoint[0];
            hitPoint[1] = candidatePoint[1];
            normal[0] = cushionNormals[cushion][0];
            normal[1] = cushionNormals[cushion][1];
            return cushion;
        }
        return -1;
    }
    
    /**
     * Keeps the smallest positive parameter at which the ray meets a limit line, a distance only
     * if direction is unit length. With no line ahead it returns -1 yet still writes origin +
     * direction * 256.0, the starting minDist, into intersection.
     */
    public static int findNearestCushion(int[] intersection, int[] origin, 
            int[] direction) {
        int minDist = 16777216;
        int nearestIdx = -1;
        for (int i = 0; i < 4; i++) {
            int dist = rayCushionDistance(cornerAnchors[i], cushionNormals[i], origin, direction);
            if (dist > 0 && dist < minDist) {
                minDist = dist;
                nearestIdx = i;
            }
        }
        Rect.addScaled2(intersection, origin, direction, minDist);
        return nearestIdx;
    }
    
    /**
     * Sets bit flags for points within 24.0 of an outer edge: 1 near -x, 4 near +x, 8 near -y, 2
     * near +y, so corners get two bits. Example: x = -halfLengthX + 1.0 with y = halfWidthY - 1.0
     * gives 1 | 2 = 3; a point farther than 24.0 from every edge gives 0.
     */
    public static int cushionOutcode(int[] point, int cushion) {
        int code = 0;
        if (point[0] < -halfLengthX + 24 * 65536) {
            code = 1;
        } else if (point[0] > halfLengthX - 24 * 65536) {
            code = 4;
        }
        if (point[1] < -halfWidthY + 24 * 65536) {
            code |= 8;
        } else if (point[1] > halfWidthY - 24 * 65536) {
            code |= 2;
        }
        return code;
    }
    
    /**
     * Returns the edge, in cushionCoordinate's numbering, nearest ballPos; only distances below
     * halfWidthY count, so -1 returns when all four are at least that far, and ties go to the
     * lower index because the comparison is strict.
     */
    public static int nearestCushion(int[] ballPos) {
        int minDist = halfWidthY;
        int nearestIdx = -1;
        for (int i = 0; i < 4; i++) {
            int dist = cushionCoordinate(ballPos, i);
            if (dist < minDist) {
                minDist = dist;
                nearestIdx = i;
            }
        }
        return nearestIdx;
    }
    
    /**
     * Reads sectorStartTable; k outside 0..5 throws ArrayIndexOutOfBoundsException.
     */
    public static int getSectorStart(int k) {
        return sectorStartTable[k];
    }
    
    /**
     * Reads sectorEndTable with the same 0..5 range as getSectorStart.
     */
    public static int getSectorEnd(int k) {
        return sectorEndTable[k];
    }

    /**
     * Writes one of four points around cushionFacePoints[k]: index 0 is slackX toward -x, 1 slackY
     * toward +y, 2 slackX toward +x, 3 slackY toward -y; any other index leaves out unchanged.
     */
    public static void setPocketPoint(int[] out, int k, int index) {
        switch (index) {
            case 0: out[0] = cushionFacePoints[k][0] - slackX; out[1] = cushionFacePoints[k][1]; break;
            case 1: out[0] = cushionFacePoints[k][0]; out[1] = cushionFacePoints[k][1] + slackY; break;
            case 2: out[0] = cushionFacePoints[k][0] + slackX; out[1] = cushionFacePoints[k][1]; break;
            case 3: out[0] = cushionFacePoints[k][0]; out[1] = cushionFacePoints[k][1] - slackY; break;
        }
    }
    
    /**
     * Example: fromCushion 2 with toCushion 0 reads row 1 and gives 3, while with toCushion 1 it
     * reads row 0 and gives -1.
     */
    public static int nextCushion(int fromCushion, int toCushion) {
        int index = (toCushion == 1 || toCushion == 3) ? 0 : 1;
        return nextCushionTable[index][fromCushion];
    }
    
    /**
     * Distance from point to one outer edge, positive while inside: 0 is the -x edge, 1 the +y
     * edge, 2 the +x edge, 3 the -y edge; any other cushion gives 0.
     */
    public static int cushionCoordinate(int[] point, int cushion) {
        switch (cushion) {
            case 0: return halfLengthX + point[0];
            case 1: return halfWidthY - point[1];
            case 2: return halfLengthX - point[0];
            case 3: return halfWidthY + point[1];
        }
        return 0;
    }
    
    /**
     * Reflects point in place across x = -halfSlackX, y = halfSlackY, x = halfSlackX or y =
     * -halfSlackY for cushions 0 to 3. Example: cushion 0 with halfSlackX 10.0 turns x = -4.0 into
     * -16.0, 6.0 beyond the line as it was 6.0 inside; other cushions leave point unchanged.
     */
    public static void mirrorAcrossCushion(int[] point, int cushion) {
        switch (cushion) {
            case 0:
                point[0] -= 2 * (halfSlackX + point[0]);
                break;
            case 1:
                point[1] += 2 * (halfSlackY - point[1]);
                break;
            case 2:
                point[0] += 2 * (halfSlackX - point[0]);
                break;
            case 3:
                point[1] -= 2 * (halfSlackY + point[1]);
                break;
        }
    }
    
    /**
     * Normalises vector in place, changing the caller's array, then returns 64.0 (4194304) minus
     * asin of the unit y; for negative x the result becomes 256.0 (16777216) minus that, mirroring
     * the two halves about 128.0.
     */
    public static int angleOf(int[] vector) {
        int length = Rect.normalizeTo2(vector, vector);
        int angle = 4194304 - MathUtil.asin(vector[1]);
        if (vector[0] < 0) {
            angle = 16777216 - angle;
        }
        return angle;
    }
    
    /**
     * Splits the table into six zones numbered like pocketCenters: even for x <= 0, odd for x > 0,
     * with 0/1 above halfWidthY / 2, 4/5 below its negative and 2/3 between. Points exactly on x =
     * 0 go to the even side, points exactly on a band edge to the middle zones.
     */
    public static int zoneOf(int[] pos) {
        if (pos[0] > 0) {
            if (pos[1] > halfWidthY >> 1) {
                return 1;
            }
            if (pos[1] < -(halfWidthY >> 1)) {
                return 5;
            }
            return 3;
        }
        if (pos[1] > halfWidthY >> 1) {
            return 0;
        }
        if (pos[1] < -(halfWidthY >> 1)) {
            return 4;
        }
        return 2;
    }
    
    static {
        // Fields are assigned in dependency order: unitScale first because most lengths are
        // multiplied by it, then the half-extents before the limits, anchors and tables built from
        // them; railOffset and railWidth are not multiplied by unitScale.
        unitScale = MathUtil.parseFixed("0.39370");
        railOffset = MathUtil.parseFixed("1.969");
        margin = MathUtil.mul(MathUtil.parseFixed("5.5"), unitScale);
        cornerRadius = MathUtil.mul(MathUtil.parseFixed("4.3"), unitScale);
        bevelWidth = MathUtil.mul(MathUtil.parseFixed("2.0"), unitScale);
        edgeMargin = margin;
        railWidth = MathUtil.parseFixed("3.5");
        innerWidth = MathUtil.mul(MathUtil.parseFixed("225.0"), unitScale);
        innerHeight = MathUtil.mul(MathUtil.parseFixed("113.0"), unitScale);
        pocketRadius = MathUtil.mul(MathUtil.parseFixed("6.1"), unitScale);
        pocketSpan = innerWidth / 4;
        pocketSpanAlt = innerWidth / 4;
        pocketOffset = MathUtil.mul(MathUtil.parseFixed("78.0"), unitScale);
        restitution = MathUtil.parseFixed("0.23");
        cushionEndX = MathUtil.mul(MathUtil.parseFixed("59.0"), unitScale);
        cushionEndY = MathUtil.mul(MathUtil.parseFixed("115.0"), unitScale);
        middleCushionX = MathUtil.mul(MathUtil.parseFixed("62.0"), unitScale);
        cornerOffset = innerWidth / 4 + margin;
        outerWidth = innerWidth + (margin << 1);
        outerHeight = innerHeight + (margin << 1);
        // The x half-extent comes from outerHeight, built from innerHeight, and the y half-extent
        // from outerWidth, built from the larger innerWidth, so the long axis is y, as
        // pocketCenters and zoneOf also lay it out.
        halfLengthX = outerHeight >> 1;
        halfWidthY = outerWidth >> 1;
        // 393216 is 6.0 in 16.16, so cornerLimit is innerHeight / 6.
        cornerLimit = MathUtil.div(innerHeight, 393216);
        pocketHalfRadius = pocketRadius >> 1;
        slackY = innerWidth - pocketRadius - 64;
        slackX = innerHeight - pocketRadius - 64;
        halfSlackX = slackX >> 1;
        halfSlackY = slackY >> 1;
        // The |x| and |y| past which findCushionHit starts looking, with 64 (1/1024 unit) of
        // slack.
        cushionLimitX = halfLengthX - pocketHalfRadius - margin - 64;
        cushionLimitY = halfWidthY - pocketHalfRadius - margin - 64;
        pocketPoints = new int[24][3];
        // Each anchor lies at x = ±(cushionLimitX + 64), y = ±(cushionLimitY + 64); anchor i with
        // cushionNormals[i] gives the limit line of cushion i.
        cornerAnchors = new int[][] {
            { -halfLengthX + pocketHalfRadius + margin, -halfWidthY + pocketHalfRadius + margin },
            { halfLengthX - pocketHalfRadius - margin, halfWidthY - pocketHalfRadius - margin },
            { -halfLengthX + pocketHalfRadius + margin, halfWidthY - pocketHalfRadius - margin },
            { halfLengthX - pocketHalfRadius - margin, -halfWidthY + pocketHalfRadius + margin }
        };
        // On x = 0, a quarter of innerWidth toward -y.
        breakSpot = new int[] { 0, -pocketSpan };
        cushionNormals = new int[][] {
            { 0, 65536 },
            { 0, -65536 },
            { 65536, 0 },
            { -65536, 0 }
        };
        pocketCenters = new int[][] {
            { -cushionEndX, cushionEndY, railOffset },
            { cushionEndX, cushionEndY, railOffset },
            { -middleCushionX, 0, railOffset },
            { middleCushionX, 0, railOffset },
            { -cushionEndX, -cushionEndY, railOffset },
            { cushionEndX, -cushionEndY, railOffset }
        };
        cushionSegments = new int[][][] {
            {
                { -halfLengthX, -halfWidthY + railWidth + edgeMargin, edgeMargin },
                { -halfLengthX, -railOffset - bevelWidth, bevelWidth },
                { -halfLengthX, railOffset + bevelWidth, bevelWidth },
                { -halfLengthX, halfWidthY - railWidth - edgeMargin, edgeMargin }
            },
            {
                { halfLengthX, -halfWidthY + railWidth + edgeMargin, edgeMargin },
                { halfLengthX, -railOffset - bevelWidth, bevelWidth },
                { halfLengthX, railOffset + bevelWidth, bevelWidth },
                { halfLengthX, halfWidthY - railWidth - edgeMargin, edgeMargin }
            },
            {
                { -halfLengthX + railWidth + edgeMargin, halfWidthY, edgeMargin },
                { halfLengthX - railWidth - edgeMargin, halfWidthY, edgeMargin }
            },
            {
                { -halfLengthX + railWidth + edgeMargin, -halfWidthY, edgeMargin },
                { halfLengthX - railWidth - edgeMargin, -halfWidthY, edgeMargin }
            }
        };
        cushionSegmentIndex = new int[][] {
            { 0, 22, 20, 18 },
            { 6, 8, 10, 12 },
            { 16, 14 },
            { 2, 4 }
        };
        // Rows are shared with cushionSegments, so writing through one changes the other.
        segmentEnds = new int[][][] {
            { cushionSegments[0][3], cushionSegments[2][0] },
            { cushionSegments[2][1], cushionSegments[1][3] },
            { cushionSegments[0][1], cushionSegments[0][2] },
            { cushionSegments[1][2], cushionSegments[1][1] },
            { cushionSegments[3][0], cushionSegments[0][0] },
            { cushionSegments[1][0], cushionSegments[3][1] }
        };
        // 131072 is 2.0, so each face point is the midpoint of its segmentEnds pair; entries 2 and
        // 3, midpoints on the -x and +x rails at y = 0, are also shifted by pocketHalfRadius * 2.0
        // toward the table centre.
        cushionFacePoints = new int[][] {
            {
                MathUtil.div(segmentEnds[0][0][0] + segmentEnds[0][1][0], 131072),
                MathUtil.div(segmentEnds[0][0][1] + segmentEnds[0][1][1], 131072)
            },
            {
                MathUtil.div(segmentEnds[1][0][0] + segmentEnds[1][1][0], 131072),
                MathUtil.div(segmentEnds[1][0][1] + segmentEnds[1][1][1], 131072)
            },
            {
                MathUtil.div(segmentEnds[2][0][0] + segmentEnds[2][1][0], 131072) + MathUtil.mul(pocketHalfRadius, 131072),
                MathUtil.div(segmentEnds[2][0][1] + segmentEnds[2][1][1], 131072)
            },
            {
                MathUtil.div(segmentEnds[3][0][0] + segmentEnds[3][1][0], 131072) - MathUtil.mul(pocketHalfRadius, 131072),
                MathUtil.div(segmentEnds[3][0][1] + segmentEnds[3][1][1], 131072)
            },
            {
                MathUtil.div(segmentEnds[4][0][0] + segmentEnds[4][1][0], 131072),
                MathUtil.div(segmentEnds[4][0][1] + segmentEnds[4][1][1], 131072)
            },
            {
                MathUtil.div(segmentEnds[5][0][0] + segmentEnds[5][1][0], 131072),
                MathUtil.div(segmentEnds[5][0][1] + segmentEnds[5][1][1], 131072)
            }
        };
        // Same positions as pocketCenters with a zero third column in place of railOffset.
        pocketOpenings = new int[][] {
            { pocketCenters[0][0], pocketCenters[0][1], 0 },
            { pocketCenters[1][0], pocketCenters[1][1], 0 },
            { pocketCenters[2][0], pocketCenters[2][1], 0 },
            { pocketCenters[3][0], pocketCenters[3][1], 0 },
            { pocketCenters[4][0], pocketCenters[4][1], 0 },
            { pocketCenters[5][0], pocketCenters[5][1], 0 }
        };
        pocketPriorities = new int[] {
            96 * 65536,
            160 * 65536,
            64 * 65536,
            192 * 65536,
            32 * 65536,
            224 * 65536
        };
        leftCushionInset = -halfLengthX + margin;
        bottomCushionInset = -halfWidthY + margin;
        // Band limits for findCushionHit: sideBandTop matches |y| of pocketPoints 8 and 11,
        // topBandLower |y| of pocketPoints 0 and rightBandLimit |x| of pocketPoints 3.
        sideBandTop = railOffset + bevelWidth;
        topBandLower = halfWidthY - railWidth - edgeMargin;
        rightBandLimit = halfLengthX - railWidth - edgeMargin;
        deltaBuffer = new int[2];
        normalBuffer = new int[2];
        segmentBuffer = new int[2];
        segmentDirBuffer = new int[2];
        cornerABuffer = new int[2];
        cornerBBuffer = new int[2];
        bounceFlag = false;
        hitPointBuffer = new int[2];
        perpBuffer = new int[2];
        reflectTmp = new int[2];
        offsetTmp = new int[2];
        centerDelta = new int[2];
        normalTmp = new int[2];
        perpTmp = new int[2];
        lastCushionIndex = -1;
        candidatePoint = new int[2];
        ballDirection = new int[2];
        nextCushionTable = new int[][] {
            { 4, 5, -1, -1, 0, 1 },
            { 1, 0, 3, 2, 5, 4 }
        };
        sectorStartTable = new int[] { 12, 5, 4, 1, 6, 3 };
        sectorEndTable = new int[] { 3, 6, 1, 4, 9, 12 };
    }
}
