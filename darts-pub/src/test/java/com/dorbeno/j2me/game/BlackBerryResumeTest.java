/*
 * Checks that calling startApp again on the running GameApp, as a resume does, adds no listeners.
 * The UiApplication's listener count is taken at the main menu and compared after the call.
 */
package com.dorbeno.j2me.game;

import static com.dorbeno.j2me.game.MainMenuTest.pressUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.LayoutFonts;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.test.Emulator;

import net.rim.device.api.ui.UiApplication;

import org.junit.Test;

public class BlackBerryResumeTest {

    @Test
    public void aResumeRegistersTheListenersOnce() throws Exception {
        Emulator emulator = Emulator.start("com.dorbeno.j2me.game.GameApp", 360, 480);
        assertTrue("loaded", emulator.waitFor(30000, () -> Application.running));
        assertTrue("main menu", pressUntil(emulator, -5, () -> LayoutFonts.currentPanel == MainMenuScreen.mainMenu
                && LayoutFonts.transitionState == 1));
        // The count is taken only once the main menu is reached, so the first start's listeners
        // are already in the baseline.
        int registered = UiApplication.getUiApplication().listeners.size();
        ((GameApp) Application.instance).startApp(); // the device resumes the program
        // else every BlackBerry key would reach the program twice
        assertEquals(registered, UiApplication.getUiApplication().listeners.size());
    }
}
