/*
 * Starts a quick game, casts with the down key and polls the layer arrays until a slot in use
 * holds a type-0 effect whose position lies inside the view.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A cast lure lands on the screen: its splash (water effect 0) is spawned at its projected point, inside the 240x320 view. */
public class ProjectionTest {
    @Test
    public void theLureLandsOnScreen() throws Exception {
        Driver d = new Driver();
        d.choose(Driver.menu("startItem"));
        d.choose(Driver.menu("continueItem"));
        d.until(Driver.FIRE, "name entered", () -> GameScreen.debugMode);
        FishSimulation game = GameScreen.gameState;
        d.until(Driver.FIRE, "playing", () -> game.state == 1);
        // The arrays are fetched once by reflection; the lambda reads their current contents on
        // each poll, as long as the layer keeps the same arrays.
        int[] inUse = (int[]) CatchTest.field(GameScreen.layers, "inUse");
        int[] types = (int[]) CatchTest.field(GameScreen.layers, "types");
        int[] x = (int[]) CatchTest.field(GameScreen.layers, "posX");
        int[] y = (int[]) CatchTest.field(GameScreen.layers, "posY");
        d.until(Driver.DOWN, "cast", () -> game.state > 1);
        assertTrue("a splash on the screen", d.e.waitFor(20000, () -> {
            // A slot with inUse 0 is skipped even if its type and position still match; x must lie
            // in 0..239 and y in 0..319.
            for (int i = 0; i < inUse.length; i++)
                if (inUse[i] != 0 && types[i] == 0 && x[i] >= 0 && x[i] < 240 && y[i] >= 0 && y[i] < 320)
                    return true;
            return false;
        }));
    }
}
