/*
 * Draws the game's full-screen canvas through one shared back buffer and turns key and touch
 * events into bit masks that the game reads once per frame. Each paint either renders the subclass
 * scene, or draws a grayed snapshot of it with a two-line message, or draws a loading notice. It
 * then copies the buffer to the screen, or shows a notice whenever the canvas is not 360x480. Key
 * and pointer handlers set and clear bits in keyState and record short taps in keyEdges. The game
 * brackets each frame with saveKeyState and restoreKeyState so the isKey queries compare stable
 * snapshots. All state is static and shared by every instance.
 */
package com.dorbeno.j2me.lib.canvas;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.game.GameConfig;
import com.dorbeno.j2me.game.GameInput;
import com.dorbeno.j2me.game.GameScreen;
import com.dorbeno.j2me.lib.device.DeviceControl;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.text.StringTable;
import com.dorbeno.j2me.lib.ui.BitmapFont;
import com.dorbeno.j2me.lib.ui.scene.SceneManager;
import com.dorbeno.j2me.lib.ui.scene.SoftButtons;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class GameView extends GameCanvas {
   /**
    * Current clip rectangle used for font drawing; pushClip narrows it and popClip restores it,
    * and paint resets it to the base rectangle at the start of each frame.
    */
   public static ClipRect viewport = new ClipRect(0, 0, 360, 480);
   public static int screenWidth = 360;
   public static int screenHeight = 480;
   public static int bottomBarHeight = 60;
   /**
    * Set once in the static initializer from the initial 480 height minus the 60-pixel bar, which
    * gives 420.
    */
   public static int playBottom;
   private static int clipStackSize;
   private static ClipRect[] clipStack;
   private static int clipStackTop;
   public static boolean showingOverlay;
   private static boolean keySnapshotting;
   public static boolean resumePending;
   public static boolean loadingDone;
   private static int scaleX;
   public static int scaleY;
   private static Image backBuffer;
   private static Graphics backGraphics;
   public static int showCount;
   private static int frameCount;
   public static int keyState;
   private static int keyEdges;
   private static int previousKeys;
   private static int snapshotReleased;
   private static int snapshotKeys;
   public static boolean cheatActivated;
   /**
    * Corner tap sequence checked by pointerPressed: top-left, top-right, bottom-left,
    * bottom-right, using the digit codes of those keypad positions.
    */
   public static final int[] cheatKeys;
   public static int cheatIndex;
   private static GameView currentCanvas;
   public static int pointerX;
   public static int pointerY;
   public static int pointerDragX;
   public static int pointerDragY;
   private static ClipRect fullClip;
   private static boolean layoutPending;
   private static boolean offscreenRendering;
   private static Image cachedBackground;

   public abstract void renderScene(Graphics graphics);

   public GameView() {
      super(false);
      this.setFullScreenMode(true);

      // Fills every slot of the five-entry clip stack before the real screen size is read;
      // pushClip later overwrites the slots.
      for(int index = 0; index < clipStack.length; ++index) {
         clipStack[index] = new ClipRect(0, 0, screenWidth, screenHeight);
      }

      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      // One off-screen image the size of the canvas; every paint draws into it and copies it to
      // the screen in one step.
      backBuffer = Image.createImage(screenWidth, screenHeight);
      backGraphics = backBuffer.getGraphics();
   }

   // 16.16 fixed-point scale factors relative to a 240x320 base layout
   public static void updateScale(int width, int height) {
      // The shifted value is divided by 240 or 320 in 16.16 form, so a 360-pixel width gives
      // (360<<16)/240 = 98304, which is 1.5.
      scaleX = (int)(((long)(screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16) << 16) / 15728640L);
      scaleY = (int)(((long)(screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16) << 16) / 20971520L);
   }

   public static int toScreenX(int value) {
      // Converts the layout coordinate to 16.16 and multiplies by the scale; when bit 27 of their
      // XOR is set, the product is formed on negated operands so that its shift truncates toward
      // zero. With scaleX 98304, value 10 becomes 655360, times 1.5 gives 983040, and the integer
      // part is 15.
      int fixedValue = value < 0 ? -(-value << 16) : value << 16;
      int scaled = ((scaleX ^ fixedValue) & 134217728) != 0
            ? -(int)((long)-scaleX * fixedValue >> 16)
            : (int)((long)scaleX * fixedValue >> 16);
      // Negative results drop their fraction toward zero, so -1.5 becomes -1 rather than -2.
      if (scaled < 0) {
         return -(-scaled >> 16);
      }

      return scaled >> 16;
   }

   public static int toScreenY(int value) {
      // Same 16.16 multiply as toScreenX, using the vertical factor.
      int fixedValue = value < 0 ? -(-value << 16) : value << 16;
      int scaled = ((scaleY ^ fixedValue) & 134217728) != 0
            ? -(int)((long)-scaleY * fixedValue >> 16)
            : (int)((long)scaleY * fixedValue >> 16);
      if (scaled < 0) {
         return -(-scaled >> 16);
      }

      return scaled >> 16;
   }

   /**
    * Saves the current viewport in the next stack slot and then intersects it with rect. With
    * viewport 0,0,360,480 and rect 100,50,400,100, the result is 100,50,260,100. The stack has
    * five slots, so each push needs a matching popClip.
    */
   public static void pushClip(ClipRect rect) {
      clipStack[clipStackTop].x = viewport.x;
      clipStack[clipStackTop].y = viewport.y;
      clipStack[clipStackTop].width = viewport.width;
      clipStack[clipStackTop].height = viewport.height;
      int right = rect.x + rect.width;
      int bottom = rect.y + rect.height;
      int viewportRight = viewport.x + viewport.width;
      int viewportBottom = viewport.y + viewport.height;
      viewport.x = rect.x > viewport.x ? rect.x : viewport.x;
      viewport.y = rect.y > viewport.y ? rect.y : viewport.y;
      // Right and bottom edges are the smaller of the two rectangles' edges; if the rectangles do
      // not overlap, the width or height comes out zero or negative.
      viewport.width = (short)((right < viewportRight ? right : viewportRight) - viewport.x);
      viewport.height = (short)((bottom < viewportBottom ? bottom : viewportBottom) - viewport.y);
      ++clipStackTop;
   }

   public static void popClip() {
      // Popping with nothing saved leaves the viewport unchanged.
      if (clipStackTop > 0) {
         --clipStackTop;
         viewport.x = clipStack[clipStackTop].x;
         viewport.y = clipStack[clipStackTop].y;
         viewport.width = clipStack[clipStackTop].width;
         viewport.height = clipStack[clipStackTop].height;
      }

   }

   public static void show(GameView view) {
      // Remembered so repaintCurrent can force a synchronous redraw of whichever view was last
      // shown.
      currentCanvas = view;
      Application.display.setCurrent(view);
   }

   public static void repaintCurrent() {
      if (currentCanvas != null) {
         currentCanvas.repaint();
         currentCanvas.serviceRepaints();
      }

   }

   public void paint(Graphics graphics) {
      // While createBackground renders the scene into its own image, platform paints draw nothing,
      // not even the back buffer.
      if (offscreenRendering) {
         return;
      }

      Graphics screen = graphics;
      Graphics back = backGraphics;
      // When a wrong-size notice is pending, scene, overlay and loading drawing are skipped and
      // only the size check below runs.
      if (!layoutPending) {
         while(clipStackTop > 0) {
            popClip();
         }

         if (showingOverlay) {
            // The scene is captured and grayed only on the first overlay frame; later overlay
            // frames reuse the cached image until a normal frame clears it.
            if (cachedBackground == null && (cachedBackground = createBackground()) != null) {
               cachedBackground = ImageEffects.toGrayscale(cachedBackground, 0, 0, screenWidth, screenHeight);
            }

            if (cachedBackground != null) {
               if (RenderState.clipDirty) {
                  // drawHatch leaves a narrow clip behind and sets clipDirty, so the full clip is
                  // restored before more drawing; the clip size is twice the screen.
                  back.setClip(0, 0, screenWidth << 1, screenHeight << 1);
                  RenderState.clipDirty = false;
               }

               back.drawImage(cachedBackground, 0, 0, 20);
            } else {
               // If the scene could not be captured, a hatch pattern stands in for the grayed
               // background.
               ImageEffects.drawHatch(back, 0, 0, 0, screenWidth, screenHeight);
            }

            if (RenderState.clipDirty) {
               back.setClip(0, 0, screenWidth << 1, screenHeight << 1);
               RenderState.clipDirty = false;
            }

            if (SceneManager.assets != null) {
               BitmapFont font = SceneManager.font;
               int firstWidth = font.width(StringTable.get(232) + "");
               int secondWidth = font.width(StringTable.get(231) + "");
               // The box fits the wider of the two strings plus 16 pixels of padding but never
               // exceeds the screen; it is two text lines tall plus 4 pixels above and below.
               int textWidth = (firstWidth > secondWidth ? firstWidth : secondWidth) + 16;
               int boxWidth = textWidth < screenWidth ? textWidth : screenWidth;
               int boxHeight = font.height() << 1;
               int boxX = (screenWidth - boxWidth) / 2;
               int textY = screenHeight / 2 - font.height();
               back.setColor(0);
               back.fillRect(boxX, textY - 4, boxWidth, boxHeight + 8);
               back.setColor(16777215);
               back.drawRect(boxX, textY - 4, boxWidth - 2, boxHeight + 8);
               back.drawRect(boxX - 1, textY - 5, boxWidth, boxHeight + 10);
               font.draw(back, StringTable.get(232) + "", (screenWidth - firstWidth) / 2, textY, viewport);
               font.draw(back, StringTable.get(231) + "", (screenWidth - secondWidth) / 2, screenHeight / 2, viewport);
            }
         } else if (!Application.loading) {
            if (cachedBackground != null) {
               cachedBackground = null;
            }

            try {
               // An exception from the scene is printed and swallowed so the frame still reaches
               // the screen.
               renderScene(back);
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         // The loading notice is drawn over whatever the branches above left in the buffer, and
         // loadingShown records whether this frame carried it.
         if (Application.loading) {
            if (RenderState.clipDirty) {
               back.setClip(0, 0, screenWidth << 1, screenHeight << 1);
               RenderState.clipDirty = false;
            }

            back.setColor(0);
            back.fillRect(0, 0, screenWidth, screenHeight);
            String text = StringTable.get(199) + "";
            int textWidth;
            int lineHeight;
            // Falls back to the platform default font when the bitmap font is not yet loaded.
            if (SceneManager.font != null) {
               textWidth = SceneManager.font.width(text);
               lineHeight = SceneManager.font.height() + 2;
            } else {
               textWidth = Font.getDefaultFont().stringWidth(text);
               lineHeight = Font.getDefaultFont().getHeight() + 2;
            }

            // Subtraction binds tighter than the shift, so this centres the text: (360 - 100) >> 1
            // = 130.
            int textX = screenWidth - textWidth >> 1;
            int textY = screenHeight - lineHeight >> 1;
            back.setColor(0);
            back.fillRect(0, textY - 4, screenWidth, lineHeight + 8);
            if (SceneManager.font != null) {
               SceneManager.font.draw(back, text, textX, textY, viewport);
            } else {
               back.setFont(Font.getDefaultFont());
               back.drawString(text, textX, textY, 20);
            }

            Application.loadingShown = true;
         } else {
            Application.loadingShown = false;
         }
      }

      // Only the 360x480 layout is supported; any other size shows a notice and pauses the game
      if (this.getWidth() == 360 && this.getHeight() == 480) {
         layoutPending = false;
      } else {
         BitmapFont font = SceneManager.font;
         int width = this.getWidth();
         int height = this.getHeight();
         if (font != null) {
            int firstWidth = font.width(StringTable.get(23) + "");
            int secondWidth = font.width(StringTable.get(24) + "");
            int thirdWidth = font.width(StringTable.get(25) + "");
            int boxWidth = (firstWidth > secondWidth ? firstWidth : secondWidth) + 16;
            int lineHeight = font.height();
            int boxHeight = lineHeight * 3;
            int boxX = (width - boxWidth) / 2;
            int boxY = height / 2 - boxHeight / 2;
            back.setColor(16777215);
            back.fillRect(0, 0, width, height);
            back.setColor(13004800);
            back.fillRect(boxX, boxY - 4, boxWidth, boxHeight + 8);
            back.setColor(16711680);
            back.drawRect(boxX, boxY - 4, boxWidth, boxHeight + 8);
            back.drawRect(boxX - 1, boxY - 5, boxWidth + 2, boxHeight + 10);
            font.draw(back, StringTable.get(23) + "", (width - firstWidth) / 2, boxY, fullClip);
            font.draw(back, StringTable.get(24) + "", (width - secondWidth) / 2, boxY + lineHeight, fullClip);
            font.draw(back, StringTable.get(25) + "", (width - thirdWidth) / 2, boxY + (lineHeight << 1), fullClip);
         }

         // Stays set until a later paint sees the supported size; meanwhile key and pointer
         // handlers ignore input and the scene controller is paused.
         layoutPending = true;
         Application.sceneController.pause();
      }

      // Runs for every frame, including the notice frames.
      screen.drawImage(backBuffer, 0, 0, 20);
      ++frameCount;
   }

   public void tick() {
   }

   protected void hideNotify() {
      // Counts nested show and hide notifications; the game pauses only once no show is left
      // outstanding.
      --showCount;
      if (Application.sceneController != null && showCount <= 0) {
         Application.sceneController.pause();
      }

      // Clears key state so a key held while the canvas was hidden does not stay down.
      clearKeys();
      super.hideNotify();
   }

   protected void showNotify() {
      if (showingOverlay) {
         DeviceControl.setState(0);
      }

      ++showCount;
      clearKeys();
      super.showNotify();
   }

   /**
    * Freezes this frame's held keys and short taps; the three query methods below read only these
    * snapshots until restoreKeyState.
    */
   public static void saveKeyState() {
      snapshotKeys = keyState;
      snapshotReleased = keyEdges;
      keySnapshotting = true;
   }

   public static void restoreKeyState() {
      keySnapshotting = false;
      // Drops the taps this frame consumed while keeping any that arrived after the snapshot, and
      // makes this frame's keys the baseline for the next press and release tests.
      keyEdges &= ~snapshotReleased;
      previousKeys = snapshotKeys;
      // Resumes the scene after the overlay closes; while loadingDone is true the flag stays set,
      // so every restore resumes again.
      if (resumePending) {
         Application.sceneController.resume();
         if (!loadingDone) {
            resumePending = false;
         }
      }

   }

   public static boolean wasKeyTouched(int mask) {
      // True when the key was held at the snapshot or was tapped and released since the previous
      // one.
      return ((snapshotKeys | snapshotReleased) & mask) != 0;
   }

   public static boolean isKeyPressed(int mask) {
      // A press is a bit set now but not in the previous snapshot. A tap recorded in
      // snapshotReleased also counts, so a press and release inside one frame is not lost.
      return (((snapshotKeys ^ previousKeys) & snapshotKeys) & mask) != 0 || (snapshotReleased & mask) != 0;
   }

   public static boolean isKeyReleased(int mask) {
      // A release is a bit set in the previous snapshot and clear now, or a recorded tap.
      return (((snapshotKeys ^ previousKeys) & previousKeys) & mask) != 0 || (snapshotReleased & mask) != 0;
   }

   public final void keyPressed(int keyCode) {
      if (layoutPending) {
         return;
      }

      if (!Application.inputEnabled) {
         return;
      }

      Application.pendingInput = false;
      if (showingOverlay) {
         return;
      }

      // Only these game actions set bits here. Releases are also matched through getGameAction
      // and the digit keys below.
      try {
         // MIDP game actions UP, LEFT, RIGHT, DOWN and FIRE map to bits 1, 2, 4, 8 and 16;
         // getGameAction can throw for codes that have no mapping, which is why the call sits
         // inside a try.
         switch(this.getGameAction(keyCode)) {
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
            keyState |= 16;
            break;
         default:
            break;
         }
      } catch (Exception e) {
      }

      (new StringBuffer()).append("keyPressed ::").append(keyCode);
      // Runs after every press that passed the guards above, including keys that set no bit.
      Application.sceneController.notifyInput();
   }

   public final void keyReleased(int keyCode) {
      super.keyReleased(keyCode);
      if (layoutPending) {
         return;
      }

      if (!Application.inputEnabled) {
         return;
      }

      // While the overlay shows, releasing the 5 key dismisses it and nothing else is processed.
      if (showingOverlay && keyCode == 53) {
         hideOverlay();
         return;
      }

      int previousState = keyState;
      if (keyCode == 113) {
         // Each negative constant is the complement of one bit; these two clear the bits that
         // pointerPressed sets for soft buttons 0 and 1.
         keyState &= -32769;
      }

      if (keyCode == 112) {
         keyState &= -65537;
      }

      if (keyCode >= 48 && keyCode <= 57) {
         // Any digit release clears bit 131072.
         keyState &= -131073;
      }

      try {
         switch(this.getGameAction(keyCode)) {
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

         // Digit releases also clear the matching direction bits: 2 up, 4 left, 6 right, 8 down
         // and 5 fire. 1, 3, 7, 9, 0, * and # each clear a bit of their own.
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
      }

      int changed;
      // Bits that this release cleared and that the current snapshot does not show as held are
      // recorded as taps, so isKeyPressed still sees them on the next frame.
      if ((changed = previousState ^ keyState) != 0 && (changed & snapshotKeys) == 0) {
         keyEdges |= changed;
      }

   }

   public static void clearKeys() {
      keyState = 0;
      keyEdges = 0;
      snapshotKeys = 0;
      previousKeys = 0;
      snapshotReleased = 0;
   }

   protected final void pointerPressed(int x, int y) {
      if (layoutPending) {
         return;
      }

      // The press point is kept in pointerX/Y and also starts the drag position, which later drags
      // and the release overwrite.
      pointerX = x;
      pointerDragX = x;
      pointerY = y;
      pointerDragY = y;
      // Bit 2048 stays set while the screen is touched.
      keyState |= 2048;
      // Any tap on the overlay dismisses it and discards all key state, so the tap does not reach
      // the scene.
      if (showingOverlay) {
         hideOverlay();
         clearKeys();
         return;
      }

      if (SoftButtons.buttons != null) {
         // Button 0 is tested first, so a point inside both buttons sets only bit 32768.
         if (SoftButtons.buttons[0] != null && SoftButtons.buttons[0].contains(x, y)) {
            keyState |= 32768;
         } else if (SoftButtons.buttons[1] != null && SoftButtons.buttons[1].contains(x, y)) {
            keyState |= 65536;
         }
      }

      if (SceneManager.currentScene != GameConfig.Scenes.SCENE_A
            && SceneManager.currentScene != GameConfig.Scenes.SCENE_B
            && SceneManager.currentScene != GameApp.gameScreen) {
         // Tapping the corners in the order of cheatKeys activates the cheat
         int cornerKey = 0;
         // The top band is a quarter of screenWidth tall and the bottom band lies in the quarter
         // of screenHeight above playBottom; at 360x480 these are y < 90 and 300 < y < 420, with x
         // < 90 or x > 270 selecting a corner.
         if (y < screenWidth >> 2) {
            if (x < screenWidth >> 2) {
               cornerKey = 49;
            } else if (x > screenWidth - (screenWidth >> 2)) {
               cornerKey = 51;
            }
         } else if (y > playBottom - (screenHeight >> 2) && y < playBottom) {
            if (x < screenWidth >> 2) {
               cornerKey = 55;
            } else if (x > screenWidth - (screenWidth >> 2)) {
               cornerKey = 57;
            }
         }

         if (cheatIndex >= cheatKeys.length) {
            cheatIndex = 0;
         }

         // A wrong corner or a tap outside every corner sets cornerKey to 0 and restarts the
         // sequence; completing all four sets cheatActivated and cheatTimer to 90.
         if (cornerKey == cheatKeys[cheatIndex]) {
            ++cheatIndex;
            if (cheatIndex == cheatKeys.length) {
               cheatIndex = 0;
               cheatActivated = true;
               GameConfig.cheatTimer = 90;
            }
         } else {
            cheatIndex = 0;
         }
      }

      if (SceneManager.currentScene == GameApp.gameScreen) {
         GameScreen.press(x, y);
      }

      if (SceneManager.currentScene == GameConfig.Scenes.SCENE_B) {
         GameInput.onPointerPressed(x, y);
      }

   }

   protected final void pointerDragged(int x, int y) {
      if (layoutPending) {
         return;
      }

      pointerDragX = x;
      pointerDragY = y;
      if (SceneManager.currentScene != null && !showingOverlay) {
         if (SceneManager.currentScene == GameApp.gameScreen) {
            GameScreen.drag(x, y);
         }
      }

   }

   protected final void pointerReleased(int x, int y) {
      if (layoutPending) {
         return;
      }

      pointerDragX = x;
      pointerDragY = y;
      keyState &= -2049;
      // A soft-button bit is turned into a tap only when it was not already held in the current
      // snapshot; the held bits are then cleared either way.
      int softReleased = keyState & (32768 | 65536) & ~snapshotKeys;
      keyState &= ~(32768 | 65536);
      keyEdges |= softReleased;
      if (SceneManager.currentScene != null && !showingOverlay) {
         if (SceneManager.currentScene == GameApp.gameScreen) {
            GameScreen.release(x, y);
         }
      }

   }

   public static void showOverlay() {
      showingOverlay = true;
   }

   public static void hideOverlay() {
      // Sets resumePending so the next restoreKeyState resumes the paused scene controller.
      Application.clearInput();
      showingOverlay = false;
      resumePending = true;
   }

   private Image createBackground() {
      try {
         // Set before rendering so platform paints are suppressed during the capture, and cleared
         // on every return path, including failures.
         offscreenRendering = true;
         Image image;
         if ((image = Image.createImage(screenWidth, screenHeight)) == null) {
            offscreenRendering = false;
            return null;
         }

         Graphics graphics;
         if ((graphics = image.getGraphics()) == null) {
            offscreenRendering = false;
            return null;
         }

         // Renders straight into the new image, bypassing paint and the back buffer.
         this.renderScene(graphics);
         offscreenRendering = false;
         return image;
      } catch (Exception e) {
         offscreenRendering = false;
         return null;
      }
   }

   static {
      clipStackSize = 5;
      clipStack = new ClipRect[5];
      clipStackTop = 0;
      showingOverlay = false;
      keySnapshotting = false;
      resumePending = false;
      loadingDone = false;
      scaleX = 65536;
      scaleY = 65536;
      showCount = 0;
      frameCount = 0;
      keyState = 0;
      keyEdges = 0;
      previousKeys = 0;
      snapshotReleased = 0;
      snapshotKeys = 0;
      cheatActivated = false;
      cheatKeys = new int[]{49, 51, 55, 57};
      cheatIndex = 0;
      currentCanvas = null;
      playBottom = screenHeight - bottomBarHeight;
      // A clip rectangle from the origin, used for the wrong-size notice so it does not depend on
      // the current viewport.
      fullClip = new ClipRect(0, 0, screenHeight, screenWidth);
      layoutPending = false;
      offscreenRendering = false;
   }
}
