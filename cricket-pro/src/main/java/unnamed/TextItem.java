/*
 * One line of text drawn with a BitmapFont. setText sizes the widget from the font, using
 * alignment as a fixed character cell width when it is nonzero, and paint draws the text at its
 * bounds, clipped to BaseCanvas.currentClip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextItem extends Widget {

   private BitmapFont font;
   public String text;
   public int alignment = 0;
   public boolean visible = true;


   public TextItem(BitmapFont font, String text) {
      this.font = font;
      this.setText(text);
   }

   public TextItem(BitmapFont font, String text, int alignment) {
      this.font = font;
      this.alignment = alignment;
      this.setText(text);
   }

   /**
    * Bounds are derived only here, and layout reads them, so text should be changed through this
    * method.
    */
   public final void setText(String text) {
      this.text = text;
      super.bounds.width = this.font.measureText(this.text, this.alignment);
      super.bounds.height = this.font.getLineHeight();
   }

   
   public final void paint(Graphics g) {
      // Invisible items keep their size, so they still take up room in a layout.
      if(this.visible) {
         if(FrameSet.clipReset) {
            g.setClip(0, 0, BaseCanvas.screenWidth << 1, BaseCanvas.screenHeight << 1);
            FrameSet.clipReset = false;
         }

         this.font.drawTextSpaced(g, this.text, super.bounds.x, super.bounds.y, BaseCanvas.currentClip, this.alignment);
      }

   }
}
