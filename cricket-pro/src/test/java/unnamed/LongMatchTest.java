/*
 * Sets up a one-day match with the overs row moved until ballsPerOver reads 30, then bats first.
 * It sets 120 balls faced so the next counted ball falls in the 21st over, and checks that the
 * over's runs land in zone index 20.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.dorbeno.j2me.game.GameApp;

import org.junit.Test;

/** A match of more than 20 overs plays on past the 20th. */
public class LongMatchTest {

    @Test
    public void theTwentyFirstOverIsPlayed() {
        Play play = new Play().mode(0);
        MatchSetupScreen setup = MainScreen.selectScreen;
        play.until("overs row", Play.DOWN, () -> Play.get(setup, "cursorRow") == 2);
        play.until("30 overs", Play.RIGHT, () -> Play.state().ballsPerOver == 30);
        play.until("match", Play.FIRE, () -> GameApp.mode == 2 && Play.state().phase == 0);
        CricketMatch m = Play.state();
        play.toss(true);
        play.until("openers", Play.FIRE, () -> m.phase >= 4);
        m.ballsFaced[0] = 120; // twenty overs played, to keep the test short
        int runs = m.runsByTeam[0];
        play.until("a ball of the 21st over, then the next ball", Play.FIRE,
                () -> m.ballsFaced[0] > 120 && m.phase >= 1 && m.phase <= 4, 1500);
        assertEquals("the 21st over's runs", m.runsByTeam[0] - runs, m.zoneRuns[0][20]);
    }
}
