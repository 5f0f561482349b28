/*
 * Plays a one-day match batting first and checks that, within up to four deliveries, a left press
 * while the ball is in the air counts as a stroke.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattingTest {

    @Test
    public void theBatsmanMovesAndPlaysAStroke() {
        Play play = new Play().match().toss(true);
        play.until("openers", Play.FIRE, () -> Play.state().phase >= 4);
        // Left is pressed until strokeSpinX leaves 32768, or until the phase passes 5 if the ball
        // comes first.
        play.until("moved before the ball", Play.LEFT, () -> Play.state().strokeSpinX != 32768 || Play.state().phase > 5);
        boolean stroke = false;
        for (int ball = 0; ball < 4 && !stroke; ball++) {
            // the ball is in the air for about a second: the stroke key goes down then
            assertTrue("a ball bowled", play.emulator.waitFor(10000, () -> Play.state().phase == 6 && Play.state().ballPrepared));
            play.emulator.press(Play.LEFT, 0);
            stroke = play.emulator.waitFor(300, () -> Play.state().strokeCount > 0);
            int faced = Play.state().ballsFaced[0];
            // The count is read before fire is pressed, so the wait ends once this ball is counted
            // or the phase drops below 6.
            play.until("the ball played out", Play.FIRE, () -> Play.state().ballsFaced[0] > faced || Play.state().phase < 6);
        }
        assertTrue("a stroke", stroke);
    }
}
