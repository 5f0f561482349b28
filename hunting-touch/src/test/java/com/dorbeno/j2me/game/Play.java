package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import com.dorbeno.j2me.lib.sys.Application;

import java.util.function.BooleanSupplier;

import unnamed.BoneLookup;
import unnamed.Button;
import unnamed.ButtonPanel;
import unnamed.FrontEnd;
import unnamed.GameEngine;
import unnamed.GameScreen;
import unnamed.HuntSim;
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
        if (e.waitFor(1500, () -> GameScreen.inMenu)) {
            assertTrue("continued", e.waitFor(5000, () -> {
                if (!GameScreen.inMenu) return true;
                e.press(FIRE, 300);
                return false;
            }));
        }
        return e;
    }

    /** Moves the selection of the shown panel down the given number of lines and chooses the line. */
    static void choose(Emulator e, int downs) {
        choose(e, downs, null);
    }

    /** As choose(e, downs), pressing fire again until done holds (null: once). */
    static void choose(Emulator e, int downs, BooleanSupplier done) {
        ButtonPanel panel = Screen.active == FrontEnd.instance ? FrontEnd.instance.menuItems : GameEngine.activeScreen;
        int line = panel.selectedIndex;
        for (int i = 0; i < downs; i++) {
            do line = (line + 1) % panel.buttons.size();
            while (!((Button) panel.buttons.elementAt(line)).selectable || ((Button) panel.buttons.elementAt(line)).hidden);
        }
        pick(e, panel, (Button) panel.buttons.elementAt(line), done);
    }

    /** Waits for the hunt proper (phase 2), pressing fire through the briefings (and a pause a slow start brings). */
    static void toHunt(Emulator e) {
        boolean runs = e.waitFor(20000, () -> {
            if (Screen.active != GameApp.game) return false;
            if (GameEngine.logic.phase == 2) return true;
            if (GameEngine.logic.phase < 2 || GameScreen.inMenu) e.press(FIRE, 300); // on, or out of a pause
            return false;
        });
        assertTrue("the hunt runs (phase " + GameEngine.logic.phase + ", queued " + HuntSim.queueState + ", overlay "
                + GameEngine.gameState + ", end " + GameEngine.endReason + ", clock " + GameEngine.timeLeftMs + ", paused " + GameScreen.inMenu + ", game shown " + (Screen.active == GameApp.game) + ")", runs);
    }

    /** Moves the panel's selection onto the button and chooses it, pressing again until done holds (null: once). */
    static void pick(Emulator e, ButtonPanel panel, Button button, BooleanSupplier done) {
        boolean[] fired = {false};
        assertTrue("chosen", e.waitFor(15000, () -> {
            if (done == null ? fired[0] : done.getAsBoolean()) return true;
            if (panel.buttons.elementAt(panel.selectedIndex) != button) e.press(DOWN, 250);
            else {
                e.press(FIRE, 500);
                fired[0] = true;
            }
            return false;
        }));
    }

    /** Runs r on the game's thread, between two of its steps. */
    static void onGameThread(Emulator e, Runnable r) {
        boolean[] done = {false};
        Application.display.callSerially(() -> { r.run(); done[0] = true; });
        assertTrue("ran", e.waitFor(5000, () -> done[0]));
    }

    /** Shoots the animal in the head with the current weapon (HuntSim.shoot, as a fired shot does); false if no point of its head is free. */
    static boolean headShot(int i) {
        HuntSim sim = GameEngine.logic;
        BoneLookup animal = GameApp.game.animals[i];
        int head = HuntSim.headBone[sim.animalType[i]];
        int[] feet = new int[3];
        GameEngine.projectPoint(feet, sim.positions[i]);
        for (int y = animal.top; y < animal.bottom; y++) {
            for (int x = animal.left; x < animal.right; x++) {
                if (animal.hitTest(x, y, -1) == head && GameApp.game.hitTestScreen(feet[0] + x, feet[1] + y)
                        && GameEngine.hitType == 0 && GameEngine.hitIndex == i && GameEngine.hitBone == head) {
                    sim.shoot(feet[0] + x, feet[1] + y);
                    return true;
                }
            }
        }
        return false;
    }
}
