package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SuperBarsBonusTest {

    @Test
    public void bonusObjectsFromThePauseMenuAndFullBarsGiveASuperShotAndASuperBall() {
        Play play = new Play().quickMatch();
        CricketGame match = CricketGame2.match;
        assertTrue("the bonus objects come first", CricketGame2.showTutorial);
        play.until(() -> !CricketGame2.showTutorial, Play.FIRE);

        // pause menu: VIEW BONUS OBJECTS shows them again, and fire goes back to the match
        play.until(() -> CricketGame2.paused, Play.RIGHT_SOFT);
        for (int guard = 0; CricketGame2.menu.selected != 4 && guard < 8; guard++) {
            play.keys(Play.DOWN);
        }
        play.until(() -> CricketGame2.showTutorial, Play.FIRE);
        assertFalse(CricketGame2.paused);
        play.until(() -> !CricketGame2.showTutorial, Play.FIRE);

        // both bars full before a ball: it is a super shot and a super ball, and the super ball empties its bar
        play.until(() -> match.state >= 7, Play.FIRE);
        match.momentum = 10;
        match.pressure = 10;
        play.until(() -> match.state == 3, Play.FIRE);          // the next run-up
        assertTrue("super shot", match.isBigHit);
        assertTrue("super ball", match.isWideMode);
        play.until(() -> match.state >= 7, Play.FIRE);
        assertFalse(match.isWideMode);
        assertTrue("emptied, then at most a near miss added", match.pressure <= 3);

        // the computer batting a six with 7 bonus runs celebrates on the one frame its set has
        match.isPlayerBatting = false;
        match.batterScore = 1;
        match.shotCount = 6;
        match.bonusRuns = 7;
        CricketGame2.setupLevelCamera(7);
        assertEquals(0, CricketGame2.batterFrame);
    }
}
