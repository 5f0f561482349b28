/*
 * Opens practice from the game mode menu and drives its own menu through Play.pauseMenu: a six-red
 * table, one shot and its undo, respotting after a ball is removed by hand, and taking the cue
 * ball in hand. Standard error is captured while the frame opens, so exceptions printed there fail
 * the test.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.MenuLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.test.Emulator;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Practice and its own menu: set up six reds, a shot and its undo, respot the colours, move the cue ball. */
public class PracticeTest {

    @Test
    public void practiceMenuSetupUndoRespotAndMoveCueBall() {
        Emulator emu = Play.toMainMenu();
        assertTrue(Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == FrontEnd.menuGameMode));
        assertTrue(Play.until(emu, Play.DOWN, () -> FrontEnd.menuGameMode.getSelected() == FrontEnd.controlGamePractice));
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(err, true));
        assertTrue("practice frame", Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == GameApp.gameScreen));
        // A condition that never holds makes this a plain two-second wait, so output printed
        // shortly after the frame opens is captured too.
        emu.waitFor(2000, () -> false);
        System.setErr(stderr);
        assertFalse("practice table drawn from its cameras: " + err, err.toString().contains("Exception"));
        assertEquals(GameLogic.eGamePractice, GameLogic.gameType);
        // The practice menu is reached through the parent layout of one of its controls.
        MenuLayout practice = (MenuLayout) GameScreen.controlPracticeUndo.parentLayout;
        assertTrue("six reds", Play.pauseMenu(emu, practice, GameScreen.controlPracticeSetupTable6, () -> GameLogic.numBalls == 13));
        Play.shoot(emu);
        assertTrue("shot played", emu.waitFor(60000, () -> GameScreen.vecBreak.size() == 1
                && GameScreen.game.currentState != GameLogic.statePlayShot));
        assertTrue("shot undone", Play.pauseMenu(emu, practice, GameScreen.controlPracticeUndo, () -> GameScreen.vecBreak.size() == 0));
        // Clears bit 6 of inplay directly so the respot item below has something to restore; the
        // check then waits for that bit to be set again.
        GameLogic.inplay &= ~(1 << 6);                        // as if the black had gone down
        assertTrue("colours respotted", Play.pauseMenu(emu, practice, GameScreen.controlPracticeRespotColours,
                () -> (GameLogic.inplay & (1 << 6)) != 0));
        assertTrue("cue ball in hand", Play.pauseMenu(emu, practice, GameScreen.controlPracticeMoveCue,
                () -> GameScreen.game.currentState == GameLogic.stateMoveBall));
    }
}
