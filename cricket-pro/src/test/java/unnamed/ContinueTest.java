package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.game.GameState;
import com.dorbeno.j2me.lib.sys.Application;

import org.junit.Test;

/** A match left for the main menu is saved as on quitting; the next start reads it back and Continue plays it on. */
public class ContinueTest {

    @Test
    public void aMatchSavedInAnEarlierRunIsContinued() throws Exception {
        Play play = new Play().mode(3);
        play.until("series", Play.FIRE, () -> GameApp.mode == 2 && Play.state().gameMode == 3);
        CricketMatch m = Play.state();
        play.toss(true);
        play.until("openers", Play.FIRE, () -> m.phase >= 4);
        m.runsByTeam[0] = 37; // runs made so far, to keep the test short
        m.ballsFaced[0] = 12;
        m.zoneRuns[0][11] = 6; // a twelfth over's runs and a played fixture's scores, kept too
        m.fixtureRuns[0][1] = 140;
        m.fixtureBalls[0][1] = 120;
        int opponent = m.teamBIndex;
        play.until("in-game menu", Play.LEFT_SOFT, () -> Play.screen("activeMenu") == GameState.SCREEN_MATCH);
        play.pick(GameState.inputMenu, 7, "main menu", () -> GameApp.mode == 1 && GameEngine.currentScreen == MainScreen.mainMenu);

        onGameThread(play, () -> GameApp.saveGame()); // as quitting does (destroyApp)
        // the next run: no match in memory, then the start reads the stores
        java.lang.reflect.Field autoPlay = GameState.class.getDeclaredField("autoPlay");
        autoPlay.setAccessible(true);
        autoPlay.setBoolean(null, true);
        m.runsByTeam[0] = 0;
        m.ballsFaced[0] = 0;
        m.zoneRuns[0][11] = 0;
        m.fixtureRuns[0][1] = 0;
        m.fixtureBalls[0][1] = 0;
        m.gameMode = 0;
        assertFalse(GameState.isInProgress());
        onGameThread(play, () -> {
            try {
                ((GameApp) Application.instance).startApp();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue("a match to continue", GameState.isInProgress());

        play.pick(MainScreen.mainMenu, 0, "continued", () -> GameApp.mode == 2);
        assertEquals("the series", 3, m.gameMode);
        assertEquals(37, m.runsByTeam[0]);
        assertEquals(12, m.ballsFaced[0]);
        assertEquals("the twelfth over", 6, m.zoneRuns[0][11]);
        assertEquals("the fixture's runs", 140, m.fixtureRuns[0][1]);
        assertEquals("the fixture's balls", 120, m.fixtureBalls[0][1]);
        assertEquals(opponent, m.teamBIndex);
        assertTrue("on at the next ball", m.phase >= 1 && m.phase <= 4);
    }

    static void onGameThread(Play play, Runnable r) {
        boolean[] done = {false};
        Application.display.callSerially(() -> {
            r.run();
            done[0] = true;
        });
        assertTrue(play.emulator.waitFor(5000, () -> done[0]));
    }
}
