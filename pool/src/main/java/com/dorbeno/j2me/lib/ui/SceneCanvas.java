/*
 * Manages screens and paints the top level. Widgets sit on a stack whose top is currentScreen, and
 * a static state value sequences changes between them. pushScreen and closeScreen either switch at
 * once or park the change in state 2 or 3 until handleCommand(1) carries it out. showDialog builds
 * message screens on top of this. After the superclass call, onHidden counts down queued command
 * timers, steps slide effects, and in state 1 turns key presses into dialog answers or
 * onItemAction calls. Subclasses supply onNoScreen and pushClip.
 */
package com.dorbeno.j2me.lib.ui;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.graphics.ClipState;
import com.dorbeno.j2me.lib.graphics.FontLoader;
import com.dorbeno.j2me.lib.graphics.GameCanvas;
import com.dorbeno.j2me.lib.graphics.Rect;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.MathUtil;
import com.dorbeno.j2me.lib.text.SlideTransition;
import com.dorbeno.j2me.lib.text.TextFont;
import com.dorbeno.j2me.lib.text.item.Drawable;
import com.dorbeno.j2me.lib.text.item.Item;
import com.dorbeno.j2me.lib.text.item.LayoutHost;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class SceneCanvas extends GameCanvas implements LayoutHost {
   public static SceneCanvas instance;
   private Vector screenStack;
   public static Widget currentScreen;
   private static Widget pendingScreen;
   public Image background = null;
   private int bgColor = -1;
   public int inputFlags = 0;
   public int bottomMargin = 16;
   /**
    * showDialog replaces these with fresh instances; onHidden detects dialog mode by comparing
    * currentScreen with them.
    */
   public static TextDialog textDialog = new TextDialog();
   public static DualPanel dialogPanel = new DualPanel();
   private static int yesCommand = 1;
   public static int noCommand = 2;
   public static TextFont titleFont;
   public static TextFont bodyFont;
   public static TextFont labelFont;
   public static TextFont hintFont;
   public static ClipState iconSet;
   /**
    * In state 0 keys are ignored until handleCommand(1) moves to 1; states 2 and 3 hold a parked
    * push or pop.
    */
   public static int state = 0;
   private static Vector effects = new Vector();
   /**
    * Each entry is int[]{command, remaining ms}, added by addTimer and counted down in onHidden.
    */
   private static Vector timers = new Vector();
   private static Item keyLeftItem = new Item(true);
   private static Item keyRightItem = new Item(true);
   private static int lastKey = 0;
   private static Image offscreen = null;
   private static Item confirmItem = new Item(false);
   private static Rect screenRect = new Rect(0, 0, screenWidth, screenHeight);
   private static boolean exiting = false;
   private boolean skipAnimation = false;
   private static Rect drawRect = new Rect(0, 0, 0, 0);

   public SceneCanvas() {
      instance = this;
      this.screenStack = new Vector();
      offscreen = Image.createImage(screenWidth, screenHeight);
   }

   public abstract void onNoScreen();

   public abstract void pushClip(Widget screen);

   public final void setBgColor(int color) {
      this.bgColor = color;
   }

   public final void setBackground(String file) {
      this.background = FontLoader.findImage(file);
      if (this.background != null) {
         ((Canvas)this).repaint();
      }

   }

   /**
    * Empties the stack and pushes at once, then drops to state 0, so keys are ignored until
    * handleCommand(1).
    */
   public final void replaceScreen(Widget screen) {
      this.screenStack.setSize(0);
      this.pushScreen(screen, false);
      this.setState(0);
   }

   public final void popScreen() {
      this.screenStack.removeElementAt(this.screenStack.size() - 1);
   }

   /**
    * Without an effect the screen becomes current now. With one it waits in pendingScreen until
    * handleCommand(1); a second push before then overwrites it.
    */
   public final void pushScreen(Widget screen, boolean withEffect) {
      pendingScreen = screen;
      if (withEffect) {
         this.setState(2);
      } else {
         this.setState(1);
         this.pushPending();
      }

   }

   public final void closeScreen(boolean withEffect) {
      if (withEffect) {
         this.setState(3);
      } else {
         this.setState(1);
         this.popCurrent();
      }

   }

   /**
    * Returns whether a screen remains; when none does, currentScreen is null and onNoScreen has
    * run.
    */
   private boolean popCurrent() {
      resetInput();
      if (currentScreen != null) {
         currentScreen.reset();
         this.screenStack.removeElement(currentScreen);
         if (this.screenStack.size() > 0) {
            currentScreen = (Widget)this.screenStack.elementAt(this.screenStack.size() - 1);
            this.pushClip(currentScreen);
            currentScreen.refresh();
         } else {
            currentScreen = null;
         }
      }

      if (currentScreen == null) {
         this.onNoScreen();
      }

      return currentScreen != null;
   }

   public final Widget previousScreen() {
      return this.screenStack.size() > 1 ? (Widget)this.screenStack.elementAt(this.screenStack.size() - 2) : null;
   }

   /**
    * The outgoing screen is reset before currentScreen changes. A screen without a parent gets
    * this canvas, which onHidden needs for onItemAction.
    */
   private void pushPending() {
      if (currentScreen != null) {
         currentScreen.reset();
      }

      currentScreen = pendingScreen;
      this.screenStack.addElement(pendingScreen);
      if (currentScreen.parent == null) {
         currentScreen.parent = this;
      }

      this.inputFlags = 0;
      if (pendingScreen != GameApp.gameScreen) {
         this.pushClip(pendingScreen);
      }

      resetInput();
      currentScreen.refresh();
   }

   /**
    * slide is inverted into both withEffect and skipAnimation, and onHidden later passes
    * skipAnimation to closeScreen, so a dialog closes the same way it opened.
    */
   public final void showDialog(String msg, int yesCmd, int noCmd, boolean slide) {
      yesCommand = yesCmd;
      noCommand = noCmd;
      this.skipAnimation = !slide;
      // Command 29 gets a DualPanel with a one-line header; any other gets a three-line
      // TextDialog. Both fill the screen above bottomMargin.
      if (yesCmd == 29) {
         dialogPanel = new DualPanel();
         dialogPanel.header.lines = 1;
         dialogPanel.bounds.y = 0;
         dialogPanel.bounds.height = (short)(screenHeight - this.bottomMargin);
         dialogPanel.header.append(bodyFont, msg);
         this.pushScreen(dialogPanel, !slide);
      } else {
         textDialog = new TextDialog();
         textDialog.lines = 3;
         textDialog.bounds.y = 0;
         textDialog.bounds.height = (short)(screenHeight - this.bottomMargin);
         textDialog.append(bodyFont, msg);
         this.pushScreen(textDialog, !slide);
      }

   }

   /**
    * Command 1 moves state 0 to 1, or carries out a parked push or pop and returns to 0; in state
    * 1 it does nothing.
    */
   public void handleCommand(int cmd) {
      switch (cmd) {
         case 1:
            switch (state) {
               case 0:
                  this.setState(1);
                  return;
               case 2:
                  instance.pushPending();
                  this.setState(0);
                  return;
               case 3:
                  instance.popCurrent();
                  this.setState(0);
                  return;
               default:
                  return;
            }
         case 2:
            lastKey = 0;
            exiting = false;
            this.setState(0);
         default:
      }
   }

   public static void drawLabelWithIcon(Graphics g, int side, String label, int y, int barH, int slide, int iconFrame) {
      // Label and icon are centred in the bar, then raised if needed so neither runs past the
      // screen bottom.
      int labelY = y + (barH - labelFont.getTotalWidth()) / 2;
      int iconY = y + (barH - iconSet.getHeight2(iconFrame)) / 2;
      labelY = MathUtil.min(labelY, screenHeight - labelFont.getTotalWidth());
      iconY = MathUtil.min(iconY, screenHeight - iconSet.getHeight2(iconFrame));

      int labelW = iconSet.getWidth2(4) + mapX(4);
      drawRect.width = labelFont.measureWidth(label);
      drawRect.height = labelFont.getTotalWidth();
      drawRect.y = (short)labelY;
      if (side == 0) {
         // 16.16 fixed-point share of the label width, rounded toward zero
         int extra = drawRect.width * slide < 0 ? -(-(drawRect.width * slide) >> 16) : drawRect.width * slide >> 16;
         // slide is 16.16: with a 40-pixel label, 0x8000 shifts it 20 pixels left past the clip
         // edge at labelW, and 0x10000 hides it completely.
         drawRect.x = (short)labelW;
         labelFont.drawText(g, label, labelW - extra, labelY, drawRect);
         int iconDrawW = iconSet.getWidth2(iconFrame);
         iconSet.draw(g, iconFrame, (labelW - iconDrawW) / 2, iconY);
      } else {
         // Mirror of the left side: the clip ends at the icon column, and a positive slide pushes
         // the label right into it.
         drawRect.x = (short)(screenWidth - drawRect.width - labelW);
         int extra = drawRect.width * slide < 0 ? -(-(drawRect.width * slide) >> 16) : drawRect.width * slide >> 16;
         labelFont.drawText(g, label, screenWidth - drawRect.width - labelW + extra, labelY, drawRect);
         int iconRealW = iconSet.getWidth2(iconFrame);
         iconSet.draw(g, iconFrame, screenWidth - labelW + (labelW - iconRealW) / 2, iconY);
      }

   }

   public void render(Graphics g) {
      if (currentScreen == null) {
         g.setColor(this.bgColor);
         g.fillRect(0, 0, screenWidth, screenHeight);
      }

      if (currentScreen != null) {
         currentScreen.paint(g);
      } else if (this.background != null) {
         // Anchor 20 is Graphics.TOP | LEFT, so centring offsets the top-left corner by half the
         // size difference.
         g.drawImage(this.background, (screenWidth - this.background.getWidth()) / 2, (screenHeight - this.background.getHeight()) / 2, 20);
      }

   }

   public void onHidden() {
      super.onHidden();
      if (!paused) {
         int i;
         int[] timer;
         // Timers run on Application.frameDelta, which is 0 while GameCanvas is paused.
         // addTimer(1, 500) at 20 ms fires after 25 passes, and the index steps back after a
         // removal so no entry is skipped.
         for(i = 0; i < timers.size(); ++i) {
            timer = (int[])timers.elementAt(i);
            timer[1] -= Application.frameDelta;
            if (timer[1] <= 0) {
               instance.handleCommand(timer[0]);
               timers.removeElementAt(i);
               --i;
            }
         }

         for(i = 0; i < effects.size(); ++i) {
            ((SlideTransition)effects.elementAt(i)).update();
         }

         if (!exiting) {
            Item item;
            // In state 1, dialogs react to two keys, each closing the dialog before running its
            // stored command; a noCommand of -1 disables the second key. Dialogs get no update
            // call here.
            if (currentScreen == textDialog || currentScreen == dialogPanel) {
               if (state == 1) {
                  if (isJustPressed(32784)) {
                     this.closeScreen(this.skipAnimation);
                     this.handleCommand(yesCommand);
                     return;
                  }

                  if (isJustPressed(65536) && noCommand != -1) {
                     this.closeScreen(this.skipAnimation);
                     this.handleCommand(noCommand);
                     return;
                  }
               }
            } else {
               if (state == 1) {
                  // Bit 1 of inputFlags lets key 65536 close an ordinary screen; the return keeps
                  // it from also being reported as keyRightItem.
                  if ((this.inputFlags & 1) != 0 && isJustPressed(65536)) {
                     this.closeScreen(true);
                     return;
                  }

                  if (isJustPressed(32768)) {
                     item = keyLeftItem;
                     currentScreen.parent.onItemAction(currentScreen, item);
                  }

                  if (isJustPressed(65536)) {
                     item = keyRightItem;
                     currentScreen.parent.onItemAction(currentScreen, item);
                  }
               }

               if (currentScreen != null) {
                  currentScreen.update();
               }
            }
         }
      }

   }

   /**
    * Edge bits choose the offset that puts the drawable 16 pixels past an edge: 1 left, 2 right, 4
    * top, 8 bottom. When both bits of an axis are set, 2 or 8 wins.
    */
   public static final void addEffect(Drawable drawable, int edge, int time, int speed) {
      int offsetX = 0;
      int offsetY = 0;
      if ((edge & 1) != 0) {
         offsetX = -(drawable.bounds.x + drawable.bounds.width + 16);
      }

      if ((edge & 2) != 0) {
         offsetX = screenWidth - drawable.bounds.x + 16;
      }

      if ((edge & 4) != 0) {
         offsetY = -(drawable.bounds.y + drawable.bounds.height + 16);
      }

      if ((edge & 8) != 0) {
         offsetY = screenHeight - drawable.bounds.y + 16;
      }

      // slide in: start off-screen and move back to the original place
      if ((edge & 16) != 0) {
         // With x=10, width=50 and edges 1|16, offsetX is -76, so the drawable starts at -66 and
         // the transition gets +76.
         drawable.bounds.x += offsetX;
         drawable.bounds.y += offsetY;
         offsetX = -offsetX;
         offsetY = -offsetY;
      }

      SlideTransition effect = new SlideTransition(time, speed, drawable, 0, offsetX, offsetY);
      effects.addElement(effect);
   }

   public static final void removeEffect(SlideTransition effect) {
      effects.removeElement(effect);
   }

   /**
    * Leaving state 0 for a parked push or pop cancels effects and drops timers whose command is
    * below 2, so a queued command 1 is discarded rather than fired.
    */
   public void setState(int newState) {
      if (state == 0 && (newState == 2 || newState == 3)) {
         effects.removeAllElements();

         for(int i = 0; i < timers.size(); ++i) {
            int[] timer;
            if ((timer = (int[])timers.elementAt(i))[0] < 2) {
               timers.removeElementAt(i);
               --i;
            }
         }
      }

      state = newState;
   }

   public static final void clearEffects() {
      effects.removeAllElements();
   }

   public static final void addTimer(int cmd, int delay) {
      int[] timer = new int[]{cmd, delay};
      timers.addElement(timer);
   }
}
