package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Touch: a finger held on the lake map drives the boat there (the map's own touch handler). */
public class TouchTest {
    @Test
    public void holdingTheMapDrivesTheBoat() {
        FishingDriver d = new FishingDriver();
        PlayScreen map = GameSettings.instance.playScreen;
        d.play("newGameItem", map);
        int x = MapTest.get(map, "boatX"), y = MapTest.get(map, "boatY");
        d.emu.display().pointerPressed(40, 120);
        boolean moved = d.emu.waitFor(5000, () -> MapTest.get(map, "boatX") != x || MapTest.get(map, "boatY") != y);
        d.emu.display().pointerReleased(40, 120);
        assertTrue("the boat drives toward the finger", moved);
    }
}
