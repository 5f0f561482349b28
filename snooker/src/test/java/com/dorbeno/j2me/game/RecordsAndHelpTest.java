package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** Records (high scores, best breaks, saved replays) and a help page, from the main menu. */
public class RecordsAndHelpTest {

    private static void keys(Emulator emu, int... codes) {
        for (int code : codes) {
            emu.press(code, 600);
        }
    }

    @Test
    public void recordsAndHelpPages() {
        Emulator emu = Play.toMainMenu();
        keys(emu, Play.DOWN, Play.FIRE);
        assertTrue("records", ScreenStack.currentContainer == FrontEnd.menuRecords);
        keys(emu, Play.FIRE);
        assertTrue("high scores", ScreenStack.currentContainer == FrontEnd.screenHiscore);
        assertTrue("default table", GameApp.hiscoreTable.getNumScores(0) > 0);
        keys(emu, Play.BACK, Play.DOWN, Play.FIRE);
        assertTrue("best breaks", ScreenStack.currentContainer == FrontEnd.menuRecordsBreaks);
        keys(emu, Play.BACK, Play.DOWN, Play.DOWN, Play.FIRE);
        assertTrue("saved replays", ScreenStack.currentContainer == FrontEnd.menuRecordsReplays);
        keys(emu, Play.BACK, Play.BACK, Play.DOWN, Play.DOWN, Play.DOWN, Play.FIRE);
        assertTrue("help", ScreenStack.currentContainer == FrontEnd.menuHelp);
        keys(emu, Play.FIRE);
        assertTrue("a help page", ScreenStack.currentContainer != FrontEnd.menuHelp
                && ScreenStack.currentContainer != FrontEnd.menuMain);
    }
}
