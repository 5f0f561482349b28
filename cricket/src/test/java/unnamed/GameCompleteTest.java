package unnamed;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.Canvas2;
import com.dorbeno.j2me.game.GameApp;

import org.junit.Test;

public class GameCompleteTest {

    /** The end of a won world tour match at the given round (location), as the match screen ends it. */
    private static void win(int cup, int location) {
        GameData.gameMode = GameData.GAME_WORLD_TOUR;
        GameData.cupIndex = cup;
        LocationSelectScreen.locationIndex = location;
        CricketGame2.match.runTotals[0] += 30;
        CricketGame2.match.runTotals[1] = 10;
        GameApp.screen.update();
        if (Canvas2.activeScreen == Canvas2.menuScreen) {
            GameApp.screen.update();                // after the personal-best popup
        }
    }

    @Test
    public void aRoundWonUnlocksTheNextOpponentAndTheCindersFinalCompletesTheGame() {
        Play play = new Play().mainMenu();
        win(GameData.CUP_TRIALS, 0);
        assertSame(GameData.unlockScreen, Canvas2.activeScreen);
        assertTrue(Play.text(GameData.unlockScreen).contains("NEW FEATURE UNLOCKED!"));
        play.until(() -> Canvas2.activeScreen == GameData.matchScreen, Play.FIRE);   // on to the next round

        win(GameData.CUP_THE_CINDERS, GameData.CUP_THE_CINDERS + 2);                // its final
        assertSame(GameData.cupWinScreen, Canvas2.activeScreen);
        play.until(() -> Canvas2.activeScreen == GameData.creditsScreen, Play.FIRE);
        assertTrue(Canvas2.gameCompleted);
        assertTrue(Play.text(GameData.creditsScreen).contains("YOU HAVE COMPLETED"));
    }
}
