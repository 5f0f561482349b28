package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** Two players, after the break: the shot clock runs and its bar fills at the bottom of the screen. */
public class ShotClockTest {
    /** The colour the play screen fills the shot clock's bar with (until its last seconds). */
    static final int BAR = 0xE60E17;

    static boolean barDrawn(Emulator emu) {
        int[] screen = Play.screen(emu);
        for (int y = emu.height * 3 / 4; y < emu.height; y++) {
            for (int x = 0; x < emu.width; x++) {
                if ((screen[y * emu.width + x] & 0xffffff) == BAR) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void theShotClockBarIsDrawn() {
        Emulator emu = Play.toMainMenu();
        assertTrue(Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == FrontEnd.menuGameMode));
        assertTrue(Play.until(emu, Play.DOWN, () -> FrontEnd.menuGameMode.getSelected() == FrontEnd.controlGameMultiPlayer));
        assertTrue(Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == FrontEnd.editProfile));
        assertTrue(Play.until(emu, Play.YES, () -> EditProfile.playerEditing == 1));
        assertTrue("frame on", Play.until(emu, Play.YES, () -> ScreenStack.currentContainer == GameApp.gameScreen));
        Play.shoot(emu);
        assertTrue("the break", emu.waitFor(60000, () -> GameScreen.game.currentState != GameLogic.statePlayShot));
        assertTrue("the next shot is aimed", Play.until(emu, Play.FIRE, () -> GameScreen.game.currentState == GameLogic.stateAim));
        assertTrue("the shot clock runs", GameScreen.game.isShotClockActive());
        // The test paints the screen itself (between two of the program's paints), once a second;
        // the bar fills as the clock runs, from about two seconds on, and the clock gives 35 s.
        boolean drawn = false;
        for (int i = 0; i < 25 && !drawn; i++) {
            Emulator.sleep(1000);
            drawn = barDrawn(emu);
        }
        assertTrue("its bar is drawn", drawn);
    }
}
