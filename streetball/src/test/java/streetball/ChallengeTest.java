/*
 * Plays a challenge from the main menu in the emulator and checks static game state after each
 * step, so every check depends on the steps before it. Starting the challenge saves a game with
 * only the first city open. A cheat win then raises the level and city, opens the next city and
 * one bling, and writes these to the "frontEnd" record. Choosing the challenge again from the main
 * menu brings up a dialog, and accepting it resumes the saved game.
 */
package streetball;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.test.Emulator;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

import unnamed.FrontEnd;
import unnamed.GameScreen;
import unnamed.LocationScreen;
import unnamed.ScreenManager;
import unnamed.VersusMenu;

/** Challenge from the main menu: a win opens the next city and a bling, both saved; the challenge is continued. */
public class ChallengeTest {

    @Test
    public void aWinOpensTheNextCityAndTheChallengeContinues() throws Exception {
        Emulator e = Play.toMainMenu();
        Play.keys(e, '1', '3', '7', '9'); // cheat code: the pause menu gets CHEAT: WIN
        Play.until(e, Play.RIGHT, () -> FrontEnd.mainMenu.selectedIndex == 1);
        Play.until(e, Play.FIRE, () -> ScreenManager.currentScreen2 instanceof VersusMenu);
        assertEquals(FrontEnd.modeChallenge, GameScreen.gameMode);
        Play.until(e, Play.FIRE, () -> ScreenManager.currentScreen2 instanceof LocationScreen);
        assertTrue("challenge saved", GameApp.gameExists());
        // In locked, 0 marks an open city, so at the start only city 0 can be played.
        assertArrayEquals(new int[] {0, 1, 1, 1}, GameApp.locked);
        assertEquals(0, GameApp.iLocation);

        Play.until(e, Play.FIRE, () -> GameApp.applicationState == 2 && ScreenManager.currentScreen2 == GameApp.gameScreen);
        GameScreen game = GameApp.gameScreen;
        Play.until(e, Play.FIRE, () -> !game.isIntro && GameScreen.activeIndex == 1);
        Play.until(e, Play.RIGHT_SOFT, () -> GameScreen.chasing);
        // The cheat code entered earlier is what makes this exit from the pause state count as a
        // win.
        Play.until(e, Play.RIGHT, () -> !GameScreen.chasing); // CHEAT: WIN
        // The win is judged asynchronously, so this waits up to ten seconds instead of stepping
        // with a key.
        assertTrue("won", e.waitFor(10000, () -> game.finished && GameScreen.activeIndex == 2));
        assertEquals(1, GameApp.iCurrentLevel);
        assertEquals("next city", 1, GameApp.iLocation);
        assertArrayEquals(new int[] {0, 0, 1, 1}, GameApp.locked);
        assertEquals("bling for the win", 1, GameApp.blingUnlocked[GameApp.playerIndices[0]]);
        // The record holds one int, then eight per-rapper bling ints, then the four locked ints.
        // For player index 0 this skips 4 bytes, reads the bling, and skips 28 more.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Emulator.records("frontEnd")[0]));
        in.skipBytes(4 + 4 * GameApp.playerIndices[0]);
        assertEquals(1, in.readInt());
        in.skipBytes(4 * (7 - GameApp.playerIndices[0]));
        assertArrayEquals(new int[] {0, 0, 1, 1}, new int[] {in.readInt(), in.readInt(), in.readInt(), in.readInt()});

        Play.until(e, Play.FIRE, () -> GameApp.applicationState == 1 && ScreenManager.currentScreen2 instanceof LocationScreen);
        Play.until(e, Play.RIGHT_SOFT, () -> ScreenManager.currentScreen2 instanceof VersusMenu);
        Play.until(e, Play.RIGHT_SOFT, () -> ScreenManager.currentScreen2 == FrontEnd.mainMenu);
        Play.until(e, Play.RIGHT, () -> FrontEnd.mainMenu.selectedIndex == 1);
        // The challenge entry now asks before resuming, because a saved game exists.
        Play.until(e, Play.FIRE, () -> ScreenManager.currentScreen2 == ScreenManager.dialog); // continue the challenge?
        // LEFT_SOFT accepts, which keeps challenge mode and the progress unlocked earlier.
        Play.until(e, Play.LEFT_SOFT, () -> ScreenManager.currentScreen2 instanceof LocationScreen);
        assertEquals(FrontEnd.modeChallenge, GameScreen.gameMode);
        assertTrue(GameApp.bGameInProgress);
        assertArrayEquals(new int[] {0, 0, 1, 1}, GameApp.locked);
        in = new DataInputStream(new ByteArrayInputStream(Emulator.records("gameScreen")[0]));
        // The first int of the "gameScreen" record must match the city the game resumed in.
        assertEquals("saved city", in.readInt(), GameApp.iLocation);
    }
}
