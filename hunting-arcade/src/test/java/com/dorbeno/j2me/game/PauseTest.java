package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * In a round the right soft key opens the pause menu, which holds the clock; its options entry opens the options panel, whose
 * entry plays on.
 */
public class PauseTest {

  static void toRound() {
    Play.toMainMenu();
    Play.startArcade();
    assertTrue("weapon choice", Play.emu.waitFor(5000, () -> GameScreen.hunt.state == 1 && GameApp.inLevelSelect && HuntState.inputLock == 0));
    Play.pressUntil(Play.FIRE, () -> !GameApp.inLevelSelect);
    Play.pressUntil(Play.FIRE, () -> GameScreen.hunt.state == 2 && HuntState.inputLock == 0);
  }

  /** Moves down the open in-game panel until the control is selected. */
  static void select(Object control) {
    Play.pressUntil(Play.DOWN, () -> GameScreen.currentPanel.controlList.elementAt(GameScreen.currentPanel.iSelected) == control);
  }

  @Test
  public void pauseHoldsTheClockAndResumes() {
    toRound();
    Play.pressUntil(Play.SOFT_RIGHT, () -> GameScreen.panelState == 1);
    assertSame(GameScreen.pausePanel, GameScreen.currentPanel);
    int t = GameScreen.timeLeft;
    Play.emu.waitFor(1000, () -> false);
    assertEquals("clock held", t, GameScreen.timeLeft);
    select(GameScreen.subMenuButton);
    Play.pressUntil(Play.FIRE, () -> GameScreen.currentPanel == GameScreen.subPanel);
    select(GameScreen.confirmButton);
    Play.pressUntil(Play.FIRE, () -> GameScreen.panelState == 0);
    assertTrue("clock runs again", Play.emu.waitFor(3000, () -> GameScreen.timeLeft < t - 500));
  }
}
