/*
 * Places children edge to edge along one axis, starting at the scene's origin. Each child gets its
 * stored size along that axis and the scene's full extent across it, and nested containers are
 * laid out in turn. Entering, updating, key input and painting pass to the children in insertion
 * order.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Lays its children side by side: direction 1 in a row (each child given a width), 2 in a
 * column (each given a height).
 */
public class Scene extends Container {
    public int direction;
    public Vector children = new Vector();
    /**
     * Entry i is the size of child i along the axis. The add method keeps it the same length as
     * children.
     */
    private short[] sizes = new short[0];

    public Scene(int direction) {
        this.direction = direction;
    }

    public void add(Component child, int size) {
        children.addElement(child);
        // Each call copies into an array one entry longer, so the sizes stay index-aligned with
        // children.
        short[] grown = new short[children.size()];
        System.arraycopy(sizes, 0, grown, 0, sizes.length);
        grown[grown.length - 1] = (short)size;
        sizes = grown;
    }

    /**
     * Despite the name, this sets the size along whichever axis direction picks. The index must be
     * below the child count.
     */
    public void setColumnWidth(int index, short size) {
        sizes[index] = size;
    }

    public void layout() {
        // Any direction other than 1 is laid out as a column.
        int pos = direction == 1 ? bounds.x : bounds.y;
        for (int i = 0; i < children.size(); i++) {
            Component child = (Component)children.elementAt(i);
            if (direction == 1) {
                child.bounds.x = (short)pos;
                child.bounds.y = bounds.y;
                child.bounds.width = sizes[i];
                child.bounds.height = bounds.height;
            } else {
                child.bounds.x = bounds.x;
                child.bounds.y = (short)pos;
                child.bounds.width = bounds.width;
                child.bounds.height = sizes[i];
            }
            // Positions accumulate: sizes 40 and 60 from x 10 put the children at 10 and 50, and a
            // third child would start at 110.
            pos += sizes[i];
            if (child instanceof Container) {
                ((Container)child).layout();
            }
        }
    }

    /**
     * Only Scene and Banner children are entered. The whole tree is then laid out once they are
     * ready.
     */
    public void onEnter() {
        for (int i = 0; i < children.size(); i++) {
            Object child = children.elementAt(i);
            if (child instanceof Scene) {
                ((Scene)child).onEnter();
            } else if (child instanceof Banner) {
                ((Banner)child).onEnter();
            }
        }
        layout();
    }

    public boolean handleKeyInput(int held, int pressed) {
        boolean consumed = false;
        for (int i = 0; i < children.size(); i++) {
            Object child = children.elementAt(i);
            if (child instanceof Container) {
                // All container children receive the keys, even after one has consumed them.
                consumed |= ((Container)child).handleKeyInput(held, pressed);
            }
        }
        return consumed;
    }

    public void onUpdate() {
        for (int i = 0; i < children.size(); i++) {
            ((Component)children.elementAt(i)).onUpdate();
        }
    }

    public void paint(Graphics g) {
        for (int i = 0; i < children.size(); i++) {
            ((Component)children.elementAt(i)).paint(g);
        }
    }
}
