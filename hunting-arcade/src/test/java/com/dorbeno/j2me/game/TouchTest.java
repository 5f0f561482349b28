/*
 * Plays the weapon choice and the first shot using touch alone. It taps the middle of
 * levelRects[2] to pick the crossbow and taps it again to take it, then taps the screen until the
 * hunt state is 2 and input is unlocked. After the weapon loads, it taps touchRects[4] until the
 * weapon recoils.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gfx.ClipRect;

import org.junit.Test;

/** Touch: taps pick and take the crossbow, a tap starts the hunt and the fire pad shoots. */
public class TouchTest {

  /**
   * Touches the centre of the rect for 400 ms; for example x0=20 and w=60 give x=50.
   */
  static void tap(ClipRect r) {
    Play.emu.touch(r.x0 + r.w / 2, r.y0 + r.h / 2, 400);
  }

  @Test
  public void weaponChoiceAndShotByTouch() {
    Play.toMainMenu();
    Play.startArcade();
    assertTrue("weapon choice", Play.emu.waitFor(5000, () -> GameScreen.hunt.state == 1 && GameApp.inLevelSelect
        && HuntState.inputLock == 0 && GameScreen.levelRects[2] != null));
    tap(GameScreen.levelRects[2]);
    assertEquals("crossbow", 2, GameApp.selectedWeapon);
    // The second tap is needed only while the choice screen is still showing.
    if (GameApp.inLevelSelect)
      tap(GameScreen.levelRects[2]);
    assertTrue("taken", Play.emu.waitFor(3000, () -> !GameApp.inLevelSelect));
    assertEquals("crossbow", 2, GameApp.selectedWeapon);
    // Makes up to ten taps at (120, 100), checking the hunt state for 300 ms before each tap.
    for (int i = 0; i < 10 && !Play.emu.waitFor(300, () -> GameScreen.hunt.state == 2 && HuntState.inputLock == 0); i++)
      Play.emu.touch(120, 100, 200);
    assertTrue("hunting", Play.emu.waitFor(3000, () -> GameScreen.hunt.state == 2 && HuntState.inputLock == 0));
    assertTrue("loaded", Play.emu.waitFor(15000, () -> GameScreen.hunt.isReady()));
    for (int i = 0; i < 5 && !GameScreen.hunt.isRecoiling(); i++)
      tap(GameScreen.touchRects[4]);
    assertTrue("shot: the crossbow reloads", Play.emu.waitFor(3000, () -> GameScreen.hunt.isRecoiling()));
    assertFalse(GameScreen.hunt.isReady());
  }
}
