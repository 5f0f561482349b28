/*
 * Types the cheat code in the main menu, then picks the second rapper and a city for quick play
 * and waits past the match intro. It checks the names on show and that the clock runs. The pause
 * menu's RIGHT key then ends the match with a winning score, and the test checks that the score
 * became the quick-play high score and was written to the record store.
 */
package streetball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

import unnamed.FrontEnd;
import unnamed.GameScreen;
import unnamed.LocationScreen;
import unnamed.Screen2;
import unnamed.ScreenManager;
import unnamed.VersusMenu;

/** Quick play: pick the second rapper (his name on show), pick a city, play; the pause-menu cheat wins the match. */
public class QuickPlayTest {

    @Test
    public void picksACharacterPlaysAMatchAndKeepsItsScore() throws Exception {
        Emulator e = Play.toMainMenu();
        Play.keys(e, '1', '3', '7', '9');
        assertTrue("cheat code", Screen2.cheatUnlocked);
        Play.until(e, Play.FIRE, () -> ScreenManager.currentScreen2 instanceof VersusMenu);
        assertEquals(FrontEnd.modeQuick, GameScreen.gameMode);
        Play.until(e, Play.RIGHT, () -> GameApp.playerIndices[0] == 1); // the second rapper
        Play.until(e, Play.FIRE, () -> ScreenManager.currentScreen2 instanceof LocationScreen);
        Play.until(e, Play.FIRE, () -> GameApp.applicationState == 2 && ScreenManager.currentScreen2 == GameApp.gameScreen);
        GameScreen game = GameApp.gameScreen;
        Play.until(e, Play.FIRE, () -> !game.isIntro && GameScreen.activeIndex == 1);
        assertEquals("the rappers' names on show", VersusMenu.playerName(1), GameScreen.firstName);
        assertEquals(VersusMenu.playerName(GameApp.playerIndices[1]), GameScreen.player2Name);
        assertTrue(GameScreen.firstName.length() > 0 && GameScreen.player2Name.length() > 0);
        int clock = game.currentAngle;
        // The clock counts down, so currentAngle must drop within half a second.
        assertTrue("clock runs", e.waitFor(500, () -> game.currentAngle < clock));

        Play.until(e, Play.RIGHT_SOFT, () -> GameScreen.chasing); // pause menu
        // The wait ends once the menu has closed; by then the cheat must have set the scores.
        Play.until(e, Play.RIGHT, () -> !GameScreen.chasing); // its cheat key wins
        assertTrue("cheat win", game.lapScores[0] >= 10 && game.lapScores[1] == 0);
        assertTrue("result", e.waitFor(10000, () -> game.finished && GameScreen.activeIndex == 2));
        // The quick-play table's getPriority(1, 0) must return the score that the cheat set.
        assertEquals(game.lapScores[0], GameApp.highscoreQuickplay.getPriority(1, 0));
        assertNotNull(Emulator.records("highscoreQuickplay"));
    }
}
