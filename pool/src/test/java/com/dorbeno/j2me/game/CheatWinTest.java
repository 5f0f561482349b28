package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.graphics.GameCanvas;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** The cheat keys #*1379*# add "force win" to the game menu; winning a quick match unlocks the next pro. */
public class CheatWinTest {
    @Test
    public void forcedWinUnlocksTheNextPro() {
        Emulator emu = Play.toMainMenu();
        Play.pick(emu, 0);          // START
        Play.pick(emu, 3);          // QUICK MATCH
        Play.pick(emu, 1);          // EASY
        Play.pick(emu, 4);          // straight pool
        emu.press(Play.FIRE, 500);
        assertTrue("at the table", emu.waitFor(10000, () -> GameApp.state == 2));
        int unlocked = MainMenuScreen.unlockProgress[0];
        for (int key : new int[] {35, 42, 49, 51, 55, 57, 42, 35}) {
            emu.press(key, 50);
        }
        assertTrue("cheat on", GameCanvas.cheatTriggered);
        for (int frame = 1; frame <= 2; frame++) {   // best of three
            Play.fireUntil(emu, 2);
            Play.openGameMenu(emu); // now with CHEAT: FORCE WIN
            assertTrue("force win offered", !PoolGame.resetButton.active);
            for (int i = 0; i < 6 && PoolGame.gameScreen.focusIndex != 4; i++) {
                emu.press(Play.DOWN, 150);
            }
            emu.press(Play.FIRE, 300);
            final int won = frame;
            assertTrue("frame won", emu.waitFor(5000, () -> PoolGame.engine.state == 12 && PoolGame.framesWon[0] == won));
            emu.waitFor(3000, () -> PoolGame.screenState == 0 && PoolGame.engine.stateTime > 65536);
            emu.press(Play.FIRE, 500);  // past the result
        }
        assertTrue("next pro unlocked", emu.waitFor(5000, () -> MainMenuScreen.unlockProgress[0] > unlocked));
    }
}
