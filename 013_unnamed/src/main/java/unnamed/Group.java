package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Container for multiple drawables which can be treated as a single object.<br>
 * <p>
 * Each child is stored with an integer offset that gives the position of its centre along the layout axis, relative
 * to this container.
 * </p>
 */
public class Group extends Widget {

	private Vector offsets;

	private boolean centered = true;

	private int alignment;

	public Vector children;

	/**
	 * Construct a container.
	 * 
	 * @param mode the layout mode; if bit 1 is set the children are laid out in a row with the offsets as x centres,
	 *        otherwise in a column with the offsets as y centres.
	 * @param centered if false the container's cross-axis size is taken from its largest child during layout
	 */
	public Group(int mode, boolean centered) {
		this.alignment = mode;
		this.centered = centered;
		children = new Vector();
		offsets = new Vector();
		// Non-centered groups size themselves from their children:
		if (!this.centered) {
			bounds.width = bounds.height = 0;
		}
	}

	public void updateChildren() {
		// Call each group child's update method:
		for (int i = 0; i < children.size(); i++) {
			Drawable draw = (Drawable) children.elementAt(i);
			draw.update();
		}
		layout();
	}

	public void onReset() {
	}

	/** Add a component to the container. */
	public final void add(Drawable c, int offset) {
		children.addElement(c);
		offsets.addElement(new Integer(offset));
	}

	/**
	 * Layout widgets in the container according to offset values.<br>
	 * This calls the layout method of its children as well.
	 */
	public void layout() {
		// Call each group child's layout method:
		for (int i = 0; i < children.size(); i++) {
			Drawable c;
			if ((c = (Drawable) children.elementAt(i)) instanceof Widget)
				((Widget) c).layout();
		}
		int size = children.size();
		// See if we are supposed to be laying out a horizontal row of widgets:
		if ((alignment & 1) != 0) {
			// If the container is expected to resize itself based on children, update bounds:
			if (!centered) {
				bounds.height = 0;
				for (int i = 0; i < size; i++) {
					Drawable child = (Drawable) children.elementAt(i);
					if (child.bounds.height > bounds.height)
						bounds.height = child.bounds.height;
				}
			}
			// Place each child centred on its offset:
			for (int i = 0; i < size; i++) {
				Drawable child = (Drawable) children.elementAt(i);
				int offset = ((Integer) offsets.elementAt(i)).intValue();
				child.bounds.x = (short) (offset - (child.bounds.width / 2));
				child.bounds.y = (short) ((bounds.height - child.bounds.height) / 2);
			}
		} else {
			// If the container is expected to resize itself based on children, update bounds:
			if (!centered) {
				bounds.width = 0;
				for (int i = 0; i < size; i++) {
					Drawable child = (Drawable) children.elementAt(i);
					if (child.bounds.width > bounds.width)
						bounds.width = child.bounds.width;
				}
			}
			for (int i = 0; i < size; i++) {
				Drawable child = (Drawable) children.elementAt(i);
				int offset = ((Integer) offsets.elementAt(i)).intValue();
				child.bounds.y = (short) (offset - (child.bounds.height / 2));
				child.bounds.x = (short) ((bounds.width - child.bounds.width) / 2);
			}
		}
		// Lay out child widgets again at their absolute position:
		for (int i = 0; i < size; i++) {
			Drawable c;
			if ((c = (Drawable) children.elementAt(i)) instanceof Widget) {
				c.bounds.x += bounds.x;
				c.bounds.y += bounds.y;
				((Widget) c).layout();
				c.bounds.x -= bounds.x;
				c.bounds.y -= bounds.y;
			}
		}
	}

	/**
	 * Paints all widgets in this container.
	 */
	public void paint(Graphics g) {
		int size = children.size();
		// Offset each child by this group's position while painting it:
		for (int i = 0; i < size; i++) {
			Drawable child = (Drawable) children.elementAt(i);
			child.bounds.x += bounds.x;
			child.bounds.y += bounds.y;
			child.paint(g);
			child.bounds.x -= bounds.x;
			child.bounds.y -= bounds.y;
		}
	}

	public void handleInput() {
		// Call each group child's input method:
		for (int i = 0; i < children.size(); i++) {
			Drawable c;
			if ((c = (Drawable) children.elementAt(i)) instanceof Widget)
				((Widget) c).handleInput();
		}
	}

}
