package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Paints target clipped to this widget's bounds, offset by this widget's position.
 */
public final class GroupSprite extends Widget {
	public Widget target;
	public Screen panel;
	public boolean visible = false;
	public boolean clipped = false;
	public Screen content = null;

	public GroupSprite(boolean clipping) {
		clipped = clipping;
	}

	public GroupSprite(Screen s) {
		content = s;
		clipped = true;
	}

	public final void prepare() {
		if (target != null) {
			target.prepare();
			bounds.width = target.bounds.width;
			bounds.height = target.bounds.height;
		}
	}

	private Rect clipBounds = new Rect(0, 0, 0, 0);
	private Rect savedBounds;
	public final void paint(Graphics g) {
		if (target != null) {
			savedBounds = target.bounds;
			clipBounds.x = (short) (bounds.x + target.bounds.x);
			clipBounds.y = (short) (bounds.y + target.bounds.y);
			// Width is min(target right edge, own right edge) minus the left edge. With bounds
			// x=10, w=50 and target x=5, w=100, that gives clip x=15, w=45.
			clipBounds.width = (short) ((clipBounds.x + target.bounds.width < bounds.x + bounds.width ? clipBounds.x
					+ target.bounds.width : bounds.x + bounds.width) - clipBounds.x);
			clipBounds.height = (short) ((clipBounds.y + target.bounds.height < bounds.y + bounds.height ? clipBounds.y
					+ target.bounds.height : bounds.y + bounds.height) - clipBounds.y);
			// Swaps in a temporary bounds for the paint and restores it afterwards. If paint
			// throws, target keeps clipBounds.
			target.bounds = clipBounds;
			target.paint(g);
			target.bounds = savedBounds;
		}
	}
}
