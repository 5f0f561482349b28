package com.dorbeno.j2me;

import unnamed.*;

import javax.microedition.lcdui.Graphics;

/** A position and animation frame associated with an ImageSequence. */
public class FrameSprite extends MapWidget {
    
    public ImageSequence sprites;
    public int frame = 0;
    /**
     * Static clip buffer shared by all sprites and refilled on every paint.
     */
    public static int[] clipRect = new int[4];
    
    public FrameSprite(ImageSequence sprites, int frame) {
        this.sprites = sprites;
        this.frame = frame;
        // Bounds take the size of the frame at construction and do not track later changes to
        // frame.
        bounds.width = this.sprites.regions[this.frame].width;
        bounds.height = this.sprites.regions[this.frame].height;
    }
    
    /** draw this instance's frame at its position on the canvas. */
    public void paint(Graphics g) {
        clipRect[0] = GameScreenBase.viewport.x; clipRect[1] = GameScreenBase.viewport.y; 
        clipRect[2] = GameScreenBase.viewport.width; clipRect[3] = GameScreenBase.viewport.height;
        
        // Clips to the global viewport rather than to a parent's bounds.
        sprites.drawClipped(g, frame, bounds.x, bounds.y, clipRect);
    }
}
