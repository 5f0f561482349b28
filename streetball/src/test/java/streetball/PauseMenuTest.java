package streetball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.test.Emulator;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

import unnamed.FrontEnd;
import unnamed.GameScreen;
import unnamed.ScreenManager;

/** Pause menu in a match: save, load, continue, back to the main menu. */
public class PauseMenuTest {

    @Test
    public void savesLoadsContinuesAndLeaves() throws Exception {
        Emulator e = Play.toMainMenu();
        GameScreen game = Play.toMatch(e);
        Play.until(e, Play.RIGHT_SOFT, () -> GameScreen.chasing);
        int clock = game.currentAngle;
        Emulator.sleep(500);
        assertEquals("clock stops", clock, game.currentAngle);

        Play.until(e, Play.DOWN, () -> game.ball.selectedIndex == 3); // save
        Play.until(e, Play.FIRE, () -> GameApp.iQuickLoadAvailable == 1); // and confirm
        assertNotNull(Emulator.records("saveQuick"));
        assertEquals(1, GameApp.iQuickLoadAvailable);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Emulator.records("saveQuick")[0]));
        in.skipBytes(8 * 4);
        int savedLeft = in.readInt(), savedRight = in.readInt(), savedClock = in.readInt();
        assertEquals(clock >> 16, savedClock);

        game.lapScores[1] = savedRight + 5;
        Play.until(e, Play.DOWN, () -> game.ball.selectedIndex == 4); // load
        Play.until(e, Play.FIRE, () -> game.lapScores[1] == savedRight); // and confirm
        assertEquals(savedLeft, game.lapScores[0]);
        assertEquals(savedRight, game.lapScores[1]);
        Play.until(e, Play.UP, () -> game.ball.selectedIndex == 1); // continue
        // the "loaded" notice keeps the menu a while; the loaded match then starts with its intro
        Play.until(e, Play.FIRE, () -> !GameScreen.chasing && !game.isIntro);
        Play.until(e, Play.RIGHT_SOFT, () -> GameScreen.chasing);
        Play.until(e, Play.UP, () -> game.ball.selectedIndex == 5); // main menu
        Play.until(e, Play.FIRE, () -> GameApp.applicationState == 1 && ScreenManager.currentScreen2 == FrontEnd.mainMenu);
    }
}
