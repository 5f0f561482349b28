package com.dorbeno.j2me.game;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** Leaving a quick match for the main menu stores it; choosing quick match again offers to continue it. */
public class ContinueTest {

    @Test
    public void suspendedQuickMatchContinues() throws Exception {
        Emulator emu = Play.toMainMenu();
        Play.quickMatch(emu);
        Play.shoot(emu);
        for (int code : new int[] {Play.BACK, Play.DOWN, Play.DOWN, Play.FIRE, Play.YES}) {
            emu.press(code, 700);
        }
        assertTrue("main menu", emu.waitFor(5000, () -> ScreenStack.currentContainer == FrontEnd.menuMain));
        assertNotNull("game stored", Emulator.records("quick"));
        emu.press(Play.FIRE, 700);                            // play
        emu.press(Play.FIRE, 700);                            // quick match
        assertTrue("continue offered", ScreenStack.currentContainer == ScreenStack.confirmDialog);
    }
}
