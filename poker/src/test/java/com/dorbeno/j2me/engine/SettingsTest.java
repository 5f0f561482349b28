package com.dorbeno.j2me.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Sound and music settings, the touch buttons and the operator's "more games" link. */
public class SettingsTest {

    @Test
    public void soundMusicTouchAndMoreGames() {
        Play play = new Play();
        // the operator's JAD properties switch the link on; here the test sets what they set
        GameCanvas.operatorEnabled = true;
        GameCanvas.operatorUrl = "http://example.com/games";
        play.toMainMenu(0);

        play.choose(4); // options
        play.choose(0); // volume
        play.choose(0); // the lowest level
        assertEquals(0, Sound.getVolume());
        play.choose(1); // music
        play.choose(0); // off
        assertEquals(0, Sound.musicOn);
        assertNull(Sound.currentTrack);
        play.emu.press(Play.LEFT_SOFT, 600); // back to the main menu, on "options"

        // touch: the select button acts as fire, on the main menu's "more games" line
        for (int i = 0; i < 3; i++) {
            play.emu.press(Play.DOWN, 300);
        }
        int[] select = GameController.touchRegions[0];
        play.emu.touch(select[0] + 10, select[1] + 10, 600);
        assertTrue("link question", play.reach(11));
        final boolean[] linked = new boolean[1];
        play.emu.press(Play.FIRE, 0);
        play.emu.waitFor(8000, () -> (linked[0] |= GameController.currentState == 13) && false);
        assertTrue("platform request", linked[0]);
    }
}
