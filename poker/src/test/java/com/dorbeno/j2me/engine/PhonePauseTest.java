package com.dorbeno.j2me.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** A call (the MIDlet paused and started) twice in a quick game: the pause menu, key 5, the hand goes on. */
public class PhonePauseTest {

    static void call(Play play) {
        MIDletBridge.getMIDletAccess().pauseApp();
        try {
            MIDletBridge.getMIDletAccess().startApp();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        assertTrue("pause menu", play.reach(6));
        play.emu.press(53, 600); // key 5 reloads the sound and plays the pause menu's music
        assertTrue(play.emu.waitFor(3000, () -> Sound.currentTrack == Sound.gameMusic));
    }

    @Test
    public void twoCallsInAGame() {
        Play play = new Play().toMainMenu(0).startQuickGame();
        assertTrue(play.humanToAct());
        int chips = Play.chipsOnTable();
        call(play);
        call(play); // the second comes while the reloaded music is the current track
        play.choose(0); // resume
        assertTrue(play.reach(5));
        assertTrue(play.humanToAct());
        assertEquals(chips, Play.chipsOnTable());
    }
}
