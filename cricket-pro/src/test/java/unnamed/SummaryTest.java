/*
 * Plays the first innings to all out after one wicket, by marking batters 2 to 10 dismissed once
 * both openers are in. It then steps with FIRE through the batting card, the bowling card and the
 * run graph. The graph counts as drawn once its first series colour appears among the emulator's
 * pixels. Finally the second innings must start with the other side batting.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;

import org.junit.Test;

public class SummaryTest {

    @Test
    public void allOutThenScorecardsAndTheRunGraph() {
        Play play = new Play().match().toss(true);
        play.until("openers", Play.FIRE, () -> Play.state().currentBatter() != -1 && Play.state().otherBatter() != -1);
        for (int i = 2; i < 11; i++) {
            Play.state().dismissalStatus[i] = 2; // the tail already out, to keep the test short
        }
        // The innings-over wait is retried at most three times and stops once phase 13 is reached.
        for (int i = 0; i < 3 && Play.state().phase != 13; i++) {
            play.until("innings over", Play.FIRE, () -> Play.state().phase == 13);
        }
        assertEquals("all out", 1, Play.state().wickets[0]);
        assertEquals("the batting card", "Batter", ((String[]) Play.field(GameApp.game, "headerRow"))[0]);
        play.until("the bowling card", Play.FIRE, () -> "Bowler".equals(((String[]) Play.field(GameApp.game, "headerRow"))[0]));
        play.until("the run graph", Play.FIRE, () -> Play.screen("endStep") == 2);
        ChartView graph = (ChartView) Play.field(GameApp.game, "playerStats");
        assertTrue("the run graph drawn (its first side's colour)", play.emulator.waitFor(20000, () -> drawn(play, graph.series[0][0])));
        // For example, 14 balls give (14 + 5) / 6 = 3 overs, so 3 * 2 + 3 = 9 entries.
        assertEquals("one point per over", (Play.state().ballsFaced[0] + 5) / 6 * 2 + 3, graph.series[0].length);
        play.until("second innings", Play.FIRE, () -> Play.state().inningsNumber == 1);
        assertTrue(Play.state().battingSide == 1);
    }

    private static boolean drawn(Play play, int colour) {
        for (int pixel : play.emulator.screen()) {
            // The alpha byte is masked off, so an opaque pixel matches a 24-bit colour.
            if ((pixel & 0xffffff) == colour) {
                return true;
            }
        }
        return false;
    }
}
