package com.dorbeno.j2me.game;

import static com.dorbeno.j2me.game.MainMenuTest.pressUntil;
import static com.dorbeno.j2me.game.ResumeTest.toLeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import java.util.function.BooleanSupplier;

import org.junit.Test;

public class ThrowTest {

    @Test
    public void cancelTheAimThenZoomOutAndIn() {
        // on until the player is to throw
        Emulator emulator = toLeg(leg -> leg.currentPlayer == 0 && leg.state == 1 && leg.throwPhase == 0);
        GameScreen game = GameApp.gameScreen;
        BaseDarts leg = game.playerTwo;
        int darts = leg.dartCount;
        // fire stops the aim and starts the shrinking ring; the right soft key cancels it
        assertTrue("ring", pressUntil(emulator, -5, () -> leg.throwPhase == 1));
        assertTrue("cancelled", backUntil(emulator, () -> leg.throwPhase == 0));
        assertEquals(darts, leg.dartCount);
        // with no throw under way the same key zooms out; the visit holds (fire throws nothing)
        assertTrue("zoomed out", backUntil(emulator, () -> game.zoomedOut));
        emulator.press(-5, 300);
        assertEquals(0, leg.throwPhase);
        assertTrue("zoomed in", backUntil(emulator, () -> !game.zoomedOut));
        assertTrue("ring again", pressUntil(emulator, -5, () -> leg.throwPhase == 1));
        assertFalse(game.zoomedOut);
    }

    /** Touches the right soft key until the condition holds. */
    static boolean backUntil(Emulator emulator, BooleanSupplier condition) {
        for (int i = 0; i < 10; i++) {
            if (emulator.waitFor(300, condition)) {
                return true;
            }
            emulator.touch(350, 470, 200);
        }
        return condition.getAsBoolean();
    }
}
