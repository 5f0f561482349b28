package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Paints label clipped to this widget's bounds, offset by this widget's position.
 */
public final class Command extends Layer {
	public Layer label;
	public Screen owner;
	public boolean hidden = false;
	public boolean selectable = false;
	public Screen content = null;

	public Command(boolean clipping) {
		selectable = clipping;
	}

	public Command(Screen s) {
		content = s;
		selectable = true;
	}

	public final void update() {
		if (label != null) {
			label.update();
			bounds.width = label.bounds.width;
			bounds.height = label.bounds.height;
		}
	}

	private Rect clipBounds = new Rect(0, 0, 0, 0);
	private Rect savedBounds;
	public final void render(Graphics g) {
		if (label != null) {
			savedBounds = label.bounds;
			clipBounds.x = (short) (bounds.x + label.bounds.x);
			clipBounds.y = (short) (bounds.y + label.bounds.y);
			// Width is min(label right edge, own right edge) minus the left edge. With bounds
			// x=10, w=50 and label x=5, w=100, that gives clip x=15, w=45.
			clipBounds.width = (short) ((clipBounds.x + label.bounds.width < bounds.x + bounds.width ? clipBounds.x
					+ label.bounds.width : bounds.x + bounds.width) - clipBounds.x);
			clipBounds.height = (short) ((clipBounds.y + label.bounds.height < bounds.y + bounds.height ? clipBounds.y
					+ label.bounds.height : bounds.y + bounds.height) - clipBounds.y);
			// Swaps in a temporary bounds for the paint and restores it afterwards. If paint
			// throws, label keeps clipBounds.
			label.bounds = clipBounds;
			label.render(g);
			label.bounds = savedBounds;
		}
	}

	/**
	 * A selectable item reports itself to its owner's listener; one that links a screen then opens it.
	 */
	public final void activate() {
		if (selectable) {
			owner.currentScreen.onEvent(owner, this);
			if (content != null)
				owner.currentScreen.onDismiss(content);
		}
	}
}
