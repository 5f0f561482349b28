package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Bar that draws a thumb of thumbLength within a track of trackLength, scaled to the bounds.
 * Orientation 1 is horizontal; any other value is vertical.
 */
public final class ProgressBar extends Component {
    private int orientation;
    public int trackLength = GameScreen.screenHeight;
    public int progress    = 0;
	public int thumbLength = GameScreen.screenHeight;
	public int borderColor = -5263441;
	public int backColor   = -5263441;
    public int progressColor = -1;
	public int borderWidth = 1;
	public boolean visible = true;
	
	public ProgressBar(int orientation) {
        this.orientation = orientation;
	}

	public final void setProgress(int progress) {
        // Clamps progress to 0..trackLength - thumbLength so the thumb always stays inside the
        // track.
        this.progress = progress < 0 ? 0 : (progress > this.trackLength - this.thumbLength) ? this.trackLength - this.thumbLength : progress;
	}
    
	public final void paintBar(Graphics graphics) {
		
        // A thumb longer than the track, or an empty track, hides the bar. The guard also prevents
        // dividing by zero below.
        if (this.trackLength >= this.thumbLength && this.trackLength > 0)
        {
    		graphics.setClip(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
    		// Sets clipDirty so the next screen paint restores the full clip.
    		MenuWidget.clipDirty = true;
    		graphics.setColor(this.borderColor);
    		// outline
    		for (int loop = 0; loop < this.borderWidth; loop++) {
    			graphics.drawRect(this.bounds.x + loop, this.bounds.y + loop, this.bounds.width - 1 - (loop * 2), this.bounds.height - 1 - (loop * 2));
    		}

            graphics.setColor(this.backColor);
            graphics.fillRect(this.bounds.x + this.borderWidth, this.bounds.y + this.borderWidth, this.bounds.width - (this.borderWidth * 2), this.bounds.height - (this.borderWidth * 2));
    		graphics.setColor(this.progressColor);
    		
            if (this.orientation == 1) {
        		graphics.fillRect(
                    this.bounds.x + (this.borderWidth + ((this.progress * (this.bounds.width - (this.borderWidth * 2))) / this.trackLength)),
                    this.bounds.y + this.borderWidth,
                    (this.thumbLength * (this.bounds.width - (this.borderWidth * 2))) / this.trackLength,
                    this.bounds.height - (this.borderWidth * 2)
        		);
          } else {
    		graphics.fillRect(
                    this.bounds.x + this.borderWidth,
                    this.bounds.y + (this.borderWidth + ((this.progress * (this.bounds.height - (this.borderWidth * 2))) / this.trackLength)),
                    this.bounds.width - (this.borderWidth * 2),
                    (this.thumbLength * (this.bounds.height - (this.borderWidth * 2))) / this.trackLength
        		);
            }
    		
    		this.visible = true;
    	} else {
    		this.visible = false;
    	}
	}
}
