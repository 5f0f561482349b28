/*
 * Opens the main menu with operator properties from a test descriptor and checks the extra menu
 * item and its label. It then selects the item and answers its confirm prompt with yes, expecting
 * the game to stay on the main menu.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.test.Emulator;

import java.io.File;

import org.junit.Test;

/** The "more games" item comes from the app's operator properties and asks before the link opens. */
public class MoreGamesTest {

    @Test
    public void operatorLinkFromTheAppProperties() throws Exception {
        String jad = new File(getClass().getResource("/moregames.jad").toURI()).getPath();
        Emulator emu = Play.toMainMenu("--propertiesjad", jad);
        assertTrue("on the main menu", FrontEnd.menuMain.controlList.contains(FrontEnd.controlGetMoreGames));
        assertEquals("MORE GAMES", ((TextImage) FrontEnd.controlGetMoreGames.controlImage).text);
        // Down at most ten times until the item is selected; if it never is, the fire below acts
        // on another item and the prompt check fails.
        for (int i = 0; i < 10 && FrontEnd.menuMain.getSelected() != FrontEnd.controlGetMoreGames; i++) {
            emu.press(Play.DOWN, 400);
        }
        assertTrue("asks first", Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == ScreenStack.confirmDialog));
        assertEquals("the prompt", "VISIT", ((TextImage) ScreenStack.confirmDialog.controlList.elementAt(0)).text.trim());
        Play.yes(emu);
        assertTrue("mode 2 stays in the game", emu.waitFor(8000, () -> ScreenStack.currentContainer == FrontEnd.menuMain));
    }
}
