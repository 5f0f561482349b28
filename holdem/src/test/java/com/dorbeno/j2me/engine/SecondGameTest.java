package com.dorbeno.j2me.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * New games in one run: a second quick game after a won one deals and plays its hand (the first
 * left the table's opening wipe done, so the second stayed behind it); a tournament after a game
 * over sits down with 4 lives, and its stage page paints.
 */
public class SecondGameTest {

    @Test
    public void secondQuickGameThenTournamentAfterGameOver() {
        Play play = new Play().toMainMenu();
        assertTrue("first quick game", play.startQuickGame());
        // the cheats' flags (their key sequence is blank in this build): cheats on, always win
        PokerGame.cheatsEnabled = true;
        Game.alwaysWin = true;
        assertTrue("first game won", wonToMainMenu(play));

        assertTrue("second quick game deals", play.startQuickGame());
        assertTrue("its hand played and won", wonToMainMenu(play));

        PokerGame.level = 1; // as a lost game leaves it: its last life
        for (int i = 0; i < 6 && !(PokerGame.currentState == 8 && PokerGame.subState == 0); i++) {
            play.emu.press(Play.FIRE, 700); // play
        }
        for (int i = 0; i < 6 && PokerGame.detailView != 1; i++) {
            play.emu.press(Play.DOWN, 400); // tournament
        }
        PrintStream stderr = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        try {
            for (int i = 0; i < 6 && PokerGame.subState != 3; i++) {
                play.emu.press(Play.FIRE, 700); // the stage page
            }
            play.emu.waitFor(1000, () -> false);
        } finally {
            System.setErr(stderr);
        }
        assertEquals("stage page", 3, PokerGame.subState);
        assertFalse("stage page painted: " + err, err.toString().contains("paintPanel"));
        for (int i = 0; i < 6 && PokerGame.subState == 3; i++) {
            play.emu.press(Play.FIRE, 700);
        }
        assertTrue("tournament table", play.emu.waitFor(8000, () -> GameController.screenState == 1 && Game.players != null));
        assertEquals("lives", 4, PokerGame.level);
    }

    /** Presses fire through the game (always win) to its name entry, then to the main menu. */
    private static boolean wonToMainMenu(Play play) {
        for (int i = 0; i < 240 && !(PokerGame.currentState == 8 && PokerGame.subState == 17); i++) {
            play.emu.press(Play.FIRE, 100);
            play.emu.waitFor(500, () -> PokerGame.currentState == 8 && PokerGame.subState == 17);
        }
        boolean named = PokerGame.currentState == 8 && PokerGame.subState == 17;
        for (int i = 0; i < 6 && PokerGame.currentState != 7; i++) {
            play.emu.press(Play.FIRE, 800);
        }
        return named && play.reach(7);
    }
}
