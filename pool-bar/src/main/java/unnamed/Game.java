/*
 * Places each added component at a stored centre offset along the scene's axis and centres it
 * across the other axis. Update, key and paint calls pass to all components in insertion order.
 * The components and centres vectors run in parallel and are kept in step by addComponent.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A scene of components placed along one direction (1 across, 2 down), each centred on the
 * position it was added with and centred on the other axis.
 */
public class Game extends Container {
    public int direction;
    private Vector components = new Vector();
    /**
     * Entry i is the centre offset of component i, boxed as an Integer.
     */
    private Vector centres = new Vector();

    public Game(int direction) {
        this.direction = direction;
    }

    /**
     * Despite the parameter name, the offset is used as an x offset when direction is 1.
     */
    public void addComponent(Component component, int centreY) {
        components.addElement(component);
        centres.addElement(new Integer(centreY));
    }

    /**
     * Reads each child's current width and height, so the children must already be sized. For
     * example, direction 1, bounds.x 0, centre 60 and width 20 put the child at x 50.
     */
    public void layout() {
        for (int i = 0; i < components.size(); i++) {
            Component c = (Component)components.elementAt(i);
            int centre = ((Integer)centres.elementAt(i)).intValue();
            // Any direction other than 1 is laid out as a column.
            if (direction == 1) {
                c.bounds.x = (short)(bounds.x + centre - c.bounds.width / 2);
                c.bounds.y = (short)(bounds.y + (bounds.height - c.bounds.height) / 2);
            } else {
                c.bounds.x = (short)(bounds.x + (bounds.width - c.bounds.width) / 2);
                c.bounds.y = (short)(bounds.y + centre - c.bounds.height / 2);
            }
            // Nested containers are laid out only after their own bounds have been placed.
            if (c instanceof Container) {
                ((Container)c).layout();
            }
        }
    }

    public void onUpdate() {
        for (int i = 0; i < components.size(); i++) {
            ((Component)components.elementAt(i)).onUpdate();
        }
    }

    /**
     * Every container child gets the keys, even after an earlier one has consumed them. The result
     * is true if any child did.
     */
    public boolean handleKeyInput(int held, int pressed) {
        boolean consumed = false;
        for (int i = 0; i < components.size(); i++) {
            Object c = components.elementAt(i);
            if (c instanceof Container) {
                consumed |= ((Container)c).handleKeyInput(held, pressed);
            }
        }
        return consumed;
    }

    public void paint(Graphics g) {
        for (int i = 0; i < components.size(); i++) {
            ((Component)components.elementAt(i)).paint(g);
        }
    }
}
