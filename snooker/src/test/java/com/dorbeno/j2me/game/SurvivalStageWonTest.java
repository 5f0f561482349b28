package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** A cleared survival table wins the stage: prize money for each second left, then the next stage with its own clock. */
public class SurvivalStageWonTest {

    @Test
    public void clearedTablePaysTheTimeLeftAndOpensTheNextStage() {
        Emulator emu = Play.toMainMenu();
        assertTrue(Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == FrontEnd.menuGameMode));
        assertTrue(Play.until(emu, Play.DOWN, () -> FrontEnd.menuGameMode.getSelected() == FrontEnd.controlGameSurvival));
        assertTrue("aiming", Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == GameApp.gameScreen
                && GameScreen.game.currentState == GameLogic.stateAim));
        GameLogic.inplay = 1;                                 // as if the player had cleared the table:
        GameLogic.playerScore[0] = 1;                         // only the cue ball left, his points scored
        Play.shoot(emu);
        assertTrue("stage won", emu.waitFor(30000, () -> GameLogic.gameOver && GameLogic.gameResult == 0));
        int secondsLeft = GameLogic.challengeTime / 1000;
        assertTrue("prize", Play.until(emu, Play.FIRE, () -> GameSequence.playerMoney > 0));
        assertEquals("for each second left", GameSequence.cBonusPerGameWon[1][0][0] * secondsLeft, GameSequence.playerMoney);
        assertTrue("next stage", Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == GameApp.gameScreen
                && GameScreen.game.currentState == GameLogic.stateGameIntro));
        assertEquals(1, GameSequence.round);
        assertEquals("its own clock", GameSequence.getGameTimeLimit() * 1000, GameLogic.challengeTime);
    }
}
