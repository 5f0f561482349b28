package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.test.Emulator;

/** Starts the game as a player does and reads its state; shared by the tests of this module. */
final class Play {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  static Emulator emu;

  /** Starts the MIDlet, leaves the title with a key, answers the sound question, waits for the main menu. */
  static Emulator toMainMenu() {
    emu = Emulator.start("com.dorbeno.j2me.game.GameApp", 240, 320);
    assertTrue("loaded", emu.waitFor(20000, () -> Application.loaded && GameApp.game != null));
    pressUntil('5', () -> ScreenStack.currentContainer != null);
    pressUntil(SOFT_LEFT, () -> ScreenStack.currentContainer == MainMenu.mainPanel);
    waitScreen(MainMenu.mainPanel);
    return emu;
  }

  /** Presses the key, again while the game has not taken it, until the condition holds. */
  static void pressUntil(int key, java.util.function.BooleanSupplier condition) {
    for (int i = 0; i < 10 && !emu.waitFor(300, condition); i++)
      emu.press(key, 200);
    assertTrue("key " + key, emu.waitFor(5000, condition));
  }

  /** Waits until the screen is current and its opening transition is over, so it takes keys. */
  static void waitScreen(ScreenLayout screen) {
    assertTrue("screen " + screen, emu.waitFor(10000, () -> ScreenStack.currentContainer == screen
        && ScreenStack.screenState == ScreenStack.eScreenOpen));
  }

  /** Main menu, Play, Play: an arcade round on its weapon choice. */
  static void startArcade() {
    pressUntil(FIRE, () -> ScreenStack.currentContainer == MainMenu.playPanel);
    waitScreen(MainMenu.playPanel);
    pressUntil(FIRE, () -> ScreenStack.currentContainer == GameApp.game);
    waitScreen(GameApp.game);
  }

  /** On the open menu panel, moves down to the control and fires it. */
  static void choose(com.dorbeno.j2me.lib.gui.layout.MenuLayout panel, Object control, java.util.function.BooleanSupplier done) {
    waitScreen(panel);
    for (int i = 0; i < 12 && panel.controlList.elementAt(panel.iSelected) != control; i++)
      emu.press(DOWN, 200);
    assertTrue("item", panel.controlList.elementAt(panel.iSelected) == control);
    emu.press(FIRE, 300);
    assertTrue("chosen", emu.waitFor(5000, done));
  }
}
