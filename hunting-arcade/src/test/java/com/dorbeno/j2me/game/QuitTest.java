package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;

import org.junit.Test;

/** Pause > QUIT shows the quit message: NO (right soft key) plays on, YES (left soft key) leaves the round for the main menu. */
public class QuitTest {

  static void quit() {
    Play.pressUntil(Play.SOFT_RIGHT, () -> GameScreen.panelState == 1);
    PauseTest.select(GameScreen.abortButton);
    Play.pressUntil(Play.FIRE, () -> GameScreen.panelState == 3);
  }

  @Test
  public void quitMessageAnswersNoAndYes() {
    PauseTest.toRound();
    quit();
    Play.pressUntil(Play.SOFT_RIGHT, () -> GameScreen.panelState == 0 && GameScreen.hunt.state == 2);
    int t = GameScreen.timeLeft;
    assertTrue("back in the round, clock runs", Play.emu.waitFor(3000, () -> GameScreen.timeLeft < t - 500));
    quit();
    Play.pressUntil(Play.SOFT_LEFT, () -> ScreenStack.currentContainer == MainMenu.mainPanel);
  }
}
