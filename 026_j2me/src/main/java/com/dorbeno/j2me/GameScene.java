/*
 * Keeps a stack of layer callbacks for one screen of a game, along with a small state machine,
 * one-shot action timers and a list of running effects; the timers and effects are static and act
 * on whichever scene is current. Layers are pushed through activatePending, either at once or
 * after a queued state is confirmed by action 1 in handleAction. popLayer removes the top layer
 * and reactivates the one beneath it. Key presses become keyState bits: when the shared menu is on
 * top they go to its select and cancel actions, and otherwise to the active layer. render paints
 * that layer, or a centred background when there is none.
 */
package com.dorbeno.j2me;

import com.dorbeno.j2me.game.GameApp;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScene extends GameView
  implements GameHandler
{
  public static GameScene current;
  
  public Image background = null;
  
  public int backColor = -1;
  
  /**
   * Bit 0x1 lets key codes -22 and -11 request a pop, and bit 0x2 sends -21 straight to the layer
   * as keyState 512; both apply only while state is 1 and the menu is not on top. Any of the low
   * three bits also makes onKeyPressed rebuild keyState from the pressed key alone.
   */
  public int inputFlags = 0;
  
  public int keyMask = 16;
  
  /**
   * Kept so that its last element is the active layer whenever it is not empty.
   */
  public Vector layers;
  
  public static Callback activeLayer;
  
  public static Callback pendingLayer;
  
  public static Menu menu = new Menu();
  
  public static int selectAction = 1;
  
  public static int cancelAction = 2;
  
  public static Font titleFont;
  
  public static Font smallFont;
  
  public static Sprite2 frameSet;
  
  public static Sprite2 digitSet;
  
  /**
   * 1 is reached by action 1 from state 0, 2 means a layer was queued by queueLayer, and 3 means
   * requestPop asked for a pop; action 1 in state 2 or 3 carries out the pending change and
   * returns to 0.
   */
  public static int state = 0;
  
  /**
   * Set by showLayer so that the next popLayer calls update even when layers remain.
   */
  public static boolean layerChanged = false;
  
  public final void setBackground(String paramString)
  {
    // ready is set even when the image fails to load, so the view still starts painting.
    background = AnimBank.loadImage(paramString);
    ready = true;
    if (background != null) {
      GameView.repaintCanvas();
    }
  }
  
  public final void switchLayer(Callback paramCallback)
  {
    // Drops every stacked layer and clears effects and any timers whose action is below 2, so none
    // of them fire against the new layer; the new layer is then reset, activated and state returns
    // to 0.
    layers.setSize(0);
    clearEffects();
    removeFinishedTimers();
    pendingLayer = paramCallback;
    pendingLayer.reset();
    activatePending();
    setState(0);
  }
  
  public final boolean requestPop()
  {
    setState(3);
    return true;
  }
  
  public final boolean popLayer()
  {
    // Zeroing keyState keeps a key held during the pop from reaching the layer that is uncovered.
    GameView.keyState = 0;
    if (activeLayer != null)
    {
      activeLayer.deactivate();
      activeLayer.scene = null;
      layers.removeElement(activeLayer);
      if (layers.size() > 0)
      {
        activeLayer = ((Callback)layers.elementAt(layers.size() - 1));
        initLayer(activeLayer);
        activeLayer.activate();
      }
      else
      {
        activeLayer = null;
      }
    }
    // update runs when showLayer marked a change or when the stack is now empty; the flag is
    // cleared either way, and the return value says whether a layer is still active.
    if ((layerChanged) || (activeLayer == null)) {
      update();
    }
    layerChanged = false;
    return activeLayer != null;
  }
  
  public final void queueLayer(Callback paramCallback)
  {
    pendingLayer = paramCallback;
    // The push happens later, when handleAction receives action 1 while state is 2.
    setState(2);
  }
  
  public final void activatePending()
  {
    // Flags are cleared before initLayer, so flags set during initLayer for the new layer survive
    // while those of the previous layer do not.
    inputFlags = 0;
    initLayer(pendingLayer);
    GameView.keyState = 0;
    // The outgoing layer stays on the stack and is only deactivated, so popLayer can bring it
    // back.
    if (activeLayer != null) {
      activeLayer.deactivate();
    }
    activeLayer = pendingLayer;
    activeLayer.scene = this;
    activeLayer.activate();
    layers.addElement(pendingLayer);
  }
  
  public final void showLayer(Callback paramCallback)
  {
    layerChanged = true;
    // Outside GameApp mode 1, the layer is handed to GameApp instead of being pushed now.
    if (GameApp.mode != 1)
    {
      GameApp.setPendingLayer(paramCallback);
      return;
    }
    pendingLayer = paramCallback;
    activatePending();
  }
  
  public final void openMenu(String paramString, int paramInt1, int paramInt2, boolean paramBoolean)
  {
    selectAction = paramInt1;
    cancelAction = paramInt2;
    // One shared Menu is reused, so it is cleared and sized to the full screen height on each
    // call; a true flag pushes it now, and false queues it for state 2.
    menu.clear();
    menu.layout = 3;
    menu.bounds.height = GameView.screenHeight;
    menu.setText(titleFont, paramString);
    if (paramBoolean)
    {
      pendingLayer = menu;
      activatePending();
    }
    else
    {
      queueLayer(menu);
    }
  }
  
  public void handleAction(int paramInt)
  {
    // Only action 1 is handled here: it moves state 0 to 1, or completes a pending pop (state 3)
    // or push (state 2). Other values are ignored.
    switch (paramInt)
    {
    case 1: 
      switch (state)
      {
      case 0: 
        setState(1);
        break;
      case 3: 
        current.popLayer();
        setState(0);
        break;
      case 2: 
        current.activatePending();
        setState(0);
      }
      break;
    }
  }
  
  public static void drawHeader(Graphics paramGraphics, int paramInt1, String paramString, int paramInt2, int paramInt3)
  {
    Rect localRect = new Rect(0, 0, GameView.screenWidth, GameView.screenHeight);
    // The text and the digit are centred vertically in frame 1: with a 20-pixel frame and a
    // 12-pixel font, the text y is paramInt2 + 4.
    int k = paramInt2 + (frameSet.frames[1].height - smallFont.getHeight()) / 2;
    int m = paramInt2 + (frameSet.frames[1].height - digitSet.frames[paramInt3].height) / 2;
    int n = frameSet.frames[1].width;
    int i;
    // Side 0 puts the frame at the left edge, the text just right of it and the digit centred
    // within the frame width. Any other value mirrors this against the right edge, with the text
    // ending where the frame begins.
    if (paramInt1 == 0)
    {
      frameSet.drawFrame(paramGraphics, 0, 0, paramInt2);
      smallFont.measure(paramString);
      smallFont.drawString(paramGraphics, paramString, n, k, localRect);
      i = digitSet.frames[paramInt3].width;
      digitSet.drawFrame(paramGraphics, paramInt3, (n - i) / 2, m);
    }
    else
    {
      frameSet.drawFrame(paramGraphics, 1, GameView.screenWidth - n, paramInt2);
      i = smallFont.measure(paramString).width;
      smallFont.drawString(paramGraphics, paramString, GameView.screenWidth - i - n, k, localRect);
      i = digitSet.frames[paramInt3].width;
      digitSet.drawFrame(paramGraphics, paramInt3, GameView.screenWidth - n + (n - i) / 2, m);
    }
  }
  
  public GameScene()
  {
    // The newest scene becomes current, which is where the static timers send their actions.
    current = this;
    layers = new Vector();
  }
  
  public abstract void update();
  
  public abstract void initLayer(Callback paramCallback);
  
  public final void render(Graphics paramGraphics)
  {
    // With no layer, the screen is filled with backColor (-1 gives white, since setColor uses the
    // low 24 bits) and the background is centred. Anchor 20 is TOP|LEFT, so a 100x80 image lands
    // at (14, 34) on a 128x149 screen.
    if (activeLayer == null)
    {
      paramGraphics.setColor(backColor);
      paramGraphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
    }
    if (activeLayer != null)
    {
      activeLayer.paint(paramGraphics);
    }
    else if (background != null)
    {
      paramGraphics.drawImage(background, (GameView.screenWidth - background.getWidth()) / 2, (GameView.screenHeight - background.getHeight()) / 2, 20);
      return;
    }
  }
  
  public void tick()
  {
    updateTimers();
    tickEffects();
  }
  
  public abstract void initLayerWith(Callback paramCallback, MenuItem paramMenuItem);
  
  private static Vector effects = new Vector();
  
  // each timer is an int[] of {action, remaining time}
  private static Vector timers = new Vector();
  
  public void onKeyPressed(int paramInt)
  {
    // These shortcuts apply only in state 1 with the menu not on top, and each returns before the
    // general key mapping.
    if ((activeLayer != menu) && (state == 1))
    {
      if (((inputFlags & 0x1) != 0) && ((paramInt == -22) || (paramInt == -11)))
      {
        requestPop();
        return;
      }
      if (((inputFlags & 0x2) != 0) && (paramInt == -21))
      {
        if (activeLayer != null)
        {
          GameView.keyState = 512;
          activeLayer.handleKeys(GameView.keyState, 0);
        }
        return;
      }
    }
    int i = -9999;
    try
    {
      i = toGameAction(paramInt);
    }
    catch (Exception localException) {}
    // With any low input flag set, keyState is rebuilt from this key alone: -21 gives 0x200, -22
    // or -11 gives 0x400, and key 5 or the FIRE game action gives 0x10.
    if ((inputFlags & 0x7) != 0)
    {
      GameView.keyState = 0;
      if (paramInt == -21) {
        GameView.keyState |= 512;
      } else if ((paramInt == -22) || (paramInt == -11)) {
        GameView.keyState |= 1024;
      } else if ((paramInt == 53) || (i == 8)) {
        GameView.keyState |= 16;
      }
    }
    // On the menu, 0x210 (fire or the 0x200 key) pops it and runs selectAction, while 0x400 pops
    // it and runs cancelAction unless that is -1. These tests see the bits built above or still
    // held from earlier presses, before super adds this key's own bits.
    if (activeLayer == menu)
    {
      if ((GameView.keyState & 0x210) != 0)
      {
        popLayer();
        handleAction(selectAction);
        return;
      }
      if (((GameView.keyState & 0x400) != 0) && (cancelAction != -1))
      {
        popLayer();
        handleAction(cancelAction);
        return;
      }
    }
    // super adds this key's bits, then the active layer gets the combined state and the last
    // digit.
    super.onKeyPressed(paramInt);
    if (activeLayer != null) {
      activeLayer.handleKeys(GameView.keyState, GameView.lastDigit);
    }
  }
  
  public static final void addSlideEffect(MenuEntry paramMenuEntry, int paramInt1, int paramInt2, int paramInt3)
  {
    int i = 0;
    int j = 0;
    // The low three bits pick the edge (0 left, 1 right, 2 top, 3 bottom), with a 16-pixel margin
    // past it. For example, an entry at x 10 with width 40 sliding left gets an x offset of -66.
    switch (paramInt1 & 0x7)
    {
    case 0: 
      i = -(paramMenuEntry.bounds.x + paramMenuEntry.bounds.width + 16);
      break;
    case 1: 
      i = GameView.screenWidth - paramMenuEntry.bounds.x + 16;
      break;
    case 2: 
      j = -(paramMenuEntry.bounds.y + paramMenuEntry.bounds.height + 16);
      break;
    case 3: 
      j = GameView.screenHeight - paramMenuEntry.bounds.y + 16;
    }
    // Bit 0x10 first moves the entry to that off-screen spot and negates the offset, so it slides
    // in instead of out.
    if ((paramInt1 & 0x10) != 0)
    {
      paramMenuEntry.bounds.x += i;
      paramMenuEntry.bounds.y += j;
      i = -i;
      j = -j;
    }
    addEffect(new Effect(paramInt2, paramInt3, paramMenuEntry, 0, i, j));
  }
  
  public void setState(int paramInt)
  {
    // Leaving state 0 for a queued push or pop drops effects and any timers with an action below
    // 2, so they cannot fire during the transition.
    if ((state == 0) && ((paramInt == 2) || (paramInt == 3)))
    {
      clearEffects();
      removeFinishedTimers();
    }
    state = paramInt;
  }
  
  public static final void updateTimers()
  {
    // Each timer loses FrameTimer.deltaTime per call. Once it reaches zero or less, its action
    // goes to current.handleAction and the timer is removed, with i stepped back so the next entry
    // is not skipped.
    for (int i = 0; i < timers.size(); i++)
    {
      int[] arrayOfInt = (int[])timers.elementAt(i);
      arrayOfInt[1] -= FrameTimer.deltaTime;
      if (arrayOfInt[1] <= 0)
      {
        current.handleAction(arrayOfInt[0]);
        timers.removeElementAt(i);
        i--;
      }
    }
  }
  
  /**
   * paramInt1 is passed to handleAction once paramInt2 has been used up by FrameTimer.deltaTime
   * steps.
   */
  public static final void addTimer(int paramInt1, int paramInt2)
  {
    int[] arrayOfInt = { paramInt1, paramInt2 };
    timers.addElement(arrayOfInt);
  }
  
  public static final void removeFinishedTimers()
  {
    // Only timers whose action is below 2 are removed; timers with higher actions keep counting
    // down.
    for (int i = 0; i < timers.size(); i++)
    {
      int[] arrayOfInt = (int[])timers.elementAt(i);
      if (arrayOfInt[0] < 2)
      {
        timers.removeElementAt(i);
        i--;
      }
    }
  }
  
  public static final void addEffect(Effect paramEffect)
  {
    effects.addElement(paramEffect);
  }
  
  public static final void clearEffects()
  {
    effects.removeAllElements();
  }
  
  public static final void removeEffect(Effect paramEffect)
  {
    effects.removeElement(paramEffect);
  }
  
  public static final void tickEffects()
  {
    // Effects are updated in list order, once per tick.
    for (int i = 0; i < effects.size(); i++)
    {
      Effect localEffect = (Effect)effects.elementAt(i);
      localEffect.update();
    }
  }
}
