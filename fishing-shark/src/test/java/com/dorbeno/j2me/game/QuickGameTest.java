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
        assertTrue(GameScreen.elapsedMillis > 170000 && GameScreen.elapsedMillis <= 180000);
        for (int i = 0; i < 5 && GameScreen.gameState.state != 1; i++)
            d.e.press(Driver.FIRE, 500);
        assertEquals(1, GameScreen.gameState.state);
        d.e.press(Driver.DOWN, 1500);
        assertTrue("cast", GameScreen.gameState.state > 1);
        d.e.press(Driver.RIGHT_SOFT, 500);
        assertEquals("pause menu", 1, GameScreen.gameMode);
        d.e.press(Driver.FIRE, 500);
        assertEquals(0, GameScreen.gameMode);
        assertTrue(ScreenStack.currentContainer == GameApp.gameScreen);
    }
}
