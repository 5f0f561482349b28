package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.Canvas2;
import com.dorbeno.j2me.game.GameApp;

import org.junit.Test;

public class HiscoresUnlocksTest {

    @Test
    public void hiscoreListsAndACupFinalWonUnlocksTheNextCup() {
        Play play = new Play().mainMenu();
        play.pick(2);                               // HI-SCORES: quick match, survival, the cups
        assertTrue(play.emulator.waitFor(3000, () -> Canvas2.activeScreen != GameData.mainMenu && Canvas2.transitionState == 1));
        Object select = Canvas2.activeScreen;
        for (int entry = 1; entry <= 3; entry++) {
            play.pick(entry);
            play.on(GameData.hiscoreScreen);
            if (entry == 3) {                       // a cup's table: its cup beside the title
                assertTrue(GameData.cupStatus.bounds.width > 0);
            }
            play.keys(Play.RIGHT_SOFT);
            play.on(select);
        }

        // the last round of The Trials won: the cup-won screen, the next cup, location and opponent open
        GameData.gameMode = GameData.GAME_WORLD_TOUR;
        GameData.cupIndex = GameData.CUP_TRIALS;
        LocationSelectScreen.locationIndex = 2;
        CricketGame2.match.runTotals[0] = 20;
        CricketGame2.match.runTotals[1] = 10;
        GameApp.screen.update();
        assertSame("a new personal best first", Canvas2.menuScreen, Canvas2.activeScreen);
        assertEquals(10, GameApp.hiScores.getValue(com.dorbeno.j2me.Session.selectedIndex));
        GameApp.screen.update();                    // what the popup's OK runs
        assertSame(GameData.cupWinScreen, Canvas2.activeScreen);
        assertEquals(1, GameData.cupBest[2]);
        assertEquals(2, GameData.cupBest[1]);
        assertEquals(GameData.getOpponentIndex(3), GameData.cupBest[0]);
    }
}
