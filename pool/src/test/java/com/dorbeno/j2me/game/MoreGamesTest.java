/*
 * Starts the emulator with a JAD from the test resources instead of Play.toMainMenu, then passes
 * the title the same way. The main menu must grow to five items with a sticky, inactive fourth
 * item, and picking that item must leave the app on the main menu.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.text.item.Item;
import com.dorbeno.j2me.lib.ui.SceneCanvas;
import com.dorbeno.j2me.test.Emulator;

import java.io.File;

import org.junit.Test;

/** With the operator's link in the JAD, the main menu gets a "more games" entry that opens it. */
public class MoreGamesTest {
    @Test
    public void operatorLinkIsOffered() throws Exception {
        // The resource is turned into a file path because the emulator takes it as a command-line
        // argument.
        String jad = new File(getClass().getResource("/more-games.jad").toURI()).getPath();
        Emulator emu = Emulator.start("com.dorbeno.j2me.game.GameApp", 128, 128, "--propertiesjad", jad);
        assertTrue("title", emu.waitFor(10000, () -> GameApp.gameScreen != null && GameApp.state == 0));
        emu.press(53, 300);
        assertTrue("main menu", emu.waitFor(10000, () -> SceneCanvas.currentScreen == MainMenuScreen.mainMenu && SceneCanvas.state == 1));
        // The hidden OPTIONS still counts as an item.
        assertEquals("START, OPTIONS (hidden), HELP, MORE GAMES, QUIT", 5, MainMenuScreen.mainMenu.items.size());
        Item link = (Item) MainMenuScreen.mainMenu.items.elementAt(3);
        assertTrue(link.sticky && !link.active);
        Play.pick(emu, 3);          // opens http://games.example/pool through platformRequest
        // Checked as soon as pick returns, without waiting.
        assertTrue("mode 2 stays open after the link", GameApp.state == 1 && SceneCanvas.currentScreen == MainMenuScreen.mainMenu);
    }
}
