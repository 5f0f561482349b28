package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/**
 * A second game in the same session: after a finished multiplayer game (given up, its result and
 * the match's end left) a new one starts at the table's first state and is played, not on the
 * last game's end screen (whose OK leaves the table).
 */
public class NewGameTest {
    @Test
    public void aSecondGameStartsAtTheTable() {
        Emulator emu = Play.toMultiplayer();
        Play.until(emu, Play.FIRE, () -> GameApp.currentMode == 2 && Match.phase == 1);
        Play.until(emu, -7, () -> (Boolean) ConcedeTest.field("dialogOpen"));
        Play.until(emu, -2, () -> GameScreen.mainMenu.getSelected() == ConcedeTest.field("continueButton"));
        Play.until(emu, Play.FIRE, () -> Match.shotEnded);
        assertTrue("the result", emu.waitFor(10000, () -> Match.phase == 12));
        // OK through the result and the match's end, back to the game types
        Play.until(emu, Play.FIRE, () -> GameApp.currentMode != 2);
        Play.until(emu, Play.FIRE, () -> GameApp.currentMode == 2);
        assertEquals("the new game's first state", 0, Match.phase);
        assertTrue("nothing rolls", !Match.isMoving());
        Play.until(emu, Play.FIRE, () -> Match.phase == 1);
        assertEquals("still at the table", 2, GameApp.currentMode);
    }
}
