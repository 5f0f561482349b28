package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dorbeno.j2me.test.Emulator;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class SaveTest {

    @Test
    public void theMatchIsSavedAtTheEndOfAnOverAndReadsBack() throws Exception {
        Play play = new Play().match().toss(true);
        for (int i = 0; i < 3 && Play.state().ballsFaced[0] < 6; i++) {
            play.until("an over", Play.FIRE, () -> Play.state().ballsFaced[0] >= 6);
        }
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(Emulator.records("game")[0]));
        assertFalse("a match in progress", saved.readBoolean());
        CricketMatch copy = new CricketMatch();
        copy.loadMatch(saved);
        assertEquals(Play.state().gameMode, copy.gameMode);
        assertEquals(6, copy.ballsFaced[0]);
        assertEquals(Play.state().wickets[0], copy.wickets[0]);
        assertEquals(Play.state().runsByTeam[0], copy.runsByTeam[0]);
    }
}
