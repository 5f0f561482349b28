package unnamed;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.game.GameState;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.test.Emulator;

import java.util.function.BooleanSupplier;

/** Starts the game as a player does (keys: '5' fire, -1..-4 up/down/left/right, -6/-7 soft keys). */
final class Play {

    static final int FIRE = '5', UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, BACK = -7;

    final Emulator emulator = Emulator.start("com.dorbeno.j2me.game.GameApp", 240, 320);

    Play() {
        assertTrue("started", emulator.waitFor(20000, () -> Application.gameReady && GameApp.game != null));
    }

    /** Presses key until the condition holds (a press may be missed on a slow machine). */
    void until(String what, int key, BooleanSupplier done) {
        until(what, key, done, 600);
    }

    /** As until, waiting longer for each press to be seen where a second press would go too far. */
    void until(String what, int key, BooleanSupplier done, int patience) {
        for (int i = 0; i < 40 && !done.getAsBoolean(); i++) {
            emulator.press(key, 150);
            emulator.waitFor(patience, done);
        }
        assertTrue(what + " (phase " + state().phase + ", menu " + screen("activeMenu") + ", step " + screen("ballsBowled") + ")", done.getAsBoolean());
    }

    /** A private field of the match screen. */
    static int screen(String name) {
        return get(GameApp.game, name);
    }

    /** A private int field of a screen. */
    static int get(Object owner, String name) {
        return ((Number) field(owner, name)).intValue();
    }

    static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static CricketMatch state() {
        return GameState.matchState;
    }

    /** Answers the sound question with yes; on the main menu. */
    Play mainMenu() {
        until("sound question", FIRE, () -> GameEngine.currentScreen == GameEngine.dialogScreen);
        until("main menu", FIRE, () -> GameEngine.currentScreen == MainScreen.mainMenu && GameEngine.state == 1);
        return this;
    }

    /** Moves the open menu's cursor to item n and selects it, until the condition holds. */
    void pick(Navigator menu, int n, String what, BooleanSupplier done) {
        for (int i = 0; i < 20 && !done.getAsBoolean(); i++) {
            to(menu, n); // again before each press: fire on another item would open that one
            if (menu.index == n) {
                emulator.press(FIRE, 150);
            }
            emulator.waitFor(600, done);
        }
        assertTrue(what + " (cursor at " + menu.index + ")", done.getAsBoolean());
    }

    /** Moves the open menu's cursor to item n. */
    void to(Navigator menu, int n) {
        for (int i = 0; i < 20 && menu.index != n; i++) {
            int before = menu.index;
            emulator.press(menu.index < n ? DOWN : UP, 100);
            emulator.waitFor(1500, () -> menu.index != before);
            // until a frame has seen the release: a fire read with it would move once more
            emulator.waitFor(1500, () -> (BaseCanvas.frameKeyFlags & 0x9) == 0);
        }
    }

    /** Game select, then the given mode (0 one-day ... 5 nets) opens match setup. */
    Play mode(int level) {
        if (GameApp.mode == 0) {
            mainMenu();
        }
        pick(MainScreen.mainMenu, 1, "game select", () -> GameEngine.currentScreen == MainScreen.gameSelectMenu && GameEngine.state == 1);
        pick(MainScreen.gameSelectMenu, level + 1, "match setup", () -> GameEngine.currentScreen == MainScreen.selectScreen);
        return this;
    }

    /** One-day international with the setup as it stands: the match screen, phase 0. */
    Play match() {
        mode(0);
        until("match", FIRE, () -> GameApp.mode == 2 && state().phase == 0);
        return this;
    }

    /** In-game menu, restart, yes: the match starts again. */
    void restart() {
        until("in-game menu", LEFT_SOFT, () -> screen("activeMenu") == GameState.SCREEN_MATCH);
        pick(GameState.inputMenu, 2, "restart?", () -> Boolean.TRUE.equals(field(GameApp.game, "gameOver")));
        pick((Navigator) field(GameApp.game, "restartMenu"), 2, "restarted", () -> screen("activeMenu") == 0 && state().phase == 0);
    }

    /** Through the intro (teams, tip, batting order, coin toss, bat or bowl) to phase 1, batting or bowling first. */
    Play toss(boolean bat) {
        for (int i = 0; i < 6; i++) {
            until("coin toss", FIRE, () -> screen("introStep") == 4);
            until("toss decided", FIRE, () -> screen("introStep") >= 5);
            if (screen("introStep") == 5) {
                until(bat ? "bat" : "bowl", RIGHT, () -> screen("animTimer") == (bat ? 0 : 1));
                until("first ball", FIRE, () -> state().phase >= 1);
            }
            if (state().battingSide == (bat ? 0 : 1)) {
                return this;
            }
            restart();
        }
        throw new AssertionError("the toss went the other way six times");
    }

    /** Bowls on with fire until the condition holds, the bounce cursor stopped on the middle of the pitch by code (one stopped off it can bowl wide after wide). */
    void bowlUntil(String what, BooleanSupplier done) {
        CricketMatch m = state();
        for (int i = 0; i < 80 && !done.getAsBoolean(); i++) {
            if (m.phase == 5 && GameState.cameraMode < 2) {
                Application.display.callSerially(() -> {
                    GameState.cameraMode = 2;
                    m.strokeAngleX = m.strokeAngleY = 32768;
                });
            } else {
                emulator.press(FIRE, 0);
            }
            emulator.waitFor(300, done);
        }
        assertTrue(what + " (phase " + m.phase + ")", done.getAsBoolean());
    }
}
