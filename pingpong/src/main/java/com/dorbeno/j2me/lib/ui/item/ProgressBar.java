/*
 * Draws a bar with a border, a background and a thumb whose offset and length are scaled from
 * track units to the bar's inner size; orientation 1 lays it out horizontally, any other value
 * vertically. bounds.right and bounds.bottom are passed where Graphics expects width and height,
 * so they act as the bar's size.
 */
package com.dorbeno.j2me.lib.ui.item;

import com.dorbeno.j2me.lib.canvas.GameCore;
import com.dorbeno.j2me.lib.canvas.TextSupport;
import com.dorbeno.j2me.lib.ui.menu.Screen;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends Screen {
    private int orientation;
    public int trackLength = GameCore.screenHeight;
    public int progress    = 0;
	public int thumbLength = GameCore.screenHeight;
	public int borderColor = -5263441;
	public int backColor   = -5263441;
    public int progressColor = -1;
	public int borderWidth = 1;
	public boolean visible = true;
	
	public ProgressBar(int orientation) {
        this.orientation = orientation;
	}

	public final void setProgress(int progress) {
        // Clamps to 0..trackLength-thumbLength so the thumb never passes the track end; e.g. track
        // 320 and thumb 80 cap progress at 240.
        this.progress = progress < 0 ? 0 : (progress > this.trackLength - this.thumbLength) ? this.trackLength - this.thumbLength : progress;
	}
    
	public final void paint(Graphics graphics) {
		
        // Also keeps the divisions by trackLength below from dividing by zero.
        if (this.trackLength >= this.thumbLength && this.trackLength > 0)
        {
    		graphics.setClip(this.bounds.left, this.bounds.top, this.bounds.right, this.bounds.bottom);
    		TextSupport.clipDirty = true;
    		graphics.setColor(this.borderColor);
    		// outline
    		for (int loop = 0; loop < this.borderWidth; loop++) {
    			// Each pass draws a rectangle 1 pixel further in and 2 pixels smaller, building a
    			// border borderWidth pixels thick.
    			graphics.drawRect(this.bounds.left + loop, this.bounds.top + loop, this.bounds.right - 1 - (loop * 2), this.bounds.bottom - 1 - (loop * 2));
    		}

            graphics.setColor(this.backColor);
            graphics.fillRect(this.bounds.left + this.borderWidth, this.bounds.top + this.borderWidth, this.bounds.right - (this.borderWidth * 2), this.bounds.bottom - (this.borderWidth * 2));
    		graphics.setColor(this.progressColor);
    		
            if (this.orientation == 1) {
        		// Offset is progress times inner width over trackLength; e.g. inner width 100,
        		// progress 240, track 320, thumb 80 gives offset 75 and length 25, ending flush at
        		// 100.
        		graphics.fillRect(
                    this.bounds.left + (this.borderWidth + ((this.progress * (this.bounds.right - (this.borderWidth * 2))) / this.trackLength)),
                    this.bounds.top + this.borderWidth,
                    (this.thumbLength * (this.bounds.right - (this.borderWidth * 2))) / this.trackLength,
                    this.bounds.bottom - (this.borderWidth * 2)
        		);
          } else {
    		graphics.fillRect(
                    this.bounds.left + this.borderWidth,
                    this.bounds.top + (this.borderWidth + ((this.progress * (this.bounds.bottom - (this.borderWidth * 2))) / this.trackLength)),
                    this.bounds.right - (this.borderWidth * 2),
                    (this.thumbLength * (this.bounds.bottom - (this.borderWidth * 2))) / this.trackLength
        		);
            }
    		
    		this.visible = true;
    	} else {
    		// visible reports whether the last paint drew anything.
    		this.visible = false;
    	}
	}
}
