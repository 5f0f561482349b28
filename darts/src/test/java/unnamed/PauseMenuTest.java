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
        play.press(Play.RIGHT);
        play.press(Play.FIRE);
        play.press(Play.DOWN);
        play.press(Play.DOWN);
        play.press(Play.FIRE);
        play.press(Play.FIRE);
        play.press(Play.SOFT_RIGHT);
        play.chooseMode(1, 0);
        play.pickCharacters(1);
        DartsGameScreen game = GameApp.progress;
        play.press(Play.SOFT_LEFT);
        assertTrue(game.paused);
        // continue
        play.press(Play.FIRE);
        assertFalse(game.paused);
        // cheat menu (the fourth entry), then "win leg": the leg is won, the winner shown
        play.press(Play.SOFT_LEFT);
        for (int i = 0; i < 3; i++) play.press(Play.DOWN);
        play.press(Play.FIRE);
        assertTrue(game.showingCheatMenu);
        play.press(Play.DOWN);
        play.press(Play.FIRE);
        assertEquals(5, game.state);
        assertEquals(1, DartsGameScreen.setWins[0]);
        assertEquals(0, DartboardPlayer.roundsWon[0]);
        // a key after the result leads back to the front end
        play.press(Play.FIRE);
        assertTrue(play.emulator.waitFor(5000, () -> GameApp.state == 1));
    }
}
