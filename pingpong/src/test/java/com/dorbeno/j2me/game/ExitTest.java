/*
 * Drives the main menu to QUIT twice, first answering NO and then YES, and reads the single
 * "options" record back field by field to check the unlock bytes and best rally that the YES
 * wrote.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.ui.menu.MenuCore;
import com.dorbeno.j2me.test.Emulator;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** QUIT asks first; YES saves the best rally and the unlocks in the "options" store. */
public class ExitTest {

    @Test
    public void quitSavesBestRallyAndUnlocks() throws Exception {
        Emulator e = Play.toMenu();
        // These values are set before quitting so the record can be checked against them: 7 must
        // come back as the best rally, and unlock 5 must come back as 0.
        MatchScreen.bestScore = 7;
        OpponentSelectScreen.unlockStates[5] = 0;
        for (int i = 0; i < 4; i++) e.press(Play.DOWN, 200); // HELP, ABOUT, LANGUAGE, QUIT
        e.press(Play.FIRE, 300);
        assertTrue("are you sure?", e.waitFor(3000, () -> MenuCore.current == MenuCore.dialogScreen));
        e.press(Play.RIGHT_SOFT, 300); // NO
        assertTrue(e.waitFor(3000, () -> MenuCore.current != MenuCore.dialogScreen && MenuCore.transitionState == 1));
        for (int i = 0; i < 4; i++) e.press(Play.DOWN, 200); // the menu comes back on START
        e.press(Play.FIRE, 300);
        assertTrue(e.waitFor(3000, () -> MenuCore.current == MenuCore.dialogScreen));
        e.press(Play.FIRE, 500); // YES
        byte[][] options = Emulator.records("options");
        assertEquals(1, options.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(options[0]));
        // The record starts with 15 booleans, which are skipped, then holds 15 unlock bytes, one
        // more boolean and the best rally as an int.
        for (int i = 0; i < 15; i++) in.readBoolean();
        byte[] unlocked = new byte[15];
        in.readFully(unlocked);
        assertEquals(1, unlocked[4]);
        assertEquals(0, unlocked[5]);
        in.readBoolean();
        assertEquals("best rally", 7, in.readInt());
    }
}
