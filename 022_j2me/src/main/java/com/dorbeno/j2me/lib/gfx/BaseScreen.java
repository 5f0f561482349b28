/*
 * Shared base for the game's full-screen canvases. Subclasses draw through paintInternal, while
 * paint() decides each frame whether to show that drawing, a darkened frame with the pause box, or
 * a loading bar. Key callbacks write to live bit masks, and the game loop brackets each tick with
 * beginInputProcessing and endInputProcessing so the keysDown, keysPressed and keysReleased
 * queries see one stable snapshot. Static helpers also keep a stack of nested clip rectangles and
 * scale coordinates with 16.16 fixed-point factors.
 */
package com.dorbeno.j2me.lib.gfx;

import com.dorbeno.j2me.game.FrontEnd;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.util.MultiLingual;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Nearly all state is static, so every screen instance shares the same input masks, clip stack,
 * pause flags and scale factors.
 */
public abstract class BaseScreen extends GameCanvas
{
    /** Force the next paint to be complete rather than partial  */
    static public boolean forceRedraw = true;
    
    /**
     * Current clip rectangle, handed to font drawText calls; pushVisibleRect narrows it and
     * popVisibleRect restores it.
     */
    static public ClipRect visibleRect = new ClipRect(0, 0, 240, 320);

    public static int displayWidth = 240;
    public static int displayHeight = 320;
    
    public static int cPointerMenuBarH = 60;
    /**
     * Worked out once when the class loads, from the initial height of 320, giving 260.
     */
    public static int cPointerMenuBarY = displayHeight-cPointerMenuBarH;

    private static int cMaxRectStack = 5;
    /**
     * Each slot saves the visibleRect that was current before a push, so at most cMaxRectStack (5)
     * pushes can be nested.
     */
    private static ClipRect[] rectStack = new ClipRect[cMaxRectStack];
    private static int rectStackTop = 0;  
    
    public static boolean pauseDialogShown = false;
    
    /**
     * True only between beginInputProcessing and endInputProcessing; the key query methods print
     * an assertion trace when it is false.
     */
    public static boolean isInProcessLoop = false;
    
    /**
     * Set by closePauseDialog and consumed by the next endInputProcessing, which resumes sound and
     * clears it.
     */
    public static boolean resumeSoundAfterPause = false;
    
    // 1.0 in 16.16 fixed point
    public static int fp_sx = 65536;
    public static int fp_sy = 65536;
    
    public BaseScreen(boolean suppressKeyEvents)
    {
      // Passing false keeps the keyPressed and keyReleased callbacks coming, and the input
      // handling below depends on them.
      super(false);
      
      this.setFullScreenMode(true);
      
      // Initialise rect stack
      int i;
      // The slots are filled using the previous display size, before getWidth and getHeight update
      // it; every later push overwrites a slot before it is read.
      for(i=0;i< rectStack.length;i++)
          rectStack[i] = new ClipRect(0,0,displayWidth,displayHeight);
      
      displayWidth = getWidth(); 
      displayHeight = getHeight();
    
      System.out.println("displayWidth "+displayWidth +" displayHeight "+displayHeight);
    }

    /**
     * Also called by takeScreenShot with an offscreen Graphics, so implementations must draw only
     * through the Graphics they are given.
     */
    public abstract void paintInternal(Graphics g);
    
    /** Default resolution for scaling */
    public static void setDefaultRes(int sx,int sy)
    {
        // Factor = display size / design size in 16.16: a 240-wide display with sx 176 gives
        // (240<<32)/(176<<16) = 89367, about 1.364.
        fp_sx = (int)(((long)(displayWidth<0 ? -(-displayWidth<<16) : displayWidth<<16) << 16) / (sx<0 ? -(-sx<<16) : sx<<16));
        fp_sy = (int)(((long)(displayHeight<0 ? -(-displayHeight<<16) : displayHeight<<16) << 16) / (sy<0 ? -(-sy<<16) : sy<<16));
    }
    
    public static int getScaledX(int x)
    {
        // Moves x into 16.16, multiplies by fp_sx in a long so the product cannot overflow, and
        // shifts back down by 16.
        int fp_nx = ((fp_sx ^ (x<0 ? -(-x<<16) : x<<16)) & 0x8000000) != 0
                ? -(int)((long)-fp_sx * (x<0 ? -(-x<<16) : x<<16) >> 16)
                : (int)((long)fp_sx * (x<0 ? -(-x<<16) : x<<16) >> 16);
        // The shift drops the fraction toward zero: with fp_sx 89367 and x 100 the product is
        // 8936700, giving 136.
        return fp_nx<0 ? -(-fp_nx>>16) : fp_nx>>16;
    }
    
    public static int getScaledY(int y)
    {
        // The same as getScaledX, using the vertical factor fp_sy.
        int fp_ny = ((fp_sy ^ (y<0 ? -(-y<<16) : y<<16)) & 0x8000000) != 0
                ? -(int)((long)-fp_sy * (y<0 ? -(-y<<16) : y<<16) >> 16)
                : (int)((long)fp_sy * (y<0 ? -(-y<<16) : y<<16) >> 16);
        return fp_ny<0 ? -(-fp_ny>>16) : fp_ny>>16;
    }

    
    /**
     * Saves the current rect in the next slot, then replaces visibleRect with its intersection
     * with newRect; if the two do not overlap, w or h comes out zero or negative.
     */
    static public void pushVisibleRect(ClipRect newRect)
    {
        if (rectStackTop>=cMaxRectStack)
        {
            System.out.println("Assertion Failure: rectStackTop<cMaxRectStack\nD:\\FLWBF2_CODE\\FLWBF2_K800\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC/src/master_code/com/dorbeno/j2me/lib\\gfx/BaseScreen.java[233]");
            try { throw new Exception(); } catch(Exception e) { e.printStackTrace(); }
        }

        // Link the current rect into the stack
        rectStack[rectStackTop].x0 = visibleRect.x0;
        rectStack[rectStackTop].y0 = visibleRect.y0;
        rectStack[rectStackTop].w = visibleRect.w;
        rectStack[rectStackTop].h = visibleRect.h;
        
        // Intersect newRect with visibleRect
        int x1 = newRect.x0+newRect.w;
        int y1 = newRect.y0+newRect.h;
        int x2 = visibleRect.x0+visibleRect.w;
        int y2 = visibleRect.y0+visibleRect.h;

        // Example: visible (0,0,240,320) and new (10,20,300,100) give x1 310 and x2 240, so the
        // result is (10,20,230,100).
        visibleRect.x0 = (newRect.x0>visibleRect.x0)?newRect.x0:visibleRect.x0;
        visibleRect.y0 = (newRect.y0>visibleRect.y0)?newRect.y0:visibleRect.y0;
        visibleRect.w = (short)(((x1<x2)?x1:x2)-visibleRect.x0);
        visibleRect.h = (short)(((y1<y2)?y1:y2)-visibleRect.y0);
        
        // Increase stacktop
        rectStackTop++;
    }

    static public void popVisibleRect()
    {
        // Restores the rect saved by the matching push; on an empty stack it only prints a message
        // and leaves visibleRect unchanged.
        if(rectStackTop>0)
        {
            rectStackTop--;
            visibleRect.x0 = rectStack[rectStackTop].x0;
            visibleRect.y0 = rectStack[rectStackTop].y0;
            visibleRect.w = rectStack[rectStackTop].w;
            visibleRect.h = rectStack[rectStackTop].h;            
        }
        else
        {
            System.out.println("\n\n*******************************************************\n"+"Can't pop visible rect, stack empty!"+"\n*******************************************************\n\n");
        }
    }


    static public void clearVisibleRect()
    {
        // Pops down to the bottom slot, restoring the rect that was current before the first push.
        while(rectStackTop>0)
            popVisibleRect();
    }

    static public BaseScreen currentScreen = null;

    static public void setCurrent(BaseScreen newCurrent)
    {
        // Recorded here so forcePaint knows which canvas to repaint.
        currentScreen = newCurrent;
        Application.display.setCurrent(currentScreen);
    }

    static public void forcePaint()
    {
        // serviceRepaints blocks until the queued repaint has run, so the frame is drawn before
        // this returns.
        if(currentScreen!=null)
        {
            currentScreen.repaint();
            currentScreen.serviceRepaints();
        }
        else
        {
            System.out.println("BaseScreen.forcePaint() - currentScreen==null!");
        }
    }

    /** Renders the frame, or the pause / loading overlays */
    public void paint(Graphics g)
    {
        // takeScreenShot is running paintInternal into an offscreen image, so this paint draws
        // nothing.
        if (takingScreenshot)
        {
          return;
        }
        
        // Starts each frame from the unpushed clip rect, whatever pushes an earlier paint left
        // open.
        clearVisibleRect();
        
        // While paused, the game frame is not redrawn; a darkened capture of it sits behind the
        // pause box.
        if (pauseDialogShown)
        {
        	drawDarkscreen(g);
        	drawPauseDialog(g);
        }
        else
        if (!Application.isLoading)
        {
          // Drops the cached dark image so the next pause captures a fresh frame.
          if (imgDarkScreen!=null)
        	  imgDarkScreen=null;
          
          try
          {
            paintInternal(g);
          }
          catch (Exception e)
          {
            System.out.println("\n\n*******************************************************\nBaseScreen.paint() Exception in paintInternal()! "+e+"\n*******************************************************\n\n");
            e.printStackTrace();
          }
        }
        
        // The loading bar is drawn over whatever was painted above, including the pause view.
        if(Application.isLoading)
        {
            drawLoadingDialog(g);
            Application.lastDrawnScreenWasLoading = true;
        }
        else Application.lastDrawnScreenWasLoading = false;        
        
        // A full repaint is asked for only once; showNotify sets the flag again.
        forceRedraw = false;
        
        frameNumber++;
    }
    
    /**
     * Raised by showNotify and lowered by hideNotify; when it reaches zero or below, the
     * application is told to pause.
     */
    public static int screensShown = 0;//number of shown "activities/screens", if 0 then do "paused" of main game loop
    public static int frameNumber = 0;
    protected void hideNotify()
    {
      screensShown--;
      System.out.println("hideNotify() " + screensShown);
      if (Application.instance!=null && screensShown <= 0)
      {
        Application.instance.doPause();
      }
      // Clears every input mask so a key held when focus was lost does not stay down.
      resetKeys();
      super.hideNotify();
    }

    /** resume main game loop */
    protected void showNotify()
    {
    	//stop existing sound when resuming while the pause dialog is shown
    	if (pauseDialogShown)
    	{
        	// Calls SoundBank.stop(0) when the canvas comes back while the pause box is still up.
        	SoundBank.stop(0);
    	}
    	
      screensShown++;
      System.out.println("showNotify() " + screensShown);
      resetKeys();
      // Forces the next paint to be complete after the canvas has been hidden.
      forceRedraw=true;
      super.showNotify();
    }
    
    public static String tempDBG = "";
    static public void beginInputProcessing()
    {
        // Copies the masks that the key callbacks update, so queries during this tick see one
        // consistent state.
        userInputState = liveInputState;
        quickPressRelease = liveQuickPressRelease;
        isInProcessLoop = true;
        tempDBG+="B";
    }
    
    static public void endInputProcessing()
    {
      isInProcessLoop = false;
        // Clears only the quick presses this tick has already seen; ones that arrive during the
        // tick stay for the next snapshot.
        liveQuickPressRelease &= ~quickPressRelease;
        // Kept for edge detection: the next tick compares its snapshot against this one.
        lastInputState = userInputState;

        //resume the sound once the pause dialog has been closed
        if (resumeSoundAfterPause)
        {
        	Application.instance.resumeSound();
        	resumeSoundAfterPause = false;
        }
        tempDBG+="E";
    }
    
    
    /**
     * Bit layout: 0x1 up/2, 0x2 left/4, 0x4 right/6, 0x8 down/8, 0x10 fire/5, 0x20 1, 0x40 3, 0x80
     * 7, 0x100 9, 0x1000 0, 0x2000 #, 0x4000 *, 0x8000 and 0x10000 soft keys, 0x20000 any digit.
     */
    static public int liveInputState = 0;
    static private int liveQuickPressRelease = 0;
    static public int lastInputState = 0;
    static public int quickPressRelease = 0;
    static public int userInputState = 0;
    
    //used to get number key pressed
    static public int numberKey = -1;
    
    //cheat codes
    static public boolean cheatsEnabled = false;
    /**
     * MIDP numeric key codes equal their character codes, so these match keys 1, 3, 7 and 9
     * pressed in order.
     */
    public final static int[] cheatSequence = new int[] { '1', '3', '7', '9' };
    public static int cheatIndex = 0;
    
    static public boolean keysDown(int keyMask)
    {
        if (!isInProcessLoop)
        {
            System.out.println("Assertion Failure: isInProcessLoop\nD:\\FLWBF2_CODE\\FLWBF2_K800\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC/src/master_code/com/dorbeno/j2me/lib\\gfx/BaseScreen.java[520]");
            try { throw new Exception(); } catch(Exception e) { e.printStackTrace(); }
        }
        // A key that was pressed and released between two snapshots still counts as down for one
        // tick through quickPressRelease.
        return ( ( (userInputState|quickPressRelease) & keyMask )!=0);
    }

    static public boolean keysPressed(int keyMask)
    {
        if (!isInProcessLoop)
        {
            System.out.println("Assertion Failure: isInProcessLoop\nD:\\FLWBF2_CODE\\FLWBF2_K800\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC/src/master_code/com/dorbeno/j2me/lib\\gfx/BaseScreen.java[525]");
            try { throw new Exception(); } catch(Exception e) { e.printStackTrace(); }
        }
        // Bits set now but not last tick: last 0x1 and now 0x11 give (0x10 & 0x11) = 0x10, so FIRE
        // reads as pressed.
        return ( (   ( ( (userInputState^lastInputState)&userInputState) & keyMask )!=0 ) || ( (quickPressRelease & keyMask)!=0 ));
    }

    static public boolean keysReleased(int keyMask)
    {
        if (!isInProcessLoop)
        {
            System.out.println("Assertion Failure: isInProcessLoop\nD:\\FLWBF2_CODE\\FLWBF2_K800\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC/src/master_code/com/dorbeno/j2me/lib\\gfx/BaseScreen.java[530]");
            try { throw new Exception(); } catch(Exception e) { e.printStackTrace(); }
        }
        // Bits set last tick but clear now; a quick press also counts, so it reads as pressed and
        // released in the same tick.
        return ( (   ( ( (userInputState^lastInputState)&lastInputState) & keyMask)!=0 ) || ( (quickPressRelease & keyMask)!=0 ));
    }

    static public Vector keyDebug = new Vector();
    public final void keyPressed(int keyCode)
    {
    	System.out.println("keyPress");
    	// Key presses are dropped until loading has finished.
    	if(!Application.loaded) return;
    	
    	Application.applicationPaused = false;
    	
    	// While paused, presses only clear applicationPaused; the dialog is closed from
    	// keyReleased.
    	if (pauseDialogShown)
    		return;
  	  
    	if (cheatIndex>=cheatSequence.length)
    		cheatIndex=0;
    	
    	// Any wrong key resets progress to zero, so the four keys must come with nothing in
    	// between; the full sequence enables cheats and sets FrontEnd.showCheatMessage to 90.
    	if (keyCode == cheatSequence[cheatIndex]) 
    	{
    		cheatIndex++;
    		if (cheatIndex==cheatSequence.length)
    		{
    			cheatIndex=0;
    			System.out.println("CHEAT: ENABLED!");
    			cheatsEnabled = true;
    			FrontEnd.showCheatMessage=90;
    		}
    	}
    	else
    	{
    		cheatIndex=0;
    	}
    	
    	numberKey = -1;
    // Relies on KEY_NUM0 to KEY_NUM9 being consecutive codes, so numberKey gets the digit 0 to 9.
    if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
    {
      numberKey= keyCode - KEY_NUM0;
      liveInputState |= 0x20000;
    }
    
    // soft keys
    if (keyCode == -6)
    {
    	// Key codes -6 and -7 are treated as the two soft keys.
    	liveInputState |= 0x8000;
    }
    if (keyCode == -7)
    {
    	liveInputState |= 0x10000;
    }
        try
        {
            // getGameAction throws for a code it does not accept; the empty catch then skips the
            // digit switch as well.
            switch(getGameAction(keyCode))
            {
            	case Canvas.UP: liveInputState |= 0x1; break;
              case Canvas.DOWN: liveInputState |= 0x8; break;
              case Canvas.LEFT: liveInputState |= 0x2; break;
              case Canvas.RIGHT: liveInputState |= 0x4; break;
              case Canvas.FIRE: 
                // Keeps codes -6, -7 and -11 from setting the fire bit when the device maps them
                // to FIRE.
                if (keyCode!=-6 && keyCode!=-7 && keyCode!=-11)
                liveInputState |= 0x10;
                break;
            }
            
            switch(keyCode)
    		{
            	// Keys 2, 4, 6, 8 and 5 set the same bits as the directions and fire, so the
            	// keypad works as a d-pad.
            	case KEY_NUM1: liveInputState |= 0x20; break;
            	case KEY_NUM0: liveInputState |= 0x1000; break;
            	case KEY_NUM3: liveInputState |= 0x40; break;
                case KEY_NUM7: liveInputState |= 0x80; break;
                case KEY_NUM9: liveInputState |= 0x100; break;
            	case KEY_POUND: liveInputState |= 0x2000; break;
                case KEY_STAR: liveInputState |= 0x4000; break;
            	case KEY_NUM2: liveInputState |= 0x1; break;
            	case KEY_NUM4: liveInputState |= 0x2; break;
            	case KEY_NUM6: liveInputState |= 0x4; break;
            	case KEY_NUM8: liveInputState |= 0x8; break;
            	case KEY_NUM5: liveInputState |= 0x10; break;
    		}
        }
        catch (Exception e)
        {
        }
    }



    public final void keyReleased(int keyCode)
    {
      System.out.println("xxkeyreleased");
    	super.keyReleased(keyCode);
    	if(!Application.loaded) return;
      
      // Only releasing 5 ends the pause; the method returns before any mask changes, since that
      // key's press was ignored.
      if (pauseDialogShown && isUnpauseKey(keyCode))
      {
      	closePauseDialog();
      	return;
      }
      // Kept so the bits this release actually cleared can be found below.
      int stateBefore = liveInputState; 
            if (keyCode == -6)
            	liveInputState &= ~0x8000;
            if (keyCode == -7) 
                liveInputState &= ~0x10000;   
            if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
              liveInputState &= ~0x20000;
            
        try
        {
            switch(getGameAction(keyCode))
            {
              case Canvas.UP: liveInputState &= ~0x1; break;
              case Canvas.DOWN: liveInputState &= ~0x8; break;
              case Canvas.LEFT: liveInputState &= ~0x2; break;
              case Canvas.RIGHT: liveInputState &= ~0x4; break;
              case Canvas.FIRE: liveInputState &= ~0x10; break;                
            }
            switch(keyCode)
    		{
            	case KEY_NUM1: liveInputState &= ~0x20; break;
            	case KEY_NUM0: liveInputState &= ~0x1000; break;
            	case KEY_NUM3: liveInputState &= ~0x40; break;
                case KEY_NUM7: liveInputState &= ~0x80; break;
                case KEY_NUM9: liveInputState &= ~0x100; break;
            	case KEY_POUND: liveInputState &= ~0x2000; break;
                case KEY_STAR: liveInputState &= ~0x4000; break;
                case KEY_NUM2: liveInputState &= ~0x1; break;
                case KEY_NUM4: liveInputState &= ~0x2; break;
                case KEY_NUM6: liveInputState &= ~0x4; break;
                case KEY_NUM8: liveInputState &= ~0x8; break;
            	case KEY_NUM5: liveInputState &= ~0x10; break;            	
    		}
        }
        catch (Exception e)
        {
        }   
        
        int keyCleared = stateBefore ^ liveInputState;
  	      System.out.println("keyCleared = "+keyCleared);
        // If a cleared bit was never in the last snapshot, the press would be lost, so it is
        // recorded as a quick press; for example, FIRE pressed and released between ticks gives
        // keyCleared 0x10.
        if(keyCleared!=0 && (keyCleared & userInputState)==0)
      	{
  	        liveQuickPressRelease|=keyCleared;
  	      System.out.println("ssliveQuickPressRelease = "+liveQuickPressRelease);
      	}
    }
    public static void resetKeys()
    {
    	// Clears live, snapshot and history masks together so no query sees a press that was
    	// partly cleared.
    	liveInputState = 0;
    	liveQuickPressRelease = 0;
    	userInputState = 0;
    	numberKey = -1;
    	lastInputState = 0;
    	quickPressRelease = 0;
    }

    /** Shows the pause dialog */
    public static void openPauseDialog()
    {
    	pauseDialogShown = true;
    }    
    /** Recovers original status */
    public static void closePauseDialog()
    {
      // Also sets resumeSoundAfterPause, so sound restarts on the next endInputProcessing instead
      // of here.
      Application.setAppLoading();
      pauseDialogShown = false;
      resumeSoundAfterPause = true;
    }
    
    public static boolean isUnpauseKey(int keycode)
    {
  	  if (keycode == KEY_NUM5)
  	  {
  		  return true;
  	  }
  	  return false;
    }

    public void drawPauseDialog(Graphics g) 
    {
      if (ImageSequence.clipSet)
      {
        // A clip twice the display size undoes any clip that ImageSequence left set.
        g.setClip(0,0,displayWidth*2,displayHeight*2);
        ImageSequence.clipSet = false;
      }
    	if (ScreenStack.font==null) return;
      
      int totalW = 0;
      int w0 = ScreenStack.font.getTextWidth("" + MultiLingual.get(1) + "");
      int w1 = ScreenStack.font.getTextWidth("" + MultiLingual.get(3) + "");
      totalW = w0>w1?w0:w1;
      
      // The box is the wider of the two strings plus 16 pixels of padding, capped at the display
      // width.
      totalW+=16;

      totalW = (totalW < displayWidth) ? totalW : displayWidth;
      int h = ScreenStack.font.getFontHeight() * 2;
      // Example: strings of 100 and 80 on a 240-wide display give totalW 116 and x0 62.
      int x0 = (displayWidth - totalW) / 2;
      int y0 = displayHeight/ 2 - ScreenStack.font.getFontHeight();
      g.setColor(0xc67000);//orange
      g.fillRect(x0, y0-4, totalW, h+8);
      g.setColor(0xff0000);//red, border
      //draw border
    	g.drawRect(x0, y0-4, totalW-2, h+8);
    	g.drawRect(x0-1, y0-4-1, totalW, h+8+2);

      //draw title
      ScreenStack.font.drawText(g, "" + MultiLingual.get(1) + "", (displayWidth - w0) / 2, y0, visibleRect);
      // The second line starts at displayHeight/2, one font height below the first, inside a box
      // two font lines high plus 4 pixels above and below.
      ScreenStack.font.drawText(g, "" + MultiLingual.get(3) + "", (displayWidth - w1) / 2, displayHeight/2, visibleRect);
    }
    
    public void drawLoadingDialog(Graphics g)
    {
    	if (ImageSequence.clipSet)
      {
        g.setClip(0,0,displayWidth*2,displayHeight*2);
        ImageSequence.clipSet = false;
      }
    	if (ScreenStack.font!=null)
    	{
      String mainText = "" + MultiLingual.get(0) + "";
      int totalW = ScreenStack.fontSmall.getTextWidth(mainText);

      // A black bar across the bottom with a two-pixel white line on top; filling from y0-4 with
      // height h+8 runs 4 pixels past the bottom edge.
      int h = ScreenStack.fontSmall.getFontHeight()+2;
      int x0 = (displayWidth - totalW) / 2;
      int y0 = displayHeight- h;
      g.setColor(0x00);
      g.fillRect(0, y0-4, displayWidth, h+8);
      g.setColor(0xffffff);
      g.fillRect(0, y0-4, displayWidth, 2);
      //draw title
      ScreenStack.fontSmall.drawText(g, mainText, (displayWidth - totalW) / 2, y0+(h-ScreenStack.fontSmall.getFontHeight())/2, visibleRect);
    	}
      
      System.out.println("LOADING...");
    }
    
    public void process(){}
    
    public static boolean takingScreenshot  = false;
    public static Image imgDarkScreen;
    public Image takeScreenShot()
    {
      try
      {
    	//used for overlay'd menus
        System.out.println("takeScreenShot() - capture current screen");
        // Makes a system paint that arrives during the capture return at once instead of drawing.
        takingScreenshot = true;
        Image screenshot = Image.createImage(displayWidth,displayHeight);
        if(screenshot==null)
        {
          takingScreenshot = false;
          return null;
        }
        Graphics rendertarget = screenshot.getGraphics();
      
        if(rendertarget==null)
        {
          takingScreenshot = false;
          return null;
        }
        // Every exit path, including an exception, clears takingScreenshot and returns null on
        // failure.
        paintInternal(rendertarget);
        takingScreenshot = false;
        return screenshot;
      }
      catch(Exception e)
      {
        takingScreenshot = false;
        return null;
      }
    }
    
    public void drawDarkscreen(Graphics g)
    {
    	// The capture is taken and darkened once, then reused every paused frame until paint
    	// clears it.
    	if (imgDarkScreen==null)
    	{
        imgDarkScreen = takeScreenShot();
        if (imgDarkScreen!=null)
        {
        	imgDarkScreen = GfxUtils.createDarkImage(imgDarkScreen, 0, 0, displayWidth,displayHeight);
        }
      }
      
      if (imgDarkScreen!=null)
      {
      	if (ImageSequence.clipSet)
        {
          g.setClip(0,0,displayWidth*2,displayHeight*2);
          ImageSequence.clipSet = false;
        }
      	g.drawImage(imgDarkScreen, 0, 0, Graphics.LEFT|Graphics.TOP);
      }
      else
      {
      	// If no capture could be made, a cross-hatch pattern covers the screen instead.
      	GfxUtils.drawCrossHatch(g, 0, 0, 0, displayWidth,displayHeight);
      }
    }
    
	    
    private static String lastMsg = "";
    private static int count = 0;
  
	  //debug call
  public static void debugToScreen(String msg)
  {
  	
  	// The number of default-font lines that fit on the display, less one, is the most lines kept.
  	int max = displayHeight/Font.getDefaultFont().getHeight() - 1;
  	int size = keyDebug.size();
  	String tmp = msg;
  	// A repeated message replaces the last line and gets dots that cycle from zero to four; the
  	// count of dots shown is the one from before this call, so three "A" calls end with "A.".
  	if (msg.equals(lastMsg)) 
  	{
  		for (int i = 0; i<count; i++)
  		{
  			tmp += ".";
  		}
  		keyDebug.removeElementAt(size - 1);
  		count++;
  		if ( count > 4) count = 0;
  	}
  	else
  	{
  		count = 0;
  	}
  	
  	keyDebug.addElement(tmp);
  	
  	lastMsg = msg;
  	
  	
  	// size was read before the add, so removing the oldest line keeps the list at max lines.
  	if (size == max)
  	{
  		keyDebug.removeElementAt(0);
  	}
  	// Redraws at once so the message shows even if the game loop is stalled.
  	forcePaint();
  }    
}
