/*
 * Opens OPTIONS from the main menu and chooses LANGUAGE. It checks that MultiLingual moved to
 * language 1 and that the main menu, the options panel and the hunt's pause menu now show the new
 * strings. It then goes up three lines to MUSIC and checks that channel 0 is switched off.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.util.MultiLingual;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

import unnamed.Button;
import unnamed.ButtonPanel;
import unnamed.FrontEnd;
import unnamed.GameEngine;

/** Main menu options: language (the text of /ml.bin changes, the menus are relabelled), music off. */
public class OptionsTest {

    /**
     * Reads the label text of the button at the given index.
     */
    static String label(ButtonPanel panel, int line) {
        return ((Button) panel.buttons.elementAt(line)).label.text;
    }

    @Test
    public void languageAndMusic() {
        Emulator e = Play.toMenu();
        Play.choose(e, 3);                       // OPTIONS
        assertSame(FrontEnd.optionsPanel, FrontEnd.instance.menuItems);
        // The first string is kept so the switch can be seen as a change in text.
        String before = MultiLingual.get(0);
        Play.choose(e, 3);                       // LANGUAGE
        assertEquals(1, MultiLingual.lang);
        assertTrue("another language's text", !before.equals(MultiLingual.get(0)));
        assertEquals("the menus relabelled", MultiLingual.get(0), label(FrontEnd.mainMenu, 0));
        // The options panel is checked at its first and its last button.
        assertEquals(MultiLingual.get(29), label(FrontEnd.instance.menuItems, 0));
        assertEquals(MultiLingual.get(105), label(FrontEnd.instance.menuItems, FrontEnd.instance.menuItems.buttons.size() - 1));
        assertEquals("the hunt's pause menu too", MultiLingual.get(102), label(GameEngine.pauseScreen, 0));
        assertTrue(SoundBank.channelEnabled[0]);
        // Three lines up from LANGUAGE is MUSIC. choose with no downs then picks the line that is
        // already selected.
        for (int i = 0; i < 3; i++) e.press(Play.UP, 150);
        Play.choose(e, 0);                       // MUSIC
        assertFalse("music off", SoundBank.channelEnabled[0]);
    }
}
