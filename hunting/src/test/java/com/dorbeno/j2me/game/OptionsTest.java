/*
 * Walks the settings menu from the main menu: it toggles sound, picks the second language and
 * checks the "locale" record. It then sets career progress, saves it and confirms the reset.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.util.MultiLingual;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** Options: sound, language (kept in the "locale" store) and reset progress after a confirm. */
public class OptionsTest {

    @Test
    public void soundLanguageAndResetProgress() throws Exception {
        Play.toMainMenu();
        Play.keys(Play.DOWN, Play.DOWN, Play.FIRE);
        Play.waitScreen(MainMenuScreen.settingsMenu);
        assertTrue(MainMenuScreen.soundOn);
        // The first settings item toggles sound, here from on to off.
        Play.keys(Play.FIRE);
        assertFalse("sound off", MainMenuScreen.soundOn);

        Play.keys(Play.DOWN, Play.DOWN, Play.FIRE);
        assertTrue(Play.emu.waitFor(8000, () -> ScreenStack.currentContainer != MainMenuScreen.settingsMenu
                && ScreenStack.screenState == ScreenStack.eScreenOpen));
        // The second language entry is lang 1, whose string 0 reads FR0.
        Play.keys(Play.DOWN, Play.FIRE);
        Play.waitScreen(MainMenuScreen.settingsMenu);
        assertEquals("French", 1, MultiLingual.lang);
        assertEquals("FR0", MultiLingual.get(0));
        byte[][] locale = Emulator.records("locale");
        // The first two bytes of the first record form a big-endian value; bytes 0 and 1 give 1.
        assertEquals("saved language", 1, (locale[0][0] << 8) | locale[0][1]);

        // Progress is set and saved first so the reset has something to clear. Only after
        // SOFT_LEFT accepts the confirm dialog must weapon state and stage drop to 0, the career
        // record be gone and the hiscore record stay.
        GameApp.stage = 9;
        GameApp.weaponStates[0][0] = 3;
        GameApp.autoSave();
        Play.keys(Play.DOWN, Play.FIRE);
        Play.waitScreen(ScreenStack.confirmDialog);
        assertEquals("not yet", 3, GameApp.weaponStates[0][0]);
        Play.keys(Play.SOFT_LEFT);
        assertTrue("reset", Play.emu.waitFor(8000, () -> GameApp.weaponStates[0][0] == 0 && GameApp.stage == 0));
        assertNotNull(Emulator.records("hiscore"));
        assertNull("no career kept", Emulator.records("career"));
    }
}
