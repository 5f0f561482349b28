/*
 * Menu container that owns a Vector of Command items, keeps the selected index, stacks the visible
 * items vertically with equal gaps and renders them, and addItem gives each item a back reference
 * to the group. start moves the selection to the first selectable, visible item at or after the
 * current index, calls update on every item and lays them out again. handleInput then moves the
 * selection with key codes 1 and 8, or 2 and 4 when vertical is set, and activates the selected
 * item on code 32784.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuGroup extends Screen {
    public Vector items;
    /**
     * Stays within 0..size-1 after every selection move; the loops need at least one item, since
     * wrapping by a size of zero never ends.
     */
    public int selectedIndex;
    public boolean leftAligned;
    public boolean hidden;
    /**
     * Chooses which pair of key codes moves the selection; layout stacks the items vertically
     * either way.
     */
    public boolean vertical;

    public MenuGroup() {
        this.selectedIndex = 0;
        this.leftAligned = false;
        this.hidden = false;
        this.vertical = false;
        this.items = new Vector();
    }

    public final void addItem(final Command owner) {
        this.items.addElement(owner);
        owner.owner = this;
    }

    public final Command getSelected() {
        // Returns the item at the index without checking whether it is selectable or hidden.
        return (Command) this.items.elementAt(this.selectedIndex);
    }

    // Steps back, wrapping around and skipping hidden or unselectable items
    private void selectPrevious() {
        // The limit of 2*size steps ends the loop even when no item is selectable and visible; the
        // selection then stays wherever the last step left it.
        int n = this.items.size() * 2;
        Command command;
        do {
            --this.selectedIndex;
            this.items.size();
            while (this.selectedIndex < 0) {
                // Wraps by adding the size: with 3 items, stepping back from 0 gives -1 and then
                // 2.
                this.selectedIndex += 0 + (this.items.size() - 1) + 1;
            }
            while (this.selectedIndex > this.items.size() - 1) {
                this.selectedIndex -= 0 + (this.items.size() - 1) + 1;
            }
            command = (Command) this.items.elementAt(this.selectedIndex);
        } while (--n > 0 && (!command.selectable || command.hidden));
    }

    /**
     * Same loop stepping forward; from the last of 3 items, index 3 wraps to 0.
     */
    public final void selectNext() {
        int n = this.items.size() * 2;
        Command command;
        do {
            ++this.selectedIndex;
            this.items.size();
            while (this.selectedIndex < 0) {
                this.selectedIndex += 0 + (this.items.size() - 1) + 1;
            }
            while (this.selectedIndex > this.items.size() - 1) {
                this.selectedIndex -= 0 + (this.items.size() - 1) + 1;
            }
            command = (Command) this.items.elementAt(this.selectedIndex);
        } while (--n > 0 && (!command.selectable || command.hidden));
    }

    /**
     * Same steps as selectPrevious, reached through the vertical key codes.
     */
    private void moveUp() {
        int n = this.items.size() * 2;
        Command command;
        do {
            --this.selectedIndex;
            this.items.size();
            while (this.selectedIndex < 0) {
                this.selectedIndex += 0 + (this.items.size() - 1) + 1;
            }
            while (this.selectedIndex > this.items.size() - 1) {
                this.selectedIndex -= 0 + (this.items.size() - 1) + 1;
            }
            command = (Command) this.items.elementAt(this.selectedIndex);
        } while (--n > 0 && (!command.selectable || command.hidden));
    }

    /**
     * Same steps as selectNext, reached through the vertical key codes.
     */
    private void moveDown() {
        int n = this.items.size() * 2;
        Command command;
        do {
            ++this.selectedIndex;
            this.items.size();
            while (this.selectedIndex < 0) {
                this.selectedIndex += 0 + (this.items.size() - 1) + 1;
            }
            while (this.selectedIndex > this.items.size() - 1) {
                this.selectedIndex -= 0 + (this.items.size() - 1) + 1;
            }
            command = (Command) this.items.elementAt(this.selectedIndex);
        } while (--n > 0 && (!command.selectable || command.hidden));
    }

    private void activateSelected() {
        ((Command) this.items.elementAt(this.selectedIndex)).activate();
    }

    public final void start() {
        // Starting one step back lets the loop's first increment test the current item itself, so
        // a selectable current item stays selected.
        --this.selectedIndex;
        int i = this.items.size() * 2;
        Command command;
        do {
            ++this.selectedIndex;
            this.items.size();
            while (this.selectedIndex < 0) {
                this.selectedIndex += 0 + (this.items.size() - 1) + 1;
            }
            while (this.selectedIndex > this.items.size() - 1) {
                this.selectedIndex -= 0 + (this.items.size() - 1) + 1;
            }
            command = (Command) this.items.elementAt(this.selectedIndex);
            i--;
        } while (i > 0 && (!command.selectable || command.hidden));
        // Items are updated before layout, which reads their heights and hidden flags.
        for (int j = 0; j < this.items.size(); ++j) {
            ((Command) this.items.elementAt(j)).update();
        }
        this.layout();
    }

    public final void stop() {
    }

    // Spreads the visible items evenly over the group's height
    public final void layout() {
        final int size = this.items.size();
        int itemsHeight = 0;
        int visibleCount = 0;
        for (int i = 0; i < size; ++i) {
            final Command command;
            if (!(command = (Command) this.items.elementAt(i)).hidden) {
                itemsHeight += command.bounds.height;
                ++visibleCount;
            }
        }
        // Hidden items take no space. The spare height is split into visibleCount+1 equal gaps, above,
        // between and below the items; for example, 100 px with two 20 px items gives 20 px gaps.
        final int gap = (this.bounds.height - itemsHeight) / (visibleCount + 1);
        int itemY = gap;
        for (int j = 0; j < size; ++j) {
            final Command command2;
            if (!(command2 = (Command) this.items.elementAt(j)).hidden) {
                final Rect bounds = command2.bounds;
                if (this.leftAligned) {
                    bounds.x = this.bounds.x;
                } else {
                    // Centred horizontally: an item 40 wide in a group 100 wide at x 10 goes to x
                    // 10 + 60 / 2 = 40.
                    bounds.x = (short) (this.bounds.x + (this.bounds.width - bounds.width) / 2);
                }
                bounds.y = (short) (this.bounds.y + itemY);
                itemY += bounds.height + gap;
            }
        }
    }

    public final void render(final Graphics graphics) {
        // A hidden group draws nothing, while its layout and input handling go on as usual.
        if (this.hidden) {
            return;
        }
        for (int size = this.items.size(), i = 0; i < size; ++i) {
            final Command command;
            if (!(command = (Command) this.items.elementAt(i)).hidden) {
                command.render(graphics);
            }
        }
    }

    public final void handleInput() {
        if (this.vertical) {
            if (this.isKeyPressed(2)) {
                this.moveUp();
            } else if (this.isKeyPressed(4)) {
                this.moveDown();
            } else if (this.isKeyPressed(32784)) {
                this.activateSelected();
            }
        } else if (this.isKeyPressed(1)) {
            this.selectPrevious();
        } else if (this.isKeyPressed(8)) {
            this.selectNext();
        } else if (this.isKeyPressed(32784)) {
            this.activateSelected();
        }
    }
}
