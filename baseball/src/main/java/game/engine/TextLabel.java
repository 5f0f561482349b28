/*
 * Measures and draws one line of text in a Font, either with the font's own advances or in fixed
 * cells of spacing pixels per character. setText sizes bounds from the text, so width and height
 * follow each text change; paint draws at bounds.x and bounds.y inside GameState.viewport.
 */
package game.engine;

import unnamed.Rect;

import javax.microedition.lcdui.Graphics;

public final class TextLabel extends Widget {
    private Font font;
    private String text;
    private int spacing = 0;
    private boolean visible = true;

    public TextLabel(Font font, String text) {
        this.font = font;
        this.setText(text);
    }

    public TextLabel(Font font, String text, int spacing) {
        this.font = font;
        this.spacing = spacing;
        this.setText(text);
    }

    public final void setText(String text) {
        this.text = text;
        Rect bounds = this.bounds;
        Font font = this.font;
        // With spacing 8, letterSpacing 1 and "ABC" the width is 8*3 + 1*2 = 26; an empty string
        // gives minus letterSpacing.
        String value = this.text;
        // A non-zero spacing gives every character a fixed cell width
        bounds.width = this.spacing == 0 ? font.measure(value) : (short) (this.spacing * value.length() + font.letterSpacing * (value.length() - 1));
        this.bounds.height = this.font.lineHeight();
    }

    public final void paint(Graphics g) {
        if (this.visible) {
            // A clip left narrowed by sprite drawing is first widened to twice the screen size,
            // and the shared flag is cleared so later painters skip this.
            if (SpriteSheet.clipActive) {
                g.setClip(0, 0, GameState.screenWidth << 1, GameState.screenHeight << 1);
                SpriteSheet.clipActive = false;
            }

            Font font = this.font;
            String text = this.text;
            int x = this.bounds.x;
            int y = this.bounds.y;
            Rect viewport = GameState.viewport;
            if (this.spacing == 0) {
                font.drawText(g, text, x, y, viewport);
            } else {
                // Spaced mode copies the viewport into the shared Font.clipValues array and places
                // each glyph itself, centred in its cell: a 5-wide glyph in an 8 cell gets pad
                // (8-5)>>1 = 1.
                y -= 2;
                Font.clipValues[0] = viewport.x;
                Font.clipValues[1] = viewport.y;
                Font.clipValues[2] = viewport.width;
                Font.clipValues[3] = viewport.height;
                int length = text.length();

                for(int i = 0; i < length; ++i) {
                    char ch;
                    if ((ch = text.charAt(i)) == ' ') {
                        x += this.spacing;
                    } else {
                        short glyph;
                        // A character missing from the font advances only by letterSpacing, not by
                        // a full cell.
                        if ((glyph = font.glyphIndex(ch)) != -1) {
                            int pad = this.spacing > font.glyphs.getFrameWidth(glyph) ? this.spacing - font.glyphs.getFrameWidth(glyph) >> 1 : 0;
                            font.glyphs.drawClipped(g, glyph, x + pad, y + font.baseline, Font.clipValues);
                            x += this.spacing;
                        }
                    }

                    x += font.letterSpacing;
                }
            }

        }
    }
}
