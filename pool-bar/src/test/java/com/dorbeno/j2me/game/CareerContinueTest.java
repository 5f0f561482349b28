/*
 * Walks a career from the game mode menu into the bar, leaves it through the bar's own menu to the
 * main menu, and clears the bar's static state. It then enters the career again and checks that
 * resuming lands back in the bar with the player's actor state unchanged. The bar helper reads
 * LevelScreen's private static fields, which the waits poll.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

import unnamed.SceneCanvas;

/**
 * A career left from the bar's menu (main menu) and continued after a restart: CAREER offers the
 * pause menu, whose continue opens the bar again as it was left (the day's walk to the table),
 * not the day list.
 */
public class CareerContinueTest {
    /**
     * Reads a private static field of LevelScreen by name through reflection; get(null) works only
     * because the fields are static, and a wrong name throws NoSuchFieldException to the caller.
     */
    static Object bar(String name) throws Exception {
        java.lang.reflect.Field f = LevelScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void theBarIsOpenedAgainAsItWasLeft() throws Exception {
        Emulator emu = Play.toMainMenu();
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == GameMainScreen.gameModeMenu);
        Play.until(emu, -2, () -> GameMainScreen.gameModeMenu.getSelected() == GameMainScreen.gameModeMenu.items.elementAt(2));
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == GameMainScreen.careerMenu);
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == GameMainScreen.careerStoryScreen);
        Play.until(emu, Play.FIRE, () -> GameApp.currentMode == 3);
        // A BooleanSupplier cannot throw checked exceptions, so the reflective read's failure is
        // wrapped in a RuntimeException and the wait fails loudly instead of silently.
        Play.until(emu, -7, () -> {
            try {
                return (Boolean) bar("menuOpen");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Taken before leaving, so the resumed bar can be compared against the player's state at
        // the moment the career was left.
        int state = LevelScreen.actorState[0];
        unnamed.Menu menu = (unnamed.Menu) bar("mainMenu");
        Object mainMenuItem = bar("mainMenuItem");
        Play.until(emu, -2, () -> menu.getSelected() == mainMenuItem);
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == GameMainScreen.mainMenu);
        assertTrue("the career is saved", Emulator.records("career") != null);
        // Clears LevelScreen's static state, so the resume must come from the saved "career"
        // record and not from values still held in memory.
        LevelScreen.resetLevelState(); // as after a restart

        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == GameMainScreen.gameModeMenu);
        Play.until(emu, -2, () -> GameMainScreen.gameModeMenu.getSelected() == GameMainScreen.gameModeMenu.items.elementAt(2));
        Play.until(emu, Play.FIRE, () -> SceneCanvas.currentScene == RecordsTest.scene("pauseMenu"));
        Object resume = RecordsTest.scene("resumeButton");
        Play.until(emu, -2, () -> GameMainScreen.pauseMenu.getSelected() == resume);
        // Waits for either outcome, the bar or the day list, so the next assertion reports which
        // one was reached instead of the wait timing out.
        Play.until(emu, Play.FIRE, () -> GameApp.currentMode == 3 || SceneCanvas.currentScene == GameMainScreen.careerMenu);
        assertEquals("the bar, not the day list", 3, GameApp.currentMode);
        assertEquals("the player as he was left (on his way to the table)", state, LevelScreen.actorState[0]);
    }
}
