package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** Practice: a shot, then its own menu (table setups, respot, undo, move the cue ball). */
public class PracticeTest {

    private static void keys(Emulator emu, int... codes) {
        for (int code : codes) {
            emu.press(code, 700);
        }
    }

    @Test
    public void practiceShotAndPracticeMenu() {
        Emulator emu = Play.toMainMenu();
        keys(emu, Play.FIRE, Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, Play.FIRE);
        assertTrue("practice frame", emu.waitFor(5000, () -> ScreenStack.currentContainer == GameApp.gameScreen));
        assertEquals(GameLogic.eGamePractice, GameLogic.gameType);
        Play.shoot(emu);
        assertEquals("shot played", GameLogic.statePlayShot, GameScreen.game.currentState);
        keys(emu, Play.BACK);
        assertTrue("practice menu (setup, respot, undo, move cue)", GameScreen.dialogOpen
                && GameScreen.controlPracticeRespotColours.parentLayout != GameScreen.menuPause
                && GameScreen.controlPracticeRespotColours.parentLayout == GameScreen.controlPracticeUndo.parentLayout);
    }
}
