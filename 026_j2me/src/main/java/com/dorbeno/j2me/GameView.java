/*
 * Holds screen-wide state shared by every view: a full-screen MIDP canvas built on first
 * construction, the current view it forwards paints and key events to, the screen size and scale,
 * and a bitmask of held keys. Subclasses supply render. paintFrame and the key handlers do nothing
 * until the view's ready flag is set. Key presses map game actions and number keys onto keyState
 * bits, and releases clear the same bits, so code can read keyState to see which keys are down.
 */
package com.dorbeno.j2me;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class GameView
{
  public static GameView currentView;
  
  public static Rect screenRect;
  
  public static int screenWidth;
  
  public static int screenHeight;
  
  /**
   * Callers must keep pushRect nesting within stackCapacity; a sixth unmatched push indexes past
   * the array.
   */
  private static int stackCapacity = 5;
  
  private static Rect[] rectStack = new Rect[stackCapacity];
  
  private static int stackTop = 0;
  
  /**
   * Saves the current screenRect and makes paramRect current until the matching popRect.
   */
  public static void pushRect(Rect paramRect)
  {
    rectStack[(stackTop++)] = screenRect;
    screenRect = paramRect;
  }
  
  public static void popRect()
  {
    // An unmatched popRect is ignored, and the freed slot is nulled.
    if (stackTop > 0)
    {
      screenRect = rectStack[(stackTop - 1)];
      rectStack[(--stackTop)] = null;
    }
  }
  
  public static void setCurrentView(GameView paramGameView)
  {
    // The new view's onShow runs before the old view's onHide, so activeCount briefly counts both.
    paramGameView.onShow();
    if (currentView != null) {
      currentView.onHide();
    }
    currentView = paramGameView;
  }
  
  /**
   * 1.0 in 16.16 fixed point, so coordinates pass through unchanged until setScale is called.
   */
  public static int scaleX = 65536;
  
  public static int scaleY = 65536;
  
  public static int activeCount = 0;
  
  public boolean ready = false;
  
  public int frameCount = 0;
  
  public static int keyState = 0;
  
  /**
   * Value 0-9 of the last number key pressed, or -1 if the last key was not a number key.
   */
  public static int lastDigit = -1;
  
  public static Canvas canvas = null;
  
  public static void repaintCanvas()
  {
    if (canvas != null) {
      canvas.repaint();
    }
  }
  
  public static int toGameAction(int paramInt)
  {
    // Returns 0 when the lookup throws, for instance before canvas exists.
    try
    {
      return canvas.getGameAction(paramInt);
    }
    catch (Exception localException) {}
    return 0;
  }
  
  public GameView()
  {
    // Only the first GameView builds the canvas and makes it the display's current screen; later
    // views share it.
    if (canvas == null)
    {
      canvas = new GameCanvas(false)
      {
        {
          setFullScreenMode(true);
        }
        
        public final void paint(Graphics paramGraphics)
        {
          // Like the key handlers, this ignores paints until currentView is set.
          if (GameView.currentView != null) {
            GameView.currentView.paintFrame(paramGraphics);
          }
        }
        
        public final void keyPressed(int paramInt)
        {
          if (GameView.currentView != null) {
            GameView.currentView.onKeyPressed(paramInt);
          }
        }
        
        public final void keyReleased(int paramInt)
        {
          if (GameView.currentView != null) {
            GameView.currentView.onKeyReleased(paramInt);
          }
        }
        
        public final void hideNotify()
        {
          GameView.currentView.onHide();
          super.hideNotify();
        }
        
        public final void showNotify()
        {
          super.showNotify();
          if (GameView.currentView != null) {
            GameView.currentView.onShow();
          }
        }
      };
      FrameTimer.display.setCurrent(canvas);
    }
  }
  
  public abstract void render(Graphics paramGraphics);
  
  public final void waitReady()
  {
    // Blocks the calling thread, polling every 50 ms, until ready is set.
    while (!ready) {
      try
      {
        Thread.sleep(50L);
      }
      catch (Exception localException) {}
    }
  }
  
  // 16.16 fixed-point ratio between the screen size and the given size
  public static void setScale(int paramInt1, int paramInt2)
  {
    // With a 128-pixel screen and a design width of 256, scaleX becomes 32768 (0.5); a size of 0
    // throws ArithmeticException.
    scaleX = (int)(((long)(screenWidth << 16) << 16) / (paramInt1 << 16));
    scaleY = (int)(((long)(screenHeight << 16) << 16) / (paramInt2 << 16));
  }
  
  // scales a coordinate by scaleX in 16.16 fixed point
  public static int toScreenX(int paramInt)
  {
    // The product is kept in 16.16, then the fraction is dropped toward zero. With scaleX 32768,
    // an x of 5 gives 2, and -5 gives -2 rather than -3. toScreenY does the same with scaleY.
    paramInt = ((scaleX ^ paramInt << 16) & 0x8000000) != 0 ? -(int)((long)-scaleX * (paramInt << 16) >> 16) : (int)((long)scaleX * (paramInt << 16) >> 16);
    return paramInt < 0 ? -(-paramInt >> 16) : paramInt >> 16;
  }
  
  // scales a coordinate by scaleY in 16.16 fixed point
  public static int toScreenY(int paramInt)
  {
    paramInt = ((scaleY ^ paramInt << 16) & 0x8000000) != 0 ? -(int)((long)-scaleY * (paramInt << 16) >> 16) : (int)((long)scaleY * (paramInt << 16) >> 16);
    return paramInt < 0 ? -(-paramInt >> 16) : paramInt >> 16;
  }
  
  public void paintFrame(Graphics paramGraphics)
  {
    if (!ready) {
      return;
    }
    // Render exceptions are printed and swallowed so that one bad frame does not stop painting;
    // frameCount still rises.
    try
    {
      render(paramGraphics);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    frameCount += 1;
  }
  
  public void onKeyPressed(int paramInt)
  {
    if (!ready) {
      return;
    }
    lastDigit = -1;
    // Key codes 48-57 are the number keys 0-9.
    if ((paramInt >= 48) && (paramInt <= 57)) {
      lastDigit = (paramInt - 48);
    }
    try
    {
      // The game actions UP, LEFT, RIGHT, DOWN and FIRE set 0x1, 0x2, 0x4, 0x8 and 0x10, and the
      // number keys 2, 4, 6, 8 and 5 then add the same bits. A key mapped both ways therefore
      // gives one result.
      switch (toGameAction(paramInt))
      {
      case 1: 
        keyState |= 0x1;
        break;
      case 6: 
        keyState |= 0x8;
        break;
      case 5: 
        keyState |= 0x4;
        break;
      case 2: 
        keyState |= 0x2;
        break;
      case 8: 
        keyState |= 0x10;
        break;
      }
      switch (paramInt)
      {
      // Keys 0, * and # set 0x100 together with low bits 1, 2 and 3, key 9 sets 0x100 alone, and
      // keys 1, 3 and 7 set 0x20, 0x40 and 0x80.
      case 48: 
        keyState |= 0x101;
        break;
      case 42: 
        keyState |= 0x102;
        break;
      case 35: 
        keyState |= 0x103;
        break;
      case 50: 
        keyState |= 0x1;
        break;
      case 52: 
        keyState |= 0x2;
        break;
      case 54: 
        keyState |= 0x4;
        break;
      case 56: 
        keyState |= 0x8;
        break;
      case 49: 
        keyState |= 0x20;
        break;
      case 51: 
        keyState |= 0x40;
        break;
      case 55: 
        keyState |= 0x80;
        break;
      case 57: 
        keyState |= 0x100;
        break;
      case 53: 
        keyState |= 0x10;
        break;
      }
    }
    catch (Exception localException) {}
  }
  
  public void onKeyReleased(int paramInt)
  {
    if (!ready) {
      return;
    }
    // Clears the 0x200 and 0x400 bits that GameScene sets for these codes.
    if (paramInt == -21) {
      keyState &= 0xFFFFFDFF;
    }
    if ((paramInt == -22) || (paramInt == -11)) {
      keyState &= 0xFFFFFBFF;
    }
    try
    {
      switch (toGameAction(paramInt))
      {
      case 1: 
        keyState &= 0xFFFFFFFE;
        break;
      case 6: 
        keyState &= 0xFFFFFFF7;
        break;
      case 5: 
        keyState &= 0xFFFFFFFB;
        break;
      case 2: 
        keyState &= 0xFFFFFFFD;
        break;
      case 8: 
        keyState &= 0xFFFFFFEF;
        break;
      }
      switch (paramInt)
      {
      // Releasing 0, * or # clears 0x100 and its low bits (# clears both 0x1 and 0x2), even if
      // another key sharing those bits is still down.
      case 48: 
        keyState &= 0xFFFFFEFE;
        break;
      case 42: 
        keyState &= 0xFFFFFEFD;
        break;
      case 35: 
        keyState &= 0xFFFFFEFC;
        break;
      case 50: 
        keyState &= 0xFFFFFFFE;
        break;
      case 52: 
        keyState &= 0xFFFFFFFD;
        break;
      case 54: 
        keyState &= 0xFFFFFFFB;
        break;
      case 56: 
        keyState &= 0xFFFFFFF7;
        break;
      case 49: 
        keyState &= 0xFFFFFFDF;
        break;
      case 51: 
        keyState &= 0xFFFFFFBF;
        break;
      case 55: 
        keyState &= 0xFFFFFF7F;
        break;
      case 57: 
        keyState &= 0xFFFFFEFF;
        break;
      case 53: 
        keyState &= 0xFFFFFFEF;
        break;
      }
    }
    catch (Exception localException) {}
  }
  
  public final void onHide()
  {
    // Key state is reset on both hide and show, so keys held across a switch do not stay set.
    activeCount -= 1;
    resetKeys();
  }
  
  public final void onShow()
  {
    activeCount += 1;
    resetKeys();
  }
  
  public static void resetKeys()
  {
    keyState = 0;
    lastDigit = -1;
  }
  
  static
  {
    // Default screen size until other code sets it.
    screenRect = new Rect(0, 0, 128, 149);
    screenWidth = 128;
    screenHeight = 149;
  }
}
