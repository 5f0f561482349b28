package com.dorbeno.j2me.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

import com.dorbeno.j2me.test.Emulator;

/**
 * A tournament stage's final (one opponent) won, the next stage's pages, the next venue's table;
 * the stage kept in the tournament's save and resumed from it.
 */
public class TournamentTest {

    @Test
    public void finalWonOpensTheNextStage() throws Exception {
        Play play = new Play().toMainMenu();
        for (int i = 0; i < 6 && !(PokerGame.currentState == 8 && PokerGame.subState == 0); i++) {
            play.emu.press(Play.FIRE, 700); // play
        }
        for (int i = 0; i < 6 && PokerGame.detailView != 1; i++) {
            play.emu.press(Play.DOWN, 400); // tournament
        }
        for (int i = 0; i < 6 && PokerGame.subState != 3; i++) {
            play.emu.press(Play.FIRE, 700); // the stage's intro page
        }
        assertEquals(3, PokerGame.subState);
        // as after the stage's hands were won; the cheats' flags (their key sequence is blank):
        // always win, autoplay
        Game.autoDeal = true;
        PokerGame.cheatsEnabled = true;
        Game.alwaysWin = true;
        Game.debugMode = true;
        for (int i = 0; i < 6 && PokerGame.subState == 3; i++) {
            play.emu.press(Play.FIRE, 700);
        }
        assertTrue("the final", play.emu.waitFor(8000, () -> GameController.screenState == 1 && Game.players != null));
        assertEquals("one opponent", 2, Game.players.length);
        assertTrue("final won", play.emu.waitFor(120000, () -> PokerGame.subState == 6));
        assertEquals(1, PokerGame.stage);
        assertEquals(2, PokerGame.unlockedStage);
        assertTrue("stage 1 table", play.emu.waitFor(40000, () -> {
            if (PokerGame.subState != 12) {
                play.emu.press(Play.FIRE, 300); // the next stage's pages
            }
            return PokerGame.subState == 12 && Game.players != null && Game.players.length > 2;
        }));
        assertEquals(1, GameController.transitionType);
        assertTrue("no final pending", !Game.autoDeal);

        byte[] saved = Emulator.records("GAME_TOURN")[0]; // its tail: venue, stage, final pending
        assertEquals("stage saved", 1, ByteBuffer.wrap(saved, saved.length - 5, 4).getInt());
        assertTrue(play.pressUntil(Play.RIGHT_SOFT, 9));
        for (int i = 0; i < 3; i++) {
            play.emu.press(Play.DOWN, 300);
        }
        for (int i = 0; i < 4 && PokerGame.currentState != 7; i++) {
            play.emu.press(Play.FIRE, 800); // return to the main menu, and confirm
        }
        assertTrue(play.reach(7));
        PokerGame.stage = 0; // as after a restart
        GameController.transitionType = 0;
        for (int i = 0; i < 6 && !(PokerGame.currentState == 8 && PokerGame.subState == 0); i++) {
            play.emu.press(Play.FIRE, 700); // play
        }
        for (int i = 0; i < 6 && PokerGame.detailView != 1; i++) {
            play.emu.press(Play.DOWN, 400); // tournament
        }
        for (int i = 0; i < 6 && PokerGame.subState != 3; i++) {
            play.emu.press(Play.FIRE, 700);
        }
        assertEquals(3, PokerGame.subState);
        assertEquals("resumed at stage 1", 1, PokerGame.stage);
        assertEquals(1, GameController.transitionType);
    }
}
