package com.dorbeno.j2me.game;

import static com.dorbeno.j2me.game.ClockTurboTest.land;
import static com.dorbeno.j2me.game.QuickMatchTest.to501Leg;
import static com.dorbeno.j2me.game.QuickMatchTest.toCharacterSelect;
import static com.dorbeno.j2me.game.QuickMatchTest.touchUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.util.MultiLingual;
import com.dorbeno.j2me.test.Emulator;

import java.lang.reflect.Field;

import org.junit.Test;

public class BannersTest {

    /** The message the game shows now (GameScreen's private label), or null. */
    static String banner() throws Exception {
        Field label = GameScreen.class.getDeclaredField("label");
        label.setAccessible(true);
        return (String) label.get(null);
    }

    @Test
    public void checkoutHintsBustOneEightyAndNineDarter() throws Exception {
        Emulator emulator = toCharacterSelect();
        GameScreen game = to501Leg(emulator);
        // the match paused (its messages hold), a 501 leg of its own
        assertTrue("paused", touchUntil(emulator, () -> game.paused));
        CountdownDarts leg = new CountdownDarts();
        leg.beginPlayerTurn(1, 0);
        // a visit starting on a checkout shows its route from /checkouts.bin
        leg.playerScores[0] = 170;
        GameScreen.hideMessage();
        leg.startThrow();
        assertEquals(" T20 T20 BULL", banner());
        leg.playerScores[0] = 40;
        GameScreen.hideMessage();
        leg.startThrow();
        assertEquals(" D20", banner());
        // bust: more than is left; the visit ends and the score stays (its banner, asked not to
        // replace the hint, goes with the visit's end at once, as in the twin 058)
        land(leg, 20, 3);
        assertEquals(3, leg.dartCount);
        assertEquals(0, leg.pendingAction);
        assertEquals(40, leg.playerScores[0]);
        // 180
        leg.playerScores[0] = 501;
        leg.dartCount = 0;
        GameScreen.hideMessage();
        land(leg, 20, 3);
        land(leg, 20, 3);
        land(leg, 20, 3);
        assertEquals(MultiLingual.get(139).toUpperCase(), banner());
        // the leg finished on a double with its ninth dart
        leg.playerScores[0] = 40;
        leg.pendingAction = 0;
        leg.dartCount = 0;
        leg.dartMultipliers[0] = 8;
        GameScreen.hideMessage();
        land(leg, 20, 2);
        assertEquals(0, leg.playerScores[0]);
        assertEquals(MultiLingual.get(140).toUpperCase(), banner());
    }
}
