package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;

import org.junit.Test;

public class ComputerCheckoutTest {

    /** 301 against the computer: left on 10 (double 5), the computer checks out within some visits
     *  (about three visits in five check out here; the window holds about fifteen, so a run of misses
     *  does not fail it, and a computer that always busts does). */
    @Test
    public void computerOnAFinishChecksOut() {
        Play play = new Play();
        play.chooseMode(1, 5);
        assertEquals(6, FrontEnd.gameMode);
        play.pickCharacters(1);
        DartsGameScreen game = GameApp.progress;
        assertTrue("leg", play.playUntil(90000, () -> game.state == 4));
        play.inFrame(() -> DartboardPlayer.roundsWon[1] = 10);
        assertTrue("checked out", play.playUntil(150000, () -> DartboardPlayer.roundsWon[1] == 0));
        assertTrue(DartboardPlayer.roundsWon[0] > 0);
    }
}
