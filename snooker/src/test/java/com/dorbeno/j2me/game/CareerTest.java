/*
 * Walks the emulated app from the main menu into the career, pressing DOWN to reach its entry,
 * FIRE to open the competition screen, and FIRE again to start a match.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** Career: the competition screen, then its first match starts. */
public class CareerTest {

    @Test
    public void firstMatchStarts() {
        Emulator emu = Play.toMainMenu();
        assertTrue(Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == FrontEnd.menuGameMode));
        assertTrue(Play.until(emu, Play.DOWN, () -> FrontEnd.menuGameMode.getSelected() == FrontEnd.controlGameCareer));
        assertTrue("competition screen", Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == FrontEnd.gameSequence));
        // The game type must already be set to career on the competition screen, before any match
        // starts.
        assertEquals(FrontEnd.eCareer, FrontEnd.gameType);
        assertTrue("match on", Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == GameApp.gameScreen));
        // The match that opens must be flagged as a sequence game.
        assertTrue("a match of the career", GameScreen.isSequenceGame);
    }
}
