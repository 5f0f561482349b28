/*
 * Checks the standings table in two modes. A tournament opens with a Team/vs header and four rows
 * for its first round. After leaving through the in-game menu to game select and choosing the
 * series, the header has NRR in column 5 and there are three team rows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.game.GameState;

import org.junit.Test;

public class FixturesTest {

    /**
     * Reads the match screen's private header row through reflection.
     */
    static String[] header() {
        return (String[]) Play.field(GameApp.game, "headerRow");
    }

    @Test
    public void tournamentFixturesAndSeriesStandings() {
        Play play = new Play().mode(4);
        play.until("tournament", Play.FIRE, () -> GameApp.mode == 2 && Play.state().gameMode == 4);
        assertEquals("Team", header()[0]);
        assertEquals("vs", header()[1]);
        assertEquals("the first round's four fixtures", 4, Play.screen("rowCount"));
        play.until("in-game menu", Play.LEFT_SOFT, () -> Play.screen("activeMenu") == GameState.SCREEN_MATCH);
        play.pick(GameState.inputMenu, 6, "game select", () -> GameApp.mode == 1 && GameEngine.currentScreen == MainScreen.gameSelectMenu);
        play.pick(MainScreen.gameSelectMenu, 4, "series setup", () -> GameEngine.currentScreen == MainScreen.selectScreen);
        play.until("series", Play.FIRE, () -> GameApp.mode == 2 && Play.state().gameMode == 3);
        assertEquals("NRR", header()[5]);
        assertEquals("three teams", 3, Play.screen("rowCount"));
    }
}
