/*
 * Provides the base for game screens that all share one MIDP Canvas: the first instance creates a
 * DisplayCanvas and makes it current, and every instance reads one set of static input, clip and
 * pause state. processEvents drains the queued key and pointer events. It passes them to
 * currentCanvas's keyPressed and keyReleased, which build the keyState bitmask, while lastKeyState
 * keeps the value from before the drain. paintCanvas does nothing until ready is set. After that
 * it draws the subclass's paintScreen, then a pause overlay and a loading bar when those flags are
 * on. Clip rectangles nest on a small stack whose current top is fullClip.
 */
package screen;

import com.dorbeno.j2me.game.CricketMatch;
import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class GameCanvas {
   /**
    * Gates painting and key handling; it stays false until a subclass sets it, and awaitReady
    * blocks on it.
    */
   public boolean ready = false;
   public static GameCanvas currentCanvas;
   /**
    * Clip rectangle in force for text drawing; pushClip and popClip swap it with the entries of
    * clipStack.
    */
   public static Rect fullClip;
   public static int screenWidth;
   public static int screenHeight;
   /**
    * Pointer presses at or below this y (152 with the default 176-pixel height) do not arm a tap.
    */
   private static int bottomLimit;
   private static int maxClips;
   /**
    * Holds the clips saved by pushClip; its length of maxClips caps nesting at five.
    */
   private static Rect[] clipStack;
   private static int clipDepth;
   /**
    * Horizontal scale from a 240 by 320 layout to the screen in 16.16 fixed point, where 65536
    * means 1.0.
    */
   private static int scaleFixedX;
   /**
    * Vertical counterpart of scaleFixedX, derived from the 320-pixel layout height.
    */
   public static int scaleFixedY;
   /**
    * Nesting counter raised by pushState and lowered by popState.
    */
   public static int pauseDepth;
   private static int paintCount;
   /**
    * Bitmask of held inputs built by keyPressed and keyReleased; bit 1 is up, 2 left, 4 right, 8
    * down, 16 select and 131072 any digit key.
    */
   public static int keyState;
   /**
    * Copy of keyState taken at the start of processEvents, so comparing the two shows which bits
    * changed during the latest drain.
    */
   public static int lastKeyState;
   /**
    * Digit 0 to 9 of the last key pressed, or -1 when that press was not a number key.
    */
   public static int lastDigit;
   private static int queueSize;
   /**
    * Parallel to keyStateQueue: each slot holds the key code or packed pointer position of the
    * event whose kind sits at the same index; both hold 32 slots.
    */
   private static int[] keyQueue;
   /**
    * Event kind for each queued slot, read by processEvents.
    */
   private static int[] keyStateQueue;
   private static DisplayCanvas displayCanvas;
   private static int pointerX;
   private static int pointerY;
   public static boolean paused;
   public static String loadingSuffix;
   /**
    * Set when a pointer tap synthesised a press of key 53, so that the next processEvents releases
    * it.
    */
   private static boolean tapPressed;

   /**
    * Only the first instance creates and shows the DisplayCanvas; later instances reuse it.
    */
   public GameCanvas() {
      if(displayCanvas == null) {
         displayCanvas = new DisplayCanvas();
         Application.display.setCurrent(displayCanvas);
      }

   }

   public abstract void paintScreen(Graphics graphics);

   /**
    * Polls every 50 ms until ready is true; exceptions from sleep are ignored, so it returns only
    * once ready is set.
    */
   public final void awaitReady() {
      while(!this.ready) {
         try {
            Thread.sleep(50L);
         } catch (Exception e) {
            ;
         }
      }

   }

   /**
    * Ratios come from the static screenWidth and screenHeight. With 132 by 176, 132/240 and
    * 176/320 both give 0.55, about 36044 in 16.16.
    */
   public static void updateScale(int width, int height) {
      scaleFixedX = FixedMath.div(screenWidth << 16, 240 << 16);
      scaleFixedY = FixedMath.div(screenHeight << 16, 320 << 16);
   }

   /**
    * With scale 0.55, 101 maps to about 55.55 and returns 55. For -101 the sign split returns -55,
    * rounding toward zero where a plain shift of the negative product would give -56.
    */
   public static int toScreenX(int value) {
      int scaled;
      return (scaled = FixedMath.mul(scaleFixedX, value << 16)) < 0?-(-scaled >> 16):scaled >> 16;
   }

   /**
    * Same rounding toward zero as toScreenX, using the vertical scale.
    */
   public static int toScreenY(int value) {
      int scaled;
      return (scaled = FixedMath.mul(scaleFixedY, value << 16)) < 0?-(-scaled >> 16):scaled >> 16;
   }

   public final void paintCanvas(Graphics graphics) {
      if(this.ready) {
         // Clips left pushed by the previous frame are discarded so every frame starts from the
         // bottom clip.
         while(clipDepth > 0) {
            popClip();
         }

         // paintScreen is skipped while loading, and its exceptions are printed and swallowed so
         // the overlays below still draw.
         try {
            if(!Application.loading) {
               this.paintScreen(graphics);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         Graphics target;
         if(paused) {
            target = graphics;
            // When the sprite code has changed the clip, it is reset to a rectangle twice the
            // screen size so the overlay is not cut off.
            if(SpriteSheet.clipDirty) {
               graphics.setClip(0, 0, screenWidth << 1, screenHeight << 1);
               SpriteSheet.clipDirty = false;
            }

            target.setColor(0);

            // Every second row is drawn black to dim the frame behind the pause box.
            for(int line = 0; line < screenHeight; line += 2) {
               target.drawLine(0, line, screenWidth, line);
            }

            if(ScreenCanvas.pauseFont != null) {
               short firstWidth = ScreenCanvas.pauseFont.stringWidth("Paused: Press 5");
               short secondWidth = ScreenCanvas.pauseFont.stringWidth("To Continue");
               // Box width is the wider line plus 16, and the height is two font lines plus 8 of
               // padding. For example, widths 90 and 60 give 106, placed at x 13 on a 132-wide
               // screen.
               int boxWidth = FixedMath.max(firstWidth, secondWidth) + 16;
               int boxHeight = ScreenCanvas.pauseFont.height() << 1;
               int boxX = (screenWidth - boxWidth) / 2;
               int boxY = screenHeight / 2 - ScreenCanvas.pauseFont.height();
               target.setColor(13004800);
               target.fillRect(boxX, boxY - 4, boxWidth, boxHeight + 8);
               target.setColor(16711680);
               target.drawRect(boxX, boxY - 4, boxWidth, boxHeight + 8);
               target.drawRect(boxX - 1, boxY - 5, boxWidth + 2, boxHeight + 10);
               ScreenCanvas.pauseFont.drawString(target, "Paused: Press 5", (screenWidth - firstWidth) / 2, boxY, fullClip);
               ScreenCanvas.pauseFont.drawString(target, "To Continue", (screenWidth - secondWidth) / 2, screenHeight / 2, fullClip);
            }
         }

         if(Application.loading) {
            target = graphics;
            if(SpriteSheet.clipDirty) {
               graphics.setClip(0, 0, screenWidth << 1, screenHeight << 1);
               SpriteSheet.clipDirty = false;
            }

            if(ScreenCanvas.loadingFont != null) {
               short textWidth = ScreenCanvas.loadingFont.stringWidth("LOADING...");
               // Bar height is one font line plus 2, with barY chosen so the bar sits at the
               // bottom edge. The white area starts 4 pixels higher and gets a 2-pixel black top
               // line; centring uses only the "LOADING..." width, so a suffix extends to the
               // right.
               int barHeight = ScreenCanvas.loadingFont.height() + 2;
               int barY = screenHeight - barHeight;
               target.setColor(16777215);
               target.fillRect(0, barY - 4, screenWidth, barHeight + 8);
               target.setColor(0);
               target.fillRect(0, barY - 4, screenWidth, 2);
               ScreenCanvas.loadingFont.drawString(target, "LOADING..." + loadingSuffix, (screenWidth - textWidth) / 2, barY + (barHeight - ScreenCanvas.loadingFont.height()) / 2, fullClip);
            }

            // Records whether the loading bar was drawn in this paint.
            Application.loadingShown = true;
         } else {
            Application.loadingShown = false;
         }

         ++paintCount;
      }
   }

   /**
    * Ignored until ready. One key can set bits from three sources: fixed key codes, its MIDP game
    * action, and its own key code.
    */
   protected void keyPressed(int keyCode) {
      if(this.ready) {
         Application.idle = false;
         lastDigit = -1;
         // Codes 48 to 57 are the MIDP number keys 0 to 9; the digit is kept and bit 131072 is set
         // for any of them.
         if(keyCode >= 48 && keyCode <= 57) {
            lastDigit = keyCode - 48;
            keyState |= 131072;
         }

         if(keyCode == -1) {
            keyState |= 32768;
         }

         if(keyCode == -4 || keyCode == -999) {
            keyState |= 65536;
         }

         try {
            // Game actions UP, LEFT, RIGHT, DOWN and FIRE give bits 1, 2, 4, 8 and 16. FIRE is
            // skipped for codes -1, -4 and -999 so those keys set only their own bits.
            switch(getGameAction2(keyCode)) {
            case 1:
               keyState |= 1;
               break;
            case 2:
               keyState |= 2;
               break;
            case 5:
               keyState |= 4;
               break;
            case 6:
               keyState |= 8;
               break;
            case 8:
               if(keyCode != -1 && keyCode != -4 && keyCode != -999) {
                  keyState |= 16;
               }
               break;
            default:
               break;
            }

            // Number keys 2, 4, 6, 8 and 5 repeat the direction and select bits. Keys 1, 3, 7, 9,
            // 0, # and * get bits 32, 64, 128, 256, 4096, 8192 and 16384.
            switch(keyCode) {
            case 35:
               keyState |= 8192;
               break;
            case 42:
               keyState |= 16384;
               break;
            case 48:
               keyState |= 4096;
               break;
            case 49:
               keyState |= 32;
               break;
            case 50:
               keyState |= 1;
               break;
            case 51:
               keyState |= 64;
               break;
            case 52:
               keyState |= 2;
               break;
            case 53:
               keyState |= 16;
               break;
            case 54:
               keyState |= 4;
               break;
            case 55:
               keyState |= 128;
               break;
            case 56:
               keyState |= 8;
               break;
            case 57:
               keyState |= 256;
               break;
            default:
               break;
            }
         } catch (Exception e) {
            ;
         }
      }
   }

   /**
    * Clears each bit keyPressed sets for this code using complement masks. -33281 is ~(32768 |
    * 512), which also drops the 512 bit ScreenCanvas sets for code -1, and -66561 is ~(65536 |
    * 1024).
    */
   protected void keyReleased(int keyCode) {
      if(this.ready) {
         if(keyCode == -1) {
            keyState &= -33281;
         }

         if(keyCode == -4 || keyCode == -999) {
            keyState &= -66561;
         }

         if(keyCode >= 48 && keyCode <= 57) {
            keyState &= -131073;
         }

         try {
            switch(getGameAction2(keyCode)) {
            case 1:
               keyState &= -2;
               break;
            case 2:
               keyState &= -3;
               break;
            case 5:
               keyState &= -5;
               break;
            case 6:
               keyState &= -9;
               break;
            case 8:
               keyState &= -17;
               break;
            default:
               break;
            }

            // A release clears a bit even if another held key also set it; releasing key 2 while
            // UP is held clears bit 1.
            switch(keyCode) {
            case 35:
               keyState &= -8193;
               break;
            case 42:
               keyState &= -16385;
               break;
            case 48:
               keyState &= -4097;
               break;
            case 49:
               keyState &= -33;
               break;
            case 50:
               keyState &= -2;
               break;
            case 51:
               keyState &= -65;
               break;
            case 52:
               keyState &= -3;
               break;
            case 53:
               keyState &= -17;
               break;
            case 54:
               keyState &= -5;
               break;
            case 55:
               keyState &= -129;
               break;
            case 56:
               keyState &= -9;
               break;
            case 57:
               keyState &= -257;
               break;
            default:
               break;
            }
         } catch (Exception e) {
            ;
         }

      }
   }

   /**
    * Saves the current clip and makes clip current; a sixth push without a pop overruns clipStack
    * and throws.
    */
   public static void pushClip(Rect clip) {
      clipStack[clipDepth++] = fullClip;
      fullClip = clip;
   }

   /**
    * Restores the last saved clip and drops the stack's reference; does nothing on an empty stack.
    */
   public static void popClip() {
      if(clipDepth > 0) {
         fullClip = clipStack[clipDepth - 1];
         clipStack[--clipDepth] = null;
      }

   }

   public static void processEvents() {
      lastKeyState = keyState;
      // The release matching a tap's synthetic press of key 53 is applied here, one drain after
      // the press, so that press stays visible for one frame.
      if(tapPressed) {
         tapPressed = false;
         if(currentCanvas != null) {
            currentCanvas.keyReleased(53);
         }
      }

      for(int index = 0; index < queueSize; ++index) {
         // While paused, every queued event is dropped except a release of key 53, which unpauses
         // and resumes the application.
         if(paused) {
            if(keyStateQueue[index] == 2 && keyQueue[index] == 53) {
               paused = false;
               Application.instance.resume();
            }
         } else {
            // queued events: 1 key down, 2 key up, 3 and 4 pointer positions packed as x << 16 | y
            switch(keyStateQueue[index]) {
            case 1:
               currentCanvas.keyPressed(keyQueue[index]);
               break;
            case 2:
               currentCanvas.keyReleased(keyQueue[index]);
               break;
            case 3: {
               int x = keyQueue[index] >> 16;
               int y = keyQueue[index] & 0xffff;
               pointerX = x;
               pointerY = y;
               // Only a press above bottomLimit arms a tap through bit 2048.
               if(pointerY < bottomLimit) {
                  keyState |= 2048;
               }
               break;
            }
            case 4: {
               GameCanvas canvas = currentCanvas;
               // A release within 2 pixels of the press in each axis counts as a tap, such as a
               // press at (50,60) released at (52,58).
               int x = keyQueue[index] >> 16;
               int y = keyQueue[index] & 0xffff;
               // a tap that stays in place acts as the select key
               if(FixedMath.abs(pointerX - x) < 3 && FixedMath.abs(pointerY - y) < 3 && (keyState & 2048) != 0) {
                  // The matching release for this synthesised press is applied on the next call.
                  canvas.keyPressed(53);
                  tapPressed = true;
               }

               // Bit 2048 is cleared on every release, so each tap needs its own press.
               keyState &= -2049;
               break;
            }
            default:
               break;
            }
         }
      }

      // The match screen reads input only after the whole queue has been applied.
      if(currentCanvas == GameApp.matchCanvas) {
         CricketMatch.updateInput();
      }

      // Each event is consumed once; the queue starts empty for the next drain.
      queueSize = 0;
   }

   /**
    * Input is cleared whenever either the new or the old canvas is non-null, so keys held across a
    * switch are not carried over.
    */
   public static void setActive(GameCanvas canvas) {
      if(canvas != null) {
         resetInput();
      }

      if(currentCanvas != null) {
         resetInput();
      }

      currentCanvas = canvas;
   }

   /**
    * Besides lowering pauseDepth and clearing input, restarts the application timer when an
    * application instance exists.
    */
   protected static void popState() {
      --pauseDepth;
      if(Application.instance != null) {
         Application.instance.resetTimer();
      }

      resetInput();
   }

   protected static void pushState() {
      ++pauseDepth;
      resetInput();
   }

   /**
    * Clears held bits, previous bits, the last digit and any pending queued events.
    */
   public static void resetInput() {
      queueSize = 0;
      keyState = 0;
      lastDigit = -1;
      lastKeyState = 0;
   }

   /**
    * Only sets the flag; processEvents then drops input and paintCanvas draws the overlay until
    * key 5 is released.
    */
   public static void pauseGame() {
      paused = true;
   }

   /**
    * Requests a repaint without waiting; flushRepaint also calls serviceRepaints to wait for it
    * and swallows exceptions.
    */
   public static void repaintCanvas() {
      if(displayCanvas != null) {
         ((Canvas)displayCanvas).repaint();
      }

   }

   public static void flushRepaint() {
      if(displayCanvas != null) {
         Canvas canvas = (Canvas)displayCanvas;

         try {
            canvas.repaint();
            canvas.serviceRepaints();
         } catch (Exception e) {
            ;
         }
      }

   }

   /**
    * Returns 0 if there is no display canvas or getGameAction throws, as MIDP does for invalid key
    * codes; 0 matches none of the actions the key handlers test.
    */
   public static int getGameAction2(int keyCode) {
      int action = 0;

      try {
         action = ((Canvas)displayCanvas).getGameAction(keyCode);
      } catch (Exception e) {
         ;
      }

      return action;
   }

   static int getQueueSize() {
      return queueSize;
   }

   static int[] getKeyQueue() {
      return keyQueue;
   }

   static int[] getKeyStateQueue() {
      return keyStateQueue;
   }

   /**
    * Increments the event count and returns the new count.
    */
   static int nextQueueIndex() {
      return ++queueSize;
   }

   static {
      // Defaults describe a 132 by 176 screen with scale 1.0 (65536) until updateScale runs.
      fullClip = new Rect(0, 0, 132, 176);
      screenWidth = 132;
      screenHeight = 176;
      bottomLimit = screenHeight - 24;
      maxClips = 5;
      clipStack = new Rect[maxClips];
      clipDepth = 0;
      scaleFixedX = 65536;
      scaleFixedY = 65536;
      pauseDepth = 0;
      paintCount = 0;
      keyState = 0;
      lastKeyState = 0;
      lastDigit = -1;
      keyQueue = new int[32];
      keyStateQueue = new int[32];
      displayCanvas = null;
      paused = false;
      loadingSuffix = "";
   }
}
