/*
 * Gives up a multiplayer game from the in-game menu before any shot and checks that the other side
 * wins and the result phase follows. The field helper, which other tests share, reads GameScreen's
 * private static fields.
 */
package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;


/** Concede: at the table the in-game menu's "give up" ends the frame, won by the other side, and shows the result. */
public class ConcedeTest {
    /**
     * A wrong name or access failure becomes an AssertionError, failing the calling test directly;
     * get(null) needs the field to be static.
     */
    static Object field(String name) {
        try {
            java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void concededFrameGoesToTheOtherSide() {
        Emulator emu = Play.toMultiplayer();
        Play.until(emu, Play.FIRE, () -> GameApp.currentMode == 2 && Match.phase == 1);
        Play.until(emu, -7, () -> (Boolean) field("dialogOpen"));
        Play.until(emu, -2, () -> GameScreen.mainMenu.getSelected() == field("continueButton"));
        Play.until(emu, Play.FIRE, () -> Match.shotEnded);
        assertEquals(1, Match.winner);
        assertTrue("the result, with no shot played", emu.waitFor(10000, () -> Match.phase == 12));
    }
}
