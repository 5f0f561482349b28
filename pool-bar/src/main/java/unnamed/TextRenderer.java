/*
 * Measures and draws strings in a small system font with one colour chosen at construction.
 * Drawing goes through drawTextWith, which clips to the given rectangle, draws a black copy one
 * pixel to the right as a shadow when the colour is non-zero, then draws the coloured text, and
 * finally resets the clip to 240 by 320.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {

    private Font font;
    private int lineHeight = 0;
    private int color = -1;
    private int margin = 4;
    public int cjkWidth = 0;
    private int letterSpacing = 1;

    /**
     * Font.getFont(0, 0, 8) is the system face, plain style, small size. Scheme 2 draws in
     * 0x00FF00; any other scheme uses -1, which setColor treats as 0xFFFFFF.
     */
    public TextRenderer(int colorScheme) {
        switch (colorScheme) {
            case 0:
                font = Font.getFont(0, 0, 8);
                color = -1;
                break;
            case 1:
                font = Font.getFont(0, 0, 8);
                color = -1;
                break;
            case 2:
                font = Font.getFont(0, 0, 8);
                color = 0xff00;
                break;
            default:
                font = Font.getFont(0, 0, 8);
                color = -1;
                break;
        }
        lineHeight = font.getHeight();
        // Width of one CJK ideograph, the baseline that drawTextCentered compares fixed cell
        // widths against.
        cjkWidth = font.charWidth('\u597D');
    }

    /**
     * Copies font, colour and measurements; letterSpacing and margin keep their defaults.
     */
    public TextRenderer(TextRenderer source) {
        font = source.font;
        cjkWidth = source.cjkWidth;
        lineHeight = source.lineHeight;
        color = source.color;
    }

    public final short getLineHeight() {
        return (short)lineHeight;
    }

    /**
     * Sum of the character widths plus one letterSpacing in total: widths 5 and 6 give 12.
     */
    public final short measureWidth(String text) {
        int totalWidth = 0;
        for (int i = 0, length = text.length(); i < length; i++) {
            char c = text.charAt(i);
            totalWidth += font.charWidth(c);
        }
        return (short)(totalWidth += letterSpacing);
    }

    /**
     * Adds letterSpacing on every step, so widths 5 and 6 give 6 and then 7.
     */
    public final short measureMaxWidth(String text) {
        int maxWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int charWidth = font.charWidth(c);
            maxWidth = (maxWidth > charWidth ? maxWidth : charWidth) + letterSpacing;
        }
        return (short)maxWidth;
    }

    /**
     * Each character takes fixedSpacing, with letterSpacing between characters: 3 characters at 10
     * give 32.
     */
    public final short measureSpaced(String text, int fixedSpacing) {
        if (fixedSpacing == 0) {
            return this.measureWidth(text);
        }
        return (short)(fixedSpacing * text.length() + letterSpacing * (text.length() - 1));
    }

    public final void drawText(Graphics g, String text, int x, int y, Rect clipRect) {
        for (int i = 0, length = text.length(); i < length; i++) {
            char c = text.charAt(i);
            if (c != ' ') {
                font.charWidth(c);
            }
        }
        drawTextWith(g, text, x, y, clipRect, font, color);
    }

    private static void drawTextWith(Graphics g, String text, int x, int y, Rect clipRect, Font font, int color) {
        g.setClip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
        int prevX = x;
        g.setFont(font);
        if (color != 0) {
            g.setColor(0);
            g.drawString(text, prevX + 1, y, 0);
        }
        g.setColor(color);
        g.drawString(text, prevX, y, 0);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Passes colour 0, so the text is black and no shadow is drawn.
     */
    public final void drawTextAt(Graphics g, String text, int x, int y, int index, Rect clipRect) {
        for (int i = 0, length = text.length(); i < length; i++) {
            char c = text.charAt(i);
            if (c != ' ') {
                font.charWidth(c);
            }
        }
        drawTextWith(g, text, x, y, clipRect, font, 0);
    }

    public final void drawTextCentered(Graphics g, String text, int x, int y, Rect clipRect, int fixedSpacing) {
        if (fixedSpacing == 0) {
            this.drawText(g, text, x, y, clipRect);
            return;
        }
        for (int i = 0, length = text.length(); i < length; i++) {
            char c = text.charAt(i);
            if (c != ' ') {
                font.charWidth(c);
            }
        }
        // Shifts right by half the extra cell width: fixedSpacing 20 and cjkWidth 12 move x by 4.
        drawTextWith(g, text, x + (fixedSpacing > cjkWidth ? fixedSpacing - cjkWidth >> 1 : 0), y, clipRect, font, color);
    }

    /**
     * getHeight, stringWidth and drawString are aliases of getLineHeight, measureWidth and
     * drawText.
     */
    public final short getHeight() {
        return getLineHeight();
    }

    public final short stringWidth(String text) {
        return measureWidth(text);
    }

    public final void drawString(Graphics g, String text, int x, int y, Rect clipRect) {
        drawText(g, text, x, y, clipRect);
    }
}
