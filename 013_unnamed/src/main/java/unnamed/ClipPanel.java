package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A panel which draws active content in a specified clip region.<br>
 * <p>
 * This class is meant to be used as a mask to clip a specific widget/component.<br>
 * <p>
 * An optional parameter can be specified within the constructor to allow the panel to handle events on behalf of the
 * contained child.
 */
public final class ClipPanel extends Drawable {

	public Drawable child;

	// Contains a reference to the parent for event processing:
	public Widget target, parent = null;

	// The child's own bounds while painting, and the clipped bounds used in their place:
	public Bounds savedRect, clipRect = new Bounds(0, 0, 0, 0);

	public boolean clipping = false;

	// If true, register() attaches this panel to the target's manager.
	public boolean hasChild = false;

	/**
	 * Constructs a clipping panel with an optional resource flag.<br>
	 * <p>
	 * This flag denotes that the clip component should be attached to the linked target's component manager when
	 * registered.
	 * 
	 * @param hasChild whether register() attaches this panel
	 */
	public ClipPanel(boolean hasChild) {
		this.hasChild = hasChild;
	}

	/**
	 * Constructs a clipping panel which also attaches the given widget when registered.
	 * 
	 * @param parent the widget to attach as well
	 */
	public ClipPanel(Widget parent) {
		this.parent = parent;
		hasChild = true;
	}

	public final void update() {
		// Do not perform any update logic unless a child has been declared:
		if (child != null) {
			child.update();
			super.bounds.width = child.bounds.width;
			super.bounds.height = child.bounds.height;
		}
	}

	public final void paint(Graphics g) {
		// Do not perform any paint logic unless a child has been declared:
		if (child != null) {
			// Take the current bounds and assign them to the 'clip' rectangle:
			savedRect = child.bounds;
			clipRect.x = (short) (super.bounds.x + child.bounds.x);
			clipRect.y = (short) (super.bounds.y + child.bounds.y);
			clipRect.width = (short) ((((clipRect.x + child.bounds.width) < (super.bounds.x + super.bounds.width)) ? (clipRect.x + child.bounds.width)
					: (super.bounds.x + super.bounds.width)) - clipRect.x);
			clipRect.height = (short) ((((clipRect.y + child.bounds.height) < (super.bounds.y + super.bounds.height)) ? (clipRect.y + child.bounds.height)
					: (super.bounds.y + super.bounds.height)) - clipRect.y);
			// Assign the clipRect to the current drawable area:
			child.bounds = clipRect;
			child.paint(g);
			// Once we are done drawing the component, reset the bounds:
			child.bounds = savedRect;
		}
	}

	/** Registers the clip region's component with the target. */
	public final void register() {
		// Only process this logic if the clip region was initialized with a resource flag:
		if (hasChild) {
			// Attach this panel to the target:
			target.manager.attach(target, this);
			// Register the parent as an event-handler if it has been declared:
			if (parent != null)
				target.manager.attach(parent, true);
		}
	}

}
