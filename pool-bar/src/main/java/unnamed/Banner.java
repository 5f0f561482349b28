package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A block of text lines ('|' starts a new line, long lines wrap at the width) and sprites, that
 * can be scrolled. scrollPosition is the scroll position in 16.16 fixed point, 0 or below;
 * offset is it in whole pixels.
 */
public class Banner extends Container {
    /** Bit 1 centres lines across, bit 2 centres the block down when it fits. */
    public int align = 0;
    /** Line spacing; 0 uses each font's own line height. */
    public int lineHeight = 0;
    /** At least this many lines of space are given to the text. */
    public int lineCount = 0;
    public int mode = 0;
    public int offset = 0;
    public int scrollPosition = 0;
    /** The laid-out content, relative to the banner's top-left. */
    public Rect textBounds = new Rect(0, 0, 0, 0);

    private Vector parts = new Vector();
    private Vector lines = new Vector();

    public void addLine(TextRenderer font, String text) {
        parts.addElement(new Object[] {font, text});
    }

    public void addItem(SpriteItem item) {
        parts.addElement(item);
    }

    /**
     * A message box: the text replaces the content, centred.
     */
    public void setTitle(TextRenderer font, String text) {
        clear();
        align = 3;
        addLine(font, text);
        layout();
    }

    public void clear() {
        parts.removeAllElements();
        lines.removeAllElements();
        offset = scrollPosition = 0;
        textBounds.width = 0;
        textBounds.height = 0;
    }

    public void onEnter() {
        offset = scrollPosition = 0;
        layout();
    }

    public void layout() {
        lines.removeAllElements();
        int width = bounds.width > 8 ? bounds.width - 8 : bounds.width;
        int y = 0;
        int maxWidth = 0;
        for (int p = 0; p < parts.size(); p++) {
            Object part = parts.elementAt(p);
            if (part instanceof SpriteItem) {
                SpriteItem item = (SpriteItem)part;
                lines.addElement(new Object[] {item, new Integer(y)});
                y += item.bounds.height;
                continue;
            }
            TextRenderer font = (TextRenderer)((Object[])part)[0];
            String text = (String)((Object[])part)[1];
            int step = lineHeight > 0 ? lineHeight : font.getLineHeight();
            int start = 0;
            while (start <= text.length()) {
                int end = text.indexOf('|', start);
                if (end == -1) {
                    end = text.length();
                }
                String line = text.substring(start, end);
                // Wrap by characters, so text without spaces (Chinese) breaks too.
                do {
                    int cut = line.length();
                    while (cut > 1 && font.measureWidth(line.substring(0, cut)) > width) {
                        cut--;
                    }
                    String shown = line.substring(0, cut);
                    if (shown.length() > 0 || end < text.length() || start < end) {
                        lines.addElement(new Object[] {font, shown, new Integer(y)});
                        y += step;
                        int w = font.measureWidth(shown);
                        maxWidth = w > maxWidth ? w : maxWidth;
                    }
                    line = line.substring(cut);
                } while (line.length() > 0);
                if (end >= text.length()) {
                    break;
                }
                start = end + 1;
            }
        }
        if (lineCount > 0 && parts.size() > 0) {
            TextRenderer first = parts.elementAt(0) instanceof Object[] ? (TextRenderer)((Object[])parts.elementAt(0))[0] : null;
            int min = lineCount * (lineHeight > 0 ? lineHeight : (first != null ? first.getLineHeight() : 0));
            y = y > min ? y : min;
        }
        textBounds.width = (short)maxWidth;
        textBounds.height = (short)y;
        textBounds.x = 0;
        textBounds.y = (short)((align & 2) != 0 && y < bounds.height ? (bounds.height - y) / 2 : 0);
    }

    /**
     * Moves the content by delta (16.16); returns false once it cannot move further that way.
     */
    public boolean scroll(int delta) {
        int min = -((textBounds.height - bounds.height) << 16);
        min = min > 0 ? 0 : min;
        int next = scrollPosition + delta;
        boolean moved = next >= min && next <= 0;
        scrollPosition = next < min ? min : (next > 0 ? 0 : next);
        offset = scrollPosition < 0 ? -(-scrollPosition >> 16) : scrollPosition >> 16;
        return moved;
    }

    public void paint(Graphics g) {
        Rect clip = bounds;
        BaseCanvas.pushViewport(clip);
        int top = bounds.y + textBounds.y + offset;
        for (int i = 0; i < lines.size(); i++) {
            Object[] line = (Object[])lines.elementAt(i);
            if (line[0] instanceof SpriteItem) {
                SpriteItem item = (SpriteItem)line[0];
                item.bounds.x = (short)(bounds.x + (bounds.width - item.bounds.width) / 2);
                item.bounds.y = (short)(top + ((Integer)line[1]).intValue());
                item.paint(g);
                continue;
            }
            TextRenderer font = (TextRenderer)line[0];
            String text = (String)line[1];
            int y = top + ((Integer)line[2]).intValue();
            if (y + font.getLineHeight() < bounds.y || y > bounds.y + bounds.height) {
                continue;
            }
            int x = (align & 1) != 0 ? bounds.x + (bounds.width - font.measureWidth(text)) / 2 : bounds.x + 4;
            font.drawText(g, text, x, y, clip);
        }
        BaseCanvas.popViewport();
    }
}
