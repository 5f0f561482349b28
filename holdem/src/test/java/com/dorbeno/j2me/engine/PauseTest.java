package com.dorbeno.j2me.engine;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pause menu: resume, and return to the main menu. */
public class PauseTest {

    @Test
    public void pauseResumeAndQuit() {
        Play play = new Play().toMainMenu();
        assertTrue(play.startQuickGame());
        assertTrue("pause menu", play.pressUntil(Play.RIGHT_SOFT, 9));
        play.emu.press(Play.FIRE, 800); // resume
        assertTrue("back at the table", play.emu.waitFor(5000,
                () -> PokerGame.currentState == 8 && GameController.screenState == 1));
        assertTrue(play.pressUntil(Play.RIGHT_SOFT, 9));
        for (int i = 0; i < 3; i++) {
            play.emu.press(Play.DOWN, 400);
        }
        for (int i = 0; i < 4 && PokerGame.currentState != 7; i++) {
            play.emu.press(Play.FIRE, 800); // return to the main menu, and confirm
        }
        assertTrue("main menu", play.reach(7));
    }
}
