/*
 * Holds the shared engine state for one active screen (current): the canvas queues key events,
 * flushKeys drains them into the screen's onKeyPressed/onKeyReleased, and those keep the keyState
 * bitmask that games poll with isKeyJustPressed. paintFrame renders the screen, then draws pause
 * and loading overlays on top. The first constructed GameCore creates and shows the canvas, and
 * getGameAction, repaint2 and flush depend on it. Coordinates from a 240x320 reference layout are
 * mapped through 16.16 scale factors, and a small clip stack is reset before every frame.
 */
package com.dorbeno.j2me.lib.canvas;

import com.dorbeno.j2me.game.GameMenuScreen;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;
import com.dorbeno.j2me.lib.ui.BitmapFont;
import com.dorbeno.j2me.lib.text.fonts.FontSet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class GameCore {
  public abstract void render(Graphics g);
  
  /**
   * Screen that receives paint and key dispatch; switched through setScreen so held keys are
   * cleared.
   */
  public static GameCore current;
  public static int screenWidth = 128;
  public static int screenHeight = 128;
  public static Rect clip = new Rect(0, 0, screenWidth, screenHeight);
  
  private static Rect[] clipStack;
  
  private static int clipDepth;
  
  /**
   * The stack array holds five entries, so pushes must be balanced by popClip; paintFrame discards
   * any left over before each render.
   */
  public static void pushClip(Rect rect) {
    clipStack[clipDepth++] = clip;
    clip = rect;
  }
  
  
  /**
   * Popping an empty stack leaves clip unchanged; the freed slot is nulled so the stack keeps no
   * stale Rect.
   */
  public static void popClip() {
    if (clipDepth > 0) {
      clip = clipStack[--clipDepth];
      clipStack[clipDepth] = null;
    } 
  }
  
  /**
   * 65536 is 1.0 in 16.16, so scaling is an identity until computeScale runs.
   */
  private static int scaleX = 65536;
  public static int scaleY = 65536;
  public boolean ready = false;
  
  // Fixed-point (16.16) scale of the screen against a 240x320 reference.
  public static void computeScale(int maxWidth, int maxHeight) {
    // 15728640 is 240<<16 and 20971520 is 320<<16, so on the 128x128 screen scaleX is 128/240 and
    // scaleY is 128/320.
    scaleX = FixedMath.divide(((screenWidth >= 0) ? (screenWidth << 16) : -(-screenWidth << 16)), 15728640);
    scaleY = FixedMath.divide(((screenHeight >= 0) ? (screenHeight << 16) : -(-screenHeight << 16)), 20971520);
  }
  
  /**
   * With scaleX at 128/240, a reference x of 240 maps to 128 and 120 maps to 64.
   */
  public static int toScreenX(int value) {
    int result = FixedMath.multiply(scaleX, (value >= 0) ? (value << 16) : -(-value << 16));
    
    // Shifting the magnitude truncates negatives toward zero, so -1.5 becomes -1 rather than -2
    // and layouts stay symmetric about zero.
    if (result < 0) return -(-result >> 16); 
    return result >> 16;
  }
  
  public static int toScreenY(int value) {
    int result = FixedMath.multiply(scaleY, (value >= 0) ? (value << 16) : -(-value << 16));
    
    if (result < 0) return -(-result >> 16); 
    return result >> 16;
  }
  
  private static int frameCount = 0;
  
  public static void pause() {
    paused = true;
  }

  
  /**
   * Rendering waits until ready is set; exceptions from render are only printed so the overlays
   * and frame counter still run.
   */
  public final void paintFrame(Graphics g) {
    if (!this.ready)
      return; 
    while (clipDepth > 0) {
      popClip();
    }
    try {
      render(g);
    } catch (Exception ex) {
      ex.printStackTrace();
    } 
    
    if (paused) {
      Graphics painter = g;
      // drawPattern leaves a narrowed clip and marks it dirty; the full clip is restored before
      // drawing the overlay.
      if (TextSupport.clipDirty) {
        painter.setClip(0, 0, screenWidth << 1, screenHeight << 1);
        TextSupport.clipDirty = false;
      } 
      painter.setColor(0);
      // Black lines on every second row dim the frozen frame behind the pause box.
      for (int i = 0; i < screenHeight; i += 2) {
        painter.drawLine(0, i, screenWidth, i);
      }
      BitmapFont font = FontSet.pauseFont;
      if (font != null) {
        String line1 = "PAUSED: PRESS 5";
        String line2 = "TO CONTINUE";
        short w1 = font.stringWidth(line1);
        short w2 = font.stringWidth(line2);
        // The box is the wider line plus 16 pixels and two lines tall, centred: widths 90 and 66
        // give boxW 106 and boxX 11 on a 128-wide screen.
        int boxW = ((w1 > w2) ? w1 : w2) + 16;
        int boxH = font.getHeight() << 1;
        int boxX = (screenWidth - boxW) / 2;
        int boxY = screenHeight / 2 - font.getHeight();
        painter.setColor(13004800);
        painter.fillRect(boxX, boxY - 4, boxW, boxH + 8);
        painter.setColor(16711680);
        painter.drawRect(boxX, boxY - 4, boxW, boxH + 8);
        // The second rectangle, one pixel further out, makes a two-pixel border.
        painter.drawRect(boxX - 1, boxY - 5, boxW + 2, boxH + 10);
        font.drawString(painter, line1, (screenWidth - w1) / 2, boxY, clip);
        font.drawString(painter, line2, (screenWidth - w2) / 2, screenHeight / 2, clip);
      } 
    } 
    // loadingDrawn records whether this frame showed the loading band, and it is cleared on any
    // frame without it.
    if (Application.loading) {
      Graphics painter = g;
      if (TextSupport.clipDirty) {
        painter.setClip(0, 0, screenWidth << 1, screenHeight << 1);
        TextSupport.clipDirty = false;
      } 
      if (FontSet.loadingFont != null) {
        short w = FontSet.loadingFont.stringWidth("LOADING...");
        int h = FontSet.loadingHeight;
        short barY = GameMenuScreen.barY;
        painter.setColor(16777215);
        painter.fillRect(0, barY - 4, screenWidth, h + 8);
        painter.setColor(0);
        painter.fillRect(0, barY - 4, screenWidth, 2);
        // The text is centred vertically within the band height loadingHeight.
        FontSet.loadingFont.drawString(painter, "LOADING...", (screenWidth - w) / 2, barY + (h - FontSet.loadingFont.getHeight()) / 2, clip);
      } 
      Application.loadingDrawn = true;
    } else {
      Application.loadingDrawn = false;
    } 
    
    frameCount++;
  }
  
  /**
   * Polls every 50 ms and blocks the caller until ready is set elsewhere.
   */
  public final void waitForReady() {
    while (!this.ready) {
      try {
        Thread.sleep(50L);
      } catch (Exception ex) {}
    } 
  }

  
  /**
   * Bits: 0x1 up or 2, 0x2 left or 4, 0x4 right or 6, 0x8 down or 8, 0x10 fire or 5,
   * 0x20/0x40/0x80/0x100 keys 1/3/7/9, 0x1000 key 0, 0x2000 pound, 0x4000 star, 0x8000 key -6,
   * 0x10000 key -7, 0x20000 any digit.
   */
  public static int keyState = 0;
  public static int prevKeyState = 0;
  public static int digitKey = -1;
  
  // Key events queued by the canvas and dispatched in flushKeys (type 1 = pressed, 2 = released).
  private static int[] keyCodes = new int[10];
  private static int[] keyTypes = new int[10];
  private static int keyCount = 0;
  
  static int getKeyCount() {
    return keyCount;
  }
  
  static int[] getKeyCodes() {
    return keyCodes;
  }
  
  static int[] getKeyTypes() {
    return keyTypes;
  }
  
  /**
   * Callers must check getKeyCount() < 10 first, because the arrays have ten slots.
   */
  static int nextKeySlot() {
    return ++keyCount;
  }
  
  /**
   * Before a flush keyState is 0x1; the flush copies it to prevKeyState and a fire press makes it
   * 0x11, so mask 0x10 is just pressed but 0x1 is not.
   */
  public static boolean isKeyJustPressed(int keyMask) {
    return (((keyState ^ prevKeyState) & keyState & keyMask) != 0);
  }
  
  /**
   * Call once per frame: prevKeyState is copied before dispatch so isKeyJustPressed compares
   * against the previous frame. While paused, events are dropped except a release of key 5, which
   * unpauses, and later events in the same batch are dispatched normally.
   */
  public static void flushKeys() {
    prevKeyState = keyState;
    for (int i = 0; i < keyCount; i++) {
      if (paused) {
        if (keyTypes[i] == 2 && isSelectKey(keyCodes[i])) {
          paused = false;
        }
        
        continue;
      } 
      switch (keyTypes[i]) {

        
        case 1:
          current.onKeyPressed(keyCodes[i]);
          break;
        
        case 2:
          current.onKeyReleased(keyCodes[i]);
          break;
      } 
    } 
    keyCount = 0;
  }
  
  // Typing this key sequence turns on the cheat flag.
  private static int[] cheatCode = new int[] { 49, 51, 55, 57 };
  private static int cheatIndex = 0;
  public static boolean cheatEnabled = false;
  
  protected void onKeyPressed(int key) {
    if (key == -10)
      return; 
    if (!Application.keysEnabled)
      return; 
    Application.userActive = false;
    
    if (paused)
      return; 
    // A mismatch restarts at zero without retesting the key as a fresh start, so 1,1,3,7,9 fails
    // while 1,3,7,9 (KEY_NUM1, 3, 7, 9) succeeds.
    if (cheatIndex >= cheatCode.length) cheatIndex = 0; 
    if (key == cheatCode[cheatIndex]) {
      cheatIndex++;
      if (cheatIndex == cheatCode.length) {
        cheatIndex = 0;
        System.out.println("CHEAT: ENABLED!");
        cheatEnabled = true;
      } 
    } else {
      cheatIndex = 0;
    } 
    
    // digitKey is reset on every accepted press, so a non-digit press clears it; digits 48–57 give
    // 0–9.
    digitKey = -1;
    if (key >= 48 && key <= 57) {
      digitKey = key - 48;
      keyState |= 0x20000;
    } 
    if (key == -6) keyState |= 0x8000; 
    if (key == -7) keyState |= 0x10000; 
    try {
      // Both the game action and the raw key are checked, so UP and key 2 set the same bit; keys
      // -6, -7 and -11 never set 0x10 through their game action.
      switch (getGameAction(key)) {
        case Canvas.UP:
          keyState |= 0x1;
          break;
        case Canvas.DOWN:
          keyState |= 0x8;
          break;
        case Canvas.LEFT:
          keyState |= 0x2;
          break;
        case Canvas.RIGHT:
          keyState |= 0x4;
          break;
        case Canvas.FIRE:
          if (key != -6 && key != -7 && key != -11) {
            keyState |= 0x10;
          }
          break;
      } 
      
      switch (key) {
        
        case Canvas.KEY_NUM1:
          keyState |= 0x20;
          break;
        case Canvas.KEY_NUM3:
          keyState |= 0x40;
          break;
        case Canvas.KEY_NUM7:
          keyState |= 0x80;
          break;
        case Canvas.KEY_NUM9:
          keyState |= 0x100;
          break;
        case Canvas.KEY_NUM2:
          keyState |= 0x1;
          break;
        case Canvas.KEY_NUM4:
          keyState |= 0x2;
          break;
        case Canvas.KEY_NUM6:
          keyState |= 0x4;
          break;
        case Canvas.KEY_NUM8:
          keyState |= 0x8;
          break;
        case Canvas.KEY_NUM5:
          keyState |= 0x10;
          break;
        case Canvas.KEY_POUND:
          keyState |= 0x2000;
          break;
        case Canvas.KEY_STAR:
          keyState |= 0x4000;
          break;
        case Canvas.KEY_NUM0:
          keyState |= 0x1000;
          break;
      } 
    } catch (Exception exception) {}
  }

  
  protected void onKeyReleased(int key) {
    if (!Application.keysEnabled)
      return; 
    // The release of key 5 that ends a pause is consumed and clears no bits.
    if (paused && isSelectKey(key)) {
      paused = false;
      return;
    } 
    // Shared bits are cleared by either source: releasing key 2 while UP is held clears 0x1, and
    // releasing any digit clears 0x20000.
    if (key == -6) keyState &= 0xFFFF7FFF; 
    if (key == -7) keyState &= 0xFFFEFFFF; 
    if (key >= 48 && key <= 57) keyState &= 0xFFFDFFFF;
    
    try {
      switch (getGameAction(key)) {
        case Canvas.UP:
          keyState &= 0xFFFFFFFE;
          break;
        case Canvas.DOWN:
          keyState &= 0xFFFFFFF7;
          break;
        case Canvas.LEFT:
          keyState &= 0xFFFFFFFD;
          break;
        case Canvas.RIGHT:
          keyState &= 0xFFFFFFFB;
          break;
        case Canvas.FIRE:
          keyState &= 0xFFFFFFEF;
          break;
      } 
      
      switch (key) {
        case Canvas.KEY_NUM1:
          keyState &= 0xFFFFFFDF;
          break;
        case Canvas.KEY_NUM3:
          keyState &= 0xFFFFFFBF;
          break;
        case Canvas.KEY_NUM7:
          keyState &= 0xFFFFFF7F;
          break;
        case Canvas.KEY_NUM9:
          keyState &= 0xFFFFFEFF;
          break;
        case Canvas.KEY_NUM2:
          keyState &= 0xFFFFFFFE;
          break;
        case Canvas.KEY_NUM4:
          keyState &= 0xFFFFFFFD;
          break;
        case Canvas.KEY_NUM6:
          keyState &= 0xFFFFFFFB;
          break;
        case Canvas.KEY_NUM8:
          keyState &= 0xFFFFFFF7;
          break;
        case Canvas.KEY_NUM5:
          keyState &= 0xFFFFFFEF;
          break;
        case Canvas.KEY_POUND:
          keyState &= 0xFFFFDFFF;
          break;
        case Canvas.KEY_STAR:
          keyState &= 0xFFFFBFFF;
          break;
        case Canvas.KEY_NUM0:
          keyState &= 0xFFFFEFFF;
          break;
      } 
    } catch (Exception exception) {}
  }
  
  /**
   * pauseDepth counts visibility: hides decrement it and the listener's onPause fires once it
   * reaches zero or below; both directions clear keys so none stay stuck across the change.
   */
  public final void onHide() {
    pauseDepth--;
    if (Application.listener != null && pauseDepth <= 0) {
      Application.listener.onPause();
    }
    clearKeys();
  }
  
  public final void onShow() {
    pauseDepth++;
    clearKeys();
  }
  
  public static void clearKeys() {
    keyState = 0;
    digitKey = -1;
    prevKeyState = 0;
  }
  
  private static boolean isSelectKey(int k) {
    if (k == 53) return true; 
    return false;
  }
  public static int pauseDepth = 0;
  
  /**
   * Held keys are cleared whenever a screen is set or replaced; queued events are kept and go to
   * the new screen.
   */
  public static void setScreen(GameCore state) {
    if (state != null) {
      clearKeys();
    }
    
    if (current != null) {
      clearKeys();
    }
    
    current = state;
  }

  
  private static GameCanvas canvas = null;
  public static boolean paused = false;
  
  /**
   * Only requests a paint; use flush for a synchronous one. Both do nothing before the first
   * GameCore is built.
   */
  public static void repaint2() {
    if (canvas != null) {
      canvas.repaint();
    }
  }
  
  public static void flush() {
    if (canvas != null) canvas.flushRepaints();
  
  }
  
  /**
   * Any failure, including a missing canvas, yields 0, which matches none of the direction cases.
   */
  public static int getGameAction(int key) {
    try {
      return canvas.getGameAction(key);
    } catch (Exception e) {
      return 0;
    } 
  }

  
  public static boolean unused = false;
  
  /**
   * Only the first instance creates and shows the canvas; later screens share it.
   */
  public GameCore() {
    if (canvas == null) {
      canvas = new GameCanvas();
      Application.display.setCurrent(canvas);
    } 
  }
  
  static {
    new Rect(0, 0, screenHeight, screenWidth);
    
    // Clip stack capacity is five entries.
    clipStack = new Rect[5];
    
    clipDepth = 0;
    cheatEnabled = false;
  }
}
