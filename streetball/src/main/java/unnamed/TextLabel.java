/*
 * Draws one fixed string with a bitmap font, sizing the label once when it is built. The width
 * comes from the font's measure, or from a fixed advance per character when a spacing is given.
 * Before drawing it follows the same clip protocol as GlyphSheet, widening the clip when another
 * drawer has left it dirty.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextLabel extends Layer {
   private BitmapFontMetrics font;
   private String text;
   private int charSpacing = 0;
   private boolean visible = true;

   public TextLabel(BitmapFontMetrics font, String text) {
      this.font = font;
      this.setText(text);
   }

   public TextLabel(BitmapFontMetrics font, String text, int spacing) {
      this.font = font;
      this.charSpacing = spacing;
      this.setText(text);
   }

   private void setText(String text) {
      this.text = text;
      // A non-zero spacing gives a fixed width per character: spacing 8 and "GO" give 16.
      this.bounds.width = (short)(this.charSpacing == 0?this.font.measureWidth(this.text):this.charSpacing * this.text.length());
      this.bounds.height = (short)this.font.getHeight();
   }

   public final void render(Graphics g) {
      if(this.visible) {
         if(GlyphSheet.clipDirty) {
            g.setClip(0, 0, Screen2.screenWidth << 1, Screen2.screenHeight << 1);
            GlyphSheet.clipDirty = false;
         }

         // Clipped against Screen2's shared clip rectangle at the label's current position.
         this.font.drawText(g, this.text, this.bounds.x, this.bounds.y, Screen2.clipRect);
      }
   }
}
