package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules state the table rests on: balls meet and drop, a shot is judged when they rest (the
 * turn passes on a miss or a foul, stays after a pot), and the black ends the frame. Played on
 * the table while the game sits in its main menu.
 */
public class RulesTest {
    @BeforeClass
    public static void start() {
        Play.toMainMenu();
    }

    /** Racks UK 8-ball and strikes the cue ball from where it is towards point (x, y). */
    private static void shoot(int x, int y, int power) {
        int[] dir = new int[] { x - Match.ballPos[0][0], y - Match.ballPos[0][1] };
        unnamed.Vec2.normalize(dir, dir);
        Match.applyCamera(dir, power, 0, 0);
        for (int i = 0; i < 20000 && Match.isMoving(); i++) {
            Match.advance();
        }
    }

    private static void rack(int ballsOnTable) {
        Match.setupRules(0, 2);
        Match.activeMask = ballsOnTable;
    }

    @Test
    public void aMissPassesTheTurnAndAPotKeepsIt() {
        rack(1 | 1 << 1);
        Match.ballPos[1][0] = 0;
        Match.ballPos[1][1] = Match.LIMIT_Y - 2 * Match.RADIUS;
        shoot(Match.LIMIT_X, -Match.LIMIT_Y, 28000);
        assertFalse(Match.hitBall);
        assertEquals("missed: the other player's turn", 1, Match.currentPlayer);

        rack(1 | 1 << 1);
        Match.ballPos[1][0] = Court.pockets[5][0] - 180000;
        Match.ballPos[1][1] = Court.pockets[5][1] - 180000;
        Match.ballPos[0][0] = Match.ballPos[1][0] - 1000000;
        Match.ballPos[0][1] = Match.ballPos[1][1] - 1000000;
        shoot(Match.ballPos[1][0], Match.ballPos[1][1], 42000);
        assertTrue("ball 1 dropped", Match.isPocketed(1));
        assertEquals("potted: the same player again", 0, Match.currentPlayer);
        assertEquals(1, Match.scores[0]);
    }

    @Test
    public void aScratchIsAFoulWithTheCueBallInHand() {
        rack(1 | 1 << 1);
        Match.ballPos[0][0] = Court.pockets[0][0] + 600000;
        Match.ballPos[0][1] = Court.pockets[0][1] + 600000;
        shoot(Court.pockets[0][0], Court.pockets[0][1], 42000);
        assertEquals(5, Match.foul);
        assertTrue(Match.inHand);
        assertFalse("the cue ball is back on the table", Match.isPocketed(0));
        assertEquals(1, Match.currentPlayer);
    }

    @Test
    public void theBlackPottedEarlyLosesTheFrame() {
        rack(1 | 1 << 2 | 1 << 8);
        Match.ballPos[8][0] = Court.pockets[5][0] - 180000;
        Match.ballPos[8][1] = Court.pockets[5][1] - 180000;
        Match.ballPos[0][0] = Match.ballPos[8][0] - 1000000;
        Match.ballPos[0][1] = Match.ballPos[8][1] - 1000000;
        shoot(Match.ballPos[8][0], Match.ballPos[8][1], 42000);
        assertTrue(Match.gameOver);
        assertEquals("the other player wins", 1, Match.winnerIndex());
    }
}
