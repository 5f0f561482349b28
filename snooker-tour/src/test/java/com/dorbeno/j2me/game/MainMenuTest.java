/*
 * Opens the main menu with the star key, which adds the cheat menu as the third of six items. It
 * then fires the cheat items in order: sound flips both the menu flag and the sound bank's flag,
 * unlock all raises the opponent count to the whole player list and shows a message, and reset
 * locks it back to three.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.snd.SoundBank;

import org.junit.Test;

/** The main menu and its cheat menu: sound, and (with '*' on the title) unlock all and reset. */
public class MainMenuTest {

    @Test
    public void cheatMenuSwitchesSoundUnlocksAllAndResets() {
        Play.toMainMenu(Play.STAR);
        assertEquals("start, options, cheats, help, about, exit", 6, MainMenuScreen.mainMenu.controlList.size());
        Play.choose(2);
        assertTrue("cheat menu", Play.at(MainMenuScreen.cheatMenu));
        boolean sound = MainMenuScreen.soundOn;
        Play.choose(1);
        assertEquals("sound switched", !sound, MainMenuScreen.soundOn);
        assertEquals(!sound, SoundBank.soundEnbaled);
        Play.choose(2);
        assertEquals("all opponents", PlayerSelect.playerOrder.length, MainMenuScreen.unlockCounts[0]);
        // Unlocking everything also clears the controls-help flag, which reset turns back on.
        assertFalse(MainMenuScreen.showControls);
        assertTrue("message", Play.at(ScreenStack.confirmDialog));
        Play.keys(Play.FIRE);
        assertTrue("message closed", Play.at(MainMenuScreen.cheatMenu));
        Play.choose(3);
        assertEquals("locked again", 3, MainMenuScreen.unlockCounts[0]);
        assertTrue(MainMenuScreen.showControls);
    }
}
