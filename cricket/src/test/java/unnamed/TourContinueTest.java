package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

public class TourContinueTest {

    @Test
    public void aCupUnderWayIsStoredAndOffersContinue() throws Exception {
        Play play = new Play().firstCupRound();             // WORLD TOUR, The Trials
        CricketGame2.clearBallFlag();                       // the round played out, as the match logic ends it
        assertTrue("a cup under way", CricketGame2.isBallInPlay());

        ((GameApp) com.dorbeno.j2me.GameApp2.instance).pauseApp();
        byte[] game = Emulator.records("game")[0];
        assertEquals("stored", 1, game[0]);
        assertEquals("with the cup under way", 1, game[game.length - 1]);

        GameApp.showMainMenu();
        play.on(GameData.mainMenu);
        assertFalse("CONTINUE shown", GameData.continueButton.enabled);
        play.keys(Play.FIRE);
        play.on(GameData.matchScreen);                      // the cup's map for its next round
    }
}
