package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gui.layout.MenuLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.test.Emulator;

/** Plays the MIDlet by its keys (fire, up, down, soft keys) for the tests. */
final class Play {
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, BACK = -7, STAR = 42;
    static Emulator emu;

    /** Starts the MIDlet and goes past the title (with titleKey) and the sound question. */
    static void toMainMenu(int titleKey) {
        emu = Emulator.start(GameApp.class.getName(), 240, 320);
        assertTrue("loaded", emu.waitFor(30000, () -> Application.loaded && GameApp.state == 0));
        emu.press(titleKey, 500);
        assertTrue("sound question", atConfirm(10000));
        keys(FIRE);
        assertTrue("main menu", at(MainMenuScreen.mainMenu));
    }

    static Object field(Class<?> type, String name) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void keys(int... codes) {
        for (int code : codes) {
            emu.press(code, 600);
        }
    }

    /**
     * Presses the key and waits until the game has painted ten frames since: it has read the key
     * (the key goes before those paints in the emulator's queue, and the game paints once a frame),
     * so what is read next shows what the key did.
     */
    static void read(int key) {
        int frame = BaseScreen.frameNumber;
        emu.press(key, 0);
        emu.waitFor(10000, () -> BaseScreen.frameNumber - frame >= 10);
    }

    /**
     * Presses the key again while the game has not taken it, at most five times; whether taken holds.
     * The pause menu drops a key that lands while its frame runs: it clears the keys after reading
     * them, which a loaded machine makes likely (the frame's thread waits there for a core).
     */
    static boolean press(int key, java.util.function.BooleanSupplier taken) {
        for (int i = 0; i < 5 && !taken.getAsBoolean(); i++) {
            read(key);
        }
        return taken.getAsBoolean();
    }

    static boolean at(ScreenLayout screen) {
        return at(screen, 10000);
    }

    /** As at(screen), waiting up to millis (the front end rebuilt from the table takes long on a loaded machine). */
    static boolean at(ScreenLayout screen, int millis) {
        return emu.waitFor(millis, () -> ScreenStack.currentContainer == screen && ScreenStack.screenState == ScreenStack.eScreenOpen);
    }

    /**
     * As at(confirmDialog, millis), the dialog read at each poll: each question is a new one, made once the
     * front end is rebuilt (the title's key, quit), maybe after the key's press returned.
     */
    static boolean atConfirm(int millis) {
        return emu.waitFor(millis, () -> ScreenStack.currentContainer == ScreenStack.confirmDialog && ScreenStack.screenState == ScreenStack.eScreenOpen);
    }

    /** Starts a two-player frame of 6 reds and waits until player one aims. */
    static void toTwoPlayerFrame() throws Exception {
        toMainMenu(FIRE);
        choose(0);
        assertTrue(at((ScreenLayout) field(MainMenuScreen.class, "controlsMenu")));
        choose(5);
        assertTrue("difficulty", at((ScreenLayout) field(MainMenuScreen.class, "difficultyMenu")));
        choose(1);
        assertTrue("playing", emu.waitFor(20000, () -> GameApp.state == 2));
        for (int i = 0; i < 10 && PoolGameScreen.gameLogic.state != 2; i++) {
            keys(FIRE);
        }
        assertTrue("aiming", PoolGameScreen.gameLogic.state == 2);
    }

    /** From the title (with titleKey), new career, the tour, and fire on the tour's screens until its first match is played. */
    static void toTourMatch(int titleKey) throws Exception {
        toMainMenu(titleKey);
        choose(0);
        assertTrue(at((ScreenLayout) field(MainMenuScreen.class, "controlsMenu")));
        choose(4);
        assertTrue(at((ScreenLayout) field(MainMenuScreen.class, "chooseMenu")));
        choose(1);
        assertTrue("tour", at(MainMenuScreen.levelSelectScreen));
        for (int i = 0; i < 60 && GameApp.state != 2; i++) {
            emu.press(FIRE, 300);
        }
        assertTrue("a tour match", GameApp.state == 2);
    }

    /** Moves the selection of the menu on show to its item at index, then selects it. */
    static void choose(int index) {
        MenuLayout menu = (MenuLayout) ScreenStack.currentContainer;
        for (int i = 0; i < 12 && menu.iSelected != index; i++) {
            keys(DOWN);
        }
        assertTrue("item " + index, menu.iSelected == index);
        keys(FIRE);
    }

    /** Opens the pause menu (aiming, placing the cue ball or during a shot) and picks CHEAT: FORCE WIN (cheats on: '*' on the title); the frame ends. */
    static void forceWin() throws Exception {
        for (int i = 0; i < 60 && !PoolGameScreen.menuOpen; i++) {
            int state = PoolGameScreen.gameLogic.state;
            keys(state >= 2 && state <= 5 || state == 10 ? BACK : FIRE);
        }
        MenuLayout menu = (MenuLayout) field(PoolGameScreen.class, "currentMenu");
        int cheat = menu.controlList.indexOf(field(PoolGameScreen.class, "cheatItem"));
        for (int i = 0; i < 12 && menu.iSelected != cheat; i++) {
            keys(DOWN);
        }
        keys(FIRE);
        assertTrue("frame won", emu.waitFor(10000, () -> PoolTable.gameOver && PoolGameScreen.gameLogic.state == 12));
        // the frame's end: fire leaves it, for the next frame or, the match over, for the front end
        for (int i = 0; i < 10 && GameApp.state == 2 && PoolTable.gameOver; i++) {
            keys(FIRE);
        }
    }
}
