/*
 * Draws a line chart inside the widget's bounds: a vertical colour gradient, an optional border,
 * the curves scaled into the plot area inside the margins, the axes with ticks and integer labels,
 * and an optional legend strip. Call setData and setRange before drawGraph. All data values,
 * ranges and scales are 16.16 fixed point and are converted to pixels by the private toFixed,
 * toInt, mul and div helpers. Each curve array holds its colour at index 0, followed by x,y pairs.
 */
package com.dorbeno.j2me.game;

import ex.Assets;
import ex.BitmapFont;
import ex.ColorUtil;
import ex.GraphicsState;
import ex.Screen;
import ex.Widget;

import javax.microedition.lcdui.Graphics;

final class GraphPanel extends Widget {

	// 1.0 in 16.16 fixed point
	private static final int ONE = 1 << 16;

	// Construction parameters
	private int gradientStart = 0x335599;
	private int gradientEnd = 0x112244;
	private int gridColor = 0xFFFFFF;
	private int axisColor = 0xFFFFFF;
	private int labelColor = 0xFFFFFF;

	// User data
	private int[][] curves = null;
	/**
	 * Legend entry i is drawn with the colour of curves[i], so there must be no more labels than
	 * curves.
	 */
	public String[] labels;

	// Margins around the plot area
	private int leftMargin = 25;
	private int rightMargin = 20;
	private int topMargin = 20;
	private int bottomMargin = 20;

	// Options
	public int xScale = 10 * ONE; // label increment on x axis
	/**
	 * With a range of 50*ONE and a scale of 10*ONE, count is 5 and six ticks are labelled 0, 10,
	 * 20, 30, 40 and 50.
	 */
	public int yScale = 10 * ONE; // label increment on y axis
	private int xTickLength = 5;
	private int yTickLength = 5;
	private boolean drawBorder = true;

	// Font
	private BitmapFont font = null;

	// Data ranges
	private int[] minValues = new int[2];
	private int[] maxValues = new int[2];

	// Legend
	public boolean showList = false;

	public int listY = 0;

	public final void setData(BitmapFont font, int[][] curves) {

		this.font = font;
		this.curves = curves;
	}

	public final void setRange(int xmin, int xmax, int ymin, int ymax) {

		minValues[0] = 0;
		maxValues[0] = xmax;
		minValues[1] = 0;
		maxValues[1] = ymax;
	}

	public final void drawGraph(Graphics g) {
		
		// When the shared flag is set, the clip is widened to twice the screen size and the flag
		// is cleared, so later fills are not cut off by an old clip.
		if(GraphicsState.resetClip) {
	        g.setClip(0, 0, Screen.width<<1, Screen.height<<1);
			GraphicsState.resetClip = false;
		}

		if(gradientStart == gradientEnd) {
			g.setColor(gradientStart);
			g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
		} else {

			// step is 1/height in fixed point, so row i gets the fraction i/height. For height
			// 100, step is 655 and row 50 gets about 0.5.
			int step = div(ONE, toFixed(bounds.height));
			for(int i = 0; i < bounds.height; i++) {
				g.setColor(ColorUtil.interpolate(mul(toFixed(i), step), gradientStart, gradientEnd));
				g.fillRect(bounds.x, bounds.y + i, bounds.width, 1);
			}
		}

		// OPTIONAL: draw a rect around the plot area, drawn before the graph itself
		if(drawBorder) {
			g.setColor(gridColor);
			g.drawRect(bounds.x, bounds.y, bounds.width-1, bounds.height-1);
		}

		// Calculate the layout of the plot                        
		int xOrig = bounds.x + leftMargin;
		int yOrig = bounds.y + bounds.height - bottomMargin;
		int xLength = bounds.width - leftMargin - rightMargin;
		int yLength = bounds.height - topMargin - bottomMargin;

		// Calculate the scaling for data -> plot conversion
		int xRange = maxValues[0] - minValues[0];
		int yRange = maxValues[1] - minValues[1];

		// Divides a fixed pixel length by a fixed data range to give pixels per data unit. A zero
		// range makes div throw ArithmeticException.
		int xConv = div(toFixed(xLength), xRange);
		int yConv = div(toFixed(yLength), yRange);

		// Draw the data into the plot
		if(curves != null)
			for(int i = 0; i < curves.length; i++) {

				int[] curve = curves[i];

				g.setColor(curve[0]);

				// Joins point (j, j+1) to point (j+2, j+3). A seven-element curve holds three
				// points and draws two segments, for j = 1 and j = 3.
				for(int j = 1; j < curve.length - 2; j += 2)
					g.drawLine(xOrig + toInt(mul(curve[j] - minValues[0], xConv)), yOrig - toInt(mul(curve[j + 1] - minValues[1], yConv)),
							xOrig + toInt(mul(curve[j + 2] - minValues[0], xConv)), yOrig - toInt(mul(curve[j + 3] - minValues[1], yConv)));
			}

		// Draw the axes
		g.setColor(axisColor);
		g.drawLine(xOrig, yOrig, xOrig + xLength, yOrig);
		g.drawLine(xOrig, yOrig, xOrig, yOrig - yLength);

		// Draw the axis ticks and label the axes
		g.setColor(labelColor);
		// x axis

        String drawTxt;
		int x;
		int y;
		// The number of whole scale steps in the range; the loop draws count+1 ticks so that both
		// ends are included.
		int count = toInt(div(maxValues[0] - minValues[0], xScale));
		
		for(int i = 0; i < count + 1; i++) {

			int val = minValues[0] + mul(toFixed(i), xScale);
			x = xOrig + toInt(mul(val - minValues[0], xConv));
			
			g.drawLine(x, yOrig, x, yOrig + xTickLength);
			
			// Draw label text just beneath tick
            drawTxt = "" + toInt(val);
            short len = font.stringWidth(drawTxt);
			// Centres the label horizontally under its tick.
			font.drawString(g, drawTxt, x - len / 2, yOrig + xTickLength + 1, Screen.textAnchor);
		}

		// y axis
		count = toInt(div(maxValues[1] - minValues[1], yScale));
		for(int i = 0;  i < count+1; i++) {

			int val = minValues[1] + mul(toFixed(i), yScale);
			y = yOrig - toInt(mul(val - minValues[1], yConv));
			
			g.drawLine(xOrig, y, xOrig - yTickLength, y);
			
			// Draw label text just beside tick
            drawTxt = "" + toInt(val);
            short len = font.stringWidth(drawTxt);
			// Right-aligns the label just left of the tick and centres it vertically on the tick
			// by subtracting half the font height.
			font.drawString(g, drawTxt, xOrig - yTickLength - len - 1,
					y - (font.getHeight() >> 1), Screen.textAnchor);
		}

		// Draw the list box labels
		if(showList) {
			g.setColor(0xFF0000);
			int vstep = Assets.font.getHeight() + 2;
			// Each label takes one font height plus 2 pixels, with a scaled padding of 4 added to
			// the whole strip.
			int heightList = vstep * labels.length + Screen.scaleY(4);
			int step = div(ONE, toFixed(heightList));
			for(int i = 0; i < heightList; i++) {
				g.setColor(ColorUtil.interpolate(mul(toFixed(i), step), gradientStart, gradientEnd));
				g.fillRect(0, listY + i, Screen.width, 1);
			}
			g.setColor(gridColor);
			g.drawRect(0, listY, Screen.width-1, heightList-1);
			int vc = listY + Screen.scaleY(2);
			int x_init = Screen.scaleX(10);
			for(int i = 0; i < labels.length; i++) {
				if(GraphicsState.resetClip)  {
					g.setClip(0, 0, Screen.width<<1, Screen.height<<1);
					GraphicsState.resetClip = false;
				}
				g.setColor(curves[i][0]);				
				g.fillRect(x_init, vc + i * vstep, Assets.font.getHeight(), Assets.font.getHeight());
				g.setColor(gridColor);
				g.drawRect(x_init, vc + i * vstep, Assets.font.getHeight(), Assets.font.getHeight());
				Assets.font.drawString(g, labels[i], x_init + Assets.font.getHeight() + 2, vc + i
						* vstep, Screen.textAnchor);
			}
		}
	}

	// Integer to 16.16 fixed point
	private static int toFixed(int value) {
		// Negates around the shift, so that negative values scale by the same magnitude as
		// positive ones.
		return value < 0 ? -(-value << 16) : value << 16;
	}

	// 16.16 fixed point to integer, truncating toward zero
	private static int toInt(int value) {
		// Shifting the magnitude rounds toward zero: -1.5 (-98304) gives -1, where a plain
		// arithmetic shift would give -2.
		return value < 0 ? -(-value >> 16) : value >> 16;
	}

	// Fixed-point multiply; the sign test looks at bit 27
	private static int mul(int value, int factor) {
		// The product is formed in 64 bits before the shift, so two 16.16 values do not overflow
		// mid-calculation.
		return ((value ^ factor) & 0x8000000) != 0
				? -(int) ((long) -value * factor >> 16)
				: (int) ((long) value * factor >> 16);
	}

	// Fixed-point divide
	private static int div(int value, int divisor) {
		// The value is widened to long before the shift, so its high bits survive; a zero divisor
		// throws.
		return (int) (((long) value << 16) / divisor);
	}
}
