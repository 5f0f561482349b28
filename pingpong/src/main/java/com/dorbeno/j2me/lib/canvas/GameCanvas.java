/*
 * Full-screen 128x128 canvas that hands painting to GameCore.current, queues raw key presses and
 * releases into GameCore's shared ten-slot queue for flushKeys to dispatch, and passes visibility
 * changes to the current screen or, when there is none, adjusts GameCore.pauseDepth directly.
 */
package com.dorbeno.j2me.lib.canvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
  /**
   * The screen size is fixed at 128x128 here, whatever the device reports, and GameCore's layout
   * and scale math read these values.
   */
  GameCanvas() { setFullScreenMode(true);
    GameCore.screenWidth = 128;
    GameCore.screenHeight = 128;
  }
  
  public final void paint(Graphics g) {
    GameCore.current.paintFrame(g);
  }
  
  public final void keyPressed(int key) {
    // Events beyond the tenth before the next flushKeys are dropped, because the count only resets
    // when the queue is drained.
    if (GameCore.getKeyCount() < 10) {
      GameCore.getKeyCodes()[GameCore.getKeyCount()] = key;
      GameCore.getKeyTypes()[GameCore.getKeyCount()] = 1;
      GameCore.nextKeySlot();
    } 
  }
  
  public final void keyReleased(int key) {
    if (GameCore.getKeyCount() < 10) {
      GameCore.getKeyCodes()[GameCore.getKeyCount()] = key;
      GameCore.getKeyTypes()[GameCore.getKeyCount()] = 2;
      GameCore.nextKeySlot();
    } 
  }
  
  protected final void hideNotify() {
    if (GameCore.current != null) {
      GameCore.current.onHide();
    } else {
      GameCore.pauseDepth--;
    } 
    super.hideNotify();
  }
  
  protected final void showNotify() {
    super.showNotify();
    if (GameCore.current != null) {
      GameCore.current.onShow();
    } else {
      GameCore.pauseDepth++;
    } 
  }
  
  /**
   * serviceRepaints blocks until the requested paint has run, so callers get a finished frame,
   * unlike GameCore.repaint2.
   */
  public final void flushRepaints() {
    super.repaint();
    serviceRepaints();
  }
}
