package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

import unnamed.SceneCanvas;

/**
 * Masters tour, with the career's progress of a finished career (as its saved settings hold it):
 * START, MASTERS, the first stage, its tournament table, the first match at the pool table.
 */
public class MastersTest {
    @Test
    public void finishedCareerOpensTheMastersTour() {
        Emulator emu = Play.toMainMenu();
        GameMainScreen.bestValues[1] = 8;
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == GameMainScreen.gameModeMenu);
        Play.until(emu, -2, () -> GameMainScreen.gameModeMenu.getSelected() == GameMainScreen.gameModeMenu.items.elementAt(3));
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == RecordsTest.scene("mastersMenu"));
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == GameMainScreen.matchScreen);
        assertEquals(7, Difficulty.selectedLevel);
        Play.until(emu, Play.FIRE, () -> GameApp.currentMode == 2);
        assertEquals("a match", 0, Match.matchType);
    }
}
