/*
 * Full-screen canvas that hands drawing to the GameApp instance, queues key presses and releases
 * into GameApp's key event arrays, and turns visibility changes into pause and resume calls, or
 * into a counter change when no GameApp instance exists yet.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas {
  GameScreen() {
    super(false);
    setFullScreenMode(true);
    // The logical screen size is fixed here whatever the device reports.
    GameApp.screenWidth = 176;
    GameApp.screenHeight = 208;
  }

  @Override
  public final void paint(final Graphics g) {
    // Any error thrown while the game draws is swallowed, so it never escapes the platform's paint
    // callback.
    try {
      GameApp.instance.paint(g);
    } catch (final Throwable ignored) {
    }
  }

  @Override
  public final void keyPressed(final int keyCode) {
    // Indices 0 to 31 can be filled, and a key event that arrives once the count has reached 32 is
    // dropped.
    if (GameApp.keyEventCount() >= 32) {
      return;
    }

    GameApp.keyCodes()[GameApp.keyEventCount()] = keyCode;
    // Type 1 marks a press and type 2 a release.
    GameApp.keyEventTypes()[GameApp.keyEventCount()] = 1;
    GameApp.nextKeyEvent();
  }

  @Override
  public final void keyReleased(final int keyCode) {
    if (GameApp.keyEventCount() >= 32) {
      return;
    }

    GameApp.keyCodes()[GameApp.keyEventCount()] = keyCode;
    GameApp.keyEventTypes()[GameApp.keyEventCount()] = 2;
    GameApp.nextKeyEvent();
  }

  @Override
  protected final void hideNotify() {
    if (GameApp.instance != null) {
      GameApp.pause();
    } else {
      GameApp.visibilityCount -= 1;
    }

    super.hideNotify();
  }

  @Override
  protected final void showNotify() {
    super.showNotify();

    if (GameApp.instance != null) {
      GameApp.resume();
    } else {
      GameApp.visibilityCount += 1;
    }

  }
}
