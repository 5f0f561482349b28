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
        assertTrue("ball bowled", play.emulator.waitFor(6000, () -> match.state >= 4));
        assertTrue("missed and out, then the 3D replay", play.emulator.waitFor(8000, () -> match.state == 8));
        assertEquals(1, match.ballsInOver);
        assertEquals(0, match.runTotals[0]);
        play.until(() -> match.state == 0, Play.FIRE);             // the next ball
    }
}
