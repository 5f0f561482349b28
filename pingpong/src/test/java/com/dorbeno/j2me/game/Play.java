package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.canvas.GameCore;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.ui.menu.Menu;
import com.dorbeno.j2me.lib.ui.menu.MenuCore;
import com.dorbeno.j2me.test.Emulator;

/** Steps the tests share: start to the main menu, pick an opponent, read the match's state. */
final class Play {
    static final int FIRE = -5, UP = -1, DOWN = -2, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static Emulator toMenu(String... options) {
        Emulator e = Emulator.start(GameApp.class.getName(), 128, 128, options);
        assertTrue("title", e.waitFor(20000, () -> Application.active && GameApp.screenState == 0
                && GameCore.current == GameApp.logoScreen && GameApp.logoScreen.ready));
        for (int i = 0; i < 10 && !e.waitFor(300, () -> GameApp.screenState != 0); i++) {
            e.press(53, 300); // again until the title has taken it, then no more while the menu comes in
        }
        assertTrue("main menu", e.waitFor(5000, () -> GameApp.screenState == 1 && MenuCore.current instanceof Menu
                && MenuCore.transitionState == 1)); // items are chosen once the menu has come in
        return e;
    }

    /** From the main menu: START, then the opponent steps to the right of the first, then FIRE. */
    static void toMatch(Emulator e, int opponent) {
        e.waitFor(2000, () -> MenuCore.transitionState == 1);
        for (int i = 0; i < 10 && !e.waitFor(300, () -> MenuCore.current instanceof OpponentSelectScreen); i++) {
            e.press(FIRE, 300);
        }
        assertTrue("opponent picker", e.waitFor(5000, () -> MenuCore.current instanceof OpponentSelectScreen
                && OpponentSelectScreen.state == 2));
        for (int i = 0; i < 10 && OpponentSelectScreen.selectedOpponent != opponent; i++) e.press(RIGHT, 200);
        assertEquals(opponent, OpponentSelectScreen.selectedOpponent);
        for (int i = 0; i < 10 && !e.waitFor(300, () -> GameApp.screenState == 2); i++) {
            e.press(FIRE, 300);
        }
        assertTrue("match", e.waitFor(5000, () -> GameApp.screenState == 2 && GameCore.current == GameApp.mainScene));
    }

    static GameLogic logic() {
        try {
            java.lang.reflect.Field f = MatchScreen.class.getDeclaredField("logic");
            f.setAccessible(true);
            return (GameLogic) f.get(null);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /** Fire until the rally is on (the computer serves by itself), then waits for the point. */
    static void playPoint(Emulator e) {
        int[] before = {logic().scores[0] + logic().scores[1]};
        assertTrue("serve", e.waitFor(10000, () -> {
            if (logic().gameState == 2) return true;
            e.press(FIRE, 300);
            return logic().gameState == 2;
        }));
        assertTrue("point", e.waitFor(15000, () -> logic().scores[0] + logic().scores[1] > before[0]));
    }
}
