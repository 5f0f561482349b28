/*
 * A Screen that stacks ClippedWidget items in rows centred in its bounds, and with kind 3 also
 * rebuilds a title-and-lines dialog on each paint. layout sizes the items through refresh before
 * placing them. move steps selected across the items, wrapping at the ends and skipping any that
 * are not selectable. handleKeys acts on fire by owner type: a ScreenManager owner gets
 * onScreenEnterWith and may push the item's owner screen, while a BaseballScreen owner gets
 * onMenuAction.
 */
package game.engine;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A column of ClippedWidget items, or with kind 3 a dialog of a title and text lines. Up and down
 * move the selection over the enabled items; fire opens the item's screen or reports the item to
 * the owner.
 */
public final class Menu extends Screen {
    public Vector items = new Vector();
    /**
     * -1 means nothing is selected; move then starts from the first or last item.
     */
    public int selected = -1;
    public int kind = 0;
    private final TextBlock text = new TextBlock();
    /**
     * Each entry is a {Font, String} pair; clear empties only these, leaving items and title.
     */
    private final Vector lines = new Vector();
    private Font titleFont;
    private String title = "";

    public final void addItem(ClippedWidget item) {
        this.items.addElement(item);
    }

    public final void clear() {
        this.lines.removeAllElements();
    }

    public final void setTitle(Font font, String title) {
        this.titleFont = font;
        this.title = title;
    }

    public final void addLine(Font font, String line) {
        this.lines.addElement(new Object[]{font, line});
    }

    public final void finish() {
        this.layout();
    }

    /** Sizes every item from its child. */
    public final void refresh() {
        for (int i = 0; i < this.items.size(); ++i) {
            ((ClippedWidget) this.items.elementAt(i)).update();
        }
    }

    /** Stacks the items one row apart, centred in bounds. */
    public final void layout() {
        this.refresh();
        int row = TribalGame.rowHeight + 3;
        // With rowHeight 13 a row is 16, so four items in bounds y 0 and height 220 start at (220
        // - 64) / 2 = 78.
        int y = this.bounds.y + (this.bounds.height - row * this.items.size()) / 2;
        for (int i = 0; i < this.items.size(); ++i) {
            ClippedWidget item = (ClippedWidget) this.items.elementAt(i);
            item.bounds.x = (short) (this.bounds.x + (this.bounds.width - item.bounds.width) / 2);
            // Centres the item within its row, so an item of height 10 sits 3 below the row top.
            item.bounds.y = (short) (y + (row - item.bounds.height) / 2);
            y += row;
        }
    }

    private boolean selectable(int i) {
        ClippedWidget item = (ClippedWidget) this.items.elementAt(i);
        return item.transparent && !item.disabled;
    }

    private void move(int step) {
        int n = this.items.size();
        int i = this.selected;
        // At most n tries, so with no selectable item selected stays unchanged; adding n keeps the
        // index non-negative, so from 0 with step -1 and n 4 it wraps to 3.
        for (int k = 0; k < n; ++k) {
            i = i < 0 ? (step > 0 ? 0 : n - 1) : (i + step + n) % n;
            if (this.selectable(i)) {
                this.selected = i;
                return;
            }
        }
    }

    public final void handleKeys(int keys, int held) {
        // A kind-3 dialog takes no keys here.
        if (this.kind == 3 || this.items.size() == 0) {
            return;
        }
        // Up is tested first, so when several bits are set only one acts.
        if ((keys & 1) != 0) {
            this.move(-1);
        } else if ((keys & 8) != 0) {
            this.move(1);
        } else if ((keys & 16) != 0 && this.selected >= 0 && this.selectable(this.selected)) {
            ClippedWidget item = (ClippedWidget) this.items.elementAt(this.selected);
            if (this.owner instanceof ScreenManager) {
                ScreenManager manager = (ScreenManager) this.owner;
                manager.onScreenEnterWith(this, item);
                // Pushes only when the item has an owner and onScreenEnterWith left this menu
                // current.
                if (item.owner != null && ScreenManager.currentScreen == this) {
                    ScreenManager.nextScreen = item.owner;
                    manager.pushScreen();
                }
            } else if (this.owner instanceof BaseballScreen) {
                ((BaseballScreen) this.owner).onMenuAction(this, item);
            }
        }
    }

    public final void paint(Graphics g) {
        if (this.kind == 3) {
            // Rebuilt on every paint, so title or line changes show on the next repaint.
            this.text.clear();
            this.text.bounds = this.bounds;
            if (this.titleFont != null) {
                this.text.addLine(this.titleFont, this.title + "\n");
            }
            for (int i = 0; i < this.lines.size(); ++i) {
                Object[] line = (Object[]) this.lines.elementAt(i);
                this.text.addLine((Font) line[0], (String) line[1]);
            }
            this.text.finish();
            this.text.paint(g);
        }
        // Items paint after the dialog text, so they draw over it.
        for (int i = 0; i < this.items.size(); ++i) {
            ((ClippedWidget) this.items.elementAt(i)).paint(g);
        }
    }
}
