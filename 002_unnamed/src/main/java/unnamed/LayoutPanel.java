/*
 * Flows a list of child widgets into left-to-right lines that wrap at the panel width or at
 * recorded break indices, then shifts lines and items according to alignFlags bits, and paints the
 * visible items clipped to the panel with a vertical scroll offset. Text enters through addText,
 * which splits it into one label per word and queues forced breaks after newlines. arrange must
 * run after the content changes, because clear and addText set dirty to false and paint draws
 * nothing until arrange sets it back to true. scroll moves the content in 16.16 fixed point within
 * the range that arrange stores in contentBounds.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class LayoutPanel extends Container
{

    /**
     * Starts paintable with dirty true, lineHeight -1 so rows take the height of their tallest
     * item, and no alignment bits.
     */
    public LayoutPanel()
    {
        breakPoints = new Vector();
        alignFlags = 0;
        lineHeight = -1;
        pendingBreak = false;
        contentBounds = new Rect(0, 0, 0, 0);
        scrollX = 0;
        scrollY = 0;
        dirty = true;
        scrollPos = 0;
        clipBounds = new Rect(0, 0, 0, 0);
        items = new Vector();
    }

    public final void addElement(Widget element)
    {
        items.addElement(element);
    }

    /**
     * addIcon and addImage both drop a null image silently; the index is passed unchanged to the
     * new widget.
     */
    public final void addIcon(Bitmap img, int index)
    {
        if(img != null)
            addElement(new IconWidget(img, index));
    }

    public final void addImage(Bitmap img, int index)
    {
        if(img != null)
            addElement(new Painter(img, index));
    }

    /**
     * Also drops any newline still pending from addText; dirty becomes false, so paint draws
     * nothing until arrange runs again.
     */
    public final void clear()
    {
        pendingBreak = false;
        items.removeAllElements();
        breakPoints.removeAllElements();
        dirty = false;
    }

    public final void layout()
    {
        arrange();
    }

    public final void detach()
    {
        clear();
    }

    /**
     * Marks the item at this index as the start of a new line; the index may be one not yet
     * filled, as addText records items.size() for the next word, and duplicates are harmless
     * because isBreakAt only asks whether any entry matches.
     */
    public final void addBreak(int index)
    {
        breakPoints.addElement(new Integer(index));
    }

    /**
     * Linear scan, and arrange calls it once per item in each of its two passes.
     */
    public final boolean isBreakAt(int index)
    {
        for(int idx = 0; idx < breakPoints.size(); idx++)
            if(((Integer) breakPoints.elementAt(idx)).intValue() == index)
                return true;

        return false;
    }

    /**
     * Resets scrolling and lets every widget recompute its size through update, then runs two
     * passes: the first places items and records each line's width, item count and tallest height,
     * the second applies alignment from those records. It ends by storing the content extent for
     * scroll and setting dirty so paint draws again.
     */
    public final void arrange()
    {
        dirty = false;
        scrollX = scrollY = scrollPos = 0;
        int count = items.size();
        for(int idx = 0; idx < count; idx++)
        {
            Widget w = (Widget) items.elementAt(idx);
            w.update();
        }

        int lineWidth = 0;
        int y = 0;
        int lineCount = 0;
        Vector widths = new Vector();
        Vector counts = new Vector();
        Vector heights = new Vector();
        int width = 0;
        // With bit 128 lines wrap against the full screen width, and the panel later shrinks to
        // the widest line.
        if((alignFlags & 128) != 0)
            bounds.width = (short) Display.screenWidth;
        short rowHeight = 0;
        // first pass: flow the items into lines
        for(int idx = 0; idx < count; idx++)
        {
            Rect b = ((Widget) items.elementAt(idx)).bounds;
            // && binds tighter than ||, so a line wraps when it already holds an item and the next
            // would overflow, or when a break is recorded here; an item wider than the panel is
            // still placed at a line start. Example: width 100 and three items 40 wide put the
            // first two at x 0 and 40, and the third wraps to x 0.
            if(lineCount > 0 && lineWidth + b.width > bounds.width || isBreakAt(idx))
            {
                // With lineHeight -1 the next line starts below the tallest item of this one; with
                // heights 10 and 12 in the example, the second line starts at y 12.
                y += lineHeight == -1 ? rowHeight : lineHeight;
                width = width > lineWidth ? width : lineWidth;
                widths.addElement(new Integer(lineWidth));
                counts.addElement(new Integer(lineCount));
                heights.addElement(new Integer(rowHeight));
                lineWidth = 0;
                lineCount = 0;
                rowHeight = 0;
            }
            rowHeight = rowHeight > b.height ? rowHeight : b.height;
            b.x = (short) lineWidth;
            b.y = (short) y;
            lineWidth += b.width;
            lineCount++;
        }

        // The last line is never closed inside the loop, so its records are added here; a last
        // item 8 high gives totalHeight 20 and widths [80, 40]. With no items one empty line is
        // still recorded, so the second pass can read element 0.
        int totalHeight = y + (lineHeight == -1 ? rowHeight : lineHeight);
        width = width > lineWidth ? width : lineWidth;
        widths.addElement(new Integer(lineWidth));
        counts.addElement(new Integer(lineCount));
        heights.addElement(new Integer(rowHeight));
        if((alignFlags & 128) != 0)
            bounds.width = (short) width;
        // second pass: apply the alignment flags to each line
        if(alignFlags != 0)
        {
            // Reached only when some alignFlags bit is set; with alignFlags 0 items keep their
            // flow positions and are not even centered within their rows.
            int line = 0;
            int lineTotal = widths.size();
            int itemsInLine = ((Integer) counts.elementAt(0)).intValue();
            int widthOfLine = ((Integer) widths.elementAt(0)).intValue();
            int column = 0;
            short lineY = 0;
            short lineMax = (short) ((Integer) heights.elementAt(0)).intValue();
            for(int idx = 0; idx < count; idx++)
            {
                Rect b = ((Widget) items.elementAt(idx)).bounds;
                // lineY keeps the y from before this pass adds offsets, so later items on the same
                // line still compare equal; the break test keeps line in step with the first pass
                // where y does not change, such as after a zero-height row.
                if(lineY != b.y || isBreakAt(idx))
                {
                    lineY = b.y;
                    column = 0;
                    line++;
                    widthOfLine = ((Integer) widths.elementAt(line)).intValue();
                    itemsInLine = ((Integer) counts.elementAt(line)).intValue();
                    lineMax = (short) ((Integer) heights.elementAt(line)).intValue();
                }
                lineMax = lineMax > b.height ? lineMax : b.height;
                if((alignFlags & 1) != 0)
                    b.x += (bounds.width - widthOfLine) / 2;
                else
                if((alignFlags & 4) != 0)
                    if((alignFlags & 20) != 0)
                    {
                        // Spreads the spare width over the gaps, so the first item stays and the
                        // last ends flush right: 100 wide, a 70-wide line of 3 items adds 0, 15
                        // and 30. A single item is centered instead, which also avoids dividing by
                        // zero.
                        if(itemsInLine > 1)
                            b.x += (bounds.width - widthOfLine) * column / (itemsInLine - 1);
                        else
                            b.x += (bounds.width - widthOfLine) / 2;
                    } else
                    {
                        b.x += ((bounds.width - widthOfLine) * (column + 1)) / (itemsInLine + 2);
                    }
                // Bit 2 centers the whole block vertically only when it is shorter than the panel;
                // a taller block keeps its y and is reached by scrolling.
                if((alignFlags & 2) != 0)
                {
                    int offset;
                    if((offset = (bounds.height - totalHeight) / 2) > 0)
                        b.y += offset;
                } else
                if((alignFlags & 8) != 0)
                    if((alignFlags & 40) != 0)
                    {
                        // Line k of n moves down by spare*k/(n-1), so the first line stays at the
                        // top and the last reaches the bottom; a single line does not move.
                        if(lineTotal > 1)
                            b.y += ((bounds.height - totalHeight) * line) / (lineTotal - 1);
                    } else
                    {
                        b.y += (bounds.height - totalHeight) / 2;
                    }
                // Centers each item within its row, by the fixed lineHeight if set, else by the
                // row's tallest item; >> binds looser than -, so a row 12 high and an item 8 high
                // add 2.
                if(lineHeight != -1 && lineHeight > b.height)
                    b.y += lineHeight - b.height >> 1;
                if(lineHeight == -1 && lineMax > b.height)
                    b.y += lineMax - b.height >> 1;
                column++;
            }

        }
        contentBounds.x = 0;
        // Matches the bit 2 offset applied above and is never negative; scroll bounds its range
        // with this and the total height.
        contentBounds.y = (short) ((alignFlags & 2) != 0 ? (bounds.height - totalHeight) / 2 : 0);
        contentBounds.y = 0 > contentBounds.y ? (short) 0 : contentBounds.y;
        contentBounds.width = bounds.width;
        contentBounds.height = (short) totalHeight;
        dirty = true;
    }

    /**
     * Adds one TextLabel per word, each keeping its trailing space or newline; after a newline the
     * next word starts a new line, even one added by a later call. Example: "AB CD\nE" gives "AB
     * ", "CD\n" and "E", with a break at E's index. Empty text adds nothing. With bit 64 every
     * label gets the whole text's measured width instead of 0.
     */
    public final void addText(Font font, String text)
    {
        dirty = false;
        int idx = 0;
        short isize = 0;
        if((alignFlags & 64) != 0)
            isize = font.measure(text);
        // split the text into words, breaking the line after each newline
        while(idx < text.length())
        {
            if(pendingBreak)
            {
                addBreak(items.size());
                pendingBreak = false;
            }
            int start = idx;
            // indexOf returns -1 when the character is absent, so each end value is then 0.
            int spaceEnd = text.indexOf(' ', start) + 1;
            int newlineEnd = text.indexOf('\n', start) + 1;
            // A space ends the word when it comes before any newline; with neither character left,
            // the rest of the text is one word.
            if(spaceEnd > 0 && (spaceEnd < newlineEnd || newlineEnd == 0))
            {
                idx = spaceEnd;
            } else
            if(newlineEnd > 0)
            {
                idx = newlineEnd;
                pendingBreak = true;
            } else
            {
                idx = text.length();
            }
            String word = text.substring(start, idx);
            addElement(new TextLabel(font, word, isize));
        }
    }

    /**
     * Draws only while dirty is true, clipped to the panel. Each item whose scrolled box overlaps
     * the panel is painted with its bounds swapped for the shared clipBounds in screen
     * coordinates, cut at the panel's right and bottom edges, then restored, so layout positions
     * survive painting.
     */
    public final void paint(Graphics g)
    {
        if(!dirty)
            return;
        Display.setClip(bounds);
        for(int idx = 0; idx < items.size(); idx++)
        {
            Widget w = (Widget) items.elementAt(idx);
            if(w.bounds.x + w.bounds.width + scrollX > 0 && w.bounds.x + scrollX < 0 + bounds.width && w.bounds.y + w.bounds.height + scrollY > 0 && w.bounds.y + scrollY < 0 + bounds.height)
            {
                // dirty is re-read for each item, so if it turns false while items are painting,
                // the rest are skipped.
                if(!dirty)
                    break;
                savedBounds = w.bounds;
                clipBounds.x = (short) (bounds.x + w.bounds.x + scrollX);
                clipBounds.y = (short) (bounds.y + w.bounds.y + scrollY);
                clipBounds.width = (short) (((clipBounds.x + w.bounds.width < bounds.x + bounds.width) ? clipBounds.x + w.bounds.width : bounds.x + bounds.width) - clipBounds.x);
                clipBounds.height = (short) (((clipBounds.y + w.bounds.height < bounds.y + bounds.height) ? clipBounds.y + w.bounds.height : bounds.y + bounds.height) - clipBounds.y);
                w.bounds = clipBounds;
                w.paint(g);
                w.bounds = savedBounds;
            }
        }

        Display.resetClip();
    }

    /**
     * Consumes a key only when modifiers has bit 1 or bit 8 set; every other key returns false.
     */
    public final boolean handleKey(int modifiers, int keyCode)
    {
        if((modifiers & 9) != 0)
            return true;
        return false;
    }

    /**
     * Adds direction to the 16.16 value scrollPos and clamps it between the negated overflow
     * height and -contentBounds.y, both shifted left 16. Example: content 300 high in a 200-high
     * panel with contentBounds.y 0 allows -100<<16 up to 0, so scrollY runs from -100 to 0.
     * Returns true when the position moved, and always for direction 0.
     */
    public final boolean scroll(int direction)
    {
        int previous = scrollPos;
        int maxScroll = -contentBounds.y;
        int minScroll = -(0 > contentBounds.height - bounds.height ? 0 : contentBounds.height - bounds.height);
        scrollPos = scrollPos + direction < (minScroll < 0 ? -(-minScroll << 16) : minScroll << 16) ? (minScroll < 0 ? -(-minScroll << 16) : minScroll << 16)
                : scrollPos + direction > (maxScroll < 0 ? -(-maxScroll << 16) : maxScroll << 16) ? (maxScroll < 0 ? -(-maxScroll << 16) : maxScroll << 16) : scrollPos + direction;
        // Shifting the magnitude and negating rounds toward zero: -98304, which is -1.5, gives -1
        // rather than -2.
        scrollY = scrollPos < 0 ? -(-scrollPos >> 16) : scrollPos >> 16;
        if(previous != scrollPos || direction == 0)
            return true;
        return false;
    }

    public Vector items;
    public Vector breakPoints;
    /**
     * Read by arrange for alignment (1, 2, 4, 8, with 16 and 32) and width fitting (128), and by
     * addText (64).
     */
    public int alignFlags;
    /**
     * -1 makes each row as high as its tallest item; any other value is a fixed row step.
     */
    public int lineHeight;
    /**
     * Set when addText's last word ended with a newline, so the next word it adds gets a break
     * first.
     */
    public boolean pendingBreak;
    public Rect contentBounds;
    public int scrollX;
    public int scrollY;
    /**
     * Cleared by clear and addText and set again by arrange; paint draws nothing while false.
     */
    public boolean dirty;
    /**
     * 16.16 fixed-point form of scrollY.
     */
    public int scrollPos;
    public Rect savedBounds;
    /**
     * One scratch rect reused for every item in paint, while savedBounds holds that item's own
     * rect.
     */
    public Rect clipBounds;
}
