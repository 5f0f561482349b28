package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

import unnamed.Button;
import unnamed.SceneCanvas;

/**
 * Career: START, CAREER, day 1, its story; the bar map loads with day 1's dialog, whose opening
 * line sends the player and an opponent to a table; both walk there, the opponent screen shows
 * and the match starts. The match won (counted in the player's stats), the day's win line, spoken
 * by the opponent, sends the player to the exit, the day's summary opens day 2, and day 2 starts
 * with its story and bar.
 */
public class CareerTest {
    @Test
    public void dayOneIsPlayedThroughAndOpensDayTwo() throws Exception {
        Emulator emu = Play.toMainMenu();
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == GameMainScreen.gameModeMenu);
        Play.until(emu, -2, () -> GameMainScreen.gameModeMenu.getSelected() == GameMainScreen.gameModeMenu.items.elementAt(2));
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == GameMainScreen.careerMenu);
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == GameMainScreen.careerStoryScreen);
        Play.until(emu, Play.FIRE, () -> GameApp.currentMode == 3);
        assertTrue("both reach the table", emu.waitFor(25000, () -> SceneCanvas.currentScene == GameMainScreen.levelScreen));
        Play.until(emu, Play.KEY5, () -> GameApp.currentMode == 2);

        Play.winFrame(emu);
        Play.until(emu, Play.FIRE, () -> GameApp.currentMode == 3);
        java.lang.reflect.Field speaker = LevelScreen.class.getDeclaredField("speakerActor");
        speaker.setAccessible(true);
        assertEquals("the win line's speaker: the opponent (actor type 4)", 4, speaker.getInt(null));
        assertEquals("the player's stats: games won", 1, GameScreen.getStat(2, 3));
        Play.until(emu, Play.FIRE, () -> LevelScreen.actorState[0] == 1 || SceneCanvas.currentScene == GameMainScreen.matchScreen);
        assertTrue("the day's summary", emu.waitFor(20000, () -> SceneCanvas.currentScene == GameMainScreen.matchScreen));
        assertEquals("day 2 open", 1, GameMainScreen.bestValues[1]);
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == GameMainScreen.careerMenu);
        Button dayTwo = (Button) GameMainScreen.careerMenu.items.elementAt(2);
        assertFalse(dayTwo.disabled);
        Play.until(emu, -2, () -> GameMainScreen.careerMenu.getSelected() == dayTwo);
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == GameMainScreen.careerStoryScreen);
        assertEquals(1, Difficulty.selectedLevel);
        Play.until(emu, Play.FIRE, () -> GameApp.currentMode == 3);
    }
}
