package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pots and scoring: a potted red scores 1, the colour after it scores its value and is respotted;
 * the colour struck first is the one on (no nomination is asked): another colour potted off it is a foul. */
public class PotTest {

    /** Lines the balls up 6 units apart from the right middle pocket, the cue ball 10 units behind them, and shoots. */
    private static void pot(int... balls) throws Exception {
        assertTrue("aiming", Play.emu.waitFor(5000, () -> PoolGameScreen.gameLogic.state == 2));
        int[] pocket = TrackGeometry.cornerPositions[3];
        for (int i = 0; i < balls.length; i++) {
            PoolTable.ballPos[balls[i]][0] = pocket[0] - (6 * (i + 1) << 16);
            PoolTable.ballPos[balls[i]][1] = pocket[1];
        }
        PoolTable.ballPos[0][0] = pocket[0] - (6 * balls.length + 10 << 16);
        PoolTable.ballPos[0][1] = pocket[1];
        java.lang.reflect.Field aim = PoolGameScreen.class.getDeclaredField("aimAngle");
        aim.setAccessible(true);
        aim.setInt(null, 49152); // three quarters of a turn: along +x
        for (int i = 0; i < 5 && PoolGameScreen.gameLogic.state != 5; i++) {
            Play.keys(Play.FIRE);
        }
        assertEquals("the shot runs", 5, PoolGameScreen.gameLogic.state);
        assertTrue("the balls come to rest", Play.emu.waitFor(30000, () -> PoolGameScreen.gameLogic.state != 5));
    }

    @Test
    public void aRedThenAColour() throws Exception {
        Play.toTwoPlayerFrame();
        int shooter = PoolTable.currentPlayer; // the opening player is drawn at random
        pot(7);
        assertEquals("red down", 0, PoolTable.activeMask & 1 << 7);
        assertEquals("one point", 1, PoolTable.playerScores[shooter]);
        assertEquals("the shooter plays on", shooter, PoolTable.currentPlayer);
        assertEquals("the other player scored nothing", 0, PoolTable.playerScores[1 - shooter]);
        pot(6);
        assertEquals("the black scores 7", 8, PoolTable.playerScores[shooter]);
        assertEquals("the shooter plays on", shooter, PoolTable.currentPlayer);
        assertTrue("the black is respotted", (PoolTable.activeMask & 1 << 6) != 0);
        pot(8);
        assertEquals("the next red", 9, PoolTable.playerScores[shooter]);
        pot(6, 1); // the yellow struck first, the black potted off it
        assertEquals("a foul: the black's 7 to the other player", 7, PoolTable.playerScores[1 - shooter]);
        assertEquals("the shooter scored nothing", 9, PoolTable.playerScores[shooter]);
        assertTrue("the black is respotted", (PoolTable.activeMask & 1 << 6) != 0);
        for (int i = 0; i < 10 && PoolTable.currentPlayer == shooter; i++) {
            Play.keys(Play.FIRE); // the foul's messages
        }
        assertEquals("the turn passes", 1 - shooter, PoolTable.currentPlayer);
    }
}
