package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollBar extends Component{
	private int orientation;
	
	public int value;
	public int length = BaseCanvas.screenHeight;
	
	public int viewLength;
	
	public int borderColor, fillColor, barColor;
	public int borderWidth = 1;
	
	public ScrollBar(int orientation){
		super();
		
		this.value = 0;
		this.viewLength = this.length;
		
		this.borderColor = 0xFFAFAFAF;
		this.fillColor = 0xFFAFAFAF;
		this.barColor = 0xFFFFFFFF;
		
		this.orientation = orientation;
	}
	
	public final void scroll(int v){
		// Keeps the bar inside the track: value stays in 0..length-viewLength.
		value = v < 0 ? 0 : v > length-viewLength ? length-viewLength : v;
	}
	
	public final void paint(Graphics g){
		// Returning here also avoids dividing by a zero length below.
		if (length < viewLength || length <= 0) return;
		
		int x = bounds.x;
		int y = bounds.y;
		int width = bounds.width;
		int height = bounds.height;
		
		g.setClip(x, y, width, height);
		// Tells SpriteSheet that the clip was changed here.
		SpriteSheet.clipDirty = true;
		
		g.setColor(borderColor);
		for (int i = 0; i < borderWidth; i++)
			g.drawRect(x + i, y + i, width-1-(i*2), height-1-(i*2));
		
		g.setColor(fillColor);
		g.fillRect(x + borderWidth, y + borderWidth, width-(borderWidth*2), height-(borderWidth*2));					
		
		// Bar offset and length scale by the inner size. With width 100, border 1, length 200,
		// value 50 and viewLength 100, the offset is 24 and the length 49.
		g.setColor(barColor);
		
		// orientation 1 is horizontal
		if (orientation == 1)
			g.fillRect(x + borderWidth + (value * (width-(borderWidth*2))/length), y + borderWidth, viewLength * (width-(borderWidth*2))/length, height-(borderWidth*2));
		else
			g.fillRect(x + borderWidth, y + borderWidth + (value * (height-(borderWidth*2))/length), width-(borderWidth*2), viewLength * (height-(borderWidth*2))/length);
		
	}		
}
