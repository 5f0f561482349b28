package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BowlingTest {

    @Test
    public void theBowlMeterPicksTheBallTypeAndTheArrowsAim() {
        Play play = new Play().quickMatch();
        CricketGame match = CricketGame2.match;
        match.ballsBowled = CricketGame.oversPerDifficulty[GameData.gameMode];   // the last ball of the first innings
        play.until(() -> match.controlMode == 1 && match.state == 0, Play.FIRE);
        play.until(() -> match.state == 2, Play.FIRE);

        // the bowl meter swings until fire; where it stops picks the ball: near the middle type 2, below 0, above 1
        int meter = match.batAngle;
        assertTrue("meter moving", play.emulator.waitFor(2000, () -> match.batAngle != meter));
        play.until(() -> match.state == 3, Play.FIRE);
        int stop = match.batAngle;
        assertEquals(Math.abs(stop - 32768) < CricketGame.swingThreshold ? 2 : stop < 32768 ? 0 : 1, match.bowlType);

        // the run-up: left moves the aim
        int aim = match.aimAngle;
        play.emulator.display().keyPressed(Play.LEFT);
        assertTrue("aimed", play.emulator.waitFor(1500, () -> match.aimAngle > aim));
        play.emulator.display().keyReleased(Play.LEFT);
        assertTrue("bowled", play.emulator.waitFor(6000, () -> match.state >= 4));
    }
}
