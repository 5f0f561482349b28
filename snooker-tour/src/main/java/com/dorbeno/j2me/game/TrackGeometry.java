/*
 * Holds the fixed-point geometry of a rectangular playing area centred on the origin, plus the
 * routines that keep a moving ball inside it. Static initializers derive each dimension from a few
 * base lengths times scale. They then build inset wall lines (cornerPoints paired with
 * wallNormals), six posts, and round bounce points near the corners and at the middle of the long
 * sides. resolveBoundary is the main entry: it finds the wall a move crosses and either snaps onto
 * the straight wall line or goes through tryBounce and tryReflect to reflectAcross for a swept
 * circle test against a bounce point. All routines share static scratch vectors, so each call must
 * finish before another starts.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;

/**
 * Lengths are 16.16 fixed point, with x across the width and y along the length. Two side
 * numberings exist: cornerPoints, wallNormals, bouncePoints and resolveBoundary use 0 = -x, 1 =
 * +x, 2 = +y, 3 = -y, while distanceToWall, mirrorOutside and placeAtCorner use 0 = -x, 1 = +y, 2
 * = +x, 3 = -y.
 */
final class TrackGeometry {

    /**
     * Base lengths are multiplied by scale. Static fields initialize in textual order, so each
     * initializer may only read fields declared above it; one read earlier is still 0.
     */
    public static int scale = FixedPoint.stringToFP("0.39370");

    private static int elevation = FixedPoint.stringToFP("2.68");

    /**
     * With scale 0.39370, 5.2 becomes about 2.05.
     */
    public static final int edgeMargin = FixedPoint.fpMul(FixedPoint.stringToFP("5.2"), scale);

    private static int wallHeight = FixedPoint.fpMul(FixedPoint.stringToFP("4.5"), scale);

    private static int sideOffset = edgeMargin;

    private static int innerMargin = edgeMargin;

    private static int cornerSize = FixedPoint.stringToFP("4.0");

    private static int trackLength = FixedPoint.fpMul(FixedPoint.stringToFP("364.9"), scale);

    private static int trackWidth = FixedPoint.fpMul(FixedPoint.stringToFP("186.0"), scale);

    public static final int lineWidth = FixedPoint.stringToFP("2.25");

    public static final int quarterLength = trackLength / 4 + edgeMargin;

    private static int fullWidth;

    /**
     * Example: trackLength is about 143.66, so fullLength is about 147.75 and halfLength about
     * 73.88.
     */
    public static final int fullLength = trackLength + (edgeMargin << 1);

    /**
     * The assignment inside the expression sets fullWidth as a side effect. About 73.23 + 4.09 =
     * 77.32, halved to about 38.66.
     */
    public static final int halfWidth = (fullWidth = trackWidth + (edgeMargin << 1)) >> 1;

    public static final int halfLength = fullLength >> 1;

    /**
     * 393216 is 6.0 in 16.16, so this is trackWidth / 6, about 12.2.
     */
    public static final int fixedWidth = VecMath.divFP(trackWidth, 393216);

    public static final int halfLineWidth = lineWidth >> 1;

    /**
     * Example: about 73.88 - 2.05 - 29.0 = 42.83.
     */
    public static final int endZoneDepth = halfLength - edgeMargin - FixedPoint.stringToFP("29.0");

    public static final int sideZoneDepth = halfLength - edgeMargin - FixedPoint.stringToFP("12.75");

    public static final int halfLengthMark = halfLength / 2;

    public static final int circleRadius = FixedPoint.fpMul(FixedPoint.stringToFP("102.741"), scale);

    public static final int ballSize = FixedPoint.stringToFP("0.825");

    private static int postRadius = FixedPoint.fpMul(FixedPoint.stringToFP("3.0"), scale);

    private static int boundX = halfWidth;

    private static int boundY = halfLength;

    /**
     * Moves the middle posts outward by postRadius beyond the side lines.
     */
    private static int outerBoundX = halfWidth + postRadius;

    /**
     * The raw 64 is 1/1024 in 16.16, a small tolerance subtracted here and in the safe bounds
     * below.
     */
    private static int nearWallLength = trackLength - lineWidth - 64;

    private static int halfSpanX;

    /**
     * halfSpanX is set as a side effect, and xLimit is its half. mirrorOutside reflects across the
     * lines x = ±xLimit and y = ±yLimit.
     */
    public static final int xLimit = (halfSpanX = trackWidth - lineWidth - 64) >> 1;

    public static final int yLimit = nearWallLength >> 1;

    /**
     * This is the same inset as cornerPoints, less the 64 tolerance. resolveBoundary treats points
     * strictly inside ±safeHalfWidth and ±safeHalfLength as touching no wall.
     */
    public static final int safeHalfWidth = halfWidth - halfLineWidth - edgeMargin - 64;

    public static final int safeHalfLength = halfLength - halfLineWidth - edgeMargin - 64;

    /**
     * Rows hold x, y, height. It is filled only when initCornerTable runs.
     */
    private static int[][] cornerTable = new int[24][3];

    /**
     * Corners of the rectangle inset by edgeMargin plus half a line width, in the order (-x,-y),
     * (+x,+y), (-x,+y), (+x,-y). Row i paired with wallNormals[i] gives the line of wall i.
     */
    public static final int[][] cornerPoints = { 
        {-halfWidth + halfLineWidth + edgeMargin, -halfLength + halfLineWidth + edgeMargin}, 
        {halfWidth - halfLineWidth - edgeMargin, halfLength - halfLineWidth - edgeMargin}, 
        {-halfWidth + halfLineWidth + edgeMargin, halfLength - halfLineWidth - edgeMargin}, 
        {halfWidth - halfLineWidth - edgeMargin, -halfLength + halfLineWidth + edgeMargin}
    };

    public static final int[] endPoint = { 0, -endZoneDepth };

    // Unit vectors in 16.16 fixed point (65536 = 1.0)
    private static int[][] wallNormals = { 
        {0, 65536}, 
        {0, -65536}, 
        {65536, 0}, 
        {-65536, 0}
    };

    /**
     * Order: (-x,+y), (+x,+y), middle -x, middle +x, (-x,-y), (+x,-y). sectorOf, segmentEnds and
     * cornerPositions use the same index order.
     */
    public static final int[][] postPoints = { 
        {-boundX, boundY, elevation}, 
        {boundX, boundY, elevation}, 
        {-outerBoundX, 0, elevation}, 
        {outerBoundX, 0, elevation}, 
        {-boundX, -boundY, elevation}, 
        {boundX, -boundY, elevation}
    };

    /**
     * Grouped by wall side 0..3. Each entry is x, y, radius, and both margins used as radius equal
     * edgeMargin. Side groups list the -y end post, the two middle posts, then the +y end post.
     * tryBounce relies on these index positions: 1 and 2 for the middle pair, 0 and 3 for the end
     * pair, and 0 and 1 on the end walls.
     */
    private static int[][][] bouncePoints = { 
        {
            {-halfWidth, -halfLength + cornerSize + innerMargin, innerMargin}, 
            {-halfWidth, -elevation - sideOffset, sideOffset}, 
            {-halfWidth, elevation + sideOffset, sideOffset}, 
            {-halfWidth, halfLength - cornerSize - innerMargin, innerMargin}
        }, 
        {
            {halfWidth, -halfLength + cornerSize + innerMargin, innerMargin}, 
            {halfWidth, -elevation - sideOffset, sideOffset}, 
            {halfWidth, elevation + sideOffset, sideOffset}, 
            {halfWidth, halfLength - cornerSize - innerMargin, innerMargin}
        }, 
        {
            {-halfWidth + cornerSize + innerMargin, halfLength, innerMargin}, 
            {halfWidth - cornerSize - innerMargin, halfLength, innerMargin}
        }, 
        {
            {-halfWidth + cornerSize + innerMargin, -halfLength, innerMargin}, 
            {halfWidth - cornerSize - innerMargin, -halfLength, innerMargin}
        }
    };

    /**
     * Pairs of bouncePoints rows, shared by reference, in postPoints order.
     */
    private static int[][][] segmentEnds = { 
        {bouncePoints[0][3], bouncePoints[2][0]}, 
        {bouncePoints[2][1], bouncePoints[1][3]}, 
        {bouncePoints[0][1], bouncePoints[0][2]}, 
        {bouncePoints[1][2], bouncePoints[1][1]}, 
        {bouncePoints[3][0], bouncePoints[0][0]}, 
        {bouncePoints[1][0], bouncePoints[3][1]}
    };

    /**
     * Each entry is the midpoint of a segmentEnds pair; divFP by 131072 (2.0) halves the sum. The
     * middle entries are then shifted inward by fpMul(halfLineWidth, 2.0), one full lineWidth.
     */
    public static final int[][] cornerPositions = { 
        {
            VecMath.divFP(segmentEnds[0][0][0] + segmentEnds[0][1][0], 131072), 
            VecMath.divFP(segmentEnds[0][0][1] + segmentEnds[0][1][1], 131072)
        }, 
        {
            VecMath.divFP(segmentEnds[1][0][0] + segmentEnds[1][1][0], 131072), 
            VecMath.divFP(segmentEnds[1][0][1] + segmentEnds[1][1][1], 131072)
        }, 
        {
            VecMath.divFP(segmentEnds[2][0][0] + segmentEnds[2][1][0], 131072) + FixedPoint.fpMul(halfLineWidth, 131072), 
            VecMath.divFP(segmentEnds[2][0][1] + segmentEnds[2][1][1], 131072)
        }, 
        {
            VecMath.divFP(segmentEnds[3][0][0] + segmentEnds[3][1][0], 131072) - FixedPoint.fpMul(halfLineWidth, 131072), 
            VecMath.divFP(segmentEnds[3][0][1] + segmentEnds[3][1][1], 131072)
        }, 
        {
            VecMath.divFP(segmentEnds[4][0][0] + segmentEnds[4][1][0], 131072), 
            VecMath.divFP(segmentEnds[4][0][1] + segmentEnds[4][1][1], 131072)
        }, 
        {
            VecMath.divFP(segmentEnds[5][0][0] + segmentEnds[5][1][0], 131072), 
            VecMath.divFP(segmentEnds[5][0][1] + segmentEnds[5][1][1], 131072)
        }
    };

    /**
     * Copies postPoints x and y with z set to 0. The values are read when this initializer runs.
     */
    public static final int[][] markPositions = { {postPoints[0][0], postPoints[0][1], 0}, {postPoints[1][0], postPoints[1][1], 0}, {postPoints[2][0], postPoints[2][1], 0}, {postPoints[3][0], postPoints[3][1], 0}, {postPoints[4][0], postPoints[4][1], 0}, {postPoints[5][0], postPoints[5][1], 0}};

    public static final int[] weightTable = {6291456, 10485760, 4194304, 12582912, 2097152, 14680064};

    private static int minXBound;

    private static int minYBound;

    private static int midLowBound;

    private static int highBound;

    private static int maxXBound;

    /**
     * Scratch vectors reused by every geometry routine. Their contents do not survive between
     * calls.
     */
    private static int[] deltaVec;

    private static int[] normalVec;

    private static int[] segDir;

    private static int[] perpDir;

    private static int[] offsetPoint;

    private static int[] shiftedPoint;

    private static int[] toBallVec;

    private static int[] unitDir;

    private static int[] perpUnit;

    /**
     * Records the side of the latest post bounce made by tryBounce.
     */
    private static int lastZone;

    private static int[] resultPoint;

    private static int[] localVec;

    /**
     * Row 0 (sides 1 and 3) swaps the +y and -y corners and has no image for the middle entries
     * (-1). Row 1 (sides 0 and 2) swaps -x with +x.
     */
    private static final int[][] pointMapping = { {4, 5, -1, -1, 0, 1}, {1, 0, 3, 2, 5, 4}};

    private static int[] sideIndexA;

    private static int[] sideIndexB;

    static {
        int[][] sideOrder = { {0, 22, 20, 18}, {6, 8, 10, 12}, {16, 14}, {2, 4}};
        minXBound = -halfWidth + edgeMargin;
        minYBound = -halfLength + edgeMargin;
        // These equal the y of the inner middle posts, the y of the end posts, and the x of the
        // end-wall posts. resolveBoundary compares against them to decide when a post can be hit.
        midLowBound = elevation + sideOffset;
        highBound = halfLength - cornerSize - innerMargin;
        maxXBound = halfWidth - cornerSize - innerMargin;
        deltaVec = new int[2];
        normalVec = new int[2];
        segDir = new int[2];
        perpDir = new int[2];
        offsetPoint = new int[2];
        shiftedPoint = new int[2];
        toBallVec = new int[2];
        unitDir = new int[2];
        perpUnit = new int[2];
        lastZone = -1;
        resultPoint = new int[2];
        localVec = new int[2];
        int[][] pointOrder = { {0, 2, 4}, {0, 1}, {1, 3, 5}, {4, 5}};
        sideIndexA = new int[] { 12, 5, 4, 1, 6, 3};
        sideIndexB = new int[] { 3, 6, 1, 4, 9, 12};
    }

    /**
     * Bounds are inclusive, so points on the outer edge count as inside.
     */
    public static final boolean isInside(int[] point) {
        if (!(point[0] < -halfWidth || point[0] > halfWidth || point[1] < -halfLength || point[1] > halfLength)) {
            return true; 
        } else {
            return false; 
        }
    }

    /**
     * Solves for t where the ray segStart + t*segEnd meets the line through origin along dir,
     * using cross products. Example: origin (0,5), dir (1,0), segStart (0,0), segEnd (0,1) gives
     * cross1 = 5, cross2 = 0, denom = -1… with the sign of fpMul terms this yields t = 5. Callers
     * test t > 0, so parallel lines, which return 0, count as a miss.
     */
    public static int intersectDistance(int[] origin, int[] dir, int[] segStart, int[] segEnd) {
        int cross1 = FixedPoint.fpMul(dir[0], segStart[1] - origin[1]);
        int cross2 = FixedPoint.fpMul(dir[1], segStart[0] - origin[0]);
        int denom;
        if ((denom = FixedPoint.fpMul(dir[1], segEnd[0]) - FixedPoint.fpMul(dir[0], segEnd[1])) != 0) {
            int result;
            return result = VecMath.divFP(cross1 - cross2, denom);
        } else {
            return 0; 
        }
    }

    /**
     * Moves along dir from start to the line through segStart along segEnd. Position is written
     * only for a hit ahead of start.
     */
    public static boolean reflectOffset(int[] position, int[] start, int[] dir, int[] segStart, int[] segEnd) {
        int distance;
        if ((distance = intersectDistance(segStart, segEnd, start, dir)) > 0) {
            position[0] = start[0] + FixedPoint.fpMul(dir[0], distance);
            position[1] = start[1] + FixedPoint.fpMul(dir[1], distance);
            return true; 
        } else {
            return false; 
        }
    }

    /**
     * Swept circle test. segDir becomes the unit direction of the move, and the norm2d result is
     * used as the move length. The foot of the perpendicular from point onto the path lies at
     * distance hit along it. Only a foot ahead of from, a closest approach under radiusA +
     * radiusB, and a contact within the move length produce a hit.
     */
    private static boolean tryReflect(int[] position, int[] from, int[] to, int[] point, int radiusA, int radiusB) {
        com.dorbeno.j2me.lib.sys.VecMath.sub(segDir, to, from);
        int segLength = com.dorbeno.j2me.lib.sys.VecMath.norm2d(segDir, segDir);
        perpDir[0] = -segDir[1];
        perpDir[1] = segDir[0];
        int hit;
        if ((hit = intersectDistance(point, perpDir, from, segDir)) > 0) {
            resultPoint[0] = from[0] + FixedPoint.fpMul(segDir[0], hit);
            resultPoint[1] = from[1] + FixedPoint.fpMul(segDir[1], hit);
            int dist;
            if ((dist = com.dorbeno.j2me.lib.sys.VecMath.distance(point, resultPoint)) < radiusA + radiusB) {
                // resultPoint is overwritten here with the first-contact position, which replaces
                // the foot just computed.
                reflectAcross(resultPoint, from, to, point, radiusA, radiusB);
                int dist2;
                if ((dist2 = com.dorbeno.j2me.lib.sys.VecMath.distance(from, resultPoint)) <= segLength) {
                    position[0] = resultPoint[0];
                    position[1] = resultPoint[1];
                    return true; 
                }
            }
        }
        return false; 
    }

    /**
     * Finds where a circle moving from start toward end first touches a circle at center, at a
     * combined radius of radiusA + radiusB. The precondition is that the path passes closer than
     * that sum, so the square root argument stays positive.
     */
    public static void reflectAcross(int[] out, int[] start, int[] end, int[] center, int radiusA, int radiusB) {
        int sumRadius = radiusA + radiusB;
        com.dorbeno.j2me.lib.sys.VecMath.sub(toBallVec, end, start);
        com.dorbeno.j2me.lib.sys.VecMath.norm2d(unitDir, toBallVec);
        perpUnit[0] = unitDir[1];
        perpUnit[1] = -unitDir[0];
        com.dorbeno.j2me.lib.sys.VecMath.addScaled(shiftedPoint, center, perpUnit, sumRadius);
        int[] centerRef = center;
        int[] endRef = end;
        int[] startRef = start;
        deltaVec[0] = startRef[0] - centerRef[0];
        deltaVec[1] = startRef[1] - centerRef[1];
        normalVec[0] = -(endRef[1] - startRef[1]);
        normalVec[1] = endRef[0] - startRef[0];
        com.dorbeno.j2me.lib.sys.VecMath.norm2d(normalVec, normalVec);
        int dot;
        // normalVec is the negation of perpUnit, so offsetPoint = center + perpUnit * offsetLen is
        // the foot of the perpendicular from center onto the path. abs(offsetLen) is the
        // perpendicular distance.
        int offsetLen = -(dot = com.dorbeno.j2me.lib.sys.VecMath.dot2d(normalVec, deltaVec));
        com.dorbeno.j2me.lib.sys.VecMath.addScaled(offsetPoint, center, perpUnit, offsetLen);
        int sq;
        // The result is the distance to the foot minus the half-chord. Example: sum 2.0,
        // perpendicular distance 1.2, foot 5.0 ahead gives 5.0 - sqrt(4.0 - 1.44) = 5.0 - 1.6 =
        // 3.4.
        int shift = com.dorbeno.j2me.lib.sys.VecMath.distance(start, offsetPoint) 
            - FixedPoint.sqrt_bits(sq = FixedPoint.fpMul(sumRadius, sumRadius) - FixedPoint.fpMul(offsetLen, offsetLen));
        com.dorbeno.j2me.lib.sys.VecMath.addScaled(out, start, unitDir, shift);
    }

    /**
     * Rows 0-3 describe the (-x,-y) corner. Rows 4-7 mirror it in x (in reverse order), rows 8-11
     * step across the +x middle gap, rows 12-19 are the point reflections of rows 0-3 and their x
     * mirrors, and rows 20-23 negate rows 8-11. Every row gets wallHeight as z.
     */
    public static void initCornerTable() {
        cornerTable[0][0] = -halfWidth + edgeMargin;
        cornerTable[1][0] = -halfWidth;
        cornerTable[2][0] = -halfWidth + cornerSize;
        cornerTable[3][0] = -halfWidth + cornerSize + innerMargin;
        cornerTable[0][1] = -halfLength + innerMargin + cornerSize;
        cornerTable[1][1] = -halfLength + cornerSize;
        cornerTable[2][1] = -halfLength;
        cornerTable[3][1] = -halfLength + edgeMargin;
        cornerTable[4][0] = -cornerTable[3][0];
        cornerTable[5][0] = -cornerTable[2][0];
        cornerTable[6][0] = -cornerTable[1][0];
        cornerTable[7][0] = -cornerTable[0][0];
        cornerTable[4][1] = cornerTable[3][1];
        cornerTable[5][1] = cornerTable[2][1];
        cornerTable[6][1] = cornerTable[1][1];
        cornerTable[7][1] = cornerTable[0][1];
        cornerTable[8][0] = halfWidth - edgeMargin;
        cornerTable[9][0] = halfWidth;
        cornerTable[10][0] = halfWidth;
        cornerTable[11][0] = halfWidth - edgeMargin;
        cornerTable[8][1] = -elevation - sideOffset;
        cornerTable[9][1] = -elevation;
        cornerTable[10][1] = elevation;
        cornerTable[11][1] = elevation + sideOffset;
        cornerTable[12][0] = -cornerTable[0][0];
        cornerTable[13][0] = -cornerTable[1][0];
        cornerTable[14][0] = -cornerTable[2][0];
        cornerTable[15][0] = -cornerTable[3][0];
        cornerTable[12][1] = -cornerTable[0][1];
        cornerTable[13][1] = -cornerTable[1][1];
        cornerTable[14][1] = -cornerTable[2][1];
        cornerTable[15][1] = -cornerTable[3][1];
        cornerTable[16][0] = cornerTable[3][0];
        cornerTable[17][0] = cornerTable[2][0];
        cornerTable[18][0] = cornerTable[1][0];
        cornerTable[19][0] = cornerTable[0][0];
        cornerTable[16][1] = -cornerTable[3][1];
        cornerTable[17][1] = -cornerTable[2][1];
        cornerTable[18][1] = -cornerTable[1][1];
        cornerTable[19][1] = -cornerTable[0][1];
        cornerTable[20][0] = -cornerTable[8][0];
        cornerTable[21][0] = -cornerTable[9][0];
        cornerTable[22][0] = -cornerTable[10][0];
        cornerTable[23][0] = -cornerTable[11][0];
        cornerTable[20][1] = -cornerTable[8][1];
        cornerTable[21][1] = -cornerTable[9][1];
        cornerTable[22][1] = -cornerTable[10][1];
        cornerTable[23][1] = -cornerTable[11][1];
        for (int i = 0; i < 24; i++) {
            cornerTable[i][2] = wallHeight; 
        }
    }

    /**
     * Normalizes the vector from the contact point to the post centre, then rotates it a quarter
     * turn, (x,y) to (y,-x). The result is tangent to the post.
     */
    private static void reflectVector(int[] out, int[] incoming, int[] mirror) {
        com.dorbeno.j2me.lib.sys.VecMath.sub(out, mirror, incoming);
        com.dorbeno.j2me.lib.sys.VecMath.norm2d(out, out);
        int tmp = out[0];
        out[0] = out[1];
        out[1] = -tmp;
    }

    /**
     * Tests post idxA first, then idxB. The first hit wins even if the other would be reached
     * sooner. On a miss, position takes the end point and -1 is returned.
     */
    private static int tryBounce(int[] position, int[] direction, int side, int idxA, int idxB, int[] from, int[] to) {
        if (tryReflect(position, from, to, bouncePoints[side][idxA], halfLineWidth, bouncePoints[side][idxA][2])) {
            reflectVector(direction, position, bouncePoints[side][idxA]);
            // Of the two tangents, keeps the one pointing along wallNormals[side].
            if (com.dorbeno.j2me.lib.sys.VecMath.dot2d(direction, wallNormals[side]) < 0) {
                direction[0] = -direction[0];
                direction[1] = -direction[1];
            }
            lastZone = side;
            return side;
        } else if (tryReflect(position, from, to, bouncePoints[side][idxB], halfLineWidth, bouncePoints[side][idxB][2])) {
            reflectVector(direction, position, bouncePoints[side][idxB]);
            if (com.dorbeno.j2me.lib.sys.VecMath.dot2d(direction, wallNormals[side]) < 0) {
                direction[0] = -direction[0];
                direction[1] = -direction[1];
            }
            lastZone = side;
            return side;
        } else {
            position[0] = to[0];
            position[1] = to[1];
            return -1;
        }
    }

    /**
     * Casts from + t*to against all four wall lines and keeps the smallest positive t below
     * 16777216 (256.0). Position is left unchanged when no line is hit.
     */
    public static void clipToBoundary(int[] position, int[] from, int[] to) {
        int nearest = 16777216;
        for (int i = 0; i < 4; i++) {
            int dist;
            if ((dist = intersectDistance(cornerPoints[i], wallNormals[i], from, to)) > 0 && dist < nearest) {
                nearest = dist;
                position[0] = from[0] + FixedPoint.fpMul(to[0], dist);
                position[1] = from[1] + FixedPoint.fpMul(to[1], dist);
            }
        }
    }

    /**
     * Returns the wall side hit (0..3, first numbering) or -1, and writes position and direction
     * only on a hit. The move is from the point from to the point to.
     */
    public static int resolveBoundary(int[] position, int[] direction, int[] from, int[] to) {
        int absRes, side = -1;
        // A destination inside the safe rectangle needs no work, whatever from is.
        if (Math.abs(to[0]) < safeHalfWidth && Math.abs(to[1]) < safeHalfLength) {
            return -1; 
        }
        if (Math.abs(from[0]) < safeHalfWidth && Math.abs(from[1]) < safeHalfLength) {
            int minDist = 16777216;
            com.dorbeno.j2me.lib.sys.VecMath.sub(localVec, to, from);
            // localVec is now a unit vector, so intersectDistance returns true distances. Hits
            // beyond the move length plus 64 are ignored.
            int maxDist = com.dorbeno.j2me.lib.sys.VecMath.norm2d(localVec, localVec) + 64;
            for (int wall = 0; wall < 4; wall++) {
                int dist;
                if ((dist = intersectDistance(cornerPoints[wall], wallNormals[wall], from, localVec)) > 0 && dist <= maxDist && dist < minDist) {
                    minDist = dist;
                    side = wall;
                }
            }
            if (side == -1) {
                return -1; 
            }
            com.dorbeno.j2me.lib.sys.VecMath.addScaled(resultPoint, from, localVec, minDist);
        } else {
            // from is already outside: resultPoint is from pulled back just inside the safe
            // rectangle.
            resultPoint[0] = FixedPoint.clamp(from[0], -safeHalfWidth + 64, safeHalfWidth - 64);
            resultPoint[1] = FixedPoint.clamp(from[1], -safeHalfLength + 64, safeHalfLength - 64);
            int absX = Math.abs(from[0]);
            int absY = Math.abs(from[1]);
            if (absX >= safeHalfWidth) {
                side = from[0] < 0 ? 0 : 1;
                // Between the middle posts, or beyond the end posts, the post pair is tried
                // directly.
                if (absY < midLowBound) {
                    return tryBounce(position, direction, side, 1, 2, from, to);
                } else if (absY > highBound) {
                    return tryBounce(position, direction, side, 0, 3, from, to);
                }
            } else if (absX > maxXBound) {
                // Near an end wall, past the end posts in x.
                return tryBounce(position, direction, from[1] < 0 ? 3 : 2, 0, 1, from, to);
            } else {
                // overX is not positive in this branch. The side wall is chosen when from is
                // nearer the side limit in x than it is past the end limit in y.
                int overX = Math.abs(absX) - safeHalfWidth;
                int overY = Math.abs(absY) - safeHalfLength;
                if (Math.abs(overX) < Math.abs(overY)) {
                    side = from[0] < 0 ? 0 : 1;
                } else {
                    side = from[1] < 0 ? 3 : 2;
                }
            }
        }
        // A crossing point in a post zone goes to tryBounce. Otherwise the point is snapped onto
        // the wall line and direction becomes wallNormals[side].
        if (side == 0 || side == 1) {
            if ((absRes = Math.abs(resultPoint[1])) < midLowBound) {
                return tryBounce(position, direction, side, 1, 2, from, to);
            } else if (absRes > highBound) {
                return tryBounce(position, direction, side, 0, 3, from, to);
            } else {
                position[0] = resultPoint[0];
                position[1] = resultPoint[1];
                direction[0] = wallNormals[side][0];
                direction[1] = wallNormals[side][1];
                return side;
            }
        } else if ((absRes = Math.abs(resultPoint[0])) > maxXBound) {
            return tryBounce(position, direction, side, 0, 1, from, to);
        } else {
            position[0] = resultPoint[0];
            position[1] = resultPoint[1];
            direction[0] = wallNormals[side][0];
            direction[1] = wallNormals[side][1];
            return side;
        }
    }

    /**
     * Like clipToBoundary, but it also returns the side. Position is written even on a miss, then
     * at t = 256.0 with side -1.
     */
    public static int projectToBoundary(int[] position, int[] from, int[] to) {
        int nearest = 16777216;
        int side = -1;
        for (int i = 0; i < 4; i++) {
            int dist;
            if ((dist = intersectDistance(cornerPoints[i], wallNormals[i], from, to)) > 0 && dist < nearest) {
                nearest = dist;
                side = i;
            }
        }
        com.dorbeno.j2me.lib.sys.VecMath.addScaled(position, from, to, nearest);
        return side;
    }

    // Outcode bits: 1 = left, 4 = right, 8 = below, 2 = above
    public static int regionCode(int[] point, int margin) {
        // x and y bits are set independently, so a corner gets two bits; 0 means inside the
        // rectangle shrunk by margin. Example: far -x and +y gives 1 | 2 = 3.
        int code = 0;
        if (point[0] < -halfWidth + margin) {
            code = 1; 
        } else if (point[0] > halfWidth - margin) {
            code = 4;
        }
        if (point[1] < -halfLength + margin) {
            code |= 8;
        } else if (point[1] > halfLength - margin) {
            code |= 2;
        }
        return code;
    }

    /**
     * Uses the second side numbering. Starting at halfLength, a wall counts only when nearer than
     * that, and ties keep the lower index. Points outside give negative distances, which win.
     */
    public static int nearestWallIndex(int[] point) {
        int bestDist = halfLength;
        int bestIdx = -1;
        for (int i = 0; i < 4; i++) {
            int dist;
            if ((dist = distanceToWall(point, i)) < bestDist) {
                bestDist = dist;
                bestIdx = i;
            }
        }
        return bestIdx;
    }

    /**
     * Index must be 0..5, or an ArrayIndexOutOfBoundsException is thrown.
     */
    public static int getSideIndexA(int index) {
        return sideIndexA[index];
    }

    public static int getSideIndexB(int index) {
        return sideIndexB[index];
    }

    /**
     * Shifts cornerPositions[corner] by twice the x or y limit toward the given side. With corner
     * = mapPoint(c, side), the result matches mirrorOutside applied to cornerPositions[c], up to
     * rounding, because the entries are laid out symmetrically. A -1 from mapPoint must be checked
     * first. Any other side leaves out untouched.
     */
    public static void placeAtCorner(int[] out, int corner, int side) {
        switch (side) {
            case 0: 
                out[0] = cornerPositions[corner][0] - halfSpanX;
                out[1] = cornerPositions[corner][1];
                break;
            case 1: 
                out[0] = cornerPositions[corner][0];
                out[1] = cornerPositions[corner][1] + nearWallLength;
                break;
            case 2: 
                out[0] = cornerPositions[corner][0] + halfSpanX;
                out[1] = cornerPositions[corner][1];
                break;
            case 3: 
                out[0] = cornerPositions[corner][0];
                out[1] = cornerPositions[corner][1] - nearWallLength;
                break;
        }
    }

    /**
     * index must be 0..5. Sides 1 and 3 return -1 for the middle entries 2 and 3.
     */
    public static int mapPoint(int index, int side) {
        int row = (side == 1 || side == 3) ? 0 : 1;
        return pointMapping[row][index];
    }

    /**
     * Signed distance to the rectangle's outer edge on that side, negative outside. Unknown sides
     * give 0.
     */
    public static int distanceToWall(int[] point, int side) {
        switch (side) {
            case 0: 
                return halfWidth + point[0];
            case 1: 
                return halfLength - point[1];
            case 2: 
                return halfWidth - point[0];
            case 3: 
                return halfLength + point[1];
        }
        return 0;
    }

    /**
     * Reflects the point across the inset line on that side. Example for side 2: x becomes
     * 2*xLimit - x, so x = xLimit + 1 maps to xLimit - 1.
     */
    public static void mirrorOutside(int[] point, int side) {
        switch (side) {
            case 0: {
                int overshoot = xLimit + point[0];
                point[0] -= overshoot << 1;
                break;
            }
            case 1: {
                int overshoot = yLimit - point[1];
                point[1] += overshoot << 1;
                break;
            }
            case 2: {
                int overshoot = xLimit - point[0];
                point[0] += overshoot << 1;
                break;
            }
            case 3: {
                int overshoot = yLimit + point[1];
                point[1] -= overshoot << 1;
                break;
            }
        }
    }

    // Angle in fixed-point units where a full turn is 16777216
    public static int angleOf(int[] point) {
        int len = com.dorbeno.j2me.lib.sys.VecMath.len2d(point);
        int ratio = VecMath.divFP(point[1], len);
        // 4194304 is a quarter turn. Angles run from +y toward +x: (0,1) gives 0, (1,0) a quarter,
        // and negative x is folded into the second half by subtracting from a full turn. At the
        // origin len is 0, which goes to divFP as the divisor.
        int angle = 4194304 - FixedPoint.asinLut(ratio);
        if (point[0] < 0) {
            angle = 16777216 - angle;
        }
        return angle;
    }

    /**
     * Returns the postPoints index for the same part of the rectangle, with the y range split at
     * ±halfLength/2. x = 0 counts as the -x side.
     */
    public static int sectorOf(int[] point) {
        if (point[0] > 0) {
            if (point[1] > halfLength >> 1) {
                return 1; 
            } else if (point[1] < -(halfLength >> 1)) {
                return 5;
            } else {
                return 3;
            }
        } else if (point[1] > halfLength >> 1) {
            return 0; 
        } else if (point[1] < -(halfLength >> 1)) {
            return 4;
        } else {
            return 2;
        }
    }
}
