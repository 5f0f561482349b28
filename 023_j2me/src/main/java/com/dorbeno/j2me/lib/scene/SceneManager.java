package com.dorbeno.j2me.lib.scene;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.display.Bounds;
import com.dorbeno.j2me.lib.display.ClipFlags;
import com.dorbeno.j2me.lib.display.GameScreen;
import com.dorbeno.j2me.lib.display.ResourceFile;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.ui.Font;
import com.dorbeno.j2me.lib.ui.Tween;
import com.dorbeno.j2me.lib.ui.item.Item;
import com.dorbeno.j2me.lib.ui.item.ScreenHost;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class SceneManager extends GameScreen
    implements ScreenHost {
  public static SceneManager instance;
  private Vector screenStack;
  public static Screen currentScreen2;
  public static Screen pendingScreen;
  public static boolean transitioning = false;

  public Image splashImage = null;
  private int clearColor = 0xFFFFFFFF;

  public int state = 0;

  public static int margin = 16;

  public static TextScreen menuItems = new TextScreen();
  private static int menuAction = 1;
  public static int exitAction = 2;
  public static Font titleFont;
  public static Font textFont;
  public static Font buttonFont;
  public static Font cursorFont;
  public static ClipFlags frameImage;
  public static ClipFlags iconImage;
  public static int mode = 0; // default 0
  private static Vector pendingEffects = new Vector();
  private static Vector timers = new Vector();
  private static Bounds textRect = new Bounds(0, 0, 0, 0);

  public abstract void getKeyQueue();

  public abstract void onEnter(Screen screen);

  public SceneManager() {
    instance = this;
    screenStack = new Vector();
  }

  public final void setClearColor(int col) {
    clearColor = col;
  }

  public final void loadSplash(String filename) {
    splashImage = ResourceFile.loadImage(filename);
    ready = true;
    if (splashImage != null)
      requestRepaint();
  }

  /**
   * Replaces the whole stack rather than adding to it: earlier screens, effects and timer actions
   * below 2 are dropped.
   */
  public final void pushScreen(Screen sc) {
    screenStack.setSize(0);
    pendingEffects.removeAllElements();
    clearTimers();
    pendingScreen = sc;
    pendingScreen.layoutItems();
    getKeyActionQueue();
    setMode(0);
  }

  public final boolean closeDialog() {
    setMode(3);
    return true;
  }

  /**
   * Returns false when the stack is empty; in that case getKeyQueue is called.
   */
  public boolean popScreen() {
    keyState = 0;
    if (currentScreen2 != null) {
      currentScreen2.onHide();
      currentScreen2.viewport = null;
      screenStack.removeElement(currentScreen2);
      if (screenStack.size() > 0) {
        currentScreen2 = (Screen)screenStack.elementAt(
            screenStack.size() - 1);
        onEnter(currentScreen2);
        currentScreen2.onShow();
      } else {
        currentScreen2 = null;
      }
    }
    if (currentScreen2 == null) {
      getKeyQueue();
    }
    return currentScreen2 != null;
  }

  public final void setScreen(Screen scr) {
    pendingScreen = scr;
    if (mode == 1)
      setMode(2);
  }

  /**
   * onEnter runs before onShow, so the subclass sees the new screen before it lays itself out.
   */
  public final void getKeyActionQueue() {
    if (currentScreen2 != null)
      currentScreen2.onHide();
    currentScreen2 = pendingScreen;
    currentScreen2.viewport = this;
    state = 0;
    onEnter(pendingScreen);
    keyState = 0;
    currentScreen2.onShow();
    screenStack.addElement(pendingScreen);
  }

  public final void switchScreen(Screen scr) {
    transitioning = true;

    if (GameApp.screenMode != 1) {
      GameApp.showScreen(scr);
    } else {
      pendingScreen = scr;
      getKeyActionQueue();
    }
  }

  public final void showDialog(String msg, int action, int exitAction, boolean switchTo)
  {
    menuAction = action;
      SceneManager.exitAction = exitAction;
    menuItems.clear();
    menuItems.style = 3;
    menuItems.bounds.height = (short)(screenHeight - margin);
    menuItems.setText(textFont, msg);
    if (switchTo) {
      pendingScreen = menuItems;
      getKeyActionQueue();
    } else {
      setScreen(menuItems);
    }
  }

  /**
   * Action 1 moves the mode on: 0 becomes 1, 2 enters the pending screen, and 3 pops the current
   * one; every other action is ignored here.
   */
  public void handleAction(int action) {
    switch (action) {
      case 1:
        switch (mode) {
            case 0:
                setMode(1);
                return;
            case 2:
                instance.getKeyActionQueue();
                setMode(0);
                return;
            case 3:
                instance.popScreen();
                setMode(0);
                return;
            default:
                return;
        }
    }
  }

  public static void drawLabel(Graphics g, int side, String label, int x, int y, int iconIdx) {
    Font fnt = textFont;
    int lPad = x + (frameImage.frameHeight(0) - fnt.height()) / 2;
    int iconLPad = x + (frameImage.frameHeight(0) - iconImage.frameHeight(iconIdx)) / 2;
    short horizCap = frameImage.frameWidth(0);
    textRect.width = fnt.stringWidth(label);
    textRect.height = fnt.height();
    textRect.y = (short)lPad;
    if (side == 0) {
      frameImage.draw(g, 0, 0, x);
      textRect.x = (short)horizCap;

      fnt.drawString(g, label, horizCap, lPad, textRect);

      short heightLim = iconImage.frameWidth(iconIdx);
      iconImage.draw(g, iconIdx, (horizCap - heightLim) / 2, iconLPad);
      return;
    }

    frameImage.draw(g, 0, screenWidth - horizCap, x);
    textRect.x = (short)(screenWidth - textRect.width - horizCap);

    fnt.drawString(g, label, screenWidth - textRect.width - horizCap, lPad, textRect);

    short heightLim = iconImage.frameWidth(iconIdx);
    iconImage.draw(g, iconIdx, screenWidth - horizCap + (horizCap - heightLim) / 2, iconLPad);
  }

  public void render(Graphics g)
  {
    if (currentScreen2 == null)
    {
      g.setColor(clearColor);
      g.fillRect(0, 0, screenWidth, screenHeight);
    }

    if (currentScreen2 != null) {
      currentScreen2.paint(g);
      return;
    }
    if (splashImage != null) {
      g.drawImage(splashImage, (screenWidth - splashImage.getWidth()) / 2,
          (screenHeight - splashImage.getHeight()) / 2, 20);
    }
  }

  public void updateEffects()
  {
    // The index steps back after a removal so the next timer is not skipped; a handler may add
    // timers during the loop, and they are counted down in the same pass.
    for (int i = 0; i < timers.size(); i++) {
      int[] timer = (int[])timers.elementAt(i);
      timer[1] -= Application.deltaTime;
      if (timer[1] <= 0) {
        instance.handleAction(timer[0]);
        timers.removeElementAt(i);
        i--;
      }
    }
    for (int i = 0; i < pendingEffects.size(); i++) {
      Tween effect = (Tween)pendingEffects.elementAt(i);
      effect.update();
    }
  }

  public static final void addEffect(Item item, int side, int duration, int delay)
  {
    int velX = 0; int velY = 0;
    // The low three bits choose a side: 0 left, 1 right, 2 top, 3 bottom. The velocity is the
    // distance that puts the item 16 pixels past that edge.
    switch (side & 0x7) {
      case 0:
        velX = -(item.bounds.x + item.bounds.width + 16);
        break;
      case 1:
        velX = screenWidth - item.bounds.x + 16;
        break;
      case 2:
        velY = -(item.bounds.y + item.bounds.height + 16);
        break;
      case 3:
        velY = screenHeight - item.bounds.y + 16;
        break;
    }

    // Bit 0x10: start off-screen and slide in.
    if ((side & 0x10) != 0) {
      item.bounds.x += velX;
      item.bounds.y += velY;
      velX = -velX;
      velY = -velY;
    }
    Tween newEffect = new Tween(duration, delay, item, 0, velX, velY);
    pendingEffects.addElement(newEffect);
  }

  /**
   * When leaving mode 0 for 2 or 3, running effects and timer actions below 2 are dropped so they
   * do not fire on the outgoing screen.
   */
  public void setMode(int Mode) {
    if ((mode == 0) && ((Mode == 2) || (Mode == 3))) {
      pendingEffects.removeAllElements();
      clearTimers();
    }
    mode = Mode;
  }

  public static final void addTimer(int action, int delay)
  {
    int[] timer = { action, delay };
    timers.addElement(timer);
  }

  /**
   * Only actions 0 and 1 are removed; game timers such as 6 and 7 survive screen changes.
   */
  private static void clearTimers()
  {
    for (int i = 0; i < timers.size(); i++) {
      int[] timer = (int[])timers.elementAt(i);

      if (timer[0] < 2) {
        timers.removeElementAt(i);
        i--;
      }
    }
  }

  public static final void removeEffect(Tween eff) {
     pendingEffects.removeElement(eff);

  }

  public void handleKeyPress(int keyCode) {
   // -6 and -7 are the left and right soft keys.
   boolean softKey1 = keyCode == -6 ? true : false;
    boolean softKey2 = keyCode == -7 ? true : false;
   if(!dialogOpen) {
       if((currentScreen2 != menuItems) && (mode == 1)) {
          if(((state & 1) != 0)&&softKey2) {
              setMode(3);
              return;
          }
          if(((state & 2) != 0)&&softKey1) {
              if(currentScreen2 != null) {
                keyState = 32768;
                currentScreen2.handleInput(keyState, 0);
              }
              return;
          }
       }

       int keyAction = -9999;
       // Get games keyAction.
       try {
         keyAction = toGameAction(keyCode);
       } catch (Exception e) {}
       // Soft keys map to 0x8000 and 0x10000, and the 5 key or game action 8 maps to fire (0x10);
       // keyState is only rebuilt while a state bit 0..2 is set.
       if((state & 7) != 0) {
          keyState = 0;
          if(softKey1) {
              keyState = keyState | 32768;
          }
          else if(softKey2) {
              keyState = keyState |  65536;
          }
          else if ((keyCode == 53) || (keyAction == 8)) {
              keyState = keyState | 16;
          }
       }

     if(currentScreen2 == menuItems) {
        // 32784 is 0x8000|0x10, so either the left soft key or fire confirms the dialog.
        if((keyState & 32784) != 0) {
            if(menuAction != 2)
              popScreen();
            handleAction(menuAction);
        return;
        }
       if(((keyState & 65536) != 0)&&(exitAction != -1)) {
        popScreen();

        handleAction(exitAction);
       return;
       }

  }
  }
    super.handleKeyPress(keyCode);

    if ((currentScreen2 != null) && (!dialogOpen))
      currentScreen2.handleInput(keyState, lastDigit);
  }
}
