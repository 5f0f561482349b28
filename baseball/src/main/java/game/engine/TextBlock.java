/*
 * Holds text as (font, text) parts and turns them into wrapped lines only in finish, which enter
 * runs lazily when parts exist but no lines do. The lines and fonts vectors run in parallel, so
 * each wrapped line keeps the font it came from for measuring and spacing. scrollBy turns a 16.16
 * offset into whole pixels in height, and paint draws every line shifted up by that amount.
 */
package game.engine;

import unnamed.Rect;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Lines of text, wrapped to the width of bounds and scrolled by a 16.16 offset. Style 1 puts the
 * lines at the left edge, any other style centres them.
 */
public class TextBlock extends Screen {
    public int style = 0;
    /** Size of the wrapped text. */
    public Rect content = new Rect(0, 0, 0, 0);
    /** Pixels scrolled. */
    public int height = 0;
    private int offset = 0;
    private Vector lines = new Vector();
    private Vector fonts = new Vector();
    private Vector parts = new Vector();

    public final void clear() {
        this.parts.removeAllElements();
        this.lines.removeAllElements();
        this.fonts.removeAllElements();
        this.content.height = 0;
        this.offset = 0;
        this.height = 0;
    }

    public final void addLine(Font font, String text) {
        this.parts.addElement(new Object[]{font, text});
    }

    /** Wraps the added text to the current width. */
    public final void finish() {
        // Rewraps from parts each time, so calling finish again after a width change replaces the
        // old lines instead of adding to them.
        this.lines.removeAllElements();
        this.fonts.removeAllElements();
        int h = 0;
        for (int i = 0; i < this.parts.size(); ++i) {
            Object[] part = (Object[]) this.parts.elementAt(i);
            Font font = (Font) part[0];
            // The 4 pixels held back match the 2-pixel inset paint uses for left-aligned lines.
            Vector wrapped = wrap(font, (String) part[1], this.bounds.width - 4);
            for (int k = 0; k < wrapped.size(); ++k) {
                this.lines.addElement(wrapped.elementAt(k));
                this.fonts.addElement(font);
                h += font.lineHeight();
            }
        }
        this.content.width = this.bounds.width;
        // The sum is cast to short, so it wraps if the text is more than 32767 pixels tall.
        this.content.height = (short) h;
        this.offset = 0;
        this.height = 0;
    }

    /**
     * Moves the text by delta (16.16, negative scrolls up); false once the text has left the top.
     */
    public final boolean scrollBy(int delta) {
        // The offset is clamped at 0, so the text can scroll up but never down past its start.
        this.offset += delta;
        if (this.offset > 0) {
            this.offset = 0;
        }
        // The arithmetic shift rounds toward minus infinity, so an offset of -98304 (-1.5) gives
        // -2 and a height of 2 pixels.
        this.height = -(this.offset >> 16);
        return this.height < this.content.height;
    }

    public void enter() {
        if (this.parts.size() > 0 && this.lines.size() == 0) {
            this.finish();
        }
    }

    public void paint(Graphics g) {
        if (SpriteSheet.clipActive) {
            g.setClip(0, 0, GameState.screenWidth << 1, GameState.screenHeight << 1);
            SpriteSheet.clipActive = false;
        }
        int y = this.bounds.y - this.height;
        // Vertical centring applies only while the text fits, so scrolled text always starts at
        // the top edge.
        if (this.content.height < this.bounds.height && this.style != 1) {
            y += (this.bounds.height - this.content.height) / 2;
        }
        for (int i = 0; i < this.lines.size(); ++i) {
            Font font = (Font) this.fonts.elementAt(i);
            String line = (String) this.lines.elementAt(i);
            int x = this.style == 1 ? this.bounds.x + 2 : this.bounds.x + (this.bounds.width - font.measure(line)) / 2;
            font.drawText(g, line, x, y, this.bounds);
            y += font.lineHeight();
        }
    }

    /** Splits text at '\n' and between words so each line fits width. */
    static Vector wrap(Font font, String text, int width) {
        Vector out = new Vector();
        int start = 0;
        // Using <= lets a trailing '\n' or an empty string yield one empty line: "a\n" gives "a"
        // and "".
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String para = text.substring(start, end);
            String line = "";
            int pos = 0;
            while (pos < para.length()) {
                int sp = para.indexOf(' ', pos);
                if (sp < 0) {
                    sp = para.length();
                }
                String word = para.substring(pos, sp);
                String next = line.length() == 0 ? word : line + " " + word;
                // The length check keeps a word wider than width on its own line instead of
                // looping.
                if (line.length() > 0 && font.measure(next) > width) {
                    out.addElement(line);
                    line = word;
                } else {
                    line = next;
                }
                pos = sp + 1;
            }
            out.addElement(line);
            start = end + 1;
        }
        return out;
    }
}
