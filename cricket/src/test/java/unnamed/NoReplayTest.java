package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NoReplayTest {

    @Test
    public void with3DReplaysOffAnOutBallLeadsStraightToTheNext() {
        Play play = new Play().quickMatch();
        GameData.replays3D = false;                 // OPTIONS, 3D REPLAYS off (the menu row: OptionsHelpTest)
        CricketGame match = CricketGame2.match;
        play.until(() -> !CricketGame2.showTutorial, Play.FIRE);
        boolean outBall = false;
        for (int ball = 0; ball < 3 && !outBall; ball++) {   // no swing: bowled or a near miss (a wide has no replay anyway)
            play.until(() -> match.state == 3 || match.state == 4, Play.FIRE);
            assertTrue("ball over", play.emulator.waitFor(10000, () -> match.state >= 7));
            outBall = match.shotState >= 1 && match.shotState <= 3;
            assertFalse("no replay", play.emulator.waitFor(500, () -> match.state == 8));
            play.until(() -> match.state < 7, Play.FIRE);          // the next ball
        }
        assertTrue("an out ball or near miss", outBall);
    }
}
