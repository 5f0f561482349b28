package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.gfx.ImageSequence;

import org.junit.Test;

/**
 * In the fight the play screen shows its two gauges in their frames (the gauge-icon frames at the
 * left and right edges) and the arrow to press above the boat (the placeholder art is blank, so
 * the drawn image regions are recorded).
 */
public class BattleInfoTest {
    @Test
    public void theFightShowsItsGaugesAndTheArrowOnScreen() throws Exception {
        Driver d = new Driver();
        FishSimulation game = CatchTest.hook(d);
        ImageSequence frames = (ImageSequence) Driver.field(GameScreen.class, "reelImage"); // "gauge-icon"
        ImageSequence[] arrows = { GameScreen.downArrow, (ImageSequence) Driver.field(GameScreen.class, "rightArrow"),
                (ImageSequence) Driver.field(GameScreen.class, "bubbleImage") }; // down, right, left
        assertTrue("panel shown", d.e.waitFor(20000, () -> FishSimulation.transitionProgress >= 0x10000 || game.state != 6));
        boolean left = false, right = false, arrow = false;
        for (int i = 0; i < 20 && game.state == 6 && !(left && right && arrow); i++) {
            Recorder g = new Recorder();
            GameApp.gameScreen.paint(g);
            int group = game.buttonGroup;
            for (Recorder.Region r : g.regions) {
                left |= drawn(r, frames, 0) && r.x < 120;
                right |= drawn(r, frames, 1) && r.x >= 120 && r.x < 240;
                if (group >= 0 && group < 3)
                    for (int f = 0; f < arrows[group].numFrames; f++)
                        arrow |= drawn(r, arrows[group], f) && r.y > 160 && r.y < 320;
            }
            Thread.sleep(100);
        }
        assertTrue("energy gauge frame at the left", left);
        assertTrue("tension gauge frame at the right", right);
        assertTrue("the arrow to press above the boat", arrow);
    }

    static boolean drawn(Recorder.Region r, ImageSequence s, int frame) {
        return r.image == s.getImage(frame) && r.sx == s.getClipRectX(frame) && r.w == s.getClipRectWidth(frame);
    }
}
