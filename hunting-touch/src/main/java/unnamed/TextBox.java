/*
 * Gathers runs of text, each with its font, and turns them into drawable lines. layout splits the
 * runs at '\n', wraps each line to the area's width with BitmapFont.wrap, and stores each line
 * with its font. It sets contentArea to the measured height and grows area.height to fit the
 * content, or lineCount lines if that is more. draw stacks the stored lines from area.y, so layout
 * must run after addText and after the area is set.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.dorbeno.j2me.lib.gui.BitmapFont;

/**
 * Text in several fonts, wrapped to the width of its area. layout measures the text into
 * contentArea; lineCount is the number of lines the box shows at least.
 */
public class TextBox
{
    public Area area = new Area();
    public Area contentArea = new Area();
    public int lineCount = 0;

    private Vector fonts = new Vector();
    private Vector texts = new Vector();
    private Vector lineFonts = new Vector();
    private Vector lines = new Vector();

    public final void clear()
    {
        fonts.removeAllElements();
        texts.removeAllElements();
        lineFonts.removeAllElements();
        lines.removeAllElements();
    }

    public final void addText(BitmapFont font, String text)
    {
        fonts.addElement(font);
        texts.addElement(text);
    }

    public final void layout()
    {
        lineFonts.removeAllElements();
        lines.removeAllElements();
        String line = "";
        BitmapFont lineFont = null;
        for (int i = 0; i < texts.size(); i++)
        {
            BitmapFont font = (BitmapFont) fonts.elementAt(i);
            String text = (String) texts.elementAt(i);
            // A line keeps the font of the run it began in; a run with no newline carries on the
            // same line in that first font.
            if (lineFont == null) lineFont = font;
            int start = 0;
            // "<=" lets a trailing newline end the loop with an empty part: for "a\n" the line "a"
            // is added, start becomes 2, and the next pass appends "" and breaks.
            while (start <= text.length())
            {
                int nl = text.indexOf('\n', start);
                String part = nl == -1 ? text.substring(start) : text.substring(start, nl);
                line += part;
                if (nl == -1) break;
                addLines(lineFont, line);
                line = "";
                // The line after a newline starts in the font of the run that holds the newline.
                lineFont = font;
                start = nl + 1;
            }
        }
        // Trailing text with no newline after it still becomes a line, but an empty remainder adds
        // nothing.
        if (line.length() > 0) addLines(lineFont, line);
        int height = 0;
        for (int i = 0; i < lines.size(); i++)
        {
            height += ((BitmapFont) lineFonts.elementAt(i)).getFontHeight();
        }
        contentArea.x = area.x;
        contentArea.y = area.y;
        contentArea.width = area.width;
        contentArea.height = (short) height;
        int reserved = height;
        // Missing lines are reserved at the last line's font height: with lineCount 3, one line
        // and a 10-pixel font, reserved is 30.
        if (lineCount > lines.size() && lineFont != null) reserved += (lineCount - lines.size()) * lineFont.getFontHeight();
        // The area only grows here, and it never shrinks below the height set from outside.
        if (area.height < reserved) area.height = (short) reserved;
    }

    private void addLines(BitmapFont font, String text)
    {
        // With no width yet, the line is kept whole rather than wrapped.
        String[] wrapped = area.width > 0 ? font.wrap(text, area.width) : new String[] { text };
        for (int i = 0; i < wrapped.length; i++)
        {
            lineFonts.addElement(font);
            lines.addElement(wrapped[i]);
        }
    }

    public final void draw(Graphics g)
    {
        int y = area.y;
        for (int i = 0; i < lines.size(); i++)
        {
            BitmapFont font = (BitmapFont) lineFonts.elementAt(i);
            font.drawText(g, (String) lines.elementAt(i), area.x, y, GameScreen.viewport);
            // Each line moves down by its own font's height, so mixed fonts stack without
            // overlapping.
            y += font.getFontHeight();
        }
    }
}
