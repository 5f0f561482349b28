package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/**
 * The HUD's blink (the browse view's camera arrows between two yellows, the next-ball panel's
 * "?" and "!"): the paint's blinkOn follows the play screen's blink clock while at the table.
 */
public class BlinkTest {
    @Test
    public void theHudBlinks() {
        Emulator emu = Play.toMultiplayer();
        Play.until(emu, Play.FIRE, () -> GameApp.currentMode == 2 && Match.phase == 1);
        assertTrue("on", emu.waitFor(20000, () -> (Boolean) ConcedeTest.field("blinkOn")));
        assertTrue("off", emu.waitFor(20000, () -> !(Boolean) ConcedeTest.field("blinkOn")));
    }
}
