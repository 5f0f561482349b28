/*
 * Drives the game through its main menu in the emulator in one scripted pass: it seeds progress,
 * resets it from the options list, picks a language, opens the about page and quits. Most steps
 * repeat a key or touch through helpers shared with MainMenuTest and OptionsHelpTest until a
 * condition on the static menu state holds. The order of steps matters, because each one starts
 * from the panel the step before it left settled.
 */
package com.dorbeno.j2me.game;

import static com.dorbeno.j2me.game.MainMenuTest.moveUntil;
import static com.dorbeno.j2me.game.MainMenuTest.pressUntil;
import static com.dorbeno.j2me.game.OptionsHelpTest.idleOn;
import static com.dorbeno.j2me.game.OptionsHelpTest.touchRightUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.LayoutFonts;
import com.dorbeno.j2me.lib.gui.layout.MenuList;
import com.dorbeno.j2me.lib.gui.layout.TextPage;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

public class MenuJobsTest {

    @Test
    public void resetProgressLanguageAboutAndQuit() {
        // The 360×480 screen size fixes where the touch helpers' bottom-corner taps land.
        Emulator emulator = Emulator.start("com.dorbeno.j2me.game.GameApp", 360, 480);
        assertTrue("loaded", emulator.waitFor(30000, () -> Application.running));
        assertTrue("main menu", pressUntil(emulator, -5, () -> idleOn(MainMenuScreen.mainMenu)));
        // progress to reset: a trophy and the second venue open
        MainMenuScreen.setTrophy(0);
        MainMenuScreen.unlock(1);
        // options, its last entry (reset progress), the question, yes
        assertTrue(moveUntil(emulator, -2, () -> MainMenuScreen.mainMenu.selectedIndex == 1));
        // Any other panel is taken as the options list once its transition has settled, and the
        // cast on the next line relies on it being a MenuList.
        assertTrue("options", pressUntil(emulator, -5, () -> LayoutFonts.currentPanel != MainMenuScreen.mainMenu
                && LayoutFonts.transitionState == 1));
        MenuList options = (MenuList) LayoutFonts.currentPanel;
        assertTrue(moveUntil(emulator, -2, () -> options.selectedIndex == options.items.size() - 1));
        assertTrue("asked", pressUntil(emulator, -5, () -> idleOn(LayoutFonts.messageBox)));
        // Fire on the question answers yes, and the cleared trophy shows that the reset ran.
        assertTrue("reset", pressUntil(emulator, -5, () -> !MainMenuScreen.hasTrophy(0)));
        // The reset locks the second venue again but leaves the first one open.
        assertFalse(MainMenuScreen.isUnlocked(1));
        assertTrue(MainMenuScreen.isUnlocked(0));
        // language: the list of the languages ml.bin holds (one here); choosing one goes back to options
        assertTrue("options again", pressUntil(emulator, -5, () -> idleOn(options)));
        // The selection is still on the last entry, so moving up until index 2 reaches the
        // language entry.
        assertTrue(moveUntil(emulator, -1, () -> options.selectedIndex == 2));
        assertTrue("languages", pressUntil(emulator, -5, () -> LayoutFonts.currentPanel != options && LayoutFonts.transitionState == 1));
        MenuList languages = (MenuList) LayoutFonts.currentPanel;
        assertTrue(moveUntil(emulator, -2, () -> languages.selectedIndex == 1));
        assertTrue("chosen", pressUntil(emulator, -5, () -> idleOn(options)));
        // back to the main menu; about shows its text page
        assertTrue("back", touchRightUntil(emulator, () -> idleOn(MainMenuScreen.mainMenu)));
        assertTrue(moveUntil(emulator, -2, () -> MainMenuScreen.mainMenu.selectedIndex == 3));
        assertTrue("about", pressUntil(emulator, -5, () -> LayoutFonts.currentPanel instanceof TextPage));
        // quit (the last entry; no more-games entry without the JAD's operator keys) asks, yes ends the MIDlet
        assertTrue("back again", touchRightUntil(emulator, () -> idleOn(MainMenuScreen.mainMenu)));
        // Quit is matched by its position from the end, so the check holds whatever the menu's
        // length.
        assertTrue(moveUntil(emulator, -2, () -> MainMenuScreen.mainMenu.selectedIndex == MainMenuScreen.mainMenu.items.size() - 1));
        assertTrue("quit asked", pressUntil(emulator, -5, () -> idleOn(LayoutFonts.messageBox)));
        // A null current application is taken to mean that the MIDlet has ended.
        assertTrue("quit", pressUntil(emulator, -5, () -> Application.currentApplication == null));
    }
}
