package com.dorbeno.j2me.game;

import static com.dorbeno.j2me.game.ClockTurboTest.land;
import static com.dorbeno.j2me.game.KillerTest.toLeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

public class GolfTest {

    @Test
    public void golfScoresEachHoleByTheRingHitOnItsNumber() {
        Emulator emulator = Emulator.start("com.dorbeno.j2me.game.GameApp", 360, 480);
        GameScreen game = toLeg(emulator, 5, 9);
        assertTrue(game.playerTwo instanceof AroundTheClockGameMode);
        // the rules, on a round of its own: hole 1 is the number 1; a double is a hole in one,
        // and the player may stop there (the turn ends at once)
        AroundTheClockGameMode golf = new AroundTheClockGameMode();
        golf.beginPlayerTurn(1, 0);
        golf.computeDartPosition();
        assertEquals(1, golf.lastScore);
        land(golf, 1, 2);
        assertTrue(golf.isTurnComplete());
        golf.requestRethrow();
        assertEquals(3, golf.dartCount);
        // the other player: treble (birdie), inner single (par), outer single (bogey)
        golf.currentPlayer = 1;
        golf.dartCount = 0;
        golf.pendingRethrow = false;
        land(golf, 1, 3);
        golf.lastScore = 1;
        golf.lastMultiplier = 1;
        golf.computeDartPositionImpl();
        golf.dartOffset[0] = -golf.targetX / 2;
        golf.dartOffset[1] = -golf.targetY / 2;
        golf.onLanding();
        assertTrue(golf.isTurnComplete());
        land(golf, 1, 1);
        // both have played the hole: the lower total leads and the next hole is the number 2
        assertEquals(0, golf.getWinner());
        golf.computeDartPosition();
        assertEquals(2, golf.lastScore);
    }
}
