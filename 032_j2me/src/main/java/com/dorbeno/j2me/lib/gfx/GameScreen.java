/*
 * Serves as a full-screen canvas base for game screens. Paint unwinds the clip stack, then draws
 * either a dismissable overlay popup or the subclass's render output, and adds a busy bar while
 * the application is busy. Key and pointer callbacks set bits in the shared keyState mask and
 * record releases that happen between frames in keyEdges. The game loop calls latchInput, then
 * queries isHeld, wasPressed and wasReleased, then calls endFrame. The clip stack, scale factors
 * and input state are all static, so instances share them.
 */
package com.dorbeno.j2me.lib.gfx;

import com.dorbeno.j2me.game.GameApp;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen extends Canvas
{

	/**
	 * Clip rectangle currently in effect; pushClip narrows it in place and popClip restores it
	 * from clipStack.
	 */
	public static Rect clipRect = new Rect(0, 0, 480, 696); 
       
	public static int screenWidth = 480;
	public static int screenHeight = 696;
	/**
	 * Outside the game layout, a touch below this y (672 by default) counts as a bottom-bar
	 * softkey press.
	 */
	public static int bottomBarY = screenHeight - 24;

	private static int clipStackSize = 5;
	/**
	 * Saved clip rectangles, one per pushClip nesting level.
	 */
	private static Rect clipStack[] = new Rect[clipStackSize];
	private static int clipDepth = 0;
	public static boolean overlayShown = false;
	private static boolean inputLatched = false;
    public static boolean overlayClosePending = false;
	
	
	/**
	 * Coordinate scale factors in 16.16 fixed point; 65536 is 1.0, so toScreenX and toScreenY
	 * return their input unchanged until setScale runs.
	 */
	public static int scaleX = 65536, scaleY = 65536;

	/**
	 * Net count of showNotify minus hideNotify calls; hideNotify pauses the game when it reaches
	 * zero or below.
	 */
	public static int shownCount = 0;
	public static int paintCount = 0;

	// key constants	
	public static int keyState = 0;
	/**
	 * Bits of keys released since the last endFrame that no latched frame had seen held, so a
	 * press and release between two latches is still reported.
	 */
	private static int keyEdges = 0;
	public static int lastKeyState = 0;
	public static int latchedReleases = 0;
	public static int latchedKeys = 0;
	public static boolean cheatUnlocked = false;
	/**
	 * 49, 51, 55 and 57 equal Canvas.KEY_NUM1, KEY_NUM3, KEY_NUM7 and KEY_NUM9. Entering them in
	 * that order toggles cheatUnlocked, and the pointer handler maps screen corners to the same
	 * codes.
	 */
	final int[] cheatCode = {49, 51, 55, 57};
	static int cheatIndex = 0;
    public static GameScreen current = null;



    /**
     * Refills the shared clip stack with full-screen rectangles, so constructing any screen resets
     * the saved clips for all screens.
     */
    public GameScreen(boolean s)
	{
           
                     setFullScreenMode(true);
		for (int i = 0; i < clipStack.length; i++)
		{
			clipStack[i] = new Rect(0, 0, screenWidth, screenHeight);
		}

                     screenWidth = 480;
                     screenHeight = 696;
	}

	public abstract void render(Graphics g);

   
	/**
	 * Stores screenWidth/width and screenHeight/height as 16.16 values; the numerator is shifted
	 * up 32 bits in a long so the quotient keeps 16 fraction bits. For width 240, scaleX = (480 <<
	 * 32) / (240 << 16) = 131072, which is 2.0. A width or height of zero throws
	 * ArithmeticException.
	 */
	public static final void setScale(int width, int height)
	{
		scaleX =(int)(((long)(0x00000000 + (screenWidth << 16)) << 16) /(0x00000000 + (width << 16)));
		scaleY =(int)(((long)(0x00000000 + (screenHeight << 16)) << 16) /(0x00000000 + (height << 16)));
	}

	/**
	 * Multiplies d by scaleX in 16.16 with a 64-bit intermediate, then drops the fraction with the
	 * sign handled separately so negative results truncate toward zero. With scaleX 131072, d = 10
	 * gives 655360 * 131072 >> 16 = 1310720, and 1310720 >> 16 = 20.
	 */
	public static final int toScreenX(int d)
	{
		// 16.16 fixed-point multiply, rounded towards zero
		int fd = (0x00000000) +(d << 16);
		int r =(((scaleX ^ fd) & 0x8000000) != 0)? -(int)(((long)-scaleX*fd) >> 16):(int)(((long)scaleX*fd) >> 16);
		return(r < 0)?-(-r >> 16):r >> 16;
	}

	/**
	 * Same computation as toScreenX, using scaleY.
	 */
	public static final int toScreenY(int d)
	{
		// 16.16 fixed-point multiply, rounded towards zero
		int fd = (0x00000000) +(d << 16);
		int r =(((scaleY ^ fd) & 0x8000000) != 0)? -(int)(((long)-scaleY*fd) >> 16):(int)(((long)scaleY*fd) >> 16);
		return(r < 0)?-(-r >> 16):r >> 16;
	}

	/**
	 * Saves the current clip at clipDepth, then intersects clipRect with newClip in place. With
	 * clip (0,0,480,696) and newClip (100,50,600,100), the right edge 700 is cut to 480 and the
	 * bottom stays 150, giving (100,50,380,100). Width or height comes out zero or negative when
	 * the rectangles don't overlap. Nesting depth is bounded by clipStack.length, and each push
	 * should be matched by popClip.
	 */
	public static final void pushClip(Rect newClip)
	{
		clipStack[clipDepth].x = clipRect.x;
		clipStack[clipDepth].y = clipRect.y;
		clipStack[clipDepth].width = clipRect.width;
		clipStack[clipDepth].height = clipRect.height;

		int r = newClip.x + newClip.width;
		int b = newClip.y + newClip.height;
		int cr = clipRect.x + clipRect.width;
		int cb = clipRect.y + clipRect.height;
   
		clipRect.x =(newClip.x > clipRect.x)? newClip.x:clipRect.x;
		clipRect.y =(newClip.y > clipRect.y)? newClip.y:clipRect.y;
		clipRect.width =(short)((((r < cr)? r:cr) - clipRect.x));
		clipRect.height =(short)((((b < cb)? b:cb) - clipRect.y));

		clipDepth++;
	}

	/**
	 * Restores the clip saved by the matching pushClip; with nothing pushed it does nothing.
	 */
	public static final void popClip()
	{
		if (clipDepth > 0)
		{
			clipDepth--;
			clipRect.x = clipStack[clipDepth].x;
			clipRect.y = clipStack[clipDepth].y;
			clipRect.width = clipStack[clipDepth].width;
			clipRect.height = clipStack[clipDepth].height;
		}
	}

	/**
	 * Leaves clipRect as it was before the outermost pushClip.
	 */
	public static final void popAllClips()
	{
		while (clipDepth > 0)
		{
			popClip();
		}
	}

	/**
	 * Records the screen so repaintCurrent and the dispatch methods can reach it, then shows it on
	 * the application's display.
	 */
	public static final void setCurrent(GameScreen screen)
	{
		current = screen;
		com.dorbeno.j2me.lib.sys.Application.display.setCurrent(screen);
	}

	/**
	 * serviceRepaints blocks until the queued repaint has been painted, so the frame is on screen
	 * when this returns.
	 */
	public static final void repaintCurrent()
	{
		if (current != null)
		{
			current.repaint();
			current.serviceRepaints();
		}
	}
      
          
          /**
           * Time at which paint started; compared at its end to detect a paint lasting longer than
           * one second.
           */
          long   lastPaintTime;
      
	/**
	 * While paused nothing is drawn. Otherwise clips left pushed are unwound first. If the overlay
	 * is up, the hatched background and popup are drawn; if not, the subclass render is drawn.
	 * Render is skipped while the application is busy. An exception from render is printed, so the
	 * busy bar and counters below still run.
	 */
	public final void paint(Graphics g)
	{
        lastPaintTime = System.currentTimeMillis();
          
          
        if ( paused )
        {
          return;    
        }
        popAllClips();
		if (overlayShown)
		{
			drawHatchedBackground(g);
			drawPopup(g);
		}
		else
		{
        	if (!com.dorbeno.j2me.lib.sys.Application.busy)
			{
              if (backBuffer!=null)
              {
                  backBuffer = null;
              }
			try
			{  

				render(g);
			}catch(Exception exc)
			{
               exc.printStackTrace();
          }        
			} 
		}
		// busyShown tells the application whether the busy bar made it into the last painted
		// frame.
		if (com.dorbeno.j2me.lib.sys.Application.busy)
		{
			drawBottomBar(g);
			com.dorbeno.j2me.lib.sys.Application.busyShown = true;
		}
		else
		{
			com.dorbeno.j2me.lib.sys.Application.busyShown = false;
		}



         
		
         paintCount++;
           
           
           // A paint that lasted over a second is handled like the screen being hidden and shown
           // again. Keys are cleared, and if shownCount drops to zero or below in between, the
           // game is paused.
           if ( (System.currentTimeMillis()-lastPaintTime) > 1000 )
           {
              this.hideNotify();
              this.showNotify();
           }

	}

	/**
	 * Clears all key state so keys held while hidden don't stay pressed afterwards.
	 */
	protected final void  hideNotify()
	{
		shownCount--;
		if (com.dorbeno.j2me.lib.sys.Application.instance != null && shownCount <= 0)
			com.dorbeno.j2me.lib.sys.Application.instance.pauseGame();
		clearKeys();
		super.hideNotify();
	}

	/**
	 * Stops sound when the screen is shown again with the overlay up, and clears keys so input
	 * starts from nothing held.
	 */
	protected final void  showNotify()
	{
		if (GameScreen.overlayShown) { com.dorbeno.j2me.lib.snd.SoundPlayer.stop(0); }
        GameScreen.shownCount++;
		GameScreen.clearKeys();
		super.showNotify();
	}

	// this latches the current set of input
	public static final void latchInput()
	{
		latchedKeys = keyState;
		latchedReleases = keyEdges;
		inputLatched = true;
	}

	// this lets go only the released keys
	public static final void endFrame()
	{
		inputLatched = false;
		// discount any released keys
		keyEdges &= ~latchedReleases;
		// update last key state
		lastKeyState = latchedKeys;
        if (GameScreen.overlayClosePending)
        {
        com.dorbeno.j2me.lib.sys.Application.instance.resumeGame();
        GameScreen.overlayClosePending = false;
        }
	}
      
	/**
	 * A key released between latches still counts as held for the one frame that latches its
	 * release edge.
	 */
	public static final boolean isHeld(int keyCode)
	{
    	if (((latchedKeys | latchedReleases) & keyCode) !=0)
		{
			return true;
		}
		return false;
	}

	/**
	 * True for bits newly set since the previous frame, or for bits released since the last latch.
	 * Example: FIRE (0x10) pressed and released between two latches leaves keyState 0 but
	 * latchedReleases 0x10, so the next frame sees it as pressed, held and released.
	 */
	public static final boolean wasPressed(int keyCode)
	{
		// this being pressed currently
           if (((latchedKeys ^ lastKeyState) & latchedKeys & keyCode)!=0 ||
                // just been released
           (latchedReleases & keyCode)!=0)
		{
			return true;
		}
		return false;
	}

	/**
	 * True for bits set last frame and clear now, or for bits released since the last latch.
	 */
	public static final boolean wasReleased(int keyCode)
	{
		// this was released
       if (((latchedKeys ^ lastKeyState) & lastKeyState & keyCode)!=0 ||
        // just been released
           (latchedReleases & keyCode)!=0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Ignored while input is disabled. It clears the idle flag even when the overlay is up, then
	 * ignores the key. Otherwise it advances the cheat sequence and sets keyState bits: directions
	 * 0x1 to 0x8, fire 0x10, keys 1, 3, 7 and 9 at 0x20 to 0x100, key 0 at 0x1000, pound 0x2000,
	 * star 0x4000, softkeys 0x8000 and 0x10000, and 0x20000 for any digit. Keypad 2, 4, 6, 8 and 5
	 * set the direction and fire bits.
	 */
	protected final void keyPressed(int keyCode)
	{
        System.out.println("keyPressed : "+keyCode);

		if (!com.dorbeno.j2me.lib.sys.Application.inputEnabled)
		{
			return;
		}
		com.dorbeno.j2me.lib.sys.Application.idle = false;
         

		if (overlayShown) 
		{
			return;
		}

		// check for secret code..
		if (cheatIndex >= cheatCode.length) { cheatIndex = 0; }
		// A wrong key resets to the start without being checked as a new first key, so the keys 1,
		// 1, 3, 7, 9 do not complete the sequence.
		if (keyCode == cheatCode[cheatIndex])
		{
			cheatIndex++;
			if (cheatIndex == cheatCode.length)
			{
				cheatIndex = 0;
				if (GameScreen.cheatUnlocked)
				{
					GameScreen.cheatUnlocked = false;
				}
				else
				{
					GameScreen.cheatUnlocked = true;
				}
			}
		}else { cheatIndex = 0; }
                                                            
          
		// 48 to 57 are the digit key codes, all sharing one bit.
		if (keyCode>=48 &&
          keyCode<=57) 
		{keyState |= 0x20000;   
		}
		if (keyCode == -6) // left softkey
		{keyState |= 0x8000;
		}
		else if (keyCode == -7) // right softkey
		{keyState |= 0x10000;
		}

		try
		{
			// getGameAction throws IllegalArgumentException for codes that aren't valid keys; the
			// empty catch then skips the remaining mapping.
			switch (getGameAction(keyCode))
			{
				case Canvas.UP:
					keyState |= 0x1;
					break;
				case Canvas.LEFT:
					keyState |= 0x2;
					break;
				case Canvas.RIGHT:
					keyState |= 0x4;
					break;
				case Canvas.DOWN:
					keyState |= 0x8;
					break;
				case Canvas.FIRE:
                	// Codes -6, -7 and -11 never set the fire bit, even when the platform maps
                	// them to FIRE.
                	if (keyCode!=-6 &&
                    keyCode!=-7 &&
                    keyCode!=-11) { keyState |= 0x10; }
					break;
			}

			switch (keyCode)
			{
				case Canvas.KEY_NUM1:
					keyState |= 0x20;
					break;
				case Canvas.KEY_NUM2:
					keyState |= 0x1;
					break;
				case Canvas.KEY_NUM3:
					keyState |= 0x40;
					break;
				case Canvas.KEY_NUM4:
					keyState |= 0x2;
					break;
				case Canvas.KEY_NUM5:
					keyState |= 0x10;
					break;
				case Canvas.KEY_NUM6:
					keyState |= 0x4;
					break;
				case Canvas.KEY_NUM7:
					keyState |= 0x80;
					break;
				case Canvas.KEY_NUM8:
					keyState |= 0x8;
					break;
				case Canvas.KEY_NUM9:
					keyState |= 0x100;
					break;
				case Canvas.KEY_STAR:
					keyState |= 0x4000;
					break;
				case Canvas.KEY_POUND:
					keyState |= 0x2000;
					break;
				case Canvas.KEY_NUM0:
					keyState |= 0x1000;
					break;
			}
		}
		catch (Exception e)
		{
		}

		// Because softkeys are released at once, the game sees them only through keyEdges, as a
		// one-frame press.
		if (keyCode == -6 || keyCode == -7)
		{
			// softkeys are released straight away
			keyReleased(keyCode);
		}
	}

	/**
	 * While the overlay is shown, only KEY_NUM5 has an effect: it closes the overlay. Otherwise
	 * the bits set by keyPressed are cleared, and the changed bits are recorded as edges.
	 */
	protected final void keyReleased(int keyCode)
	{
		super.keyReleased(keyCode);

		if (!com.dorbeno.j2me.lib.sys.Application.inputEnabled)
		{
			return;
		}

		if (overlayShown && isFireKey(keyCode))
		{
			hideOverlay();
			return;
		}
          
          
     	int last = keyState;
		if (keyCode == -6) // left softkey
        { keyState &= ~0x8000;
        }
		else if (keyCode == -7) // right softkey
        { keyState &= ~0x10000;
        }


        if (keyCode>=48 && keyCode<=57) { keyState &= ~0x20000; }

		try
		{
			switch (getGameAction(keyCode))
			{
				case Canvas.UP:
					keyState &= ~0x1;
					break;
				case Canvas.LEFT:
					keyState &= ~0x2;
					break;
				case Canvas.RIGHT:
					keyState &= ~0x4;
					break;
				case Canvas.DOWN:
					keyState &= ~0x8;
					break;
				case Canvas.FIRE:
					keyState &= ~0x10;
					break;
			}

			switch (keyCode)
			{
				case Canvas.KEY_NUM1:
					keyState &= ~0x20;
					break;
				case Canvas.KEY_NUM2:
					keyState &= ~0x1;
					break;
				case Canvas.KEY_NUM3:
					keyState &= ~0x40;
					break;
				case Canvas.KEY_NUM4:
					keyState &= ~0x2;
					break;
				case Canvas.KEY_NUM5:
					keyState &= ~0x10;
					break;
				case Canvas.KEY_NUM6:
					keyState &= ~0x4;
					break;
				case Canvas.KEY_NUM7:
					keyState &= ~0x80;
					break;
				case Canvas.KEY_NUM8:
					keyState &= ~0x8;
					break;
				case Canvas.KEY_NUM9:
					keyState &= ~0x100;
					break;
				case Canvas.KEY_STAR:
					keyState &= ~0x4000;
					break;
				case Canvas.KEY_POUND:
					keyState &= ~0x2000;
					break;
				case Canvas.KEY_NUM0:
					keyState &= ~0x1000;
					break;
			}
		}
		catch (Exception e)
		{
		}

		// if key state has just changed...
		int changed = 0;
        // Bits already in latchedKeys are skipped because this frame sees them held, and the next
        // frame sees them released through lastKeyState.
        if ( (changed = last ^ keyState) != 0 )
		{
			// ... and key has not been or is being processed
           if ( (changed&latchedKeys) == 0)
			{
				// ... mark it as a key edge for the next processing tick
				keyEdges |= changed;
			}
		}
	}

	/**
	 * Resets every key bit, edge and latched copy.
	 */
	public static final void clearKeys()
	{
		keyState = 0;
		keyEdges = 0;
		latchedKeys = 0;
		lastKeyState = 0;
		latchedReleases = 0;
	}
      
         
          public static int pointerX;
          public static int pointerY;
    
          public static int dragX;
          public static int dragY;
      
	/**
	 * A tap while the overlay is shown only closes it. Outside the game layout, a tap below
	 * bottomBarY in the left or right quarter (x < 120 or x > 360 at width 480) acts as the left
	 * or right softkey. All other taps set the pointer bit 0x800.
	 */
	protected final void pointerPressed(int x, int y)
	{

		if (overlayShown)
		{
			hideOverlay();
			clearKeys();
			return;
		}
            pointerX = x;
            dragX = x;
            pointerY = y;
            dragY = y;

		if (com.dorbeno.j2me.lib.gui.layout.LayoutManager.current != GameApp.gameLayout && y > bottomBarY)
		{
			if (x < screenWidth >> 2)
			{
				keyState |= 0x8000;
			}
			else if (x > (screenWidth - (screenWidth >> 2)))
			{
				keyState |= 0x10000;
			}
		}
		else 
		{
               keyState |= 0x800;
			// The corner cheat applies only on MenuLayout and ListLayout screens.
			if (!(com.dorbeno.j2me.lib.gui.layout.LayoutManager.current!=null
                  && com.dorbeno.j2me.lib.gui.layout.LayoutManager.current instanceof com.dorbeno.j2me.lib.gui.layout.MenuLayout) &&
         !(com.dorbeno.j2me.lib.gui.layout.LayoutManager.current instanceof com.dorbeno.j2me.lib.gui.layout.ListLayout))
			{
				return;
			}
              
              
              // cheat code
              int touch = 0;
			// Within the top band (y < 120), the left and right quarters give 49 and 51. Within
			// the band just above the bottom bar (498 < y < 672 at defaults), they give 55 and 57.
			// Other taps give 0, which resets the sequence. Unlike the key path, completing the
			// sequence only sets cheatUnlocked and never toggles it.
			if (y < screenWidth >> 2)
			{
				if (x < screenWidth >> 2)
				{
					touch = 49;
				}
				else if (x > screenWidth - (screenWidth >> 2))
				{
					touch = 51;
				}
			}
			else if (y > bottomBarY - (screenHeight >> 2) && y < bottomBarY)
			{
				if (x < screenWidth >> 2)
				{
					touch = 55;
				}
				else if (x > screenWidth - (screenWidth >> 2))
				{
					touch = 57;
				}
			}


			if (cheatIndex >= cheatCode.length) { cheatIndex = 0; }
			if (touch == cheatCode[cheatIndex])
			{
				cheatIndex++;
				if (cheatIndex == cheatCode.length)
				{
					cheatIndex = 0;
					GameScreen.cheatUnlocked = true;
					return;
				}
			}else { cheatIndex = 0; }

		}
	}

	/**
	 * Only the latest drag position is tracked; pointerX and pointerY keep the press point.
	 */
	protected final void pointerDragged(int x, int y)
	{
            dragX = x;
            dragY = y;
	}

	/**
	 * The region is tested again with the release coordinates, and the matching bit is cleared and
	 * recorded as an edge as in keyReleased. A release outside the softkey corner where the press
	 * landed therefore leaves that softkey bit set.
	 */
	protected final void pointerReleased(int x, int y)
	{
		int last = keyState;
         dragX = x;
         dragY = y;
		if (com.dorbeno.j2me.lib.gui.layout.LayoutManager.current != GameApp.gameLayout && y > bottomBarY)
		{
			if (x < screenWidth >> 2)
			{
				keyState &= ~0x8000;
			}
			else if (x > (screenWidth - (screenWidth >> 2)))
			{
				keyState &= ~0x10000;
			}
		}
		else 
		{
			keyState &= ~0x800;
		}

		// if key state has just changed...
		int changed = 0;
           if ( (changed = last ^ keyState) !=0 )
		{
			// ... and key has not been or is being processed
            if ( (changed&latchedKeys) == 0)
			{
				// ... mark it as a key edge for the next processing tick
				keyEdges |= changed;
			}
		}
	}
	
	/**
	 * While set, paint draws the popup instead of the screen, and key and pointer input only
	 * dismiss it.
	 */
	public static final void showOverlay()
	{
		GameScreen.overlayShown = true;
	}

	/**
	 * Resuming the game is deferred to the next endFrame through overlayClosePending.
	 */
	public static final void hideOverlay()
	{
		com.dorbeno.j2me.lib.sys.Application.overlayDismissed();
		GameScreen.overlayShown = false;
        GameScreen.overlayClosePending = true;
	}

	public static final boolean isFireKey(int keyCode)
	{
        if (keyCode == Canvas.KEY_NUM5 )
		{
			return true;
		}
		return false;
	}
      
	/**
	 * fillHatchRect leaves the clip narrowed and sets FrameSet.clipDirty, so the clip is widened
	 * first. The box is as wide as the longer of texts 9 and 10 plus 16, capped at the screen
	 * width, and two font lines tall plus 4 pixels above and below. It is centred on screen, and
	 * each line is centred on its own width. For text widths 200 and 150 the box is 216 wide at
	 * left 132.
	 */
	public final void drawPopup(Graphics g)
	{
		int height;
		int sep;
		if (FrameSet.clipDirty)
		{
			g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
			FrameSet.clipDirty = false;
		}

		if (com.dorbeno.j2me.lib.gui.layout.LayoutManager.mainFont != null)
		{
			String line1, line2;
			short line1Width, line2Width;
			line1 = com.dorbeno.j2me.lib.util.Text.getString(9) + "";
			line2 = com.dorbeno.j2me.lib.util.Text.getString(10) + "";
			line1Width = com.dorbeno.j2me.lib.gui.layout.LayoutManager.mainFont.stringWidth(line1);
			line2Width = com.dorbeno.j2me.lib.gui.layout.LayoutManager.mainFont.stringWidth(line2);

			int width = ((line1Width > line2Width)? line1Width:line2Width) + 16;
			width = (width < screenWidth)? width:screenWidth;
			height = com.dorbeno.j2me.lib.gui.layout.LayoutManager.mainFont.getHeight() * 2;
			int left = (screenWidth - width) / 2, top = screenHeight / 2 - com.dorbeno.j2me.lib.gui.layout.LayoutManager.mainFont.getHeight();
			g.setColor(0xc67000);
			g.fillRect(left, top - 4, width, height + 8);

			g.setColor(0xff0000);
			g.drawRect(left, top - 4, width - 2, height + 8);
			g.drawRect(left - 1, top - 5, width, height + 10);

			sep = (screenWidth - line1Width) / 2;
			String message = "" + com.dorbeno.j2me.lib.util.Text.getString(9) + "";
			com.dorbeno.j2me.lib.gui.layout.LayoutManager.mainFont.drawString(g, message, sep, top, clipRect);
			sep = (screenWidth - line2Width) / 2;
			message = "" + com.dorbeno.j2me.lib.util.Text.getString(10) + "";
			com.dorbeno.j2me.lib.gui.layout.LayoutManager.mainFont.drawString(g, message, sep, screenHeight / 2, clipRect);
		}
	}

	/**
	 * Draws a strip along the screen bottom, starting 4 pixels above the text area, with a 2-pixel
	 * line on its top edge and text 8 centred in it. The strip is the bar font height plus 2, so
	 * the text sits 1 pixel below top.
	 */
	public final void drawBottomBar(Graphics g)
	{
		if (FrameSet.clipDirty)
		{
			g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
			FrameSet.clipDirty = false;
		}

		if (com.dorbeno.j2me.lib.gui.layout.LayoutManager.mainFont != null)
		{
			String bottomBarText = "" + com.dorbeno.j2me.lib.util.Text.getString(8) + "";
			short tWidth = com.dorbeno.j2me.lib.gui.layout.LayoutManager.barFont.stringWidth(bottomBarText);
			int height = com.dorbeno.j2me.lib.gui.layout.LayoutManager.barFont.getHeight() + 2;
			int width = 0;
			int top = screenHeight - height;
			int left = width;

			g.setColor(0);
			g.fillRect(left, top - 4, screenWidth, height + 8);

			g.setColor(0xffffff);
			g.fillRect(left, top - 4, screenWidth, 2);

			int sep = (screenWidth - tWidth) / 2;
			com.dorbeno.j2me.lib.gui.layout.LayoutManager.barFont.drawString(g, bottomBarText, sep, top +(height -(com.dorbeno.j2me.lib.gui.layout.LayoutManager.barFont.getHeight())) / 2, clipRect);
		}
	}

	public final void drawHatchedBackground(Graphics g)
	{
		GfxUtil.fillHatchRect(g, 0, 0, 0, screenWidth, screenHeight);
	}

	/**
	 * Lets code outside the canvas feed key events to the screen set by setCurrent; with no screen
	 * set nothing happens.
	 */
	public static final void dispatchKeyPressed(int keyCode)
	{
    	if (current != null)
		{
			current.keyPressed(keyCode);
		}
	}

	public static final void dispatchKeyReleased(int keyCode)
	{
    	if (current != null)
		{
			current.keyReleased(keyCode);
		}
	}
      
      /**
       * While true, paint returns without drawing.
       */
      public static boolean paused = false;
      
      /**
       * Paint sets this to null whenever it renders the screen normally.
       */
      public static Image backBuffer = null;
      
}
