package com.dorbeno.j2me;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Vertical list of entries. Handles keyboard selection with wrap-around,
 * skipping entries that cannot take focus, and lays the entries out
 * evenly spaced over the menu's height.
 */
public final class MenuScreen extends Widget
{
    /** All entries, in layout order. */
    public Vector items;
    /** Index of the currently selected entry. */
    public int selected = 0;
    /** When set, entries are aligned on the widest entry instead of centered one by one. */
    public boolean wrap = false;

    public MenuScreen()
    {
        items = new Vector();
    }

    public final void addItem(Button cv)
    {
        items.addElement(cv);
        cv.container = this;
    }

    public final Button getSelected()
    {
        return (Button) items.elementAt(selected);
    }

    // --- Internal: move selection, skipping entries that cannot take focus ---

    private void selectPrevious()
    {
        // Bounds the loop to two passes so a menu with no selectable entry cannot spin forever.
        int guard = items.size() * 2;

        do
        {
            selected--;

            while (selected < 0) selected += items.size() - 1 - 0 + 1;
            while (selected > items.size() - 1) selected -= items.size() - 1 - 0 + 1;

            Button cv = (Button) items.elementAt(selected);

            if (--guard <= 0) break;
            // Stops on an entry that is attached but not enabled; in this class enabled entries
            // are skipped in layout and paint.
            if (cv.attached && !cv.enabled) break;
        }
        while (true);
    }

    public final void selectNext()
    {
        int guard = items.size() * 2;

        do
        {
            selected += 1;

            while (selected < 0) selected += items.size() - 1 - 0 + 1;
            while (selected > items.size() - 1) selected -= items.size() - 1 - 0 + 1;

            Button cv = (Button) items.elementAt(selected);

            if (--guard <= 0) break;
            if (cv.attached && !cv.enabled) break;
        }
        while (true);
    }

    private void activateSelected()
    {
        Button cv = (Button) items.elementAt(selected);
        cv.attach();
    }

    /** Keeps the current entry selected if it can take focus (else the next one), then lays everything out. */
    public final void refresh()
    {
        // Stepping back then forward keeps the current entry if it qualifies.
        selected--;
        selectNext();

        for (int i = 0; i < items.size(); i++)
        {
            Button cv = (Button) items.elementAt(i);
            cv.layout();
        }

        layout2();
    }

    public final void release()
    {
        // nothing
    }

    public final void layout2()
    {
        int sz = items.size();
        int totalHeight = 0;
        int visCount = 0;
        int maxW = 0;

        for (int i = 0; i < sz; i++)
        {
            Button cv = (Button) items.elementAt(i);
            Rect b = cv.bounds;
            if (cv.enabled) continue;

            totalHeight += b.height;
            if (b.width > maxW) maxW = b.width;
            visCount++;
        }

        // Spreads the free height evenly into visCount + 1 gaps, above, between and below the
        // entries; 100 pixels with two 20-pixel entries gives gaps of 20.
        int spacing = (bounds.height - totalHeight) / (visCount + 1);
        int y = spacing;

        for (int i = 0; i < sz; i++)
        {
            Button cv = (Button) items.elementAt(i);
            Rect b = cv.bounds;
            if (cv.enabled) continue;

            if (wrap) b.x = bounds.x + (bounds.width - maxW) / 2;
            else b.x = bounds.x + (bounds.width - b.width) / 2;
            b.y = bounds.y + y;
            y += b.height + spacing;
        }
    }

    public final void paint(Graphics g)
    {
        int sz = items.size();

        for (int i = 0; i < sz; i++)
        {
            Button cv = (Button) items.elementAt(i);
            if (cv.enabled) continue;
            cv.paint(g);
        }
    }

    public final boolean handleEvent(int keyDown, int keyUp)
    {
        // Up/down move the selection; fire activates the selected entry.
        if ((keyDown & 0x1) != 0)
        {
            selectPrevious();
        }
        else if ((keyDown & 0x8) != 0)
        {
            selectNext();
        }
        else if ((keyDown & 0x210) != 0)
        {
            activateSelected();
        }

        // Reports up, down and the 0x10 fire bit as handled; 0x200 alone activates but returns
        // false.
        if ((keyDown & 0x19) != 0)
        {
            return true;
        }

        return false;
    }
}
