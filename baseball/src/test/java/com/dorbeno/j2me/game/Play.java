package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import game.engine.BaseballScreen;
import game.engine.Menu;
import game.engine.ScreenManager;
import game.engine.TribalGame;

/** Starts the game and walks its menus as a player does. */
final class Play {
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    final Emulator emu;

    Play() {
        emu = Emulator.start(GameApp.class.getName(), 176, 220);
        assertTrue("main menu", emu.waitFor(10000, () -> GameApp.mode == 1 && ScreenManager.currentScreen == TribalGame.mainMenu));
        emu.waitFor(500, () -> false);                  // a player looks at the menu first
    }

    static Object field(Class<?> c, String name) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int[] unlocked() {
        return (int[]) field(TribalGame.class, "unlockedLevels");
    }

    /** Waits for what the player waits to see, then a moment as a player takes to react. */
    void until(String what, java.util.function.BooleanSupplier condition) {
        assertTrue(what, emu.waitFor(10000, condition));
        emu.waitFor(150, () -> false);
    }

    /** Presses the key until the condition holds (a slow machine may miss a press). */
    void pressUntil(String what, int key, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            emu.press(key, 0);
            emu.waitFor(1200, condition);
        }
        until(what, condition);
    }

    /** Moves the highlight of the menu on screen to item k, then presses fire until it acts. */
    void choose(Menu menu, int k) {
        long end = System.currentTimeMillis() + 10000;
        while (menu.selected != k && System.currentTimeMillis() < end) {
            int was = menu.selected;
            emu.press(DOWN, 0);
            emu.waitFor(600, () -> menu.selected != was);
        }
        assertTrue("item " + k + " selectable", menu.selected == k);
        Object screen = ScreenManager.currentScreen;
        int mode = GameApp.mode;
        boolean paused = BaseballScreen.paused;
        pressUntil("item " + k + " acts", FIRE, () -> ScreenManager.currentScreen != screen
                || GameApp.mode != mode || BaseballScreen.paused != paused);
    }

    /** Any key takes the match's start prompt away. */
    void dismissPrompt() {
        pressUntil("start prompt gone", FIRE, () -> !BaseballScreen.transitioning);
    }

    /** The pause menu opens. */
    void pause() {
        pressUntil("paused", RIGHT_SOFT, () -> BaseballScreen.paused);
    }

    void choose(String menuField, int k) {
        Menu menu = (Menu) field(TribalGame.class, menuField);
        until(menuField + " shown", () -> ScreenManager.currentScreen == menu);
        choose(menu, k);
    }

    /** Lets the match end now with the given score: the game leaves it after its end delay. */
    void finishMatch(int mine, int theirs) {
        dismissPrompt();
        BaseballScreen.gameState.scores[0] = mine;
        BaseballScreen.gameState.scores[1] = theirs;
        BaseballScreen.gameState.delayMs = 0;
        BaseballScreen.intro = true;
        until("match left", () -> GameApp.mode == 1);
    }

    static Object screen(String name) {
        return field(TribalGame.class, name);
    }

    /** From the main menu: PLAY, SOLO, the first world, its opponent card: the match starts. */
    void startSolo() {
        choose(TribalGame.mainMenu, 1);
        choose("modeMenu", 1);
        choose("worldMenu", 1);
        until("opponent card", () -> ScreenManager.currentScreen == field(TribalGame.class, "statsScreen"));
        pressUntil("match", FIRE, () -> GameApp.mode == 2 && BaseballScreen.isInPlay());
    }
}
