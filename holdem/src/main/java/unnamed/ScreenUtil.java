package unnamed;

import javax.microedition.lcdui.game.GameCanvas;

import com.dorbeno.j2me.engine.RecordStoreUtil;

/**
 * This abstract class handles scaling for 2D graphics.
 * Use the <code>toScreenX</code> and <code>toScreenY</code> methods to scale
 * 2D objects to the screen.
 */
public abstract class ScreenUtil 
			extends GameCanvas
			
{
	public static RecordStoreUtil bounds = new RecordStoreUtil(0, 0, 240, 298);
	protected ScreenUtil() {
		super(false);
	}

	public static int screenWidth = 240;
	public static int screenHeight = 298;
	private static int shiftBits = 5;
	private static int scaleX = 1<<16;
	private static int scaleY = scaleX;
	
	// Scale factors in 16.16 fixed point against a logical size of 240 x 320.
	/** Width and height of the drawing area; set by setSize. */
	public static int width = 240;
	public static int height = 298;
	private static int referenceWidth = 240;
	private static int referenceHeight = 320;

	public static void setSize(int w, int h) {
		screenWidth = width = w;
		screenHeight = height = h;
		bounds = new RecordStoreUtil(0, 0, w, h);
		updateScale(0, 0);
	}

	public static void setReferenceSize(int w, int h) {
		referenceWidth = w;
		referenceHeight = h;
		updateScale(0, 0);
	}

	/** A gap of the given reference pixels, scaled to the screen height. */
	public static int getGap(int gap) {
		return scaleY(gap);
	}

	public static void updateScale(int left, int top) {
		// 15728640 is 240<<16, so a width of 240 gives exactly 1<<16 (1.0). 20971520 is 320<<16,
		// so a height of 298 gives 298*65536/320, about 61030.
		scaleX = 
				(int)(((long)(screenWidth<<16)<<16)/((long)referenceWidth<<16));
		scaleY =
				(int)(((long)(screenHeight<<16)<<16)/((long)referenceHeight<<16));
	}
	
	/**
	 * Inputs must fit in 16 bits, because x<<16 wraps otherwise.
	 */
	public static int scaleX(int x) {
		int fixedX = x<<16;
		int tResult = (scaleX ^ fixedX) & 0x8000000;
		if (tResult != 0)
			tResult = -(int)((((long)-scaleX * fixedX))>>16);
		else
			tResult = (int)(((long)scaleX * fixedX)>>16);
		// Shifting the magnitude truncates negative results toward zero, so they mirror positive
		// ones.
		return tResult < 0 ? -(-tResult>>16) : tResult>>16;
	}
	public static int scaleY(int y) {
		int fixedY = y<<16;
		int tResult = (scaleY ^ fixedY) & 0x8000000;
		if (tResult != 0)
			tResult = -(int)((((long)-scaleY * fixedY))>>16);
		else
			tResult = (int)(((long)scaleY * fixedY)>>16);
		return tResult < 0 ? -(-tResult>>16) : tResult>>16;
	}

}
