/*
 * Turns sound off on the options panel, then fires cheatButton and picks the second of
 * levelButtons on the panel it opens, expecting language 1 and one "locale" record; private
 * MainMenu controls are read by reflection.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.control.GuiControl;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.util.MultiLingual;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** Options: sound off, then another language, which is saved in the "locale" store. */
public class OptionsTest {

  /**
   * get(null) reads a static field; a value that is not a GuiControl throws ClassCastException.
   */
  static GuiControl control(String name) throws Exception {
    java.lang.reflect.Field f = MainMenu.class.getDeclaredField(name);
    f.setAccessible(true);
    return (GuiControl) f.get(null);
  }

  @Test
  public void soundAndLanguage() throws Exception {
    Play.toMainMenu();
    assertTrue(MainMenu.soundOn);
    Play.choose(MainMenu.mainPanel, control("newGameButton"), () -> ScreenStack.currentContainer == MainMenu.optionsPanel);
    Play.choose(MainMenu.optionsPanel, MainMenu.soundToggle, () -> !MainMenu.soundOn);
    Play.choose(MainMenu.optionsPanel, control("cheatButton"), () -> ScreenStack.currentContainer != MainMenu.optionsPanel);
    // At least two languages are needed for index 1 to exist.
    assertTrue("languages", MultiLingual.languages > 1);
    java.lang.reflect.Field f = MainMenu.class.getDeclaredField("levelButtons");
    f.setAccessible(true);
    GuiControl second = ((GuiControl[]) f.get(null))[1];
    Play.choose((com.dorbeno.j2me.lib.gui.layout.MenuLayout) ScreenStack.currentContainer, second, () -> MultiLingual.lang == 1);
    assertTrue("saved", Play.emu.waitFor(3000, () -> {
      // waitFor takes a BooleanSupplier, which cannot throw checked exceptions, so a failed read
      // counts as not yet saved and is polled again.
      try { return Emulator.records("locale").length == 1; } catch (Exception e) { return false; }
    }));
    assertFalse(MainMenu.soundOn);
    assertEquals(1, MultiLingual.lang);
  }
}
