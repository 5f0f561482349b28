package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.util.MultiLingual;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** Options: the sound switch and the language list (the texts change to the chosen language). */
public class OptionsTest {

    @Test
    public void soundAndLanguageOptions() {
        Emulator emu = Play.toMainMenu();
        emu.press(Play.DOWN, 400);
        emu.press(Play.DOWN, 400);
        emu.press(Play.FIRE, 700);
        assertTrue("options", ScreenStack.currentContainer == FrontEnd.menuOptions);
        assertTrue(FrontEnd.sound);
        emu.press(Play.FIRE, 700);
        assertFalse("sound off", FrontEnd.sound);
        for (int i = 0; i < 3; i++) {
            emu.press(Play.DOWN, 400);
        }
        emu.press(Play.FIRE, 700);
        emu.press(Play.DOWN, 400);
        emu.press(Play.FIRE, 700);
        assertEquals("second language", 1, MultiLingual.lang);
        assertEquals("T0F", MultiLingual.get(0));
    }
}
