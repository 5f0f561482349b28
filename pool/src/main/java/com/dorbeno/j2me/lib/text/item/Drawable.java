/*
 * The base for drawn elements: bounds start as the full screen, and update and paint do nothing
 * until overridden.
 */
package com.dorbeno.j2me.lib.text.item;

import com.dorbeno.j2me.lib.graphics.GameCanvas;
import com.dorbeno.j2me.lib.graphics.Rect;

import javax.microedition.lcdui.Graphics;

public class Drawable
{
  public Rect bounds;

  public Drawable() {
    bounds = new Rect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  }

  public void update() { }
  public void paint(Graphics g) { }
}
