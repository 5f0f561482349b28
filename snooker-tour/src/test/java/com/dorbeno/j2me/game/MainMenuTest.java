package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** The MIDlet starts, shows its title and, past the sound question, its main menu. */
public class MainMenuTest {

    @Test
    public void aKeyOnTheTitleOpensTheMainMenu() {
        Emulator emu = Emulator.start(GameApp.class.getName(), 240, 320);
        assertTrue("loaded", emu.waitFor(10000, () -> Application.loaded && GameApp.state == 0));
        emu.press(-5, 500);
        assertTrue("sound question", emu.waitFor(3000, () -> ScreenStack.currentContainer == ScreenStack.confirmDialog));
        emu.press(-5, 500);
        assertTrue("main menu", emu.waitFor(3000,
                () -> GameApp.state == 1 && ScreenStack.currentContainer == MainMenuScreen.mainMenu));
    }
}
