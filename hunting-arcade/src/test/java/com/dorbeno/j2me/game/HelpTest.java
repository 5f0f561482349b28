/*
 * Walks from the main menu to settings, opens the instructions and backs out with the right soft
 * key, lets the credits roll return by itself, then fires the main menu's last control and expects
 * the quit confirm dialog.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.control.GuiControl;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;

import org.junit.Test;

/** Help pages and the credits roll open from the menus and go back; the last item asks to quit. */
public class HelpTest {

  @Test
  public void helpCreditsAndQuit() throws Exception {
    Play.toMainMenu();
    Play.choose(MainMenu.mainPanel, OptionsTest.control("continueButton"), () -> ScreenStack.currentContainer == MainMenu.settingsPanel);
    Play.choose(MainMenu.settingsPanel, OptionsTest.control("instructionsButton"), () -> ScreenStack.currentContainer != MainMenu.settingsPanel);
    // The instructions screen must finish opening before SOFT_RIGHT is taken.
    Play.waitScreen(ScreenStack.currentContainer);
    Play.pressUntil(Play.SOFT_RIGHT, () -> ScreenStack.currentContainer == MainMenu.settingsPanel);
    Play.choose(MainMenu.settingsPanel, MainMenu.helpLevelsButton, () -> ScreenStack.currentContainer == MainMenu.creditsRoll);
    assertTrue("credits roll back by themselves", Play.emu.waitFor(60000, () -> ScreenStack.currentContainer == MainMenu.settingsPanel));
    Play.pressUntil(Play.SOFT_RIGHT, () -> ScreenStack.currentContainer == MainMenu.mainPanel);
    // lastElement throws on an empty controlList, so the menu must hold items.
    GuiControl last = (GuiControl) MainMenu.mainPanel.controlList.lastElement();
    Play.choose(MainMenu.mainPanel, last, () -> ScreenStack.currentContainer == ScreenStack.confirmDialog);
    // 2 is the event the dialog's yes answer sends.
    assertTrue("quit asks", ScreenStack.confirmYesEvent == 2);
  }
}
