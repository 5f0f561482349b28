/*
 * A button with an optional image frame and an optional text label, each centred in its rectangle;
 * it hit-tests points and paints itself with an outline when focused. The rectangle grows to fit
 * its content: when the image or text is larger than the given width or height, that dimension
 * takes the content's size and the content sits at the edge instead of being centred. Text in mode
 * 2 uses Game.textStrings, and any other mode uses Game.fontSmall.
 */
package com.dorbeno.j2me.engine;

import javax.microedition.lcdui.Graphics;

import unnamed.FrameImage;
import unnamed.ScaledCanvas;

public final class TextButton {
	public TextButton(int x, int y, int width, int height) {
		this(x, y, width, height, null, 0, null, 0);
	}
	
	public TextButton(int x, int y, FrameImage icon) {
		this(x, y, 0, 0, icon, 0, null, 0);
	}
	
	public TextButton(int x, int y, int width, int height, FrameImage frameImage) {
		this(x, y, width, height, frameImage, 0, null, 0);
	}
	
	public TextButton(int x, int y, int width, int height, String text, int paintMode) {
		this(x, y, width, height, null, 0, text, paintMode);
	}
	
	/**
	 * Image sizing runs first, so the text is centred within a width and height that may already
	 * have grown to fit the image; with a width of 100 and text 60 wide, textX = x + 20.
	 */
	private TextButton(int x, int y, int width, int height, FrameImage frameImage, int color, String text, int paintMode) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.visible = true;
		this.enabled = true;
                
		setImage(frameImage, 0);
				
		if (text != null) {
			this.text = text;
			this.textMode = paintMode;
                        System.out.println("DISPLAY TEXT = " + this.text);
			short textWidth;
			int textHeight;
                        
			if (paintMode == 2) {
				textWidth = (short) Game.textStrings.measureWidth(text);
				textHeight = Game.textStrings.getMaxHeight();
                                System.out.println("height = " + textHeight);
			} else {
				textWidth = (short) Game.fontSmall.measureWidth(text);
				textHeight = Game.fontSmall.maxHeight;
			}
			
			if (this.width > textWidth) {
				this.textX = this.x + ((this.width - textWidth) >> 1);
			} else {
				this.width = textWidth;
				this.textX = this.x;
			}
			
			if (this.height > textHeight) {
				this.textY = this.y + ((this.height - textHeight) >> 1);
			} else {
				this.height = textHeight;
				this.textY = this.y;
			}
		} else {
			this.text = null;
		}
	}
	
	/**
	 * Accepts frameImage only with a frameIndex inside its frame count; otherwise the button shows
	 * no image. Growth of width or height is kept, so a later, smaller frame is centred in the
	 * larger box.
	 */
	private void setImage(FrameImage frameImage, int frameIndex) {
		if (frameImage != null && frameIndex >= 0 && frameIndex < frameImage.frameCount) {
			this.image = frameImage;
			this.frameIndex = frameIndex;
			
			short frameWidth = (short) this.image.getFrameWidth(this.frameIndex);
			short frameHeight = (short) this.image.getFrameHeight(this.frameIndex);
			
			if (this.width > frameWidth) {
				this.imageX = this.x + ((this.width - frameWidth) >> 1);
			} else {
				this.width = frameWidth;
				this.imageX = this.x;
			}
			
			if (this.height > frameHeight) {
				this.imageY = this.y + ((this.height - frameHeight) >> 1);
			} else {
				this.height = frameHeight;
				this.imageY = this.y;
			}
		} else {
			this.image = null;
			this.frameIndex = 0;
		}
	}
	
	/**
	 * Edges are inclusive on both sides, so the hit area is one pixel wider and taller than width
	 * and height; hidden or disabled buttons never report a hit.
	 */
	public final boolean contains(int _x, int _y) {
		if (this.visible && this.enabled && (_x >= this.x && _x <= (this.x + this.width) && _y >= this.y && _y <= (this.y + this.height))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Hidden or disabled buttons draw nothing. Focus adds two rounded outlines, the inner one
	 * inset by a pixel, with a corner radius of 6 in ScaledCanvas.toScreenX units.
	 */
	public final void paint(Graphics g) {
		if (!this.visible || !this.enabled) {
			return;
		}
		
		if (this.image != null) {
			this.image.paint(g, frameIndex, imageX, imageY);
		}
		
		if (this.text != null) {
			if (this.textMode == 2) {
                            System.out.println("draw " + this.text + " textX " + this.textX + " textY " + this.textY);
				Game.textStrings.drawString(g, this.text, this.textX, this.textY);
			} else {
				Game.fontSmall.drawChars(g, this.text.toCharArray(), this.textX, this.textY);
			}
		}
		
		if (this.focused) {
                    final int radius = ScaledCanvas.toScreenX(6);
                    g.setColor(0x444444);
                    g.drawRoundRect(this.x, this.y, this.width - 1, this.height - 1, radius, radius);
                    g.setColor(0xCCCCCC);
                    g.drawRoundRect(this.x + 1, this.y + 1, this.width - 3, this.height - 3, radius - 1, radius - 1);
		}
	}
	
	/**
	 * Swaps in a new image frame on each call; because setImage keeps any growth, the box can only
	 * grow.
	 */
	public final void paintWithImage(Graphics g, FrameImage frameImage, int frameIndex) {
		setImage(frameImage, frameIndex);
		this.paint(g);
	}

	private int x, y, width, height;
	private int imageX, imageY, frameIndex;
	private int textX, textY, textMode;
	public boolean visible, enabled;
        
	public boolean focused = false;
        
	private FrameImage image;
	private String text;
}
