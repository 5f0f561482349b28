/*
 * Draws timed speech bubbles: text wrapped to the bubble's width inside a box whose left and right
 * edges can slant by a sixth of its full height. A bubble built with a positive timeout joins a
 * static table of 25 slots. updateAll charges the wall time since its last call to each tracked
 * bubble; on expiry it either starts a shrink or zeroes the height, and then frees the slot. paint
 * both draws a bubble and advances its grow or shrink step, and it leaves out the text while the
 * height is still changing.
 */
package com.dorbeno.j2me.engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpeechBubble {

    private static int MAX_BUBBLES = 25;

    private char[][] lines;
    private short[] lineHeights;
    private int totalHeight;
    private BitmapFont textFormatter;
    private int width;
    private int fullHeight;
    public int currentHeight;
    private int growStep;
    private short flags = 0x100;

    private int fillColor = 0;
    private int outlineColor = -1;

    public int timeLeft;
    private static SpeechBubble[] bubbles = new SpeechBubble[ MAX_BUBBLES ];

    private static long lastUpdateTime = 0;

    public static final void updateAll()
    {
        // Elapsed time runs from the previous updateAll or from the newest timed bubble's
        // construction, which resets this clock shared by every bubble.
        long last = lastUpdateTime;
        lastUpdateTime = System.currentTimeMillis();
        long elapsed = lastUpdateTime - last;
        for ( int i = 0; i < MAX_BUBBLES; i++ )
        {
            if ( bubbles[i] != null && bubbles[i].timeLeft > 0 )
            {
                bubbles[i].timeLeft -= elapsed;
                if ( bubbles[i].timeLeft <= 0 )
                {
                    bubbles[i].timeLeft = 0;
                    // With flag 0x200 the bubble shrinks by a quarter of its full height on each
                    // paint; otherwise its height drops to 0 at once. In both cases the table slot
                    // is released, and the object stays paintable by whoever holds it.
                    if ( (bubbles[i].flags & 0x200) != 0 )
                        bubbles[i].growStep = -( bubbles[i].fullHeight >> 2 );
                    else
                        bubbles[i].currentHeight = 0;
                    bubbles[ i ] = null;
                }
            }
        }
    }

    public SpeechBubble( String text, Image[] emoticons,
            int width, int height, BitmapFont formatter,
            int timeout, int fillColor, int outlineColor, int flags )
    {
        this.textFormatter = formatter;
        this.fillColor = fillColor;
        this.outlineColor = outlineColor;
        this.flags = (short) flags;

        // Text is wrapped to width minus 2, which matches the 2-pixel left inset paint uses for
        // the text.
        lines = textFormatter.splitLines( text, width - 2 );

        computeLineHeights();
        this.width = width;
        this.totalHeight += 4;

        if ( totalHeight >= 0 )
            height = totalHeight;
        this.fullHeight = height;

        // This reads the field, set from the flags argument. Growth starts at 2 and adds fullHeight/4
        // per paint: for fullHeight 40 it goes 2, 12, 22, 32, then clamps to 40.
        if ( (this.flags & 0x100) != 0 )
        {
            this.currentHeight = 2;
            this.growStep = this.fullHeight >> 2;
        } else
            this.currentHeight = this.fullHeight;

        if ( timeout > 0 )
        {
            this.timeLeft = timeout;
            addBubble( this );

            lastUpdateTime = System.currentTimeMillis();
        }
    }

    /**
     * Takes the first free slot. When all 25 slots are taken the bubble is not tracked, so
     * updateAll never counts down its time.
     */
    private final static void addBubble( SpeechBubble bubble )
    {
        for ( int i = 0; i < MAX_BUBBLES; i++ )
        {
            if ( bubbles[ i ] == null )
            {
                bubbles[ i ] = bubble;
                return;
            }
        }
    }

    /**
     * Each line's height is element 3 of the bounds that measureBounds returns for it. The sum
     * goes into totalHeight, which the constructor then pads.
     */
    private final void computeLineHeights()
    {
        int total = 0;
        lineHeights = new short[ lines.length ];
        for ( int i = 0; i < lines.length; i++ )
        {
            int[] bounds = textFormatter.measureBounds( lines[i], 0,
                    lines[i].length );
            int h = bounds[3];
            lineHeights[i] = (short) h;
            total += h;
        }
        totalHeight = total;
    }

    public final void paint( Graphics g, int x, int y )
    {
        int w = this.width;
        int h = this.currentHeight;

        // Without flag 0x400, (x, y) is the bottom centre of the full-size bubble, and a growing
        // box stays centred inside it. For fullHeight 40 and currentHeight 12, the top is at y-26
        // and the bottom at y-14, both centred on y-20. With the flag, x and y are used as the
        // top-left corner unchanged.
        if ( (this.flags & 0x400) == 0 )
            y = y - h - ( ( this.fullHeight - this.currentHeight ) >> 1 );

        // Bit 0 slants the left edge, and bit 0 or bit 1 slants the right edge, each by
        // fullHeight/6; a height of 36 gives 6 pixels. The left triangle juts out at the bottom
        // and the right one at the top.
        int leanLeft = ((this.flags & 1) != 0) ? (this.fullHeight / 6) : 0;
        int leanRight = ((this.flags & 3) != 0) ? (this.fullHeight / 6) : 0;

        int ox = leanLeft + w + leanRight;
        if ( (this.flags & 0x400) == 0 )
        {
            // Centres the whole outer width on x, then pulls it back onto the screen. The
            // right-edge check runs last, so it wins when the bubble is wider than the screen.
            x -= ox >> 1;
            if ( x - leanLeft < 0 )
                x = leanLeft;
            if ( x + ox > GameCanvas.screenWidth )
                x = GameCanvas.screenWidth - ox;
        }
        // A negative color skips the fill pass or the outline pass.
        if ( this.fillColor >= 0 )
        {
            g.setColor( this.fillColor );
            g.fillRect( x, y, w, h );
            g.fillTriangle( x, y, x, y + h, x - leanLeft, y + h );
            g.fillTriangle( x + w, y, x + w, y + h, x + w + leanRight, y );
        }
        if ( this.outlineColor >= 0 )
        {
            g.setColor( this.outlineColor );
            g.drawLine( x, y, x + w + leanRight, y );
            g.drawLine( x + w + leanRight, y, x + w, y + h );
            g.drawLine( x + w, y + h, x - leanLeft, y + h );
            g.drawLine( x - leanLeft, y + h, x, y );
        }
        // While growing or shrinking, each paint moves the height by growStep and draws only the
        // frame. Once the height passes fullHeight it is clamped and growth stops. Once it reaches
        // 0 it stays there while growStep keeps its value. Text is drawn only when growStep is 0,
        // one line under another from the top edge.
        if ( this.growStep != 0 )
        {
            this.currentHeight += this.growStep;
            if ( this.currentHeight > this.fullHeight )
            {
                this.currentHeight = this.fullHeight;
                this.growStep = 0;
                return;
            } else if ( this.currentHeight <= 0 )
            {
                this.currentHeight = 0;
                return;
            }
        }
        else
        {
            for ( int i = 0; i < lines.length; i++ )
            {
                this.textFormatter.drawClipped( g, lines[i], x + 2, y );
                y += lineHeights[i];
            }
        }
    }
}
