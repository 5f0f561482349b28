package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gfx.BaseScreen;

import org.junit.Test;

/** The front end's menus are drawn on the screen (they were laid out at the library's default width, 480, before the canvas was sized). */
public class MenuDrawTest {

    /** Paints the screen into a Recorder; true when it drew and every image region lies on the screen. */
    static boolean drawnOnScreen() {
        Recorder r = new Recorder();
        try {
            BaseScreen.currentScreen.paintInternal(r);
        } catch (RuntimeException e) {
            return false;
        }
        for (Recorder.Region g : r.regions) {
            if (g.x >= BaseScreen.displayWidth || g.x + g.w <= 0 || g.y >= BaseScreen.displayHeight || g.y + g.h <= 0) {
                return false;
            }
        }
        return !r.regions.isEmpty();
    }

    @Test
    public void theMainMenuIsDrawnOnScreen() throws Exception {
        Play.toMainMenu(Play.FIRE);
        assertTrue("main menu on screen", Play.emu.waitFor(20000, MenuDrawTest::drawnOnScreen));
    }
}
