/*
 * Walks the main menu through the test driver: it toggles sound in the options, picks the second
 * language and checks both the string lookup and the stored locale record, then backs out and
 * opens help and credits from the extras menu. Each step waits for the expected screen before the
 * next choice, so the order of the calls matters.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.util.MultiLingual;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** Main menu: options (sound, language kept in the "locale" store), help and credits. */
public class MenuTest {
    @Test
    public void optionsLanguageHelpCredits() throws Exception {
        Driver d = new Driver();
        d.choose(Driver.menu("optionsItem"));
        assertTrue(d.showing(MainMenuScreen.settingsMenu, 3000));
        boolean sound = MainMenuScreen.soundsOn;
        d.choose(MainMenuScreen.soundToggleItem);
        assertEquals(!sound, MainMenuScreen.soundsOn);
        d.choose(Driver.menu("levelTitleItem"));
        assertTrue(d.showing(Driver.menu("levelMenu"), 3000));
        d.choose(((Object[]) Driver.menu("levelItems"))[1]);
        // Choosing item 1 of the language list must set the language index to 1, and the assertion
        // expects string 204 to read "DE 204" in it.
        assertEquals(1, MultiLingual.lang);
        assertEquals("DE 204", MultiLingual.get(204));
        // The first record of the locale store must hold exactly the two bytes 0 and 1.
        assertArrayEquals(new byte[] { 0, 1 }, Emulator.records("locale")[0]);
        // Two backs: one leaves the language menu, the other leaves the options, back to the main
        // menu.
        d.back();
        d.back();
        assertTrue(d.showing(MainMenuScreen.mainMenu, 3000));
        d.choose(Driver.menu("extrasItem"));
        d.choose(Driver.menu("helpItem"));
        assertTrue(d.showing(Driver.menu("helpScreen"), 3000));
        d.back();
        d.choose(Driver.menu("creditsItem"));
        assertTrue(d.showing(MainMenuScreen.creditsScreen, 3000));
    }
}
