/*
 * Wins the first round, enters the shark chase and waits for its intro to end. It then taps the
 * centre of whichever arrow touch area (slots 2 to 4) is present until the boat dashes. Finally it
 * taps the centre of soft-key area 1 until the game mode becomes 1. Private ChaseScreen fields are
 * read by reflection.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gfx.ClipRect;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

/**
 * Touch in the shark chase: a tap on the arrow shown when the fin comes up dashes the boat, and a
 * tap on the pause icon opens the chase's pause menu.
 */
public class TouchTest {
    @Test
    public void chaseTakesTaps() throws Exception {
        Driver d = new Driver();
        MainMenuScreen m = MainMenuScreen.instance;
        d.winFirstRound();
        d.until(Driver.FIRE, "chase", () -> ScreenStack.currentContainer == m.matchScreen);
        d.until(Driver.FIRE, "chase runs", () -> !ChaseScreen.inIntro);
        boolean dashed = false;
        long end = System.currentTimeMillis() + 20000;
        // The loop stops on a dash, after 20 seconds, or once hitState equals 2, after which no
        // further taps are sent.
        while (!dashed && System.currentTimeMillis() < end
                && !Driver.field(ChaseScreen.class, "hitState").equals(2)) {
            ClipRect arrow = null;
            // When several slots are filled, the last non-null one among 2, 3 and 4 is used.
            for (int slot = 2; slot <= 4; slot++)
                if (ChaseScreen.touchAreas[slot] != null)
                    arrow = ChaseScreen.touchAreas[slot];
            // Taps only while hitState is 0. The boat x is read before the tap, so movement caused
            // by this tap can be compared.
            if (arrow != null && Driver.field(ChaseScreen.class, "hitState").equals(0)) {
                int x = boatX(m);
                d.e.touch(arrow.x0 + arrow.w / 2, arrow.y0 + arrow.h / 2, 0);
                // A tap counts as a dash when hitState turns 1 or the boat x grew after the tap.
                dashed = Driver.field(ChaseScreen.class, "hitState").equals(1)
                        || boatX(m) > x;
            }
            Emulator.sleep(20);
        }
        assertTrue("a tap on the arrow dashes the boat", dashed);
        assertTrue("pause icon", d.e.waitFor(10000, () -> ChaseScreen.softKeyAreas[1] != null));
        ClipRect pause = ChaseScreen.softKeyAreas[1];
        for (int i = 0; i < 10 && GameScreen.gameMode != 1; i++)
            d.e.touch(pause.x0 + pause.w / 2, pause.y0 + pause.h / 2, 400);
        assertTrue("a tap on the pause icon pauses the chase", GameScreen.gameMode == 1);
    }

    /**
     * Reads ChaseScreen's private boatX from the match screen instance by reflection.
     */
    private static int boatX(MainMenuScreen m) throws Exception {
        java.lang.reflect.Field f = ChaseScreen.class.getDeclaredField("boatX");
        f.setAccessible(true);
        return f.getInt(m.matchScreen);
    }
}
