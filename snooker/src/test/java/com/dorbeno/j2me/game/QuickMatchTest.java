package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/**
 * Quick match against the computer, chosen through the menus (difficulty, frames, shot clock,
 * game type, name, opponent), then the break: ball in hand, aim, spin, power and the shot.
 */
public class QuickMatchTest {

    @Test
    public void quickMatchStartsAndTheBreakIsPlayed() {
        Emulator emu = Emulator.start(GameApp.class.getName(), 240, 320);
        assertTrue(emu.waitFor(20000, () -> Application.loaded));
        emu.press(53, 500);
        emu.press(-6, 800);
        assertTrue(emu.waitFor(5000, () -> ScreenStack.currentContainer == FrontEnd.menuMain));
        for (int i = 0; i < 6; i++) {
            emu.press(-5, 700);                               // play, quick match, defaults
        }
        assertTrue("name entry", ScreenStack.currentContainer == FrontEnd.editProfile);
        emu.press(-6, 700);                                   // name accepted
        assertTrue("opponent", ScreenStack.currentContainer == FrontEnd.versusScreen);
        emu.press(-5, 700);                                   // opponent chosen
        assertTrue("frame on", emu.waitFor(5000, () -> ScreenStack.currentContainer == GameApp.gameScreen));
        assertEquals("against the computer", GameLogic.ePlayerVsCpu, GameLogic.playerMode);
        int[] cue = {GameLogic.ballPos[0][0], GameLogic.ballPos[0][1]};
        for (int i = 0; i < 8 && GameScreen.game.currentState != GameLogic.statePlayShot; i++) {
            emu.press(-5, 700);                               // break decision, cue ball, aim, spin, power
        }
        assertEquals("shot played", GameLogic.statePlayShot, GameScreen.game.currentState);
        assertTrue("the frame goes on after the shot",
                emu.waitFor(20000, () -> GameScreen.game.currentState != GameLogic.statePlayShot));
        assertTrue("the cue ball moved", GameLogic.ballPos[0][0] != cue[0] || GameLogic.ballPos[0][1] != cue[1]);
    }
}
