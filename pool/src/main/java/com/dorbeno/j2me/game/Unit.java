/*
 * Holds one candidate move for the pool engine: target and pocket indices, power, a bit mask of
 * balls, flags and two computed ratings. updateValue turns the candidate's geometry, measured
 * against a ContactSet's points, into an integer score inside the range positionTable gives for
 * its kind. updateHeuristic then derives weight from targets, preferences and ball masks and
 * scales it down by that score, so updateValue must run first. copy duplicates a candidate without
 * sharing its arrays.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.graphics.Rect;
import com.dorbeno.j2me.lib.sys.MathUtil;

public final class Unit {

    /**
     * Lower and upper bounds of the score for each kind 0 to 7; updateValue maps its 0-to-1 rating
     * linearly between them.
     */
    public static final int[][] positionTable = {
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
    int originX;
    int originY;
    int depth;
    int[] positions = new int[2];
    int[] velocities = new int[2];
    int[] accelerations = new int[2];
    int power;
    int spinFlags;
    short typeA;
    short typeB;
    short indexC;
    short angleDeg;
    short targetId = -1;
    short slot;
    short rank;
    private int flags = 0;
    int score;
    int kind;
    int weight;
    int health = 100;
    /**
     * Normalizers: power is rated against twice TableGeometry.outerWidth and distances against one
     * outerWidth.
     */
    private static int maxSpeed = TableGeometry.outerWidth << 1;
    private static int minSpeed = TableGeometry.outerWidth;

    /**
     * Copies every field, the arrays element by element, so changing the copy never affects this
     * unit.
     */
    protected final Unit copy() {
        Unit moveCopy;
        (moveCopy = new Unit()).originX = originX;
        moveCopy.originY = originY;
        moveCopy.depth = depth;
        moveCopy.positions[0] = positions[0];
        moveCopy.positions[1] = positions[1];
        moveCopy.accelerations[0] = accelerations[0];
        moveCopy.accelerations[1] = accelerations[1];
        moveCopy.velocities[0] = velocities[0];
        moveCopy.velocities[1] = velocities[1];
        moveCopy.typeA = typeA;
        moveCopy.typeB = typeB;
        moveCopy.targetId = targetId;
        moveCopy.slot = slot;
        moveCopy.indexC = indexC;
        moveCopy.angleDeg = angleDeg;
        moveCopy.weight = weight;
        moveCopy.kind = kind;
        moveCopy.score = score;
        moveCopy.power = power;
        moveCopy.spinFlags = spinFlags;
        moveCopy.flags = flags;
        moveCopy.rank = rank;
        moveCopy.health = health;
        return moveCopy;
    }

    /**
     * Kinds 5, 6 and 7 use a different distance term and a smaller divisor in updateValue, and
     * kinds 5 and 6 use health in updateHeuristic.
     */
    final boolean isPowerUp() {
        if (kind == 5 || kind == 6 || kind == 7) {
            return true;
        }
        return false;
    }

    /**
     * Kind 0 keeps score 0; any other kind sums fixed-point terms, divides by the maximum total
     * and maps the result into positionTable[kind].
     */
    public final void updateValue(ContactSet position) {
        score = 0;
        if (kind == 0) {
            return;
        }
        // Each unit of originX and of |originY| adds 10 points.
        score += MathUtil.mul(0xa0000, originX);
        score += MathUtil.mul(0xa0000, MathUtil.abs(originY));
        if (spinFlags != 0) {

            // At most two bits of the ball mask count, 15 points each.
            int spinBits = MathUtil.min(MathUtil.bitCount(spinFlags), 2);
            score += spinBits * 0xf0000;
        }
        // Power capped at one maxSpeed adds up to 20 points.
        int speedRatio = MathUtil.min(0x10000, MathUtil.div(power, maxSpeed));
        score += MathUtil.mul(speedRatio, 0x140000);
        if (hasFlag(0)) {
            score += 0x280000;
        }
        if (!isPowerUp()) {
            // Distance between points[0] and points[typeB], capped at one minSpeed, adds up to 50.
            int distance = Rect.distance2(position.points[0], position.points[typeB]);
            int blend = MathUtil.min(0x10000, MathUtil.div(distance, minSpeed));
            score += MathUtil.mul(blend, 0x320000);
            int calcValue = 0;
            ContactSet calcSource = position;
            int i = 0;
            Unit calcUnit = this;
            // Kind-specific term worth up to 40: kinds 1 and 2 measure to a cushion face within 84
            // units, kind 3 between two points within 12, and kind 4 along a cushion within 24.
            switch (calcUnit.kind) {
            case 1:
            case 2:
                    i = Rect.distance2(calcSource.points[calcUnit.typeA], TableGeometry.cushionFacePoints[calcUnit.indexC]);
                i = MathUtil.clamp(i, 0, 0x540000);
                calcValue = MathUtil.div(i, 0x540000);
                break;
            case 3:
                    i = Rect.distance2(calcSource.points[calcUnit.typeB], calcSource.points[calcUnit.typeA]);
                i = MathUtil.clamp(i, 0, 0xc0000);
                calcValue = MathUtil.div(i, 0xc0000);
                break;
            case 4:
                    i = TableGeometry.cushionCoordinate(calcSource.points[calcUnit.typeA], calcUnit.angleDeg);
                i = MathUtil.clamp(i, 0, 0x180000);
                calcValue = MathUtil.div(i, 0x180000);
                break;
            default:
                break;
            }
            score += MathUtil.mul(calcValue, 0x280000);
        } else {
            int distance = Rect.distance2(position.points[0], position.points[typeA]);
            int blend = MathUtil.min(0x10000, MathUtil.div(distance, minSpeed));
            score += MathUtil.mul(blend, 0x320000);
        }
        // Divides by 100 for power-ups and 200 otherwise, turning the sum into a rough 0-to-1
        // rating.
        int limitValue = isPowerUp() ? 0x640000 : 0xc80000;
        score = MathUtil.div(score, limitValue);
        // Linear interpolation: kind 1 spans 10 to 70, so a rating of 0.5 gives 10 + 60 × 0.5 =
        // 40.
        score = (positionTable[kind][0] << 16) + MathUtil.mul((positionTable[kind][1] - positionTable[kind][0]) << 16, score);
        // Fixed point to int, rounding toward zero.
        score = score < 0 ? -(-score >> 16) : score >> 16;
    }

    /**
     * Recomputes weight; it reads score, so updateValue must have run on the same position.
     */
    final void updateHeuristic(ContactSet position, int preferredType) {
        weight = 0;
        if (targetId != -1) {
            // Up to 40 for accelerations near the target ball and up to 20 for the target near
            // cushion face slot; distances are not clamped, so beyond 48 or 84 units these terms
            // go negative.
            int weightVal = MathUtil.div(0x300000 - Rect.distance2(accelerations, position.points[targetId]), 0x300000);
            weight += MathUtil.mul(0x280000, weightVal);
            weightVal = MathUtil.div(0x540000 - Rect.distance2(position.points[targetId], TableGeometry.cushionFacePoints[slot]), 0x540000);
            weight += MathUtil.mul(0x140000, weightVal);
        }
        if (preferredType != -1 && typeA == preferredType) {
            weight += 0x140000;
        }
        // For kinds 5 and 6 the missing health counts: the default 100 adds nothing, and health 30
        // adds 70.
        if (kind == 5 || kind == 6) {
            health = MathUtil.max(0, health);
            weight += (100 - health) << 16;
        } else {
            if (PoolGame.selectedMode == 2 && typeA == 9) {
                weight += 0x280000;
            } else {
                weight += 0xa0000;
            }
            // Adds 10 for each ball that is open in position, active in the engine and set in
            // spinFlags.
            int ballMask = position.openBits(position.mask) & PoolGame2.getActiveBalls();
            ballMask &= spinFlags;
            if (ballMask != 0) {
                weight += 0xa0000 * MathUtil.bitCount(ballMask);
            }
        }
        // Scales weight by (100 − score)/100: a score of 40 keeps 60% of the weight.
        int factor = MathUtil.div(0x640000 - (score << 16), 0x640000);
        weight = MathUtil.mul(weight, factor);
        // Fixed point to int, rounding toward zero.
        weight = weight < 0 ? -(-weight >> 16) : weight >> 16;
    }

    /**
     * Bit flagBit of flags; bit 0 adds 40 points in updateValue.
     */
    final boolean hasFlag(int flagBit) {
        if ((flags & (1 << flagBit)) != 0) {
            return true;
        }
        return false;
    }

    final void setFlag(int flagBit) {
        flags |= 1 << flagBit;
    }
}
