package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** A frame level on the last black: the black is respotted and play goes on (state 18, then a new visit). */
public class RespotBlackTest {

    @Test
    public void levelFrameRespotsTheBlackAndPlaysOn() {
        Emulator emu = Play.toMainMenu();
        assertTrue(Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == FrontEnd.menuGameMode));
        assertTrue(Play.until(emu, Play.DOWN, () -> FrontEnd.menuGameMode.getSelected() == FrontEnd.controlGameMultiPlayer));
        assertTrue(Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == FrontEnd.editProfile));
        assertTrue(Play.until(emu, Play.YES, () -> EditProfile.playerEditing == 1));
        assertTrue("frame on", Play.until(emu, Play.YES, () -> ScreenStack.currentContainer == GameApp.gameScreen));
        assertTrue("at the table", Play.until(emu, Play.FIRE, () -> GameScreen.game.currentState == GameLogic.stateAim
                || GameScreen.game.currentState == GameLogic.stateMoveBall));
        // what doOutcome leaves when the black goes down with the scores level
        GameLogic.playerScore[0] = GameLogic.playerScore[1] = 40;
        GameLogic.inplay = GameLogic.cCueMask;
        GameLogic.respotBlack = true;
        GameScreen.transitionToNextState(GameLogic.stateOutcome);
        assertTrue(emu.waitFor(5000, () -> GameScreen.game.currentState == GameLogic.stateOutcome));
        int black = 1 << GameLogic.cBlackBall;
        assertTrue("black respotted, next visit", Play.until(emu, Play.FIRE, () -> !GameLogic.respotBlack
                && (GameLogic.inplay & black) != 0 && GameScreen.game.currentState != GameLogic.stateOutcome
                && GameScreen.game.currentState != GameLogic.stateRespotBlack));
        assertTrue("not over", !GameLogic.gameOver);
    }
}
