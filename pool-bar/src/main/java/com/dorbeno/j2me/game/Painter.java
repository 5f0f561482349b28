package com.dorbeno.j2me.game;

import javax.microedition.lcdui.Graphics;

import unnamed.SpriteSheet;

/**
 * Draws one frame of a sprite sheet for the play screen's speaker panels; a clip array
 * (x, y, width, height) limits it when given.
 */
public class Painter {
    public static void drawSprite(Graphics g, SpriteSheet sheet, int frame, int x, int y, int[] clip) {
        if (clip != null) {
            sheet.drawFrameClipped(g, frame, x, y, clip);
        } else {
            sheet.drawFrame(g, frame, x, y);
        }
    }
}
