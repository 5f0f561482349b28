package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.util.MultiLingual;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/**
 * The cheat keys (* # 1 3 7 9, typed in the round: a new game clears them) add "force win" to the pause menu; it ends the rifle round with
 * 10000 points, which go to the top of the rifle's table and into the "hiscore" store, and raise the rifle's daily and all-time
 * records (the weapon summary's two lines) while the other weapons keep theirs.
 */
public class HighScoreTest {

  @Test
  public void forcedWinEntersTheRifleTable() throws Exception {
    Play.toMainMenu();
    Play.startArcade();
    assertTrue("weapon choice", Play.emu.waitFor(5000, () -> GameScreen.hunt.state == 1 && GameApp.inLevelSelect && HuntState.inputLock == 0));
    Play.pressUntil(Play.FIRE, () -> !GameApp.inLevelSelect);
    Play.pressUntil(Play.FIRE, () -> GameScreen.hunt.state == 2 && HuntState.inputLock == 0);
    assertEquals("rifle", 0, GameApp.selectedWeapon);
    for (int i = 0; i < 3 && !BaseScreen.cheatsEnabled; i++) // again if a key was lost
      for (int k : new int[] {'*', '#', '1', '3', '7', '9'})
        Play.emu.press(k, 150);
    assertTrue("cheats on", BaseScreen.cheatsEnabled);
    Play.pressUntil(Play.SOFT_RIGHT, () -> GameScreen.panelState == 1);
    PauseTest.select(GameScreen.forceWinButton);
    Play.pressUntil(Play.FIRE, () -> GameScreen.timeLeft == 0);
    assertTrue("round over", Play.emu.waitFor(5000, () -> GameScreen.hunt.state == 3));
    assertTrue("top of the rifle table", Play.emu.waitFor(5000, () -> GameApp.hiScores.getScore(0, 0) == 10000));
    assertEquals(MultiLingual.get(123), GameApp.hiScores.getName(0, 0));
    assertEquals("other tables keep their defaults", 1000, GameApp.hiScores.getScore(1, 0));
    assertTrue("saved", Emulator.records("hiscore").length == 1);
    assertEquals("rifle daily", 10000, GameApp.rifleDailyScore);
    assertEquals("rifle all-time", 10000, GameApp.rifleBestScore);
    assertEquals("shotgun daily", 100, GameApp.shotgunDailyScore);
    assertEquals("shotgun all-time", 1000, GameApp.shotgunBestScore);
  }
}
