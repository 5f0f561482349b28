/*
 * Opens the first statistics category and checks the default top entry of table 0, then backs out
 * twice to the main menu, quits and confirms. The final assertions require exactly one record in
 * each of the frontEnd and locale stores.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** The score tables (defaults HOOK, LINE ...) and quitting, which saves settings and language. */
public class ScoresExitTest {
    @Test
    public void scoresThenQuitSaves() throws Exception {
        Driver d = new Driver();
        d.choose(Driver.menu("statsItem"));
        d.choose(((Object[]) Driver.menu("statsCategoryItems"))[0]);
        assertTrue(d.showing(Driver.menu("statsScreen"), 3000));
        // Entry 0 is the top of table 0, the default name with score 320.
        assertEquals("HOOK", GameApp.hiscoreTable.getName(0, 0));
        assertEquals(320, GameApp.hiscoreTable.getScore(0, 0));
        d.back();
        d.back();
        d.choose(Driver.menu("quitItem"));
        d.ok();
        assertTrue("settings saved", Emulator.records("frontEnd").length == 1);
        assertTrue("language saved", Emulator.records("locale").length == 1);
    }
}
