/*
 * Runs the game's frame loop and collects its key input on a fixed 320x240 full-screen canvas. The
 * constructor sets up Renderer and starts two threads: run(), and a RepaintTask that repaints
 * during loading. Each frame run() calls Renderer.update, repaints synchronously and pads the
 * frame to at least 33 ms. When suspended is set, run() clears input instead of drawing. Platform
 * key callbacks fold key codes into the keyState bit mask, which game code polls through
 * isKeyHeld, consumeKey and getKeyFlags; letter keys also record a character set that cycleChar
 * writes into a caller's text buffer. All state is static and shared between the UI thread and the
 * game thread.
 */
package com.dorbeno.j2me.engine;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import unnamed.Drawable;

public final class GameCanvas extends Canvas implements Drawable, Runnable {

  /**
   * Set by pauseAndFreeze; on its next pass run() may switch Renderer to mode 6, when
   * GameController.state is 1 and active is true, then clears input and this flag.
   */
  public static boolean suspended;
  public static int screenWidth, screenHeight;
  public static int centerX, centerY;
  public static GameCanvas instance;
  private static Thread gameThread;
  public static int startupFrames = 0;
  private static long holdStartTime;
  public static String version, appName;
  public static boolean ready;
  public static MIDletMM midlet = null;
  private static int keyState;
  private static long lastKeyTime;
  private static byte keyCharSet;
  private static byte lastCharSet;
  public static byte charIndex;
  private static byte charSetQ = 0;
  private static byte charSetW = 1;
  private static byte charSetE = 2;
  private static byte charSetR = 3;
  private static byte charSetT = 4;
  private static byte charSetY = 5;
  private static byte charSetU = 6;
  private static byte charSetI = 7;
  private static byte charSetO = 8;
  private static byte charSetP = 9;
  private static byte charSetA = 10;
  private static byte charSetS = 11;
  private static byte charSetD = 12;
  private static byte charSetF = 13;
  private static byte charSetG = 14;
  private static byte charSetH = 15;
  private static byte charSetJ = 16;
  private static byte charSetK = 17;
  private static byte charSetL = 18;
  private static byte charSetZ = 19;
  private static byte charSetX = 20;
  private static byte charSetC = 21;
  private static byte charSetV = 22;
  private static byte charSetB = 23;
  private static byte charSetN = 24;
  private static byte charSetM = 25;
  /**
   * Indexed by keyCharSet, each row holds the characters one key cycles through; keyToFlag only
   * selects rows 0 to 25, one letter each, so cycleChar writes that letter.
   */
  private static char[][] charSets = {
          {'Q'}, {'W'}, {'E'}, {'R'}, {'T'}, {'Y'}, {'U'}, {'I'}, {'O'}, {'P'}, {'A'}, {'S'},
          {'D'}, {'F'}, {'G'}, {'H'}, {'J'}, {'K'}, {'L'}, {'Z'}, {'X'}, {'C'}, {'V'}, {'B'}, {'N'}, {'M'}, {'0'}, {' '}
  };

  static {
    Runtime.getRuntime().freeMemory();
  }

  /**
   * Must run before any paint or key callback, since it sets instance and the static screen
   * metrics (centerX 160, centerY 120); both threads start only after Renderer.init so their first
   * frame sees an initialised renderer.
   */
  public GameCanvas(MIDletMM midlet) {
    GameCanvas.midlet = midlet;
    instance = this;
    setFullScreenMode(true);
    screenWidth = 320;
    screenHeight = 240;
    Display.getDisplay(GameCanvas.midlet);
    version = midlet.getAppProperty("MIDlet-Version");
    centerX = screenWidth >> 1;
    centerY = screenHeight >> 1;

    Renderer.init();

    new Random(System.currentTimeMillis());

    gameThread = new Thread(this);
    gameThread.start();

    Thread workerThread = new Thread(new RepaintTask(this));
    workerThread.start();
  }

  /**
   * Clears suspended after a garbage collection, so run() takes the normal frame branch again.
   */
  public final void pauseDrawing() {
    System.gc();
    suspended = false;
  }

  public final void pauseGame() {
    pauseAndFreeze();
  }

  public static void releaseMemory() {
    System.gc();
    Thread.yield();
  }

  /**
   * Clears held keys so a key pressed before the canvas was hidden is not still reported as held.
   */
  protected final void showNotify() {
    resetKeys();
    System.gc();
    suspended = false;
    super.showNotify();
  }

  /**
   * Freezes the game only while Renderer is in mode 5, then delays the platform callback by 100
   * ms.
   */
  protected final void hideNotify() {
    if (Renderer.mode == 5) pauseAndFreeze();
    try {
      Thread.sleep(100);
    } catch (Exception e) {
    }
    super.hideNotify();
  }

  /**
   * Called from the UI thread (hideNotify, pauseGame) and from the game thread's watchdog; runs
   * one Renderer.update and leaves GameController.state at 2.
   */
  private static void pauseAndFreeze() {
    suspended = true;
    if (Renderer.mode == 5) GameController.lastSavedType = Renderer.savedMode;
    Renderer.update();
    GameController.state = 2;
    System.gc();
  }

  public final void run() {
    try {
      while (true) {
        if (suspended) {
          if (GameController.state == 1 && GameController.active) {
            Renderer.setMode((byte) 6);
            Renderer.applyMode();
          }
          resetKeys();
          suspended = false;
        } else {
          long loopStart = System.currentTimeMillis();
          // A true result from Renderer.update ends the application and this thread.
          if (Renderer.update()) {
            midlet.destroyApp(true);
            return;
          }
          repaint();
          serviceRepaints();
          // Busy-yields until 33 ms have passed since loopStart, giving at most about 30 frames
          // per second; a frame that already took longer skips the wait.
          while (System.currentTimeMillis() - loopStart < 33) {
            Thread.yield();
          }
          // Freezes the game after a frame longer than 3 s while state is 1, unless
          // Renderer.skipWatchdog was set; the flag is cleared after every frame, so it covers
          // only one.
          if (!Renderer.skipWatchdog && System.currentTimeMillis() - loopStart > 3000L && GameController.state == 1) {
            pauseAndFreeze();
          }
          Renderer.skipWatchdog = false;
        }
      }
    } catch (Exception ex) {
      System.out.println("---> Exception Caught:" + ex.getMessage());
      ex.printStackTrace();
      return;
    } catch (OutOfMemoryError em) {
      System.out.println("---> OutOfMemory Caught:" + em.getMessage());
      em.printStackTrace();
      return;
    }
  }

  public final void requestRepaint() {
    Renderer.repaintRequested = true;
    repaint();
    serviceRepaints();
  }

  public final void paint(Graphics g) {
    Renderer.draw(g, screenWidth, screenHeight);
  }

  /**
   * holdStartTime becomes now plus 500 ms on the first press and now plus 250 ms on presses that
   * come before a release; keyReleased sets it back to 0.
   */
  protected final void keyPressed(int keyCode) {
    int keyFlag;
    if ((keyFlag = keyToFlag(keyCode)) != 0) keyState |= keyFlag;
    if (!Game.inputLocked) {
      if (holdStartTime == 0L) holdStartTime = System.currentTimeMillis() + 500L;
      else holdStartTime = System.currentTimeMillis() + 250L;
    }
  }

  protected final void keyReleased(int keyCode) {
    int keyFlag;
    keyFlag = keyToFlag(keyCode);
    clearKeyFlags(keyFlag);
    holdStartTime = 0;
  }

  // Maps a key code to its input flag and remembers the letter set used for text entry
  private static int keyToFlag(int keyCode) {
    // Reset first so keys outside the letter range leave no character set for cycleChar.
    keyCharSet = -1;
    switch (keyCode) {
      case -7:
        return 262144;
      case -6:
        return 131072;
      case -5:
        return 65536;
      case -4:
        return 32768;
      case -3:
        return 16384;
      case -2:
        return 8192;
      case -1:
        return 4096;
      // Code 8 is backspace.
      case 8:
        return 524288;
      // Codes 97 to 122 are ASCII 'a' to 'z'; many letters share flag 2 while some map to their
      // own flag, e.g. 'f' (102) gives flag 16 and set 13, which holds 'F'.
      case 97:
        keyCharSet = charSetA;
        return 2;
      case 98:
        keyCharSet = charSetB;
        return 256;
      case 99:
        keyCharSet = charSetC;
        return 2;
      case 100:
        keyCharSet = charSetD;
        return 2;
      case 101:
        keyCharSet = charSetE;
        return 2;
      case 102:
        keyCharSet = charSetF;
        return 16;
      case 103:
        keyCharSet = charSetG;
        return 32;
      case 104:
        keyCharSet = charSetH;
        return 64;
      case 105:
        keyCharSet = charSetI;
        return 2;
      case 106:
        keyCharSet = charSetJ;
        return 1024;
      case 107:
        keyCharSet = charSetK;
        return 2;
      case 108:
        keyCharSet = charSetL;
        return 2;
      case 109:
        keyCharSet = charSetM;
        return 1;
      case 110:
        keyCharSet = charSetN;
        return 512;
      case 111:
        keyCharSet = charSetO;
        return 2;
      case 112:
        keyCharSet = charSetP;
        return 2;
      case 113:
        // Literal 0 here equals charSetQ.
        keyCharSet = 0;
        return 2;
      case 114:
        keyCharSet = charSetR;
        return 2;
      case 115:
        keyCharSet = charSetS;
        return 2;
      case 116:
        keyCharSet = charSetT;
        return 4;
      case 117:
        keyCharSet = charSetU;
        return 2048;
      case 118:
        keyCharSet = charSetV;
        return 128;
      case 119:
        keyCharSet = charSetW;
        return 2;
      case 120:
        keyCharSet = charSetX;
        return 2;
      case 121:
        keyCharSet = charSetY;
        return 8;
      case 122:
        keyCharSet = charSetZ;
        return 2;
    }
    return 0;
  }

  public static int getKeyFlags() {
    return keyState;
  }

  public static void resetKeys() {
    keyState = 0;
    keyCharSet = -1;
    holdStartTime = 0L;
  }

  public static void clearKeyFlags(int flags) {
    keyState &= ~flags;
  }

  public static boolean isKeyHeld(int flag) {
    if ((keyState & flag) != 0) return true;
    return false;
  }

  public static boolean anyKeyHeld() {
    if (keyState != 0) return true;
    return false;
  }

  /**
   * Clears the flag when it is set, so a single press is reported once until keyPressed sets it
   * again.
   */
  public static boolean consumeKey(int flag) {
    if (isKeyHeld(flag)) {
      clearKeyFlags(flag);
      return true;
    }
    return false;
  }

  /**
   * Index -1 makes the next cycleChar call move to slot 0.
   */
  public static void resetCharIndex() {
    charIndex = (byte)-1;
    lastCharSet = -1;
  }

  /**
   * After more than 1 s without typing, lastCharSet resets so the next key moves on to a new slot;
   * a different key also moves on, except at the last slot, which it overwrites. Example with an
   * empty 3-slot buffer: 'a' moves charIndex from -1 to 0; the current char is not in {'A'}, so
   * the loop ends with i = 1 and 'A' is written. Pressing 'a' again within 1 s keeps slot 0, finds
   * 'A' at i = 0, wraps to 0 and rewrites 'A'. A non-letter key writes 0 into the slot.
   */
  public static void cycleChar(char[] buf) {
    if (System.currentTimeMillis() > lastKeyTime + 1000L) {
      lastCharSet = -1;
    }
    if (charIndex >= buf.length) return;
    if (lastCharSet != keyCharSet && charIndex < buf.length - 1) charIndex++;
    if (charIndex >= 0) {
      char nc = buf[charIndex];
      if (keyCharSet != -1) {
        int i = 0;
        for (i = 0; i < charSets[keyCharSet].length; i++) {
          if (nc == charSets[keyCharSet][i]) {
            i++;
            if (i >= charSets[keyCharSet].length) i = 0;
            nc = charSets[keyCharSet][i];
            break;
          }
        }
        // current char is not in the set: start with its first char
        if (i >= charSets[keyCharSet].length) nc = charSets[keyCharSet][0];
      } else nc = 0;
      buf[charIndex] = nc;
      lastCharSet = keyCharSet;
      lastKeyTime = System.currentTimeMillis();
    }
  }

  /**
   * Sets flags as if their keys were pressed; they stay set until cleared or consumed.
   */
  public static void setKeyFlags(int flags) {
    keyState |= flags;
  }

}
