package com.dorbeno.j2me.engine;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dorbeno.j2me.test.Emulator;

/** The MIDlet starts, asks the first-run questions and reaches the main menu. */
public class StartTest {

    static final int FIRE = -5;

    static boolean reach(Emulator emu, int state) {
        return emu.waitFor(8000, () -> GameController.currentState == state);
    }

    /** Presses a key (a few times at most) until the front end is in the given state. */
    static boolean pressUntil(Emulator emu, int key, int state) {
        for (int i = 0; i < 6 && GameController.currentState != state; i++) {
            emu.press(key, 400);
        }
        return GameController.currentState == state;
    }

    /** Starts the game and answers the first-run questions (language, sound, splash). */
    static Emulator toMainMenu() {
        Emulator emu = Emulator.start("com.dorbeno.j2me.engine.MIDletMM", 640, 360);
        assertTrue("language menu", reach(emu, 9));
        assertTrue("sound menu", pressUntil(emu, FIRE, 8));
        assertTrue("splash", pressUntil(emu, FIRE, 7));
        assertTrue("main menu", pressUntil(emu, FIRE, 4));
        return emu;
    }

    @Test
    public void firstRunReachesMainMenu() throws Exception {
        toMainMenu();
        // the language answer loads its text table and is saved with the settings
        assertTrue(GameController.languageIndex == 0);
        assertTrue(GameController.text.getText(35).startsWith("TEXT"));
        assertTrue(Emulator.records("SETTINGS") != null);
    }
}
