package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattingTest {

    @Test
    public void theBatsmanMovesAndPlaysAStroke() {
        Play play = new Play().match().toss(true);
        play.until("openers", Play.FIRE, () -> Play.state().phase >= 4);
        play.until("moved before the ball", Play.LEFT, () -> Play.state().strokeSpinX != 32768 || Play.state().phase > 5);
        play.until("a stroke", Play.LEFT, () -> Play.state().strokeCount > 0);
        assertTrue("the ball is played out", play.emulator.waitFor(10000, () -> Play.state().ballsFaced[0] > 0));
    }
}
