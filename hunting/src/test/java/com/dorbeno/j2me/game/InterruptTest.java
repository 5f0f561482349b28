/*
 * Starts an arcade hunt, then calls pauseApp as a phone call would. GameScreen.timeLimit must stay
 * fixed for a second while the pause dialog is shown.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** An interruption (a call) in the hunt: the round clock holds behind the pause dialog, key 5 goes on. */
public class InterruptTest {

    @Test
    public void interruptedHuntWaitsAndGoesOn() throws Exception {
        Play.toMainMenu();
        Play.startArcade();
        Play.fireUntilPlaying();
        Application.instance.pauseApp();
        assertTrue("pause dialog", Play.emu.waitFor(5000, () -> BaseScreen.pauseDialogShown));
        int clock = GameScreen.timeLimit;
        Emulator.sleep(1000);
        assertEquals("clock held", clock, GameScreen.timeLimit);
        // BaseScreen.keyReleased closes the dialog only on key 5; the clock must then fall again
        // with the hunt still current and in state 2.
        Play.pressUntil('5', () -> !BaseScreen.pauseDialogShown);
        assertTrue("clock runs", Play.emu.waitFor(5000, () -> GameScreen.timeLimit < clock));
        assertTrue(ScreenStack.currentContainer == GameApp.mainScreen && GameScreen.level.state == 2);
    }
}
