package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** A two-player match: both players enter names, then the frame starts. */
public class TwoPlayerTest {

    private static void keys(Emulator emu, int... codes) {
        for (int code : codes) {
            emu.press(code, 700);
        }
    }

    @Test
    public void twoPlayerMatchStartsWithBothNames() {
        Emulator emu = Play.toMainMenu();
        keys(emu, Play.FIRE, Play.DOWN, Play.DOWN, Play.DOWN, Play.FIRE, Play.FIRE, Play.FIRE, Play.FIRE);
        assertTrue("player one's name", ScreenStack.currentContainer == FrontEnd.editProfile);
        keys(emu, Play.FIRE, Play.YES, Play.FIRE, Play.YES);
        assertTrue("frame on", emu.waitFor(5000, () -> ScreenStack.currentContainer == GameApp.gameScreen));
        assertEquals("two players", GameLogic.ePlayerVsPlayer, GameLogic.playerMode);
    }
}
