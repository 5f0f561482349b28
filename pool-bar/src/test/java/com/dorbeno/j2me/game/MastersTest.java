package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

import unnamed.SceneCanvas;

/**
 * Masters tour, with the career's progress of a finished career (as its saved settings hold it):
 * START, MASTERS, the first stage, its tournament table. Its fourth round (as a tour saved after
 * three rounds holds it) is best of three: a frame won goes on to the next frame, the second won
 * takes the round, and the table announces the fifth.
 */
public class MastersTest {
    @Test
    public void mastersRoundsArePlayedThrough() throws Exception {
        Emulator emu = Play.toMainMenu();
        GameMainScreen.bestValues[1] = 8;
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == GameMainScreen.gameModeMenu);
        Play.until(emu, -2, () -> GameMainScreen.gameModeMenu.getSelected() == GameMainScreen.gameModeMenu.items.elementAt(3));
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == RecordsTest.scene("mastersMenu"));
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == GameMainScreen.matchScreen);
        assertEquals(7, Difficulty.selectedLevel);
        TournamentScene.round = 2;
        Play.until(emu, Play.FIRE, () -> GameApp.currentMode == 2);
        assertEquals("a match", 0, Match.matchType);
        assertEquals(3, TournamentScene.round);

        Play.winFrame(emu);
        Play.until(emu, Play.FIRE, () -> !Match.shotEnded);
        assertEquals("the round's next frame", 3, TournamentScene.round);
        assertEquals(2, GameApp.currentMode);
        Play.winFrame(emu);
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == GameMainScreen.matchScreen);
        Play.until(emu, Play.FIRE, () -> TournamentScene.round == 4);
    }
}
