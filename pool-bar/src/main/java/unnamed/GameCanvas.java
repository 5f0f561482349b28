/*
 * Full-screen canvas that hands painting to the current BaseCanvas. Key and pointer callbacks
 * become typed events in BaseCanvas's arrays, and visibility changes pause or resume BaseCanvas.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The one full-screen canvas: paints the current BaseCanvas and queues key and pointer events
 * for BaseCanvas.processEvents (1 key down, 2 key up, 3 pointer down, 4 pointer up, 5 drag).
 */
final class GameCanvas extends Canvas {
    GameCanvas() {
        setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
        if (BaseCanvas.instance != null) {
            BaseCanvas.instance.render(g);
        }
    }

    /**
     * Writes under the BaseCanvas class lock, filling slot count before advancing it. When the
     * arrays are full, the event is silently dropped.
     */
    private static void queue(int type, int arg) {
        synchronized (BaseCanvas.class) {
            int count = BaseCanvas.getEventCount();
            if (count < BaseCanvas.getEventTypes().length) {
                BaseCanvas.getEventTypes()[count] = type;
                BaseCanvas.getEventArgs()[count] = arg;
                BaseCanvas.nextEventIndex();
            }
        }
    }

    protected void keyPressed(int keyCode) {
        queue(1, keyCode);
    }

    protected void keyReleased(int keyCode) {
        queue(2, keyCode);
    }

    protected void pointerPressed(int x, int y) {
        // Packs x into the high 16 bits and y into the low 16 bits: (3, 5) gives 0x30005.
        queue(3, x << 16 | y);
    }

    protected void pointerReleased(int x, int y) {
        queue(4, x << 16 | y);
    }

    protected void pointerDragged(int x, int y) {
        queue(5, x << 16 | y);
    }

    protected void hideNotify() {
        BaseCanvas.pause();
    }

    protected void showNotify() {
        BaseCanvas.resume();
    }
}
