/*
 * Draws a bordered bar with a fill segment that is filledAmount long and starts at currentValue,
 * both measured in units of maxValue and scaled to the inner size. The defaults set filledAmount
 * equal to maxValue, so the fill covers the whole bar.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends Widget {
    private int orientation;
    public int maxValue;
    public int currentValue;
    public int filledAmount;
    public int borderColor;
    public int backgroundColor;
    public int fillColor;
    public int borderWidth;

    public ProgressBar(int orient) {
		maxValue = BaseCanvas.screenHeight;
		currentValue = 0;
		filledAmount = maxValue;
		borderColor = 0xFFAFAFAF;
		backgroundColor = 0xFFAFAFAF;
		fillColor = 0xFFFFFFFF;
		borderWidth = 1;
        orientation = orient;
    }

    public final void setCurrentValue(final int value) {
        // Keeps the whole segment inside the range. For example, with maxValue 200 and
        // filledAmount 50, the value is held to 0..150.
        currentValue = FixedMath.clamp(value, 0, maxValue - filledAmount);
    }

    public final void paint(Graphics g) {
        // Nothing is drawn when the segment is longer than the range.
        if (maxValue >= filledAmount) {
			g.setClip(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);
			// The clip is changed here, and clipReset tells FrameSet about it.
			FrameSet.clipReset = true;
			g.setColor(borderColor);
            // Each pass draws a rectangle one pixel further in, so borderWidth passes make a solid
            // border.
            for (int i = 0; i < borderWidth; i++) {
                g.drawRect(super.bounds.x + i, super.bounds.y + i,
                    super.bounds.width - 1 - (i * 2),
                    super.bounds.height - 1 - (i * 2));
            }
            g.setColor(backgroundColor);
            g.fillRect(super.bounds.x + borderWidth, super.bounds.y + borderWidth,
                super.bounds.width - (borderWidth * 2),
                super.bounds.height - (borderWidth * 2));
            g.setColor(fillColor);
			// Orientation 1 fills horizontally, anything else vertically
			if (orientation == 1) {
				// For example, width 102 with border 1 gives an inner width of 100. With maxValue
				// 200, currentValue 100 and filledAmount 50, the fill starts 50 pixels in and is
				// 25 pixels wide.
				g.fillRect(super.bounds.x + borderWidth + (currentValue * (super.bounds.width - (borderWidth * 2))) / maxValue, super.bounds.y + borderWidth,
					(filledAmount * (super.bounds.width - (borderWidth * 2))) / maxValue,
					super.bounds.height - (borderWidth * 2));
            }
            else {
                g.fillRect(super.bounds.x + borderWidth, super.bounds.y + borderWidth + (currentValue * (super.bounds.height - (borderWidth * 2))) / maxValue,
					super.bounds.width - (borderWidth * 2),
					(filledAmount * (super.bounds.height - (borderWidth * 2))) / maxValue);
			}
		}
    }
}
