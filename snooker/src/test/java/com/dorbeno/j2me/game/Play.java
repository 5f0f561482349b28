package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.control.GuiControl;
import com.dorbeno.j2me.lib.gui.layout.MenuLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.test.Emulator;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Starts the MIDlet and plays the steps the tests share, as a player presses them. */
final class Play {
    static final int ANY = 53, FIRE = -5, YES = -6, BACK = -7, UP = -1, DOWN = -2;

    static Emulator toMainMenu(String... options) {
        Emulator emu = Emulator.start(GameApp.class.getName(), 240, 320, options);
        assertTrue("loaded", emu.waitFor(60000, () -> Application.loaded));
        // Any key leaves the splash; no more keys once it has (a slow machine opens the prompt
        // late, and one more key would answer it).
        assertTrue("splash left", until(emu, ANY, () -> GameApp.applicationState != GameApp.eStateSplashScreen));
        assertTrue("sound prompt", emu.waitFor(10000, () -> ScreenStack.currentContainer == ScreenStack.confirmDialog
                && ScreenStack.screenState == ScreenStack.eScreenOpen));
        assertTrue("main menu", until(emu, YES, () -> ScreenStack.currentContainer == FrontEnd.menuMain));  // sound on
        return emu;
    }

    /** Presses the key (at most 10 times) until the condition holds; a slow machine may miss a press. */
    static boolean until(Emulator emu, int key, BooleanSupplier condition) {
        for (int i = 0; i < 10 && !condition.getAsBoolean(); i++) {
            emu.press(key, 700);
        }
        return emu.waitFor(1500, condition);
    }

    /**
     * Chooses an item of the pause menu as a player does, until done holds: back (which opens the
     * menu while aiming or during a shot, and steps back from spin and power), fire on otherwise;
     * down to the item, fire, and yes to the question. Another menu that opened is closed by back.
     */
    static boolean pauseMenu(Emulator emu, GuiControl item, BooleanSupplier done) {
        return pauseMenu(emu, GameScreen.menuPause, item, done);
    }

    /** The same with the practice menu, which practice opens instead of the pause menu. */
    static boolean pauseMenu(Emulator emu, MenuLayout menu, GuiControl item, BooleanSupplier done) {
        for (int i = 0, moves = 0; i < 30 && !done.getAsBoolean(); i++) {
            int state = GameScreen.game.currentState;
            if (ScreenStack.currentContainer == ScreenStack.confirmDialog) {
                emu.press(YES, 700);
            } else if (GameScreen.dialogOpen && menu.getSelected() == item) {
                emu.press(FIRE, 700);
            } else if (GameScreen.dialogOpen) {
                emu.press(++moves % 8 == 0 ? BACK : DOWN, 400);
            } else {
                emu.press((state >= GameLogic.stateAim && state <= GameLogic.statePlayShot)
                        || state == GameLogic.stateMoveBall ? BACK : FIRE, 700);
            }
        }
        return emu.waitFor(5000, done);
    }

    /**
     * Runs r between two of the program's own paints: a paint of the test thread running beside
     * one of the program's shares its buffer and state, and on a busy machine they overlap.
     */
    static void serially(Emulator emu, Runnable r) {
        AtomicBoolean done = new AtomicBoolean();
        Application.display.callSerially(() -> {
            r.run();
            done.set(true);
        });
        assertTrue("ran", emu.waitFor(5000, done::get));
    }

    /** The screen, painted between two of the program's own paints. */
    static int[] screen(Emulator emu) {
        AtomicReference<int[]> shot = new AtomicReference<>();
        serially(emu, () -> shot.set(emu.screen()));
        return shot.get();
    }

    /** Waits until the yes/no question has opened (keys are not read while it opens), then yes. */
    static void yes(Emulator emu) {
        assertTrue("question", emu.waitFor(5000, () -> ScreenStack.currentContainer == ScreenStack.confirmDialog
                && ScreenStack.screenState == ScreenStack.eScreenOpen));
        emu.press(YES, 700);
    }

    /** Play, quick match, default difficulty, frames, shot clock and game type, name, opponent. */
    static void quickMatch(Emulator emu) {
        assertTrue("name entry", until(emu, FIRE, () -> ScreenStack.currentContainer == FrontEnd.editProfile));
        assertTrue("opponent", until(emu, YES, () -> ScreenStack.currentContainer == FrontEnd.versusScreen));
        assertTrue("frame on", until(emu, FIRE, () -> ScreenStack.currentContainer == GameApp.gameScreen));
    }

    /** Fire through the break decision, cue ball placing, aim, spin and power until the shot. */
    static void shoot(Emulator emu) {
        for (int i = 0; i < 8 && GameScreen.game.currentState != GameLogic.statePlayShot; i++) {
            emu.press(FIRE, 700);
        }
    }
}
