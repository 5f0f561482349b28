package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BowlingTest {

    @Test
    public void bowlerFieldRunUpSideDeliveryAndBounceCursor() {
        Play play = new Play().match().toss(false);
        assertEquals("bowling", 1, Play.state().battingSide);
        play.until("bowler chosen", Play.FIRE, () -> Play.state().currentBowler != -1);
        play.until("run-up", Play.FIRE, () -> Play.state().phase == 4);
        play.until("the fielders", Play.BACK, () -> Play.screen("activeMenu") == 2);
        int plan = Play.state().bowlerIndex;
        play.until("another field", plan > 0 ? Play.LEFT : Play.RIGHT, () -> Play.state().bowlerIndex != plan);
        play.until("field set", Play.BACK, () -> Play.screen("activeMenu") == 0);
        play.until("run-up side", Play.RIGHT, () -> Play.state().deliveryLine == 2);
        play.until("delivery step", Play.FIRE, () -> Play.screen("ballsBowled") == 1);
        int type = Play.state().deliveryType;
        play.until("delivery type", Play.RIGHT, () -> Play.state().deliveryType != type);
        play.until("bounce cursor", Play.FIRE, () -> Play.state().phase == 5);
        play.until("bowled", Play.FIRE, () -> Play.state().ballsFaced[1] > 0);
        assertTrue(Play.state().phase >= 1);
    }
}
