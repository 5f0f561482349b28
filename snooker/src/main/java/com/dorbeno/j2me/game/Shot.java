/*
 * Models one candidate shot for the computer player and rates it in 16.16 fixed point, where 65536
 * is 1.0. calculateRisk adds penalties for power, cue tip offset, balls hit, cue travel,
 * scratching and distance to the target ball, caps the sum, and maps it into the percent span that
 * diffRanges gives the shot's type. calculateDifficulty maps distance times
 * getShotSpecificDifficulty into the same spans. calculateScore adds positional, planning, pot
 * value or safety zone terms and scales them by the stored risk, so calculateRisk must run first.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedPoint;

public class Shot {

    // shot types
    public final static int cTypeBreak = 0;
    public final static int cTypePot = 1;
    public final static int cTypeDouble = 2;
    public final static int cTypePlant = 3;
    public final static int cTypeRail = 4;
    public final static int cTypeSafety = 5;
    public final static int cTypeSafetyRail = 6;
    public final static int cTypeSafetyTwoRail = 7;
    public final static int cTypeMax = 8;

    /**
     * cTypePotEnd equals cTypeSafety and cTypeSnookerStart equals cTypePotEnd, so both spans
     * border type 5, and cTypeSnookerEnd is cTypeMax, one past the last type.
     */
    public final static int cTypePotStart = 1;
    public final static int cTypePotEnd = cTypeSafety;
    public final static int cTypeSnookerStart = cTypePotEnd;
    public final static int cTypeSnookerEnd = cTypeMax;

    // The range of difficulty values by type, in percent.
    public final static int diffRanges[][] =
    {{0, 0, }, {10, 90}, {60, 100}, {40, 100}, {99, 100}, {10, 50}, {30, 80}, {50, 90} };

    /**
     * Fixed point; calculateRisk multiplies it by cRiskPower, so a power of 0.5 (32768) adds 5.0
     * to the raw risk.
     */
    int shotPower;

    /**
     * Only the magnitude counts toward risk, so equal offsets of either sign cost the same.
     */
    int cueTipPos;

    int side;

    int[] ghostPos = new int[2];

    int[] newCuePos = new int[2];

    /**
     * Where the cue ball ends up; calculateScore measures from here to positionBall.
     */
    int[] finalCuePos = new int[2];

    /**
     * Divided by cMaxCueDist in calculateRisk, with the fraction capped at 1.0.
     */
    int distCueTraveled;

    /**
     * Bitmask of balls contacted; each set bit adds cRiskBallHit, and its red bits can add score
     * when few reds remain.
     */
    int ballsHit;

    /**
     * Index into table.m_ballPos; safety risk measures from the cue ball to this ball, and pot and
     * rail difficulty start from it.
     */
    short objectBall;

    /**
     * Index into table.m_ballPos; non-safety risk and difficulty measure from the cue ball to this
     * ball.
     */
    short firstHit;

    /**
     * Index into Geometry.pocketLips, used for pot and double difficulty.
     */
    short pocket;

    short rail;

    /**
     * -1 turns off the positional bonus in calculateScore.
     */
    short positionBall = -1;

    short positionPocket;

    short englishType;

    /**
     * Bit set addressed by the cFlag constants through testFlag and setFlag.
     */
    int flags = 0;

    /**
     * After calculateRisk, an integer percent inside the type's diffRanges row; calculateScore
     * reads it.
     */
    int risk;

    /**
     * Indexes diffRanges, so it must lie in 0 to cTypeMax - 1.
     */
    int type;

    int score;

    /**
     * Safety score uses 100 minus this, so the default of 100 gives a safety no zone credit.
     */
    int zoneScore = 100;

    int difficulty;

    // bit indices into flags
    public static final int cFlagScratch = 0;

    public static final int cFlagCanonPositional = 1;

    public static final int cFlagResetCueBall = 2;

    /**
     * Count of flag bits defined above.
     */
    public static final int cFlagNum = 3;

    /**
     * Weights here are fixed point: 655360 is 10.0, 1310720 is 20.0, 4587520 is 70.0.
     */
    final static int cRiskPower = 655360;
    final static int cRiskDraw = 655360;
    public final static int cMaxDistForPlant = 786432;
    /**
     * Target distances are divided by this and capped at 1.0.
     */
    static final int cMaxDistToGhost = Geometry.cTableLength;

    final static int cRiskCueTravel = 1310720;
    final static int cRiskTargetDist = 4587520;
    static final int cRiskBallHit = 655360;
    static final int cRiskShotSpecific = 1310720;
    // constants for score
    static final int cMaxCueDist = Geometry.cTableLength * 2;
    /**
     * 84.0 in fixed point; pocket distances are clamped to it before dividing.
     */
    static final int cMaxDistToPocket = 5505024;

    /**
     * 1.5 times 20.0, so a scratch adds 30.0 (1966080).
     */
    static final int cRiskScratch = (int) (cRiskCueTravel * 1.5F);
    static final int cMaxRailShotDist = 1572864;
    static final int cBasicPot = (int) 655360;

    static final int cWinGamePot = 2621440;
    /**
     * Both cWinGamePot and cPositionalBonus are 40.0.
     */
    static final int cPositionalBonus = 2621440;
    static final int cPositionalDistToPocket = 1310720;
    static final int cPlannedShotBonus = 1310720;
    static final int cBreakRedsBonus = 655360;
    static final int cRemoveBlocking = 655360;

    /**
     * Copies every field; the arrays come fresh from the new Shot and only their elements are
     * copied, so the copy shares no arrays with this shot.
     */
    protected Shot clone() {
        Shot ret = new Shot();
        ret.shotPower = this.shotPower;
        ret.cueTipPos = this.cueTipPos;
        ret.side = this.side;
        ret.ghostPos[0] = this.ghostPos[0];
        ret.ghostPos[1] = this.ghostPos[1];
        ret.finalCuePos[0] = this.finalCuePos[0];
        ret.finalCuePos[1] = this.finalCuePos[1];
        ret.newCuePos[0] = this.newCuePos[0];
        ret.newCuePos[1] = this.newCuePos[1];
        ret.objectBall = this.objectBall;
        ret.firstHit = this.firstHit;
        ret.positionBall = this.positionBall;
        ret.positionPocket = this.positionPocket;
        ret.pocket = this.pocket;
        ret.rail = this.rail;
        ret.score = this.score;
        ret.type = this.type;
        ret.risk = this.risk;
        ret.distCueTraveled = this.distCueTraveled;
        ret.ballsHit = this.ballsHit;
        ret.flags = this.flags;
        ret.englishType = this.englishType;
        ret.zoneScore = this.zoneScore;
        ret.difficulty = this.difficulty;
        return ret;
    }

    /**
     * Types 5 to 7 count as safeties; this picks between the pot and safety branches of risk and
     * score.
     */
    boolean isSafety() {
        return (this.type == cTypeSafety) || (this.type == cTypeSafetyRail)
               || this.type == cTypeSafetyTwoRail;
    }

    /**
     * Raw risk is a fixed-point sum of weighted terms, each fraction capped at 1.0, which is then
     * normalized and mapped into the type's percent span.
     */
    public void calculateRisk(TableInfo table) {
        this.risk = 0;
        // Break shots keep risk 0 without reaching the range mapping.
        if (this.type == cTypeBreak) {
            return;
        }

        // add to the risk depending on how much power is used
        this.risk += ((cRiskPower ^ shotPower) & 0x8000000) != 0 ? -(int) ((long) -cRiskPower * shotPower >> 16)
                : (int) ((long) cRiskPower * shotPower >> 16);

        // add the risk for the cue tip position
        this.risk += ((cRiskDraw ^ (cueTipPos < 0 ? -cueTipPos : cueTipPos)) & 0x8000000) != 0
                ? -(int) ((long) -cRiskDraw * (cueTipPos < 0 ? -cueTipPos : cueTipPos) >> 16)
                : (int) ((long) cRiskDraw * (cueTipPos < 0 ? -cueTipPos : cueTipPos) >> 16);

        // add in a risk for each ball the player is hitting
        if (ballsHit != 0) {
            // Three balls in the mask add 30.0.
            int hit = FixedPoint.getBitCount(ballsHit);
            this.risk += (cRiskBallHit * hit);
        }

        // Fraction of cMaxCueDist, capped at 1.0, times 20.0; half the maximum travel adds 10.0.
        int percent = (int) (((long) this.distCueTraveled << 16) / cMaxCueDist);
        percent = 65536 < percent ? 65536 : percent;
        // Both branches give about percent times weight shifted down by 16, the fixed-point
        // product used throughout.
        this.risk += ((percent ^ cRiskCueTravel) & 0x8000000) != 0 ? -(int) ((long) -percent * cRiskCueTravel >> 16)
                : (int) ((long) percent * cRiskCueTravel >> 16);

        // scratching adds a fixed risk
        if (testFlag(Shot.cFlagScratch)) {
            this.risk += cRiskScratch;
        }

        // ball 0 is the cue ball
        if (!isSafety()) {
            // Euclidean distance in fixed point: each squared difference is shifted down by 16
            // before sqrt_bits.
            int distToTarget = FixedPoint.sqrt_bits(
                    (int) ((long) (table.m_ballPos[0][0] - table.m_ballPos[this.firstHit][0])
                            * (table.m_ballPos[0][0] - table.m_ballPos[this.firstHit][0]) >> 16)
                    + (int) ((long) (table.m_ballPos[0][1] - table.m_ballPos[this.firstHit][1])
                            * (table.m_ballPos[0][1] - table.m_ballPos[this.firstHit][1]) >> 16));

            // Weighted 70.0, the largest single term, so a far target dominates the risk.
            percent = (int) (((long) distToTarget << 16) / cMaxDistToGhost);
            percent = 65536 < percent ? 65536 : percent;
            this.risk += ((percent ^ cRiskTargetDist) & 0x8000000) != 0
                    ? -(int) ((long) -percent * cRiskTargetDist >> 16)
                    : (int) ((long) percent * cRiskTargetDist >> 16);

            // shot type specific difficulty, 0 to 1.0 in fixed point. The higher,
            // the more difficult the shot.
            int difmod = getShotSpecificDifficulty(table);
            this.risk += ((difmod ^ cRiskShotSpecific) & 0x8000000) != 0
                    ? -(int) ((long) -difmod * cRiskShotSpecific >> 16)
                    : (int) ((long) difmod * cRiskShotSpecific >> 16);
        } else {
            // safety shots measure the distance to the object ball
            int distToTarget = FixedPoint.sqrt_bits(
                    (int) ((long) (table.m_ballPos[0][0] - table.m_ballPos[this.objectBall][0])
                            * (table.m_ballPos[0][0] - table.m_ballPos[this.objectBall][0]) >> 16)
                    + (int) ((long) (table.m_ballPos[0][1] - table.m_ballPos[this.objectBall][1])
                            * (table.m_ballPos[0][1] - table.m_ballPos[this.objectBall][1]) >> 16));
            // Same normalization as the pot branch, but toward objectBall.
            percent = (int) (((long) distToTarget << 16) / cMaxDistToGhost);
            percent = 65536 < percent ? 65536 : percent;
            this.risk += ((percent ^ cRiskTargetDist) & 0x8000000) != 0
                    ? -(int) ((long) -percent * cRiskTargetDist >> 16)
                    : (int) ((long) percent * cRiskTargetDist >> 16);
        }

        // Raw risk is capped at 100.0 and divided by it, giving 0 to 1.0.
        int maxRisk = 6553600;
        risk = risk < maxRisk ? risk : maxRisk;

        risk = (int) (((long) risk << 16) / maxRisk);

        // map the normalized risk into the percentage range of the shot type
        int diff = diffRanges[this.type][1] - diffRanges[this.type][0] < 0
                ? -(-(diffRanges[this.type][1] - diffRanges[this.type][0]) << 16)
                : diffRanges[this.type][1] - diffRanges[this.type][0] << 16;
        // For a pot, row {10, 90}: diff is 80.0, so a normalized risk of 0.5 gives 10.0 + 40.0 =
        // 50.0, truncated to 50 below.
        risk = (diffRanges[this.type][0] < 0 ? -(-diffRanges[this.type][0] << 16) : diffRanges[this.type][0] << 16)
                + (((diff ^ risk) & 0x8000000) != 0 ? -(int) ((long) -diff * risk >> 16)
                        : (int) ((long) diff * risk >> 16));

        // Drops the fraction while keeping the sign, leaving risk as a plain integer percent.
        risk = risk < 0 ? -(-risk >> 16) : risk >> 16;
    }

    /**
     * Result is an integer percent inside the type's diffRanges row, stored in difficulty.
     */
    void calculateDifficulty(TableInfo table) {
        int dif = 0;

        int distToTarget = FixedPoint.sqrt_bits(
                (int) ((long) (table.m_ballPos[0][0] - table.m_ballPos[this.firstHit][0])
                        * (table.m_ballPos[0][0] - table.m_ballPos[this.firstHit][0]) >> 16)
                + (int) ((long) (table.m_ballPos[0][1] - table.m_ballPos[this.firstHit][1])
                        * (table.m_ballPos[0][1] - table.m_ballPos[this.firstHit][1]) >> 16));

        // Divides by half of cMaxDistToGhost, so a target that far away already reaches 1.0.
        int ghostmod = (int) (((long) distToTarget << 16) / (cMaxDistToGhost >> 1));
        ghostmod = 65536 < ghostmod ? 65536 : ghostmod;
        int difmod = getShotSpecificDifficulty(table);
        // With a zero shot-specific term, as for break and safety types, the product is 0 and
        // difficulty sits at the bottom of the type's range.
        int mod = ((difmod ^ ghostmod) & 0x8000000) != 0 ? -(int) ((long) -difmod * ghostmod >> 16)
                : (int) ((long) difmod * ghostmod >> 16);

        int diff = diffRanges[this.type][1] - diffRanges[this.type][0] < 0
                ? -(-(diffRanges[this.type][1] - diffRanges[this.type][0]) << 16)
                : diffRanges[this.type][1] - diffRanges[this.type][0] << 16;
        // For a plant, row {40, 100}: mod 0.5 gives 40.0 + 30.0 = 70.0, stored as 70.
        mod = (diffRanges[this.type][0] < 0 ? -(-diffRanges[this.type][0] << 16) : diffRanges[this.type][0] << 16)
                + (((diff ^ mod) & 0x8000000) != 0 ? -(int) ((long) -diff * mod >> 16)
                        : (int) ((long) diff * mod >> 16));

        difficulty = mod < 0 ? -(-mod >> 16) : mod >> 16;
    }

    /**
     * Returns 0 to 1.0 in fixed point from a distance clamped to a per-type maximum and then
     * squared; types without a case get 0.
     */
    int getShotSpecificDifficulty(TableInfo table) {
        if (this.objectBall == -1) {

        }

        int mod = 0;
        switch (this.type) {
        case cTypePot:
        case cTypeDouble:
            // The further the object ball is from the pocket, the harder
            int distToPocket = FixedPoint.sqrt_bits(
                    (int) ((long) (table.m_ballPos[this.objectBall][0] - Geometry.pocketLips[this.pocket][0])
                            * (table.m_ballPos[this.objectBall][0] - Geometry.pocketLips[this.pocket][0]) >> 16)
                    + (int) ((long) (table.m_ballPos[this.objectBall][1] - Geometry.pocketLips[this.pocket][1])
                            * (table.m_ballPos[this.objectBall][1] - Geometry.pocketLips[this.pocket][1]) >> 16));

            // Clamping keeps the fraction between 0 and 1.0 before dividing.
            distToPocket = distToPocket < 0 ? 0 : distToPocket > cMaxDistToPocket ? cMaxDistToPocket : distToPocket;
            mod = (int) (((long) distToPocket << 16) / cMaxDistToPocket);
            break;
        case cTypePlant:
            // The further apart the two balls of the plant, the harder
            int distToObj = FixedPoint.sqrt_bits(
                    (int) ((long) (table.m_ballPos[this.firstHit][0] - table.m_ballPos[this.objectBall][0])
                            * (table.m_ballPos[this.firstHit][0] - table.m_ballPos[this.objectBall][0]) >> 16)
                    + (int) ((long) (table.m_ballPos[this.firstHit][1] - table.m_ballPos[this.objectBall][1])
                            * (table.m_ballPos[this.firstHit][1] - table.m_ballPos[this.objectBall][1]) >> 16));

            // Plant distance is capped at 12.0 (786432).
            distToObj = distToObj < 0 ? 0 : distToObj > cMaxDistForPlant ? cMaxDistForPlant : distToObj;
            mod = (int) (((long) distToObj << 16) / cMaxDistForPlant);
            break;
        case cTypeRail:
            // The further the object ball is from the cushion, the harder
            int distToRail = Geometry.getDistToCushion(table.m_ballPos[this.objectBall], this.rail);
            // Rail distance is capped at 24.0 (1572864).
            distToRail = distToRail < 0 ? 0 : distToRail > cMaxRailShotDist ? cMaxRailShotDist : distToRail;
            mod = (int) (((long) distToRail << 16) / cMaxRailShotDist);
            break;
        default:
            break;
        }

        // Squaring weighs mid distances less: 0.5 (32768) becomes 0.25 (16384).
        return ((mod ^ mod) & 0x8000000) != 0 ? -(int) ((long) -mod * mod >> 16) : (int) ((long) mod * mod >> 16);
    }

    /**
     * playedFor of -1 means no planned ball; the final score is an integer after scaling by risk.
     */
    void calculateScore(TableInfo table, int playersRiskToScoreRatio, int playedFor) {
        score = 0;
        if (objectBall == -1) {

        }

        // See if the shot positions the cue ball!
        if (positionBall != -1) {
            int dist = FixedPoint.sqrt_bits(
                    (int) ((long) (finalCuePos[0] - table.m_ballPos[positionBall][0])
                            * (finalCuePos[0] - table.m_ballPos[positionBall][0]) >> 16)
                    + (int) ((long) (finalCuePos[1] - table.m_ballPos[positionBall][1])
                            * (finalCuePos[1] - table.m_ballPos[positionBall][1]) >> 16));

            // (48.0 - dist) / 48.0: a distance of 12.0 gives 0.75 and a 30.0 bonus, while more
            // than 48.0 makes it negative and lowers the score.
            int bonusmod = (int) (((long) (3145728 - dist) << 16) / 3145728L);
            score += ((cPositionalBonus ^ bonusmod) & 0x8000000) != 0
                    ? -(int) ((long) -cPositionalBonus * bonusmod >> 16)
                    : (int) ((long) cPositionalBonus * bonusmod >> 16);

            dist = FixedPoint.sqrt_bits(
                    (int) ((long) (table.m_ballPos[positionBall][0] - Geometry.pocketLips[positionPocket][0])
                            * (table.m_ballPos[positionBall][0] - Geometry.pocketLips[positionPocket][0]) >> 16)
                    + (int) ((long) (table.m_ballPos[positionBall][1] - Geometry.pocketLips[positionPocket][1])
                            * (table.m_ballPos[positionBall][1] - Geometry.pocketLips[positionPocket][1]) >> 16));

            // A positionBall right at positionPocket earns the full 20.0, scaling down to 0 at
            // cMaxDistToPocket.
            bonusmod = (int) (((long) (cMaxDistToPocket - dist) << 16) / cMaxDistToPocket);
            score += ((cPositionalDistToPocket ^ bonusmod) & 0x8000000) != 0
                    ? -(int) ((long) -cPositionalDistToPocket * bonusmod >> 16)
                    : (int) ((long) cPositionalDistToPocket * bonusmod >> 16);
        }

        // does the shot plan for a future one?
        if (playedFor != -1 && objectBall == playedFor) {
            score += cPlannedShotBonus;
        }

        // pot shots are scored using objectBall's value, and every safety type is scored by
        // zone.
        if (!isSafety()) {
            // Ball value times 10.0, so a ball scoring 4 adds 40.0.
            score += cBasicPot * GameLogic.ballScore(this.objectBall);
            // with few pottable reds left, reward each red the shot hits
            int pottableReds = table.getPottableBalls(GameLogic.cRedsMask);
            pottableReds = FixedPoint.getBitCount(pottableReds);
            // Pottable reds come back as a mask; with two or fewer, each red bit in ballsHit adds
            // 10.0.
            if (pottableReds <= 2) {
                pottableReds = FixedPoint.getBitCount(ballsHit & GameLogic.cRedsMask);
                score += cBasicPot * pottableReds;
            }
        } else {
            // a lower zone score makes a better safety
            zoneScore = zoneScore < 0 ? 0 : zoneScore;
            // A zoneScore of 30 adds 70.0.
            score += 100 - zoneScore < 0 ? -(-(100 - zoneScore) << 16) : 100 - zoneScore << 16;
        }

        // scale the score down by the risk taken
        int percent = (int) (((long) (6553600 - (risk < 0 ? -(-risk << 16) : risk << 16)) << 16) / 6553600L);
        score = ((score ^ percent) & 0x8000000) != 0 ? -(int) ((long) -score * percent >> 16)
                : (int) ((long) score * percent >> 16);

        // Truncates to an integer, keeping the sign.
        score = score < 0 ? -(-score >> 16) : score >> 16;
    }

    /**
     * flag is a bit index from 0 to cFlagNum - 1.
     */
    boolean testFlag(int flag) {
        return ((this.flags & (1 << flag)) != 0);
    }

    /**
     * Only ORs the bit in; other set bits stay as they are.
     */
    void setFlag(int flag) {
        this.flags |= (1 << flag);
    }
}
