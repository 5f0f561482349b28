/*
 * Draws a bordered bar whose filled segment is fillAmount units long out of max and starts value
 * units along. It runs horizontally when orientation is 1 and vertically otherwise, and setValue
 * keeps the segment inside the track.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends Widget 
{
    private int orientation;
    public int max = 0;
    public int value = 0;
    public int fillAmount = 0;
    public int barColor = -5263441;
    public int trackColor = -5263441;
    public int fillColor = -1;
    public int borderWidth = 1;

    public ProgressBar(int orientation)
    {
        this.orientation = orientation;
        // Both start at screenHeight, so until one of them changes, setValue clamps every value to
        // 0.
        max = MainCanvas.screenHeight;
        fillAmount = MainCanvas.screenHeight;
    }

    public final void setValue(int newValue)
    {
        // Keeps value + fillAmount <= max, so the filled segment never runs past the end of the
        // track.
        this.value = MathUtil.clamp(newValue, 0, this.max - this.fillAmount);
    }

    public final void paint(Graphics g)
    {
        int i;

        // The max > 0 test keeps the divisions by max below from dividing by zero.
        if (this.max >= this.fillAmount && this.max > 0)
        {
            g.setClip(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
            Sprite.clipDirty = true;
            g.setColor(this.barColor);

            for (i = 0; i < this.borderWidth; ++i)
            {
                g.drawRect(this.bounds.x + i, this.bounds.y + i, this.bounds.width - 1 - i * 2, this.bounds.height - 1 - i * 2);
            }

            g.setColor(this.trackColor);
            g.fillRect(this.bounds.x + this.borderWidth, this.bounds.y + this.borderWidth, this.bounds.width - this.borderWidth * 2, this.bounds.height - this.borderWidth * 2);
            g.setColor(this.fillColor);

            if (this.orientation == 1)
            {
                // Example: a bounds width of 102 and a border of 1 give a 100-pixel inner track;
                // with max 200, value 100 and fillAmount 50, the fill starts 50 pixels in and is
                // 25 pixels wide.
                g.fillRect(this.bounds.x + this.borderWidth + this.value * (this.bounds.width - this.borderWidth * 2) / this.max, this.bounds.y + this.borderWidth, this.fillAmount * (this.bounds.width - this.borderWidth * 2) / this.max, this.bounds.height - this.borderWidth * 2);
            }
            else
            {
                g.fillRect(this.bounds.x + this.borderWidth, this.bounds.y + this.borderWidth + this.value * (this.bounds.height - this.borderWidth * 2) / this.max, this.bounds.width - this.borderWidth * 2, this.fillAmount * (this.bounds.height - this.borderWidth * 2) / this.max);
            }
        }
    }
}
