/*
 * Holds one candidate's working state: its position and angle, x/y pairs for start, velocity and
 * target, indices into the raster's ball positions and FixedConstants.points, a state code, bonus
 * bits and status flags. computeValue combines this state with the current ball positions into an
 * integer score inside the range stateRanges gives for the state. computeThreat sums distance,
 * health and bonus terms and scales the total by how far that score is below 100, so it needs
 * computeValue to run first. Intermediate arithmetic is 16.16 fixed point, where 65536 is 1.0.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Trig;

public final class Unit
{
    int   posX, posY, angle;
    /**
     * Each array holds x at index 0 and y at index 1.
     */
    int[] startPos = new int[2], velocity = new int[2], targetPos = new int[2];
    int   elapsed, bonusMask;
    /**
     * attackTarget is a ball index; -1 makes computeThreat skip its two distance terms.
     */
    short pathIndex, nextIndex, nodeIndex, dirIndex, attackTarget = -1, guardIndex, level;
    int   score, state, threat;
    /**
     * computeThreat adds 100 - health for states 5 and 6.
     */
    int   health = 100;
    // per state: lower and upper bound of the final score
    public static final int[][] stateRanges = {
                                         {
                                                         0, 0
                                         }, {
                                                         10, 70
                                         }, {
                                                         20, 80
                                         }, {
                                                         30, 80
                                         }, {
                                                         40, 80
                                         }, {
                                                         10, 50
                                         }, {
                                                         30, 70
                                         }, {
                                                         50, 90
                                         }
    };

    /**
     * Bit 0 adds 40.0 to the raw sum in computeValue.
     */
    private int statusFlags = 0;

    /**
     * Set once when the class loads; elapsed is divided by twice the base distance, and ball
     * distances are divided by the base distance itself.
     */
    private static int speedScale = FixedConstants.baseDistance << 1;
    private static int distScale  = FixedConstants.baseDistance;

    /**
     * The new Unit keeps its own arrays and gets their elements copied, so later writes to either
     * object's startPos, targetPos or velocity stay separate; every field is carried over.
     */
    protected final Unit copy ( )
    {
        Unit unit;
        unit = new Unit();
        unit.posX = this.posX;
        unit.posY = this.posY;
        unit.angle = this.angle;
        unit.startPos[0] = this.startPos[0];
        unit.startPos[1] = this.startPos[1];
        unit.targetPos[0] = this.targetPos[0];
        unit.targetPos[1] = this.targetPos[1];
        unit.velocity[0] = this.velocity[0];
        unit.velocity[1] = this.velocity[1];
        unit.pathIndex = this.pathIndex;
        unit.nextIndex = this.nextIndex;
        unit.attackTarget = this.attackTarget;
        unit.guardIndex = this.guardIndex;
        unit.nodeIndex = this.nodeIndex;
        unit.dirIndex = this.dirIndex;
        unit.threat = this.threat;
        unit.state = this.state;
        unit.score = this.score;
        unit.elapsed = this.elapsed;
        unit.bonusMask = this.bonusMask;
        unit.statusFlags = this.statusFlags;
        unit.level = this.level;
        unit.health = this.health;
        return unit;
    }

    final boolean isActiveState ( )
    {
        // These states take the shorter distance branch in computeValue and are normalized by
        // 100.0 instead of 200.0.
        return state == 5 || state == 6 || state == 7;
    }

    public final void computeValue(Rasterizer raster)
    {
        // State 0 scores 0, which is both ends of its range.
        score = 0;
        if (state == 0) {
            return;
        }
        // weights are 16.16 fixed-point values
        score += ((0xa0000 ^ posX) & 0x8000000) != 0
                 ? -(int) (-655360L * posX >> 16)
                 : (int) (655360L * posX >> 16);
        // Only the size of posY counts, weighted 10.0 (655360) like posX, whose sign is kept.
        int yAbs = (posY < 0) ? -posY : posY;
        score += ((0xa0000 ^ yAbs) & 0x8000000) != 0
                 ? -(int) (-655360L * yAbs >> 16)
                 : (int) (655360L * yAbs >> 16);
        // Each set bonus bit is worth 15.0, counting at most two bits.
        if (bonusMask != 0) {
            int bonusCount = Trig.bitCount(bonusMask);
            bonusCount = (bonusCount < 2) ? bonusCount : 2;
            this.score += bonusCount * 983040;
        }
        // Elapsed time as a fraction of speedScale, capped at 1.0 and worth up to 20.0; the long
        // cast keeps elapsed << 16 from overflowing.
        int duration = (int) (((long) elapsed << 16) / speedScale);
        duration = 65536 < duration ? 65536 : duration;
        int timeScore = ((duration ^ 0x140000) & 0x8000000) != 0
                        ? -(int) (-duration * 1310720L >> 16)
                        : (int) (duration * 1310720L >> 16);
        this.score += timeScore;
        if (hasFlag(0)) {
            this.score += 2621440;
        }
        if (!isActiveState()) {
            // Squares are computed in long and shifted back to 16.16 before Trig.sqrt, because two
            // 16.16 values multiplied together overflow an int. The distance from ball 0 to ball
            // nextIndex, as a fraction of distScale capped at 1.0, adds up to 50.0.
            int deltaX = raster.ballPositions[0][0] - raster.ballPositions[nextIndex][0];
            int deltaY = raster.ballPositions[0][1] - raster.ballPositions[nextIndex][1];
            int distNorm = Trig.sqrt((int) (deltaX * (long) deltaX >> 16) +
                                     (int) (deltaY * (long) deltaY >> 16));
            int temp = (int) (((long) distNorm << 16) / distScale);
            distNorm = 65536 < temp ? 65536 : temp;
            int bonusScore2 = ((distNorm ^ 0x320000) & 0x8000000) != 0
                              ? -(int) (-distNorm * 3276800L >> 16)
                              : (int) (distNorm * 3276800L >> 16);
            this.score += bonusScore2;

            int savedScore = this.score;
            int stateValue = 0;
            int dx, dy, dist;

            // distance-based factor in [0, 1] depending on the state
            switch(state)
            {
                case 1:
                case 2:
                    // Distance from ball pathIndex to FixedConstants.points[nodeIndex], capped at
                    // 84.0 and divided by that cap, so 42.0 gives 0.5.
                    dx = raster.ballPositions[pathIndex][0] - FixedConstants.points[nodeIndex][0];
                    dy = raster.ballPositions[pathIndex][1] - FixedConstants.points[nodeIndex][1];
                    dist = Trig.sqrt((int) (dx * (long) dx >> 16) + (int) (dy * (long) dy >> 16));
                    dist = dist < 0 ? 0 : (dist > 5505024 ? 5505024 : dist);
                    stateValue = (int) (((long) dist << 16) / 5505024L);
                    break;

                case 3:
                    // Distance between balls nextIndex and pathIndex, capped at 12.0.
                    dx = raster.ballPositions[nextIndex][0] - raster.ballPositions[pathIndex][0];
                    dy = raster.ballPositions[nextIndex][1] - raster.ballPositions[pathIndex][1];
                    dist = Trig.sqrt((int) (dx * (long) dx >> 16) + (int) (dy * (long) dy >> 16));
                    dist = dist < 0 ? 0 : (dist > 786432 ? 786432 : dist);
                    stateValue = (int) (((long) dist << 16) / 786432L);
                    break;

                case 4:
                    // Capped at 24.0.
                    dist = FixedConstants.distanceTo(raster.ballPositions[pathIndex], dirIndex);
                    dist = dist < 0 ? 0 : (dist > 1572864 ? 1572864 : dist);
                    stateValue = (int) (((long) dist << 16) / 1572864L);
                    break;

                default:
                    break;
            }
            // The state factor adds up to 40.0 to the sum so far.
            this.score = savedScore + (((stateValue ^ 0x280000) & 0x8000000) != 0
                                                   ? -(int) (-stateValue * 2621440L >> 16)
                                                   : (int) (stateValue * 2621440L >> 16));
        } else {
            // Active states measure from ball 0 to ball pathIndex instead, with the same cap and
            // 50.0 weight, and have no state factor.
            int deltaX = raster.ballPositions[0][0] - raster.ballPositions[pathIndex][0];
            int deltaY = raster.ballPositions[0][1] - raster.ballPositions[pathIndex][1];
            int distNorm = Trig.sqrt((int) (deltaX * (long) deltaX >> 16) +
                                     (int) (deltaY * (long) deltaY >> 16));
            int temp = (int) (((long) distNorm << 16) / distScale);
            distNorm = 65536 < temp ? 65536 : temp;
            int distScore = ((distNorm ^ 0x320000) & 0x8000000) != 0
                            ? -(int) (-distNorm * 3276800L >> 16)
                            : (int) (distNorm * 3276800L >> 16);
            this.score += distScore;
        }
        // The normalized value is not clamped, so it lies in 0..1 only while the raw sum is
        // between 0 and the divisor.
        int divisor = isActiveState() ? 6553600 : 13107200;
        this.score = (int) (((long) this.score << 16) / divisor);
        // map the normalized score into the state's range
        int range = stateRanges[state][1] - stateRanges[state][0];
        // For state 1 (10 to 70), the range is 60.0, so a normalized 0.5 gives 10.0 + 30.0 = 40.0,
        // and truncation leaves the integer 40.
        range = (range < 0 ? -(-range << 16) : range << 16);
        this.score = ((stateRanges[state][0] < 0 ? -(-stateRanges[state][0] << 16) : stateRanges[state][0] << 16)) +
                     (((range ^ this.score) & 0x8000000) != 0
                                                    ? -(int) ((long) -range * this.score >> 16)
                                                    : (int) ((long) range * this.score >> 16));
        this.score = this.score < 0 ? -(-this.score >> 16) : this.score >> 16;
    }

    /**
     * mode is compared with pathIndex; -1 turns that term off.
     */
    final void computeThreat(Rasterizer raster, int mode)
    {
        threat = 0;
        int scale, combined, dist;
        if (attackTarget != -1) {
            // Closeness of targetPos to ball attackTarget, worth (48.0 - d) / 48.0 times 40.0: d =
            // 12.0 gives 0.75 and 30.0, and d beyond 48.0 makes the term negative.
            dist = (targetPos[0] - raster.ballPositions[attackTarget][0]);
            combined = (int) (dist * (long) (targetPos[0] - raster.ballPositions[attackTarget][0]) >> 16) +
                       (int) (((targetPos[1] - raster.ballPositions[attackTarget][1]) * (long) (targetPos[1] - raster.ballPositions[attackTarget][1]) >> 16));
            combined = Trig.sqrt(combined);

            scale = (int) (((0x300000 - combined) * (long) (65536)) / 3145728);
            int attackWeight = 2621440;
            attackWeight = (((attackWeight ^ scale) & 0x8000000) != 0)
                                             ? -(int) (-2621440L * scale >> 16)
                                             : (int) (2621440L * scale >> 16);
            threat += attackWeight;
            // Closeness of that ball to FixedConstants.points[guardIndex], worth (84.0 - d) / 84.0
            // times 20.0.
            dist = (raster.ballPositions[attackTarget][0] - FixedConstants.points[guardIndex][0]);
            combined = (int) (dist * (long) (raster.ballPositions[attackTarget][0] - FixedConstants.points[guardIndex][0]) >> 16) +
                       (int) (((raster.ballPositions[attackTarget][1] - FixedConstants.points[guardIndex][1]) * (long) (raster.ballPositions[attackTarget][1] - FixedConstants.points[guardIndex][1]) >> 16));
            combined = Trig.sqrt(combined);

            scale = (int) (((0x540000 - combined) * (long) (65536)) / 5505024);
            int guardWeight = 1310720;
            guardWeight = (((guardWeight ^ scale) & 0x8000000) != 0)
                                           ? -(int) (-1310720L * scale >> 16)
                                           : (int) (1310720L * scale >> 16);
            threat += guardWeight;
        }
        if (mode != -1 && pathIndex == mode) {
            threat += 1310720;
        }
        if (state == 5 || state == 6) {
            // The clamp is written back, so a negative health stays 0.
            health = (health < 0) ? 0 : health;
            int healthScore = 100 - health;
            healthScore = (healthScore < 0 ? -(-healthScore << 16) : healthScore << 16);
            threat += healthScore;
        } else {
            // The base is 40.0 when PoolGame.lastResult is 2 and pathIndex is 9, otherwise 10.0. A
            // further 10.0 is added for each bit shared by raster.maskFor(raster.maskIndex),
            // BallSet.getMask() and bonusMask.
            if (PoolGame.lastResult == 2 && pathIndex == 9) {
                threat += 2621440;
            } else {
                threat += 655360;
            }
            int bonus = raster.maskFor(raster.maskIndex) & BallSet.getMask();
            int bonusFiltered;
            if ((bonusFiltered = bonus & bonusMask) != 0) {
                threat += 655360 * Trig.bitCount(bonusFiltered);
            }
        }
        // The final scale is (100 - score) / 100: a score of 40 gives 0.6 and turns a 50.0 sum
        // into the integer 30, while a score above 100 makes the scale negative.
        int inverseScore = (0x640000 - ((score < 0 ? -(-score << 16) : score << 16)));
        scale = (int) ((inverseScore * (long) (65536)) / 6553600);
        threat = (((threat ^ scale) & 0x8000000) != 0)
                                ? -(int) ((long) -threat * scale >> 16)
                                : (int) ((long) threat * scale >> 16);
        threat = threat < 0 ? -(-threat >> 16) : threat >> 16;
    }

    final boolean hasFlag(int flagIndex)
    {
        // Java masks the shift count to five bits, so flagIndex 32 addresses bit 0 again.
        return (statusFlags & 1 << flagIndex) != 0;
    }

    final void setFlag(int flagIndex)
    {
        statusFlags |= 1 << flagIndex;
    }
}
