package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A menu item: shows its label centred in its bounds; a selectable item reports to its menu's
 * listener, and one with a submenu opens it.
 */
public class Button extends Component {
    public Component label;
    public Component parent;
    public Container submenu;
    public boolean selectable;
    public boolean hidden = false;
    public boolean disabled = false;
    public boolean grouped = false;

    public Button(boolean selectable) {
        this.selectable = selectable;
    }

    public Button(Container submenu) {
        this.selectable = true;
        this.submenu = submenu;
    }

    /**
     * Takes the label's size.
     */
    public void onUpdate() {
        if (label != null) {
            label.onUpdate();
            bounds.width = label.bounds.width;
            bounds.height = label.bounds.height;
        }
    }

    public void paint(Graphics g) {
        if (label != null) {
            label.bounds.x = (short)(bounds.x + (bounds.width - label.bounds.width) / 2);
            label.bounds.y = (short)(bounds.y + (bounds.height - label.bounds.height) / 2);
            label.paint(g);
        }
    }
}
