/*
 * Drives the rules engine in Match directly, without key presses. Each test sets a game type
 * through setupRules, picks which balls are on the table through activeMask, places them by hand,
 * and plays one shot to rest with shoot, then checks the turn, foul, score and end-of-frame state.
 * The game is brought to its main menu once for the whole class, and all tests share Match's
 * static state, so each one sets the rules again before its first shot.
 */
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
        // The direction runs from the cue ball, ball 0, to the target point and is normalised in
        // place before the shot.
        int[] dir = new int[] { x - Match.ballPos[0][0], y - Match.ballPos[0][1] };
        unnamed.Vec2.normalize(dir, dir);
        // The last two arguments are zero.
        Match.applyCamera(dir, power, 0, 0);
        // Steps the simulation until the balls rest, capped at 20000 steps so a shot that never
        // settles cannot hang the test.
        for (int i = 0; i < 20000 && Match.isMoving(); i++) {
            Match.advance();
        }
    }

    private static void rack(int ballsOnTable) {
        // The mask is set after setupRules so it decides which balls are on the table; bit i is
        // ball i, so 1 | 1 << 1 = 3 means the cue ball and ball 1.
        Match.setupRules(0, 2);
        Match.activeMask = ballsOnTable;
    }

    @Test
    public void aMissPassesTheTurnAndAPotKeepsIt() {
        rack(1 | 1 << 1);
        Match.ballPos[1][0] = 0;
        // Ball 1 sits near one end while the shot below heads for the opposite corner, so the cue
        // ball never reaches it.
        Match.ballPos[1][1] = Match.LIMIT_Y - 2 * Match.RADIUS;
        shoot(Match.LIMIT_X, -Match.LIMIT_Y, 28000);
        assertFalse(Match.hitBall);
        assertEquals("missed: the other player's turn", 1, Match.currentPlayer);

        rack(1 | 1 << 1);
        // Ball 1 is 180000 off pocket 5 on both axes and the cue ball 1000000 further back on the
        // same diagonal, so the shot runs straight along the line into the pocket.
        Match.ballPos[1][0] = Court.pockets[5][0] - 180000;
        Match.ballPos[1][1] = Court.pockets[5][1] - 180000;
        Match.ballPos[0][0] = Match.ballPos[1][0] - 1000000;
        Match.ballPos[0][1] = Match.ballPos[1][1] - 1000000;
        shoot(Match.ballPos[1][0], Match.ballPos[1][1], 42000);
        assertTrue("ball 1 dropped", Match.isPocketed(1));
        assertEquals("potted: the same player again", 0, Match.currentPlayer);
        assertFalse("no foul: no ball in hand (the play screen's move-ball state)", Match.canShoot);
        assertEquals(1, Match.scores[0]);
    }

    @Test
    public void aScratchIsAFoulWithTheCueBallInHand() {
        rack(1 | 1 << 1);
        // The cue ball starts 600000 from pocket 0 on both axes and is shot straight at it, so it
        // is the ball that drops.
        Match.ballPos[0][0] = Court.pockets[0][0] + 600000;
        Match.ballPos[0][1] = Court.pockets[0][1] + 600000;
        shoot(Court.pockets[0][0], Court.pockets[0][1], 42000);
        assertEquals("the play screen's \"cue ball potted\"", 2, Match.foul);
        assertTrue(Match.inHand);
        assertFalse("the cue ball is back on the table", Match.isPocketed(0));
        assertEquals(1, Match.currentPlayer);
        assertTrue("ball in hand: the move-ball state", Match.canShoot);
        // The next player's shot from hand at ball 1 clears the foul.
        shoot(Match.ballPos[1][0], Match.ballPos[1][1], 28000);
        assertEquals(0, Match.foul);
        assertFalse("the ball in hand ends with the shot", Match.inHand || Match.canShoot);
    }

    /** Puts ball b near the top right pocket and the cue ball behind it, and pots it. */
    static void pot(int b) {
        Match.ballPos[b][0] = Court.pockets[5][0] - 180000;
        Match.ballPos[b][1] = Court.pockets[5][1] - 180000;
        Match.ballPos[0][0] = Match.ballPos[b][0] - 1000000;
        Match.ballPos[0][1] = Match.ballPos[b][1] - 1000000;
        shoot(Match.ballPos[b][0], Match.ballPos[b][1], 42000);
    }

    /** Racks the balls given and puts them out of the way, down the left side. */
    static void rackAside(int... balls) {
        // Bit 0 is always set, so the cue ball stays in play; rackAside(1, 2, 9, 10) gives 1 + 2 +
        // 4 + 512 + 1024 = 1543.
        int mask = 1;
        for (int b : balls) {
            mask |= 1 << b;
        }
        Match.activeMask = mask;
        for (int i = 0; i < balls.length; i++) {
            // The balls line up at x = -1200000, 400000 apart, from y = -2500000 upward: four
            // balls land at -2500000, -2100000, -1700000 and -1300000. The rules already set are
            // left as they are.
            Match.ballPos[balls[i]][0] = -1200000;
            Match.ballPos[balls[i]][1] = -2500000 + i * 400000;
        }
    }

    @Test
    public void eightBallHasFifteenBallsAndGroups() {
        // mode is read by setupRules to decide playerMode, and is reset to 0 at once so the rest
        // of the class, which shares the field, is not played against the computer.
        Match.mode = 1; // against the computer
        Match.setupRules(0, 2);
        Match.mode = 0;
        assertEquals("the cue ball and 15 object balls", 16, Match.ballCount);
        assertEquals("against the computer", 1, Match.playerMode);
        assertEquals("the black", 8, Match.ballColor(8, 0));
        assertEquals("yellows", 1, Match.ballColor(3, 0));
        assertEquals("reds", 3, Match.ballColor(11, 0));

        // Sets the rules again under mode 0 before placing the four balls aside.
        rack(1);
        rackAside(1, 2, 9, 10);
        pot(1);
        assertEquals("player 1 takes balls 1-7", 0, Match.currentPlayer);
        assertEquals(-2, Match.lastEvent);
        pot(2);
        assertEquals("a run of two", 2, Match.runCount);
        assertEquals(0, Match.infoFlags);
        // Ball 9 belongs to the other group, so hitting it first is a foul even though it drops.
        pot(9);
        assertEquals("the other group's ball hit first", 4, Match.foul);
        assertEquals(4, Match.infoFlags);
        assertEquals("ball in hand for the other player", -1, Match.lastEvent);
        assertEquals(0, Match.runCount);
        assertEquals(1, Match.currentPlayer);
        assertEquals("player 2 plays balls 9-15", 10, Match.targetBall());
        assertTrue(Match.progress > 0);
    }

    @Test
    public void nineBallsEightIsNoBlack() {
        Match.setupRules(2, 2);
        rackAside(8, 9);
        assertEquals("striped yellow", 1, Match.ballColor(9, 2));
        assertTrue(Match.isSpecial(9));
        // In this game type ball 8 drops like any other, and the frame goes on with the same
        // player.
        pot(8);
        assertFalse(Match.gameOver);
        assertEquals(0, Match.currentPlayer);
        Match.setupRules(2, 2);
        rackAside(3, 9);
        pot(9);
        // Ball 3 is the lowest on the table, so it must be hit first.
        assertEquals("ball 3 was to be hit first", 4, Match.foul);
    }

    @Test
    public void straightPoolEndsAtTheTargetScore() {
        // targetPoints is set before setupRules; the score of 19 is set after it, so the next pot
        // reaches 20.
        Match.targetPoints = 20; // quick match's target
        Match.setupRules(3, 2);
        rackAside(1, 2, 3);
        Match.scores[0] = 19;
        pot(1);
        assertTrue("the target reached: the frame is over", Match.gameOver);
        assertEquals("the shooter wins it", 0, Match.winnerIndex());
        Match.setupRules(3, 2);
        rackAside(8, 2, 3);
        pot(8);
        assertFalse("straight pool's 8 is a ball like the others", Match.gameOver);
    }

    /** A gentle shot from the baulk end up the middle, clear of the balls put aside. */
    private static void miss() {
        // The cue ball starts on the centre line and is shot gently towards the centre; the balls
        // put aside sit at x = -1200000, off its path, so the shot pots nothing.
        Match.ballPos[0][0] = 0;
        Match.ballPos[0][1] = -2097152;
        shoot(0, 0, 8000);
    }

    @Test
    public void killerShotThatPotsNothingCostsALife() {
        Match.setupRules(4, 2);
        // Set after setupRules, so the game has three players with three lives each, kept in
        // scores.
        Match.playerCount = 3;
        assertEquals("three lives each", 3, Match.scores[2]);
        rackAside(1, 2);
        miss();
        assertEquals("a life lost", 2, Match.scores[0]);
        assertEquals("the play screen's \"lost a life\"", -6, Match.lastEvent);
        assertEquals("the message names the shooter", 0, Match.currentPlayer);
        Match.scores[0] = 1;
        miss();
        assertEquals(0, Match.scores[0]);
        assertEquals("\"player 1 out\"", -6, Match.lastEvent);
        assertFalse("two players left", Match.gameOver);
        // From player 2 the next would be player 0, who is out, so play passes to player 1.
        Match.currentPlayer = 2;
        assertEquals("the player out is skipped", 1, Match.nextPlayer());

        // playerCount is not raised again here, so one lost life ends the frame.
        Match.setupRules(4, 2);
        rackAside(1, 2);
        Match.scores[0] = 1;
        miss();
        assertTrue("one player left", Match.gameOver);
        assertEquals("the last player left wins", 1, Match.winnerIndex());
    }

    @Test
    public void theBlackPottedEarlyLosesTheFrame() {
        // The mask 1 | 1 << 2 | 1 << 8 = 261 leaves ball 2 on the table, so potting the black
        // comes too early.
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
