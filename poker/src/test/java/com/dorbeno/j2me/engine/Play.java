package com.dorbeno.j2me.engine;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

/** Starts the game and plays it through its keys, as a player would. */
final class Play {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6;

    final Emulator emu = Emulator.start("com.dorbeno.j2me.engine.MIDletMM", 640, 360);

    boolean reach(int state) {
        return emu.waitFor(10000, () -> GameController.currentState == state);
    }

    /** Presses a key (a few times at most; a slow machine may miss some) until the condition holds. */
    boolean pressUntil(int key, java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 15 && !done.getAsBoolean(); i++) {
            emu.press(key, 100);
            emu.waitFor(700, done);
        }
        return done.getAsBoolean();
    }

    boolean pressUntilState(int key, int state) {
        return pressUntil(key, () -> GameController.currentState == state);
    }

    /** Moves the open menu's cursor to the line and chooses it. */
    void choose(int line) {
        for (int i = 0; i < line; i++) {
            emu.press(DOWN, 300);
        }
        emu.press(FIRE, 600);
    }

    /** In the game the menus run left to right: moves right to the line and chooses it. */
    void pick(int line) {
        for (int i = 0; i < line; i++) {
            emu.press(RIGHT, 300);
        }
        emu.press(FIRE, 600);
    }

    /** First run: language (the given line), sound, splash; ends on the main menu. */
    Play toMainMenu(int language) {
        assertTrue("language menu", reach(9));
        for (int i = 0; i < language; i++) {
            emu.press(DOWN, 300);
        }
        assertTrue("sound menu", pressUntilState(FIRE, 8));
        assertTrue("splash", pressUntilState(FIRE, 7));
        assertTrue("main menu", pressUntilState(FIRE, 4));
        return this;
    }

    /** From the main menu: quick game; a first run asks the name, which is left as it is. */
    Play startQuickGame() {
        choose(0);
        if (reach(14)) {
            choose(2);
        }
        assertTrue("table", emu.waitFor(15000, () -> Hud.state == 1 && GameState.players != null));
        return this;
    }

    /** Waits until the human is to act in a betting round. */
    boolean humanToAct() {
        return emu.waitFor(15000, () -> GameState.handLive
                && GameState.currentSeat == 0 && GameState.awaiting && GameState.screen == 1
                && GameState.players[0].inPlay);
    }

    static int chipsOnTable() {
        int sum = GameState.pot;
        for (int i = 0; i < GameState.players.length; i++) {
            sum += GameState.players[i].stack.amount;
        }
        return sum;
    }
}
