/*
 * Starts the emulator itself with a test JAD passed by --propertiesjad, then checks the main menu
 * shows moreGamesButton as "MORE GAMES" and that choosing it opens the confirm dialog with yes
 * event 25.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
    // toURI turns URL escapes such as %20 into a plain file path; a missing resource fails with a
    // NullPointerException.
    String jad = new File(getClass().getResource("/moregames.jad").toURI()).getPath();
    Play.emu = Emulator.start("com.dorbeno.j2me.game.GameApp", 240, 320, "--propertiesjad", jad);
    assertTrue("loaded", Play.emu.waitFor(15000, () -> Application.loaded && GameApp.game != null));
    Play.pressUntil('5', () -> ScreenStack.currentContainer != null);
    // SOFT_LEFT is key -6, as MainMenuTest presses to answer the sound question.
    Play.pressUntil(Play.SOFT_LEFT, () -> ScreenStack.currentContainer == MainMenu.mainPanel);
    assertTrue("on the main menu", MainMenu.mainPanel.controlList.contains(MainMenu.moreGamesButton));
    assertEquals("MORE GAMES", ((TextImage) MainMenu.moreGamesButton.controlImage).text);
    Play.choose(MainMenu.mainPanel, MainMenu.moreGamesButton, () -> ScreenStack.currentContainer == ScreenStack.confirmDialog);
    assertEquals(25, ScreenStack.confirmYesEvent);
  }
}
