package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.sys.Application;

import java.lang.reflect.Method;

import org.junit.Test;

/** How a wide, an LBW, a catch, a single and a maiden are scored (outcomes 5, 2, 1 and 0 of a ball). */
public class OutcomeTest {

    @Test
    public void wideLbwAndCatchAreScored() throws Exception {
        Play play = new Play().match().toss(false);
        play.until("bowler chosen", Play.FIRE, () -> Play.state().currentBowler != -1);
        play.until("run-up", Play.FIRE, () -> Play.state().phase == 4); // waits for the bowler's keys
        CricketMatch m = Play.state();
        int bowler = m.currentBowler;
        int striker = m.currentBatter();

        score(play, m, 5); // wide
        assertEquals("a wide is one run", 1, m.runsByTeam[1]);
        assertEquals("and no ball", 0, m.ballsFaced[1]);
        assertEquals("against the bowler", 1, m.runsConceded[0][bowler]);

        score(play, m, 2); // LBW
        assertEquals("LBW is a wicket", 1, m.wickets[1]);
        assertEquals("and a ball", 1, m.ballsFaced[1]);
        assertEquals("the bowler's wicket", 1, m.wicketsTaken[0][bowler]);
        assertEquals("the striker out lbw", 4, m.dismissalStatus[striker]);

        int next = striker == 2 ? 3 : 2;
        m.setBatter(m.claimBatter(next));
        score(play, m, 1); // caught
        assertEquals("a catch is a wicket", 2, m.wickets[1]);
        assertEquals("the new batsman out caught", 3, m.dismissalStatus[next]);
        assertEquals(2, m.ballsBowled[0][bowler]);

        // a single: the batsmen cross (the striker's end swaps), the run and the ball are the striker's
        int third = m.claimBatter(4);
        m.setBatter(third);
        int partner = m.otherBatter();
        score(play, m, 0, () -> {
            m.runsThisBall = 1;
            m.currentFielderSide ^= 1;
        });
        assertEquals("the striker's run", 1, m.runsByBatter[1][third]);
        assertEquals("the striker's ball", 1, m.ballsByBatter[1][third]);
        assertEquals("none to the other batsman", 0, m.ballsByBatter[1][partner]);
        assertEquals("who faces next", partner, m.currentBatter());

        // the over's last three balls, then the bowler's next over: six balls with no run are a maiden
        for (int ball = 0; ball < 3; ball++) {
            score(play, m, 0);
        }
        assertEquals("no maiden with a wide and a single", 0, m.wicketsByBowler[0][bowler]);
        score(play, m, 0, () -> m.setBowlingDelivery(bowler));
        for (int ball = 1; ball < 6; ball++) {
            score(play, m, 0);
        }
        assertEquals("a maiden", 1, m.wicketsByBowler[0][bowler]);
    }

    /** Scores one ball with the given outcome on the game's own thread, between two frames. */
    static void score(Play play, CricketMatch m, int outcome) throws Exception {
        score(play, m, outcome, () -> { });
    }

    /** As score, after the given play (the running) on the same thread. */
    private static void score(Play play, CricketMatch m, int outcome, Runnable running) throws Exception {
        Method scoreBall = CricketMatch.class.getDeclaredMethod("scoreBall");
        scoreBall.setAccessible(true);
        boolean[] done = {false};
        Application.display.callSerially(() -> {
            try {
                running.run();
                m.ballOutcome = outcome;
                scoreBall.invoke(m);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            done[0] = true;
        });
        assertTrue("scored", play.emulator.waitFor(5000, () -> done[0]));
    }
}
