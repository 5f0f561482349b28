package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A shot at an animal's place on screen hits it and scores; the other animals take flight (move on); a shot on scenery startles the animals near it. */
public class ShotTest {

  @Test
  public void shotAtAnAnimalScores() throws Exception {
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

    // A shot on scenery (a miss) startles an animal of that layer near the scenery, not one far from it.
    int[] solid = new int[4096];
    java.util.Arrays.fill(solid, -1);
    java.lang.reflect.Field mask = GameScreen.class.getDeclaredField("hitMask");
    mask.setAccessible(true);
    mask.set(GameApp.game, new com.dorbeno.j2me.lib.util.BitVector(solid.length << 5, solid)); // the placeholder mask is empty
    int sx = -1, sy = 0;
    for (int y = 0; y < 320 && sx == -1; y += 2) {
      for (int x = 0; x < 240 && sx == -1; x += 2) {
        if (GameApp.game.hitTest(x, y) == 1 && GameApp.game.hitScenery(x, y, GameScreen.touchIndex)
            && Math.abs(GameScreen.slotData[GameScreen.touchIndex][GameScreen.hitTarget][0]) > 5 << 16) {
          sx = x;
          sy = y;
        }
      }
    }
    assertTrue("scenery off the centre", sx != -1);
    int[] at = GameScreen.slotData[GameScreen.touchIndex][GameScreen.hitTarget];
    java.lang.reflect.Field f = HuntState.class.getDeclaredField("animalState");
    f.setAccessible(true);
    int[] state = (int[]) f.get(h);
    int near = -1, far = -1;
    for (int i = 0; i < h.count; i++) {
      int type = h.targetTypes[i];
      if (type != 5 && type != 7 && type != 8 && i != shot) {
        if (near == -1) {
          near = i;
        } else if (far == -1) {
          far = i;
        }
      }
    }
    h.animalPos[near][0] = at[0];
    h.animalPos[near][1] = h.animalPos[far][1] = at[1];
    h.animalPos[far][0] = 0;
    state[near] = state[far] = 2;
    h.shootAt(sx, sy);
    assertEquals("a miss", 1, GameScreen.touchHit);
    assertTrue("the near one is startled", state[near] != 2);
    assertEquals("the far one stays", 2, state[far]);
  }
}
