/*
 * Presses the cheat key sequence at the main menu until cheats are enabled, then opens Options and
 * checks that the reset control is visible. It then puts a 5000 score into table 2, triggers the
 * reset and checks that the table is back to its defaults and that one "hiscore" record is stored.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gui.control.GuiControl;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** With the cheat keys on, Options offers the reset: the score tables go back to their defaults and are saved. */
public class ResetTest {

  @Test
  public void resetScoresFromOptions() throws Exception {
    Play.toMainMenu();
    GuiControl reset = OptionsTest.control("resetScoresButton");
    // Types the sequence up to three times and stops as soon as cheatsEnabled is set, with each
    // key held 150 ms.
    for (int i = 0; i < 3 && !BaseScreen.cheatsEnabled; i++) // again if a key was lost
      for (int k : new int[] {'*', '#', '1', '3', '7', '9'})
        Play.emu.press(k, 150);
    assertTrue("cheats on", BaseScreen.cheatsEnabled);
    Play.choose(MainMenu.mainPanel, OptionsTest.control("newGameButton"), () -> ScreenStack.currentContainer == MainMenu.optionsPanel);
    assertFalse("reset offered", reset.hidden);
    // Puts a high score into table 2 so the reset has something to undo.
    GameApp.hiScores.insert(2, 5000, "X");
    Play.choose(MainMenu.optionsPanel, reset, () -> ScreenStack.currentContainer == ScreenStack.confirmDialog);
    assertEquals("crossbow table back to defaults", 1000, GameApp.hiScores.getScore(2, 0));
    assertEquals("AAA", GameApp.hiScores.getName(2, 0));
    assertEquals(1, Emulator.records("hiscore").length);
  }
}
