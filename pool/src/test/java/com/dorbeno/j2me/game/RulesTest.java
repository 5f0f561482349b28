package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the game types rest on: players per type, stripes, ball values and nominations. */
public class RulesTest {
    @Test
    public void playersPerGameType() {
        // UK 8-ball, US 8-ball and 9-ball are for two; straight, killer and bonus pool for eight
        int[] players = {2, 2, 2, 8, 8, 8};
        for (int mode = 0; mode < 6; mode++) {
            assertEquals(players[mode], PoolGame2.getRackSize(mode));
        }
    }

    @Test
    public void groupsAndBallValues() {
        PoolGame.selectedMode = 0;      // UK 8-ball: reds and yellows, no stripes
        assertFalse(PoolGame2.isAboveEightBall(9));
        assertEquals(8, PoolGame2.getBallCountBonus(8));
        assertEquals(1, PoolGame2.getBallCountBonus(3));
        assertEquals(3, PoolGame2.getBallCountBonus(12));
        assertTrue(PoolGame2.isBasicMode() && PoolGame2.isStandardMode());
        PoolGame.selectedMode = 1;      // US 8-ball: stripes fold down onto their colours
        assertTrue(PoolGame2.isAboveEightBall(9));
        assertEquals(3, PoolGame2.getBallCountBonus(11));
        assertFalse(PoolGame2.isStandardMode());
    }

    @Test
    public void nominationIsAskedForTheBlackAndInStraightPool() {
        PoolGame2.playerType = 0;
        PoolGame.selectedMode = 0;
        assertTrue(PoolGame2.canShootCue(8));
        assertFalse(PoolGame2.canShootCue(3));
        PoolGame.selectedMode = 3;
        assertTrue(PoolGame2.canShootCue(3));
        PoolGame.selectedMode = 2;
        assertFalse(PoolGame2.canShootCue(9));
    }
}
