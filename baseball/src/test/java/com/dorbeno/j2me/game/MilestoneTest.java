package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import game.engine.BaseballScreen;
import game.engine.VehicleController;

import org.junit.Test;

/** A pitch that takes the batting side's score past a multiple of 50 shows the score milestone. */
public class MilestoneTest {
    @Test
    public void milestoneShown() {
        Play p = new Play();
        p.startSolo();
        VehicleController gs = BaseballScreen.gameState;
        p.dismissPrompt();
        p.until("ball in flight", () -> gs.state == 4);   // no swing: a ball (a run) or a strike
        for (int i = 0; i < 10 && !BaseballScreen.showScore; i++) {
            gs.scores[gs.currentSide] = 49;              // as after the match's runs so far
            p.until("pitch result", () -> gs.state == 7);
            if (!p.emu.waitFor(1000, () -> BaseballScreen.showScore)) {
                p.pressUntil("next pitch", Play.FIRE, () -> gs.state == 3 || gs.state == 4);
                p.until("ball in flight", () -> gs.state == 4);
            }
        }
        assertTrue("the milestone shown at " + gs.scores[gs.currentSide], BaseballScreen.showScore);
        assertTrue(gs.scores[gs.currentSide] >= 50);
    }
}
