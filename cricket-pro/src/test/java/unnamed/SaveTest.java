/*
 * Plays the last ball of an over in a match already under way, then checks that the "game" record
 * store holds that match. The test polls read until it parses a save showing six balls, then
 * compares mode, balls, wickets and runs with the live state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class SaveTest {

    @Test
    public void theMatchIsSavedAtTheEndOfAnOverAndReadsBack() throws Exception {
        Play play = new Play().match().toss(true);
        Play.state().ballsFaced[0] = 5; // five balls of the over already played, to keep the test short
        // Starting at five balls means the next counted ball is the sixth, which ends the over.
        play.until("the over's last ball", Play.FIRE, () -> Play.state().ballsFaced[0] >= 6);
        CricketMatch copy = new CricketMatch();
        // the store is written just after the sixth ball is counted
        assertTrue("saved", play.emulator.waitFor(5000, () -> read(copy)));
        assertEquals(Play.state().gameMode, copy.gameMode);
        assertEquals(6, copy.ballsFaced[0]);
        assertEquals(Play.state().wickets[0], copy.wickets[0]);
        assertEquals(Play.state().runsByTeam[0], copy.runsByTeam[0]);
    }

    private static boolean read(CricketMatch copy) {
        // A missing or short record throws, and the exception returns false, so waitFor keeps
        // polling. A failed assertFalse is an Error, not an Exception, so it fails the test at
        // once.
        try {
            DataInputStream saved = new DataInputStream(new ByteArrayInputStream(Emulator.records("game")[0]));
            assertFalse("a match in progress", saved.readBoolean());
            copy.loadMatch(saved);
            // A record with fewer than six balls also returns false, so polling goes on until the
            // end-of-over write shows.
            return copy.ballsFaced[0] == 6;
        } catch (Exception notYet) {
            return false;
        }
    }
}
