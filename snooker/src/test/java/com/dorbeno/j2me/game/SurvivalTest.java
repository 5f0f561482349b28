package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/**
 * Survival: the stage screen, then a timed stage opens on its /time_*.replay table with its clock;
 * the clock runs while the player aims, a left stage continues with the clock it had, and a stage
 * whose clock runs out is lost.
 */
public class SurvivalTest {

    private static void survival(Emulator emu) {
        assertTrue(Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == FrontEnd.menuGameMode));
        assertTrue(Play.until(emu, Play.DOWN, () -> FrontEnd.menuGameMode.getSelected() == FrontEnd.controlGameSurvival));
        assertTrue(emu.waitFor(5000, () -> ScreenStack.screenState == ScreenStack.eScreenOpen)); // survival may be selected already
        emu.press(Play.FIRE, 700);
    }

    @Test
    public void timedStageStartsWithItsTableAndClock() {
        Emulator emu = Play.toMainMenu();
        survival(emu);
        assertTrue("competition screen", emu.waitFor(8000, () -> ScreenStack.currentContainer == FrontEnd.gameSequence));
        assertEquals(FrontEnd.eSurvival, FrontEnd.gameType);
        assertTrue("stage intro", Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == GameApp.gameScreen
                && GameScreen.game.currentState == GameLogic.stateGameIntro));
        assertEquals("survival stages are time challenges", GameLogic.eGameTimeChallenge, GameLogic.gameType);
        assertEquals("the stage's clock", GameSequence.getGameTimeLimit() * 1000, GameLogic.challengeTime);
        assertEquals("the stage's table (the file's 13 balls, not a rack of 22)", 13, GameLogic.numBalls);
        assertTrue("aiming", Play.until(emu, Play.FIRE, () -> GameScreen.game.currentState == GameLogic.stateAim));
        assertTrue("the clock runs", emu.waitFor(3000, () -> GameLogic.challengeTime < GameSequence.getGameTimeLimit() * 1000));

        assertTrue("left", Play.pauseMenu(emu, GameScreen.controlMainMenu, () -> ScreenStack.currentContainer == FrontEnd.menuMain));
        int clock = GameLogic.challengeTime;
        GameLogic.challengeTime = 0;                          // only the store can bring it back
        survival(emu);
        Play.yes(emu);
        assertTrue("stage continues", Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == GameApp.gameScreen
                && GameScreen.game.currentState == GameLogic.stateAim));
        assertTrue("with its clock", GameLogic.challengeTime > 0 && GameLogic.challengeTime <= clock);

        GameLogic.challengeTime = 1000;                       // the last second
        assertTrue("out of time, stage lost", emu.waitFor(5000, () -> GameLogic.gameOver && GameLogic.gameResult == 1));
    }
}
