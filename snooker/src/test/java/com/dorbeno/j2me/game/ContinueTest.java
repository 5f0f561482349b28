package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/**
 * Leaving a quick match for the main menu stores it; choosing quick match again offers to
 * continue it, and yes reopens the frame from the store, ready for the next shot.
 */
public class ContinueTest {

    @Test
    public void suspendedQuickMatchContinues() throws Exception {
        Emulator emu = Play.toMainMenu();
        Play.quickMatch(emu);
        Play.shoot(emu);
        assertTrue("main menu", Play.pauseMenu(emu, GameScreen.controlMainMenu, () -> ScreenStack.currentContainer == FrontEnd.menuMain));
        assertNotNull("game stored", Emulator.records("quick"));
        assertTrue(Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == FrontEnd.menuGameMode));  // play
        assertTrue(Play.until(emu, Play.DOWN, () -> FrontEnd.menuGameMode.getSelected() == FrontEnd.controlGameQuickMatch));
        assertTrue("continue offered", Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == ScreenStack.confirmDialog));
        int score = GameLogic.playerScore[0];
        GameLogic.ballPos[0][0] = 0;                          // only the store can bring it back
        Play.yes(emu);
        assertTrue("frame reopened", emu.waitFor(10000, () -> ScreenStack.currentContainer == GameApp.gameScreen));
        assertTrue("cue ball from the store", GameLogic.ballPos[0][0] != 0);
        assertEquals(score, GameLogic.playerScore[0]);
        Play.shoot(emu);
        assertEquals("the frame plays on", GameLogic.statePlayShot, GameScreen.game.currentState);
    }
}
