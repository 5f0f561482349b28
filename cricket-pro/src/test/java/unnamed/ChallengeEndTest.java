/*
 * Runs challenge 1 twice from the challenge list, scoring balls directly with OutcomeTest.score.
 * The first time its first ball is caught, which shows the failed caption and leaves challenge 2
 * locked. The second time the score is set to 11 before a four, which shows the completed caption
 * and lets challenge 2 open.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;

import org.junit.Test;

/** Challenge 1 (15 runs without losing a wicket) ends with its result, back to the challenge list. */
public class ChallengeEndTest {

    @Test
    public void aFailedChallengeEndsAndAWonOneOpensTheNext() throws Exception {
        Play play = new Play().mode(1);
        assertTrue("the challenge list", play.emulator.waitFor(20000, () -> MainScreen.selectScreen.phase == 4));
        CricketMatch m = firstBall(play);
        OutcomeTest.score(play, m, 1); // the first ball caught
        assertEquals("CHALLENGE FAILED!", Play.field(GameApp.game, "caption"));
        assertTrue("failed: back to the challenge list", play.emulator.waitFor(10000, () -> GameApp.mode == 1 && GameEngine.currentScreen == MainScreen.selectScreen));
        assertTrue("the next still locked", m.isAboveThreshold(1));

        firstBall(play);
        m.runsByTeam[m.battingSide] = 11; // the runs before it set by code
        // The 11 runs set above plus the four's 4 give 15, the challenge's target.
        OutcomeTest.score(play, m, 6); // a four: 15
        assertEquals("CHALLENGE COMPLETED!", Play.field(GameApp.game, "caption"));
        assertTrue("won: back to the challenge list", play.emulator.waitFor(10000, () -> GameApp.mode == 1 && GameEngine.currentScreen == MainScreen.selectScreen));
        play.until("challenge 2", Play.RIGHT, () -> MatchSetupScreen.challengeIndex == 1);
        play.until("challenge 2 opens", Play.FIRE, () -> GameApp.mode == 2 && m.currentChallenge == 1);
    }

    /** From the challenge list: challenge 1 to its first ball. */
    private static CricketMatch firstBall(Play play) {
        // Left is pressed until the cursor is on challenge 1, so the helper works whichever
        // challenge was selected last. Fire then starts the match and plays through the intro
        // until the phase reaches 4.
        play.until("challenge 1", Play.LEFT, () -> MatchSetupScreen.challengeIndex == 0);
        play.until("challenge 1 match", Play.FIRE, () -> GameApp.mode == 2 && Play.state().gameMode == 1 && Play.state().currentChallenge == 0);
        play.until("openers in, the first ball", Play.FIRE, () -> Play.state().phase >= 4);
        return Play.state();
    }
}
