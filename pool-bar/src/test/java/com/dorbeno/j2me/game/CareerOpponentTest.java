package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

import unnamed.SceneCanvas;

/**
 * The career started first (no quick match before it): at the bar's table the opponent is the
 * computer, which plays its turn with no key pressed.
 */
public class CareerOpponentTest {
    @Test
    public void theComputerPlaysTheCareersOpponent() {
        Emulator emu = Play.toMainMenu();
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == GameMainScreen.gameModeMenu);
        Play.until(emu, -2, () -> GameMainScreen.gameModeMenu.getSelected() == GameMainScreen.gameModeMenu.items.elementAt(2));
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == GameMainScreen.careerMenu);
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == GameMainScreen.careerStoryScreen);
        Play.until(emu, Play.FIRE, () -> GameApp.currentMode == 3);
        assertTrue("both reach the table", emu.waitFor(25000, () -> SceneCanvas.currentScene == GameMainScreen.levelScreen));
        Play.until(emu, Play.KEY5, () -> GameApp.currentMode == 2);

        // the player shoots until the turn passes to the opponent
        long end = System.currentTimeMillis() + 240000;
        while (!(Match.phase == 5 && Match.currentPlayer == 1 && !Match.isMoving()) && System.currentTimeMillis() < end) {
            if (Match.currentPlayer == 0 && !Match.isMoving() && Match.phase != 4) {
                emu.press(Play.KEY5, 300);
            } else {
                Emulator.sleep(200);
            }
        }
        assertTrue("the opponent's turn", Match.phase == 5 && Match.currentPlayer == 1);
        assertTrue("the computer is to play", Match.ballInPlay);
        assertTrue("the computer's shot, no key pressed", emu.waitFor(30000, () -> Match.lastPlayer == 1 && Match.phase == 5 && !Match.isMoving()));
    }
}
