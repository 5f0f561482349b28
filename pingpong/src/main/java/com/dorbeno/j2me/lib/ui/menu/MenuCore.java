/*
 * Runs the menu screens on top of GameCore: a stack of screens with one current, a transition
 * value, frame timers, tween effects and soft-key and dialog key handling. A screen is stored in
 * next and made current by switchScreen, which enters it and appends it to the stack; handleBack
 * removes the current one and calls enterMenu once the stack is empty. layoutMenu sets
 * transitionState, and onCommand(1) moves it on: 0 goes to 1, 2 switches to next and 3 goes back,
 * both then returning to 0. update counts the timers down and fires them through onCommand, then
 * steps the tweens and ticks the current screen.
 */
package com.dorbeno.j2me.lib.ui.menu;

import com.dorbeno.j2me.lib.canvas.Rect;
import com.dorbeno.j2me.lib.canvas.Sprite;
import com.dorbeno.j2me.lib.canvas.GameCore;
import com.dorbeno.j2me.lib.canvas.SpriteSheet;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.ui.BitmapFont;
import com.dorbeno.j2me.lib.ui.Tween;
import com.dorbeno.j2me.lib.ui.item.MenuItem;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class MenuCore extends GameCore
    implements MenuListener {
  public static MenuCore instance;
  private Vector screenStack;
  public static Screen current;
  public static Screen next;
  public static boolean busy = false;

  public Image backgroundImage = null;
  private int clearColor = 0xFFFFFFFF;

  public int softKeyFlags = 0;

  public static int buttonRowHeight = 16;

  public static TextScreen dialogScreen = new TextScreen();
  private static int menuAction = 1;
  public static int dialogChoice = 2;
  public static BitmapFont headingFont;
  public static BitmapFont bodyFont;
  public static BitmapFont headingShadow;
  public static BitmapFont bodyShadow;
  public static Sprite buttonImage;
  public static Sprite buttonIconImage;
  public static int transitionState = 0; // default 0
  private static Vector pendingEffects = new Vector();
  private static Vector timers = new Vector();
  private static Rect textRect = new Rect(0, 0, 0, 0);

  public abstract void enterMenu();

  public abstract void setupScreen(Screen screen);

  public MenuCore() {
    instance = this;
    screenStack = new Vector();
  }

  public final void setClearColor(int col) {
    clearColor = col;
  }

  public final void loadBackground(String filename) {
    backgroundImage = SpriteSheet.loadImage(filename);
    ready = true;
    if (backgroundImage != null)
      repaint2();
  }

  public final void setMenu(Screen sc) {
    // Emptying the stack makes the new screen its only entry, so a later handleBack from it
    // reaches enterMenu.
    screenStack.setSize(0);
    pendingEffects.removeAllElements();
    clearTimers();
    next = sc;
    next.layout();
    switchScreen();
    layoutMenu(0);
  }

  public final boolean popScreen() {
    layoutMenu(3);
    return true;
  }

  /**
   * Returns false when the stack is empty; in that case enterMenu is called.
   */
  public boolean handleBack() {
    // Clearing keyState keeps the key that caused the back from reaching the screen that becomes
    // current.
    keyState = 0;
    if (current != null) {
      current.exit();
      current.listener = null;
      screenStack.removeElement(current);
      if (screenStack.size() > 0) {
        current = (Screen)screenStack.elementAt(
            screenStack.size() - 1);
        setupScreen(current);
        current.enter();
      } else {
        current = null;
      }
    }
    if (current == null) {
      enterMenu();
    }
    return current != null;
  }

  public final void pushScreen(Screen scr) {
    next = scr;
    if (transitionState == 1)
      layoutMenu(2);
  }

  /**
   * setupScreen runs before enter, so the subclass sees the new screen before it lays itself out.
   */
  public final void switchScreen() {
    if (current != null)
      current.exit();
    current = next;
    current.listener = this;
    // Flags are reset before setupScreen so that only the new screen's setup decides which soft
    // keys act.
    softKeyFlags = 0;
    setupScreen(next);
    keyState = 0;
    current.enter();
    screenStack.addElement(next);
  }

  public final void showDialog(String msg, int action, int exitAction, boolean switchTo)
  {
    menuAction = action;
      // menuAction runs when the dialog is confirmed with fire or the left soft key; dialogChoice
      // runs on the right soft key, and -1 turns that key off.
      dialogChoice = exitAction;
    dialogScreen.clear();
    dialogScreen.align = 3;
    // The dialog's height stops above the soft-key button row.
    dialogScreen.bounds.bottom = (short)(screenHeight - buttonRowHeight);
    dialogScreen.add(bodyFont, msg);
    if (switchTo) {
      next = dialogScreen;
      switchScreen();
    } else {
      pushScreen(dialogScreen);
    }
  }

  public void onCommand(int action) {
    switch (action) {
      case 1:
        switch (transitionState) {
            case 0:
                layoutMenu(1);
                return;
            case 2:
                instance.switchScreen();
                layoutMenu(0);
                return;
            case 3:
                instance.handleBack();
                layoutMenu(0);
                return;
            default:
                return;
        }
    }
  }

  public static void drawSoftKey(Graphics g, int side, String label, int x, int y, int iconIdx) {
    BitmapFont fnt = bodyFont;
    // x is the vertical position of the row; the label and icon are centred in the button frame's
    // height, e.g. frame height 16, font height 10 and x 300 give lPad 303.
    int lPad = x + (buttonImage.getFrameHeight(0) - fnt.getHeight()) / 2;
    int iconLPad = x + (buttonImage.getFrameHeight(0) - buttonIconImage.getFrameHeight(iconIdx)) / 2;
    short horizCap = buttonImage.getFrameWidth(0);
    // textRect clips the label to its own measured width and height.
    textRect.width = fnt.stringWidth(label);
    textRect.height = fnt.getHeight();
    textRect.y = (short)lPad;
    if (side == 0) {
      buttonImage.drawFrame(g, 0, 0, x);
      textRect.x = (short)horizCap;

      fnt.drawString(g, label, horizCap, lPad, textRect);

      short heightLim = buttonIconImage.getFrameWidth(iconIdx);
      buttonIconImage.drawFrame(g, iconIdx, (horizCap - heightLim) / 2, iconLPad);
      return;
    }

    // Any side other than 0 aligns the button, label and icon to the right screen edge.
    buttonImage.drawFrame(g, 0, screenWidth - horizCap, x);
    textRect.x = (short)(screenWidth - textRect.width - horizCap);

    fnt.drawString(g, label, screenWidth - textRect.width - horizCap, lPad, textRect);

    short heightLim = buttonIconImage.getFrameWidth(iconIdx);
    buttonIconImage.drawFrame(g, iconIdx, screenWidth - horizCap + (horizCap - heightLim) / 2, iconLPad);
  }

  public void render(Graphics g)
  {
    if (current == null)
    {
      g.setColor(clearColor);
      g.fillRect(0, 0, screenWidth, screenHeight);
    }

    // A current screen paints everything itself; the background image is drawn only when no screen
    // is current.
    if (current != null) {
      current.paint(g);
      return;
    }
    if (backgroundImage != null) {
      g.drawImage(backgroundImage, (screenWidth - backgroundImage.getWidth()) / 2,
          (screenHeight - backgroundImage.getHeight()) / 2, 20);
    }
  }

  public void update()
  {
    for (int i = 0; i < timers.size(); i++) {
      int[] timer = (int[])timers.elementAt(i);
      // Delays are in milliseconds of frame time: a timer of 50 with 20 ms frames goes 30, 10, -10
      // and fires on the third frame.
      timer[1] -= Application.frameTicks;
      if (timer[1] <= 0) {
        instance.onCommand(timer[0]);
        timers.removeElementAt(i);
        // Stepping i back keeps the element that moved into this slot from being skipped.
        i--;
      }
    }
    for (int i = 0; i < pendingEffects.size(); i++) {
      Tween effect = (Tween)pendingEffects.elementAt(i);
      effect.step();
    }
    if (current != null)
      current.tick();
  }

  public static final void layoutItem(MenuItem item, int side, int duration, int delay)
  {
    int velX = 0; int velY = 0;
    // The low three bits pick the edge; the offset carries the item 16 pixels past it, e.g. case 0
    // with left 20 and right 40 gives velX -76.
    switch (side & 0x7) {
      case 0:
        velX = -(item.bounds.left + item.bounds.right + 16);
        break;
      case 1:
        velX = screenWidth - item.bounds.left + 16;
        break;
      case 2:
        velY = -(item.bounds.top + item.bounds.bottom + 16);
        break;
      case 3:
        velY = screenHeight - item.bounds.top + 16;
        break;
    }

    // Bit 0x10: start off-screen and slide in.
    if ((side & 0x10) != 0) {
      // With 0x10 the item is first placed at the off-screen spot and the offset reversed, so the
      // tween carries it back to where it was laid out.
      item.bounds.left += velX;
      item.bounds.top += velY;
      velX = -velX;
      velY = -velY;
    }
    Tween newEffect = new Tween(duration, delay, item, 0, velX, velY);
    pendingEffects.addElement(newEffect);
  }

  public void layoutMenu(int Mode) {
    // Leaving state 0 for 2 or 3 drops pending effects and timers with action below 2, so they
    // cannot fire during the transition.
    if ((transitionState == 0) && ((Mode == 2) || (Mode == 3))) {
      pendingEffects.removeAllElements();
      clearTimers();
    }
    transitionState = Mode;
  }

  public static final void setScrollLimit(int action, int delay)
  {
    // The timer is {action, delay}; update calls onCommand(action) when the delay runs out.
    int[] timer = { action, delay };
    timers.addElement(timer);
  }

  private static void clearTimers()
  {
    for (int i = 0; i < timers.size(); i++) {
      int[] timer = (int[])timers.elementAt(i);

      // Timers with action 2 or more survive setMenu and transition starts.
      if (timer[0] < 2) {
        timers.removeElementAt(i);
        i--;
      }
    }
  }

  public static final void removeEffect(Tween eff) {
     pendingEffects.removeElement(eff);

  }

  public void onKeyPressed(int keyCode) {
   // -6 and -7 are the left and right soft keys.
   boolean softKey1 = keyCode == -6 ? true : false;
    boolean softKey2 = keyCode == -7 ? true : false;
   if(!paused) {
       // While transitionState is 1 outside the dialog, flag 1 with the right soft key starts a
       // back transition and flag 2 with the left soft key sends 32768 straight to the screen.
       if((current != dialogScreen) && (transitionState == 1)) {
          if(((softKeyFlags & 1) != 0)&&softKey2) {
              layoutMenu(3);
              return;
          }
          if(((softKeyFlags & 2) != 0)&&softKey1) {
              if(current != null) {
                keyState = 32768;
                current.handleKey(keyState, 0);
              }
              return;
          }
       }

       // -9999 matches no game action when getGameAction throws.
       int keyAction = -9999;
       // Get games keyAction.
       try {
         keyAction = getGameAction(keyCode);
       } catch (Exception e) {}
       // With any of the low three flags set, keyState is rebuilt as 32768 for the left soft key,
       // 65536 for the right, or 16 for key code 53 or FIRE.
       if((softKeyFlags & 7) != 0) {
          keyState = 0;
          if(softKey1) {
              keyState = keyState | 32768;
          }
          else if(softKey2) {
              keyState = keyState |  65536;
          }
          else if ((keyCode == 53) || (keyAction == Canvas.FIRE)) {
              keyState = keyState | 16;
          }
       }

     if(current == dialogScreen) {
        // 32784 is 32768 plus 16; when menuAction is 2 the dialog is not removed before the
        // command runs.
        if((keyState & 32784) != 0) {
            if(menuAction != 2)
              handleBack();
            onCommand(menuAction);
        return;
        }
       if(((keyState & 65536) != 0)&&(dialogChoice != -1)) {
        handleBack();

        onCommand(dialogChoice);
       return;
       }

  }
  }
    // Every key not consumed above also goes to GameCore and then to the current screen with
    // keyState and digitKey.
    super.onKeyPressed(keyCode);

    if ((current != null) && (!paused))
      current.handleKey(keyState, digitKey);
  }
}
