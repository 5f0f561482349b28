package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The last black potted to tie the scores: the black is respotted and the frame goes on from hand,
 * played by the player the referee names. */
public class TiedFrameTest {

    @Test
    public void aTieOnTheLastBlackRespotsIt() throws Exception {
        Play.toTwoPlayerFrame();
        int shooter = PoolTable.currentPlayer;
        // the black alone left, the shooter seven behind
        PoolTable.activeMask = 1 | 1 << 6;
        PoolTable.playerScores[shooter] = 20;
        PoolTable.playerScores[1 - shooter] = 27;
        int[] pocket = TrackGeometry.cornerPositions[3];
        PoolTable.ballPos[6][0] = pocket[0] - (6 << 16);
        PoolTable.ballPos[6][1] = pocket[1];
        PoolTable.ballPos[0][0] = pocket[0] - (16 << 16);
        PoolTable.ballPos[0][1] = pocket[1];
        java.lang.reflect.Field aim = PoolGameScreen.class.getDeclaredField("aimAngle");
        aim.setAccessible(true);
        aim.setInt(null, 49152); // along +x, at the black and the pocket
        for (int i = 0; i < 5 && PoolGameScreen.gameLogic.state != 5; i++) {
            Play.keys(Play.FIRE);
        }
        assertEquals("the shot runs", 5, PoolGameScreen.gameLogic.state);
        assertTrue("the balls come to rest", Play.emu.waitFor(30000, () -> PoolGameScreen.gameLogic.state != 5));
        assertEquals("the black down", 1, PoolTable.activeMask);
        assertEquals("a tie", PoolTable.playerScores[0], PoolTable.playerScores[1]);
        assertFalse("the frame goes on", PoolTable.gameOver);
        for (int i = 0; i < 10 && (PoolTable.activeMask & 1 << 6) == 0; i++) {
            Play.keys(Play.FIRE); // the turn's message
        }
        assertTrue("the black respotted", (PoolTable.activeMask & 1 << 6) != 0);
        assertTrue("the cue ball in hand", PoolTable.cueBallInHand);
        assertFalse(PoolTable.gameOver);
        assertTrue("the referee's message", Play.emu.waitFor(10000, () -> PoolGameScreen.gameLogic.state == 18));
        int named = PoolTable.currentPlayer; // the message names who plays the black
        for (int i = 0; i < 10 && PoolGameScreen.gameLogic.state != 10 && PoolGameScreen.gameLogic.state != 2; i++) {
            Play.keys(Play.FIRE); // the message, then the turn's start
        }
        assertTrue("the turn begins", PoolGameScreen.gameLogic.state == 10 || PoolGameScreen.gameLogic.state == 2);
        assertEquals("the player named plays", named, PoolTable.currentPlayer);
    }
}
