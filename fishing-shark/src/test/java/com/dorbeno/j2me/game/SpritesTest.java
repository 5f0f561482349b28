package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gfx.ImageSequence;

import org.junit.Test;

/**
 * The play screen loads its game images when it is shown and draws its sprites (the placeholder
 * art is blank, so the drawn image regions are recorded): in a fight, its gauges.
 */
public class SpritesTest {
    @Test
    public void theFightDrawsItsGauges() throws Exception {
        Driver d = new Driver();
        FishSimulation game = CatchTest.hook(d);
        ImageSequence gauge = (ImageSequence) Driver.field(GameScreen.class, "barFrame"); // "gauge-energy"
        boolean drawn = false;
        for (int i = 0; i < 20 && game.state == 6 && !drawn; i++) {
            Recorder g = new Recorder();
            GameApp.gameScreen.paint(g);
            for (Recorder.Region r : g.regions)
                drawn |= r.image != null && r.image == gauge.getImage(0);
            Thread.sleep(100);
        }
        assertTrue("the game's sprites are drawn", drawn);
    }
}
