package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.Session;
import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

public class SavedMatchTest {

    @Test
    public void pausingTheAppSavesTheMatchAndAFreshStartLoadsItPaused() throws Exception {
        Play play = new Play().quickMatch();
        GameApp app = (GameApp) com.dorbeno.j2me.GameApp2.instance;
        CricketGame2.match.runTotals[0] = 7;       // a match in progress with some runs

        app.pauseApp();                            // the phone takes the screen: hiscores and the match are stored
        byte[][] game = Emulator.records("game");
        assertEquals(1, game.length);
        assertEquals("a match is saved", 1, game[0][0]);
        // the game loop's paused hook (every 20 ms) brings the match back in its pause menu
        assertTrue("resumes paused", play.emulator.waitFor(3000, () -> !com.dorbeno.j2me.GameApp2.paused && CricketGame2.paused));

        // as on the next start: no match in play, the stored one is read back
        CricketGame2.clearBallFlag();
        CricketGame2.match.runTotals[0] = 0;
        assertFalse(CricketGame2.isBallInPlay());
        app.startApp();
        assertTrue(CricketGame2.isBallInPlay());
        assertEquals(7, CricketGame2.match.runTotals[0]);
        assertEquals(1, Session.selectedIndex);
    }
}
