/*
 * Starts the game with properties read from a test descriptor file, leaves the splash and answers
 * the sound question. It then expects a confirm dialog mentioning a portal before the main menu
 * opens, and messageShown is the condition polled on the static screen state the running program
 * updates.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.test.Emulator;

import java.io.File;

import org.junit.Test;

/** Mode 3 with a message and no link: after the sound question the message is shown, then the menu. */
public class MoreGamesMessageTest {

    /**
     * False while another container is current; otherwise joins the text of every TextImage line
     * in the dialog, skipping other controls, and matches in upper case so the letter case of the
     * text does not matter.
     */
    static boolean messageShown() {
        if (ScreenStack.currentContainer != ScreenStack.confirmDialog) {
            return false;
        }
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < ScreenStack.confirmDialog.controlList.size(); i++) {
            Object line = ScreenStack.confirmDialog.controlList.elementAt(i);
            if (line instanceof TextImage) {
                text.append(((TextImage) line).text);
            }
        }
        return text.toString().toUpperCase().indexOf("PORTAL") != -1;
    }

    @Test
    public void messageWithoutALinkIsShown() throws Exception {
        String jad = new File(getClass().getResource("/moregames-message.jad").toURI()).getPath();
        // Started directly rather than through Play.toMainMenu, which presses yes until the menu
        // and would answer this message without checking it.
        Emulator emu = Emulator.start(GameApp.class.getName(), 240, 320, "--propertiesjad", jad);
        assertTrue("loaded", emu.waitFor(60000, () -> Application.loaded));
        assertTrue("splash left", Play.until(emu, Play.ANY, () -> GameApp.applicationState != GameApp.eStateSplashScreen));
        Play.yes(emu); // sound on
        assertTrue("the operator message", emu.waitFor(5000, MoreGamesMessageTest::messageShown));
        assertTrue("main menu", Play.until(emu, Play.YES, () -> ScreenStack.currentContainer == FrontEnd.menuMain));
    }
}
