/*
 * Vertical list of Button items with one selected index. Moving the selection wraps around the
 * list and skips hidden or unselectable buttons, and it gives up after twice the item count when
 * none qualifies. layout stacks the visible buttons, centred, with equal gaps. handleKeyInput
 * turns newly pressed key bits into moves or into listener calls on the button's parent.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Menu extends Container {

    public Vector items;
    public int selected = 0;
    private boolean dirty = false;

    public Menu() {
        items = new Vector();
    }

    /**
     * Sets the button's parent, which handleKeyInput later uses to find the listener.
     */
    public final void addItem(Button item) {
        items.addElement(item);
        item.parent = this;
    }

    public final Button getSelected() {
        return (Button)items.elementAt(selected);
    }

    /**
     * Requires at least one item. Wrapping: with 3 items, selected 2 becomes 3 and then 0.
     */
    public final void selectNext() {
        int attempts = items.size() << 1;
        Button item;
        do {
            selected++;
            while (selected < 0) {
                selected += items.size() - 1 + 1;
            }
            while (selected > items.size() - 1) {
                selected -= items.size() - 1 + 1;
            }
            item = (Button)items.elementAt(selected);
        } while (--attempts > 0 && (!item.selectable || item.hidden));
    }

    public final void selectPrevious() {
        int attempts = items.size() << 1;
        Button item;
        do {
            selected--;
            while (selected < 0) {
                selected += items.size();
            }
            while (selected > items.size() - 1) {
                selected -= items.size();
            }
            item = (Button)items.elementAt(selected);
        } while (--attempts > 0 && (!item.selectable || item.hidden));
    }

    /**
     * Steps back first so the search starts at the current index, keeping it if it still
     * qualifies; then refreshes each button and lays them out.
     */
    public final void reset() {
        selected--;
        int attempts = items.size() << 1;
        Button item;
        do {
            selected++;
            while (selected < 0) {
                selected += items.size() - 1 + 1;
            }
            while (selected > items.size() - 1) {
                selected -= items.size() - 1 + 1;
            }
            item = (Button)items.elementAt(selected);
        } while (--attempts > 0 && (!item.selectable || item.hidden));
        for (int i = 0; i < items.size(); i++) {
            Button button;
            (button = (Button)items.elementAt(i)).onUpdate();
        }
        layout();
    }

    public final void onActivate() {
    }

    /**
     * Gap = (height - visible heights) / (visible + 1). Example: height 300 and three 40-pixel
     * buttons give a gap of 45 and tops at 45, 130 and 215 below bounds.y. Hidden buttons keep
     * their old bounds.
     */
    public final void layout() {
        int count = items.size();
        int visible = 0;
        int totalHeight = 0;
        int i = 0;
        Button button;
        Component item;
        for (; i < count; i++) {
            item = (button = (Button)items.elementAt(i));
            if (!button.hidden) {
                totalHeight += item.bounds.height;
                visible++;
            }
        }

        int spacing;
        int y = spacing = (bounds.height - totalHeight) / (visible + 1);
        for (i = 0; i < count; i++) {
            item = (button = (Button)items.elementAt(i));
            if (!button.hidden) {
                Rect r = item.bounds;
                r.x = (short)(bounds.x + (bounds.width - r.width) / 2);
                r.y = (short)(bounds.y + y);
                y += r.height + spacing;
            }
        }
    }

    public final void paint(Graphics g) {
        int length = items.size();
        for (int i = 0; i < length; i++) {
            Button button;
            if (!(button = (Button)items.elementAt(i)).hidden) {
                button.paint(g);
            }
        }
    }

    /**
     * (held ^ prevKeyState) & held keeps bits that are down now but were not down in the previous
     * state, so holding a key acts once. Only one branch runs per call: bit 1 moves back, else bit
     * 8 moves forward, else 0x210 activates.
     */
    public final boolean handleKeyInput(int held, int pressed) {
        if (((held ^ BaseCanvas.prevKeyState) & held & 1) != 0) {
            Menu me = this;
            int attempts = me.items.size() << 1;
            Button btn;
            do {
                me.selected--;
                while (me.selected < 0) {
                    me.selected += me.items.size() - 1 + 1;
                }
                while (me.selected > me.items.size() - 1) {
                    me.selected -= me.items.size() - 1 + 1;
                }
                btn = (Button)me.items.elementAt(me.selected);
            } while (--attempts > 0 && (!btn.selectable || btn.hidden));
        } else if (((held ^ BaseCanvas.prevKeyState) & held & 8) != 0) {
            selectNext();
        } else {
            Button item;
            if (((held ^ BaseCanvas.prevKeyState) & held & 0x210) != 0) {
                // Events go to the parent Container's listener: first the item, then its submenu
                // if it has one. Unselectable items send nothing.
                item = (Button)items.elementAt(selected);
                if (item.selectable) {
                    ((Container)item.parent).listener.onItemEvent((Container)item.parent, item);
                    if (item.submenu != null) {
                        ((Container)item.parent).listener.onContainerEvent(item.submenu);
                    }
                }
            }
        }
        // Reports consumed for new bits 1, 8 or 0x10; bit 0x200 alone activates an item yet
        // returns false.
        return ((held ^ BaseCanvas.prevKeyState) & held & 0x19) != 0;
    }

    /** Shown at the bottom of the play screen when set. */
    public static boolean bannerEnabled = true;

    public final void paintItems(Graphics g) {
        paint(g);
    }
}
