package com.dorbeno.j2me.game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Leaving the hunt: the screen stack closes the hunt (its pictures released) while it is still the
 * current screen, and close asks for a repaint (the title background). That frame is the loading
 * frame, not the hunt drawn from released pictures (a NullPointerException cost it in about one
 * career start in three: the repaint raced the switch). The game loop is stopped so the frame is
 * painted in that gap every time.
 */
public class LeaveHuntTest {

    @Test
    public void theFramePaintedAsTheHuntClosesIsTheLoadingFrame() throws Exception {
        Play.toMainMenu();
        Play.startArcade();
        Play.fireUntilPlaying();
        java.lang.reflect.Field timer = Application.class.getDeclaredField("iTimer");
        timer.setAccessible(true);
        ((java.util.Timer) timer.get(Application.instance)).cancel();

        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            GameApp.mainScreen.close();
            BaseScreen.forcePaint();
        } finally {
            System.setErr(old);
        }
        assertFalse("exception printed: " + err, err.toString().contains("Exception"));
        assertTrue("the loading frame", Application.lastDrawnScreenWasLoading);
    }
}
