/*
 * Draws one frame of an ImageSequence at the container's origin, sized from that frame's rectangle
 * at construction. An optional overlay frame scrolls horizontally behind the main frame. Each
 * paint copies BaseScreen.visibleRect into a shared array and clips every draw to it.
 */
package com.dorbeno.j2me.lib.gui.image;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gui.control.GuiContainer;
import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;

public class IconImage extends GuiContainer
{
	public int image = 0;
	/**
	 * An overlay of -1 means no overlay is drawn.
	 */
	public int overlay = -1;
	public ImageSequence imgSeq;
	
	private int overlayX = 0;
	private static final int cOverlaySpeed = 80;

	public IconImage(ImageSequence _imgSeq, int _image)
	{ imgSeq = _imgSeq;
		image = _image;
		if (imgSeq == null) ;
		if (image >= imgSeq.numFrames) ;
		clipRect.w = imgSeq.getRectWidth(image);
		clipRect.h = imgSeq.getRectHeight(image);
		
	}
	
	public void setOverlay(int _overlay)
	{ if (_overlay >= imgSeq.numFrames) ;
		overlay = _overlay;
		// Changing the overlay restarts its scroll from offset zero.
		overlayX = 0;
	}
	
/**
 * This static scratch array is shared by all instances and refilled on every paint in the order
 * x0, y0, w, h.
 */
protected static int[] cliprect = new int[4];
public void paint(Graphics g)
	{ cliprect[0] = BaseScreen.visibleRect.x0;
		cliprect[1] = BaseScreen.visibleRect.y0;
		cliprect[2] = BaseScreen.visibleRect.w;
		cliprect[3] = BaseScreen.visibleRect.h;
		if (overlay != -1)
		{	int overlayW = imgSeq.getRectWidth(overlay);
			// The step scales with Application.fp_deltatime, so the scroll speed follows elapsed
			// time rather than the number of paints.
			overlayX += Application.fp_deltatime*cOverlaySpeed;
			// overlayX is 16.16 fixed point; wrap it into the overlay width
			while (overlayX < 0) overlayX += (overlayW < 0 ? -(-overlayW << 16) : overlayW << 16)-0+1;
			while (overlayX > (overlayW < 0 ? -(-overlayW << 16) : overlayW << 16)) overlayX -= (overlayW < 0 ? -(-overlayW << 16) : overlayW << 16)-0+1;
			// Two copies are drawn one overlay width apart so the strip tiles without a gap.
			// Example: width 20 and offset 5 give copies at x0+5 and x0-15.
			imgSeq.drawImageClipped(g, overlay, clipRect.x0+(overlayX < 0 ? -(-overlayX >> 16) : overlayX >> 16), clipRect.y0, cliprect);
			imgSeq.drawImageClipped(g, overlay, clipRect.x0+(overlayX < 0 ? -(-overlayX >> 16) : overlayX >> 16)-overlayW, clipRect.y0, cliprect);
		}	
		// The main frame is drawn last, so it sits above the overlay.
		imgSeq.drawImageClipped(g, image, clipRect.x0, clipRect.y0, cliprect);
	}
	
}
