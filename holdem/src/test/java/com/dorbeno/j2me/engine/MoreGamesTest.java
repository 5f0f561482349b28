package com.dorbeno.j2me.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dorbeno.j2me.test.Emulator;

/** The operator's "more games" entry, switched on by the JAD, opens its URL after a question. */
public class MoreGamesTest {

    @Test
    public void moreGamesLink() throws Exception {
        Play play = new Play(Emulator.start("com.dorbeno.j2me.engine.MIDletMM", 240, 320,
                "--propertiesjad", "src/test/resources/moregames.jad")).toMainMenu();
        assertTrue("entry shown", Device.operatorMenu);
        assertEquals("http://games.example/more", Device.operatorUrl);
        for (int i = 0; i < 5; i++) {
            play.emu.press(Play.DOWN, 300);
        }
        play.emu.press(Play.FIRE, 800);
        assertTrue("question", play.reach(11));
        java.lang.reflect.Field result = PokerGame.class.getDeclaredField("requestResult");
        result.setAccessible(true);
        result.setInt(null, 99);
        play.emu.press(Play.FIRE, 0);
        assertTrue("the link is opened (platformRequest answered)",
                play.emu.waitFor(8000, () -> { try { return result.getInt(null) != 99; } catch (Exception e) { return false; } }));
        assertTrue("back at the menu", play.reach(7));
    }

    @Test
    public void menuNameEscapesAbove7FFF() {
        // the JAD's menu name as escapes, here two CJK letters (U+8D8A, U+591A)
        assertEquals(2, TextUtil.convertUnicodeEscapes("\\u8D8A\\u591A").length);
    }
}
