package com.dorbeno.j2me.game;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** The MIDlet starts, loads, shows its title and, after any key and the sound question, the main menu. */
public class MainMenuTest {

    @Test
    public void startsAndReachesTheMainMenu() {
        Emulator emu = Emulator.start("com.dorbeno.j2me.game.GameApp", 240, 320);
        assertTrue("loaded", emu.waitFor(15000, () -> Application.loaded && GameApp.mainScreen != null));
        Play.emu = emu;
        Play.pressUntil('5', () -> ScreenStack.currentContainer == ScreenStack.confirmDialog);
        Play.pressUntil(-6, () -> ScreenStack.currentContainer == MainMenuScreen.mainMenu);
        assertTrue("sound on", MainMenuScreen.soundOn);
        assertSame(MainMenuScreen.instance, emu.current());
    }
}
