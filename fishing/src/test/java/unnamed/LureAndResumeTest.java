package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.MenuLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/**
 * In a career day: the lure is chosen from the fishing menu, after which the rod swings while
 * left is held; the pause menu quits to the main
 * menu, and a new game then asks before it abandons the career in progress; likewise continue
 * asks before it abandons a quick game in progress.
 */
public class LureAndResumeTest {
    static int mode() {
        return ((Integer) FishingDriver.field(GameLogic.class, "menuMode")).intValue();
    }

    @Test
    public void chooseLureQuitAndConfirmOverwrite() throws Exception {
        FishingDriver d = new FishingDriver();
        d.play("continueItem", GameSettings.instance.courseScreen);
        d.confirmUntil(GameSettings.instance.playScreen);
        d.fishAtSpot(2); // a spot in the first location, the one open in the first competition
        d.keys(FishingDriver.FIRE, FishingDriver.FIRE);
        assertEquals(1, GameLogic.stateMachine.state);

        ShopScreen.bought[3][1] = true; // a second lure, as if bought in the shop (test shortcut)
        d.keys(FishingDriver.SOFT_LEFT);
        assertEquals(2, mode());
        d.emu.waitFor(2000, () -> ((Integer) FishingDriver.field(GameLogic.class, "scrollProgress")).intValue() >= 16384);
        d.keys(FishingDriver.UP, FishingDriver.UP, FishingDriver.UP, FishingDriver.FIRE);
        assertEquals(3, mode());
        d.keys(FishingDriver.UP, FishingDriver.FIRE);
        assertEquals(1, GameLogic.getGear(3));

        while (mode() != 0) {
            d.keys(FishingDriver.SOFT_RIGHT);
        }
        int x = GameLogic.lurePos[0];
        d.emu.display().keyPressed(FishingDriver.LEFT);
        boolean swung = d.emu.waitFor(1500, () -> GameLogic.lurePos[0] != x);
        d.emu.display().keyReleased(FishingDriver.LEFT);
        assertTrue("the rod swings while left is held", swung);
        d.keys(FishingDriver.SOFT_RIGHT); // pause menu
        assertEquals(1, mode());
        MenuLayout pause = GameLogic.activeMenu;
        for (int i = 0; i < 8 && pause.getSelected() != GameLogic.vibrateButton; i++) {
            d.keys(FishingDriver.DOWN);
        }
        d.keys(FishingDriver.FIRE, FishingDriver.SOFT_LEFT); // quit, yes
        assertTrue(d.at(GameSettings.mainMenu));
        d.choose(FishingDriver.menu("optionsItem")); // vibration off, a language: all is saved
        d.choose(GameSettings.vibrateItem);
        d.choose(FishingDriver.menu("languageEntry"));
        d.choose(((Object[]) FishingDriver.menu("languageItems"))[0]);
        assertArrayEquals(new byte[] { 0, 0 }, Emulator.records("frontEnd")[0]);
        d.keys(FishingDriver.SOFT_RIGHT);

        d.choose(FishingDriver.menu("playItem"));
        d.choose(FishingDriver.menu("newGameItem"));
        assertTrue(d.at(ScreenStack.confirmDialog));
        assertEquals(1, GameSettings.gameMode); // nothing abandoned yet

        // Yes: a quick game; quit from it, then continue the career: asked first, likewise.
        d.keys(FishingDriver.SOFT_LEFT);
        assertTrue(d.at(GameSettings.instance.playScreen));
        assertEquals(0, GameSettings.gameMode);
        d.fishAtSpot(0);
        d.emu.waitFor(3000, () -> GameLogic.stateMachine.state == 0);
        d.keys(FishingDriver.FIRE, FishingDriver.FIRE, FishingDriver.SOFT_RIGHT); // aiming, pause menu
        for (int i = 0; i < 8 && GameLogic.activeMenu.getSelected() != GameLogic.vibrateButton; i++) {
            d.keys(FishingDriver.DOWN);
        }
        d.keys(FishingDriver.FIRE, FishingDriver.SOFT_LEFT); // quit, yes
        assertTrue(d.at(GameSettings.mainMenu));
        d.choose(FishingDriver.menu("playItem"));
        d.choose(FishingDriver.menu("continueItem"));
        assertTrue(d.at(ScreenStack.confirmDialog));
        assertEquals("the quick game not abandoned yet", 0, GameSettings.gameMode);
    }
}
