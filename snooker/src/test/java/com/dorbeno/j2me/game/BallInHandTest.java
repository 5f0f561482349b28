package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** The cue ball in hand (two players, the break) moves in the D while up or down is held. */
public class BallInHandTest {
    /** Holds the key until the cue ball has left the place it had (at most 10 s). */
    static boolean moves(Emulator emu, int key) {
        int x = GameLogic.ballPos[0][0], y = GameLogic.ballPos[0][1];
        emu.display().keyPressed(key);
        boolean moved = emu.waitFor(10000, () -> GameLogic.ballPos[0][0] != x || GameLogic.ballPos[0][1] != y);
        emu.display().keyReleased(key);
        return moved;
    }

    @Test
    public void upOrDownMovesTheCueBallInHand() {
        Emulator emu = Play.toMainMenu();
        assertTrue(Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == FrontEnd.menuGameMode));
        assertTrue(Play.until(emu, Play.DOWN, () -> FrontEnd.menuGameMode.getSelected() == FrontEnd.controlGameMultiPlayer));
        assertTrue(Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == FrontEnd.editProfile));
        assertTrue(Play.until(emu, Play.YES, () -> EditProfile.playerEditing == 1));
        assertTrue("frame on", Play.until(emu, Play.YES, () -> ScreenStack.currentContainer == GameApp.gameScreen));
        assertTrue("cue ball in hand", Play.until(emu, Play.FIRE, () -> GameScreen.game.currentState == GameLogic.stateMoveBall));
        // the ball starts on an edge of the D, where one of the two directions keeps it in place
        assertTrue("up or down moves it", moves(emu, Play.DOWN) || moves(emu, Play.UP));
    }
}
