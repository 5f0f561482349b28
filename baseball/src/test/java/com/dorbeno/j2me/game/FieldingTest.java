package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import game.engine.BaseballScreen;
import game.engine.Strings;
import game.engine.VehicleController;

import org.junit.Test;

/** Fielding: a ball hit back at the pitcher is a catch chance; let pass it is dropped, caught it is an out. */
public class FieldingTest {
    @Test
    public void catchChanceDroppedThenCaught() {
        Play p = new Play();
        p.startSolo();
        VehicleController gs = BaseballScreen.gameState;
        p.dismissPrompt();
        p.until("first pitch over", () -> gs.state == 7);
        gs.needsRestart = true;                           // the half ends: the player pitches
        p.pressUntil("player pitches", Play.FIRE, () -> gs.state == 2 && gs.currentSide == 1);
        gs.scores[0] = 50;                                // a lead, so the half goes on

        hitBack(gs);
        p.until("not caught: dropped", () -> gs.missedCatch && gs.mode == 0 && !gs.catchable);
        p.until("told to press", () -> VerdictTest.shown().startsWith(Strings.get(224)));
        p.pressUntil("pressed after the drop", Play.FIRE, () -> gs.thrown);
        p.until("told too late", () -> VerdictTest.shown().startsWith(Strings.get(220)));
        p.until("pitch over", () -> gs.state == 7);
        assertEquals("a drop is no out", 0, gs.stage);

        p.pressUntil("next pitch", Play.FIRE, () -> gs.state == 2);
        assertFalse("cleared for the next pitch", gs.thrown || gs.missedCatch);
        hitBack(gs);
        p.until("the ball comes near", () -> gs.pos[1] - gs.prevPos[1] < 6 << 16);
        p.pressUntil("caught", Play.FIRE, () -> gs.caught);
        p.until("out", () -> gs.mode == 1);
        p.until("pitch over", () -> gs.state == 7);
        assertEquals("an out", 1, gs.stage);
    }

    /**
     * A weak straight hit flies back at the pitcher; the computer's bat sends one only now and
     * then, so the ball is placed so while the game waits for the player's pitch (state 2).
     */
    static void hitBack(VehicleController gs) {
        gs.pos[0] = 0;
        gs.pos[1] = 12 << 16;
        gs.pos[2] = 1 << 16;
        gs.velocity[0] = 0;
        gs.velocity[1] = -5 << 16;
        gs.velocity[2] = 13 << 16;
        gs.phase = 1;
        gs.hasTarget = true;
        gs.catchable = true;
        gs.setState(5);
    }
}
