package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.test.Emulator;

/** Starts the MIDlet and plays the steps the tests share, as a player presses them. */
final class Play {
    static final int ANY = 53, FIRE = -5, YES = -6, BACK = -7, UP = -1, DOWN = -2;

    static Emulator toMainMenu(String... options) {
        Emulator emu = Emulator.start(GameApp.class.getName(), 240, 320, options);
        assertTrue("loaded", emu.waitFor(20000, () -> Application.loaded));
        emu.press(ANY, 500);                                  // leaves the splash
        assertTrue("sound prompt", emu.waitFor(5000, () -> ScreenStack.currentContainer == ScreenStack.confirmDialog));
        emu.press(YES, 800);                                  // sound on
        assertTrue("main menu", emu.waitFor(5000, () -> ScreenStack.currentContainer == FrontEnd.menuMain));
        return emu;
    }

    /** Presses the key (at most 8 times) until the condition holds; a slow machine may miss a press. */
    static boolean until(Emulator emu, int key, java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 8 && !condition.getAsBoolean(); i++) {
            emu.press(key, 700);
        }
        return emu.waitFor(1500, condition);
    }

    /** Waits until the yes/no question has opened (keys are not read while it opens), then yes. */
    static void yes(Emulator emu) {
        assertTrue("question", emu.waitFor(5000, () -> ScreenStack.currentContainer == ScreenStack.confirmDialog
                && ScreenStack.screenState == ScreenStack.eScreenOpen));
        emu.press(YES, 700);
    }

    /** Play, quick match, default difficulty, frames, shot clock and game type, name, opponent. */
    static void quickMatch(Emulator emu) {
        for (int i = 0; i < 6; i++) {
            emu.press(FIRE, 700);
        }
        assertTrue("name entry", ScreenStack.currentContainer == FrontEnd.editProfile);
        emu.press(YES, 700);
        assertTrue("opponent", ScreenStack.currentContainer == FrontEnd.versusScreen);
        emu.press(FIRE, 700);
        assertTrue("frame on", emu.waitFor(5000, () -> ScreenStack.currentContainer == GameApp.gameScreen));
    }

    /** Fire through the break decision, cue ball placing, aim, spin and power until the shot. */
    static void shoot(Emulator emu) {
        for (int i = 0; i < 8 && GameScreen.game.currentState != GameLogic.statePlayShot; i++) {
            emu.press(FIRE, 700);
        }
    }
}
