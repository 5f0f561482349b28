/*
 * Defines the fixed-point geometry of a pocket table that is centred on the origin and symmetric
 * about both axes, and answers wall and pocket-jaw contact queries against it. Static constants
 * derive wall lines, rail ends, pocket positions and index tables from a few literals, most of
 * them multiplied by scale. cushionPoints is filled at run time by initCushionPoints, which must
 * run before any jaw test. The main path is resolveBallBoundary: from a ball's previous and
 * current positions it picks the wall crossed, then either returns a straight-wall contact or
 * calls pickCushionSegment. pickCushionSegment tries two jaw edges with findCushionContact, which
 * falls back to findBallCushionHit and adjustBallPosition around a jaw end. These methods share
 * static scratch vectors, and getCushionTangent reads the reflectedFlag and tmpResult left by the
 * findCushionContact call just before it, so calls must not interleave.
 */
package unnamed;

public final class PoolTable {
    /**
     * Each length built with FixedMath.multiply(..., scale) is a literal converted by this factor,
     * including margin, ballRadius, railThickness, the table sizes and the pocket sizes, while
     * unitOffset, cushionDepth and friction are parsed without it.
     */
    public static final int scale = FixedMath.parse("0.39370");

    public static final int unitOffset = FixedMath.parse("1.969");

    public static final int margin = FixedMath.multiply(FixedMath.parse("5.5"), scale);

    public static final int ballRadius = FixedMath.multiply(FixedMath.parse("4.3"), scale);

    public static final int railThickness = FixedMath.multiply(FixedMath.parse("2.0"), scale);

    /**
     * cushionInset equals margin, which is why cushionPoints[0] and cushionPoints[3] mirror each
     * other across the diagonal through their corner.
     */
    public static final int cushionInset = margin;

    public static final int cushionDepth = FixedMath.parse("3.5");

    public static final int tableWidth = FixedMath.multiply(FixedMath.parse("225.0"), scale);

    public static final int tableHeight = FixedMath.multiply(FixedMath.parse("113.0"), scale);

    public static final int pocketRadius = FixedMath.multiply(FixedMath.parse("6.1"), scale);

    public static final int bandOffset = tableWidth / 4;

    public static final int sideSpacing = tableWidth / 4;

    public static final int pocketMouth = FixedMath.multiply(FixedMath.parse("78.0"), scale);

    public static final int friction = FixedMath.parse("0.23");

    public static final int pocketHalfWidth = FixedMath.multiply(FixedMath.parse("59.0"), scale);

    public static final int pocketDepth = FixedMath.multiply(FixedMath.parse("115.0"), scale);

    public static final int cornerPocketOffset = FixedMath.multiply(FixedMath.parse("62.0"), scale);

    public static final int sideCushionX = tableWidth / 4 + margin;

    public static final int outerWidth = tableWidth + margin * 2;

    public static final int outerHeight = tableHeight + margin * 2;

    /**
     * halfWidth is half of outerHeight and halfHeight is half of outerWidth, so x spans the
     * table's height and the longer tableWidth runs along y; every bound below follows this
     * layout.
     */
    public static final int halfWidth = outerHeight >> 1;

    public static final int halfHeight = outerWidth >> 1;

    public static final int scaledHeight = FixedMath.divide(tableHeight, 393216);

    public static final int pocketHalfRadius = pocketRadius >> 1;

    /**
     * Each lane length takes pocketRadius plus 64 off a playing dimension, and halving gives
     * innerHalfWidth and innerHalfHeight, which isInsidePocketZone and reflectAcrossSide use;
     * endLaneLength comes from tableHeight and so bounds x.
     */
    public static final int sideLaneLength = tableWidth - pocketRadius - 64;

    public static final int endLaneLength = tableHeight - pocketRadius - 64;

    public static final int innerHalfWidth = endLaneLength >> 1;

    public static final int innerHalfHeight = sideLaneLength >> 1;

    /**
     * pocketLimitX and pocketLimitY sit 64 inside the wall lines defined by cushionSegments, which
     * lie at ±(halfWidth - pocketHalfRadius - margin) and ±(halfHeight - pocketHalfRadius -
     * margin).
     */
    public static final int pocketLimitX = halfWidth - pocketHalfRadius - margin - 64;

    public static final int pocketLimitY = halfHeight - pocketHalfRadius - margin - 64;

    /**
     * Filled by initCushionPoints with 24 jaw points, four per opening, in this order: corner
     * (-x,-y), corner (+x,-y), the y = 0 opening on +x, corner (+x,+y), corner (-x,+y), and the y
     * = 0 opening on -x. A segment index i means the edge from point i to point i+1, so usable
     * indices stop at 22. Column 2 holds ballRadius.
     */
    public static int[][] cushionPoints = new int[24][3];

    /**
     * Holds one point on each wall line and is used with the same row of cushionNormals as the
     * line's direction. Row 0 is the line x = -halfWidth + pocketHalfRadius + margin, row 1 its
     * mirror on +x, row 2 the matching line on +y and row 3 the one on -y.
     */
    public static final int[][] cushionSegments = {
        {
            -halfWidth + pocketHalfRadius + margin, -halfHeight + pocketHalfRadius + margin
        },
        {
            halfWidth - pocketHalfRadius - margin, halfHeight - pocketHalfRadius - margin
        },
        {
            -halfWidth + pocketHalfRadius + margin, halfHeight - pocketHalfRadius - margin
        },
        {
            halfWidth - pocketHalfRadius - margin, -halfHeight + pocketHalfRadius + margin
        }
    };

    public static final int[] offsetVector = {0, -bandOffset};

    /**
     * Axis vectors of length 65536. They serve as the direction of each wall line in the
     * intersection searches and are returned as normalOut for straight walls, so sides 0 and 1
     * point along y and sides 2 and 3 along x. pickCushionSegment flips jaw tangents to agree in
     * sign with them.
     */
    public static final int[][] cushionNormals = {
        {
            0, 65536
        },
        {
            0, -65536
        },
        {
            65536, 0
        },
        {
            -65536, 0
        }
    };

    /**
     * Six pocket positions with unitOffset as the third value. Rows 0 and 1 lie on +y, rows 2 and
     * 3 on y = 0, and rows 4 and 5 on -y, with even rows on -x; getPocketZone returns indices in
     * this same layout.
     */
    public static final int[][] pocketCenters = {
        {
            -pocketHalfWidth, pocketDepth, unitOffset
        },
        {
            pocketHalfWidth, pocketDepth, unitOffset
        },
        {
            -cornerPocketOffset, 0, unitOffset
        },
        {
            cornerPocketOffset, 0, unitOffset
        },
        {
            -pocketHalfWidth, -pocketDepth, unitOffset
        },
        {
            pocketHalfWidth, -pocketDepth, unitOffset
        }
    };

    /**
     * Rail ends where the cushions stop at each opening, grouped by wall. Groups 0 and 1 lie on x
     * = -halfWidth and x = +halfWidth and list, from -y to +y, a corner end, the two ends around
     * the y = 0 opening and the other corner end. Groups 2 and 3 hold the two corner ends on y =
     * +halfHeight and y = -halfHeight.
     */
    public static final int[][][] cushionEndpoints = {
        {
            {
                -halfWidth, -halfHeight + cushionDepth + cushionInset, cushionInset
            },
            {
                -halfWidth, -unitOffset - railThickness, railThickness
            },
            {
                -halfWidth, unitOffset + railThickness, railThickness
            },
            {
                -halfWidth, halfHeight - cushionDepth - cushionInset, cushionInset
            }
        },
        {
            {
                halfWidth, -halfHeight + cushionDepth + cushionInset, cushionInset
            },
            {
                halfWidth, -unitOffset - railThickness, railThickness
            },
            {
                halfWidth, unitOffset + railThickness, railThickness
            },
            {
                halfWidth, halfHeight - cushionDepth - cushionInset, cushionInset
            }
        },
        {
            {
                -halfWidth + cushionDepth + cushionInset, halfHeight, cushionInset
            },
            {
                halfWidth - cushionDepth - cushionInset, halfHeight, cushionInset
            }
        },
        {
            {
                -halfWidth + cushionDepth + cushionInset, -halfHeight, cushionInset
            },
            {
                halfWidth - cushionDepth - cushionInset, -halfHeight, cushionInset
            }
        },
    };

    /**
     * For each side, lists the first cushionPoints index of each jaw edge that resolveBallBoundary
     * may test there. On sides 0 and 1, slots 1 and 2 bracket the y = 0 opening and slots 0 and 3
     * are the corner jaws; sides 2 and 3 have only their two corner jaws.
     */
    public static final int[][] segmentIndices = {
        {
            0, 22, 20, 18
        },
        {
            6, 8, 10, 12
        },
        {
            16, 14
        },
        {
            2, 4
        }
    };

    /**
     * Pairs the two rail ends that bound each opening, in pocketCenters order: 0 and 1 are the +y
     * corners, 2 and 3 the y = 0 openings on -x and +x, and 4 and 5 the -y corners.
     */
    public static final int[][][] segmentEnds = {
        {
            cushionEndpoints[0][3], cushionEndpoints[2][0]
        },
        {
            cushionEndpoints[2][1], cushionEndpoints[1][3]
        },
        {
            cushionEndpoints[0][1], cushionEndpoints[0][2]
        },
        {
            cushionEndpoints[1][2], cushionEndpoints[1][1]
        },
        {
            cushionEndpoints[3][0], cushionEndpoints[0][0]
        },
        {
            cushionEndpoints[1][0], cushionEndpoints[3][1]
        }
    };

    /**
     * Each anchor is the midpoint of a segmentEnds pair, found by dividing the summed coordinates
     * by 131072, which is two at the scale where the axis vectors are 65536 long. Anchors 2 and 3
     * are then moved toward x = 0 by FixedMath.multiply(pocketHalfRadius, 131072); anchor 2, for
     * example, starts at x = -halfWidth and has that amount added.
     */
    public static final int[][] pocketAnchors = {
        {
            FixedMath.divide(segmentEnds[0][0][0] + segmentEnds[0][1][0], 131072),
            FixedMath.divide(segmentEnds[0][0][1] + segmentEnds[0][1][1], 131072)
        },
        {
            FixedMath.divide(segmentEnds[1][0][0] + segmentEnds[1][1][0], 131072),
            FixedMath.divide(segmentEnds[1][0][1] + segmentEnds[1][1][1], 131072)
        },
        {
            FixedMath.divide(segmentEnds[2][0][0] + segmentEnds[2][1][0], 131072) + FixedMath.multiply(pocketHalfRadius, 131072),
            FixedMath.divide(segmentEnds[2][0][1] + segmentEnds[2][1][1], 131072)
        },
        {
            FixedMath.divide(segmentEnds[3][0][0] + segmentEnds[3][1][0], 131072) - FixedMath.multiply(pocketHalfRadius, 131072),
            FixedMath.divide(segmentEnds[3][0][1] + segmentEnds[3][1][1], 131072)
        },
        {
            FixedMath.divide(segmentEnds[4][0][0] + segmentEnds[4][1][0], 131072),
            FixedMath.divide(segmentEnds[4][0][1] + segmentEnds[4][1][1], 131072)
        },
        {
            FixedMath.divide(segmentEnds[5][0][0] + segmentEnds[5][1][0], 131072),
            FixedMath.divide(segmentEnds[5][0][1] + segmentEnds[5][1][1], 131072)
        }
    };

    /**
     * Same x and y as pocketCenters, with a zero third component instead of unitOffset.
     */
    public static final int[][] pocketVectors = {
        {
            pocketCenters[0][0], pocketCenters[0][1], 0
        },
        {
            pocketCenters[1][0], pocketCenters[1][1], 0
        },
        {
            pocketCenters[2][0], pocketCenters[2][1], 0
        },
        {
            pocketCenters[3][0], pocketCenters[3][1], 0
        },
        {
            pocketCenters[4][0], pocketCenters[4][1], 0
        },
        {
            pocketCenters[5][0], pocketCenters[5][1], 0
        }
    };

    public static final int[] pocketCodes = {
        0x600000,
        0xA00000,
        0x400000,
        0xC00000,
        0x200000,
        0xE00000
    };

    public static final int leftInnerX = -halfWidth + margin;

    public static final int topInnerY = -halfHeight + margin;

    /**
     * These limits match the cushionEndpoints coordinates. An |y| below lowerCushionLimit lies in
     * the y = 0 opening, and an |y| above upperCushionLimit or an |x| above rightCushionLimit lies
     * in a corner opening, where resolveBallBoundary switches from a straight wall to jaw edges.
     */
    public static final int lowerCushionLimit = unitOffset + railThickness;

    public static final int upperCushionLimit = halfHeight - cushionDepth - cushionInset;

    public static final int rightCushionLimit = halfWidth - cushionDepth - cushionInset;

    /**
     * Scratch vectors shared by the methods below; every call overwrites them, so results must be
     * copied out before the next call.
     */
    private static int[] tmpOffset = new int[2];

    private static int[] tmpNormal = new int[2];

    private static int[] tmpDirection = new int[2];

    private static int[] tmpPerp = new int[2];

    private static int[] tmpStart = new int[2];

    private static int[] tmpEnd = new int[2];

    /**
     * Set by findCushionContact when the contact came from rounding a jaw end instead of the jaw
     * edge; tmpResult then holds that jaw end, and getCushionTangent reads both.
     */
    private static boolean reflectedFlag = false;

    private static int[] tmpResult = new int[2];

    private static int[] tmpEndPerp = new int[2];

    /**
     * outPoint and outTangent are written by adjustBallPosition. outPoint is the obstacle centre
     * projected onto the path, and outTangent is the centre moved sumRadius along edgeNormal.
     */
    public static int[] outPoint = new int[2];

    public static int[] outTangent = new int[2];

    public static int[] tmpEdge = new int[2];

    public static int[] edgeUnit = new int[2];

    public static int[] edgeNormal = new int[2];

    /**
     * Side of the latest successful pickCushionSegment; a failed pick leaves it unchanged.
     */
    public static int lastSegment = -1;

    private static int[] tmpHit = new int[2];

    private static int[] tmpRay = new int[2];

    public static final boolean isInsideTable(int[] point) {
        // Bounds are inclusive, so a point exactly on ±halfWidth or ±halfHeight counts as inside.
        if (point[0] < -halfWidth || point[0] > halfWidth || point[1] < -halfHeight || point[1] > halfHeight) {
            return false;
        }
        return true;
    }

    public static final boolean isInsidePocketZone(int[] point) {
        // The same inclusive test, against the smaller innerHalfWidth by innerHalfHeight box.
        if (point[0] < -innerHalfWidth || point[0] > innerHalfWidth || point[1] < -innerHalfHeight || point[1] > innerHalfHeight) {
            return false;
        }
        return true;
    }

    /**
     * Returns the signed perpendicular distance of segEnd from the line through point toward
     * segStart. The normal is segStart - point turned a quarter turn counterclockwise and
     * normalised, then dotted with point - segEnd, so the result is negative on the side the
     * normal faces. Callers pass the line's two points first and the tested point last.
     */
    public static final int sideOfSegment(int[] point, int[] segStart, int[] segEnd) {
        int result;
        tmpOffset[0] = point[0] - segEnd[0];
        tmpOffset[1] = point[1] - segEnd[1];
        tmpNormal[0] = -(segStart[1] - point[1]);
        tmpNormal[1] = segStart[0] - point[0];
        VectorMath.normalize(tmpNormal, tmpNormal);
        result = VectorMath.dot(tmpNormal, tmpOffset);
        return result;
    }

    /**
     * Solves for t so that otherOrigin + t*otherDir lies on the line through origin along dir, and
     * t is a distance when otherDir has unit length. Parallel lines give 0, which every caller
     * rejects because each requires t above 0 or 64. Example in plain units: origin (0,0), dir
     * (0,1), otherOrigin (5,0) and otherDir (-1,0) give num1 0, num2 5 and denom -1, so t = 5.
     */
    public static final int segmentIntersectionT(int[] origin, int[] dir, int[] otherOrigin, int[] otherDir) {
        int num1 = FixedMath.multiply(dir[0], otherOrigin[1] - origin[1]);
        int num2 = FixedMath.multiply(dir[1], otherOrigin[0] - origin[0]);
        int t, denom;
        denom = FixedMath.multiply(dir[1], otherDir[0]) - FixedMath.multiply(dir[0], otherDir[1]);
        if (denom == 0) {
            t = 0;
        } else {
            t = FixedMath.divide(num1 - num2, denom);
        }
        return t;
    }

    /**
     * seg0 and seg1 act as the point and direction of the line, and t is measured along dir from
     * origin; result is written only when t > 0.
     */
    public static final boolean advanceAlongRay(int[] result, int[] origin, int[] dir, int[] seg0, int[] seg1) {
        int t;
        if ((t = segmentIntersectionT(seg0, seg1, origin, dir)) > 0) {
            result[0] = origin[0] + FixedMath.multiply(dir[0], t);
            result[1] = origin[1] + FixedMath.multiply(dir[1], t);
            return true;
        }
        return false;
    }

    /**
     * Finds where a point moving from start to end first comes within radius1 + radius2 of center.
     * t is the distance along the path to the point closest to center, and only approaches ahead
     * of start count, only when that closest distance is below the sum. adjustBallPosition then
     * moves tmpHit back to first contact, and the hit is rejected if that lies beyond end; result
     * is untouched on false.
     */
    public static final boolean findBallCushionHit(int[] result, int[] start, int[] end, int[] center, int radius1, int radius2) {
        VectorMath.subtract(tmpDirection, end, start);
        int travel = VectorMath.normalize(tmpDirection, tmpDirection);
        tmpPerp[0] = -tmpDirection[1];
        tmpPerp[1] = tmpDirection[0];
        int t;
        if ((t = segmentIntersectionT(center, tmpPerp, start, tmpDirection)) > 0) {
            tmpHit[0] = start[0] + FixedMath.multiply(tmpDirection[0], t);
            tmpHit[1] = start[1] + FixedMath.multiply(tmpDirection[1], t);
            int dist;
            if ((dist = VectorMath.distance(center, tmpHit)) < radius1 + radius2) {
                adjustBallPosition(tmpHit, start, end, center, radius1, radius2);
                int travelled;
                if ((travelled = VectorMath.distance(start, tmpHit)) <= travel) {
                    result[0] = tmpHit[0];
                    result[1] = tmpHit[1];
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tests the path from start to end against the jaw edge from cushionPoints[segment] to
     * cushionPoints[segment + 1]. This needs segment ≤ 22 and initCushionPoints to have run;
     * result is written only when true is returned.
     */
    public static final boolean findCushionContact(int[] result, int[] start, int[] end, int segment, int radius) {
        reflectedFlag = false;
        VectorMath.subtract(tmpDirection, end, start);
        int travel = VectorMath.normalize(tmpDirection, tmpDirection);
        tmpStart[0] = cushionPoints[segment][0];
        tmpStart[1] = cushionPoints[segment][1];
        tmpEnd[0] = cushionPoints[segment + 1][0];
        tmpEnd[1] = cushionPoints[segment + 1][1];
        VectorMath.subtract(tmpPerp, tmpEnd, tmpStart);
        int edgeLength = VectorMath.normalize(tmpPerp, tmpPerp);
        tmpEndPerp[0] = -tmpPerp[1];
        tmpEndPerp[1] = tmpPerp[0];
        // Signed distances of start and end from the unshifted jaw line, taken before tmpStart
        // moves; only the fallback test below uses them.
        int side1 = sideOfSegment(tmpStart, tmpEnd, start);
        int side2 = sideOfSegment(tmpStart, tmpEnd, end);
        int hit1;
        int hit2;
        // Moving the edge's start by radius along its left perpendicular offsets the whole edge by
        // radius. hit1 is where the path's line meets the offset edge, measured along the edge,
        // and it must fall strictly between 64 and edgeLength.
        VectorMath.addScaled(tmpStart, tmpStart, tmpEndPerp, radius);
        if ((hit1 = segmentIntersectionT(start, tmpDirection, tmpStart, tmpPerp)) > 64 && hit1 < edgeLength) {
            // hit2 is the distance along the path to the offset edge. It must exceed 64, so
            // contacts within 64 of start are ignored, and must stay below travel, so the contact
            // lies within this step.
            if ((hit2 = segmentIntersectionT(tmpStart, tmpPerp, start, tmpDirection)) > 64 && hit2 < travel) {
                VectorMath.addScaled(tmpResult, start, tmpDirection, hit2);
                int savedSide = sideOfSegment(tmpStart, tmpEnd, tmpResult);
                // A contact outside the table rectangle is dropped and falls through to the next
                // test.
                if (isInsideTable(tmpResult)) {
                    result[0] = tmpResult[0];
                    result[1] = tmpResult[1];
                    return true;
                }
            }
            // Reports the ball at start when end lies behind the jaw line by less than
            // pocketHalfRadius - 256 and has a larger signed distance than start. Example: side1
            // -900 and side2 -300 return start whenever pocketHalfRadius exceeds 556.
            if (side2 < 0 && side2 > -pocketHalfRadius + 256 && side2 > side1) {
                result[0] = start[0];
                result[1] = start[1];
                return true;
            }
        } else {
            // The path misses the edge span, so the jaw end with the smaller squared length, the
            // one nearer the origin, is treated as a round obstacle; tmpResult keeps that point
            // for getCushionTangent.
            tmpStart[0] = cushionPoints[segment][0];
            tmpStart[1] = cushionPoints[segment][1];
            if (VectorMath.lengthSquared(tmpStart) < VectorMath.lengthSquared(tmpEnd)) {
                tmpResult[0] = tmpStart[0];
                tmpResult[1] = tmpStart[1];
            } else {
                tmpResult[0] = tmpEnd[0];
                tmpResult[1] = tmpEnd[1];
            }
            if (findBallCushionHit(result, start, end, tmpResult, radius, 0)) {
                reflectedFlag = true;
                return true;
            }
        }
        return false;
    }

    /**
     * For a path from `from` to `to` that passes within radius1 + radius2 of center, returns the
     * point where the distance first equals that sum. side is the signed distance of center from
     * the path line, and outPoint is center projected onto the line. The contact lies half a
     * chord, sqrt(sum² - side²), before outPoint; for example, sum 5, side 3 and outPoint 10 from
     * `from` give a chord half of 4 and a result 6 along the path. |side| must not exceed the sum,
     * which findBallCushionHit checks first.
     */
    public static final void adjustBallPosition(int[] result, int[] from, int[] to, int[] center, int radius1, int radius2) {
        int sumRadius = radius1 + radius2;
        VectorMath.subtract(tmpEdge, to, from);
        VectorMath.normalize(edgeUnit, tmpEdge);
        edgeNormal[0] = edgeUnit[1];
        edgeNormal[1] = -edgeUnit[0];
        VectorMath.addScaled(outTangent, center, edgeNormal, sumRadius);
        int side = -sideOfSegment(from, to, center);
        VectorMath.addScaled(outPoint, center, edgeNormal, side);
        int dSq, offset = VectorMath.distance(from, outPoint) - FixedMath.sqrt(dSq = FixedMath.product(sumRadius, sumRadius) - FixedMath.product(side, side));
        VectorMath.addScaled(result, from, edgeUnit, offset);
    }

    /**
     * Builds the four jaw points of the (-x,-y) corner and mirrors them: 4..7 negate x in reverse
     * order, 12..15 negate both coordinates, and 16..19 negate y in reverse order. Points 20..23
     * negate the +x points 8..11, and each mirrored edge runs in the reverse direction.
     */
    public static final void initCushionPoints() {
        // The corner points run from the -x rail set back by margin, through the two rail points
        // cushionDepth from the corner, to the -y rail set back by margin.
        cushionPoints[0][0] = -halfWidth + margin;
        cushionPoints[1][0] = -halfWidth;
        cushionPoints[2][0] = -halfWidth + cushionDepth;
        cushionPoints[3][0] = -halfWidth + cushionDepth + cushionInset;
        cushionPoints[0][1] = -halfHeight + cushionInset + cushionDepth;
        cushionPoints[1][1] = -halfHeight + cushionDepth;
        cushionPoints[2][1] = -halfHeight;
        cushionPoints[3][1] = -halfHeight + margin;
        cushionPoints[4][0] = -cushionPoints[3][0];
        cushionPoints[5][0] = -cushionPoints[2][0];
        cushionPoints[6][0] = -cushionPoints[1][0];
        cushionPoints[7][0] = -cushionPoints[0][0];
        cushionPoints[4][1] = cushionPoints[3][1];
        cushionPoints[5][1] = cushionPoints[2][1];
        cushionPoints[6][1] = cushionPoints[1][1];
        cushionPoints[7][1] = cushionPoints[0][1];
        cushionPoints[8][0] = halfWidth - margin;
        cushionPoints[9][0] = halfWidth;
        cushionPoints[10][0] = halfWidth;
        cushionPoints[11][0] = halfWidth - margin;
        // Points 8..11 frame the y = 0 opening on the +x rail: rail ends at ±(unitOffset +
        // railThickness) set back by margin, and mouth points at ±unitOffset on the rail itself.
        cushionPoints[8][1] = -unitOffset - railThickness;
        cushionPoints[9][1] = -unitOffset;
        cushionPoints[10][1] = unitOffset;
        cushionPoints[11][1] = unitOffset + railThickness;
        cushionPoints[12][0] = -cushionPoints[0][0];
        cushionPoints[13][0] = -cushionPoints[1][0];
        cushionPoints[14][0] = -cushionPoints[2][0];
        cushionPoints[15][0] = -cushionPoints[3][0];
        cushionPoints[12][1] = -cushionPoints[0][1];
        cushionPoints[13][1] = -cushionPoints[1][1];
        cushionPoints[14][1] = -cushionPoints[2][1];
        cushionPoints[15][1] = -cushionPoints[3][1];
        cushionPoints[16][0] = cushionPoints[3][0];
        cushionPoints[17][0] = cushionPoints[2][0];
        cushionPoints[18][0] = cushionPoints[1][0];
        cushionPoints[19][0] = cushionPoints[0][0];
        cushionPoints[16][1] = -cushionPoints[3][1];
        cushionPoints[17][1] = -cushionPoints[2][1];
        cushionPoints[18][1] = -cushionPoints[1][1];
        cushionPoints[19][1] = -cushionPoints[0][1];
        cushionPoints[20][0] = -cushionPoints[8][0];
        cushionPoints[21][0] = -cushionPoints[9][0];
        cushionPoints[22][0] = -cushionPoints[10][0];
        cushionPoints[23][0] = -cushionPoints[11][0];
        cushionPoints[20][1] = -cushionPoints[8][1];
        cushionPoints[21][1] = -cushionPoints[9][1];
        cushionPoints[22][1] = -cushionPoints[10][1];
        cushionPoints[23][1] = -cushionPoints[11][1];
        for (int i = 0; i < 24; i++) {
            cushionPoints[i][2] = ballRadius;
        }
    }

    /**
     * Takes the unit vector from `in` to `axis` and turns it a quarter turn, (x, y) to (y, -x),
     * which gives the tangent at `in` of a circle centred on `axis`.
     */
    private static void reflectVector(int[] out, int[] in, int[] axis) {
        VectorMath.subtract(out, axis, in);
        VectorMath.normalize(out, out);
        int tmp = out[0];
        out[0] = out[1];
        out[1] = -tmp;
    }

    /**
     * Gives the tangent at the contact. When findCushionContact rounded a jaw end, it is the
     * tangent around the end held in tmpResult; otherwise it is the direction along the jaw edge
     * from point index + 1 toward index.
     */
    private static void getCushionTangent(int[] out, int[] in, int index) {
        if (reflectedFlag) {
            reflectVector(out, in, tmpResult);
        } else {
            VectorMath.subtract(out, cushionPoints[index], cushionPoints[index + 1]);
            VectorMath.normalize(out, out);
        }
    }

    /**
     * Tries jaw slotA, then slotB, of side, offset by pocketHalfRadius. On a hit, the tangent is
     * negated if its dot with cushionNormals[side] is negative, and side is returned. On a miss,
     * contact is set to end, -1 is returned and normalOut is left untouched.
     */
    private static int pickCushionSegment(int[] contact, int[] normalOut, int side, int slotA, int slotB, int[] start, int[] end) {
        if (findCushionContact(contact, start, end, segmentIndices[side][slotA], pocketHalfRadius)) {
            getCushionTangent(normalOut, contact, segmentIndices[side][slotA]);
            if (VectorMath.dot(normalOut, cushionNormals[side]) < 0) {
                normalOut[0] = -normalOut[0];
                normalOut[1] = -normalOut[1];
            }
            lastSegment = side;
            return lastSegment;
        }
        if (findCushionContact(contact, start, end, segmentIndices[side][slotB], pocketHalfRadius)) {
            getCushionTangent(normalOut, contact, segmentIndices[side][slotB]);
            if (VectorMath.dot(normalOut, cushionNormals[side]) < 0) {
                normalOut[0] = -normalOut[0];
                normalOut[1] = -normalOut[1];
            }
            lastSegment = side;
            return lastSegment;
        }
        contact[0] = end[0];
        contact[1] = end[1];
        return -1;
    }

    /**
     * Keeps the nearest positive crossing, measured along dir, of the ray from `from` with the
     * four wall lines. out is written only when a crossing closer than 16777216 exists, so
     * otherwise it keeps its old contents.
     */
    public static final void findClosestCushionHit(int[] out, int[] from, int[] dir) {
        int best = 16777216;
        for (int i = 0; i < 4; i++) {
            int t;
            if ((t = segmentIntersectionT(cushionSegments[i], cushionNormals[i], from, dir)) > 0 && t < best) {
                best = t;
                out[0] = from[0] + FixedMath.multiply(dir[0], t);
                out[1] = from[1] + FixedMath.multiply(dir[1], t);
            }
        }
    }

    /**
     * Returns the side whose wall or jaw the step between prev and pos touches (0 for -x, 1 for
     * +x, 2 for +y, 3 for -y), writing the contact to out and the wall direction to normalOut, or
     * returns -1.
     */
    public static final int resolveBallBoundary(int[] out, int[] normalOut, int[] pos, int[] prev) {
        // A step whose prev lies inside the box 64 short of the wall lines is never resolved,
        // whatever pos is.
        if (FixedMath.abs(prev[0]) < pocketLimitX && FixedMath.abs(prev[1]) < pocketLimitY) {
            return -1;
        }
        int side = -1;
        if (FixedMath.abs(pos[0]) < pocketLimitX && FixedMath.abs(pos[1]) < pocketLimitY) {
            int best = 16777216;
            VectorMath.subtract(tmpRay, prev, pos);
            int limit = VectorMath.normalize(tmpRay, tmpRay) + 64;
            for (int i = 0; i < 4; i++) {
                int t;
                if ((t = segmentIntersectionT(cushionSegments[i], cushionNormals[i], pos, tmpRay)) > 0 && t <= limit && t < best) {
                    best = t;
                    side = i;
                }
            }
            if (side == -1) {
                return -1;
            }
            VectorMath.addScaled(tmpHit, pos, tmpRay, best);
        } else {
            tmpHit[0] = FixedMath.clamp(pos[0], -pocketLimitX + 64, pocketLimitX - 64);
            tmpHit[1] = FixedMath.clamp(pos[1], -pocketLimitY + 64, pocketLimitY - 64);
            int abs1 = FixedMath.abs(pos[0]);
            int abs2 = FixedMath.abs(pos[1]);
            // Beyond the x limit the side is 0 or 1, and near y = 0 or near a corner the jaws
            // replace the straight wall.
            if (abs1 >= pocketLimitX) {
                side = pos[0] < 0 ? 0 : 1;
                if (abs2 < lowerCushionLimit) {
                    return pickCushionSegment(out, normalOut, side, 1, 2, pos, prev);
                }
                if (abs2 > upperCushionLimit) {
                    return pickCushionSegment(out, normalOut, side, 0, 3, pos, prev);
                }
            } else {
                // Only the y limit is passed; beyond rightCushionLimit in x, the corner jaws of
                // side 3 or 2 are tested at once.
                if (abs1 > rightCushionLimit) {
                    return pickCushionSegment(out, normalOut, pos[1] < 0 ? 3 : 2, 0, 1, pos, prev);
                }
                // Here abs1 is below pocketLimitX and abs2 is at least pocketLimitY, so dx is
                // negative and dy is not. The smaller overrun picks the side, and ties go to the y
                // sides; for example, dx -5 and dy 2 give side 2 or 3.
                int dx = FixedMath.abs(abs1) - pocketLimitX;
                int dy = FixedMath.abs(abs2) - pocketLimitY;
                if (FixedMath.abs(dx) < FixedMath.abs(dy)) {
                    side = pos[0] < 0 ? 0 : 1;
                } else {
                    side = pos[1] < 0 ? 3 : 2;
                }
            }
        }
        // The final checks use the clamped or ray contact. On a y wall, a candidate beyond
        // rightCushionLimit in x is in a corner opening; on an x wall, one below lowerCushionLimit
        // or above upperCushionLimit in y is in an opening. Anything else is a plain wall contact.
        if (side != 0 && side != 1) {
            int absX;
            if ((absX = FixedMath.abs(tmpHit[0])) > rightCushionLimit) {
                return pickCushionSegment(out, normalOut, side, 0, 1, pos, prev);
            }
            out[0] = tmpHit[0];
            out[1] = tmpHit[1];
            normalOut[0] = cushionNormals[side][0];
            normalOut[1] = cushionNormals[side][1];
            return side;
        }
        int absY;
        if ((absY = FixedMath.abs(tmpHit[1])) < lowerCushionLimit) {
            return pickCushionSegment(out, normalOut, side, 1, 2, pos, prev);
        }
        if (absY > upperCushionLimit) {
            return pickCushionSegment(out, normalOut, side, 0, 3, pos, prev);
        }
        out[0] = tmpHit[0];
        out[1] = tmpHit[1];
        normalOut[0] = cushionNormals[side][0];
        normalOut[1] = cushionNormals[side][1];
        return side;
    }

    /**
     * Like findClosestCushionHit, but it always writes out and returns the side. With no crossing
     * ahead, it returns -1 and places out 16777216 along dir.
     */
    public static final int findNearestCushion(int[] out, int[] from, int[] dir) {
        int best = 16777216;
        int nearest = -1;
        for (int i = 0; i < 4; i++) {
            int t;
            if ((t = segmentIntersectionT(cushionSegments[i], cushionNormals[i], from, dir)) > 0 && t < best) {
                best = t;
                nearest = i;
            }
        }
        VectorMath.addScaled(out, from, dir, best);
        return nearest;
    }

    static {
        int[][] pocketGroups = {{0, 2, 4}, {0, 1}, {1, 3, 5}, {4, 5}};
    }

    private static final int[][] segmentLookup = {
        {4, 5, -1, -1, 0, 1},
        {1, 0, 3, 2, 5, 4}
    };

    /**
     * Row 0 serves sides 1 and 3 and row 1 all others; slot must be 0..5. Example: slot 2 gives -1
     * on side 1 and 3 on side 0.
     */
    public static final int getSegmentIndex(int slot, int side) {
        int row = (side == 1 || side == 3) ? 0 : 1;
        return segmentLookup[row][slot];
    }

    // Bit flags for the table edges that the point lies within the inset of.
    public static final int computeEdgeFlags(int[] point, int inset) {
        int flags = 0;
        // x and y are tested separately, so one flag from each axis can combine: a point near -x
        // and -y gives 1 | 8 = 9, and a point inside both insets gives 0.
        if (point[0] < -halfWidth + inset) {
            flags = 1;
        } else if (point[0] > halfWidth - inset) {
            flags = 4;
        }
        if (point[1] < -halfHeight + inset) {
            flags |= 8;
        } else if (point[1] > halfHeight - inset) {
            flags |= 2;
        }
        return flags;
    }

    /**
     * Returns the side, numbered as in getSideCoordinate, nearest to point, counting only
     * distances below halfHeight. Ties go to the lower index, and -1 means no side was that close.
     */
    public static final int nearestSide(int[] point) {
        int best = halfHeight;
        int bestSide = -1;
        for (int i = 0; i < 4; i++) {
            int dist;
            if ((dist = getSideCoordinate(point, i)) < best) {
                best = dist;
                bestSide = i;
            }
        }
        return bestSide;
    }

    public static final int cornerSlot[] = {12, 5, 4, 1, 6, 3};

    public static final int cornerSlotInverse[] = {3, 6, 1, 4, 9, 12};

    /**
     * Plain lookups into cornerSlot and cornerSlotInverse; index must be 0..5.
     */
    public static final int getCornerSlot(int index) {
        return cornerSlot[index];
    }

    public static final int getCornerSlotInverse(int index) {
        return cornerSlotInverse[index];
    }

    /**
     * Offsets pocket's anchor by a lane length: side 0 subtracts endLaneLength from x, side 2 adds
     * it, side 1 adds sideLaneLength to y and side 3 subtracts it. Any other side leaves out
     * unchanged.
     */
    public static final void getPocketPosition(int[] out, int pocket, int side) {
        switch (side) {
            case 0: {
                out[0] = pocketAnchors[pocket][0] - endLaneLength;
                out[1] = pocketAnchors[pocket][1];
                break;
            }
            case 1: {
                out[0] = pocketAnchors[pocket][0];
                out[1] = pocketAnchors[pocket][1] + sideLaneLength;
                break;
            }
            case 2: {
                int pad = 0;
                out[0] = pocketAnchors[pocket][0] + endLaneLength;
                out[1] = pocketAnchors[pocket][1];
                break;
            }
            case 3: {
                int pad = 0;
                out[0] = pocketAnchors[pocket][0];
                out[1] = pocketAnchors[pocket][1] - sideLaneLength;
                break;
            }
        }
    }

    /**
     * Splits the table into two columns by the sign of x, with x = 0 going left, and three bands
     * by y against ±halfHeight/2. The result is the matching pocketCenters row, and because the
     * band tests are strict, y exactly halfHeight/2 lands in the middle band.
     */
    public static final int getPocketZone(int[] point) {
        if (point[0] > 0) {
            if (point[1] > halfHeight >> 1) {
                return 1;
            }
            if (point[1] < -(halfHeight >> 1)) {
                return 5;
            }
            return 3;
        }
        if (point[1] > halfHeight >> 1) {
            return 0;
        }
        if (point[1] < -(halfHeight >> 1)) {
            return 4;
        }
        return 2;
    }

    /**
     * Distance from point to each outer edge, positive inside: side 0 is x = -halfWidth, 1 is y =
     * +halfHeight, 2 is x = +halfWidth and 3 is y = -halfHeight. This numbering differs from the
     * cushionSegments one, where 1 is +x and 2 is +y; unknown sides give 0.
     */
    public static final int getSideCoordinate(int[] point, int side) {
        switch (side) {
            case 0: {
                return halfWidth + point[0];
            }
            case 1: {
                return halfHeight - point[1];
            }
            case 2: {
                return halfWidth - point[0];
            }
            case 3: {
                return halfHeight + point[1];
            }
        }
        return 0;
    }

    /**
     * Mirrors point in place across an inner line, numbered as in getSideCoordinate but placed at
     * innerHalfWidth and innerHalfHeight. Example: innerHalfWidth 10, side 0 and x = -12 give an
     * overshoot of -2, so x becomes -12 + 4 = -8.
     */
    public static final void reflectAcrossSide(int[] point, int side) {
        switch (side) {
            case 0: {
                int overshoot = innerHalfWidth + point[0];
                point[0] -= overshoot << 1;
                break;
            }
            case 1: {
                int overshoot = innerHalfHeight - point[1];
                point[1] += overshoot << 1;
                break;
            }
            case 2: {
                int overshoot = innerHalfWidth - point[0];
                point[0] += overshoot << 1;
                break;
            }
            case 3: {
                int overshoot = innerHalfHeight + point[1];
                point[1] -= overshoot << 1;
                break;
            }
        }
    }

    /**
     * Converts a direction to an angle from the arcsine of y over its length, as 4194304 minus
     * that arcsine. For negative x the value becomes 16777216 minus itself, so two points mirrored
     * across x = 0 give angles that sum to 16777216.
     */
    public static final int computeAngle(int[] point) {
        int length = VectorMath.length(point);
        int angle = 4194304 - FixedMath.arcSin(FixedMath.divide(point[1], length));
        if (point[0] < 0) {
            angle = 16777216 - angle;
        }
        return angle;
    }
}
