package com.dorbeno.j2me.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dorbeno.j2me.test.Emulator;

/** Hand ranks, glossary, stats, best hands, about and credits, reset profile. */
public class MenusTest {

    static boolean shown(Play play) {
        return play.emu.waitFor(8000, () -> GameController.currentState == 11 || GameController.currentState == 12);
    }

    /** Opens a page from a main menu line and its submenu line, then goes back to the main menu. */
    static void page(Play play, int line, int subLine) {
        play.choose(line);
        play.choose(subLine);
        assertTrue("page " + line + "/" + subLine, shown(play));
        assertTrue(play.pressUntilState(Play.FIRE, 4));
    }

    @Test
    public void infoPagesAndReset() throws Exception {
        Play play = new Play().toMainMenu(0).startQuickGame();
        // a hand dealt, then pause (saves the stats) and quit to the main menu
        assertTrue(play.pressUntilState(Play.LEFT_SOFT, 6));
        play.choose(5);
        assertTrue(play.reach(11));
        play.emu.press(Play.FIRE, 600);
        assertTrue(play.reach(4));
        assertTrue(GameState.totalHands >= 1);

        page(play, 5, 0); // help: hand ranks
        page(play, 5, 4); // help: glossary
        page(play, 3, 0); // stats: statistics
        page(play, 3, 1); // stats: best hands, which returns to the stats menu
        play.emu.press(Play.LEFT_SOFT, 600); // back to the main menu, still on "stats"

        play.choose(3); // about, three lines below: the credits scroll
        assertTrue("credits " + GameController.currentState, play.reach(10));
        assertTrue(play.pressUntilState(Play.LEFT_SOFT, 4));

        assertNotNull(Emulator.records("SETTINGS"));
        play.choose(4); // options
        play.choose(5); // reset profile, confirmed
        assertTrue(shown(play));
        play.emu.press(Play.FIRE, 600);
        assertTrue(play.emu.waitFor(8000, () -> {
            try {
                return Emulator.records("SETTINGS") == null;
            } catch (Exception e) {
                return false;
            }
        }));
        assertNull(Emulator.records("CAREER"));
        assertNull(Emulator.records("USER_STATS"));
        assertEquals("the stats page's hands count", 0, GameState.totalHands);
    }
}
