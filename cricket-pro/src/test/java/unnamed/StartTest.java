/*
 * Walks from the title through the sound question to the main menu and starts a match. It checks
 * that a tap on the play area advances the intro as key 5 does and then releases it. It then
 * leaves through the in-game menu and resumes the same match with Continue. Each step waits on
 * game state, so the calls follow the order of the screens.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.game.GameState;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

public class StartTest {

    @Test
    public void soundQuestionMainMenuAndContinueTheMatch() {
        Play play = new Play();
        assertEquals("the title waits for a key", 0, GameApp.mode);
        play.mainMenu();
        assertTrue("yes turns sound on", MainScreen.soundOn);
        assertEquals("Continue, Start, Options, Help, About, Quit", 6, MainScreen.mainMenu.items.size());
        assertFalse("no match yet", GameState.isInProgress());
        play.match();
        Emulator.sleep(1000); // the last key's release is read first
        int step = Play.screen("introStep");
        // Taps repeat, at most ten times, until the step changes, so a single missed tap does not
        // fail the test.
        for (int i = 0; i < 10 && Play.screen("introStep") == step; i++) {
            play.emulator.touch(120, 160, 600); // a tap on the play area is 5
        }
        assertTrue("a tap goes on as 5 does", Play.screen("introStep") > step);
        // Bit 0x10 of keyFlags must clear after the tap, or 5 would stay held.
        assertTrue("and lets 5 go", play.emulator.waitFor(2000, () -> (BaseCanvas.keyFlags & 0x10) == 0));
        play.until("in-game menu", Play.LEFT_SOFT, () -> Play.screen("activeMenu") == GameState.SCREEN_MATCH);
        play.pick(GameState.inputMenu, 7, "main menu", () -> GameApp.mode == 1 && GameEngine.currentScreen == MainScreen.mainMenu);
        assertTrue(GameState.isInProgress());
        play.pick(MainScreen.mainMenu, 0, "continued", () -> GameApp.mode == 2);
        assertEquals("the same match", 0, Play.state().phase);
    }
}
