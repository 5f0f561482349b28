package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

import unnamed.SceneCanvas;

/** The game starts, asks whether to play music, and a soft key leads to the main menu. */
public class StartTest {
    @Test
    public void startsAndReachesTheMainMenu() {
        Emulator emu = Emulator.start("com.dorbeno.j2me.game.GameApp", 240, 320);
        assertTrue("screens built", emu.waitFor(15000, () -> GameApp.levelScreen != null && GameApp.hiscores != null));
        for (int i = 0; i < 10 && SceneCanvas.currentScene != GameMainScreen.mainMenu; i++) {
            emu.press(-6, 500);
        }
        assertTrue("main menu", emu.waitFor(5000, () -> SceneCanvas.currentScene == GameMainScreen.mainMenu));
    }
}
