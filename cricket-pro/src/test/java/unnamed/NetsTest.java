/*
 * Opens practice nets and passes its intro and briefing to bat. It then opens the deliveries table
 * of ten rows and checks that fire switches one off and that closing the table leaves nine
 * deliveries to bowl.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.dorbeno.j2me.game.GameApp;

import org.junit.Test;

public class NetsTest {

    @Test
    public void practiceNetsWithTheDeliveriesTable() {
        Play play = new Play().mode(5);
        play.until("nets", Play.FIRE, () -> GameApp.mode == 2 && Play.state().gameMode == 5 && Play.screen("introStep") == 5);
        play.until("batting practice", Play.FIRE, () -> Play.state().phase == 17);
        assertEquals(0, Play.state().battingSide);
        // Fire is pressed until the phase leaves 17, so the test does not depend on how many
        // presses the briefing takes.
        play.until("past the briefing", Play.FIRE, () -> Play.state().phase != 17);
        play.until("deliveries", Play.BACK, () -> Play.screen("activeMenu") == 4);
        assertEquals("ten deliveries", 10, Play.screen("rowCount"));
        play.until("one switched off", Play.FIRE, () -> "OFF".equals(((String[]) Play.field(GameApp.game, "cellTexts"))[10]));
        play.until("table closed", Play.BACK, () -> Play.screen("activeMenu") == 0);
        assertEquals("nine left to bowl", 9, Play.state().fielderOrderCount);
    }
}
