/*
 * Drawing helpers: an opaque colour that fillTriangle passes to Nokia's DirectGraphics, diagonal
 * hatching in a clipped band, and fixed-point colour interpolation. drawPattern narrows the clip
 * and sets TextSupport.clipDirty, and fillTriangle and GameCore's overlays restore the full clip
 * when they see that flag.
 */
package com.dorbeno.j2me.lib.canvas;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.dorbeno.j2me.lib.sys.FixedMath;

import javax.microedition.lcdui.Graphics;

public final class RenderUtil {
  private static int s_color = -1;
  
  /**
   * Forcing alpha to 0xFF makes the ARGB value opaque for DirectGraphics; s_color persists, so
   * fillTriangle uses the last colour set here, not g's current colour.
   */
  public static void setColor(Graphics g, int col) {
    s_color = 0xFFFFFF & col;
    s_color |= 0xFF000000;
    g.setColor(s_color);
  }
  
  public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
    if (TextSupport.clipDirty) {
      g.setClip(0, 0, GameCore.screenWidth << 1, GameCore.screenHeight << 1);
      TextSupport.clipDirty = false;
    } 
    DirectGraphics _g = null;
    _g = DirectUtils.getDirectGraphics(g);
    _g.fillTriangle(x1, y1, x2, y2, x3, y3, s_color);
  }
  
  // Covers the clipped band with diagonal black lines.
  public static final void drawPattern(Graphics g, int x, int y, int top, int w, int h) {
    // The clip is left narrowed and flagged dirty for the next drawer to reset.
    g.setClip(0, top, w, h);
    TextSupport.clipDirty = true;
    g.setColor(0);
    int offsetX = 0;
    if (FixedMath.toInt(0) % 2 != 0) offsetX = 1; 
    int offsetY = 0;
    if (FixedMath.toInt(top) % 2 != 0) offsetY = 1; 
    int i;
    // 45-degree lines two pixels apart start along the top edge, then along the left edge, and the
    // clip trims them to the band.
    for (i = 0; i < w; i += 2) {
      g.drawLine(i + 0 - offsetX, top - offsetY, i + 0 + w - offsetX, top - offsetY + w);
    }
    for (i = 0; i < h; i += 2) {
      g.drawLine(0 - offsetX, top - offsetY + i, 0 - offsetX + h, top - offsetY + i + h);
    }
  }
  
  /**
   * t is a 16.16 fraction; each channel moves from ca toward cb by t times the difference: ca
   * 0x000000, cb 0x0000FF, t 32768 gives blue 127, so 0x00007F. Alpha is dropped.
   */
  public static final int blendColor(int t, int ca, int cb) {
    int ar, ag, ab, tr = ((cb & 0xFF0000) >> 16) - ((ca & 0xFF0000) >> 16);
    int r = ((tr >= 0) ? (tr << 16) : -(-tr << 16));
    int tg = ((cb & 0xFF00) >> 8) - ((ca & 0xFF00) >> 8);
    int g = ((tg >= 0) ? (tg << 16) : -(-tg << 16));
    int tb = (cb & 0xFF) - (ca & 0xFF);
    int b = ((tb >= 0) ? (tb << 16) : -(-tb << 16));
    tr = FixedMath.multiply(r, t);
    // Truncating toward zero makes blending down round the same way as blending up.
    ar = (tr < 0) ? -(-tr >> 16) : (tr >> 16);
    tg = FixedMath.multiply(g, t);
    ag = (tg < 0) ? -(-tg >> 16) : (tg >> 16);
    tb = FixedMath.multiply(b, t);
    ab = (tb < 0) ? -(-tb >> 16) : (tb >> 16);
    ar = 0xFF & ((ca >> 16 & 0xFF) + ar);
    ag = 0xFF & ((ca >> 8 & 0xFF) + ag);
    ab = 0xFF & ((ca & 0xFF) + ab);
    return ar << 16 | ag << 8 | ab;
  }
}
