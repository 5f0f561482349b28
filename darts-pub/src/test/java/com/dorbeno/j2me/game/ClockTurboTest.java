package com.dorbeno.j2me.game;

import static com.dorbeno.j2me.game.KillerTest.toLeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

public class ClockTurboTest {

    /** Lands the current dart of the mode on the given number and ring (as the computer aims), or off the board for 0. */
    static void land(BaseDarts mode, int number, int ring) {
        mode.lastScore = number;
        mode.lastMultiplier = ring;
        if (number != 0) {
            mode.computeDartPositionImpl();
        }
        mode.dartOffset[0] = number == 0 ? 0x20000 : -mode.targetX;
        mode.dartOffset[1] = number == 0 ? 0x20000 : -mode.targetY;
        mode.onLanding();
    }

    @Test
    public void clockTurboAdvancesTheTargetByTheRingHit() {
        Emulator emulator = Emulator.start("com.dorbeno.j2me.game.GameApp", 360, 480);
        GameScreen game = toLeg(emulator, 2, 2);
        assertTrue(game.playerTwo instanceof CricketGameMode);
        assertEquals(1, game.playerTwo.playerScores[0]);
        // the rules, on a leg of its own: the target moves on by the ring (single 1, double 2, treble 3) of a hit on it
        CricketGameMode clock = new CricketGameMode();
        clock.beginPlayerTurn(1, 0);
        land(clock, 1, 1);
        assertEquals(2, clock.playerScores[0]);
        land(clock, 2, 3);
        assertEquals(5, clock.playerScores[0]);
        clock.dartCount = 0;
        land(clock, 6, 3);
        land(clock, 0, 0);
        assertEquals(5, clock.playerScores[0]);
        land(clock, 5, 2);
        assertEquals(7, clock.playerScores[0]);
        // past 20 the target is the bull; the bull wins
        clock.dartCount = 0;
        clock.playerScores[0] = 19;
        land(clock, 19, 3);
        assertEquals(50, clock.playerScores[0]);
        land(clock, 25, 1);
        assertEquals(50, clock.playerScores[0]);
        assertEquals(-1, clock.getWinner());
        land(clock, 50, 1);
        assertEquals(0, clock.getWinner());
    }
}
