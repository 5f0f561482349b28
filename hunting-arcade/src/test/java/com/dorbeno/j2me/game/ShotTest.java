package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A shot at an animal's place on screen hits it and scores; the other animals take flight (move on). */
public class ShotTest {

  @Test
  public void shotAtAnAnimalScores() {
    PauseTest.toRound();
    HuntState h = GameScreen.hunt;
    int[] p = new int[3];
    GameScreen.projectPoint(p, h.animalPos[0]);
    Skeleton t = GameApp.game.targets[0];
    h.shootAt(p[0] + (t.minX + t.maxX) / 2, p[1] + (t.minY + t.maxY) / 2);
    assertTrue("a target was hit", GameScreen.touchHit == 0 && GameScreen.hitTarget >= 0);
    assertTrue("scored", Play.emu.waitFor(3000, () -> GameScreen.score > 0));
    int shot = GameScreen.hitTarget;
    assertTrue("the shot animal plays its fall and is carried off", Play.emu.waitFor(15000, () -> h.clipHeights[shot] > 0));
    long before = ArcadeTest.positions();
    assertTrue("animals move on", Play.emu.waitFor(3000, () -> ArcadeTest.positions() != before));
  }
}
