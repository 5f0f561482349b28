/*
 * Fixed-point (16.16) geometry for a rectangular playing area. The static initialiser derives the
 * area's extents, wall lines and six sector positions once, and buildCornerPoints fills 24
 * boundary corner points from them; the methods then answer point and ray queries against these
 * values. A move is resolved by resolveBoundaryCollision, which finds where a path from one point
 * to another reaches a wall line. It either stops the move on a flat wall or hands it to
 * resolveSegmentHit, which tests angled segments between cornerPoints through collideWithSegment
 * and gets a unit wall direction from computeBounceNormal. buildCornerPoints must run before any
 * segment test, because cornerPoints holds zeros until then. The collision helpers share
 * preallocated scratch arrays and the hitCorner flag, so their results are valid only until the
 * next call.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.math.Vector2;
import com.dorbeno.j2me.lib.sys.FixedPoint;

/**
 * Holds only static state; every method reads values set up by the static block or by
 * buildCornerPoints.
 */
final class TrackGeometry {
    /**
     * Scale factor applied through mul to most lengths parsed in the static block; this
     * initialiser runs before that block because it comes first in the text.
     */
    private static int unitScale = FixedPoint.parse("0.39370");

    /**
     * Every length field below is a 16.16 fixed-point value set once in the static block.
     */
    public static final int cornerInset;
    private static int defaultZ;
    private static int wheelOffset;
    private static int innerInset;
    private static int lateralMargin;
    private static int screenWidth;
    private static int screenHeight;
    public static final int borderWidth;
    public static final int quarterWidth;
    public static final int sideBand;
    public static final int spacing;
    public static final int sampleRatio;
    private static int halfWidth;
    private static int sideZ;
    private static int sideY;
    private static int middleX;
    public static final int paddedQuarter;
    public static final int paddedWidth;
    public static final int paddedHeight;
    public static final int halfBoundX;
    public static final int halfBoundY;
    public static final int heightRatio;
    public static final int halfBorder;
    private static int innerRangeY;
    private static int innerRangeX;
    public static final int innerHalfX;
    public static final int innerHalfY;
    /**
     * resolveBoundaryCollision skips all wall tests for a move ending strictly inside plus or
     * minus outerBoundX and outerBoundY.
     */
    public static final int outerBoundX;
    public static final int outerBoundY;
    /**
     * 24 points of x, y and z; segment i runs from point i to point i + 1, and the array stays all
     * zero until buildCornerPoints runs.
     */
    private static int[][] cornerPoints;
    /**
     * One point per wall line, indexed like edgeDirections: 0 negative x, 1 positive x, 2 positive
     * y, 3 negative y. Each point has both coordinates at the wall offset, so the paired direction
     * decides which coordinate defines the line.
     */
    public static final int[][] boundaryPlanes;
    public static final int[] centerOffsets;
    /**
     * Unit direction along each wall line; rayHitParameter uses it as the line direction, and
     * resolveBoundaryCollision returns it as the wall vector for flat hits.
     */
    private static int[][] edgeDirections;
    public static final int[][] wallSegments;
    private static int[][][] wallSegmentTable;
    private static int[][] cornerIndexTable;
    private static int[][][] segmentEndpoints;
    public static final int[][] sectorCenters;
    public static final int[][] markerPositions;
    public static final int[] sectorAngles;
    private static int edgeLeftX;
    private static int edgeBottomY;
    private static int edgeMidY;
    private static int edgeTopY;
    private static int edgeRightX;
    private static int[] scratchDelta;
    private static int[] scratchNormal;
    private static int[] scratchEdge;
    private static int[] scratchEdgeDir;
    private static int[] scratchStart;
    private static int[] scratchEnd;
    /**
     * Set by collideWithSegment when the hit was against a segment end rather than its body.
     * computeBounceNormal reads it together with scratchHit, so no other collision test may run
     * between the two calls.
     */
    private static boolean hitCorner;
    private static int[] scratchHit;
    private static int[] scratchPerp;
    private static int[] scratchOffset;
    private static int[] scratchShifted;
    private static int[] scratchSegment;
    private static int[] scratchNormalUnit;
    private static int[] scratchNormalDir;
    /**
     * Side index of the most recent segment hit, or -1 before any.
     */
    private static int lastSegment;
    private static int[] scratchResult;
    private static int[] scratchToPoint;
    /**
     * Two rows of six sector indices read by lookupSector; -1 marks a sector with no entry.
     */
    private static final int[][] sectorLookup;
    /**
     * Per-sector values returned as stored by firstSectorLength and secondSectorLength.
     */
    private static int[] sectorLengthsA;
    private static int[] sectorLengthsB;

    // 16.16 fixed-point multiply
    private static int mul(int x, int y) {
        // The product is formed in long so the 32x32 multiply cannot overflow before the 16-bit
        // shift; for example, 2.0 (131072) times 1.5 (98304) gives 196608, which is 3.0.
        return ((x ^ y) & 0x8000000) != 0 ? -(int) ((long) -x * y >> 16) : (int) ((long) x * y >> 16);
    }

    /**
     * Bounds are inclusive, so a point exactly on plus or minus halfBoundX or halfBoundY counts as
     * inside.
     */
    public static final boolean isInsideBounds(int[] point) {
        return point[0] >= -halfBoundX && point[0] <= halfBoundX && point[1] >= -halfBoundY && point[1] <= halfBoundY;
    }

    /**
     * Same inclusive test, but against the smaller inner half extents.
     */
    public static final boolean isInsideInner(int[] point) {
        return point[0] >= -innerHalfX && point[0] <= innerHalfX && point[1] >= -innerHalfY && point[1] <= innerHalfY;
    }

    /**
     * Signed distance of point from the infinite line start to end. The edge is turned by 90
     * degrees to (-dy, dx), normalised, and dotted with start - point, so the sign flips when the
     * point crosses the line. Overwrites scratchDelta and scratchNormal.
     */
    private static int dotWithEdgeNormal(int[] start, int[] end, int[] point) {
        scratchDelta[0] = start[0] - point[0];
        scratchDelta[1] = start[1] - point[1];
        scratchNormal[0] = -(end[1] - start[1]);
        scratchNormal[1] = end[0] - start[0];
        Vector2.normalize(scratchNormal, scratchNormal);
        return mul(scratchNormal[0], scratchDelta[0]) + mul(scratchNormal[1], scratchDelta[1]);
    }

    // parameter along the ray (rayOrigin, rayDir) where it meets the line (linePoint, lineDir); 0 if parallel
    public static int rayHitParameter(int[] linePoint, int[] lineDir, int[] rayOrigin, int[] rayDir) {
        // Solves cross(lineDir, rayOrigin + t*rayDir - linePoint) = 0 for t, so with a unit
        // rayDir, t is a distance. Example: for a line through (0,0) along (1.0, 0) and a ray from
        // (0, 2.0) along (0, -1.0), crossA = 2.0, crossB = 0 and denominator = 1.0, so t = 2.0.
        int crossA = mul(lineDir[0], rayOrigin[1] - linePoint[1]);
        int crossB = mul(lineDir[1], rayOrigin[0] - linePoint[0]);
        int denominator;
        // The numerator is widened and shifted left 16 bits before dividing, to keep 16 fractional
        // bits. A parallel pair gives denominator 0 and returns 0, which every caller here rejects
        // because each accepts only t > 0 or t > 64.
        return (denominator = mul(lineDir[1], rayDir[0]) - mul(lineDir[0], rayDir[1])) != 0 ? (int)(((long)(crossA - crossB) << 16) / (long)denominator) : 0;
    }

    /**
     * Writes the crossing point into out only when it lies strictly ahead of rayOrigin. Parallel
     * lines and crossings at or behind the origin return false and leave out untouched.
     */
    public static boolean moveAlongRay(int[] out, int[] rayOrigin, int[] rayDir, int[] linePoint, int[] lineDir) {
        int hit;
        if ((hit = rayHitParameter(linePoint, lineDir, rayOrigin, rayDir)) > 0) {
            out[0] = rayOrigin[0] + mul(rayDir[0], hit);
            out[1] = rayOrigin[1] + mul(rayDir[1], hit);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tests a move from -> to against the segment cornerPoints[segment] -> cornerPoints[segment +
     * 1] for a circle of the given radius. It first tries the segment body shifted by radius; if
     * the move line misses that, it tests the segment end nearer (0,0) as a round corner. On
     * success, out gets the contact point and hitCorner records which case applied.
     */
    private static boolean collideWithSegment(int[] out, int[] from, int[] to, int segment, int radius) {
        // Cleared on every call, so a corner result from an earlier call never reaches
        // computeBounceNormal.
        hitCorner = false;
        scratchEdge[0] = to[0] - from[0];
        scratchEdge[1] = to[1] - from[1];
        // moveLength keeps the distance from -> to, which bounds moveHit below.
        int moveLength = Vector2.normalize(scratchEdge, scratchEdge);
        scratchStart[0] = cornerPoints[segment][0];
        scratchStart[1] = cornerPoints[segment][1];
        scratchEnd[0] = cornerPoints[segment + 1][0];
        scratchEnd[1] = cornerPoints[segment + 1][1];
        scratchEdgeDir[0] = scratchEnd[0] - scratchStart[0];
        scratchEdgeDir[1] = scratchEnd[1] - scratchStart[1];
        int segmentLength = Vector2.normalize(scratchEdgeDir, scratchEdgeDir);
        scratchPerp[0] = -scratchEdgeDir[1];
        scratchPerp[1] = scratchEdgeDir[0];
        // Signed distances of both move ends from the unshifted edge line, taken before
        // scratchStart is moved; the fallback test below compares them.
        int fromDistance = dotWithEdgeNormal(scratchStart, scratchEnd, from);
        int toDistance = dotWithEdgeNormal(scratchStart, scratchEnd, to);
        // Shifts the edge start by radius along (-dir.y, dir.x), so the crossing tests below find
        // where the circle's centre would touch the edge.
        scratchStart[0] = scratchStart[0] + mul(scratchPerp[0], radius);
        scratchStart[1] = scratchStart[1] + mul(scratchPerp[1], radius);
        int segmentHit;
        // segmentHit is how far along the shifted edge the move line crosses it. It must fall
        // strictly inside the edge, beyond a 64 (1/1024 in 16.16) margin at the start.
        if ((segmentHit = rayHitParameter(from, scratchEdge, scratchStart, scratchEdgeDir)) > 64 && segmentHit < segmentLength) {
            int moveHit;
            // moveHit is the matching distance along the move; the contact counts only if it comes
            // before reaching to.
            if ((moveHit = rayHitParameter(scratchStart, scratchEdgeDir, from, scratchEdge)) > 64 && moveHit < moveLength) {
                scratchHit[0] = from[0] + mul(scratchEdge[0], moveHit);
                scratchHit[1] = from[1] + mul(scratchEdge[1], moveHit);
                dotWithEdgeNormal(scratchStart, scratchEnd, scratchHit);
                // A contact outside the padded bounds is discarded, and the fallback below is
                // tried instead.
                if (isInsideBounds(scratchHit)) {
                    out[0] = scratchHit[0];
                    out[1] = scratchHit[1];
                    return true;
                }
            }

            // Fallback when no contact point was accepted. If to lies on the negative side of the
            // edge but less than halfBorder - 256 past it, and its signed distance is greater than
            // from's, the move is cancelled by returning from unchanged.
            if (toDistance < 0 && toDistance > -halfBorder + 256 && toDistance > fromDistance) {
                out[0] = from[0];
                out[1] = from[1];
                return true;
            }
        } else {
            // the segment end nearer the origin is tested as a round corner
            scratchStart[0] = cornerPoints[segment][0];
            scratchStart[1] = cornerPoints[segment][1];
            // Squared distances from (0,0) pick the end nearer the origin; on a tie, point segment
            // + 1 is used.
            if (mul(scratchStart[0], scratchStart[0]) + mul(
                    scratchStart[1], scratchStart[1]) < mul(
                    scratchEnd[0], scratchEnd[0]) + mul(
                    scratchEnd[1], scratchEnd[1])) {
                scratchHit[0] = scratchStart[0];
                scratchHit[1] = scratchStart[1];
            } else {
                scratchHit[0] = scratchEnd[0];
                scratchHit[1] = scratchEnd[1];
            }

            // corner aliases scratchHit, which computeBounceNormal later reads as the corner
            // position.
            int[] corner = scratchHit;
            scratchEdge[0] = to[0] - from[0];
            scratchEdge[1] = to[1] - from[1];
            int length = Vector2.normalize(scratchEdge, scratchEdge);
            // The move direction turned by 90 degrees; crossing it through corner gives along, the
            // distance along the move to the point of closest approach to corner.
            scratchEdgeDir[0] = -scratchEdge[1];
            scratchEdgeDir[1] = scratchEdge[0];
            boolean hit = false;
            int along;
            if ((along = rayHitParameter(corner, scratchEdgeDir, from, scratchEdge)) > 0) {
                scratchResult[0] = from[0] + mul(scratchEdge[0], along);
                scratchResult[1] = from[1] + mul(scratchEdge[1], along);
                // Only a closest approach nearer than radius can touch the corner.
                if (FixedPoint.sqrt(mul(corner[0] - scratchResult[0],
                        corner[0] - scratchResult[0]) +
                        mul(corner[1] - scratchResult[1],
                                corner[1] - scratchResult[1])) < radius) {
                    // Backs off along the move to the point exactly radius from corner. The result
                    // is accepted only if it lies no farther from from than the move length.
                    reflectAcrossLine(scratchResult, from, to, corner, radius, 0);
                    if (FixedPoint.sqrt(mul(from[0] - scratchResult[0],
                            from[0] - scratchResult[0]) +
                            mul(from[1] - scratchResult[1],
                                    from[1] - scratchResult[1])) <= length) {
                        out[0] = scratchResult[0];
                        out[1] = scratchResult[1];
                        hit = true;
                    }
                }
            }
            if (hit) {
                hitCorner = true;
                return true;
            }
        }

        return false;
    }

    // point on the line from start towards end that lies (radius + padding) away from center
    public static void reflectAcrossLine(int[] out, int[] start, int[] end, int[] center, int radius, int padding) {
        int reach = radius + padding;
        scratchSegment[0] = end[0] - start[0];
        scratchSegment[1] = end[1] - start[1];
        // u, the unit direction from start to end, goes into scratchNormalUnit, and (u.y, -u.x) is
        // a unit perpendicular to it.
        Vector2.normalize(scratchNormalUnit, scratchSegment);
        scratchNormalDir[0] = scratchNormalUnit[1];
        scratchNormalDir[1] = -scratchNormalUnit[0];
        scratchShifted[0] = center[0] + mul(scratchNormalDir[0], reach);
        scratchShifted[1] = center[1] + mul(scratchNormalDir[1], reach);
        // offset is center's signed perpendicular distance from the line, and scratchOffset
        // becomes the foot of the perpendicular from center onto the line.
        int offset = -dotWithEdgeNormal(start, end, center);
        scratchOffset[0] = center[0] + mul(scratchNormalDir[0], offset);
        scratchOffset[1] = center[1] + mul(scratchNormalDir[1], offset);
        // along is the distance from start to that foot minus the half chord sqrt(reach^2 -
        // offset^2), which exists only while the absolute offset is at most reach. Example: start
        // (0,0), end (10,0), center (5,3) and reach 5 give offset 3, foot (5,0) and 5 - 4 = 1, so
        // out = (1,0), which is 5 from center.
        int along = FixedPoint.sqrt(
                mul(start[0] - scratchOffset[0],
                        start[0] - scratchOffset[0]) +
                        mul(start[1] - scratchOffset[1],
                                start[1] - scratchOffset[1])) -
                FixedPoint.sqrt(mul(reach, reach) - mul(offset, offset));
        out[0] = start[0] + mul(scratchNormalUnit[0], along);
        out[1] = start[1] + mul(scratchNormalUnit[1], along);
    }

    /**
     * Fills the 24 corner points from the static extents. Points 0-3 lie near the (-x, -y) corner,
     * 4-7 mirror 3-0 across x = 0, and 8-11 lie around y = 0 on the +x side. Points 12-15, 16-19
     * and 20-23 are reflections of 0-3, 0-3 and 8-11. This must run before collideWithSegment or
     * computeBounceNormal, which read these points.
     */
    public static void buildCornerPoints() {
        cornerPoints[0][0] = -halfBoundX + cornerInset;
        cornerPoints[1][0] = -halfBoundX;
        cornerPoints[2][0] = -halfBoundX + lateralMargin;
        cornerPoints[3][0] = -halfBoundX + lateralMargin + innerInset;
        cornerPoints[0][1] = -halfBoundY + innerInset + lateralMargin;
        cornerPoints[1][1] = -halfBoundY + lateralMargin;
        cornerPoints[2][1] = -halfBoundY;
        cornerPoints[3][1] = -halfBoundY + cornerInset;
        cornerPoints[4][0] = -cornerPoints[3][0];
        cornerPoints[5][0] = -cornerPoints[2][0];
        cornerPoints[6][0] = -cornerPoints[1][0];
        cornerPoints[7][0] = -cornerPoints[0][0];
        cornerPoints[4][1] = cornerPoints[3][1];
        cornerPoints[5][1] = cornerPoints[2][1];
        cornerPoints[6][1] = cornerPoints[1][1];
        cornerPoints[7][1] = cornerPoints[0][1];
        cornerPoints[8][0] = halfBoundX - cornerInset;
        cornerPoints[9][0] = halfBoundX;
        cornerPoints[10][0] = halfBoundX;
        cornerPoints[11][0] = halfBoundX - cornerInset;
        // Points 8-11 outline the +x side's middle gap: from y = -(halfWidth + wheelOffset), inset
        // by cornerInset, to plus or minus halfWidth on the boundary, then back out to +(halfWidth
        // + wheelOffset).
        cornerPoints[8][1] = -halfWidth - wheelOffset;
        cornerPoints[9][1] = -halfWidth;
        cornerPoints[10][1] = halfWidth;
        cornerPoints[11][1] = halfWidth + wheelOffset;
        cornerPoints[12][0] = -cornerPoints[0][0];
        cornerPoints[13][0] = -cornerPoints[1][0];
        cornerPoints[14][0] = -cornerPoints[2][0];
        cornerPoints[15][0] = -cornerPoints[3][0];
        cornerPoints[12][1] = -cornerPoints[0][1];
        cornerPoints[13][1] = -cornerPoints[1][1];
        cornerPoints[14][1] = -cornerPoints[2][1];
        cornerPoints[15][1] = -cornerPoints[3][1];
        cornerPoints[16][0] = cornerPoints[3][0];
        cornerPoints[17][0] = cornerPoints[2][0];
        cornerPoints[18][0] = cornerPoints[1][0];
        cornerPoints[19][0] = cornerPoints[0][0];
        cornerPoints[16][1] = -cornerPoints[3][1];
        cornerPoints[17][1] = -cornerPoints[2][1];
        cornerPoints[18][1] = -cornerPoints[1][1];
        cornerPoints[19][1] = -cornerPoints[0][1];
        cornerPoints[20][0] = -cornerPoints[8][0];
        cornerPoints[21][0] = -cornerPoints[9][0];
        cornerPoints[22][0] = -cornerPoints[10][0];
        cornerPoints[23][0] = -cornerPoints[11][0];
        cornerPoints[20][1] = -cornerPoints[8][1];
        cornerPoints[21][1] = -cornerPoints[9][1];
        cornerPoints[22][1] = -cornerPoints[10][1];
        cornerPoints[23][1] = -cornerPoints[11][1];

        // Every point gets the same z, defaultZ; the collision code reads only x and y.
        for (int index = 0; index < 24; ++index) {
            cornerPoints[index][2] = defaultZ;
        }

    }

    /**
     * Writes a unit vector along the surface struck. For a corner hit it is the direction from
     * position to the corner, turned by 90 degrees; for a segment hit it is the direction from
     * point segment + 1 to point segment. It relies on hitCorner and scratchHit from the
     * collideWithSegment call just before, and the caller fixes the sign.
     */
    private static void computeBounceNormal(int[] out, int[] position, int segment) {
        if (hitCorner) {
            out[0] = scratchHit[0] - position[0];
            out[1] = scratchHit[1] - position[1];
            Vector2.normalize(out, out);
            // (x, y) -> (y, -x) turns the contact direction by 90 degrees to give the tangent.
            int swap = out[0];
            out[0] = out[1];
            out[1] = -swap;
        } else {
            out[0] = cornerPoints[segment][0] - cornerPoints[segment + 1][0];
            out[1] = cornerPoints[segment][1] - cornerPoints[segment + 1][1];
            Vector2.normalize(out, out);
        }
    }

    /**
     * Tries the side's segments in columns first, then second, of cornerIndexTable, with
     * halfBorder as the radius; the first hit wins. The vector is flipped where needed so its dot
     * product with edgeDirections[side] is not negative, and lastSegment records side. With no
     * hit, out becomes to, -1 is returned and normal is left untouched.
     */
    private static int resolveSegmentHit(int[] out, int[] normal, int side, int first, int second,
            int[] from, int[] to) {
        if (collideWithSegment(out, from, to, cornerIndexTable[side][first], halfBorder)) {
            computeBounceNormal(normal, out, cornerIndexTable[side][first]);
            if (mul(normal[0], edgeDirections[side][0]) + mul(normal[1],
                    edgeDirections[side][1]) < 0) {
                normal[0] = -normal[0];
                normal[1] = -normal[1];
            }

            return lastSegment = side;
        } else if (collideWithSegment(out, from, to, cornerIndexTable[side][second], halfBorder)) {
            computeBounceNormal(normal, out, cornerIndexTable[side][second]);
            if (mul(normal[0], edgeDirections[side][0]) + mul(normal[1],
                    edgeDirections[side][1]) < 0) {
                normal[0] = -normal[0];
                normal[1] = -normal[1];
            }

            return lastSegment = side;
        } else {
            out[0] = to[0];
            out[1] = to[1];
            return -1;
        }
    }

    /**
     * Casts a ray from origin along direction against the four wall lines and writes the nearest
     * crossing strictly ahead. Crossings at or beyond 256.0 (1 << 24) are ignored, and out stays
     * untouched when none qualifies.
     */
    public static void closestPlanePoint(int[] out, int[] origin, int[] direction) {
        int nearest = 1 << 24;

        for (int plane = 0; plane < 4; ++plane) {
            int hit;
            if ((hit = rayHitParameter(boundaryPlanes[plane], edgeDirections[plane], origin, direction)) > 0
                    && hit < nearest) {
                nearest = hit;
                out[0] = origin[0] + mul(direction[0], hit);
                out[1] = origin[1] + mul(direction[1], hit);
            }
        }

    }

    /**
     * Resolves a move from -> to against the walls. It returns -1 when to stays strictly within
     * the outer bounds or no wall is reached, leaving out and normal untouched. Otherwise it
     * returns side 0-3 with out set to the contact point and normal to a unit wall direction,
     * passing gap and corner zones to resolveSegmentHit.
     */
    public static int resolveBoundaryCollision(int[] out, int[] normal, int[] from, int[] to) {
        if (Math.abs(to[0]) < outerBoundX && Math.abs(to[1]) < outerBoundY) {
            return -1;
        } else {
            int side = -1;
            if (Math.abs(from[0]) < outerBoundX && Math.abs(from[1]) < outerBoundY) {
                int nearest = 1 << 24;
                scratchToPoint[0] = to[0] - from[0];
                scratchToPoint[1] = to[1] - from[1];
                // The ray uses the unit move direction, so plane parameters are distances; the 64
                // slack lets a crossing right at to still count.
                int limit = Vector2.normalize(scratchToPoint, scratchToPoint) + 64;

                int hit;
                for (int plane = 0; plane < 4; ++plane) {
                    if ((hit = rayHitParameter(
                            boundaryPlanes[plane], edgeDirections[plane], from, scratchToPoint))
                            > 0 && hit <= limit && hit < nearest) {
                        nearest = hit;
                        side = plane;
                    }
                }

                if (side == -1) {
                    return -1;
                }

                scratchResult[0] = from[0] + mul(scratchToPoint[0], nearest);
                scratchResult[1] = from[1] + mul(scratchToPoint[1], nearest);
            } else {
                // from already lies outside, so its copy is clamped to 64 inside the outer bounds
                // and serves as the contact point for a flat wall.
                scratchResult[0] = from[0] < -outerBoundX + 64
                        ? -outerBoundX + 64
                        : (from[0] > outerBoundX - 64 ? outerBoundX - 64 : from[0]);
                scratchResult[1] = from[1] < -outerBoundY + 64
                        ? -outerBoundY + 64
                        : (from[1] > outerBoundY - 64 ? outerBoundY - 64 : from[1]);
                int absX = Math.abs(from[0]);
                int absY = Math.abs(from[1]);
                // Past the x bound, the side is 0 for negative x and 1 for positive x. The middle
                // gap (absolute y below edgeMidY) and the end zones (absolute y above edgeTopY) go
                // straight to segment tests; other y values fall through to the flat-wall case
                // with side set.
                if (absX >= outerBoundX) {
                    side = from[0] < 0 ? 0 : 1;
                    if (absY < edgeMidY) {
                        return resolveSegmentHit(out, normal, side, 1, 2, from, to);
                    }

                    if (absY > edgeTopY) {
                        return resolveSegmentHit(out, normal, side, 0, 3, from, to);
                    }
                } else if (absX > edgeRightX) {
                    return resolveSegmentHit(out, normal, from[1] < 0 ? 3 : 2, 0, 1, from, to);
                } else {
                    // Otherwise the side is chosen by which bound from is nearer to, comparing
                    // absolute x with outerBoundX and absolute y with outerBoundY.
                    if (Math.abs(absX - outerBoundX) < Math
                            .abs(absY - outerBoundY)) {
                        side = from[0] < 0 ? 0 : 1;
                    } else {
                        side = from[1] < 0 ? 3 : 2;
                    }
                }
            }

            // Sides 2 and 3, the y walls: a contact with absolute x beyond edgeRightX lies at a
            // corner and uses segments 0 and 1; anything else is a flat hit.
            if (side != 0 && side != 1) {
                if (Math.abs(scratchResult[0]) > edgeRightX) {
                    return resolveSegmentHit(out, normal, side, 0, 1, from, to);
                } else {
                    out[0] = scratchResult[0];
                    out[1] = scratchResult[1];
                    normal[0] = edgeDirections[side][0];
                    normal[1] = edgeDirections[side][1];
                    return side;
                }
            } else {
                // Sides 0 and 1, the x walls: the contact's absolute y selects the middle-gap
                // segments, the end segments or a flat hit, using the same thresholds as above.
                int resultY;
                if ((resultY = Math.abs(scratchResult[1])) < edgeMidY) {
                    return resolveSegmentHit(out, normal, side, 1, 2, from, to);
                } else if (resultY > edgeTopY) {
                    return resolveSegmentHit(out, normal, side, 0, 3, from, to);
                } else {
                    out[0] = scratchResult[0];
                    out[1] = scratchResult[1];
                    normal[0] = edgeDirections[side][0];
                    normal[1] = edgeDirections[side][1];
                    return side;
                }
            }
        }
    }

    /**
     * Works like closestPlanePoint but returns the index of the nearest wall crossed ahead, or -1.
     * out is always written, so with no crossing it receives origin moved 256.0 times direction.
     */
    public static int nearestPlaneIndex(int[] out, int[] origin, int[] direction) {
        int nearest = 1 << 24;
        int nearestPlane = -1;

        int hit;
        for (int plane = 0; plane < 4; ++plane) {
            if ((hit = rayHitParameter(boundaryPlanes[plane], edgeDirections[plane], origin, direction)) > 0
                    && hit < nearest) {
                nearest = hit;
                nearestPlane = plane;
            }
        }

        out[0] = origin[0] + mul(direction[0], nearest);
        out[1] = origin[1] + mul(direction[1], nearest);
        return nearestPlane;
    }

    /**
     * Sets bit flags for points within 24.0 (1572864) of the padded bounds: 1 near -x, 4 near +x,
     * 8 near -y and 2 near +y. Each axis test is either/or, so a code has at most one x bit and
     * one y bit; a point near the (+x, -y) corner gives 4 | 8 = 12.
     */
    public static int regionCode(int[] point, int unused) {
        int code = 0;
        if (point[0] < -halfBoundX + 1572864) {
            code = 1;
        } else if (point[0] > halfBoundX - 1572864) {
            code = 4;
        }

        if (point[1] < -halfBoundY + 1572864) {
            code |= 8;
        } else if (point[1] > halfBoundY - 1572864) {
            code |= 2;
        }

        return code;
    }

    /**
     * Returns the side from sideCoordinate with the smallest distance to its bound. halfBoundY is
     * the starting threshold, so -1 comes back when no distance is below it; on a tie, the lower
     * index wins.
     */
    public static int nearestSideIndex(int[] point) {
        int nearest = halfBoundY;
        int nearestSide = -1;

        for (int side = 0; side < 4; ++side) {
            int distance;
            if ((distance = sideCoordinate(point, side)) < nearest) {
                nearest = distance;
                nearestSide = side;
            }
        }

        return nearestSide;
    }

    /**
     * There is no range check: sector must be 0-5, the length of both tables.
     */
    public static int firstSectorLength(int sector) {
        return sectorLengthsA[sector];
    }

    public static int secondSectorLength(int sector) {
        return sectorLengthsB[sector];
    }

    /**
     * Offsets a sector centre by the full innerRangeX or innerRangeY, in sideCoordinate's side
     * order; any other side leaves out unchanged.
     */
    public static void placeOnSectorEdge(int[] out, int sector, int side) {
        switch (side) {
            case 0:
                out[0] = sectorCenters[sector][0] - innerRangeX;
                out[1] = sectorCenters[sector][1];
                break;
            case 1:
                out[0] = sectorCenters[sector][0];
                out[1] = sectorCenters[sector][1] + innerRangeY;
                break;
            case 2:
                out[0] = sectorCenters[sector][0] + innerRangeX;
                out[1] = sectorCenters[sector][1];
                break;
            case 3:
                out[0] = sectorCenters[sector][0];
                out[1] = sectorCenters[sector][1] - innerRangeY;
        }

    }

    /**
     * Sides 1 and 3 read row 0, which maps sectors 0, 1, 4 and 5 to 4, 5, 0 and 1 and gives -1 for
     * 2 and 3. The other sides read row 1, which swaps sectors in pairs: 0 with 1, 2 with 3, and 4
     * with 5. For example, lookupSector(2, 0) returns 3.
     */
    public static int lookupSector(int sector, int side) {
        int row;
        if (side != 1 && side != 3) {
            row = 1;
        } else {
            row = 0;
        }

        return sectorLookup[row][sector];
    }

    /**
     * Distance from point to the bound of the given side, positive while the point is inside; side
     * 2 with halfBoundX = 50.0 and x = 45.0 gives 5.0. This order (0 -x, 1 +y, 2 +x, 3 -y) differs
     * from the wall-line order of boundaryPlanes, and unknown sides give 0.
     */
    public static int sideCoordinate(int[] point, int side) {
        switch (side) {
            case 0:
                return halfBoundX + point[0];
            case 1:
                return halfBoundY - point[1];
            case 2:
                return halfBoundX - point[0];
            case 3:
                return halfBoundY + point[1];
            default:
                return 0;
        }
    }

    /**
     * Mirrors point in place across the inner rectangle's edge for that side, in sideCoordinate
     * order. Case 0 maps x to -2*innerHalfX - x, so with innerHalfX = 10 a point at x = -8 moves
     * to -12; unknown sides leave point unchanged.
     */
    public static void reflectAcrossSide(int[] point, int side) {
        switch (side) {
            case 0:
                point[0] -= (innerHalfX + point[0]) << 1;
                break;
            case 1:
                point[1] += (innerHalfY - point[1]) << 1;
                break;
            case 2:
                point[0] += (innerHalfX - point[0]) << 1;
                break;
            case 3:
                point[1] -= (innerHalfY + point[1]) << 1;
        }

    }

    /**
     * Derives the result from the sine y / length: 4194304 (64.0) minus its asin, then, for
     * negative x, 16777216 (256.0) minus that value, so the two halves of the plane get distinct
     * results. A zero length makes the long division throw ArithmeticException.
     */
    public static int angleOfPoint(int[] point) {
        int length = Vector2.length(point);
        int angle = 4194304 - FixedPoint.asin(
                (int)(((long)point[1] << 16) / (long)length));
        if (point[0] < 0) {
            angle = 16777216 - angle;
        }

        return angle;
    }

    /**
     * Splits the area into six bands: odd results for x > 0 and even ones otherwise. Results 0 and
     * 1 are above halfBoundY / 2, 4 and 5 below -halfBoundY / 2, and 2 and 3 in between, matching
     * the order of wallSegments and sectorCenters. For example, (3.0, -halfBoundY) gives 5.
     */
    public static int sideRegionIndex(int[] point) {
        if (point[0] > 0) {
            if (point[1] > halfBoundY >> 1) {
                return 1;
            } else {
                return point[1] < -(halfBoundY >> 1) ? 5 : 3;
            }
        } else if (point[1] > halfBoundY >> 1) {
            return 0;
        } else {
            return point[1] < -(halfBoundY >> 1) ? 4 : 2;
        }
    }

    static {
        // Each assignment may read fields set above it, so the order of the lines in this block
        // matters.
        halfWidth = FixedPoint.parse("1.969");
        cornerInset = mul(FixedPoint.parse("5.5"), unitScale);
        defaultZ = mul(FixedPoint.parse("4.3"), unitScale);
        wheelOffset = mul(FixedPoint.parse("2.0"), unitScale);
        innerInset = cornerInset;
        lateralMargin = FixedPoint.parse("3.5");
        screenWidth = mul(FixedPoint.parse("225.0"), unitScale);
        screenHeight = mul(FixedPoint.parse("113.0"), unitScale);
        borderWidth = mul(FixedPoint.parse("6.1"), unitScale);
        quarterWidth = screenWidth / 4;
        sideBand = screenWidth / 4;
        spacing = mul(FixedPoint.parse("78.0"), unitScale);
        sampleRatio = FixedPoint.parse("0.23");
        sideZ = mul(FixedPoint.parse("59.0"), unitScale);
        sideY = mul(FixedPoint.parse("115.0"), unitScale);
        middleX = mul(FixedPoint.parse("62.0"), unitScale);
        paddedQuarter = screenWidth / 4 + cornerInset;
        paddedWidth = screenWidth + (cornerInset << 1);
        paddedHeight = screenHeight + (cornerInset << 1);
        // The x half extent comes from the padded height and the y half extent from the padded
        // width, so the longer dimension runs along y.
        halfBoundX = paddedHeight >> 1;
        halfBoundY = paddedWidth >> 1;
        // screenHeight is divided by 6.0 (393216), with the numerator shifted first to keep 16
        // fractional bits.
        heightRatio = (int)(((long)screenHeight << 16) / (long)393216);
        halfBorder = borderWidth >> 1;
        // The inner ranges leave out one border width plus a further 64; innerRangeY comes from
        // the width and innerRangeX from the height, matching the axes above.
        innerRangeY = screenWidth - borderWidth - 64;
        innerRangeX = screenHeight - borderWidth - 64;
        innerHalfX = innerRangeX >> 1;
        innerHalfY = innerRangeY >> 1;
        // The wall lines in boundaryPlanes sit at halfBound - halfBorder - cornerInset, and the
        // outer bounds sit 64 inside them.
        outerBoundX = halfBoundX - halfBorder - cornerInset - 64;
        outerBoundY = halfBoundY - halfBorder - cornerInset - 64;
        cornerPoints = new int[24][3];
        boundaryPlanes = new int[][]{{-halfBoundX + halfBorder + cornerInset,
                -halfBoundY + halfBorder + cornerInset},
                {halfBoundX - halfBorder - cornerInset,
                        halfBoundY - halfBorder - cornerInset},
                {-halfBoundX + halfBorder + cornerInset,
                        halfBoundY - halfBorder - cornerInset},
                {halfBoundX - halfBorder - cornerInset,
                        -halfBoundY + halfBorder + cornerInset}};
        centerOffsets = new int[]{0, -quarterWidth};
        edgeDirections = new int[][]{{0, 65536}, {0, -65536}, {65536, 0},
                {-65536, 0}};
        wallSegments = new int[][]{{-sideZ, sideY, halfWidth},
                {sideZ, sideY, halfWidth},
                {-middleX, 0, halfWidth},
                {middleX, 0, halfWidth},
                {-sideZ, -sideY, halfWidth},
                {sideZ, -sideY, halfWidth}};
        // For each side, points on the outer boundary as (x, y, third value): sides 0 and 1 list
        // four points on x = -halfBoundX and x = +halfBoundX, and sides 2 and 3 list two on y =
        // +halfBoundY and y = -halfBoundY.
        wallSegmentTable = new int[][][]{{{-halfBoundX,
                -halfBoundY + lateralMargin + innerInset, innerInset},
                {-halfBoundX, -halfWidth - wheelOffset, wheelOffset},
                {-halfBoundX, halfWidth + wheelOffset, wheelOffset},
                {-halfBoundX, halfBoundY - lateralMargin - innerInset,
                        innerInset}},
                {{halfBoundX, -halfBoundY + lateralMargin + innerInset,
                        innerInset},
                        {halfBoundX, -halfWidth - wheelOffset, wheelOffset},
                        {halfBoundX, halfWidth + wheelOffset, wheelOffset},
                        {halfBoundX, halfBoundY - lateralMargin - innerInset,
                                innerInset}},
                {{-halfBoundX + lateralMargin + innerInset, halfBoundY,
                        innerInset},
                        {halfBoundX - lateralMargin - innerInset, halfBoundY,
                                innerInset}},
                {{-halfBoundX + lateralMargin + innerInset, -halfBoundY,
                        innerInset},
                        {halfBoundX - lateralMargin - innerInset, -halfBoundY,
                                innerInset}}};
        // Segment start indices per side, in boundaryPlanes order. Columns 1 and 2 of sides 0 and
        // 1 are the middle-gap segments; columns 0 and 3, and both columns of sides 2 and 3, are
        // the end segments.
        cornerIndexTable = new int[][]{{0, 22, 20, 18}, {6, 8, 10, 12},
                {16, 14}, {2, 4}};
        // Six pairs of boundary points, one per sector, in the order (-x,+y), (+x,+y), -x middle,
        // +x middle, (-x,-y), (+x,-y).
        segmentEndpoints = new int[][][]{
                {wallSegmentTable[0][3], wallSegmentTable[2][0]},
                {wallSegmentTable[2][1], wallSegmentTable[1][3]},
                {wallSegmentTable[0][1], wallSegmentTable[0][2]},
                {wallSegmentTable[1][2], wallSegmentTable[1][1]},
                {wallSegmentTable[3][0], wallSegmentTable[0][0]},
                {wallSegmentTable[1][0], wallSegmentTable[3][1]}};
        // Each centre is its endpoints' midpoint: the sum is shifted left 16 bits and divided by
        // 2.0 (131072). Sectors 2 and 3, whose endpoints share x = -halfBoundX or +halfBoundX, are
        // then moved by mul(halfBorder, 2.0) toward x = 0.
        sectorCenters = new int[][]{
                {(int)(
                        ((long)(segmentEndpoints[0][0][0] +
                                segmentEndpoints[0][1][0]) << 16)
                                / (long)131072),
                        (int)(
                                ((long)(segmentEndpoints[0][0][1]
                                        + segmentEndpoints[0][1][1]) << 16)
                                        /
                                        (long)131072)},
                {(int)(
                        ((long)(segmentEndpoints[1][0][0] +
                                segmentEndpoints[1][1][0]) << 16)
                                / (long)131072),
                        (int)(
                                ((long)(segmentEndpoints[1][0][1] +
                                        segmentEndpoints[1][1][1]) << 16)
                                / (long)131072)},
                {(int)(
                        ((long)(segmentEndpoints[2][0][0] +
                                segmentEndpoints[2][1][0]) << 16)
                                / (long)131072) +
                        mul(halfBorder, 131072), (int)(
                        ((long)(segmentEndpoints[2][0][1] +
                                segmentEndpoints[2][1][1]) << 16)
                                / (long)131072)},
                {(int)(
                        ((long)(segmentEndpoints[3][0][0] +
                                segmentEndpoints[3][1][0]) << 16)
                                / (long)131072) -
                        mul(halfBorder, 131072), (int)(
                        ((long)(segmentEndpoints[3][0][1] +
                                segmentEndpoints[3][1][1]) << 16)
                                / (long)131072)},
                {(int)(
                        ((long)(segmentEndpoints[4][0][0] +
                                segmentEndpoints[4][1][0]) << 16)
                                / (long)131072),
                        (int)(
                                ((long)(segmentEndpoints[4][0][1] +
                                        segmentEndpoints[4][1][1]) << 16)
                                / (long)131072)},
                {(int)(
                        ((long)(segmentEndpoints[5][0][0] +
                                segmentEndpoints[5][1][0]) << 16)
                                / (long)131072),
                        (int)(
                                ((long)(segmentEndpoints[5][0][1] +
                                        segmentEndpoints[5][1][1]) << 16)
                                / (long)131072)}};
        // The x and y of each wallSegments entry, with z set to 0, in the same six-entry order.
        markerPositions = new int[][]{
                {wallSegments[0][0], wallSegments[0][1], 0},
                {wallSegments[1][0], wallSegments[1][1], 0},
                {wallSegments[2][0], wallSegments[2][1], 0},
                {wallSegments[3][0], wallSegments[3][1], 0},
                {wallSegments[4][0], wallSegments[4][1], 0},
                {wallSegments[5][0], wallSegments[5][1], 0}};
        sectorAngles = new int[]{6291456, 10485760, 4194304, 12582912, 2097152,
                14680064};
        edgeLeftX = -halfBoundX + cornerInset;
        edgeBottomY = -halfBoundY + cornerInset;
        // Thresholds for resolveBoundaryCollision: edgeMidY bounds the middle gap, and edgeTopY
        // and edgeRightX mark where the end segments begin.
        edgeMidY = halfWidth + wheelOffset;
        edgeTopY = halfBoundY - lateralMargin - innerInset;
        edgeRightX = halfBoundX - lateralMargin - innerInset;
        // Scratch buffers shared by the collision helpers; each call overwrites them, so their
        // contents hold only until the next call, and calls must not overlap across threads.
        scratchDelta = new int[2];
        scratchNormal = new int[2];
        scratchEdge = new int[2];
        scratchEdgeDir = new int[2];
        scratchStart = new int[2];
        scratchEnd = new int[2];
        hitCorner = false;
        scratchHit = new int[2];
        scratchPerp = new int[2];
        scratchOffset = new int[2];
        scratchShifted = new int[2];
        scratchSegment = new int[2];
        scratchNormalUnit = new int[2];
        scratchNormalDir = new int[2];
        lastSegment = -1;
        scratchResult = new int[2];
        scratchToPoint = new int[2];
        int[][] sectorsBySide = {{0, 2, 4}, {0, 1}, {1, 3, 5}, {4, 5}};
        sectorLookup = new int[][]{{4, 5, -1, -1, 0, 1}, {1, 0, 3, 2, 5, 4}};
        sectorLengthsA = new int[]{12, 5, 4, 1, 6, 3};
        sectorLengthsB = new int[]{3, 6, 1, 4, 9, 12};
    }
}
