package com.dorbeno.j2me.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The 640x360 screen: a card on its right or lower half is drawn like one at its top left; text
 * split and wrapped to a width, and its tokens substituted.
 */
public class ScreenSizeTest {

    static int drawn;

    @Test
    public void cardsDrawnAllOverTheScreen() throws Exception {
        Play play = new Play();
        assertTrue("language menu", play.reach(9)); // the cards are loaded
        Graphics g = new Graphics() {
            public void drawRegion(Image img, int x, int y, int w, int h, int t, int dx, int dy, int a) {
                drawn++;
            }
        };
        Card card = new Card(1, 5);
        card.draw(g, 10, 10, false);
        int atTopLeft = drawn;
        drawn = 0;
        card.draw(g, 500, 300, false);
        assertTrue(atTopLeft > 0);
        assertEquals(atTopLeft, drawn);

        // the font's glyphs are 8 wide: a line of 20 pixels holds one word of two letters
        BitmapFont font = GameController.bodyFont;
        StringBuffer words = new StringBuffer("AB");
        for (int i = 0; i < 19; i++) {
            words.append(" AB");
        }
        assertEquals("more than 16 lines", 20, font.splitLines(words.toString(), 20).length);
        assertEquals("a first word wider than the line", 3, font.splitLines("ABCDEFGHIJ KL MN", 20).length);
        char[] text = "ABCDEFGHIJ KL MN".toCharArray();
        Thread wrap = new Thread(() -> font.wrapText(text, 40));
        wrap.setDaemon(true);
        wrap.start();
        wrap.join(5000);
        assertEquals("a word wider than the line, the last word", "ABCDEFGHIJ\nKL\nMN", new String(text));
        assertEquals("A %X% b%", new String(TextBuffer.substitute("A %X% b%".toCharArray(), null)));
    }
}
