package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

import unnamed.SceneCanvas;

/**
 * A quick match left from the in-game menu while the computer's shot rolls is saved from before
 * that shot; it continues with the computer to play, which plays.
 */
public class ContinueComputerTest {
    @Test
    public void theComputersTurnContinuesAsTheComputers() throws Exception {
        Emulator emu = Play.toMainMenu();
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == GameMainScreen.levelScreen);
        Play.until(emu, Play.FIRE, () -> GameApp.currentMode == 2);
        long end = System.currentTimeMillis() + 240000;
        while (!(Match.phase == 5 && Match.currentPlayer == 1 && !Match.isMoving()) && System.currentTimeMillis() < end) {
            if (Match.currentPlayer == 0 && !Match.isMoving() && Match.phase != 4) {
                emu.press(Play.KEY5, 300);
            } else {
                Emulator.sleep(200);
            }
        }
        assertTrue("the computer's turn", Match.phase == 5 && Match.currentPlayer == 1);
        Play.until(emu, Play.KEY5, () -> Match.phase == 4);
        Play.until(emu, -7, () -> (Boolean) ConcedeTest.field("dialogOpen"));
        Play.until(emu, -2, () -> GameScreen.mainMenu.getSelected() == ConcedeTest.field("exitButton"));
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == GameMainScreen.mainMenu);
        // continued in the same session: the shot left rolling (state 4) is not carried over
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == GameMainScreen.gameModeMenu);
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == RecordsTest.scene("pauseMenu"));
        Object resume = RecordsTest.scene("resumeButton");
        Play.until(emu, -2, () -> GameMainScreen.pauseMenu.getSelected() == resume);
        Play.until(emu, Play.FIRE, () -> GameApp.currentMode == 2);
        assertEquals("the computer to play", 1, Match.currentPlayer);
        assertTrue("the computer's turn shown", Match.thinking);
        // no key is pressed: the computer plays its shot
        assertTrue("the computer shoots", emu.waitFor(30000, () -> Match.phase == 4 || Match.isMoving()));
    }
}
