/*
 * Draws a line chart inside the widget's bounds: a vertical gradient or solid background, an
 * optional border, one polyline per series, two axes with labelled ticks, and an optional
 * full-width legend band. Callers set the font and series with setFontAndSeries and the value
 * window with setRange before paint, which reads both on every call; the font must be set, as the
 * tick label code calls it without a null check. Data values, range limits and tick spacing are
 * 16.16 fixed point, mapped to pixels through per-axis scale factors computed at the start of each
 * paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ChartView extends Widget {
   public int gradientStart;
   public int gradientEnd;
   public int borderColor;
   public int axisColor;
   public int labelColor;
   public int[][] series;
   public String[] labels;
   public int leftMargin;
   public int rightMargin;
   public int topMargin;
   public int bottomMargin;
   /**
    * Tick spacing along x in 16.16 value units; the default 655360 is 10 << 16, giving a tick
    * every 10 units.
    */
   public int xScale;
   public int yScale;
   public int xTickLength;
   public int yTickLength;
   public boolean showBorder;
   private BitmapFont font;
   /**
    * Lower limits of the value window, index 0 for x and 1 for y; currentValues holds the upper
    * limits, both filled by setRange.
    */
   private int[] originValues;
   private int[] currentValues;
   public boolean showLegend;
   /**
    * Screen y of the legend band's top edge; the band spans the full screen width, not the widget
    * bounds.
    */
   public int legendOffset;

   public ChartView() {
      this.gradientStart = 3364249;
      this.gradientEnd = 1122884;
      this.borderColor = 16777215;
      this.axisColor = 16777215;
      this.labelColor = 16777215;
      this.series = (int[][])null;
      this.leftMargin = 25;
      this.rightMargin = 20;
      this.topMargin = 20;
      this.bottomMargin = 20;
      this.xScale = 655360;
      this.yScale = 655360;
      this.xTickLength = 5;
      this.yTickLength = 5;
      this.showBorder = true;
      this.font = null;
      this.originValues = new int[2];
      this.currentValues = new int[2];
      this.showLegend = false;
      this.legendOffset = 0;
   }

   public final void setFontAndSeries(BitmapFont font, int[][] series) {
      this.font = font;
      this.series = series;
   }

   /**
    * Arguments are 16.16 values; each max must differ from its min, since paint divides the plot
    * size by max minus min.
    */
   public final void setRange(int minX, int maxX, int minY, int maxY) {
      this.originValues[0] = minX;
      this.currentValues[0] = maxX;
      this.originValues[1] = minY;
      this.currentValues[1] = maxY;
   }

   public final void paint(Graphics g) {
      // When the shared flag is set, the clip is widened to twice the screen size before drawing
      // and the flag is cleared.
      if(FrameSet.clipReset) {
         g.setClip(0, 0, BaseCanvas.screenWidth * 2, BaseCanvas.screenHeight * 2);
         FrameSet.clipReset = false;
      }

      if(this.gradientStart == this.gradientEnd) {
         g.setColor(this.gradientStart);
         g.fillRect(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);
      } else {
         // step is 1/height in 16.16; with height 100 each row advances the blend fraction by 655,
         // so the last row reaches 64845, just short of gradientEnd.
         int step = FixedMath.divide(65536, super.bounds.height < 0?-(-super.bounds.height << 16):super.bounds.height << 16);

         for(int row = 0; row < super.bounds.height; ++row) {
            g.setColor(ColorBlend.blendColor(FixedMath.multiplySigned(row < 0?-(-row << 16):row << 16, step), this.gradientStart, this.gradientEnd));
            g.fillRect(super.bounds.x, super.bounds.y + row, super.bounds.width, 1);
         }
      }

      if(this.showBorder) {
         g.setColor(this.borderColor);
         // Width and height minus one keep the outline inside the bounds, since drawRect covers
         // one pixel more than its size.
         g.drawRect(super.bounds.x, super.bounds.y, super.bounds.width - 1, super.bounds.height - 1);
      }

      // plot origin (bottom-left) and plot area size in pixels
      int originX = super.bounds.x + this.leftMargin;
      // Screen y grows downward, so the origin sits bottomMargin above the bottom edge and data y
      // offsets are subtracted from it.
      int originY = super.bounds.y + super.bounds.height - this.bottomMargin;
      int plotWidth = super.bounds.width - this.leftMargin - this.rightMargin;
      int plotHeight = super.bounds.height - this.topMargin - this.bottomMargin;
      int rangeX = this.currentValues[0] - this.originValues[0];
      int rangeY = this.currentValues[1] - this.originValues[1];
      // 16.16 fixed-point pixels per value unit
      int pixelsPerX = FixedMath.divide(plotWidth < 0?-(-plotWidth << 16):plotWidth << 16, rangeX);
      int pixelsPerY = FixedMath.divide(plotHeight < 0?-(-plotHeight << 16):plotHeight << 16, rangeY);
      if(this.series != null) {
         for(int s = 0; s < this.series.length; ++s) {
            // first entry is the colour, followed by x/y pairs
            int[] points = this.series[s];
            g.setColor(points[0]);

            // p stops while p + 3 is still in range, so each pass joins one pair to the next; a
            // row of colour plus three pairs (length 7) draws two segments, and a row with a
            // single point draws nothing.
            for(int p = 1; p < points.length - 3; p += 2) {
               // The value's offset from the window origin times pixels-per-unit gives a 16.16
               // pixel offset; the sign-aware >> 16 truncates toward zero, so -1.5 px becomes -1.
               int x1 = originX + (FixedMath.multiplySigned(points[p + 0] - this.originValues[0], pixelsPerX) < 0?-(-FixedMath.multiplySigned(points[p + 0] - this.originValues[0], pixelsPerX) >> 16):FixedMath.multiplySigned(points[p + 0] - this.originValues[0], pixelsPerX) >> 16);
               int y1 = originY - (FixedMath.multiplySigned(points[p + 1] - this.originValues[1], pixelsPerY) < 0?-(-FixedMath.multiplySigned(points[p + 1] - this.originValues[1], pixelsPerY) >> 16):FixedMath.multiplySigned(points[p + 1] - this.originValues[1], pixelsPerY) >> 16);
               int x2 = originX + (FixedMath.multiplySigned(points[p + 2] - this.originValues[0], pixelsPerX) < 0?-(-FixedMath.multiplySigned(points[p + 2] - this.originValues[0], pixelsPerX) >> 16):FixedMath.multiplySigned(points[p + 2] - this.originValues[0], pixelsPerX) >> 16);
               int y2 = originY - (FixedMath.multiplySigned(points[p + 3] - this.originValues[1], pixelsPerY) < 0?-(-FixedMath.multiplySigned(points[p + 3] - this.originValues[1], pixelsPerY) >> 16):FixedMath.multiplySigned(points[p + 3] - this.originValues[1], pixelsPerY) >> 16);
               g.drawLine(x1, y1, x2, y2);
            }
         }
      }

      g.setColor(this.axisColor);
      g.drawLine(originX, originY, originX + plotWidth, originY);
      g.drawLine(originX, originY, originX, originY - plotHeight);
      g.setColor(this.labelColor);
      // Ticks cover the range in whole steps plus one for the origin: range 0 to 50 with scale 10
      // gives 5 + 1 = 6 ticks at 0, 10, ..., 50; a leftover part step gets no tick.
      int xTickCount = (FixedMath.divide(this.currentValues[0] - this.originValues[0], this.xScale) < 0?-(-FixedMath.divide(this.currentValues[0] - this.originValues[0], this.xScale) >> 16):FixedMath.divide(this.currentValues[0] - this.originValues[0], this.xScale) >> 16) + 1;

      for(int tick = 0; tick < xTickCount; ++tick) {
         int value = FixedMath.multiplySigned(tick < 0?-(-tick << 16):tick << 16, this.xScale) + this.originValues[0];
         int tickX = originX + (FixedMath.multiplySigned(value - this.originValues[0], pixelsPerX) < 0?-(-FixedMath.multiplySigned(value - this.originValues[0], pixelsPerX) >> 16):FixedMath.multiplySigned(value - this.originValues[0], pixelsPerX) >> 16);
         g.drawLine(tickX, originY, tickX, originY + this.xTickLength);
         // The label is the integer part of the 16.16 value, truncated toward zero.
         String text = new StringBuffer().append("").append(value < 0?-(-value >> 16):value >> 16).toString();
         short textWidth = this.font.measureWidth(text);
         // Centred horizontally under the tick, one pixel below its end.
         this.font.drawText(g, text, tickX - textWidth / 2, originY + this.xTickLength + 1, BaseCanvas.currentClip);
      }

      int yTickCount = (FixedMath.divide(this.currentValues[1] - this.originValues[1], this.yScale) < 0?-(-FixedMath.divide(this.currentValues[1] - this.originValues[1], this.yScale) >> 16):FixedMath.divide(this.currentValues[1] - this.originValues[1], this.yScale) >> 16) + 1;

      for(int tick = 0; tick < yTickCount; ++tick) {
         int value = FixedMath.multiplySigned(tick < 0?-(-tick << 16):tick << 16, this.yScale) + this.originValues[1];
         int tickY = originY - (FixedMath.multiplySigned(value - this.originValues[1], pixelsPerY) < 0?-(-FixedMath.multiplySigned(value - this.originValues[1], pixelsPerY) >> 16):FixedMath.multiplySigned(value - this.originValues[1], pixelsPerY) >> 16);
         g.drawLine(originX, tickY, originX - this.yTickLength, tickY);
         String text = new StringBuffer().append("").append(value < 0?-(-value >> 16):value >> 16).toString();
         short textWidth = this.font.measureWidth(text);
         // Right-aligned one pixel left of the tick and centred vertically on it by half a line
         // height.
         this.font.drawText(g, text, originX - this.yTickLength - textWidth - 1, tickY - (this.font.getLineHeight() >> 1), BaseCanvas.currentClip);
      }

      if(this.showLegend) {
         g.setColor(16711680);
         int rowHeight = GameEngine.mainFont.getLineHeight() + 2;
         // One row per label, each a line height plus 2, plus scaled padding; swatch colours come
         // from series[entry][0], so series needs at least as many rows as labels.
         int legendHeight = rowHeight * this.labels.length + BaseCanvas.scaleY(4);
         int step = FixedMath.divide(65536, legendHeight < 0?-(-legendHeight << 16):legendHeight << 16);

         // The legend background reuses the widget's gradient colours, drawn as one-pixel rows
         // across the whole screen width.
         for(int row = 0; row < legendHeight; ++row) {
            g.setColor(ColorBlend.blendColor(FixedMath.multiplySigned(row < 0?-(-row << 16):row << 16, step), this.gradientStart, this.gradientEnd));
            g.fillRect(0, this.legendOffset + row, BaseCanvas.screenWidth, 1);
         }

         g.setColor(this.borderColor);
         g.drawRect(0, this.legendOffset, BaseCanvas.screenWidth - 1, legendHeight - 1);
         // Entries start scaleY(2) below the band top, half the padding added to legendHeight.
         int top = this.legendOffset + BaseCanvas.scaleY(2);
         int left = BaseCanvas.scaleX(10);

         for(int entry = 0; entry < this.labels.length; ++entry) {
            if(FrameSet.clipReset) {
               g.setClip(0, 0, BaseCanvas.screenWidth * 2, BaseCanvas.screenHeight * 2);
               FrameSet.clipReset = false;
            }

            g.setColor(this.series[entry][0]);
            // The swatch is a square one line height wide in the series colour, outlined in
            // borderColor, with the label 2 pixels to its right.
            g.fillRect(left, top + entry * rowHeight, GameEngine.mainFont.getLineHeight(), GameEngine.mainFont.getLineHeight());
            g.setColor(this.borderColor);
            g.drawRect(left, top + entry * rowHeight, GameEngine.mainFont.getLineHeight(), GameEngine.mainFont.getLineHeight());
            GameEngine.mainFont.drawText(g, this.labels[entry], left + GameEngine.mainFont.getLineHeight() + 2, top + entry * rowHeight, BaseCanvas.currentClip);
         }
      }

   }
}
