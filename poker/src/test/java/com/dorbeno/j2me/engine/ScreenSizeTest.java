package com.dorbeno.j2me.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The 640x360 screen: a card on its right or lower half is drawn like one at its top left. */
public class ScreenSizeTest {

    static int drawn;

    @Test
    public void cardsDrawnAllOverTheScreen() {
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
    }
}
