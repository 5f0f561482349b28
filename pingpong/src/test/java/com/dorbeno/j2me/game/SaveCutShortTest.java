package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;

import com.dorbeno.j2me.lib.audio.Sound;
import com.dorbeno.j2me.lib.ui.menu.MenuCore;
import com.dorbeno.j2me.test.Emulator;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** A save cut short after its two flags is not restored; the next match still sets its music. */
public class SaveCutShortTest {

    @Test
    public void theMusicFollowsTheNextMatch() throws Exception {
        Emulator e = Play.toMenu();
        Play.toMatch(e, 0);
        Play.playPoint(e);
        ContinueTest.leave(e);
        RecordStore rs = RecordStore.openRecordStore("quickgame", false);
        try {
            rs.setRecord(1, rs.getRecord(1), 0, 2);
        } finally {
            rs.closeRecordStore();
        }

        e.waitFor(2000, () -> MenuCore.transitionState == 1);
        e.press(Play.FIRE, 500); // START reads the save
        if (e.waitFor(1000, () -> MenuCore.current == MenuCore.dialogScreen)) e.press(Play.RIGHT_SOFT, 500); // NO
        Play.toMatch(e, 0);
        Play.playPoint(e);
        assertEquals(5 + MatchScreen.currentStage, Sound.current);
    }
}
