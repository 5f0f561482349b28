/*
 * onUpdate gives the text the bounds minus two bar widths and puts a one-bar-wide scroller at the
 * right edge. The scroller's max is the text's content height and its fillAmount the visible
 * height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A page of text (label) with a scroll bar (scroller) at its right edge; FrontEnd.updateScroll
 * scrolls it with up/down.
 */
public final class Cursor extends Screen
{
	public Dialog label = new Dialog();
	public ProgressBar scroller = new ProgressBar(0);

	public final void onEnter()
	{
		// Layout runs first so the label has its bounds before it enters.
		onUpdate();
		label.onEnter();
	}

	public final void onExit()
	{
	}

	public final void onUpdate()
	{
		int barWidth = MainCanvas.toScreenX(4);
		label.bounds.x = bounds.x;
		label.bounds.y = bounds.y;
		label.bounds.width = (short) (bounds.width - barWidth * 2);
		label.bounds.height = bounds.height;
		label.onUpdate();
		scroller.bounds.x = (short) (bounds.x + bounds.width - barWidth);
		scroller.bounds.y = bounds.y;
		scroller.bounds.width = (short) barWidth;
		scroller.bounds.height = bounds.height;
		scroller.max = label.contentBounds.height;
		scroller.fillAmount = bounds.height;
	}

	public final void paint(Graphics g)
	{
		label.paint(g);
		scroller.paint(g);
	}

	public final void onInput()
	{
	}
}
