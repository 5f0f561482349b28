/*
 * Caches, for each of 22 node positions and six sector offsets, whether a ray from the node toward
 * the sector offset is clear, and the angle range the node covers there. computeSlots fills this
 * lazily: getSlot, getCellX, getCellY and doneBits trigger it for any node whose computedMask bit
 * is clear, and reset and copyPositions clear those bits. Rays go through Obstacles.findHit with
 * activeMask. A node that blocks a ray records the blocked node in nbr_by, so a later move of the
 * blocker invalidates only the nodes that depend on it. The scratch arrays are static and shared
 * by every instance.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedPointMath;
import com.dorbeno.j2me.lib.sys.VectorMath;

final class NodeMap
{
    /**
     * Default start and end angle for sectors 0 to 5, used when a node lies within 5.0 of the
     * sector offset. A full turn is 16777216, and angles are compared in whole units of 0x10000.
     */
    private static int[][] sectorBounds = new int[][]
    {
      new int[] {2097152, 10485760}, 
      new int[] {6291456, 14680064}, 
      new int[] {14680064, 14680064}, 
      new int[] {6291456, 18874368}, 
      new int[] {14680064, 6291456}, 
      new int[] {14680064, 14680064}
    };
    /**
     * Static, so shared across all NodeMap instances; most methods overwrite them, and a result
     * must be read out before the next call.
     */
    private static int[] dirBuf = new int[2];
    private static int[] posBuf = new int[2];

    /**
     * 22 node positions in 16.16; node 0 is the one that isBetter and the Agent scoring measure
     * other nodes against.
     */
    public int[][] positions = new int[22][2];
    public int activeMask;
    // per sector and node: start angle in the high 16 bits, end angle in the low 16 bits
    private int[] lnk_t_cls = new int[132];
    /**
     * Bit per node with at least one clear sector.
     */
    private int freeMask = 0;
    /**
     * Per node, one bit per sector (0 to 5) whose ray found no blocking node.
     */
    private byte[] dat = new byte[22];
    /**
     * Bit per node whose dat, freeMask bit and sector ranges are current.
     */
    private int computedMask;
    /**
     * Per node, the mask of nodes whose sector ray this node blocked.
     */
    private int[] nbr_by = new int[22];

    /**
     * paramInt1 marks which rows of paramArrayOfInt to copy, and paramInt2 becomes activeMask.
     * nextSetBit is given the previous index, starting from -1, and the loop stops when it returns
     * -1.
     */
    public final void reset(int[][] paramArrayOfInt, int paramInt1, int paramInt2)
    {
        int i = -1;
        while ((i = FixedPointMath.nextSetBit(paramInt1, i)) != -1) {
            this.positions[i][0] = paramArrayOfInt[i][0];
            this.positions[i][1] = paramArrayOfInt[i][1];
        }
        this.activeMask = paramInt2;
        int k;
        // If any moved node other than node 0 is also active, the cache is dropped for every node.
        if ((k = FixedPointMath.bitCount(paramInt1 & paramInt2 & 0xFFFFFFFE)) > 0) {
            this.computedMask = (this.freeMask = 0);
        } else {
            // Starting at 0 skips bit 0, so a move of node 0 alone invalidates nothing. For each
            // other moved node, only the nodes whose rays it blocked lose their computed and free
            // bits; nbr_by itself is left as is.
            i = 0;
            while ((i = FixedPointMath.nextSetBit(paramInt1, i)) != -1) {
                int m;
                if (
                        (m = this.nbr_by[i]) > 0) {
                    int n = -1;
                    while ((n = FixedPointMath.nextSetBit(m, n)) != -1)
                    {
                        this.computedMask &= (1 << n ^ 0xFFFFFFFF);
                        this.freeMask &= (1 << n ^ 0xFFFFFFFF);
                    }
                }
            }
        }
    }

    public final void copyPositions(int[][] paramArrayOfInt)
    {
        for (int i = 0; i < paramArrayOfInt.length; i++)
        {
            this.positions[i][0] = paramArrayOfInt[i][0];
            this.positions[i][1] = paramArrayOfInt[i][1];
        }
        // Every row may have changed, so the whole cache is dropped.
        this.computedMask = (this.freeMask = 0);
    }

    public final void setMask(int paramInt)
    {
        this.activeMask = paramInt;
    }

    /**
     * Tests whether angle paramInt1 lies in [paramInt2, paramInt3], bounds included.
     */
    public static boolean inRange(int paramInt1, int paramInt2, int paramInt3)
    {
        if (paramInt2 > paramInt3)
        {
            // the range wraps around the full turn
            int i = 16777216 - paramInt2;
            int j;
            // Shifting by (full turn - start) moves start to 0, and the 0xFF0000 mask wraps the
            // angle and drops its low 16 bits. Example: start 0xF00000, end 0x100000, shift
            // 0x100000. Angle 0x080000 becomes 0x180000, which is within 0x200000, so the result
            // is true. Angle 0x800000 becomes 0x900000, so the result is false.
            if (((j = paramInt1 + i & 0xFF0000) >= 0) && (j <= paramInt3 + i))
                return true;
            return false;
        }
        if ((paramInt1 >= paramInt2) && (paramInt1 <= paramInt3))
            return true;
        return false;
    }

    public final int getSlot(int paramInt)
    {
        int i;
        // Recomputes only when the node's computedMask bit is clear, then returns its clear-sector
        // bits.
        if ((this.computedMask & (i = 1 << paramInt)) == 0) {
            computeSlots(paramInt);
        }
        return this.dat[paramInt];
    }

    /**
     * Among the clear sectors of node paramInt, picks the sector m whose Vectors.nodeVectors entry
     * is nearest the node by squared distance. Ties keep the lower index, and the result is -1
     * when no sector is clear.
     */
    public final int nearestNode(int paramInt)
    {
        int i = -1;
        int k = 2147483647;
        int m = -1;
        int n = getSlot(paramInt);
        while ((m = FixedPointMath.nextSetBit(n, m)) != -1)
        {
            int i1;
            if ((i1 = (int)((long)(Vectors.nodeVectors[m][0] - this.positions[paramInt][0]) * (Vectors.nodeVectors[m][0] - this.positions[paramInt][0]) >> 16) + (
                    int)((long)(Vectors.nodeVectors[m][1] - this.positions[paramInt][1]) * (Vectors.nodeVectors[m][1] - this.positions[paramInt][1]) >> 16)) < k)
            {
                k = i1;
                i = m;
            }
        }
        return i;
    }

    public final int getCellX(int paramInt1, int paramInt2)
    {
        int i;
        if ((this.computedMask & (i = 1 << paramInt1)) == 0) {
            computeSlots(paramInt1);
        }
        // The high half of the packed entry is the start angle without its low 8 bits; shifting
        // left by 8 restores its scale.
        return (this.lnk_t_cls[(paramInt2 * 22 + paramInt1)] >> 16 & 0xFFFF) << 8;
    }

    public final int getCellY(int paramInt1, int paramInt2)
    {
        int i;
        if ((this.computedMask & (i = 1 << paramInt1)) == 0) {
            computeSlots(paramInt1);
        }
        // The low half holds the end angle, restored the same way.
        return (this.lnk_t_cls[(paramInt2 * 22 + paramInt1)] & 0xFFFF) << 8;
    }

    public final int doneBits(int paramInt)
    {
        // computeSlots skips nodes already computed, so only stale nodes in paramInt cost work.
        if ((this.computedMask & paramInt) != paramInt)
        {
            int i = -1;
            while ((i = FixedPointMath.nextSetBit(paramInt, i)) != -1) {
                computeSlots(i);
            }
        }
        return this.freeMask & paramInt;
    }

    /**
     * Builds the point one step from node paramInt1 away from sector paramInt2's offset. It then
     * tests whether the Vectors.length value of the direction from that point to paramArrayOfInt
     * falls in the stored range. Arguments are evaluated left to right, so dirBuf is read before
     * getCellX can recompute and overwrite the shared buffers.
     */
    public final boolean isWithin(int[] paramArrayOfInt, int paramInt1, int paramInt2)
    {
        computeTarget(posBuf, paramInt1, paramInt2, 1);
        this.dirBuf[0] = (paramArrayOfInt[0] - this.posBuf[0]);
        this.dirBuf[1] = (paramArrayOfInt[1] - this.posBuf[1]);
        if (inRange(Vectors.length(this.dirBuf), getCellX(paramInt1, paramInt2), getCellY(paramInt1, paramInt2))) {
            return true;
        }
        return false;
    }

    /**
     * Compares node 0 with node paramInt2 on the axis chosen by paramInt1. 0 means node 0 has the
     * greater x, 1 the smaller y, 2 the smaller x and 3 the greater y; any other value gives
     * false.
     */
    public final boolean isBetter(int paramInt1, int paramInt2)
    {
        switch (paramInt1)
        {
            case 0:
                if (this.positions[0][0] > this.positions[paramInt2][0]) {
                    return true;
                }
                return false;
            case 1:
                if (this.positions[0][1] < this.positions[paramInt2][1]) {
                    return true;
                }
                return false;
            case 2:
                if (this.positions[0][0] < this.positions[paramInt2][0]) {
                    return true;
                }
                return false;
            case 3:
                if (this.positions[0][1] > this.positions[paramInt2][1]) {
                    return true;
                }
                return false;
        }
        return false;
    }

    private void computeSlots(int paramInt)
    {
        if ((this.computedMask & 1 << paramInt) == 0)
        {
            this.dat[paramInt] = 0;
            int[] arrayOfInt1 = this.positions[paramInt];
            for (int i = 0; i < 6; i++)
            {
                int[] arrayOfInt2 = Vectors.sectorOffsets[i];
                int j;
                // A sector is considered only when the node lies within 84.0 of its offset for
                // sectors 2 and 3, or within 96.0 for the others.
                if ((j = FixedPointMath.sqrt((int)((long)(arrayOfInt1[0] - arrayOfInt2[0]) * (arrayOfInt1[0] - arrayOfInt2[0]) >> 16) + (int)((long)(arrayOfInt1[1] - arrayOfInt2[1]) * (arrayOfInt1[1] - arrayOfInt2[1]) >> 16))) <= ((i == 2) || (i == 3) ? 5505024 : 6291456))
                {
                    this.dirBuf[0] = (arrayOfInt1[0] - arrayOfInt2[0]);
                    this.dirBuf[1] = (arrayOfInt1[1] - arrayOfInt2[1]);
                    int k;
                    // The empty branches skip a sector. Sector 2 is skipped when k lies outside
                    // 0x200000 to 0x600000, and sector 3 when k lies outside 0xA00000 to 0xE00000.
                    if ((((k = Vectors.length(this.dirBuf)) < 2097152) || (k > 6291456)) && (i == 2)) {}
                    else
                    {
                        if (((k > 14680064) || (k < 10485760)) && (i == 3)) {}
                        else
                        {
                            int m = this.sectorBounds[i][0];
                            int n = this.sectorBounds[i][1];
                            int i1 = 0;
                            // Beyond 5.0 from the offset, the range is centred on k with a
                            // half-width of 42 + 22 * i2. i2 falls from 1.0 at distance 5.0 to 0
                            // at 60.0 and stays 0 beyond. Example: distance 32.5 gives i2 = 0.5
                            // and a half-width of 53, wrapped by the mask.
                            if (j > 327680)
                            {
                                int i2 = 0;
                                if (j <= 3932160) {
                                    i2 = (int)(((long)(3604480 - (j - 327680)) << 16) / 3604480L);
                                }
                                int i3 = (((i2 ^ 0x160000) & 0x8000000) != 0 ? -(int)(-i2 * 1441792L >> 16) : (int)(i2 * 1441792L >> 16)) + 2752512;
                                m = k + 16777216 - i3 & 0xFF0000;
                                n = k + i3 & 0xFF0000;
                            }
                            // Packs bits 8 to 23 of the start and end angles into one int, which
                            // getCellX and getCellY unpack.
                            this.lnk_t_cls[(i * 22 + paramInt)] = ((m & 0xFFFF00) >> 8 << 16 | (n & 0xFFFF00) >> 8);
                            // Fills the shared posBuf just before findNode hands it to
                            // Obstacles.findHit.
                            computeTarget(this.posBuf, paramInt, i, 1);
                            // No blocking node, or a hit on node 0, counts as clear: the sector
                            // bit goes into dat and the node into freeMask. Otherwise the blocker
                            // remembers this node so that reset can invalidate it.
                            if ((i1 = findNode(arrayOfInt1, arrayOfInt2, 0)) == -1)
                            {
                                this.dat[paramInt] = ((byte)(this.dat[paramInt] | 1 << i));
                                this.freeMask |= 1 << paramInt;
                            }
                            else {
                                this.nbr_by[i1] = (this.nbr_by[i1] | 1 << paramInt);
                            }
                        }
                    }
                }
            }
            // The node is marked computed even when no sector qualified, which leaves dat at 0.
            this.computedMask |= 1 << paramInt;
        }
    }

    /**
     * Casts a unit direction from paramArrayOfInt1 toward paramArrayOfInt2 over the active nodes.
     * A hit equal to paramInt is reported as -1, the same as no hit.
     */
    public final int findNode(int[] paramArrayOfInt1, int[] paramArrayOfInt2, int paramInt)
    {
        this.dirBuf[0] = (paramArrayOfInt2[0] - paramArrayOfInt1[0]);
        this.dirBuf[1] = (paramArrayOfInt2[1] - paramArrayOfInt1[1]);
        VectorMath.normalize(this.dirBuf, this.dirBuf);
        int i;
        if ((i = Obstacles.findHit(this.positions, paramArrayOfInt1, this.dirBuf, this.posBuf, this.activeMask)) != paramInt)
        {
            if (i == -1) {
                return -1;
            }
            return i;
        }
        return -1;
    }

    /**
     * Writes the point paramInt3 steps of Vectors.speedScale from node paramInt1, directly away
     * from sector paramInt2's offset. The array holds the unit direction in between.
     */
    public final void computeTarget(int[] paramArrayOfInt, int paramInt1, int paramInt2, int paramInt3)
    {
        paramArrayOfInt[0] = (this.positions[paramInt1][0] - Vectors.sectorOffsets[paramInt2][0]);
        paramArrayOfInt[1] = (this.positions[paramInt1][1] - Vectors.sectorOffsets[paramInt2][1]);
        VectorMath.normalize(paramArrayOfInt, paramArrayOfInt);
        paramArrayOfInt[0] = (this.positions[paramInt1][0] + (((paramArrayOfInt[0] ^ Vectors.speedScale * paramInt3) & 0x8000000) != 0 ? -(int)((long)-paramArrayOfInt[0] * (Vectors.speedScale * paramInt3) >> 16) : (int)((long)paramArrayOfInt[0] * (Vectors.speedScale * paramInt3) >> 16)));
        paramArrayOfInt[1] = (this.positions[paramInt1][1] + (((paramArrayOfInt[1] ^ Vectors.speedScale * paramInt3) & 0x8000000) != 0 ? -(int)((long)-paramArrayOfInt[1] * (Vectors.speedScale * paramInt3) >> 16) : (int)((long)paramArrayOfInt[1] * (Vectors.speedScale * paramInt3) >> 16)));
    }

    /**
     * Replaces the given point with one a single speedScale step beyond node paramInt, on the side
     * away from that point.
     */
    public final void projectFrom(int[] paramArrayOfInt, int paramInt)
    {
        paramArrayOfInt[0] = (this.positions[paramInt][0] - paramArrayOfInt[0]);
        paramArrayOfInt[1] = (this.positions[paramInt][1] - paramArrayOfInt[1]);
        VectorMath.normalize(paramArrayOfInt, paramArrayOfInt);
        paramArrayOfInt[0] = (this.positions[paramInt][0] + (((paramArrayOfInt[0] ^ Vectors.speedScale) & 0x8000000) != 0 ? -(int)((long)-paramArrayOfInt[0] * Vectors.speedScale >> 16) : (int)((long)paramArrayOfInt[0] * Vectors.speedScale >> 16)));
        paramArrayOfInt[1] = (this.positions[paramInt][1] + (((paramArrayOfInt[1] ^ Vectors.speedScale) & 0x8000000) != 0 ? -(int)((long)-paramArrayOfInt[1] * Vectors.speedScale >> 16) : (int)((long)paramArrayOfInt[1] * Vectors.speedScale >> 16)));
    }
}
