package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import unnamed.SceneCanvas;

/** Starts the game to its main menu and presses keys as a player does, until a state holds. */
final class Play {
    static final int FIRE = -5, LEFT_SOFT = -6, KEY5 = 53;

    static Emulator toMainMenu() {
        Emulator emu = Emulator.start("com.dorbeno.j2me.game.GameApp", 240, 320);
        assertTrue("screens built", emu.waitFor(15000, () -> GameApp.levelScreen != null && GameApp.hiscores != null));
        until(emu, LEFT_SOFT, () -> SceneCanvas.currentScene == GameMainScreen.mainMenu);
        return emu;
    }

    /** Presses key (then waits a little) until the condition holds; fails after ten presses. */
    static void until(Emulator emu, int key, java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 10 && !emu.waitFor(400, condition); i++) {
            emu.press(key, 100);
        }
        assertTrue(emu.waitFor(10000, condition));
    }

    /** Main menu, then the mode list's sixth entry, multiplayer: a two-player game, no computer. */
    static Emulator toMultiplayer() {
        Emulator emu = toMainMenu();
        until(emu, FIRE, () -> SceneCanvas.currentScene == GameMainScreen.gameModeMenu);
        until(emu, -2, () -> GameMainScreen.gameModeMenu.getSelected() == GameMainScreen.gameModeMenu.items.elementAt(5));
        until(emu, FIRE, () -> Match.mode == 0 && SceneCanvas.currentScene != GameMainScreen.gameModeMenu);
        return emu;
    }

    /** A multiplayer game's break, played and judged. */
    static Emulator multiplayerBreak() {
        Emulator emu = toMultiplayer();
        until(emu, FIRE, () -> GameApp.currentMode == 2);
        until(emu, KEY5, () -> Match.phase == 4);
        assertTrue("shot judged", emu.waitFor(40000, () -> Match.phase == 5));
        return emu;
    }

    /**
     * Wins the frame at the table with the game's own cheat (#1379: every frame's end goes to the
     * player; its progress raise kept off), by giving up from the in-game menu, to the frame's
     * result (state 12).
     */
    static void winFrame(Emulator emu) throws Exception {
        java.lang.reflect.Field raised = GameMainScreen.class.getDeclaredField("initialized");
        raised.setAccessible(true);
        raised.set(null, true);
        unnamed.BaseCanvas.cheatActive = true;
        for (int i = 0; i < 60 && !emu.waitFor(500, () -> Match.phase == 1 && !Match.ballInPlay); i++) {
            if (Match.phase != 4 && Match.phase != 1) {
                emu.press(FIRE, 100);
            }
        }
        until(emu, -7, () -> (Boolean) ConcedeTest.field("dialogOpen"));
        until(emu, -2, () -> GameScreen.mainMenu.getSelected() == ConcedeTest.field("continueButton"));
        until(emu, FIRE, () -> Match.shotEnded);
        assertTrue("the frame's result", emu.waitFor(10000, () -> Match.phase == 12));
    }
}
