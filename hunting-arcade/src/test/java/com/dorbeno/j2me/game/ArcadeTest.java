/*
 * Drives an arcade start through the Play helpers, picks the second weapon and fires into a
 * running round, then checks its clock and that animals move. It then rewrites animal 0's private
 * state by reflection and expects x to grow.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play: the weapon choice, then a timed round on the plains with animals that move. */
public class ArcadeTest {

  @Test
  public void chooseShotgunAndHuntATimedRound() throws Exception {
    Play.toMainMenu();
    Play.startArcade();
    assertTrue("weapon choice", Play.emu.waitFor(5000, () -> GameScreen.hunt.state == 1 && GameApp.inLevelSelect && HuntState.inputLock == 0));
    Play.pressUntil(Play.DOWN, () -> GameApp.selectedWeapon == 1); // the shotgun
    Play.pressUntil(Play.FIRE, () -> !GameApp.inLevelSelect);
    Play.pressUntil(Play.FIRE, () -> GameScreen.hunt.state == 2);
    // timeLeft counts milliseconds here: 170000 to 180000 allows up to ten seconds gone.
    assertTrue("three minutes", GameScreen.timeLeft > 170000 && GameScreen.timeLeft <= 180000);
    assertTrue("animals", GameScreen.hunt.count > 0);
    long x = positions();
    int t = GameScreen.timeLeft;
    // t is copied so the lambda can use it; more than one second must pass.
    assertTrue("clock runs", Play.emu.waitFor(5000, () -> GameScreen.timeLeft < t - 1000));
    assertTrue("animals move", Play.emu.waitFor(5000, () -> positions() != x));

    // An animal back from the edge (state 4, set: test shortcut) walks while within the edges.
    HuntState hunt = GameScreen.hunt;
    int[] states = (int[]) field(hunt, "animalState");
    int[][] vel = (int[][]) field(hunt, "animalVel");
    hunt.animalPos[0][0] = 0;
    // 2 << 16 is 131072, a positive x velocity starting from x 0.
    vel[0][0] = 2 << 16;
    vel[0][1] = 0;
    states[0] = 4;
    assertTrue("walks back in", Play.emu.waitFor(1500, () -> states[0] == 4 && hunt.animalPos[0][0] > 0));
  }

  static Object field(Object owner, String name) throws Exception {
    java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(owner);
  }

  /**
   * Folds x + y of each animal with factor 31; used only to notice any change.
   */
  static long positions() {
    long sum = 0;
    for (int i = 0; i < GameScreen.hunt.count; i++)
      sum = sum * 31 + GameScreen.hunt.animalPos[i][0] + GameScreen.hunt.animalPos[i][1];
    return sum;
  }
}
