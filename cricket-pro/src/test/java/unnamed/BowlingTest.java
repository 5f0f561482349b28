/*
 * Plays a one-day match bowling first through each bowling choice: bowler, field plan, run-up
 * side, delivery type and bounce cursor. It then bowls until a ball counts and checks the ball is
 * credited once to the bowler and once across the eleven batsmen. It also checks that all the
 * innings' runs are charged to that bowler. Each step presses a key until the field it changes
 * differs from the value read just before.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameState;

import org.junit.Test;

public class BowlingTest {

    @Test
    public void bowlerFieldRunUpSideDeliveryBounceCursorAndTheBatsmansOutcome() {
        Play play = new Play().match().toss(false);
        assertEquals("bowling", 1, Play.state().battingSide);
        // a second fire in the run-up would pass the run-up side step: each fire waits long to be seen
        play.until("bowler chosen", Play.FIRE, () -> Play.state().currentBowler != -1, 3000);
        int bowler = Play.state().currentBowler;
        assertTrue("run-up", play.emulator.waitFor(5000, () -> Play.state().phase == 4));
        play.until("the fielders", Play.BACK, () -> Play.screen("activeMenu") == 2);
        int plan = Play.state().bowlerIndex;
        // The key moves away from an end of the range: left from any plan above 0, right from 0.
        play.until("another field", plan > 0 ? Play.LEFT : Play.RIGHT, () -> Play.state().bowlerIndex != plan);
        play.until("field set", Play.BACK, () -> Play.screen("activeMenu") == 0);
        int line = Play.state().deliveryLine; // 0..3
        // With line in 0..3, right is pressed below 3 and left at 3, so a press can always change
        // it.
        play.until("run-up side", line < 3 ? Play.RIGHT : Play.LEFT, () -> Play.state().deliveryLine != line);
        play.until("delivery step", Play.FIRE, () -> Play.screen("ballsBowled") == 1, 3000);
        int type = Play.state().deliveryType;
        int last = Play.screen("bowlerCursor") < Play.state().fielderOrderCount - 1 ? Play.RIGHT : Play.LEFT;
        play.until("delivery type", last, () -> Play.state().deliveryType != type);
        play.until("bounce cursor", Play.FIRE, () -> Play.state().phase == 5);
        play.until("bounce cursor across and along", Play.FIRE, () -> GameState.cameraMode >= 2 || Play.state().phase > 5);
        // a wide (outcome 5) is scored without counting the ball: bowl on until one counts
        play.bowlUntil("a ball counted", () -> Play.state().ballsFaced[1] > 0);
        CricketMatch m = Play.state();
        assertEquals("the bowler's ball", 1, m.ballsBowled[0][bowler]);
        int faced = 0;
        for (int i = 0; i < 11; i++) {
            faced += m.ballsByBatter[1][i];
        }
        assertEquals("the batsman's ball", 1, faced);
        assertEquals("the runs are the bowler's", m.runsByTeam[1], m.runsConceded[0][bowler]);
    }
}
