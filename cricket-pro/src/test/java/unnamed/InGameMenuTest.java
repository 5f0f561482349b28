/*
 * Opens the in-game menu during a one-day match batting first and checks its items in turn.
 * Continue closes it, the match summary shows the team's runs, and controls opens help. Restart
 * gives a fresh match with no balls faced, and game mode returns to game select.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.game.GameState;

import org.junit.Test;

public class InGameMenuTest {

    /**
     * These are the activeMenu values the waits compare against: the menu itself, the summary at 3
     * and controls at 5.
     */
    static final int MENU = GameState.SCREEN_MATCH, STATS = 3, HELP = 5;

    @Test
    public void continueSummaryControlsRestartAndGameMode() {
        Play play = new Play().match().toss(true);
        play.until("first ball", Play.FIRE, () -> Play.state().ballsFaced[0] > 0);
        play.until("menu", Play.LEFT_SOFT, () -> Play.screen("activeMenu") == MENU);
        play.pick(GameState.inputMenu, 1, "continue", () -> Play.screen("activeMenu") == 0);
        play.until("menu", Play.LEFT_SOFT, () -> Play.screen("activeMenu") == MENU);
        play.pick(GameState.inputMenu, 3, "match summary", () -> Play.screen("activeMenu") == STATS);
        // The summary table is read by cell position: cell 0 holds the Runs label and cell 7 the
        // batting team's run count.
        String[] cells = (String[]) Play.field(GameApp.game, "cellTexts");
        assertEquals("Runs", cells[0]);
        assertEquals("" + Play.state().runsByTeam[0], cells[7]);
        play.until("back to the menu", Play.BACK, () -> Play.screen("activeMenu") == MENU);
        play.pick(GameState.inputMenu, 4, "controls", () -> Play.screen("activeMenu") == HELP);
        play.until("back to the menu", Play.BACK, () -> Play.screen("activeMenu") == MENU);
        play.pick(GameState.inputMenu, 1, "continue", () -> Play.screen("activeMenu") == 0);
        play.restart();
        assertEquals("a fresh match", 0, Play.state().ballsFaced[0]);
        play.until("menu", Play.LEFT_SOFT, () -> Play.screen("activeMenu") == MENU);
        play.pick(GameState.inputMenu, 6, "game mode", () -> GameApp.mode == 1 && GameEngine.currentScreen == MainScreen.gameSelectMenu);
    }
}
