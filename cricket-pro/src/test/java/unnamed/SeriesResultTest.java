package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;

import org.junit.Test;

/** A series match played to its end: the match summary pages, the result kept, the standings. */
public class SeriesResultTest {

    @Test
    public void aSeriesMatchPlayedOutGoesToTheSummaryAndTheStandings() {
        Play play = new Play().mode(3);
        play.until("series", Play.FIRE, () -> GameApp.mode == 2 && Play.state().gameMode == 3);
        CricketMatch m = Play.state();
        int level = lastBall(play, m, 0);
        int result = m.fixtureResults[0]; // 1 won, 2 lost, 0 tied; the fixture was set up as 1
        assertEquals("kept", m.runsByTeam[1] > level ? 2 : 0, result);
        assertEquals(m.runsByTeam[1], m.fixtureRuns[0][1]);
        assertTrue("the first page: the batting card", play.emulator.waitFor(5000, () -> "Batter".equals(FixturesTest.header()[0])));
        assertEquals("the overview camera", 2, Play.screen("currentView"));
        play.until("the run comparison page", Play.FIRE, () -> Play.screen("endStep") == 4);
        play.until("the next fixture", Play.FIRE, () -> m.phase == 0 && m.fixtureIndex == 1);
        assertTrue("the standings", play.emulator.waitFor(5000, () -> FixturesTest.header().length > 5));
        String[] table = (String[]) Play.field(GameApp.game, "cellTexts");
        assertEquals("NRR", FixturesTest.header()[5]);
        assertEquals("played", "1", table[3]);
        assertEquals("lost", result == 2 ? "1" : "0", table[9]);
        assertEquals("the opponent won", result == 2 ? "1" : "0", table[7]);
        assertEquals(m.fixtureTeams[1][1], m.teamBIndex);
    }

    /** Plays the match to its last ball (the runs and balls before it set by code): the match-over pages. */
    static int lastBall(Play play, CricketMatch m, int lead) {
        play.toss(true);
        play.until("openers", Play.FIRE, () -> m.phase >= 4);
        assertEquals("the delivery camera", 0, Play.screen("currentView"));
        m.runsByTeam[0] = 100; // the innings' runs already made and its last ball to come, to keep the test short
        m.ballsFaced[0] = Play.get(m, "maxBalls") - 1;
        play.until("innings over", Play.FIRE, () -> m.phase == 13);
        play.until("second innings", Play.FIRE, () -> m.inningsNumber == 1 && m.phase >= 1 && m.phase < 13);
        int level = m.runsByTeam[0];
        m.runsByTeam[1] = level + lead; // level (lead 0) with one ball to come: a run wins it, a dot ball ties
        m.ballsFaced[1] = Play.get(m, "maxBalls") - 1;
        play.bowlUntil("match over", () -> m.phase == 15);
        return level;
    }
}
