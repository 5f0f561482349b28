package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;

import org.junit.Test;

public class PauseMenuTest {

    @Test
    public void pauseMenuCheatsWinTheLegAndReturnToTheMenu() {
        Play play = new Play();
        // the cheat code #*1379*# on the menu; the game menus are rebuilt when a language is chosen
        for (int key : new int[] {'#', '*', '1', '3', '7', '9', '*', '#'}) play.press(key);
        assertTrue(MainCanvas.cheatMatched);
        OptionsHelpTest.open(play, 1, FrontEnd.optionsMenu);
        play.until(() -> FrontEnd.optionsMenu.selected == 2, Play.DOWN);
        play.until(() -> ScreenManager.currentScreen == FrontEnd.trackMenu, Play.FIRE);
        play.until(() -> ScreenManager.currentScreen == FrontEnd.optionsMenu, Play.FIRE);
        play.until(() -> ScreenManager.currentScreen == FrontEnd.mainMenu, Play.SOFT_RIGHT);
        play.chooseMode(1, 0);
        play.pickCharacters(1);
        DartsGameScreen game = GameApp.progress;
        play.until(() -> game.paused, Play.SOFT_LEFT);
        assertTrue(game.paused);
        // continue
        play.until(() -> !game.paused, Play.FIRE);
        assertFalse(game.paused);
        // cheat menu (the fourth entry), then "win leg": the leg is won, the winner shown
        play.until(() -> game.paused, Play.SOFT_LEFT);
        play.until(() -> DartsGameScreen.mainMenu.getSelected() == DartsGameScreen.cheatMenuItem, Play.DOWN);
        play.until(() -> game.showingCheatMenu, Play.FIRE);
        assertTrue(game.showingCheatMenu);
        play.until(() -> DartsGameScreen.cheatMenu.getSelected() == DartsGameScreen.winLegItem, Play.DOWN);
        play.until(() -> game.state == 5, Play.FIRE);
        assertEquals(5, game.state);
        assertEquals(1, DartsGameScreen.setWins[0]);
        assertEquals(0, DartboardPlayer.roundsWon[0]);
        // a key after the result leads back to the front end
        play.until(() -> GameApp.state == 1, Play.FIRE);
        assertEquals(1, GameApp.state);
    }
}
