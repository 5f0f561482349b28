/*
 * Manages a stack of Panel screens on top of GameCanvas, showing the top one and routing key
 * presses to it. setScreen clears the stack, replaceScreen and showMenu push onto it, and
 * popScreen removes the top and shows the one below or calls onEmptyStack. Subclasses learn of
 * each change through onScreenChanged. A shared MessageScreen acts as a confirm menu whose confirm
 * and cancel keys map to stored action codes passed to onMenuAction. keyPressed adds extra
 * keyState bits for certain key codes before the base handler runs, and the active screen then
 * gets the resulting state.
 */
package screen;

import com.dorbeno.j2me.lib.sys.Application;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ScreenCanvas extends GameCanvas implements ScreenListener {
   public Image splashImage = null;
   public static Panel activeScreen;
   public static Panel nextScreen;
   public static boolean initialized = false;
   public static MessageScreen menuScreen = new MessageScreen();
   /**
    * Action passed to onMenuAction when the menu is confirmed; backAction is passed on cancel, and
    * a backAction of -1 disables cancel.
    */
   private static int menuAction = 1;
   public static int backAction = 2;
   public static BitmapFont loadingFont;
   public static BitmapFont normalFont;
   public static BitmapFont pauseFont;
   public static SpriteSheet spriteSheet;
   /**
    * Fill colour used by paintScreen when no screen is active; it stays -1 until setFlags changes
    * it.
    */
   private int backgroundColor = -1;
   /**
    * Per-screen key options, reset on each activation. Bit 1 makes codes -4 and -999 pop the
    * screen, and bit 2 sends code -1 straight to the screen. Any of bits 1, 2 or 4 enables the
    * 512, 1024 and 16 key bits.
    */
   public int inputFlags = 0;

   public ScreenCanvas() {
      instance = this;
      this.screenStack = new Vector();
   }

   public abstract void onEmptyStack();

   public abstract void onScreenChanged(Panel screen);

   public abstract void onScreenEvent(Panel screen, ScreenEvent event);

   /**
    * Stores color as the background fill that paintScreen uses with no active screen.
    */
   public final void setFlags(int color) {
      this.backgroundColor = color;
   }

   /**
    * Drops the old image and runs the collector before loading to lower peak memory. ready is set
    * even if loading fails, so painting and key handling start either way.
    */
   public final void loadSplash(String path) {
      this.splashImage = null;
      System.gc();
      this.splashImage = ImageLoader.load(path);
      this.ready = true;
      if(this.splashImage != null) {
         GameCanvas.repaintCanvas();
      }

   }

   /**
    * Clears the stack first, so the new screen becomes the only entry.
    */
   public final void setScreen(Panel screen) {
      this.screenStack.setSize(0);
      nextScreen = screen;
      screen.reset();
      this.activateScreen();
   }

   public final boolean handleBack() {
      this.popScreen();
      return true;
   }

   /**
    * Clears held keys so the press that closed a screen does not reach the next one. Returns true
    * while a screen remains; when none does, onEmptyStack runs.
    */
   public final boolean popScreen() {
      keyState = 0;
      if(activeScreen != null) {
         activeScreen.hide();
         activeScreen.owner = null;
         this.screenStack.removeElement(activeScreen);
         if(this.screenStack.size() > 0) {
            activeScreen = (Panel)this.screenStack.elementAt(this.screenStack.size() - 1);
            this.onScreenChanged(activeScreen);
            activeScreen.show();
         } else {
            activeScreen = null;
         }
      }

      if(activeScreen == null) {
         this.onEmptyStack();
      }

      return activeScreen != null;
   }

   /**
    * Hides the current screen but keeps it on the stack beneath the new one, so popScreen returns
    * to it.
    */
   public final void replaceScreen(Panel screen) {
      nextScreen = screen;
      this.activateScreen();
   }

   /**
    * inputFlags is reset before onScreenChanged so the subclass can set options for the new
    * screen, and keyState is cleared before show for the same reason as in popScreen.
    */
   public final void activateScreen() {
      if(activeScreen != null) {
         activeScreen.hide();
      }

      activeScreen = nextScreen;

      try {
         activeScreen.owner = this;
      } catch (Exception e) {
         ;
      }

      this.inputFlags = 0;
      this.onScreenChanged(nextScreen);
      keyState = 0;
      activeScreen.show();
      this.screenStack.addElement(nextScreen);
   }

   /**
    * Pushes the shared menuScreen with its text in pauseFont; textPadX and textPadY become its top
    * and height.
    */
   public final void showMenu(String text, int action, int cancelAction, boolean modal) {
      menuAction = action;
      backAction = cancelAction;
      menuScreen.clear();
      menuScreen.layout = 3;
      menuScreen.bounds.y = textPadX;
      menuScreen.bounds.height = textPadY;
      menuScreen.setText(pauseFont, text);
      nextScreen = menuScreen;
      this.activateScreen();
   }

   public void onMenuAction(int action) {
   }

   // side 0 draws the label and icon on the left edge, anything else on the right edge
   public static void drawSoftKey(Graphics graphics, int side, String label, int top, int style, int icon) {
      // Label and icon are centred vertically in a rowHeight row, and the icon is centred in a
      // rowHeight-wide square at the edge. With rowHeight 16, a 10-pixel icon sits 3 pixels in,
      // and the label starts or ends beside that square. labelBounds also serves as the label's
      // clip.
      int textY = top + (rowHeight - normalFont.height()) / 2;
      int iconY = top + (rowHeight - spriteSheet.frameHeight(icon)) / 2;
      int size = rowHeight;
      labelBounds.width = normalFont.stringWidth(label);
      labelBounds.height = normalFont.height();
      labelBounds.y = (short)textY;
      if(side == 0) {
         labelBounds.x = (short)size;
         normalFont.drawString(graphics, label, size, textY, labelBounds);
         short iconWidth = spriteSheet.frameWidth(icon);
         spriteSheet.draw(graphics, icon, (size - iconWidth) / 2, iconY);
      } else {
         labelBounds.x = (short)(screenWidth - labelBounds.width - size);
         normalFont.drawString(graphics, label, screenWidth - labelBounds.width - size, textY, labelBounds);
         short iconWidth = spriteSheet.frameWidth(icon);
         spriteSheet.draw(graphics, icon, screenWidth - size + (size - iconWidth) / 2, iconY);
      }

   }

   /**
    * The background fill happens only with no active screen; the splash is centred using anchor
    * 20, which is Graphics.TOP | Graphics.LEFT.
    */
   public void paintScreen(Graphics graphics) {
      if(activeScreen == null) {
         graphics.setColor(this.backgroundColor);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
      }

      if(activeScreen != null) {
         activeScreen.paint(graphics);
      } else if(this.splashImage != null) {
         graphics.drawImage(this.splashImage, (screenWidth - this.splashImage.getWidth()) / 2, (screenHeight - this.splashImage.getHeight()) / 2, 20);
      }

   }

   // each entry holds an action and its remaining delay
   public void updateLabels() {
      for(int index = 0; index < pendingLabels.size(); ++index) {
         int[] entry = (int[])((int[])pendingLabels.elementAt(index));
         int[] current = entry;
         // Each call subtracts Application.frameTime. Once the delay reaches zero or below, the
         // action fires through instance.onMenuAction and the entry is removed, with index stepped
         // back so the following entry is not skipped.
         entry[1] -= Application.frameTime;
         if(current[1] <= 0) {
            instance.onMenuAction(entry[0]);
            pendingLabels.removeElementAt(index);
            --index;
         }
      }

   }

   /**
    * While paused none of this runs; the base handler still updates keyState but the screen is not
    * told.
    */
   public void keyPressed(int keyCode) {
      if(!paused) {
         if(activeScreen != menuScreen) {
            if((this.inputFlags & 1) != 0 && (keyCode == -4 || keyCode == -999)) {
               this.popScreen();
               return;
            }

            if((this.inputFlags & 2) != 0 && keyCode == -1) {
               if(activeScreen != null) {
                  keyState |= 512;
                  activeScreen.handleInput(keyState, 0);
               }

               return;
            }
         }

         int action = -9999;

         try {
            action = getGameAction2(keyCode);
         } catch (Exception e) {
            ;
         }

         // The bits set here are cleared by the base keyReleased, whose masks for codes -1 and
         // -4/-999 include 512 and 1024.
         if((this.inputFlags & 7) != 0) {
            if(keyCode == -1) {
               keyState |= 512;
            } else if(keyCode == -4 || keyCode == -999) {
               keyState |= 1024;
            } else if(keyCode == 53 || action == 8) {
               keyState |= 16;
            }
         }

         if(activeScreen == menuScreen) {
            // 528 is 512 | 16, so code -1 or select confirms. The menu is popped before
            // onMenuAction, so the handler sees the screen below it.
            if((keyState & 528) != 0) {
               this.popScreen();
               this.onMenuAction(menuAction);
               return;
            }

            if((keyState & 1024) != 0 && backAction != -1) {
               this.popScreen();
               this.onMenuAction(backAction);
               return;
            }
         }
      }

      // The base handler adds the usual direction and digit bits, then the active screen receives
      // the combined state and the last digit.
      super.keyPressed(keyCode);
      if(activeScreen != null && !paused) {
         activeScreen.handleInput(keyState, lastDigit);
      }

   }

   private Vector screenStack;
   public static ScreenCanvas instance;
   public static int rowHeight;
   public static short textPadX;
   public static short textPadY;
   /**
    * Delayed actions, each an int pair consumed by updateLabels.
    */
   private static Vector pendingLabels = new Vector();
   public static Rect labelBounds;

   static {
      rowHeight = 16;
      labelBounds = new Rect(0, 0, 0, 0);
   }
}
