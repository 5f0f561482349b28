/*
 * Starts a one-player match of the first mode while System.err is routed into a buffer, waits for
 * the aiming phase, and then requires that nothing was printed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MatchStartTest {

    /** From the character select into the match: the match screen comes up and nothing throws. */
    @Test
    public void matchStartsWithoutAnException() {
        Play play = new Play();
        play.chooseMode(1, 0);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(printed, true));
        try {
            play.pickCharacters(1);
            assertTrue(play.emulator.waitFor(30000, () -> DartboardPlayer.phase == 1));
        } finally {
            // Restored in finally, so a failed wait does not leave the error stream captured for
            // later tests.
            System.setErr(err);
        }
        assertEquals("", printed.toString());
    }
}
