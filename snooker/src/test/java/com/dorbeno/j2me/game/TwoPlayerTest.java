package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/**
 * A two-player match: both players enter names, then the frame starts; the first turn's call (ball
 * in hand) is put on a line on the screen, two message lines above the play screen's message line.
 */
public class TwoPlayerTest {

    @Test
    public void twoPlayerMatchStartsWithBothNames() throws Exception {
        Emulator emu = Play.toMainMenu();
        assertTrue(Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == FrontEnd.menuGameMode));
        assertTrue(Play.until(emu, Play.DOWN, () -> FrontEnd.menuGameMode.getSelected() == FrontEnd.controlGameMultiPlayer));
        assertTrue("player one's name", Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == FrontEnd.editProfile));
        assertTrue("player two's name", Play.until(emu, Play.YES, () -> EditProfile.playerEditing == 1));
        assertTrue("frame on", Play.until(emu, Play.YES, () -> ScreenStack.currentContainer == GameApp.gameScreen));
        assertEquals("two players", GameLogic.ePlayerVsPlayer, GameLogic.playerMode);
        assertTrue("the turn starts", Play.until(emu, Play.FIRE, () -> GameScreen.game.currentState == GameLogic.stateStartShot));
        assertTrue("ball in hand", GameLogic.moveCueBall);
        java.lang.reflect.Field line = GameScreen.class.getDeclaredField("messageLine");
        line.setAccessible(true);
        int callY = line.getInt(null) - (ScreenStack.fontSmall.getFontHeight() << 1);
        assertTrue("the call line is on the screen: y " + callY, callY >= 0 && callY < emu.height);
    }
}
