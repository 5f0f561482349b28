/*
 * Checks that the game select menu has seven items and that challenges unlock in order. Challenge
 * 2 starts locked and fire on it leaves the app in mode 1. Challenge 1 starts, and completing it
 * unlocks 2 but not 3, which saving puts in one challenge record. Challenge 2 is then left for the
 * main menu and saved as on quitting, and the memory is reset to look like a fresh run. After
 * startApp, Continue must reopen challenge 2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.game.GameState;
import com.dorbeno.j2me.lib.sys.Application;

import org.junit.Test;

public class GameSelectTest {

    @Test
    public void sixModesAndTheChallengesUnlockInOrder() throws Exception {
        Play play = new Play().mode(1);
        assertEquals("title and six modes", 7, MainScreen.gameSelectMenu.items.size());
        assertTrue("the challenge list", play.emulator.waitFor(20000, () -> MainScreen.selectScreen.phase == 4));
        play.until("challenge 2", Play.RIGHT, () -> MatchSetupScreen.challengeIndex == 1);
        assertTrue("locked", Play.state().isAboveThreshold(1));
        play.emulator.press(Play.FIRE, 800);
        assertEquals("a locked challenge does not start", 1, GameApp.mode);
        play.until("challenge 1", Play.LEFT, () -> MatchSetupScreen.challengeIndex == 0);
        play.until("challenge match", Play.FIRE, () -> GameApp.mode == 2);
        assertEquals(1, Play.state().gameMode);
        Play.state().completeChallenge();
        assertTrue("the next one opens", !Play.state().isAboveThreshold(1) && Play.state().isAboveThreshold(2));
        GameApp.saveGame();
        assertEquals("kept in the challenge store", 1, com.dorbeno.j2me.test.Emulator.records("challenge").length);

        // the second challenge, left for the main menu and continued in the next run, is still the second
        play.until("in-game menu", Play.LEFT_SOFT, () -> Play.screen("activeMenu") == GameState.SCREEN_MATCH);
        play.pick(GameState.inputMenu, 7, "main menu", () -> GameApp.mode == 1 && GameEngine.currentScreen == MainScreen.mainMenu);
        // GameApp.mode is no longer 0 here, so mode skips the sound question and goes straight
        // through game select to the challenge list.
        play.mode(1);
        play.until("challenge 2", Play.RIGHT, () -> MatchSetupScreen.challengeIndex == 1);
        play.until("challenge 2 match", Play.FIRE, () -> GameApp.mode == 2 && Play.state().currentChallenge == 1);
        play.until("in-game menu", Play.LEFT_SOFT, () -> Play.screen("activeMenu") == GameState.SCREEN_MATCH);
        play.pick(GameState.inputMenu, 7, "main menu", () -> GameApp.mode == 1 && GameEngine.currentScreen == MainScreen.mainMenu);
        ContinueTest.onGameThread(play, () -> GameApp.saveGame()); // as quitting does
        java.lang.reflect.Field autoPlay = GameState.class.getDeclaredField("autoPlay");
        autoPlay.setAccessible(true);
        // With autoPlay set and the challenge, mode and list cursor cleared, nothing from this run
        // is left in memory, so a continued challenge 2 can only come from the saved stores.
        autoPlay.setBoolean(null, true); // the next run: no match in memory
        Play.state().currentChallenge = 0;
        Play.state().gameMode = 0;
        MatchSetupScreen.challengeIndex = 0;
        // startApp runs through ContinueTest.onGameThread, so it happens on the game's thread
        // between frames and the test waits up to five seconds for it to finish.
        ContinueTest.onGameThread(play, () -> {
            try {
                ((GameApp) Application.instance).startApp();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        play.pick(MainScreen.mainMenu, 0, "continued", () -> GameApp.mode == 2);
        assertEquals("a challenge", 1, Play.state().gameMode);
        assertEquals("the second", 1, Play.state().currentChallenge);
    }
}
