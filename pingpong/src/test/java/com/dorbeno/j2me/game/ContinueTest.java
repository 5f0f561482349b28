package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.ui.menu.Menu;
import com.dorbeno.j2me.lib.ui.menu.MenuCore;
import com.dorbeno.j2me.lib.ui.menu.ScrollScreen;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** A match left from its pause menu is saved; START then asks to continue, and NO deletes the save. */
public class ContinueTest {

    @Test
    public void leavingSavesAndANewGameDeletesTheSave() throws Exception {
        Emulator e = Play.toMenu();
        Play.toMatch(e, 0);
        Play.playPoint(e);
        e.press(Play.LEFT_SOFT, 300); // pause menu: resume, sound, quit
        e.press(Play.DOWN, 200);
        e.press(Play.DOWN, 200);
        e.press(Play.FIRE, 300);
        assertTrue("quit question", e.waitFor(3000, () -> GameApp.screenState == 1 && MenuCore.current == MenuCore.dialogScreen));
        e.press(Play.FIRE, 500); // YES
        assertTrue("menu", e.waitFor(3000, () -> MenuCore.current instanceof Menu));
        assertEquals(1, Emulator.records("quickgame").length);

        e.waitFor(2000, () -> MenuCore.transitionState == 1);
        e.press(Play.FIRE, 500); // START
        assertTrue("continue question", e.waitFor(3000, () -> MenuCore.current == MenuCore.dialogScreen));
        e.press(Play.RIGHT_SOFT, 500); // NO
        assertNull(Emulator.records("quickgame"));
        assertTrue("quick match page", MenuCore.current instanceof ScrollScreen);
    }
}
