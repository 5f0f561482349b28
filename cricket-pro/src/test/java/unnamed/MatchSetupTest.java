/*
 * Changes each row of the one-day setup: right moves the own team to index 2, down then left moves
 * the opponents to index 7, and right changes the overs. Starting the match must carry over the
 * team names at those indices and the chosen overs value.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.dorbeno.j2me.game.GameApp;

import org.junit.Test;

public class MatchSetupTest {

    @Test
    public void ownTeamOpponentsAndOvers() throws Exception {
        Play play = new Play().mode(0);
        MatchSetupScreen setup = MainScreen.selectScreen;
        play.until("own team", Play.RIGHT, () -> Play.get(setup, "team1Index") == 2);
        play.until("opponents row", Play.DOWN, () -> Play.get(setup, "cursorRow") == 1);
        play.until("opponents", Play.LEFT, () -> Play.get(setup, "team2Index") == 7);
        play.until("overs row", Play.DOWN, () -> Play.get(setup, "cursorRow") == 2);
        // The start value is read so that the wait ends on any change, whatever the setup began
        // with.
        int overs = Play.state().ballsPerOver;
        play.until("overs", Play.RIGHT, () -> Play.state().ballsPerOver != overs);
        int chosen = Play.state().ballsPerOver;
        play.until("match", Play.FIRE, () -> GameApp.mode == 2);
        assertEquals("SOUTH AFRICA", CricketMatch.oppositionNames[Play.state().teamAIndex]);
        assertEquals("WEST INDIES", CricketMatch.oppositionNames[Play.state().teamBIndex]);
        assertEquals(chosen, Play.state().ballsPerOver);
    }
}
