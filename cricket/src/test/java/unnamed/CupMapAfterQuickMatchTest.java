package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A cup under way, then another mode's map moved past the cup's rounds: CONTINUE still opens the cup's map. */
public class CupMapAfterQuickMatchTest {

    @Test
    public void aQuickMatchLocationLeftOverDoesNotStopTheCupsMap() {
        Play play = new Play().firstCupRound();             // WORLD TOUR, The Trials: three rounds
        play.until(() -> !CricketGame2.showTutorial, Play.FIRE);
        play.until(() -> CricketGame2.match.state >= 3, Play.FIRE);

        play.keys(Play.RIGHT_SOFT);                         // pause menu: GAME MODE
        assertTrue(CricketGame2.paused);
        for (int guard = 0; CricketGame2.menu.selected != 5 && guard < 8; guard++) {
            play.keys(Play.DOWN);
        }
        play.keys(Play.FIRE);
        play.on(GameData.gameSelectMenu);
        play.pick(1);                                       // QUICK MATCH: its map left on AUSTRALIA
        play.on(GameData.modeInfoScreen);
        play.leave(GameData.modeInfoScreen, Play.FIRE);
        play.on(GameData.matchScreen);
        play.keys(Play.LEFT);
        assertEquals(4, LocationSelectScreen.locationIndex);
        play.leave(GameData.matchScreen, Play.RIGHT_SOFT);
        play.on(GameData.gameSelectMenu);
        play.pick(2);                                       // WORLD TOUR again, no cup picked
        play.on(GameData.cupSelectMenu);
        play.leave(GameData.cupSelectMenu, Play.RIGHT_SOFT);
        play.on(GameData.gameSelectMenu);
        play.leave(GameData.gameSelectMenu, Play.RIGHT_SOFT);
        play.on(GameData.mainMenu);
        CricketGame2.clearBallFlag();                       // as a new run of the app starts: CONTINUE opens the cup's map

        assertTrue("the cup under way", CricketGame2.isBallInPlay());
        assertFalse("CONTINUE shown", GameData.continueButton.enabled);
        play.pick(0);                                       // CONTINUE
        play.on(GameData.matchScreen);                      // the cup's map, on a location of its row
        assertEquals(0, LocationSelectScreen.currentLocationIndex());
    }
}
