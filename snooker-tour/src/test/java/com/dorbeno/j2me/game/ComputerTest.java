/*
 * Drives a frame against a computer pro through the emulator. It picks menu items by index to
 * reach the match. One polling loop presses fire, forcing a weak miss whenever the human is aiming
 * or setting power, until the computer's shot is running. A second loop keeps pressing fire until
 * the turn returns. Each loop runs at most 40 rounds, each waiting up to 300 ms before a press, so
 * a stuck game fails an assertion instead of hanging.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/** The computer's shots: after the player's miss the pro plays, and the turn comes back. */
public class ComputerTest {

    @Test
    public void theComputerPlaysItsTurn() throws Exception {
        Play.toMainMenu(Play.FIRE);
        Play.choose(0);
        assertTrue(Play.at((ScreenLayout) Play.field(MainMenuScreen.class, "controlsMenu")));
        Play.choose(3);
        assertTrue("reds", Play.at((ScreenLayout) Play.field(MainMenuScreen.class, "chooseMenu")));
        Play.choose(1);
        assertTrue("difficulty", Play.at((ScreenLayout) Play.field(MainMenuScreen.class, "difficultyMenu")));
        Play.choose(1);
        assertTrue("pros", Play.at(MainMenuScreen.playScreen));
        Play.keys(Play.FIRE, Play.RIGHT, Play.FIRE);
        assertTrue("playing", Play.emu.waitFor(20000, () -> GameApp.state == 2));
        java.lang.reflect.Field aim = PoolGameScreen.class.getDeclaredField("aimAngle");
        aim.setAccessible(true);
        // The computer's shot counts as running when auto-play is on, player 1 is to move and the
        // logic is in state 5.
        BooleanSupplier computerShoots = () -> PoolTable.autoPlay && PoolTable.currentPlayer == 1
                && PoolGameScreen.gameLogic.state == 5;
        for (int i = 0; i < 40 && !Play.emu.waitFor(300, computerShoots); i++) {
            if (!PoolTable.autoPlay && PoolGameScreen.gameLogic.state == 2) {
                aim.setInt(null, 32768); // the player misses: down the table from the D
            }
            if (!PoolTable.autoPlay && PoolGameScreen.gameLogic.state == 4) {
                PoolGameScreen.cuePower = 0; // with the least power
            }
            Play.emu.press(Play.FIRE, 100);
        }
        assertTrue("the computer shoots", computerShoots.getAsBoolean());
        // Game over also satisfies this, since a frame that ends on the computer's shot never
        // hands the turn back.
        BooleanSupplier back = () -> PoolTable.gameOver || PoolTable.currentPlayer == 0 && !PoolTable.autoPlay
                && PoolGameScreen.gameLogic.state != 5;
        for (int i = 0; i < 40 && !Play.emu.waitFor(300, back); i++) {
            Play.emu.press(Play.FIRE, 100);
        }
        assertTrue("the turn comes back", back.getAsBoolean());
    }
}
