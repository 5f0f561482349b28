package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** Survival: the stage screen, then a timed stage starts. */
public class SurvivalTest {

    @Test
    public void firstMatchStarts() {
        Emulator emu = Play.toMainMenu();
        for (int code : new int[] {Play.FIRE, Play.DOWN, Play.DOWN, Play.FIRE}) {
            emu.press(code, 700);
        }
        assertTrue("competition screen", ScreenStack.currentContainer == FrontEnd.gameSequence);
        assertEquals(FrontEnd.eSurvival, FrontEnd.gameType);
        for (int i = 0; i < 2; i++) {
            emu.press(Play.FIRE, 700);
        }
        assertTrue("match on", emu.waitFor(5000, () -> ScreenStack.currentContainer == GameApp.gameScreen));
        assertEquals("survival stages are time challenges", GameLogic.eGameTimeChallenge, GameLogic.gameType);
    }
}
