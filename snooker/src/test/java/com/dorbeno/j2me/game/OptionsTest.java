/*
 * Walks the options menu as a player does: it lowers the volume, turns sound off and picks another
 * language, polling the static game state after each key.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.MenuLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.util.MultiLingual;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** Options: the volume (left lowers it), the sound switch and the language list (the texts change to the chosen language). */
public class OptionsTest {

    private static final int LEFT = -3;

    @Test
    public void volumeSoundAndLanguageOptions() {
        Emulator emu = Play.toMainMenu();
        MenuLayout main = FrontEnd.menuMain, options = FrontEnd.menuOptions;
        // The options entry is found by its position, the third item of the main menu.
        assertTrue(Play.until(emu, Play.DOWN, () -> main.getSelected() == main.controlList.elementAt(2)));
        assertTrue("options", Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == options));
        assertTrue(Play.until(emu, Play.DOWN, () -> options.getSelected() == FrontEnd.controlOptionsVolume));
        // Read before any key is pressed, so the check below compares against the starting value
        // of element 0.
        int volume = SoundBank.volume_level[0];
        assertTrue("volume down", Play.until(emu, LEFT, () -> SoundBank.volume_level[0] < volume));
        // Sound starts on because Play.toMainMenu answered the sound question with yes.
        assertTrue(FrontEnd.sound);
        assertTrue(Play.until(emu, Play.DOWN, () -> options.getSelected() == FrontEnd.controlOptionsSound));
        assertTrue("sound off", Play.until(emu, Play.FIRE, () -> !FrontEnd.sound));
        assertTrue(Play.until(emu, Play.DOWN, () -> options.getSelected() == options.controlList.lastElement()));
        // Any container other than the options menu counts as the language list, which the next
        // line casts to MenuLayout.
        assertTrue("languages", Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer != options));
        MenuLayout languages = (MenuLayout) ScreenStack.currentContainer;
        assertTrue(Play.until(emu, Play.DOWN, () -> languages.getSelected() == languages.controlList.elementAt(2)));
        // Selecting the third entry of that list is expected to set language index 1.
        assertTrue("second language", Play.until(emu, Play.FIRE, () -> MultiLingual.lang == 1));
        assertEquals("T0F", MultiLingual.get(0));
    }
}
