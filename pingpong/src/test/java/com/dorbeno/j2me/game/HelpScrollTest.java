package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.ui.menu.MenuCore;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/** A help page draws its scroll bar at the right edge; scrolling the text down moves the bar's thumb down. */
public class HelpScrollTest {

    /** Rows of the bar's track above its (white) thumb, read down the column 6 pixels from the right edge. */
    private static int trackAboveThumb(Emulator e) {
        int[] px = e.screen();
        int rows = 0;
        for (int y = 0; y < e.height; y++) {
            boolean track = (px[y * e.width + e.width - 6] & 0xffffff) == 0xafafaf;
            if (track) rows++;
            else if (rows > 0) break;
        }
        return rows;
    }

    @Test
    public void controlsPageBarFollowsTheText() {
        Emulator e = Play.toMenu();
        e.press(Play.DOWN, 150);
        e.press(Play.FIRE, 400); // HELP
        e.waitFor(2000, () -> MenuCore.transitionState == 1);
        e.press(Play.FIRE, 400); // CONTROLS
        e.waitFor(2000, () -> MenuCore.transitionState == 1);
        int before = trackAboveThumb(e);
        assertTrue("scroll bar drawn, thumb at the top", before == 1);
        for (int i = 0; i < 5; i++) e.press(Play.DOWN, 50);
        assertTrue("thumb moved down", trackAboveThumb(e) > before);
    }
}
