package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A scene of components placed one above the other, each centred across the screen at the
 * vertical centre it was added with.
 */
public class Game extends Container {
    private Vector components = new Vector();
    private Vector centres = new Vector();

    public void addComponent(Component component, int centreY) {
        components.addElement(component);
        centres.addElement(new Integer(centreY));
    }

    public void layout() {
        for (int i = 0; i < components.size(); i++) {
            Component c = (Component)components.elementAt(i);
            c.bounds.x = (short)(bounds.x + (bounds.width - c.bounds.width) / 2);
            c.bounds.y = (short)(bounds.y + ((Integer)centres.elementAt(i)).intValue() - c.bounds.height / 2);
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
