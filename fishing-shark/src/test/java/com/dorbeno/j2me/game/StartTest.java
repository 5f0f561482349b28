/*
 * Starts GameApp in the emulator at 240×320 and waits for the game screen and main menu to exist.
 * It then presses key -5 until the main menu is the current container and checks that it holds at
 * least three controls.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** The MIDlet starts, loads, and a key on the title brings up the main menu. */
public class StartTest {
    @Test
    public void startsToMainMenu() throws Exception {
        Emulator e = Emulator.start("com.dorbeno.j2me.game.GameApp", 240, 320);
        assertTrue("loaded", e.waitFor(20000, () -> GameApp.gameScreen != null && MainMenuScreen.instance != null));
        // Sends at most ten presses, each given 500 ms, so a menu that never appears fails the
        // assertion below.
        for (int i = 0; i < 10 && ScreenStack.currentContainer != MainMenuScreen.mainMenu; i++)
            e.press(-5, 500);
        assertTrue("main menu", ScreenStack.currentContainer == MainMenuScreen.mainMenu);
        assertTrue("menu items", MainMenuScreen.mainMenu.controlList.size() >= 3);
    }
}
