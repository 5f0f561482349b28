/*
 * Checks that a tournament opens and that reset profile locks the stages again. It enters a
 * tournament table and checks Game.gameMode, then leaves through the pause menu. It sets
 * PokerGame.unlockedStage by hand and resets the profile from settings.
 */
package com.dorbeno.j2me.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A tournament stage at the table, then settings: reset profile returns the unlocks. */
public class ProgressTest {

    @Test
    public void tournamentThenResetProfile() {
        Play play = new Play().toMainMenu();
        play.emu.press(Play.FIRE, 700); // play
        assertTrue(play.emu.waitFor(3000, () -> PokerGame.currentState == 8 && PokerGame.subState == 0));
        play.emu.press(Play.DOWN, 400); // tournament
        // One DOWN on the play submenu selects the tournament, and detailView reports that entry
        // as 1.
        assertEquals(1, PokerGame.detailView);
        for (int i = 0; i < 4 && GameController.screenState != 1; i++) {
            play.emu.press(Play.FIRE, 800);
        }
        assertTrue("tournament table", play.emu.waitFor(8000, () -> GameController.screenState == 1 && Game.players != null));
        assertEquals(1, Game.gameMode);

        // The pause key is only pressed after the result overlay has closed.
        play.emu.waitFor(8000, () -> !PokerGame.showResult);
        assertTrue("pause", play.pressUntil(Play.RIGHT_SOFT, 9));
        for (int i = 0; i < 3; i++) {
            play.emu.press(Play.DOWN, 300);
        }
        for (int i = 0; i < 4 && PokerGame.currentState != 7; i++) {
            play.emu.press(Play.FIRE, 800);
        }
        assertTrue(play.reach(7));

        // The value is set directly, so no stages have to be won.
        PokerGame.unlockedStage = 4; // as after three stages won
        for (int i = 0; i < 2; i++) {
            play.emu.press(Play.DOWN, 300);
        }
        play.emu.press(Play.FIRE, 800); // settings
        play.emu.press(Play.DOWN, 300);
        play.emu.press(Play.FIRE, 800); // reset profile
        play.emu.press(Play.FIRE, 800); // yes
        // The reset succeeds only once the unlocks are back to the first stage.
        assertTrue(play.emu.waitFor(5000, () -> PokerGame.unlockedStage == 1));
    }
}
