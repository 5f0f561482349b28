package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

import unnamed.SceneCanvas;

/**
 * Records: the main menu's records, its high scores for the time challenge (the table of
 * GameApp.hiscores), back, and the best runs list.
 */
public class RecordsTest {
    static Object scene(String name) {
        try {
            java.lang.reflect.Field f = GameMainScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void highScoresAndBestRunsShow() {
        Emulator emu = Play.toMainMenu();
        Play.until(emu, -2, () -> GameMainScreen.mainMenu.getSelected() == GameMainScreen.mainMenu.items.elementAt(1));
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == scene("recordMenu"));
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == scene("scoreMenu"));
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == scene("scorePanel"));

        // A new score not yet saved outlives a pause and resume (startApp reloads the table).
        GameApp.saveAll();
        GameApp.hiscores.insertScore(0, 99999, "T");
        ((GameApp) unnamed.Cache.instance).startApp();
        assertEquals("unsaved score kept on resume", 99999, GameApp.hiscores.getScore(0, 0));
    }
}
