package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.ui.menu.Menu;
import com.dorbeno.j2me.lib.ui.menu.MenuCore;
import com.dorbeno.j2me.lib.ui.menu.ScrollScreen;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/**
 * A match left from its pause menu is saved; START then asks to continue: YES resumes the score,
 * NO deletes the save.
 */
public class ContinueTest {

    /** Pause menu (replay, resume, sound, quit) outside the ready and result states: quit, YES. */
    static void leave(Emulator e) {
        assertTrue(e.waitFor(5000, () -> {
            int state = Play.logic().gameState;
            if (state != 0 && state != 5) return true;
            e.press(Play.FIRE, 300);
            return false;
        }));
        e.press(Play.LEFT_SOFT, 300); // the pause menu keeps its last choice
        for (int i = 0; i < 4 && MatchScreen.gameMenu.selected != 3; i++) e.press(Play.DOWN, 200);
        e.press(Play.FIRE, 300);
        assertTrue("quit question", e.waitFor(3000, () -> GameApp.screenState == 1 && MenuCore.current == MenuCore.dialogScreen));
        e.press(Play.FIRE, 500); // YES
        assertTrue("menu", e.waitFor(3000, () -> MenuCore.current instanceof Menu));
    }

    @Test
    public void leavingSavesAndANewGameDeletesTheSave() throws Exception {
        Emulator e = Play.toMenu();
        Play.toMatch(e, 0);
        Play.playPoint(e);
        leave(e);
        assertEquals(1, Emulator.records("quickgame").length);
        int[] score = Play.logic().scores.clone();
        Play.logic().scores[0] = Play.logic().scores[1] = 0; // the save, read at START, restores it

        e.waitFor(2000, () -> MenuCore.transitionState == 1);
        e.press(Play.FIRE, 500); // START
        assertTrue("continue question", e.waitFor(3000, () -> MenuCore.current == MenuCore.dialogScreen));
        e.press(Play.FIRE, 500); // YES
        assertTrue("match resumed", e.waitFor(3000, () -> GameApp.screenState == 2));
        assertEquals(score[0] + score[1], Play.logic().scores[0] + Play.logic().scores[1]);
        leave(e);

        e.waitFor(2000, () -> MenuCore.transitionState == 1);
        e.press(Play.FIRE, 500); // START
        assertTrue("continue question", e.waitFor(3000, () -> MenuCore.current == MenuCore.dialogScreen));
        e.press(Play.RIGHT_SOFT, 500); // NO
        assertNull(Emulator.records("quickgame"));
        assertTrue("quick match page", MenuCore.current instanceof ScrollScreen);
    }
}
