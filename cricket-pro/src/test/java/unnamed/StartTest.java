package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.game.GameState;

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
        play.until("in-game menu", Play.LEFT_SOFT, () -> Play.screen("activeMenu") == GameState.SCREEN_MATCH);
        play.pick(GameState.inputMenu, 7, "main menu", () -> GameApp.mode == 1 && GameEngine.currentScreen == MainScreen.mainMenu);
        assertTrue(GameState.isInProgress());
        play.pick(MainScreen.mainMenu, 0, "continued", () -> GameApp.mode == 2);
        assertEquals("the same match", 0, Play.state().phase);
    }
}
