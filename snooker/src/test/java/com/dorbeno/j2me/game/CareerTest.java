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
        for (int code : new int[] {Play.FIRE, Play.DOWN, Play.FIRE}) {
            emu.press(code, 700);
        }
        assertTrue("competition screen", ScreenStack.currentContainer == FrontEnd.gameSequence);
        assertEquals(FrontEnd.eCareer, FrontEnd.gameType);
        for (int i = 0; i < 3; i++) {
            emu.press(Play.FIRE, 700);
        }
        assertTrue("match on", emu.waitFor(5000, () -> ScreenStack.currentContainer == GameApp.gameScreen));
        assertTrue("a match of the career", GameScreen.isSequenceGame);
    }
}
