package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Aiming by keys: left and right turn the view, so a fixed point of the field moves across the screen. */
public class AimTest {

  static int screenX(int[] world) {
    int[] p = new int[3];
    GameScreen.projectPoint(p, world);
    return p[0];
  }

  @Test
  public void leftAndRightKeysTurnTheView() {
    PauseTest.toRound();
    int[] world = GameScreen.hunt.animalPos[0].clone();
    int start = screenX(world);
    for (int i = 0; i < 10 && screenX(world) <= start; i++)
      Play.emu.press(Play.LEFT, 100);
    int left = screenX(world);
    assertTrue("the view turns left: the point moves right", left > start);
    for (int i = 0; i < 20 && screenX(world) >= left; i++)
      Play.emu.press(Play.RIGHT, 100);
    assertTrue("the view turns right: the point moves left", screenX(world) < left);
  }
}
