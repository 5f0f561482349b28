package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;

import org.junit.Test;

public class MatchTest {

    @Test
    public void theComputerBowlsAMissIsOutAndTheReplayLeadsToTheNextBall() {
        Play play = new Play().quickMatch();
        CricketGame match = CricketGame2.match;
        assertEquals("the player bats first", 0, match.controlMode);
        play.until(() -> !CricketGame2.showTutorial, Play.FIRE);   // closes the bonus-objects screen
        assertEquals(0, match.state);
        play.until(() -> match.state >= 3, Play.FIRE);             // ready: the computer runs up and bowls
        // the countdown over the run-up: READY? (phases 0, 1), 3, 2, 1, then GO! as the ball comes
        int first = -1, last = -1;
        while (match.state == 3) {
            int phase = match.progress() * 5 >> 16;
            if (phase <= 4 && match.state == 3) {           // (5 only in the frame the state changes)
                first = first < 0 ? phase : first;
                last = Math.max(last, phase);
            }
            play.emulator.waitFor(20, () -> false);
        }
        assertTrue("countdown from " + first + " to " + last, first <= 1 && last == 4);
        assertTrue("ball bowled", play.emulator.waitFor(6000, () -> match.state >= 4));
        assertTrue("missed, then the 3D replay", play.emulator.waitFor(8000, () -> match.state == 8));
        assertTrue("the hint: press 5 or fire to hit", match.ballHitFlag);
        // past the stumps: bowled out (a ball counted) or a near miss (none counted)
        assertTrue("outcome " + match.shotState + ", balls " + match.ballsInOver,
                match.shotState == 2 && match.ballsInOver == 1 || match.shotState == 3 && match.ballsInOver == 0);
        assertEquals(0, match.runTotals[0]);
        play.until(() -> match.state == 0, Play.FIRE);             // the next ball
    }
}
