/*
 * Places a text view and a vertical scroll bar side by side in one row of a cell layout. It keeps
 * the bar's position matched to the text's scroll offset, and it collapses the bar's cell whenever
 * the bar is hidden.
 */
package com.dorbeno.j2me.lib.gui.layout;

import com.dorbeno.j2me.lib.gui.control.ScrollBar;

public class TextScrollLayout extends CellLayout
{
	public TextLayout textLayout = new TextLayout();

	public ScrollBar scrollBar = new ScrollBar(2);

	private static final int SBIDX = 2;

	public TextScrollLayout()
	{
		super(1);

		super.setRow(0, 2, -1, 0);

		super.setCell(0, 0, textLayout, 1, 0);
		super.setCell(0, 1, scrollBar, -1, 0);
	}

	/**
	 * The text is laid out at the full clip size first, so that its document height can size the
	 * bar; it is laid out again once the cells are placed.
	 */
	public void layout()
	{
		textLayout.clipRect.w = clipRect.w;
		textLayout.clipRect.h = clipRect.h;

		textLayout.layout();

		scrollBar.clipRect.w = 16;
		scrollBar.clipRect.h = clipRect.h;
		scrollBar.iSize = clipRect.h;
		scrollBar.iTotal = textLayout.rectDocument.h;

		super.layout();

		textLayout.layout();
	}

	public void open()
	{
		super.open();

		scrollBar.setPosition(-textLayout.iYScroll);
	}

	public void process()
	{
		super.process();

		scrollBar.setPosition(-textLayout.iYScroll);

		// The layout is redone only when visibility and the cell proportion disagree, so a bar
		// whose state has not changed causes no relayout.
		if (!scrollBar.visible && cellProportions[0][1] != 0)
		{
			cellProportions[0][1] = 0;
			layout();
		}
		else if (scrollBar.visible && cellProportions[0][1] == 0)
		{
			cellProportions[0][1] = -1;
			layout();
		}
	}
}
