/*
 * Starts a quick game and checks that the menu's gameMode is 0 and that the clock, which counts
 * down in milliseconds, is near its full 180000. Then fire readies play, down casts, the right
 * soft key opens the pause menu and fire closes it again.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;

import org.junit.Test;

/** Quick game: the 3-minute clock, a cast with the down key, and the pause menu opened and closed. */
public class QuickGameTest {
    @Test
    public void castPauseResume() throws Exception {
        Driver d = new Driver();
        d.choose(Driver.menu("startItem"));
        d.choose(Driver.menu("continueItem"));
        assertTrue(d.showing(GameApp.gameScreen, 5000));
        assertEquals(0, MainMenuScreen.gameMode);
        // The clock may already have run a little, so it is bounded from 170000 rather than
        // required to equal 180000.
        assertTrue(GameScreen.elapsedMillis > 170000 && GameScreen.elapsedMillis <= 180000);
        d.until(Driver.FIRE, "playing", () -> GameScreen.gameState.state == 1);
        d.until(Driver.DOWN, "cast", () -> GameScreen.gameState.state > 1);
        d.until(Driver.RIGHT_SOFT, "pause menu", () -> GameScreen.gameMode == 1);
        d.until(Driver.FIRE, "resumed", () -> GameScreen.gameMode == 0);
        assertTrue(ScreenStack.currentContainer == GameApp.gameScreen);
    }
}
