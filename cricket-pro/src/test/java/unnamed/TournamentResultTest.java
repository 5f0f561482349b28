/*
 * Plays a tournament fixture to its last ball with the computer one run ahead, through
 * SeriesResultTest.lastBall. It then expects a loss (2), the knock-out caption and a return to the
 * game select menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;

import org.junit.Test;

public class TournamentResultTest {

    @Test
    public void aLostQuarterFinalKnocksOutToGameSelect() {
        Play play = new Play().mode(4);
        play.until("tournament", Play.FIRE, () -> GameApp.mode == 2 && Play.state().gameMode == 4);
        CricketMatch m = Play.state();
        SeriesResultTest.lastBall(play, m, 1); // the computer already ahead
        assertEquals("lost", 2, m.fixtureResults[0]);
        play.until("the result", Play.FIRE, () -> "YOU WERE KNOCKED OUT!".equals(Play.field(GameApp.game, "caption")));
        assertTrue("back to game select", play.emulator.waitFor(10000, () -> GameApp.mode == 1 && GameEngine.currentScreen == MainScreen.gameSelectMenu));
    }
}
