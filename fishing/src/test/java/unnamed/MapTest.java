/*
 * Opens a quick game on the lake map and reads the map screen's private fields by reflection to
 * see the boat drive, the boat turn and the sonar ring change. Keys are held through the display,
 * so the effect lasts until release while waitFor polls for the change. The test ends by putting
 * the boat on a spot and starting fishing there.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Lake map: the boat drives and turns, the sonar pulses, and a spot starts fishing. */
public class MapTest {
    /**
     * The named field is read by reflection and unboxed as an int.
     */
    static int get(Object map, String name) {
        return ((Integer) FishingDriver.field(map, name)).intValue();
    }

    @Test
    public void driveTurnSonarAndChooseASpot() {
        FishingDriver d = new FishingDriver();
        PlayScreen map = GameSettings.instance.playScreen;
        d.play("newGameItem", map);
        boolean[] locked = (boolean[]) FishingDriver.field(PlayScreen.class, "zoneActive");
        for (int z = 0; z < 5; z++) {
            // Each of the five zoneActive entries must be false in a quick game.
            assertFalse("quick game: every location open", locked[z]);
        }

        int x = get(map, "boatX"), y = get(map, "boatY"), heading = get(map, "heading");
        d.emu.display().keyPressed(FishingDriver.UP);
        assertTrue("the boat moved", d.emu.waitFor(800, () -> get(map, "boatX") != x || get(map, "boatY") != y));
        d.emu.display().keyReleased(FishingDriver.UP);
        d.emu.display().keyPressed(FishingDriver.LEFT);
        assertTrue("it turned", d.emu.waitFor(500, () -> heading != get(map, "heading")));
        d.emu.display().keyReleased(FishingDriver.LEFT);

        // The radius is read, two screens are taken from the emulator, and the value must have
        // changed by then.
        int radius = get(map, "sonarRadius");
        d.emu.screen();
        d.emu.screen();
        assertNotEquals("the sonar ring grows", radius, get(map, "sonarRadius"));

        d.fishAtSpot(3);
        // State 0 is the first state of the fishing day begun at that spot.
        assertEquals(0, GameLogic.stateMachine.state); // the fishing day starts at that spot
    }
}
