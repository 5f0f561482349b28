/*
 * Caches, for up to 16 points, which of the six face points in TableGeometry.cushionFacePoints
 * each point reaches with nothing in the way, and the angular sector around each face. Results are
 * computed lazily per point. Points are loaded with reset or update. faceMask, sectorStart,
 * sectorEnd and solidBits call compute for any index whose computedMask bit is clear. compute
 * fills cells, faceIndex and solidMask, and records in neighbors which point blocked each face, so
 * update can drop just the dependent results. The static tmpVecA and tmpVecB are scratch shared by
 * all instances, so calls must not overlap.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.graphics.Rect;
import com.dorbeno.j2me.lib.sys.MathUtil;

final class ContactSet {

    /**
     * Positions indexed 0 to 15, one bit each in every mask below; index 0 is treated specially by
     * update, findCandidate and isBeyond.
     */
    public int[][] points;
    public int mask;
    /**
     * Six faces by 16 points at face * 16 + index, each packing the sector start in the high 16
     * bits and the end in the low 16 bits, both with their low 8 bits dropped.
     */
    private int[] cells;
    /**
     * Bit set for a computed point that reaches at least one face with no blocker found.
     */
    private int solidMask;
    /**
     * Per point, one bit per face reached with no blocker.
     */
    private byte[] faceIndex;
    /**
     * Bit set once compute has run for that point; a clear bit makes the getters recompute.
     */
    private int computedMask;
    /**
     * neighbors[b] holds the points whose face check was blocked by point b, so moving b
     * invalidates them.
     */
    private int[] neighbors;
    /**
     * Fixed sectors per face, used while a point lies within 327680 of the face point.
     */
    private static int[][] sectorBounds = new int[][]{{
            2097152, 10485760
    }, {
            6291456, 14680064
    }, {
            14680064, 14680064
    }, {
            6291456, 18874368
    }, {
            14680064, 6291456
    }, {
            14680064, 14680064
    }};
    private static int[] tmpVecA = new int[2];
    private static int[] tmpVecB = new int[2];

    public ContactSet() {
        this.points = new int[16][2];
        this.cells = new int[96];
        this.solidMask = 0;
        this.faceIndex = new byte[16];
        this.neighbors = new int[16];
    }

    /**
     * Copies only the entries whose bit is set in changed and stores the new mask before deciding
     * what to invalidate.
     */
    public final void update(int[][] source, int changed, int mask) {
        int index = -1;
        while((index = MathUtil.nextSetBit(changed, index)) != -1) {
            this.points[index][0] = source[index][0];
            this.points[index][1] = source[index][1];
        }

        this.mask = mask;
        // a changed entry other than 0 within the mask resets all cached results
        if(MathUtil.bitCount(changed & mask & ~1) > 0) {
            this.computedMask = 0;
            this.solidMask = 0;
        } else {
            // Otherwise only the points recorded in neighbors as blocked by a changed entry lose
            // their cached bits, in both computedMask and solidMask.
            for(index = 0; (index = MathUtil.nextSetBit(changed, index)) != -1; ) {
                int dependents = this.neighbors[index];
                if(dependents > 0) {
                    for(int other = -1; (other = MathUtil.nextSetBit(dependents, other)) != -1; this.solidMask &= ~(1 << other)) {
                        this.computedMask &= ~(1 << other);
                    }
                }
            }

        }
    }

    /**
     * Copies source.length entries, which must not exceed 16, and drops every cached result.
     */
    public final void reset(int[][] source) {
        for(int index = 0; index < source.length; ++index) {
            this.points[index][0] = source[index][0];
            this.points[index][1] = source[index][1];
        }

        this.computedMask = 0;
        this.solidMask = 0;
    }

    public final void setMask(int mask) {
        this.mask = mask;
    }

    // checks whether an angle lies in a range that may wrap around
    public static boolean inRange(int angle, int start, int end) {
        // A wrapped range is rotated so start lands at 0, then the angle is wrapped with the
        // 0xFF0000 mask, which also drops its low 16 bits. Example: start 0xF00000, end 0x100000,
        // angle 0x080000 gives shift 0x100000 and angle 0x180000, which lies within 0 to 0x200000,
        // so true.
        if(start > end) {
            int shift = 16777216 - start;
            angle += shift;
            angle &= 16711680;
            if(angle < 0 || angle > end + shift) {
                return false;
            }
        } else if(angle < start || angle > end) {
            return false;
        }

        return true;
    }

    public final int faceMask(int index) {
        if((this.computedMask & 1 << index) == 0) {
            this.compute(index);
        }

        return this.faceIndex[index];
    }

    public final int sectorStart(int index, int face) {
        if((this.computedMask & 1 << index) == 0) {
            this.compute(index);
        }

        int packed = this.cells[(face << 4) + index];
        // Unpacks the high 16 bits and shifts back by 8, so the angle comes back as a multiple of
        // 256.
        return (packed >> 16 & 0xffff) << 8;
    }

    public final int sectorEnd(int index, int face) {
        if((this.computedMask & 1 << index) == 0) {
            this.compute(index);
        }

        int packed = this.cells[(face << 4) + index];
        return (packed & 0xffff) << 8;
    }

    public final int solidBits(int bits) {
        // If any requested point lacks a cached result, compute is called on every requested
        // index; compute returns at once for those already cached.
        if((this.computedMask & bits) != bits) {
            for(int index = -1; (index = MathUtil.nextSetBit(bits, index)) != -1; this.compute(index)) {
                ;
            }
        }

        return this.solidMask & bits;
    }

    public final int openBits(int bits) {
        // Requested points that reach no face, since solidBits only returns bits from bits.
        return bits ^ this.solidBits(bits);
    }

    public final boolean inSector(int[] point, int index, int face) {
        // Measures the angle from the point pushed one pocketRadius out from the face toward point
        // index.
        this.projectPoint(tmpVecB, index, face, 1);
        Rect.subtract2(tmpVecA, point, tmpVecB);
        // Java evaluates arguments left to right, so the angle is read from tmpVecA before
        // sectorStart can run compute and overwrite it.
        return inRange(TableGeometry.angleOf(tmpVecA), this.sectorStart(index, face), this.sectorEnd(index, face));
    }

    public final boolean isBeyond(int side, int index) {
        // Compares point 0 with point index along x for sides 0 and 2 and along y for sides 1 and
        // 3; any other side gives false.
        switch(side) {
            case 0:
                return this.points[0][0] > this.points[index][0];
            case 1:
                return this.points[0][1] < this.points[index][1];
            case 2:
                return this.points[0][0] < this.points[index][0];
            case 3:
                return this.points[0][1] > this.points[index][1];
            default:
                return false;
        }
    }

    private void compute(int index) {
        if((this.computedMask & 1 << index) == 0) {
            // Face bits are rebuilt from zero on each run.
            this.faceIndex[index] = 0;
            int[] point = this.points[index];

            for(int face = 0; face < 6; ++face) {
                int[] facePoint = TableGeometry.cushionFacePoints[face];
                int distance = Rect.distance2(point, facePoint);
                // Faces 2 and 3 use a shorter reach, and also need the point's angle from the face
                // to lie within a fixed window.
                int reach = face == 2 || face == 3?5505024:6291456;
                if(distance <= reach) {
                    Rect.subtract2(tmpVecA, point, facePoint);
                    int angle = TableGeometry.angleOf(tmpVecA);
                    if((face != 2 || angle >= 1376256 && angle <= 7012352) && (face != 3 || angle <= 15400960 && angle >= 9764864)) {
                        int start = sectorBounds[face][0];
                        int end = sectorBounds[face][1];
                        if(distance > 327680) {
                            // the sector narrows as the point moves away from the face
                            int closeness = 0;
                            // Example: at distance 2129920, closeness is 0.5 in 16.16, so halfSpan
                            // is 720896 + 2752512 = 3473408; from 3932160 on, closeness stays 0
                            // and halfSpan stays 2752512.
                            if(distance <= 3932160) {
                                closeness = MathUtil.div(3604480 - (distance - 327680), 3604480);
                            }

                            int halfSpan = MathUtil.mul(closeness, 1441792) + 2752512;
                            start = angle + 16777216 - halfSpan;
                            start &= 16711680;
                            end = angle + halfSpan;
                            end &= 16711680;
                        }

                        // Stored even when the face turns out blocked, so the sector getters still
                        // answer for it.
                        this.cells[(face << 4) + index] = (start & 16776960) >> 8 << 16 | (end & 16776960) >> 8;
                        // Leaves the pushed-out point in tmpVecB, which findCandidate passes on to
                        // findBestTarget.
                        this.projectPoint(tmpVecB, index, face, 1);
                        int blocker = this.findCandidate(point, facePoint, 0);
                        // With no point in the way, or only point 0, the face counts as reached;
                        // otherwise the blocker remembers this point for invalidation.
                        if(blocker == -1) {
                            this.faceIndex[index] |= 1 << face;
                            this.solidMask |= 1 << index;
                        } else {
                            this.neighbors[blocker] |= 1 << index;
                        }
                    }
                }
            }

            this.computedMask |= 1 << index;
        }
    }

    /**
     * Searches the masked points along the unit direction from from toward to, passing whatever
     * the caller last left in tmpVecB. A hit on ignored is reported as -1, the same as no hit.
     */
    public final int findCandidate(int[] from, int[] to, int ignored) {
        Rect.subtract2(tmpVecA, to, from);
        Rect.normalizeTo2(tmpVecA, tmpVecA);
        int found = PoolGame2.findBestTarget(this.points, from, tmpVecA, tmpVecB, this.mask);
        return found != ignored && found != -1?found:-1;
    }

    /**
     * out = point + unit(point - face point) * factor * pocketRadius, a point pushed away from the
     * face.
     */
    public final void projectPoint(int[] out, int index, int face, int factor) {
        int[] point = this.points[index];
        int[] facePoint = TableGeometry.cushionFacePoints[face];
        Rect.subtract2(out, point, facePoint);
        Rect.normalizeTo2(out, out);
        Rect.addScaled2(out, point, out, factor * TableGeometry.pocketRadius);
    }

    /**
     * On entry target holds a reference position; it is overwritten with the point pushed one
     * pocketRadius away from it.
     */
    public final void projectPointSimple(int[] target, int index) {
        int[] point = this.points[index];
        Rect.subtract2(target, point, target);
        Rect.normalizeTo2(target, target);
        Rect.addScaled2(target, point, target, TableGeometry.pocketRadius);
    }
}
