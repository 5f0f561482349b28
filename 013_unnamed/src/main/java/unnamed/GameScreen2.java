/*
 * Base canvas for the game's screens. It renders each frame into a shared 800×800 off-screen image
 * and then copies that image to the display. It also keeps a stack of nested clip rectangles and
 * 16.16 fixed-point scale factors for mapping logical coordinates onto the screen. Raw key and
 * touch events become bitmasks, which the frame loop snapshots with saveKeys() before reading
 * isKeyHeld/isKeyPressed, and commits with endFrame() afterwards. paint() layers the game, pause
 * menu, debug overlays, loading bar, on-screen keyboard image and dialog in that order. All of
 * this state is static, so every screen shares it.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class GameScreen2 extends GameCanvas {

	/**
	 * Current clip rectangle. pushClip and popClip change its fields in place rather than
	 * replacing the object, so code that holds this reference (such as the font.draw calls below)
	 * always sees the current clip.
	 */
	public static Viewport clip = new Viewport(0, 0, 800, 800);
	public static int screenWidth = 480;
	public static int screenHeight = 320;
	private static int clipStackSize = 5;
	/**
	 * Saved clip rectangles for pushClip/popClip. Nesting depth is bounded by these five slots.
	 */
	private static Viewport[] clipStack = new Viewport[clipStackSize];



	private static int clipDepth = 0;
	
	/**
	 * Shared by every screen. backGraphics is created per instance but always draws into this one
	 * image.
	 */
	public static Image backBuffer=Image.createImage(800,800);
	public Graphics backGraphics=backBuffer.getGraphics();
	// 16.16 fixed point scale factors
	public static int scaleX = 65536;
	public static int scaleY = 65536;

	public static int showCount = 0;
	public static int frameCount = 0;



	/**
	 * Every clip slot is preallocated so pushClip can copy fields without allocating. If
	 * keyboard.png fails to load, the error is swallowed and keyboardImage stays null.
	 */
	public GameScreen2() {
		super(false);

		setFullScreenMode(true);
		for (int index = 0; index < clipStack.length; index++)
			clipStack[index] = new Viewport(0, 0, screenWidth, screenHeight);

		screenWidth=480;
		screenHeight=320;
		try
		{
			keyboardImage=Image.createImage("/keyboard.png");
		}
		catch (Exception e)
		{}
	}

	/**
	 * Mask of the key currently down. keyPressed assigns it rather than OR-ing, so only one key is
	 * tracked at a time.
	 */
	private static int keyMask = 0;
	/**
	 * Release bits gathered between frames. saveKeys publishes them as clearedKeys, and endFrame
	 * removes only those bits, so a release that arrives mid-frame survives to the next snapshot.
	 */
	private static int pendingKeys = 0;

	public static boolean menuOpen = false;
	private static boolean resumeSoundPending = false;

	public static int lastKeys;
	public static int clearedKeys;
	public static int heldKeys;

	private static boolean showFps = false;
	private static boolean showMemory=false;


	//cheat modes
	public static boolean cheatActivated=false;
	/**
	 * Entering these key codes consecutively sets cheatActivated. Any other key restarts the match
	 * from the first code.
	 */
	public final int[] cheatSequence = {49,51,55,57};
	public static int cheatIndex = 0;

	public abstract void renderGame(Graphics graphics);
	public void update(){}
	/**
	 * Uses strict comparisons, so a point lying exactly on any edge is outside.
	 */
	public static boolean containsPoint(int pX, int pY, int x, int y, int width, int height) {
		return (pX > x && pX < x + width && pY > y && pY < y + height); 
	}
	/**
	 * Calculates the scaling factors for use in toScreenX() and toScreenY().
	 * @param logicalWidth the logical width of the source graphics context
	 * @param logicalHeight the logical height of the source graphics context
	 */
	public static void computeScale(int logicalWidth, int logicalHeight) {
		// Computes (screen<<32)/(logical<<16), which is the ratio in 16.16 form. For example, a
		// screen width of 480 and a logical width of 240 give 2<<16 = 131072.
		scaleX = (int) (((long) (screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16) << 16) / (logicalWidth < 0 ? -(-logicalWidth << 16) : logicalWidth << 16));
		scaleY = (int) (((long) (screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16) << 16) / (logicalHeight < 0 ? -(-logicalHeight << 16) : logicalHeight << 16));
	}

	/**
	 * Converts an X coordinate from the logical to the real coordinate space of
	 * this screen.
	 * @param x the logical X coordinate
	 * @return the system X coordinate
	 * @see #computeScale(int, int)
	 */
	public static int toScreenX(int x) {
		// Converts to 16.16, multiplies by scaleX and shifts right by 16. With scaleX = 131072, x
		// = 10 becomes 655360, then 1310720, and returns 20.
		int fx = x < 0 ? -(-x << 16) : x << 16;
		int sx;
		if (((scaleX ^ fx) & 0x8000000) != 0)
			sx = -(int) ((long) -scaleX * fx >> 16);
		else
			sx = (int) ((long) scaleX * fx >> 16);

		// A negative result is shifted as its magnitude, so the fraction is truncated toward zero
		// instead of toward negative infinity.
		return sx < 0 ? -(-sx >> 16) : sx >> 16;
	}

	/**
	 * Converts a Y coordinate from the logical to the real coordinate space of
	 * this screen.
	 * @param y the logical Y coordinate
	 * @return the system Y coodinate
	 * @see #computeScale(int, int)
	 */
	public static int toScreenY(int y) {
		// Same steps as toScreenX, using scaleY.
		int fy = y < 0 ? -(-y << 16) : y << 16;
		int sy;

		if (((scaleY ^ fy) & 0x8000000) != 0)
			sy = -(int) ((long) -scaleY * fy >> 16);

		else
			sy = (int) ((long) scaleY * fy >> 16);
		return sy < 0 ? -(-sy >> 16) : sy >> 16;
	}
	/**
	 * Saves the current clip into the next stack slot, then shrinks clip to its intersection with
	 * nClip. For example, clip (0,0,480,320) and nClip (100,50,500,100) give (100,50,380,100).
	 */
	public static void pushClip(Viewport nClip)
	{
		clipStack[clipDepth].x=clip.x;
		clipStack[clipDepth].y=clip.y;
		clipStack[clipDepth].width=clip.width;
		clipStack[clipDepth].height=clip.height;

		int tX=nClip.x+nClip.width;
		int tY=nClip.y+nClip.height;

		int thisX=clip.x+clip.width;
		int thisY=clip.y+clip.height;

		clip.x=nClip.x>clip.x ? nClip.x : clip.x;
		clip.y=nClip.y >clip.y ? nClip.y : clip.y;
		// The right and bottom edges are the smaller of the two rectangles' far edges. If the
		// rectangles don't overlap, the width or height comes out zero or negative.
		clip.width=(short)((tX<thisX? tX : thisX)-clip.x);
		clip.height=(short)((tY < thisY ? tY : thisY)-clip.y);


		clipDepth++;
	}
	/**
	 * Restores the most recently saved clip. It does nothing at depth zero.
	 */
	public static void popClip()
	{
		if (clipDepth>0)
		{
			clipDepth--;

			clip.x=clipStack[clipDepth].x;
			clip.y=clipStack[clipDepth].y;
			clip.width=clipStack[clipDepth].width;
			clip.height=clipStack[clipDepth].height;
		}
	}
	public static void popAllClips(){

		while (clipDepth>0)
		{
			popClip();
		}
	}
	public static GameScreen2 currentScreen = null;
	/**
	 * Keeps the static currentScreen, which repaintCurrent relies on, in step with the displayed
	 * screen.
	 */
	public static void setCurrent(GameScreen2 gameScreen) {
		currentScreen = gameScreen;
		Application.display.setCurrent(currentScreen);
	}
	public static void repaintCurrent() {
		if (currentScreen != null)
			currentScreen.repaint();
	}

	/**
	 * Clears clip nesting left from the previous frame, then composes everything into backBuffer
	 * so only one finished image reaches gc2.
	 */
	public void paint(Graphics gc2) {
		popAllClips();
		if (!Application.isLoading)
		{
			// An exception from the game renderer is printed so that the overlays and the final
			// blit still run.
			try {
				renderGame(backGraphics);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (menuOpen)
		{
			drawMenu(backGraphics);
		}
		if (showFps) {
			backGraphics.setClip(0, 0, screenWidth,screenHeight);
			backGraphics.setColor(0x3F3F3F);
			backGraphics.fillRect(0, 0, 80, 16);
			backGraphics.setColor(0xFFFFFF);

			// 2^32 divided by d is the 16.16 reciprocal of a 16.16 value d. The next line drops
			// its fraction. A zero delta displays 0 rather than dividing by zero.
			int fpsFixed = Application.fp_deltatime != 0 ? (int) (4294967296L / Application.fp_deltatime) : 0;
			int fps = fpsFixed < 0 ? -(-fpsFixed >> 16) : fpsFixed >> 16;
			String fpsStr = Application.formatNumber(Application.lastFrameTime,3,' ');
			String fpsCountStr = Application.formatNumber(fps,3,' ');
			backGraphics.drawString(fpsStr+"ms, "+fpsCountStr+"fps", 0, 0, Graphics.TOP | Graphics.LEFT);

		}
		if (showMemory)
		{
			// Collects garbage first so the free-memory figure excludes garbage. Allocated memory
			// is then startingMemory minus free.
			Runtime.getRuntime().gc();
			long free=Runtime.getRuntime().freeMemory();
			long allocated=Application.startingMemory-free;
			backGraphics.setClip(0, 0, screenWidth, screenHeight);
			backGraphics.setColor(0xFFFFFF);
			backGraphics.fillRect(0, 0, screenWidth, 24);
			backGraphics.setColor(0x000000);
			backGraphics.drawString(""+allocated+"+"+free+"="+Application.startingMemory,0,0,Graphics.TOP | Graphics.LEFT);


		}

		if (Application.isLoading)
		{
			drawLoading(backGraphics);


			Application.lastDrawnScreenWasLoading=true;
		}
		else {
			Application.lastDrawnScreenWasLoading=false;
		}





		frameCount++;
		System.currentTimeMillis();

		// The keyboard image is drawn below the 320-pixel game area. buttonRects hit-tests touches
		// against it.
		backGraphics.drawImage(keyboardImage, 0, 320,0);
		drawDialog(backGraphics);
		gc2.drawImage(backBuffer,0,0,0);
	}
	/**
	 * Resetting input here stops keys that were down when the screen was hidden from staying set
	 * after it returns.
	 */
	public void hideNotify()
	{
		showCount--;
		if (Application.instance!=null)
			Application.instance.doPause();
		resetInput();
		super.hideNotify();
	}
	public void showNotify()
	{
		if (menuOpen)
			SoundPlayer.stopAll(0);

		showCount++;
		resetInput();
		super.showNotify();
	}

	/**
	 * Call this before game logic reads keys each frame. It snapshots the live state so every
	 * query in the frame sees the same values.
	 */
	public static void saveKeys() {
		heldKeys = keyMask;
		clearedKeys = pendingKeys;
	}

	/**
	 * Call this after game logic. It drops the consumed releases and makes this frame's held keys
	 * the comparison base for the next frame. A sound resume requested by closeMenu runs here.
	 */
	public static void endFrame() {
		pendingKeys &= ~clearedKeys;
		lastKeys = heldKeys;
		if(resumeSoundPending)
		{
			Application.instance.resumeSound();
			resumeSoundPending=false;
		}
	}

	public static boolean isKeyHeld(int key) {
		if ((heldKeys & key) != 0)
			return true;
		return false;
	}

	/**
	 * Returns true for a key that changed since the last frame and is now held or just cleared.
	 * With key 0x4 held now but not last frame, (0x4 ^ 0) & 0x4 is non-zero, so it returns true.
	 * On the next frame lastKeys is also 0x4, so it returns false.
	 */
	public static boolean isKeyPressed(int key) {
		if ((((heldKeys ^ lastKeys) & (heldKeys | clearedKeys)) & key) != 0)
			return true;
		return false;
	}
	public static Image keyboardImage;
	// on-screen keyboard buttons: x, y, width, height
	public int[][] buttonRects = {{15,347,226,66},{239,347,226,66},{69,566,102,84},{312,566,102,84},{198,433,86,102},{198,680,86,102},{197,566,86,86}};

	public void pointerReleased(int x, int y)
	{
		int buttonIndex = -1;

		// Counts down from 6 to 0 and stops at the first hit, so the higher index wins where
		// rectangles overlap.
		for (int index = 7; --index >= 0;)
			if (containsPoint(x, y, buttonRects[index][0], buttonRects[index][1], buttonRects[index][2],
					buttonRects[index][3]))
			{
				buttonIndex = index;
				break;
			}

		if (buttonIndex == -1)
			return;

		switch (buttonIndex) {
		case 0:
			keyReleased(-6);
			break;
		case 1:
			keyReleased(-7);
			break;
		case 2:
			keyReleased(-3);
			break;
		case 3:
			keyReleased(-4);
			break;
		case 4:
			keyReleased(-1);
			break;
		case 5:
			keyReleased(-2); break;
		case 6:
			keyReleased(-5);
			break;
		}
	}
	public void pointerPressed(int x, int y)
	{
		int buttonIndex = -1;

		for (int index = 7; --index >= 0;)
			if (containsPoint(x, y, buttonRects[index][0], buttonRects[index][1], buttonRects[index][2],
					buttonRects[index][3]))
			{
				buttonIndex = index;
				break;
			}

		if (buttonIndex == -1)
			return;

		switch (buttonIndex) {
		case 0:
			keyPressed(-6);
			break;
		case 1:
			keyPressed(-7);
			break;
		case 2:
			keyPressed(-3);
			break;
		case 3:
			keyPressed(-4);
			break;
		case 4:
			keyPressed(-1);
			break;
		case 5:
			keyPressed(-2); break;
		case 6:
			keyPressed(-5);
			break;
		}
	}
	/**
	 * Cheat matching runs before the loaded check, so it counts keys even while loading. Any press
	 * clears applicationPaused, but while the menu is open it sets no key bits.
	 */
	public final void keyPressed(int keyCode) {
		if(cheatIndex>=cheatSequence.length)
			cheatIndex=0;
		if (keyCode==cheatSequence[cheatIndex])
		{
			cheatIndex++;
			if (cheatIndex==cheatSequence.length)
			{
				cheatIndex=0;
				cheatActivated=true;
			}
		}
		else {
			cheatIndex=0;
		}
		if (!Application.loaded)
			return;
		Application.applicationPaused=false;

		if (menuOpen)
			return;


		if (keyCode==-6)
		{
			keyMask=0x8000;
		}
		if (keyCode==-7)
		{
			keyMask=0x10000;
		}
		try
		{
			switch (keyCode) {
			case -5: // Games A
				if (keyCode != -6 && keyCode != -7 && keyCode != -11)
					keyMask = 0x10;
				break;
			case -4: // Right
				keyMask = 0x4;
				break;
			case -3: // Left
				keyMask = 0x2;
				break;
			case -2: // Down
				keyMask = 0x8;
				break;
			case -1: // Up
				keyMask = 0x1;
				break;
			}
		}
		catch (Exception e)
		{}
	}

	/**
	 * Any negative key code, or 53, closes an open menu and is otherwise ignored.
	 */
	public final void keyReleased(int keyCode) {
		super.keyReleased(keyCode);
		if (!Application.loaded)
			return;
		if (menuOpen && isMenuKey(keyCode))
		{
			closeMenu();
			return;
		}

		int oldKeyMask = keyMask;
		if (keyCode==-6)
		{
			keyMask&=~0x8000;
		}
		if (keyCode==-7)
		{
			keyMask&=~0x10000;
		}
		try
		{
			switch (keyCode)
			{
			case -5: // Games A
				if (keyCode != -6 && keyCode != -7 && keyCode != -11)
					keyMask &= ~0x10;
				break;
			case -4: // Right
				keyMask &= ~0x4;
				break;
			case -3: // Left
				keyMask &= ~0x2;
				break;
			case -2: // Down
				keyMask &= ~0x8;
				break;
			case -1: // Up
				keyMask &= ~0x1;
				break;
			}
		}
		catch(Exception e)
		{}

		int changedKeys;
		// A release is queued only if that key was not in this frame's held snapshot. keyMask is
		// then zeroed whatever was released.
		if ((changedKeys = (oldKeyMask ^ keyMask)) != 0 && (changedKeys & heldKeys) == 0)
			pendingKeys |= changedKeys;

		keyMask = 0;
	}

	public static void resetInput() {
		keyMask = 0;
		heldKeys = lastKeys = clearedKeys = pendingKeys = 0;
	}

	public static void openMenu() {
		menuOpen = true;
	}
	public static void closeMenu() {
		menuOpen = false;

		// Sound resumes later, in endFrame, rather than here.
		resumeSoundPending = true;
	}

	public static boolean isMenuKey(int keyCode) {
		if (keyCode<0)
			return true;

		if(keyCode==53)
			return true;

		return false;
	}

	public static void drawMenu(Graphics graphics)
	{
		// After sprite drawing has changed the clip, it is widened to twice the screen size and
		// the flag is cleared.
		if(Sprite.dirty)
		{
			graphics.setClip(0, 0, screenWidth*2, screenHeight*2);
			Sprite.dirty=false;
		}
		// Both sound channels are stopped on every frame while the menu is drawn.
		SoundPlayer.stopAll(0);
		SoundPlayer.stopAll(1);


		graphics.setColor(0);
		// A black line on every other row dims the game frame behind the menu.
		for(int y=0;y<screenHeight;	y+=2)
			graphics.drawLine(0, y, screenWidth, y);

		TextFont font = GameServices.font;

		if(font != null)
		{
			String levelStr = Strings.getString(13);
			String hisScoreStr = Strings.getString(14);
			String badStr = Strings.getString(15);

			//Calc Width of Strings
			short levelW = font.stringWidth(levelStr+"");
			short hisScoreW = font.stringWidth(hisScoreStr+"");
			short badW = font.stringWidth(badStr+"");
			//Calc Max width of strings		
			int Width = levelW > hisScoreW ? levelW : hisScoreW;

			int x,y,w,h;
			// The box is the wider of the first two strings plus 8 pixels of padding on each side.
			// It is three font lines tall and starts one line above the vertical centre.
			w = Width+(2*8);
			h = (3*font.height());

			x = (screenWidth-w)/2;
			y = (screenHeight/2)-font.height();

			graphics.setColor(0xC67000);

			graphics.fillRect(x, y-4, w, h+(2*4));

			graphics.setColor(0xFF0000);

			graphics.drawRect(x, y-4, w, h+(2*4));
			graphics.drawRect(x-1, y-4-1, w+(2*1),h+(2*5));

			font.draw(graphics, levelStr+"", (screenWidth-levelW)/2 , y, clip);
			font.draw(graphics, hisScoreStr+"", (screenWidth-hisScoreW)/2, (screenHeight/2), clip);
			font.draw(graphics, badStr+"",  (screenWidth-badW)/2, (screenHeight/2)+font.height(), clip);
		}
	}
	public static void drawLoading(Graphics graphics)
	{

		if(Sprite.dirty)
		{
			graphics.setClip(0, 0, screenWidth*2, screenHeight*2);
			Sprite.dirty=false;
		}
		// If drawing throws, the catch block redraws the same bar with fixed text in place of the
		// localized string.
		try
		{
			if(GameServices.loadingBar != null)
			{
				String loading = Strings.getString(59)+"";
				loading += "...";

				short loadingW = GameServices.font.stringWidth(loading);

				int y = 0;

				int h = GameServices.font.height() + 2 ;
				// The bar sits at the bottom of the screen, one font height plus 2 pixels tall,
				// and extends 4 pixels above and below that.
				y = screenHeight - h;

				//draw a black bar
				graphics.setColor(0x000000);
				graphics.fillRect(0, y-4, screenWidth, h+(2*4));
				graphics.setColor(0x000000);
				graphics.fillRect(0, y-4, screenWidth, 2);

				GameServices.font.draw(graphics, loading, (screenWidth-loadingW)/2, y+((h-GameServices.loadingBar.height())/2), clip);
			}

		}
		catch(Exception e)
		{
			if(GameServices.loadingBar != null)
			{
				String loading = Strings.getString(59)+"";
				loading += "...";

				short loadingW = GameServices.font.stringWidth(loading);
				int y = 0;

				int h = GameServices.font.height() + 2 ;
				y = screenHeight - h;

				//draw a black bar
				graphics.setColor(0x000000);
				graphics.fillRect(0, y-4, screenWidth, h+(2*4));
				graphics.setColor(0x000000);
				graphics.fillRect(0, y-4, screenWidth, 2);

				GameServices.font.draw(graphics, "OH NO !", (screenWidth - loadingW) /2, y+((h-GameServices.loadingBar.height())/2), clip);
			}

		}
	}

	public final void drawDialog(Graphics graphics)
	{
		// Draws only when the canvas is wider than it is tall.
		if (getWidth()>getHeight())
		{
			graphics.setClip(0, 0, 800, 800);


			graphics.setColor(0);
			for(int y=0;y<screenHeight;	y+=2)
				graphics.drawLine(0, y, screenWidth, y);

			TextFont font = GameServices.font;

			if(font != null)
			{
				String levelStr = Strings.getString(16);
				String hisScoreStr = Strings.getString(17);
				String badStr = Strings.getString(18);
				
				//Calc Width of Strings
				short levelW = font.stringWidth(levelStr+"");
				short hisScoreW = font.stringWidth(hisScoreStr+"");
				short badW = font.stringWidth(badStr+"");
				//Calc Max width of strings		
				int Width = levelW > hisScoreW ? levelW : hisScoreW;

				int x,y,w,h;
				w = Width+(2*8);
				h = (3*font.height());

				x = (screenWidth-w)/2;
				y = (screenHeight/2)-(h/2)-30;

				graphics.setColor(0xC67000);

				graphics.fillRect(x, y-4, w, h+(2*4));

				graphics.setColor(0xFF0000);

				graphics.drawRect(x, y-4, w, h+(2*4));
				graphics.drawRect(x-1, y-4-1, w+(2*1),h+(2*5));
				
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, 800, 800);
				graphics.setColor(0);
				graphics.fillRect(295, 185, 166, 86);

				font.draw(graphics, levelStr+"", (screenHeight-levelW)/2 +220 , y+100, clip);
				font.draw(graphics, hisScoreStr+"", (screenHeight-hisScoreW)/2+220, y+font.height()+100, clip);
				font.draw(graphics, badStr+"",  (screenHeight-badW)/2+220, y+(font.height()*2)+100, clip);
			}

		}
	}
}
