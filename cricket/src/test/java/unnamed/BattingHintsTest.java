package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

public class BattingHintsTest {

    /** Balls until the hint is up (a bat key pressed after the ball passed the bat is tried again on the next ball). */
    private static void untilHint(Play play, BooleanSupplier hint, Runnable bat) {
        CricketGame match = CricketGame2.match;
        for (int ball = 0; ball < 3 && !hint.getAsBoolean(); ball++) {
            play.until(() -> match.state == 3 || match.state == 4, Play.FIRE);
            assertTrue("ball bowled", play.emulator.waitFor(6000, () -> match.state == 4));
            bat.run();
            assertTrue("ball played", play.emulator.waitFor(8000, () -> match.state >= 7));
        }
        assertTrue("hint", hint.getAsBoolean());
    }

    @Test
    public void theBatMeterTellsOfAHeldAndOfAWeakSwing() {
        Play play = new Play().quickMatch();
        CricketGame match = CricketGame2.match;
        play.until(() -> !CricketGame2.showTutorial, Play.FIRE);

        // fire still held as the ball reaches the bat: the meter turns red, "RELEASED TOO LATE!"
        untilHint(play, () -> match.isCaughtFlag, () -> {
            play.emulator.display().keyPressed(Play.FIRE);
            play.emulator.waitFor(4000, () -> match.state > 4);
            play.emulator.display().keyReleased(Play.FIRE);
        });
        assertEquals("meter alert", 3, CricketGame2.batPowerBar.mode);

        // fire tapped: next to no power, "HOLD FIRE KEY TO INCREASE POWER!"
        untilHint(play, () -> match.slowBallFlag, () -> {
            play.emulator.display().keyPressed(Play.FIRE);
            play.emulator.display().keyReleased(Play.FIRE);
        });
        assertTrue(match.throwSpeed < 16384);
    }
}
