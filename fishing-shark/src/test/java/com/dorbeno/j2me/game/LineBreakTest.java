package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * A line broken in the fight (the tension set to its limit: test shortcut) falls slack: its
 * nodes are laid out from the rod tip and its free end drops, rather than a straight line.
 */
public class LineBreakTest {
    @Test
    public void aBrokenLineFallsSlack() throws Exception {
        Driver d = new Driver();
        FishSimulation game = CatchTest.hook(d);
        Field tension = FishSimulation.class.getDeclaredField("tension");
        tension.setAccessible(true);
        for (int i = 0; i < 100 && game.state == 6; i++) {
            tension.setInt(game, 65536);
            Emulator.sleep(50);
        }
        assertTrue("line broken", d.e.waitFor(10000, () -> game.state == 12));
        assertTrue("line laid out", d.e.waitFor(10000, () -> game.state == 12
                && !(Boolean) CatchTest.field(GameApp.gameScreen, "needsInit")));
        int[] y = (int[]) Driver.field(GameScreen.class, "lineNodeY");
        int end = y[y.length - 1];
        assertTrue("free end falls", d.e.waitFor(10000, () -> game.state == 12 && y[y.length - 1] > end));
    }
}
