/*
 * Checks the options and help screens in the emulator: sound is switched off and the low volume is
 * set from the options list, then a help page is opened, and sound is still off at the end. It
 * also provides idleOn and touchRightUntil, which MenuJobsTest and QuickMatchTest import to wait
 * for a settled panel and to press the right soft key by touch.
 */
package com.dorbeno.j2me.game;

import static com.dorbeno.j2me.game.MainMenuTest.pressUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.LayoutFonts;
import com.dorbeno.j2me.lib.gui.layout.MenuList;
import com.dorbeno.j2me.lib.gui.layout.TextPage;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

public class OptionsHelpTest {

    /**
     * True only when the given panel is current and transitionState is 1, the settled value every
     * caller waits for, so the tests send input only to a screen that is not mid-transition.
     */
    static boolean idleOn(Object panel) {
        return LayoutFonts.currentPanel == panel && LayoutFonts.transitionState == 1;
    }

    @Test
    public void soundOffAndVolumeInOptionsThenAHelpPage() {
        Emulator emulator = Emulator.start("com.dorbeno.j2me.game.GameApp", 360, 480);
        assertTrue("loaded", emulator.waitFor(30000, () -> Application.running));
        assertTrue("main menu", pressUntil(emulator, -5, () -> idleOn(MainMenuScreen.mainMenu)));
        assertTrue(MainMenuScreen.soundEnabled);
        // options is the second entry of the main menu; its first entry switches the sound
        assertTrue(pressUntil(emulator, -2, () -> MainMenuScreen.mainMenu.selectedIndex == 1));
        assertTrue("options", pressUntil(emulator, -5, () -> LayoutFonts.currentPanel != MainMenuScreen.mainMenu
                && LayoutFonts.transitionState == 1));
        MenuList options = (MenuList) LayoutFonts.currentPanel;
        // The first fire lands on the sound entry, which is already selected when options opens,
        // so no move is needed first.
        assertTrue("sound off", pressUntil(emulator, -5, () -> !MainMenuScreen.soundEnabled));
        assertTrue(idleOn(options));
        // the volume entry below it: right sets the low volume
        assertTrue(pressUntil(emulator, -2, () -> options.selectedIndex == 1));
        assertTrue("volume", pressUntil(emulator, -4, () -> SoundBank.volume_level[0] == 10));
        // back (the right soft key, by touch) returns to the main menu
        assertTrue("back", touchRightUntil(emulator, () -> idleOn(MainMenuScreen.mainMenu)));
        // help, then its first page: a text page
        assertTrue(pressUntil(emulator, -2, () -> MainMenuScreen.mainMenu.selectedIndex == 2));
        assertTrue("help", pressUntil(emulator, -5, () -> LayoutFonts.currentPanel != MainMenuScreen.mainMenu
                && LayoutFonts.transitionState == 1));
        assertTrue("page", pressUntil(emulator, -5, () -> LayoutFonts.currentPanel instanceof TextPage));
        assertFalse(MainMenuScreen.soundEnabled);
    }

    static boolean touchRightUntil(Emulator emulator, java.util.function.BooleanSupplier condition) {
        // Each of up to ten rounds waits first, so no tap is sent once the condition already
        // holds. The touch at (340, 470) hits the bottom-right corner of the 360×480 screen.
        for (int i = 0; i < 10; i++) {
            if (emulator.waitFor(300, condition)) {
                return true;
            }
            emulator.touch(340, 470, 200);
        }
        // One last check lets the tenth touch count before the helper gives up.
        return condition.getAsBoolean();
    }
}
