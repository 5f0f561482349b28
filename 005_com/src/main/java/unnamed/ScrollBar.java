/*
 * Draws a scroll indicator: a bordered track filled with the thumb color plus a highlight bar
 * whose start and length are offset and pageSize scaled to range, laid out horizontally when mode
 * is 1 and vertically otherwise.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollBar
extends Widget
{
	private int mode;
	public int range = GameScreen.height;
	private int offset = 0;
	public int pageSize = GameScreen.height;
	private int trackColor = 0xFFAFAFAF;
	private int thumbColor = 0xFFAFAFAF;
	private int highlightColor = -1;
	private int border = 1;
	
	public ScrollBar(int mode)
	{
		this.mode = mode;
	}
	
	/**
	 * Clamps to 0 through range - pageSize; with range 600 and pageSize 200, 500 becomes 400 and
	 * -5 becomes 0.
	 */
	public final void setOffset(int offset)
	{
		this.offset = offset < 0 ? 0 : offset > this.range - this.pageSize ? this.range - this.pageSize : offset;
	}
	
	public final void paint(Graphics g)
	{
		// Nothing is drawn when the content fits; this also keeps range nonzero for the divisions
		// below.
		if(this.range < this.pageSize || this.range <= 0)
			return;
		
		g.setClip(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
		SpriteSheet.clipReset = true;
		g.setColor(this.trackColor);
		for(int i = 0; i < this.border; i++)
		{
			g.drawRect(this.bounds.x + i, this.bounds.y + i, (this.bounds.width - 1) - (i << 1), (this.bounds.height - 1) - (i << 1));
		}
		
		g.setColor(this.thumbColor);
		g.fillRect(this.bounds.x + this.border, this.bounds.y + this.border, this.bounds.width - (this.border << 1), this.bounds.height - (this.border << 1));
		
		g.setColor(this.highlightColor);
		if(this.mode == 1)
		{
			// Example: width 42 and border 1 leave 40 inner pixels; range 600, pageSize 200 and
			// offset 300 start the bar 20 pixels in and make it 13 wide.
			g.fillRect(this.bounds.x + this.border + (this.offset * (this.bounds.width - (this.border << 1))) / this.range, this.bounds.y + this.border, (this.pageSize * (this.bounds.width - (this.border << 1))) / this.range, this.bounds.height - (this.border << 1));
		}
		else
		{
			g.fillRect(this.bounds.x + this.border, this.bounds.y + this.border + (this.offset * (this.bounds.height - (this.border << 1))) / this.range, this.bounds.width - (this.border << 1), (this.pageSize * (this.bounds.height - (this.border << 1))) / this.range);
		}
	}
}
