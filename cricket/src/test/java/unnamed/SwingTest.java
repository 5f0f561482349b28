/*
 * Checks batting input in a quick match: pressing fire while the ball is in flight (state 4)
 * starts the power meter and the swing. Releasing the key then fixes the power.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SwingTest {

    @Test
    public void fireWhileTheBallComesStartsThePowerMeterAndReleasingSwings() {
        Play play = new Play().quickMatch();
        CricketGame match = CricketGame2.match;
        play.until(() -> !CricketGame2.showTutorial, Play.FIRE);
        play.until(() -> match.state >= 3, Play.FIRE);
        assertTrue("ball in flight", play.emulator.waitFor(6000, () -> match.state == 4));
        assertEquals(0, CricketGame2.batPowerBar.mode);
        // keyPressed and keyReleased are called directly instead of press, so the key stays down
        // between them and the meter can run.
        play.emulator.display().keyPressed(Play.FIRE);
        play.emulator.waitFor(150, () -> CricketGame2.batPowerBar.mode == 1 && CricketGame2.batterFrame > 0);
        assertEquals("power meter running", 1, CricketGame2.batPowerBar.mode);
        assertTrue("swing started", CricketGame2.batterFrame > 0);
        play.emulator.display().keyReleased(Play.FIRE);
        assertTrue("power fixed on release", play.emulator.waitFor(1000, () -> CricketGame2.batPowerBar.mode == 2));
    }

}
