package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import unnamed.FrontEnd;
import unnamed.GameEngine;
import unnamed.GameScreen;
import unnamed.Screen;

/** Shared steps: start at the main menu, pick menu lines, wait for the hunt to run. */
final class Play {
    static final int UP = 50, DOWN = 56, FIRE = 53;

    static Emulator toMenu() {
        Emulator e = Emulator.start("com.dorbeno.j2me.game.GameApp", 240, 408);
        assertTrue("main menu", e.waitFor(15000, () -> FrontEnd.instance != null && FrontEnd.mainMenu != null
                && FrontEnd.instance.menuItems == FrontEnd.mainMenu && Screen.active == FrontEnd.instance
                && GameApp.game != null));
        // The MIDlet may come up paused, as after an interruption: 5 continues.
        if (e.waitFor(1500, () -> GameScreen.inMenu)) e.press(FIRE, 300);
        assertTrue("continued", !GameScreen.inMenu);
        return e;
    }

    /** Moves down to the given line of the shown panel and chooses it. */
    static void choose(Emulator e, int downs) {
        for (int i = 0; i < downs; i++) e.press(DOWN, 150);
        e.press(FIRE, 400);
    }

    /** Waits for the hunt proper (phase 2), pressing fire through the briefings. */
    static void toHunt(Emulator e) {
        assertTrue("the hunt runs", e.waitFor(20000, () -> {
            if (Screen.active != GameApp.game) return false;
            if (GameEngine.logic.phase == 2) return true;
            if (GameEngine.logic.phase < 2) e.press(FIRE, 300);
            return false;
        }));
    }
}
