/*
 * Base for stacked views: GameView calls onShow and onHide on switches and paint and update each
 * frame; owner receives key selections.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Screen
extends Widget
{
	public Listener owner;
	
	public void prepare()
	{
		init();
	}
	
	public abstract void onShow();
	
	public abstract void onHide();
	
	public abstract void init();
	
	public abstract void paint(Graphics g);
	
	public abstract void update();
}
