package com.dorbeno.j2me.lib.ui.item;

import com.dorbeno.j2me.lib.canvas.GameCore;
import com.dorbeno.j2me.lib.canvas.TextSupport;
import com.dorbeno.j2me.lib.ui.menu.Screen;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends Screen{
	private int orientation;
	
	public int value;
	public int maxValue = GameCore.screenHeight;
	
	public int visibleSize;
	
	public int borderColor, fillColor, barColor;
	public int borderWidth = 1;
	
	public ProgressBar(int orientation){
		super();
		
		this.value = 0;
		this.visibleSize = this.maxValue;
		
		this.borderColor = 0xFFAFAFAF;
		this.fillColor = 0xFFAFAFAF;
		this.barColor = 0xFFFFFFFF;
		
		this.orientation = orientation;
	}
	
	public final void setValue(int v){
		// Keeps the bar inside the track: value stays in 0..maxValue-visibleSize.
		value = v < 0 ? 0 : v > maxValue-visibleSize ? maxValue-visibleSize : v;
	}
	
	public final void paint(Graphics g){
		// Returning here also avoids dividing by a zero maxValue below.
		if (maxValue < visibleSize || maxValue <= 0) return;
		
		int x = bounds.left;
		int y = bounds.top;
		int width = bounds.right;
		int height = bounds.bottom;
		
		g.setClip(x, y, width, height);
		// Tells the sprites that the clip was changed here.
		TextSupport.clipDirty = true;
		
		g.setColor(borderColor);
		for (int i = 0; i < borderWidth; i++)
			g.drawRect(x + i, y + i, width-1-(i*2), height-1-(i*2));
		
		g.setColor(fillColor);
		g.fillRect(x + borderWidth, y + borderWidth, width-(borderWidth*2), height-(borderWidth*2));					
		
		// Bar offset and length scale by the inner size. With width 100, border 1, maxValue 200,
		// value 50 and visibleSize 100, the offset is 24 and the length 49.
		g.setColor(barColor);
		
		// orientation 1 is horizontal
		if (orientation == 1)
			g.fillRect(x + borderWidth + (value * (width-(borderWidth*2))/maxValue), y + borderWidth, visibleSize * (width-(borderWidth*2))/maxValue, height-(borderWidth*2));
		else
			g.fillRect(x + borderWidth, y + borderWidth + (value * (height-(borderWidth*2))/maxValue), width-(borderWidth*2), visibleSize * (height-(borderWidth*2))/maxValue);
		
	}		
}
