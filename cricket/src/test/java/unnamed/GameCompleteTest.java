package unnamed;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.Canvas2;
import com.dorbeno.j2me.game.GameApp;

import org.junit.Test;

public class GameCompleteTest {

    @Test
    public void winningTheCindersFinalCompletesTheGameAndRollsTheCredits() {
        Play play = new Play().mainMenu();
        GameData.gameMode = GameData.GAME_WORLD_TOUR;
        GameData.cupIndex = GameData.CUP_THE_CINDERS;
        LocationSelectScreen.locationIndex = GameData.CUP_THE_CINDERS + 2;   // its final
        CricketGame2.match.runTotals[0] = 30;
        CricketGame2.match.runTotals[1] = 10;
        GameApp.screen.update();                    // the end of the match
        if (Canvas2.activeScreen == Canvas2.menuScreen) {
            GameApp.screen.update();                // after the personal-best popup
        }
        assertSame(GameData.cupWinScreen, Canvas2.activeScreen);
        play.until(() -> Canvas2.activeScreen == GameData.creditsScreen, Play.FIRE);
        assertTrue(Canvas2.gameCompleted);
        assertTrue(Play.text(GameData.creditsScreen).contains("YOU HAVE COMPLETED"));
    }
}
