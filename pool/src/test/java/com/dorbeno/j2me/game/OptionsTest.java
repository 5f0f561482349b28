package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.ui.FocusGroup;
import com.dorbeno.j2me.lib.ui.SceneCanvas;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** OPTIONS shows in the main menu only after the cheat keys #*1379*#; its cheats unlock every pro and lock them again. */
public class OptionsTest {
    @Test
    public void cheatsUnlockAllAndReset() {
        Emulator emu = Play.toMainMenu();
        emu.press(Play.DOWN, 200);  // from no focus to START
        emu.press(Play.DOWN, 200);
        assertEquals("OPTIONS hidden: DOWN goes from START to HELP", 2, MainMenuScreen.mainMenu.focusIndex);
        for (int key : new int[] {35, 42, 49, 51, 55, 57, 42, 35}) {
            emu.press(key, 50);
        }
        Play.pick(emu, 2);          // HELP, and BACK: the main menu is shown again
        emu.waitFor(3000, () -> SceneCanvas.state == 1);
        emu.press(-7, 100);
        assertTrue("main menu", emu.waitFor(3000, () -> SceneCanvas.currentScreen == MainMenuScreen.mainMenu && SceneCanvas.state == 1));
        Play.pick(emu, 1);          // OPTIONS, now shown
        FocusGroup options = (FocusGroup) SceneCanvas.currentScreen;
        Play.pick(emu, 1);          // CHEAT: UNLOCK ALL
        assertEquals(QuickMatchScreen.activePlayerNames.length, MainMenuScreen.unlockProgress[0]);
        assertFalse(MainMenuScreen.levelsLocked);
        emu.waitFor(3000, () -> SceneCanvas.state == 1);
        emu.press(Play.FIRE, 100);  // closes the message
        assertTrue("back in options", emu.waitFor(3000, () -> SceneCanvas.currentScreen == options));
        Play.pick(emu, 2);          // CHEAT: RESET HISCORES
        assertEquals(3, MainMenuScreen.unlockProgress[0]);
        assertTrue(MainMenuScreen.levelsLocked);
    }
}
