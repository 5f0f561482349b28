package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

import unnamed.FrontEnd;
import unnamed.GameEngine;
import unnamed.GameScreen;
import unnamed.Screen;

/** In the hunt: the touch corner pauses, options, resume, quit with its confirmation; the touch fire zone shoots. */
public class PauseTest {

    @Test
    public void pauseOptionsQuitAndTouchFire() {
        Emulator e = Play.toMenu();
        Play.choose(e, 0);                       // ARCADE
        Play.choose(e, 0);                       // level 1
        Play.toHunt(e);

        int rounds = GameEngine.logic.roundsInClip[GameEngine.logic.currentSlot];
        e.touch(120, 320 + 26 + 19, 600);        // the fire zone of the pad
        assertTrue("a shot", e.waitFor(1000, () -> GameEngine.logic.roundsInClip[GameEngine.logic.currentSlot] == rounds - 1));
        e.press(106, 300);                       // j (right) pressed and released
        assertEquals("j released", 0, GameScreen.heldKeys & 4);

        e.touch(220, 300, 400);                  // bottom-right corner: pause
        assertEquals(1, GameEngine.gameState);
        assertSame(GameEngine.pauseScreen, GameEngine.activeScreen);
        int clock = GameEngine.timeLeftMs;
        Emulator.sleep(400);
        assertEquals("paused clock", clock, GameEngine.timeLeftMs);

        Play.choose(e, 1);                       // OPTIONS (RESUME, REPLAY, RETRY and the cheat are hidden)
        assertSame(GameEngine.optionsScreen, GameEngine.activeScreen);
        boolean music = com.dorbeno.j2me.lib.snd.SoundBank.channelEnabled[0];
        Play.choose(e, 1);                       // the front end's first option: music
        assertTrue("music toggled", music != com.dorbeno.j2me.lib.snd.SoundBank.channelEnabled[0]);
        boolean sound = com.dorbeno.j2me.lib.snd.SoundBank.channelEnabled[1];
        Play.choose(e, 1);                       // the front end's second option: sound
        assertTrue("sound toggled", sound != com.dorbeno.j2me.lib.snd.SoundBank.channelEnabled[1]);
        Play.choose(e, 1);                       // BACK (the next line round): into the hunt
        assertEquals(0, GameEngine.gameState);

        e.touch(220, 300, 400);
        Play.choose(e, 2);                       // QUIT
        assertEquals("confirm", 3, GameEngine.gameState);
        e.press(-6, 600);                        // left soft key: yes
        assertSame(FrontEnd.instance, Screen.active);
        assertSame(FrontEnd.mainMenu, FrontEnd.instance.menuItems);
        assertTrue(!GameScreen.inMenu);
    }
}
