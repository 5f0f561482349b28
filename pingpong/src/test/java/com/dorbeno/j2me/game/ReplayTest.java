/*
 * Plays one point against the first opponent, then follows the replay through the GameLogic that
 * Play.logic reads from MatchScreen. gameState 3 is the replay and 1 the next serve, and the score
 * total must not change.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** After a point the right soft key replays the rally from its recording; FIRE ends it, on to the next serve. */
public class ReplayTest {

    @Test
    public void rightSoftKeyReplaysThePoint() {
        Emulator e = Play.toMenu();
        Play.toMatch(e, 0);
        Play.playPoint(e);
        GameLogic l = Play.logic();
        assertTrue("the rally was recorded", l.historyCount > 0);
        int score = l.scores[0] + l.scores[1];
        // The right soft key is pressed on each poll until gameState reaches 3.
        assertTrue("replay", e.waitFor(5000, () -> {
            if (l.gameState == 3) return true;
            e.press(Play.RIGHT_SOFT, 300);
            return false;
        }));
        // The copy holds the replay's starting position, so any later change in either coordinate
        // shows the ball moving.
        int[] start = l.ballPos.clone();
        assertTrue("the ball runs as recorded", e.waitFor(3000, () -> l.gameState == 3
                && (l.ballPos[1] != start[1] || l.ballPos[0] != start[0])));
        assertTrue("FIRE ends the replay: next serve", e.waitFor(5000, () -> {
            if (l.gameState == 1) return true;
            // FIRE is pressed only while the replay runs, so no extra press reaches the serve.
            if (l.gameState == 3) e.press(Play.FIRE, 300);
            return false;
        }));
        assertEquals(score, l.scores[0] + l.scores[1]);
    }
}
