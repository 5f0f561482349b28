package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.control.GuiControl;
import com.dorbeno.j2me.lib.gui.layout.MenuLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.test.Emulator;

/** Starts the game to its main menu and walks its menus with the phone keys. */
final class Driver {
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    final Emulator e;

    Driver() {
        e = Emulator.start("com.dorbeno.j2me.game.GameApp", 240, 320);
        assertTrue("loaded", e.waitFor(20000, () -> GameApp.gameScreen != null && MainMenuScreen.instance != null));
        for (int i = 0; i < 10 && ScreenStack.currentContainer != MainMenuScreen.mainMenu; i++)
            e.press(FIRE, 500);
        assertTrue("main menu", ScreenStack.currentContainer == MainMenuScreen.mainMenu);
    }

    /** A private static member of MainMenuScreen (its menus and items). */
    static Object menu(String name) throws Exception {
        java.lang.reflect.Field f = MainMenuScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** A private static member of another of the game's classes. */
    static Object field(Class<?> c, String name) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    /** Moves the highlight of the shown menu onto item and selects it. */
    void choose(Object item) {
        e.waitFor(10000, () -> ScreenStack.screenState == ScreenStack.eScreenOpen);
        MenuLayout m = (MenuLayout) ScreenStack.currentContainer;
        for (int i = 0; i < 20 && m.getSelected() != item; i++)
            e.press(DOWN, 150);
        assertTrue("item in " + m, m.getSelected() == item);
        e.press(FIRE, 700);
    }

    /** The back soft key, once the shown screen has opened. */
    void back() {
        e.waitFor(10000, () -> ScreenStack.screenState == ScreenStack.eScreenOpen);
        e.press(RIGHT_SOFT, 700);
    }

    /** Confirms the shown dialog, once it has opened. */
    void ok() {
        e.waitFor(10000, () -> ScreenStack.screenState == ScreenStack.eScreenOpen);
        e.press(FIRE, 1000);
    }

    /** Presses key until the condition holds (a press can be missed on a slow machine). */
    void until(int key, String what, java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 15 && !done.getAsBoolean(); i++)
            e.press(key, 400);
        assertTrue(what, e.waitFor(1000, done));
    }

    boolean showing(Object screen, int millis) {
        return e.waitFor(millis, () -> ScreenStack.currentContainer == screen);
    }

    /** A new career's first round, won by the in-game "force win" cheat (after the 1-3-7-9 code), to its end. */
    /** A new career from the main menu to its first round, the name entered. */
    void newCareerRound() throws Exception {
        MainMenuScreen m = MainMenuScreen.instance;
        choose(menu("startItem"));
        choose(menu("restartItem"));
        until(LEFT_SOFT, "map", () -> ScreenStack.currentContainer == m.matchScreen);
        until(FIRE, "fishing", () -> ScreenStack.currentContainer == GameApp.gameScreen);
        until(FIRE, "playing", () -> GameScreen.debugMode);
    }

    void winFirstRound() throws Exception {
        newCareerRound();
        for (int key : new int[] { 42, 35, 49, 51, 55, 57 })
            e.press(key, 100);
        until(RIGHT_SOFT, "pause menu", () -> GameScreen.gameMode == 1);
        Object win = field(GameScreen.class, "helpView");
        until(DOWN, "force win", () -> GameScreen.currentFish.getSelected() == win);
        until(FIRE, "round over", () -> GameScreen.gameState.state == 10);
    }
}
