package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** The MIDlet starts, passes its splash and sound prompt, and shows the main menu. */
public class MainMenuTest {

    @Test
    public void startsAndReachesTheMainMenu() {
        Emulator emu = Emulator.start(GameApp.class.getName(), 240, 320);
        assertTrue("loaded", emu.waitFor(20000, () -> Application.loaded));
        emu.press(53, 500);                                   // any key leaves the splash
        assertTrue("sound prompt", emu.waitFor(5000, () -> ScreenStack.currentContainer == ScreenStack.confirmDialog));
        emu.press(-6, 800);                                   // left soft key: sound on
        assertTrue("main menu", emu.waitFor(5000, () -> ScreenStack.currentContainer == FrontEnd.menuMain));
        assertTrue("game screen built", GameApp.gameScreen != null && ScreenStack.gameScreen == GameApp.gameScreen);
    }
}
