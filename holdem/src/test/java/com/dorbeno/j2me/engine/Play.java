package com.dorbeno.j2me.engine;

import com.dorbeno.j2me.test.Emulator;

/** Starts holdem as the README does and plays it by keys. */
public class Play {
    public static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public final Emulator emu;

    public Play() {
        this(Emulator.start("com.dorbeno.j2me.engine.MIDletMM", 240, 320));
    }

    public Play(Emulator emu) {
        this.emu = emu;
    }

    public boolean reach(int state) {
        return emu.waitFor(15000, () -> PokerGame.currentState == state);
    }

    /** Answers the first-run questions (language, sound) and the splash. */
    public Play toMainMenu() {
        emu.waitFor(15000, () -> PokerGame.currentState >= 4);
        for (int i = 0; i < 20 && PokerGame.currentState != 7; i++) {
            emu.press(FIRE, 700);
        }
        return this;
    }

    /** From the main menu: play, quick game, the first opponent, the first venue, to the table. */
    public boolean startQuickGame() {
        for (int i = 0; i < 6 && !(PokerGame.currentState == 8 && PokerGame.subState == 1); i++) {
            emu.press(FIRE, 100);
            emu.waitFor(700, () -> PokerGame.currentState == 8 && PokerGame.subState == 1);
        }
        return venue() && emu.waitFor(8000, () -> GameController.screenState == 1 && Game.players != null)
                && emu.waitFor(8000, () -> !PokerGame.showResult);
    }

    /**
     * On the opponent list: picks the first opponent, confirms, and starts at the first venue (each
     * key until taken); false if the venue select did not open.
     */
    boolean venue() {
        for (int i = 0; i < 10 && PokerGame.selectedCount == 0; i++) {
            emu.press(FIRE, 500);
        }
        for (int i = 0; i < 10 && !emu.waitFor(400, () -> PokerGame.subState == 2); i++) {
            emu.press(RIGHT_SOFT, 100);
        }
        if (PokerGame.subState != 2) {
            return false;
        }
        for (int i = 0; i < 10 && !emu.waitFor(400, () -> PokerGame.subState != 2); i++) {
            emu.press(FIRE, 700);
        }
        return true;
    }

    /** Presses key until the front end is in state (at most 20 presses). */
    public boolean pressUntil(int key, int state) {
        for (int i = 0; i < 20 && PokerGame.currentState != state; i++) {
            emu.press(key, 100);
            emu.waitFor(400, () -> PokerGame.currentState == state);
        }
        return PokerGame.currentState == state;
    }
}
