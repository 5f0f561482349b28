/*
 * Plays three pitches in a solo match and reads the batter's message after each one: no swing, a
 * swing held past the batter, and a swing released at once. Each check needs the game-state flag
 * and a label starting with string 229, 231 or 233. Keys go straight to the display so that press
 * and release timing is controlled, and the 4 key is checked to aim the swing left.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertTrue;

import game.engine.BaseballScreen;
import game.engine.Strings;
import game.engine.VehicleController;

import org.junit.Test;

/** The batter's verdict under the pitch: no swing, a swing held too long, a swing let go too soon; the swing's aim. */
public class VerdictTest {
    /**
     * Reaches the label through two reflection steps, the static messageLabel and then its lines
     * vector, and joins the lines with spaces. Any reflection failure fails the test.
     */
    static String shown() {
        Object label = Play.field(BaseballScreen.class, "messageLabel");
        try {
            java.lang.reflect.Field f = label.getClass().getDeclaredField("lines");
            f.setAccessible(true);
            return String.join(" ", (java.util.Vector<String>) f.get(label));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void swingVerdictsShowAsPlayed() {
        Play p = new Play();
        p.startSolo();
        VehicleController gs = BaseballScreen.gameState;
        p.dismissPrompt();
        p.until("ball in flight", () -> gs.state == 4);   // no swing
        p.until("no-swing verdict", () -> gs.noBall && shown().startsWith(Strings.get(229)));

        nextPitch(p, gs);
        // Release then press restarts the hold; there are at most five tries, each waiting 300 ms
        // for the meter to leave state 0.
        for (int i = 0; i < 5 && BaseballScreen.batterMeter.state == 0; i++) {
            p.emu.display().keyReleased(Play.FIRE);       // swing held past the batter
            p.emu.display().keyPressed(Play.FIRE);
            p.emu.waitFor(300, () -> BaseballScreen.batterMeter.state != 0);
        }
        // Key code 52 is the character '4'.
        p.pressUntil("aimed left", 52, () -> gs.aimDirection == -1);   // the 4 key aims the swing
        p.until("late verdict", () -> gs.lateSwing && shown().startsWith(Strings.get(231)));
        // Lets go of the held FIRE so the next pitch does not begin with a swing still held.
        p.emu.display().keyReleased(Play.FIRE);

        nextPitch(p, gs);
        // A press followed at once by a release lets go immediately; this repeats until the meter
        // reaches state 2 or higher.
        for (int i = 0; i < 5 && BaseballScreen.batterMeter.state < 2; i++) {
            p.emu.display().keyPressed(Play.FIRE);        // let go at once
            p.emu.display().keyReleased(Play.FIRE);
            p.emu.waitFor(150, () -> BaseballScreen.batterMeter.state >= 2);
        }
        p.until("early verdict", () -> gs.earlySwing && shown().startsWith(Strings.get(233)));
    }

    /**
     * Waits for the pitch result (state 7), then presses FIRE until the next pitch is set up (3)
     * or thrown (4). The last wait calls waitFor directly, so no reaction pause follows it.
     */
    static void nextPitch(Play p, VehicleController gs) {
        p.until("pitch result", () -> gs.state == 7);
        p.pressUntil("next pitch", Play.FIRE, () -> gs.state == 3 || gs.state == 4);
        assertTrue("ball in flight", p.emu.waitFor(10000, () -> gs.state == 4));
    }
}
