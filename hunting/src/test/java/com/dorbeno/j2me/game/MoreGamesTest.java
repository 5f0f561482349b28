/*
 * Starts the game with the test resource moregames.jad passed through the emulator's
 * --propertiesjad option and goes to the main menu. The moreGamesItem field must be in that menu
 * with the caption MORE GAMES. Firing it must open the confirm dialog, whose first line is VISIT.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.control.GuiControl;
import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.test.Emulator;

import java.io.File;

import org.junit.Test;

/** The "more games" item comes from the JAD's operator properties and asks before it opens the link. */
public class MoreGamesTest {

    @Test
    public void operatorLinkFromTheJad() throws Exception {
        // The emulator takes a file path, so the classpath resource is turned into a File through
        // its URI.
        String jad = new File(getClass().getResource("/moregames.jad").toURI()).getPath();
        Play.emu = Emulator.start("com.dorbeno.j2me.game.GameApp", 240, 320, "--propertiesjad", jad);
        assertTrue("loaded", Play.emu.waitFor(15000, () -> Application.loaded && GameApp.mainScreen != null));
        Play.pressUntil('5', () -> ScreenStack.currentContainer == ScreenStack.confirmDialog);
        Play.pressUntil(Play.SOFT_LEFT, () -> ScreenStack.currentContainer == MainMenuScreen.mainMenu);
        Play.waitScreen(MainMenuScreen.mainMenu);
        GuiControl more = (GuiControl) Play.field(MainMenuScreen.instance, "moreGamesItem");
        assertTrue("on the main menu", MainMenuScreen.mainMenu.controlList.contains(more));
        assertEquals("MORE GAMES", ((TextImage) more.controlImage).text);
        // Steps DOWN until the selection is the item; the loop has no count, so it ends only once
        // the item is reached.
        while (MainMenuScreen.mainMenu.getSelected() != more) {
            Play.keys(Play.DOWN);
        }
        Play.keys(Play.FIRE);
        Play.waitScreen(ScreenStack.confirmDialog);
        assertEquals("VISIT", ((TextImage) ScreenStack.confirmDialog.controlList.elementAt(0)).text.trim());
    }
}
