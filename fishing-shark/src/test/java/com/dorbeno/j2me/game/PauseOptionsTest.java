/*
 * Starts a quick game, opens the pause menu with the right soft key and moves down to the options
 * entry, held in the GameScreen field leftPanel. In the options, down reaches the sound entry
 * (field overlayView), fire toggles it, and the right soft key leaves the options, which clears
 * awaitingInput. The test then checks that the game screen is still current, that gameMode is 1
 * with the pause cursor in place, and that fire resumes play.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;

import org.junit.Test;

/**
 * The pause menu's options: the sound toggle, then the back key leads to the pause menu again,
 * still in the game, which resumes.
 */
public class PauseOptionsTest {
    @Test
    public void optionsBackToThePauseMenu() throws Exception {
        Driver d = new Driver();
        d.choose(Driver.menu("startItem"));
        d.choose(Driver.menu("continueItem"));
        d.until(Driver.FIRE, "name entered", () -> GameScreen.debugMode);
        d.until(Driver.FIRE, "playing", () -> GameScreen.gameState.state == 1);
        d.until(Driver.RIGHT_SOFT, "pause menu", () -> GameScreen.gameMode == 1);
        // The entry objects are read by reflection so each wait can stop on the exact selected
        // entry instead of counting key presses.
        Object options = Driver.field(GameScreen.class, "leftPanel");
        d.until(Driver.DOWN, "options item", () -> GameScreen.currentFish.getSelected() == options);
        d.until(Driver.FIRE, "options", () -> GameScreen.awaitingInput);
        Object sound = Driver.field(GameScreen.class, "overlayView");
        d.until(Driver.DOWN, "sound item", () -> GameScreen.currentFish.getSelected() == sound);
        // Read just before the toggle, so the wait holds whichever way sound started.
        boolean on = MainMenuScreen.soundsOn;
        d.until(Driver.FIRE, "sound toggled", () -> MainMenuScreen.soundsOn != on);
        d.until(Driver.RIGHT_SOFT, "back from the options", () -> !GameScreen.awaitingInput);
        assertTrue("still in the game", ScreenStack.currentContainer == GameApp.gameScreen);
        assertEquals("pause menu", 1, GameScreen.gameMode);
        assertTrue(GameScreen.currentFish == Driver.field(GameScreen.class, "cursor"));
        d.until(Driver.FIRE, "resumed", () -> GameScreen.gameMode == 0);
        assertTrue(ScreenStack.currentContainer == GameApp.gameScreen);
    }
}
