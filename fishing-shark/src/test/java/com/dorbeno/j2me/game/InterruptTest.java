package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/**
 * The phone interrupts a quick game: the game pauses (its clock stops) behind the pause dialog,
 * key 5 closes the dialog and the game comes back in its pause menu, which resumes it.
 */
public class InterruptTest {
    @Test
    public void interruptedGameComesBackPaused() throws Exception {
        Driver d = new Driver();
        d.choose(Driver.menu("startItem"));
        d.choose(Driver.menu("continueItem"));
        d.until(Driver.FIRE, "playing", () -> GameScreen.gameState.state == 1);
        Application.instance.pauseApp();
        assertTrue("pause dialog", d.e.waitFor(10000, () -> BaseScreen.pauseDialogShown));
        int clock = GameScreen.elapsedMillis;
        Emulator.sleep(1500);
        assertEquals("clock stopped", clock, GameScreen.elapsedMillis);
        d.until('5', "dialog closed", () -> !BaseScreen.pauseDialogShown);
        assertTrue("pause menu", d.e.waitFor(10000, () -> GameScreen.gameMode == 1));
        d.until(Driver.FIRE, "resumed", () -> GameScreen.gameMode == 0);
        assertTrue(ScreenStack.currentContainer == GameApp.gameScreen);
        assertTrue("clock runs", d.e.waitFor(10000, () -> GameScreen.elapsedMillis < clock));
    }
}
