package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.ui.FocusGroup;
import com.dorbeno.j2me.lib.ui.SceneCanvas;
import com.dorbeno.j2me.test.Emulator;

/** Starts the game to its main menu and picks menu items with the keys, as a player does. */
final class Play {
    static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5;

    static Emulator toMainMenu() {
        Emulator emu = Emulator.start("com.dorbeno.j2me.game.GameApp", 128, 128);
        assertTrue("title", emu.waitFor(10000, () -> GameApp.gameScreen != null && GameApp.state == 0));
        emu.press(53, 300);
        assertTrue("main menu", emu.waitFor(10000, () -> SceneCanvas.currentScreen == MainMenuScreen.mainMenu && SceneCanvas.state == 1));
        return emu;
    }

    /**
     * Presses fire at the table, each time the screen is ready, until the engine reaches state on
     * the player's turn; a pro that won the toss plays its visits meanwhile (fire passes its results
     * and a frame's result).
     */
    static void fireUntil(Emulator emu, int state) {
        long end = System.currentTimeMillis() + 120000;
        while (!(PoolGame.engine.state == state && mine()) && System.currentTimeMillis() < end) {
            int st = PoolGame.engine.state;
            if (PoolGame.screenState == 0 && st != 5 && (mine() || st == 21 || st == 0 || st == 6 || st == 15 || st == 17 || st == 12)) {
                emu.press(FIRE, 400);
            } else {
                Emulator.sleep(100);
            }
        }
        assertTrue("state " + state, PoolGame.engine.state == state && mine());
    }

    /** The turn is the player's: player 1's, or anyone's when players pass the phone. */
    static boolean mine() {
        return PoolGame2.activePlayer == 0 || PoolGame2.nominationMode == 0;
    }

    /** Presses fire once on the table's screen in state from (again only if the press was lost), until it leaves it. */
    static void fireOnce(Emulator emu, int from) {
        for (int i = 0; i < 5 && PoolGame.engine.state == from; i++) {
            emu.waitFor(10000, () -> PoolGame.screenState == 0);
            emu.press(FIRE, 300);
            emu.waitFor(5000, () -> PoolGame.engine.state != from);
        }
        assertTrue("left state " + from, PoolGame.engine.state != from);
    }

    /** Moves the focus of the game menu to item index, waiting for each move, and presses fire on it. */
    static void pickGameMenu(Emulator emu, int index) {
        for (int i = 0; i < 10 && PoolGame.gameScreen.focusIndex != index; i++) {
            int from = PoolGame.gameScreen.focusIndex;
            emu.press(DOWN, 150);
            emu.waitFor(5000, () -> PoolGame.gameScreen.focusIndex != from);
        }
        assertTrue("focus on " + index, PoolGame.gameScreen.focusIndex == index);
        // Fire again only while the menu stays as it was (a press can be missed on a loaded machine).
        for (int i = 0; i < 3 && GameApp.state == 2 && PoolGame.isShowingHelp && PoolGame.gameScreen.focusIndex == index; i++) {
            emu.press(FIRE, 300);
            emu.waitFor(10000, () -> GameApp.state != 2 || !PoolGame.isShowingHelp);
        }
    }

    /** Answers yes to the question on show: fire, again only while the question stays. */
    static void yes(Emulator emu) {
        for (int i = 0; i < 5 && SceneCanvas.currentScreen == SceneCanvas.textDialog; i++) {
            emu.press(FIRE, 300);
            emu.waitFor(5000, () -> SceneCanvas.currentScreen != SceneCanvas.textDialog);
        }
    }

    /** Opens the game menu from aiming: BACK goes to cue placement first while the ball is in hand. */
    static void openGameMenu(Emulator emu) {
        for (int i = 0; i < 2 && !PoolGame.isShowingHelp; i++) {
            emu.waitFor(3000, () -> PoolGame.screenState == 0);
            emu.press(-7, 300);
        }
        assertTrue("game menu", emu.waitFor(2000, () -> PoolGame.isShowingHelp));
    }

    /** Moves the focus of the menu on screen to item index and presses fire on it. */
    static void pick(Emulator emu, int index) {
        assertTrue("menu ready", emu.waitFor(5000, () -> SceneCanvas.currentScreen instanceof FocusGroup && SceneCanvas.state == 1));
        FocusGroup menu = (FocusGroup) SceneCanvas.currentScreen;
        for (int i = 0; i < 10 && menu.focusIndex != index; i++) {
            emu.press(DOWN, 150);
        }
        assertTrue("focus on " + index, menu.focusIndex == index);
        emu.press(FIRE, 100);
        emu.waitFor(3000, () -> SceneCanvas.currentScreen != menu && SceneCanvas.state == 1);
    }
}
