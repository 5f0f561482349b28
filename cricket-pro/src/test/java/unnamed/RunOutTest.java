package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.sys.Application;

import org.junit.Test;

/** The third umpire's run-out call (phase 10), entered as a throw comes in with the runner between the ends. */
public class RunOutTest {

    @Test
    public void farOutIsRunOutCloseIsTheUmpiresCallHomeIsIn() {
        Play play = new Play().match().toss(true);
        play.until("openers", Play.FIRE, () -> Play.state().phase >= 4);
        CricketMatch m = Play.state();
        int striker = m.currentBatter();

        throwIn(play, m, 0, 1); // mid-pitch, one run already completed
        assertTrue("given out at once", play.emulator.waitFor(3000, () -> m.phase == 11));
        assertEquals("run out", 1, m.wickets[0]);
        assertEquals("the striker", 2, m.dismissalStatus[striker]);
        assertEquals("the completed run stands", 1, m.runsByTeam[0]);

        m.setBatter(m.claimBatter(striker == 2 ? 4 : 3));
        throwIn(play, m, 7 << 16, 0); // 1.5 short of the far crease: the third umpire decides
        assertTrue("third umpire", play.emulator.waitFor(1000, () -> m.phase == 10));
        boolean out = m.runOutFlag == 1;
        assertTrue("decided", play.emulator.waitFor(5000, () -> m.phase == 11));
        assertEquals(out ? 2 : 1, m.wickets[0]);
        if (out) {
            m.setBatter(m.claimBatter(5));
        }

        throwIn(play, m, 17 << 15, 0); // home
        assertTrue(play.emulator.waitFor(5000, () -> m.phase == 11));
        assertEquals("not out", 0, m.runOutFlag);
        assertEquals(out ? 2 : 1, m.wickets[0]);
    }

    /** On the game's own thread: the runner at y, the ball thrown in, the run-out check begins. */
    private static void throwIn(Play play, CricketMatch m, int y, int runs) {
        boolean[] done = {false};
        Application.display.callSerially(() -> {
            m.ballPos[1] = y;
            m.runsThisBall = runs;
            m.ballOutcome = 0;
            m.setPhase(10);
            done[0] = true;
        });
        assertTrue(play.emulator.waitFor(5000, () -> done[0]));
    }
}
