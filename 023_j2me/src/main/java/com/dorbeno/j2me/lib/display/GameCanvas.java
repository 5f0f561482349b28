/*
 * Full-screen MIDP canvas that hands painting to the active GameScreen and records each key press
 * and release in GameScreen's ten-slot event queue, which processKeyQueue later dispatches. It
 * also turns visibility changes into pause and resume calls.
 */
package com.dorbeno.j2me.lib.display;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {

    GameCanvas() {
        super();
        setFullScreenMode(true);
        GameScreen.screenWidth = 320;
        GameScreen.screenHeight = 240;
    }

    public final void paint(Graphics g) {
        GameScreen.currentScreen.renderFrame(g);
    }

    public final void keyPressed(int key) {
        // When ten events are already queued, new ones are dropped. Action code 1 marks a press
        // and 2 marks a release.
        if (GameScreen.getQueueSize() < 10) {
            GameScreen.getKeyQueue()[GameScreen.getQueueSize()] = key;
            GameScreen.getKeyActionQueue()[GameScreen.getQueueSize()] = 1;
            GameScreen.incrementQueueSize();
        }
    }

    public final void keyReleased(int key) {
        if (GameScreen.getQueueSize() < 10) {
            GameScreen.getKeyQueue()[GameScreen.getQueueSize()] = key;
            GameScreen.getKeyActionQueue()[GameScreen.getQueueSize()] = 2;
            GameScreen.incrementQueueSize();
        }
    }

    protected final void hideNotify() {
        if (GameScreen.currentScreen != null) {
            GameScreen.currentScreen.pause();
        } else {
            // With no screen to notify, the pause counter is adjusted directly, in the same
            // direction as pause().
            GameScreen.pauseDepth--;
        }
        super.hideNotify();
    }

    protected final void showNotify() {
        super.showNotify();
        if (GameScreen.currentScreen != null) {
            GameScreen.currentScreen.resume();
        } else {
            GameScreen.pauseDepth++;
        }
    }

    /**
     * Requests a repaint and blocks until paint has run.
     */
    public final void repaintNow() {
        super.repaint();
        super.serviceRepaints();
    }
}
