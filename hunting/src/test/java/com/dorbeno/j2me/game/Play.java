package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.test.Emulator;

/** Starts the game as a player does and reads its state; shared by the tests of this module. */
final class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static Emulator emu;

    /** Starts the MIDlet, leaves the title with any key, answers the sound question and waits for the main menu. */
    static Emulator toMainMenu() {
        emu = Emulator.start("com.dorbeno.j2me.game.GameApp", 240, 320);
        assertTrue("loaded", emu.waitFor(20000, () -> Application.loaded && GameApp.mainScreen != null));
        pressUntil('5', () -> ScreenStack.currentContainer == ScreenStack.confirmDialog);
        pressUntil(SOFT_LEFT, () -> ScreenStack.currentContainer == MainMenuScreen.mainMenu);
        waitScreen(MainMenuScreen.mainMenu);
        return emu;
    }

    /** Presses the key, again while the game has not taken it, until the condition holds. */
    static void pressUntil(int key, java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 10 && !emu.waitFor(300, condition); i++) {
            emu.press(key, 200);
        }
        assertTrue("key " + key, emu.waitFor(5000, condition));
    }

    /** Main menu, Start, Career: the career's day intro. */
    static void startCareer() {
        pressUntil(FIRE, () -> ScreenStack.currentContainer != MainMenuScreen.mainMenu
                || ScreenStack.screenState != ScreenStack.eScreenOpen);
        assertTrue(emu.waitFor(8000, () -> ScreenStack.currentContainer != MainMenuScreen.mainMenu
                && ScreenStack.screenState == ScreenStack.eScreenOpen));
        emu.press(DOWN, 250);
        pressUntil(FIRE, () -> ScreenStack.currentContainer == MainMenuScreen.instance.gameSequence);
        waitScreen(MainMenuScreen.instance.gameSequence);
    }

    /** From the day intro past the weapon choice (if there is one) to the map. */
    static void dayIntroToMap() {
        pressUntil(SOFT_LEFT, () -> ScreenStack.currentContainer != MainMenuScreen.instance.gameSequence);
        if (emu.waitFor(1000, () -> GameApp.firstRun)) {
            pressUntil(FIRE, () -> ScreenStack.currentContainer == MainMenuScreen.instance.mapScreen);
        }
        waitScreen(MainMenuScreen.instance.mapScreen);
    }

    /** Round over: fire on to the game sequence's result summary. */
    static void toResults() {
        pressUntil(FIRE, () -> ScreenStack.currentContainer == MainMenuScreen.instance.gameSequence);
        waitScreen(MainMenuScreen.instance.gameSequence);
    }

    /** Waits until the screen is current and its opening transition is over, so it takes keys. */
    static void waitScreen(ScreenLayout screen) {
        java.util.function.BooleanSupplier open = () -> ScreenStack.currentContainer == screen
                && ScreenStack.screenState == ScreenStack.eScreenOpen;
        assertTrue("screen " + screen, emu.waitFor(10000, open));
        nextFrame(); // a screen pushed at once is current and open while its open() still runs (and clears the keys)
        assertTrue("screen " + screen, emu.waitFor(10000, open));
    }

    /** Waits until the game begins its next frame, so the frame running now (and what it opens) is over. */
    static void nextFrame() {
        long frame = Application.timeLastFrame;
        assertTrue("next frame", emu.waitFor(5000, () -> Application.timeLastFrame != frame));
    }

    /** Right soft key: back one screen, once the screen under it has opened. */
    static void back() {
        ScreenLayout from = ScreenStack.currentContainer;
        emu.press(SOFT_RIGHT, 250);
        assertTrue("back", emu.waitFor(8000, () -> ScreenStack.currentContainer != from
                && ScreenStack.screenState == ScreenStack.eScreenOpen));
    }

    static void keys(int... codes) {
        for (int code : codes) {
            emu.press(code, 250);
        }
    }

    /** Main menu, Start, Play: an arcade round on its weapon choice. */
    static void startArcade() {
        pressUntil(FIRE, () -> ScreenStack.currentContainer != MainMenuScreen.mainMenu
                || ScreenStack.screenState != ScreenStack.eScreenOpen);
        assertTrue(emu.waitFor(8000, () -> ScreenStack.screenState == ScreenStack.eScreenOpen
                && ScreenStack.currentContainer instanceof com.dorbeno.j2me.lib.gui.layout.MenuLayout
                && ScreenStack.currentContainer != MainMenuScreen.mainMenu));
        ScreenLayout start = ScreenStack.currentContainer;
        pressUntil(FIRE, () -> ScreenStack.currentContainer != start || ScreenStack.screenState != ScreenStack.eScreenOpen);
        assertTrue("hunt", emu.waitFor(10000, () -> ScreenStack.currentContainer == GameApp.mainScreen
                && GameScreen.level.state == 1));
    }

    /** Fire through the weapon intro until the round is in play. */
    static void fireUntilPlaying() {
        for (int i = 0; i < 10 && !(GameScreen.level.state == 2 && !GameApp.firstRun); i++) {
            emu.press(FIRE, 300);
        }
        assertTrue("playing", emu.waitFor(5000, () -> GameScreen.level.state == 2 && !GameApp.firstRun));
    }

    /** Opens the hunt's pause menu and picks the item held in the named GameScreen field. */
    static void pauseMenu(String item) throws Exception {
        for (int i = 0; i < 5 && ((Integer) field(GameApp.mainScreen, "screenState")) != 1; i++) {
            emu.press(SOFT_RIGHT, 400);
        }
        com.dorbeno.j2me.lib.gui.layout.MenuLayout pause =
                (com.dorbeno.j2me.lib.gui.layout.MenuLayout) field(GameApp.mainScreen, "screenOptions");
        Object wanted = field(GameApp.mainScreen, item);
        for (int i = 0; i < 8 && pause.getSelected() != wanted; i++) {
            emu.press(DOWN, 250);
        }
        emu.press(FIRE, 250);
    }

    static Object field(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }
}
