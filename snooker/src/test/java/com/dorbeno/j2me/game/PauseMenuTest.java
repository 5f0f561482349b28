package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** The pause menu opens during a frame; concede asks first and then ends the frame. */
public class PauseMenuTest {

    @Test
    public void pauseMenuConcedesTheFrame() {
        Emulator emu = Play.toMainMenu();
        Play.quickMatch(emu);
        Play.shoot(emu);
        emu.press(Play.BACK, 700);
        assertTrue("pause menu", GameScreen.dialogOpen && GameScreen.menuPause.getSelected() == GameScreen.controlConcede);
        emu.press(Play.FIRE, 700);
        assertTrue("asks first", ScreenStack.currentContainer == ScreenStack.confirmDialog && !GameLogic.gameConceded);
        emu.press(Play.YES, 700);
        assertTrue("conceded", emu.waitFor(3000, () -> GameLogic.gameConceded && GameLogic.gameOver));
    }
}
