/*
 * Walks the pre-match intro one step per fire: teams, tip, batting order, then a toss won for
 * batting, both openers in and the computer's first ball. In the batting order, down selects the
 * second row and back swaps it with the first, which the test sees as a change in the first slot's
 * player.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BeforePlayTest {

    @Test
    public void teamsTipBattingOrderCoinTossAndTheOpeners() {
        Play play = new Play().match();
        play.until("teams", Play.FIRE, () -> Play.screen("introStep") == 1);
        play.until("tip", Play.FIRE, () -> Play.screen("introStep") == 2);
        play.until("batting order", Play.FIRE, () -> Play.screen("introStep") == 3);
        int first = Play.state().orderIndex[0][0];
        play.until("second row", Play.DOWN, () -> Play.screen("keeperFielderIndex") == 1);
        play.until("swapped", Play.BACK, () -> Play.state().orderIndex[0][0] != first);
        play.toss(true);
        assertEquals("batting", 0, Play.state().battingSide);
        play.until("openers", Play.FIRE, () -> Play.state().currentBatter() != -1 && Play.state().otherBatter() != -1);
        play.until("the computer bowls", Play.FIRE, () -> Play.state().ballsFaced[0] > 0);
    }
}
