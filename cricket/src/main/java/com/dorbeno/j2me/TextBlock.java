/*
 * Lays out a list of Button items in wrapping rows and paints the visible ones, shifted by a
 * scroll offset. Items come from addImage, addScaledImage or addText, which splits text into one
 * label per word. layout2 (or refresh) must run before paint shows new content: addText and clear
 * reset laidOut, and paint draws nothing while it is false. layout2 places items in rows,
 * optionally realigns them from alignFlags, and records the content extent in layoutBounds. scroll
 * then clamps the position to that extent and turns it into offsetY.
 */
package com.dorbeno.j2me;

import unnamed.*;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Lays out a list of Button items in rows, left to right, wrapping when the next item would
 * exceed the panel width, then optionally aligns them and paints only what falls inside the panel.
 */
public final class TextBlock extends Widget {

    /**
     * Bits read by layout2: 0x01 and 0x04 with 0x10 for horizontal placement, 0x02 and 0x08 with
     * 0x20 for vertical placement, 0x80 to size the width to the content. addText reads 0x40.
     */
    public int alignFlags = 0;
    /**
     * -1 makes each row as tall as its tallest item. Any other value is a fixed row pitch, and
     * shorter items are centered in it.
     */
    public int rowHeight = -1;

    public Vector items;
    /**
     * paint returns at once when this is false, and stops its loop if it turns false part-way
     * through.
     */
    public boolean laidOut;
    /**
     * Set at the end of layout2. scroll reads its y and height to find the scroll limits.
     */
    public Rect layoutBounds;
    public int offsetX = 0;
    public int offsetY = 0;
    // vertical scroll position in 16.16 fixed point
    public int scrollPosition = 0;

    /**
     * One shared rectangle holds each painted item's on-screen bounds in turn.
     */
    public Rect drawBounds;
    public Rect savedBounds;

    public TextBlock() {
        this.laidOut = true;
        this.scrollPosition = 0;
        this.layoutBounds = new Rect(0, 0, 0, 0);
        this.drawBounds = new Rect(0, 0, 0, 0);
        this.items = new Vector();
    }

    private void addItem(Button item) {
        this.items.addElement(item);
        item.container = this;
    }

    /**
     * A null sheet adds nothing. laidOut is not cleared here, so the new item keeps its own bounds
     * until layout2 runs.
     */
    public final void addImage(ImageSequence sheet, int frameId) {
        if (sheet != null) {
            Button item = new Button(false);
            item.target = new FrameSprite(sheet, frameId);
            this.addItem(item);
        }
    }

    public final void addScaledImage(ImageSequence sheet, int frameId) {
        if (sheet != null) {
            Button item = new Button(false);
            item.target = new FramedSprite(sheet, frameId);
            this.addItem(item);
        }
    }

    /**
     * The empty list is not drawn until layout2 sets laidOut again.
     */
    public final void clear() {
        this.items.setSize(0);
        this.laidOut = false;
    }

    public final void refresh() {
        this.layout2();
    }

    public final void release() {
    }

    /**
     * Lay out items in a box
     */
    public final void layout2() {

        // paint checks this flag and breaks out of its loop while the layout is being rebuilt.
        this.laidOut = false;

        // Relayout resets the scroll to the top.
        this.offsetX = 0;
        this.offsetY = 0;
        this.scrollPosition = 0;

        int count = this.items.size();
        // refresh item's layout
        for (int i = 0; i < count; i++) {
            Button item = (Button) this.items.elementAt(i);
            item.layout();
        }

        int currentRight = 0;
        int currentBottom = 0;
        int currentRowItemCount = 0;
        int maxRowWidth = 0;
        // Each row's end x and item count are recorded for the alignment pass.
        Vector rowEndX = new Vector();
        Vector rowItemCount = new Vector();
        int currentRowHeight = 0;

        // 0x80: panel width follows the content
        if ((this.alignFlags & 0x80) != 0) {
            this.bounds.width = GameScreenBase.screenWidth;
        }


        // first pass for layout
        // Set position of first item in each new row
        for (int i = 0; i < count; i++) {
            Button item = (Button) this.items.elementAt(i);

            // The item's own bounds are moved in place. A new row starts when a non-empty row
            // would overflow or the item has bit 2 set. An item wider than the panel still goes
            // alone on a row rather than leaving an empty one.
            Rect bounds = item.bounds;
            // start a new row when the item doesn't fit or follows a line break
            if ((currentRowItemCount > 0
                    && currentRight + bounds.width > this.bounds.width)
                    || (item.index & 2) != 0) {
                // next row
                currentBottom += (this.rowHeight == -1) ? currentRowHeight : this.rowHeight;

                maxRowWidth = (maxRowWidth > currentRight) ? maxRowWidth : currentRight;
                rowEndX.addElement(new Integer(currentRight));
                rowItemCount.addElement(new Integer(currentRowItemCount));

                currentRight = 0;
                currentRowItemCount = 0;
                currentRowHeight = 0;
            }

            currentRowHeight = (currentRowHeight > bounds.height) ? currentRowHeight : bounds.height;

            // calculate final x coordinate
            bounds.x = currentRight;
            // With width 100 and items 40, 40 and 30, the first two sit at x 0 and 40, and the
            // third wraps (80 + 30 > 100) to x 0 on the next row.
            currentRight += bounds.width;

            // calculate final y coordinate (top of the current row)
            bounds.y = currentBottom;


            currentRowItemCount++;
        }

        // The last row is always recorded, so both vectors hold at least one entry even with no
        // items.
        currentBottom += (this.rowHeight == -1) ? currentRowHeight : this.rowHeight;
        maxRowWidth = (maxRowWidth > currentRight) ? maxRowWidth : currentRight;
        rowEndX.addElement(new Integer(currentRight));
        rowItemCount.addElement(new Integer(currentRowItemCount));

        if ((this.alignFlags & 0x80) != 0) {
            this.bounds.width = maxRowWidth;
        }

        int rowCount = rowItemCount.size();
        int rowIndex = 0;
        int rowWidth = 0;
        int itemCount = 0;
        int rowTop = 0;

        // second pass for alignment
        if (this.alignFlags != 0) {
            currentRowItemCount = ((Integer) rowItemCount.elementAt(rowIndex)).intValue();
            rowWidth = ((Integer) rowEndX.elementAt(rowIndex)).intValue();
            itemCount = 0;
            currentRowHeight = 0;
            for (int i = 0; i < count; i++) {
                Button item = (Button) this.items.elementAt(i);
                Rect bounds = item.bounds;
                // A row change is found by a change of the unadjusted y or by the break flag;
                // rowTop takes y before this item's vertical adjustment.
                if (rowTop != bounds.y || (item.index & 2) != 0) {
                    // next row
                    rowTop = bounds.y;
                    itemCount = 0;
                    rowIndex++;
                    rowWidth = ((Integer) rowEndX.elementAt(rowIndex)).intValue();
                    currentRowItemCount = ((Integer) rowItemCount.elementAt(rowIndex)).intValue();
                    currentRowHeight = 0;
                }
                currentRowHeight = (currentRowHeight > bounds.height) ? currentRowHeight : bounds.height;

                // horizontal alignment
                if ((this.alignFlags & 0x01) != 0) {
                    // For width 100 and a row 70 wide, every item in the row moves right by 15.
                    bounds.x += (this.bounds.width - rowWidth) / 2;
                } else if ((this.alignFlags & 0x04) != 0) {
                    // 0x10 spreads items so the first sits at the left and the last at the right;
                    // for 3 items with 30 spare pixels the offsets are 0, 15 and 30.
                    if ((this.alignFlags & 0x10) != 0) {
                        if (currentRowItemCount > 1) {
                            bounds.x += ((this.bounds.width - rowWidth) * itemCount) / (currentRowItemCount - 1);
                        } else {
                            bounds.x += (this.bounds.width - rowWidth) / 2;
                        }
                    } else {
                        // The spare space is cut into count + 2 parts: for 2 items and 30 spare
                        // pixels the offsets are 7 and 15.
                        bounds.x += ((this.bounds.width - rowWidth) * (itemCount + 1)) / (currentRowItemCount + 2);
                    }
                }

                // vertical alignment
                if ((this.alignFlags & 0x02) != 0) {
                    bounds.y += (this.bounds.height - currentBottom) / 2;
                } else if ((this.alignFlags & 0x08) != 0) {
                    // 0x20 spreads rows top to bottom; a single row stays put.
                    if ((this.alignFlags & 0x20) != 0) {
                        if (rowCount > 1) {
                            // With 3 rows and 40 spare pixels, the rows move down by 0, 20 and 40.
                            bounds.y += ((this.bounds.height - currentBottom) * rowIndex) / (rowCount - 1);
                        }
                    } else {
                        bounds.y += (this.bounds.height - currentBottom) / 2;
                    }
                }

                // adjust y so that it's in the middle of the height
                if (this.rowHeight != -1 && this.rowHeight > bounds.height) {
                    // A rowHeight of 20 moves an item 12 high down by 4.
                    bounds.y += (this.rowHeight - bounds.height) >> 1;
                }
                if (this.rowHeight == -1 && currentRowHeight > bounds.height) {
                    // currentRowHeight is the tallest item met so far in this row, not the tallest
                    // in the whole row.
                    bounds.y += (currentRowHeight - bounds.height) >> 1;
                }

                itemCount++;
            }
        }

        // set final bottom/right
        this.layoutBounds.x = 0;
        this.layoutBounds.y = ((this.alignFlags & 0x02) != 0) ? (this.bounds.height - currentBottom) / 2 : 0;
        this.layoutBounds.y = (0 > this.layoutBounds.y) ? 0 : this.layoutBounds.y;
        this.layoutBounds.width = this.bounds.width;
        this.layoutBounds.height = currentBottom;

        this.laidOut = true;
    }

    /**
     * Each piece keeps its trailing space or newline. A piece that follows a newline gets index 2,
     * which makes layout2 start a new row for it.
     */
    public final void addText(BitmapFont font, String text) {
        this.laidOut = false;

        int strIndex = 0;
        int strEnd = 0;

        int maxWidth = 0;
        // Every label gets the width font.measureMaxWidth reports for the whole text, or 0 when
        // bit 0x40 is clear.
        if ((this.alignFlags & 0x40) != 0) {
            maxWidth = font.measureMaxWidth(text);
        }

        int previousIndex = 0;

        while (strEnd < text.length() - 0) {
            Button item = new Button(false);
            item.index = previousIndex;
            previousIndex = 0;

            strIndex = strEnd;
            // add next word
            int space = text.indexOf(' ', strIndex) + 1;
            int newline = text.indexOf('\n', strIndex) + 1;
            if (space > 0 && (space < newline || newline == 0)) {
                strEnd = space;
            } else if (newline > 0) {
                strEnd = newline;
                // the next word starts on a new row
                previousIndex = 2;
            } else {
                strEnd = text.length();
            }

            String string = text.substring(strIndex, strEnd);
            item.target = new TextLabel(font, string, maxWidth);
            this.addItem(item);
        }
    }

    /**
     * Render click target
     */
    public final void paint(Graphics g) {

        if (!this.laidOut) {
            return;
        }

        // Matched by popViewport after the loop.
        GameScreenBase.pushViewport(this.bounds);

        for (int i = 0; i < this.items.size(); i++) {
            // The test is in panel-local coordinates: an item is drawn only if its offset
            // rectangle overlaps 0 to width and 0 to height.
            Button item = (Button) this.items.elementAt(i);
            // only paint if visible
            if (((item.bounds.x + item.bounds.width + this.offsetX) > 0)
                    && (item.bounds.x + this.offsetX < 0 + this.bounds.width)
                    && ((item.bounds.y + item.bounds.height + this.offsetY) > 0)
                    && (item.bounds.y + this.offsetY < 0 + this.bounds.height)) {
                // the layoutbounds could have changes while painting
                if (!this.laidOut) {
                    break;
                }

                // item.paint uses item.bounds, so it is swapped for the screen-space rectangle and
                // restored afterwards.
                this.savedBounds = item.bounds;

                this.drawBounds.x = this.bounds.x + item.bounds.x + this.offsetX;
                this.drawBounds.y = this.bounds.y + item.bounds.y + this.offsetY;
                this.drawBounds.width = ((this.drawBounds.x + item.bounds.width) < (this.bounds.x + this.bounds.width)) ? this.drawBounds.x + item.bounds.width - this.drawBounds.x : this.bounds.x + this.bounds.width - this.drawBounds.x;
                this.drawBounds.height = (this.drawBounds.y + item.bounds.height < this.bounds.y + this.bounds.height) ? this.drawBounds.y + item.bounds.height - this.drawBounds.y : this.bounds.y + this.bounds.height - this.drawBounds.y;
                item.bounds = this.drawBounds;

                item.paint(g);

                // then restore original bounds
                item.bounds = this.savedBounds;
            }
        }
        GameScreenBase.popViewport();
    }

    public final boolean handleEvent(int keyState, int index) {
        // True when bit 0x01 or 0x08 is set; index is ignored.
        if ((keyState & 0x09) != 0) {
            return true;
        }
        return false;
    }

    /**
     * deltaY is in 16.16 fixed point. The position is clamped between -(content height - panel
     * height), floored at 0 before negation, and -layoutBounds.y. For content 300 high in a
     * 100-high panel, offsetY ranges from -200 to 0.
     */
    public final boolean scroll(int deltaY) {
        int previousScroll = this.scrollPosition;
        int bottomScroll = -this.layoutBounds.y;
        int topScroll = 0 > this.layoutBounds.height - this.bounds.height ? 0 : this.layoutBounds.height - this.bounds.height;
        topScroll = -topScroll;
        this.scrollPosition = this.scrollPosition + deltaY < (topScroll << 16) ? (topScroll << 16)
                : this.scrollPosition + deltaY > (bottomScroll << 16) ? (bottomScroll << 16) : this.scrollPosition + deltaY;

        // The integer part is truncated toward zero: a position of -1.5 gives offsetY -1, not the
        // -2 a plain arithmetic shift would give.
        this.offsetY = this.scrollPosition < 0 ? -(-this.scrollPosition >> 16) : this.scrollPosition >> 16;

        // Also true for a zero delta, even though nothing moved.
        return previousScroll != this.scrollPosition || deltaY == 0;
    }
}
