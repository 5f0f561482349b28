package unnamed;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;

import org.junit.Test;

public class TutorialDemoTest {

    @Test
    public void theTutorialDemoBowlsAndBatsItself() {
        Play play = new Play().mainMenu();
        play.keys(Play.FIRE);                      // START: the first-time tutorial
        assertTrue(play.emulator.waitFor(10000, () -> GameApp.state == GameApp.STATE_IN_GAME && CricketGame2.isDemoMode));
        CricketGame match = CricketGame2.match;
        play.until(() -> match.state == 3, Play.FIRE);   // fire only moves the prompts on
        assertTrue("the demo bats and bowls itself", match.isPlayerBatting && match.isPlayerBowling);
        play.until(() -> match.ballsBowled == 2, Play.FIRE);   // its first ball played, the second comes
    }
}
