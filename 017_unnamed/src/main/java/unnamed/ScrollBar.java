package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Scroll indicator; orientation 1 draws a horizontal bar, any other value a vertical one.
 */
public final class ScrollBar extends Component {

	private int orientation;
	public int length = Screen.height;
	public int position = 0;
	public int visible = Screen.height;
	public int borderColor = -5263441;
	public int backColor = -5263441;
	public int barColor = -1;
	public int borderWidth = 1;
	public boolean dirty = true;

	public ScrollBar(int type) {
		this.orientation = type;
	}

	/**
	 * Clamps so the visible window stays inside length; if visible exceeds length the result is
	 * negative and then wins.
	 */
	public final void setPosition(int position) {
		this.position = position < 0 ? 0 : (position > this.length - this.visible ? this.length - this.visible : position);
	}

	public final void paintBar(Graphics g) {
		// Nothing is drawn when everything fits or length is 0, which also keeps the divisions
		// below from dividing by zero.
		if (this.length < this.visible || this.length <= 0) {
			this.dirty = false;
			return;
		}
		g.setClip(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
		// The clip was changed here, so the next full-screen paint must reset it.
		Sprite.clipDirty = true;
		g.setColor(this.borderColor);
		for (int i = 0; i < this.borderWidth; i++) {
			g.drawRect(this.bounds.x + i, this.bounds.y + i, this.bounds.width - 1 - (i << 1), this.bounds.height - 1 - (i << 1));
		}
		g.setColor(this.backColor);
		g.fillRect(this.bounds.x + this.borderWidth, this.bounds.y + this.borderWidth, this.bounds.width - (this.borderWidth << 1), this.bounds.height - (this.borderWidth << 1));
		g.setColor(this.barColor);
		if (this.orientation == 1) {
			// Thumb offset and size scale the track by position/length and visible/length; e.g.
			// track 100, visible 50, length 200 gives a 25-pixel thumb.
			g.fillRect(this.bounds.x + this.borderWidth + ((this.bounds.width - (this.borderWidth << 1)) * this.position) / this.length, this.bounds.y + this.borderWidth, ((this.bounds.width - (this.borderWidth << 1)) * this.visible) / this.length, this.bounds.height - (this.borderWidth << 1));
		} else {
			g.fillRect(this.bounds.x + this.borderWidth, this.bounds.y + this.borderWidth + ((this.bounds.height - (this.borderWidth << 1)) * this.position) / this.length, this.bounds.width - (this.borderWidth << 1), ((this.bounds.height - (this.borderWidth << 1)) * this.visible) / this.length);
		}
		this.dirty = true;
	}

}
