/*
 * Starts a two-player straight-pool table, then twice opens the game menu, focuses item 1 and
 * fires. MainMenuScreen.levelsLocked must start true, go to false, then back to true, with the
 * menu closed each time.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** The game menu's HIDE CONTROLS turns the aiming hints off; the menu then offers SHOW CONTROLS. */
public class ControlsHintTest {
    @Test
    public void gameMenuHidesAndShowsTheControls() {
        Emulator emu = Play.toMainMenu();
        Play.pick(emu, 0);          // START
        Play.pick(emu, 4);          // MULTIPLAYER
        Play.pick(emu, 4);          // straight pool
        assertTrue("at the table", emu.waitFor(10000, () -> GameApp.state == 2));
        Play.fireUntil(emu, 2);
        assertTrue("hints on", MainMenuScreen.levelsLocked);
        // Each value is what levelsLocked must hold after that round's press.
        for (boolean shown : new boolean[] {false, true}) {
            Play.openGameMenu(emu);
            assertFalse("offered", PoolGame.helpButton.active);
            // At most six DOWN presses, so an item that never gets focus ends in the toggled
            // assert.
            for (int i = 0; i < 6 && PoolGame.gameScreen.focusIndex != 1; i++) {
                emu.press(Play.DOWN, 150);
            }
            emu.press(Play.FIRE, 300);
            assertTrue("toggled", emu.waitFor(2000, () -> MainMenuScreen.levelsLocked == shown && !PoolGame.isShowingHelp));
        }
    }
}
