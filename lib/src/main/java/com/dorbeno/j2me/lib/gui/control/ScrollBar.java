/*
 * Draws a scroll bar in its clip rect: a border, a filled back, and a thumb whose length and
 * offset are iSize and position in proportion to iTotal. setPosition clamps the position before
 * paint reads it. Orientation 1 runs the thumb across the width, any other value down the height.
 */
package com.dorbeno.j2me.lib.gui.control;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ImageSequence;

import javax.microedition.lcdui.Graphics;

public final class ScrollBar extends GuiContainer {

	private int orientation;
	/**
	 * iTotal and iSize both start at the display height, so a new bar's content just fits and
	 * setPosition clamps every value to 0 until iTotal grows.
	 */
	public int iTotal = BaseScreen.displayHeight;
	public int position = 0;
	public int iSize = BaseScreen.displayHeight;
	public int borderColor = -5263441;
	public int backColor = -5263441;
	public int barColor = -1;
	public int borderWidth = 1;
	public boolean visible = true;

	public ScrollBar(int type) {
		this.orientation = type;
	}

	/**
	 * Clamps so the visible window stays inside iTotal; if iSize exceeds iTotal the result is
	 * negative and then wins.
	 */
	public final void setPosition(int position) {
		this.position = position < 0 ? 0 : (position > this.iTotal - this.iSize ? this.iTotal - this.iSize : position);
	}

	public final void paint(Graphics g) {
		// Checking iTotal here also keeps the divisions below from dividing by zero.
		if (this.iTotal < this.iSize || this.iTotal <= 0) {
			this.visible = false;
			return;
		}
		g.setClip(this.clipRect.x0, this.clipRect.y0, this.clipRect.w, this.clipRect.h);
		ImageSequence.clipSet = true;
		g.setColor(this.borderColor);
		for (int i = 0; i < this.borderWidth; i++) {
			// Each pass draws one ring, inset by i on every side; a drawRect width of w - 1 covers
			// w pixels.
			g.drawRect(this.clipRect.x0 + i, this.clipRect.y0 + i, this.clipRect.w - 1 - (i << 1), this.clipRect.h - 1 - (i << 1));
		}
		g.setColor(this.backColor);
		g.fillRect(this.clipRect.x0 + this.borderWidth, this.clipRect.y0 + this.borderWidth, this.clipRect.w - (this.borderWidth << 1), this.clipRect.h - (this.borderWidth << 1));
		g.setColor(this.barColor);
		if (this.orientation == 1) {
			// Multiplying before dividing keeps integer precision: an inner width of 100, iTotal
			// 400, iSize 100 and position 200 give a thumb 50 pixels in and 25 wide.
			g.fillRect(this.clipRect.x0 + this.borderWidth + ((this.clipRect.w - (this.borderWidth << 1)) * this.position) / this.iTotal, this.clipRect.y0 + this.borderWidth, ((this.clipRect.w - (this.borderWidth << 1)) * this.iSize) / this.iTotal, this.clipRect.h - (this.borderWidth << 1));
		} else {
			g.fillRect(this.clipRect.x0 + this.borderWidth, this.clipRect.y0 + this.borderWidth + ((this.clipRect.h - (this.borderWidth << 1)) * this.position) / this.iTotal, this.clipRect.w - (this.borderWidth << 1), ((this.clipRect.h - (this.borderWidth << 1)) * this.iSize) / this.iTotal);
		}
		this.visible = true;
	}

}
