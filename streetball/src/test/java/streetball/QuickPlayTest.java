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

/** Quick play: pick the second rapper, pick a city, play; the pause-menu cheat wins the match. */
public class QuickPlayTest {

    @Test
    public void picksACharacterPlaysAMatchAndKeepsItsScore() throws Exception {
        Emulator e = Play.toMainMenu();
        Play.keys(e, '1', '3', '7', '9');
        assertTrue("cheat code", Screen2.cheatUnlocked);
        e.press(Play.FIRE, 500);
        assertTrue(e.waitFor(3000, () -> ScreenManager.currentScreen2 instanceof VersusMenu));
        assertEquals(FrontEnd.modeQuick, GameScreen.gameMode);
        e.press(Play.RIGHT, 300);
        assertEquals(1, GameApp.playerIndices[0]);
        e.press(Play.FIRE, 300);
        assertTrue(e.waitFor(5000, () -> ScreenManager.currentScreen2 instanceof LocationScreen));
        Play.keys(e, Play.FIRE, Play.FIRE);
        assertTrue(e.waitFor(5000, () -> GameApp.applicationState == 2 && ScreenManager.currentScreen2 == GameApp.gameScreen));
        GameScreen game = GameApp.gameScreen;
        Emulator.sleep(2000);
        e.press(Play.FIRE, 500);
        assertTrue("match running", e.waitFor(5000, () -> !game.isIntro && GameScreen.activeIndex == 1));
        int clock = game.currentAngle;
        Emulator.sleep(500);
        assertTrue("clock runs", game.currentAngle < clock);

        e.press(Play.RIGHT_SOFT, 300);
        assertTrue("pause menu", GameScreen.chasing);
        e.press(Play.RIGHT, 300);
        assertTrue("cheat win", !GameScreen.chasing && game.lapScores[0] >= 10 && game.lapScores[1] == 0);
        assertTrue("result", e.waitFor(10000, () -> game.finished && GameScreen.activeIndex == 2));
        assertEquals(game.lapScores[0], GameApp.highscoreQuickplay.getPriority(1, 0));
        assertNotNull(Emulator.records("highscoreQuickplay"));
    }
}
