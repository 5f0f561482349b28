/*
 * Goes through the main menu's help entries and then quits, reading what is shown from the
 * layouts' text images. The text helper joins the text of each control in a TextLayout's
 * controlList, casting every one to TextImage, so it fails on any other control type. The test
 * checks the how-to-play text and the credits for set words, and checks that the credits scroll up
 * with no key pressed. Confirming Quit must clear Application.instance and leave a "frontEnd"
 * record.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.gui.layout.TextLayout;
import com.dorbeno.j2me.lib.gui.layout.TextScrollLayout;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** Help pages and the scrolling credits; Quit asks first and saves the settings on the way out. */
public class HelpTest {

    static String text(TextLayout layout) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < layout.controlList.size(); i++) {
            all.append(((TextImage) layout.controlList.elementAt(i)).text);
        }
        return all.toString();
    }

    @Test
    public void helpCreditsAndQuit() throws Exception {
        Play.toMainMenu();
        Play.keys(Play.DOWN, Play.DOWN, Play.DOWN, Play.FIRE);
        assertTrue(Play.emu.waitFor(8000, () -> ScreenStack.currentContainer != MainMenuScreen.mainMenu
                && ScreenStack.screenState == ScreenStack.eScreenOpen));
        Play.keys(Play.DOWN, Play.FIRE);
        TextScrollLayout howToPlay = (TextScrollLayout) Play.field(MainMenuScreen.instance, "instructionsText");
        Play.waitScreen(howToPlay);
        assertTrue(text(howToPlay.textLayout).contains("EN43"));
        Play.back();
        Play.keys(Play.DOWN, Play.DOWN, Play.FIRE);
        Play.waitScreen(MainMenuScreen.creditsText);
        assertTrue(text(MainMenuScreen.creditsText).contains("NORTHFIELD"));
        // iYScroll falls as the credits roll, so a lower value within one second shows the scroll
        // started by itself.
        int top = MainMenuScreen.creditsText.iYScroll;
        assertTrue("credits roll", Play.emu.waitFor(1000, () -> MainMenuScreen.creditsText.iYScroll < top));
        Play.back();
        Play.back();

        Play.keys(Play.UP, Play.FIRE);
        // The dialog is taken before the wait, so the wait checks that this very layout opens.
        ScreenLayout question = ScreenStack.confirmDialog;
        Play.waitScreen(question);
        Play.keys(Play.SOFT_LEFT);
        assertTrue("quit", Play.emu.waitFor(8000, () -> Application.instance == null));
        assertNotNull("settings saved", Emulator.records("frontEnd"));
    }
}
