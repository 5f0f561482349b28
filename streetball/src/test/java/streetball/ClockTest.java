/*
 * Checks that the match clock keeps real time while the game loop runs free.
 */
package streetball;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

import unnamed.GameScreen;

/** The match clock, the game loop running free (not stepped), keeps real time. */
public class ClockTest {

    @Test
    public void theMatchClockRunsInRealTime() {
        Emulator e = Play.toMainMenu();
        GameScreen game = Play.toMatch(e);
        int before = game.currentAngle;
        long start = System.currentTimeMillis();
        Emulator.sleep(5000);
        // currentAngle counts down in 16.16 fixed point, so the drop divided by 65536 gives
        // seconds played; the test fails if this is off by 20% or more.
        double played = (before - game.currentAngle) / 65536.0, real = (System.currentTimeMillis() - start) / 1000.0;
        assertTrue("clock " + played + " s in " + real + " s", Math.abs(played - real) < real * 0.2);
    }
}
