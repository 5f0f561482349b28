package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** Game complete after the fifth competition: unlock saved, completion credits played through, save cleared. */
public class GameCompleteTest {
    @Test
    public void lastCompetitionWonCompletesTheGame() throws Exception {
        FishingDriver d = new FishingDriver();
        GameSequence career = GameSettings.instance.courseScreen;
        d.play("continueItem", career);
        GameSequence.round = 5; // the fifth competition's summary (a test shortcut for 15 days)
        GameSequence.state = 6;
        for (int i = 0; i < 10 && ScreenStack.currentContainer != GameSettings.creditsPanel; i++) {
            d.press(FishingDriver.SOFT_LEFT, 1000); // final weigh-in, then game complete
        }
        assertTrue(d.at(GameSettings.creditsPanel));
        assertEquals("unlock saved", 1, Emulator.records("frontEnd")[0][0]);
        assertNull("finished career not resumable", Emulator.records("career"));
        assertTrue("completion line in the credits", GameSettings.finalUnlocked);
        assertFalse("the roll plays through", GameSettings.creditsSeen);
    }
}
