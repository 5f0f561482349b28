/*
 * From the main menu, opens records and each of its three pages, backing out after each one, then
 * the help menu and one help page. It then adds an unsaved high score, runs pause and resume on
 * the display's serial queue, and checks that the score survives.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gui.layout.MenuLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** Records (high scores, best breaks, saved replays) and a help page, from the main menu. */
public class RecordsAndHelpTest {

    /** Down to the menu's item, then fire until the page opens. */
    private static boolean open(Emulator emu, MenuLayout menu, Object item, ScreenLayout page) {
        // The && stops before fire if the item was never selected, so fire cannot open another
        // page.
        return Play.until(emu, Play.DOWN, () -> menu.getSelected() == item)
                && Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer == page);
    }

    private static boolean back(Emulator emu, ScreenLayout menu) {
        return Play.until(emu, Play.BACK, () -> ScreenStack.currentContainer == menu);
    }

    @Test
    public void recordsAndHelpPages() {
        Emulator emu = Play.toMainMenu();
        MenuLayout main = FrontEnd.menuMain, records = FrontEnd.menuRecords;
        assertTrue("records", open(emu, main, FrontEnd.controlRecords, records));
        assertTrue("high scores", open(emu, records, FrontEnd.controlRecordsHiscore, FrontEnd.screenHiscore));
        // The table already holds scores before any game has been played.
        assertTrue("default table", GameApp.hiscoreTable.getNumScores(0) > 0);
        assertTrue(back(emu, records));
        assertTrue("best breaks", open(emu, records, FrontEnd.controlRecordsBreaks, FrontEnd.menuRecordsBreaks));
        assertTrue(back(emu, records));
        assertTrue("saved replays", open(emu, records, FrontEnd.controlRecordsReplays, FrontEnd.menuRecordsReplays));
        assertTrue(back(emu, records));
        assertTrue(back(emu, main));
        // Help is reached by position, the fourth item of the main menu.
        assertTrue("help", open(emu, main, main.controlList.elementAt(3), FrontEnd.menuHelp));
        assertTrue("a help page", Play.until(emu, Play.FIRE, () -> ScreenStack.currentContainer != FrontEnd.menuHelp
                && ScreenStack.currentContainer != FrontEnd.menuMain));

        // A new high score not yet saved outlives a pause and resume (startApp reloads the stores).
        GameApp.autoSave();
        // The assert below expects this entry at the first position of table 0.
        GameApp.hiscoreTable.addHiscore(0, 99999, "NEW");
        GameApp app = (GameApp) com.dorbeno.j2me.lib.sys.Application.instance;
        // Runs through Play.serially so that pause and resume do not overlap one of the program's
        // paints; the checked exception of startApp is rethrown unchecked because a Runnable
        // cannot throw it.
        Play.serially(emu, () -> {
            app.pauseApp();
            try {
                app.startApp();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals("unsaved score kept on resume", "NEW", GameApp.hiscoreTable.getName(0, 0));
    }
}
