package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** In a round the right soft key opens the pause menu, which holds the clock; Resume plays on. */
public class PauseTest {

  static void toRound() {
    Play.toMainMenu();
    Play.startArcade();
    assertTrue("weapon choice", Play.emu.waitFor(5000, () -> GameScreen.hunt.state == 1 && GameApp.inLevelSelect && HuntState.inputLock == 0));
    Play.pressUntil(Play.FIRE, () -> !GameApp.inLevelSelect);
    Play.pressUntil(Play.FIRE, () -> GameScreen.hunt.state == 2 && HuntState.inputLock == 0);
  }

  @Test
  public void pauseHoldsTheClockAndResumes() {
    toRound();
    Play.pressUntil(Play.SOFT_RIGHT, () -> GameScreen.panelState == 1);
    assertSame(GameScreen.pausePanel, GameScreen.currentPanel);
    int t = GameScreen.timeLeft;
    Play.emu.waitFor(1000, () -> false);
    assertEquals("clock held", t, GameScreen.timeLeft);
    Play.pressUntil(Play.FIRE, () -> GameScreen.panelState == 0);
    assertTrue("clock runs again", Play.emu.waitFor(3000, () -> GameScreen.timeLeft < t - 500));
  }
}
