package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/**
 * Quick match against the computer, chosen through the menus (difficulty, frames, shot clock,
 * game type, name, opponent), then the break: ball in hand, aim, spin, power and the shot.
 */
public class QuickMatchTest {

    @Test
    public void quickMatchStartsAndTheBreakIsPlayed() {
        Emulator emu = Play.toMainMenu();
        Play.quickMatch(emu);
        assertEquals("against the computer", GameLogic.ePlayerVsCpu, GameLogic.playerMode);
        int[] cue = {GameLogic.ballPos[0][0], GameLogic.ballPos[0][1]};
        Play.shoot(emu);
        assertEquals("shot played", GameLogic.statePlayShot, GameScreen.game.currentState);
        assertTrue("the frame goes on after the shot",
                emu.waitFor(60000, () -> GameScreen.game.currentState != GameLogic.statePlayShot));
        assertTrue("the cue ball moved", GameLogic.ballPos[0][0] != cue[0] || GameLogic.ballPos[0][1] != cue[1]);
    }
}
