package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** A two-player match: both players enter names, then the frame starts. */
public class TwoPlayerTest {

    @Test
    public void twoPlayerMatchStartsWithBothNames() {
        Emulator emu = Play.toMainMenu();
        assertTrue(Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == FrontEnd.menuGameMode));
        assertTrue(Play.until(emu, Play.DOWN, () -> FrontEnd.menuGameMode.getSelected() == FrontEnd.controlGameMultiPlayer));
        assertTrue("player one's name", Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == FrontEnd.editProfile));
        assertTrue("player two's name", Play.until(emu, Play.YES, () -> EditProfile.playerEditing == 1));
        assertTrue("frame on", Play.until(emu, Play.YES, () -> ScreenStack.currentContainer == GameApp.gameScreen));
        assertEquals("two players", GameLogic.ePlayerVsPlayer, GameLogic.playerMode);
    }
}
