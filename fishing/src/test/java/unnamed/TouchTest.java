package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;

import org.junit.Test;

/** Touch: a tap on a menu item chooses it; a finger held on the lake map drives the boat there. */
public class TouchTest {
    @Test
    public void tapAMenuItemThenHoldTheMap() {
        FishingDriver d = new FishingDriver();
        PlayScreen map = GameSettings.instance.playScreen;
        com.dorbeno.j2me.lib.gui.control.GuiControl play = (com.dorbeno.j2me.lib.gui.control.GuiControl) FishingDriver.menu("playItem");
        for (int i = 0; i < 5 && GameSettings.mainMenu.getSelected() == play; i++) {
            d.keys(FishingDriver.DOWN); // another item is selected: the tap must choose play itself
        }
        for (int i = 0; i < 5 && ScreenStack.currentContainer == GameSettings.mainMenu; i++) {
            d.emu.touch(180, play.clipRect.y0 + play.clipRect.h / 2, 900); // a tap on it opens its menu
        }
        assertTrue("play menu", d.at(GameSettings.playMenu));
        d.keys(FishingDriver.SOFT_RIGHT); // back: a quick tap (no frame between press and release) chooses play too, and leaves no key held
        assertTrue(d.at(GameSettings.mainMenu));
        int py = play.clipRect.y0 + play.clipRect.h / 2;
        d.emu.display().pointerPressed(180, py);
        d.emu.display().pointerReleased(180, py);
        d.emu.waitFor(2000, () -> BaseScreen.numberKey == 5); // the tap came in as key 5
        assertEquals("fire not held after the tap", 0, BaseScreen.liveInputState & 0x10);
        assertTrue("quick tap on play", d.at(GameSettings.playMenu));
        d.choose(FishingDriver.menu("newGameItem"));
        assertTrue(d.at(map));
        int x = MapTest.get(map, "boatX"), y = MapTest.get(map, "boatY");
        d.emu.display().pointerPressed(40, 120);
        boolean moved = d.emu.waitFor(5000, () -> MapTest.get(map, "boatX") != x || MapTest.get(map, "boatY") != y);
        d.emu.display().pointerReleased(40, 120);
        assertTrue("the boat drives toward the finger", moved);
    }
}
