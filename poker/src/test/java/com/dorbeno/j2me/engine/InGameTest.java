package com.dorbeno.j2me.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** In the game: the pause menu (from its touch button) and back, and the cheat code with its cheats. */
public class InGameTest {

    static final int[] CODE = {48, 42, 54, 54, 35}; // 0 * 6 6 #

    static void cheat(Play play, int key) {
        for (int k : CODE) {
            play.emu.press(k, 300);
        }
        play.emu.press(key, 600);
    }

    @Test
    public void pauseAndCheats() {
        Play play = new Play().toMainMenu(0).startQuickGame();

        int[] softKey = GameController.touchRegions[5]; // the left soft key's touch button pauses
        play.emu.touch(softKey[0] + 5, softKey[1] + 5, 600);
        assertTrue(play.reach(6));
        assertEquals(2, Hud.state);
        play.choose(0); // resume
        assertTrue(play.reach(5));
        assertTrue(play.emu.waitFor(5000, () -> Hud.state == 1));

        cheat(play, 51); // 3: always win
        assertTrue(GameState.alwaysWin);
        cheat(play, 50); // 2: the computer players go all-in
        assertEquals(10000, GameState.allInCheat);
        // the code's 6 keys moved the open menu: back to "call", and call
        play.emu.press(Play.LEFT, 300);
        play.emu.press(Play.LEFT, 300);
        play.emu.press(Play.FIRE, 600);
        assertTrue(play.emu.waitFor(30000, () -> {
            for (int i = 1; i < GameState.players.length; i++) {
                if (GameState.players[i].inPlay && GameState.players[i].stack.amount == 0) {
                    return true;
                }
            }
            return false;
        }));
        // the human calls on to the showdown, which the cheat makes a win
        assertTrue(play.pressUntil(Play.FIRE, () -> GameState.screen == 8 || GameState.screen == 20));
        assertEquals(0, GameState.winner);
    }
}
