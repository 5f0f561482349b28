package com.dorbeno.j2me.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.util.MultiLingual;
import com.dorbeno.j2me.test.Emulator;

import org.junit.Test;

import unnamed.FrontEnd;

/** Main menu options: language (the text of /ml.bin changes), music off. */
public class OptionsTest {

    @Test
    public void languageAndMusic() {
        Emulator e = Play.toMenu();
        Play.choose(e, 3);                       // OPTIONS
        assertSame(FrontEnd.optionsPanel, FrontEnd.instance.menuItems);
        String before = MultiLingual.get(0);
        Play.choose(e, 3);                       // LANGUAGE
        assertEquals(1, MultiLingual.lang);
        assertTrue("another language's text", !before.equals(MultiLingual.get(0)));
        assertTrue(SoundBank.channelEnabled[0]);
        for (int i = 0; i < 3; i++) e.press(Play.UP, 150);
        Play.choose(e, 0);                       // MUSIC
        assertFalse("music off", SoundBank.channelEnabled[0]);
    }
}
