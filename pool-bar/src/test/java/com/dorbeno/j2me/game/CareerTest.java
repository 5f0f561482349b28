package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

import unnamed.SceneCanvas;

/**
 * Career: START, CAREER, day 1, its story; the bar map loads with day 1's dialog, whose opening
 * line sends the player and an opponent to a table; both walk there, the opponent screen shows
 * and the first match starts.
 */
public class CareerTest {
    @Test
    public void dayOneGoesFromTheBarToItsFirstMatch() {
        Emulator emu = Play.toMainMenu();
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == GameMainScreen.gameModeMenu);
        Play.until(emu, -2, () -> GameMainScreen.gameModeMenu.getSelected() == GameMainScreen.gameModeMenu.items.elementAt(2));
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == GameMainScreen.careerMenu);
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == GameMainScreen.careerStoryScreen);
        Play.until(emu, Play.FIRE, () -> GameApp.currentMode == 3);
        assertTrue("both reach the table", emu.waitFor(25000, () -> SceneCanvas.currentScene == GameMainScreen.levelScreen));
        Play.until(emu, Play.KEY5, () -> GameApp.currentMode == 2);
    }
}
