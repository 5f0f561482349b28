/*
 * Boots the game in a 128 by 128 emulator, waits for the title screen, presses one key and checks
 * that the main menu follows.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.ui.SceneCanvas;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsAndReachesTheMainMenu() {
        Emulator emu = Emulator.start("com.dorbeno.j2me.game.GameApp", 128, 128);
        assertTrue("title screen", emu.waitFor(10000, () -> GameApp.gameScreen != null && GameApp.state == 0));
        emu.press(53, 300);
        // Both the app state and the canvas's current screen must match within ten seconds.
        assertTrue("main menu", emu.waitFor(10000, () -> GameApp.state == 1 && SceneCanvas.currentScreen == MainMenuScreen.mainMenu));
    }
}
