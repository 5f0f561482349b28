package com.dorbeno.j2me.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start: the language and sound questions, then the main menu. */
public class StartTest {

    @Test
    public void reachesMainMenu() {
        Play play = new Play();
        assertTrue("language question", play.reach(4));
        assertTrue("sound question", play.pressUntil(Play.FIRE, 5)); // the first language, once the menu reads keys
        assertTrue("text of the language", PokerGame.text != null && Game.messages != null);
        play.toMainMenu();
        assertTrue("main menu", play.reach(7));
        // a first word wider than the line (6 px a letter) is a line of its own, and a lone one stays whole
        char[] text = "ABCDEFGHIJ KL".toCharArray(), word = "ABCDEFGHIJ".toCharArray();
        Thread wrap = new Thread(() -> { PokerGame.font.insertLineBreaks(text, 30); PokerGame.font.insertLineBreaks(word, 30); });
        wrap.setDaemon(true); // it had looped for ever
        wrap.start();
        try { wrap.join(5000); } catch (InterruptedException e) { }
        assertEquals("ABCDEFGHIJ\nKL", new String(text));
        assertEquals("ABCDEFGHIJ", new String(word));
        assertEquals(2, PokerGame.font.wrapText("ABCDEFGHIJ KL", 30).length);
    }
}
