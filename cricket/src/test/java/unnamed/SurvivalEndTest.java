/*
 * Starts game select's third entry and goes from its mode screen straight into play. It fires
 * until the survival result screen appears, then checks the shown score and the survival
 * high-score table.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.Canvas2;
import com.dorbeno.j2me.HighScoreEntry;
import com.dorbeno.j2me.game.GameApp;

import org.junit.Test;

public class SurvivalEndTest {

    @Test
    public void theFirstOpponentEndsOnTheResultScreenWithItsScore() {
        Play play = new Play().gameSelect();
        play.pick(3);
        play.on(GameData.modeInfoScreen);
        play.keys(Play.FIRE);
        assertTrue(play.emulator.waitFor(10000, () -> GameApp.state == GameApp.STATE_IN_GAME));
        play.until(() -> !CricketGame2.showTutorial, Play.FIRE);
        play.until(() -> CricketGame2.match.state >= 3, Play.FIRE);   // bowled at
        // Up to 20 presses, each waiting up to 1.5 seconds, let a run of balls end the innings; if
        // the screen never comes, the assert below reports it.
        for (int i = 0; i < 20 && Canvas2.activeScreen != GameData.survivalResultScreen; i++) {
            play.emulator.press(Play.FIRE, 0);
            play.emulator.waitFor(1500, () -> Canvas2.activeScreen == GameData.survivalResultScreen);
        }
        assertEquals(GameData.survivalResultScreen, Canvas2.activeScreen);
        int runs = CricketGame2.match.runTotals[0];
        // For example, 12 runs with the opponent beaten must show a survivalScore of 17; unbeaten,
        // 12.
        assertEquals("runs, plus 5 for the opponent when beaten", runs + (GameApp.screen.survivalWon ? 5 : 0), GameApp.screen.survivalScore);
        // a score of 0 does not reach the survival top ten, whose last entry is 50
        assertEquals(0, GameApp.survivalScores.rankOf(new HighScoreEntry(0)));
        assertEquals(10, GameApp.survivalScores.entries.size());
        assertEquals(1, GameApp.survivalScores.rankOf(new HighScoreEntry(600)));
    }
}
