package game.engine;

import unnamed.Rect;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of every full-screen state (the menus, the match). One canvas shows the current state;
 * key events are queued here and handed to keyHandler by GameTicker on the game thread.
 */
public abstract class GameState {
    public static GameState current = null;
    public static KeyHandler keyHandler = null;
    public static int screenWidth = 176;
    public static int screenHeight = 220;
    /** 16.16 scale of the screen against the 176x220 base layout; set by GameApp. */
    public static int scaleX = 65536;
    public static int scaleY = 65536;
    public static Rect viewport = new Rect(0, 0, 176, 220);
    /** 1 while the canvas is shown, 0 while hidden. */
    public static int stage = 0;
    public static boolean resumed = false;
    public static boolean inputBlocked = false;
    /** Action bits of the key last pressed (1 up, 2 left, 4 right, 8 down, 16 fire, 512/1024 soft). */
    public static int keysPressed = 0;
    /** Action bits of the keys held down. */
    public static int keyStates = 0;
    public static int eventCount = 0;
    public static int[] eventTypes = new int[16];
    public static int[] eventKeys = new int[16];
    static final Canvas canvas = new Canvas() {
        protected void paint(Graphics g) {
            // Only a shown canvas paints or gets keys, whatever order show/hide came in.
            stage = 1;
            if (current != null) {
                current.paint(g);
            }
        }

        protected void keyPressed(int key) {
            queue(1, key);
        }

        protected void keyReleased(int key) {
            queue(2, key);
        }

        protected void showNotify() {
            stage = 1;
        }

        protected void hideNotify() {
            stage = 0;
        }

        protected void sizeChanged(int w, int h) {
            Platform.init();
        }
    };

    public int color = 0;
    public boolean active = false;
    public boolean ready = false;
    public int loadStep = 0;
    public Image splash = null;
    public Image overlay = null;

    public abstract void paint(Graphics g);

    static synchronized void queue(int type, int key) {
        stage = 1;
        if (eventCount < eventKeys.length) {
            eventTypes[eventCount] = type;
            eventKeys[eventCount] = Platform.translateKey(key);
            eventCount++;
        }
    }

    public static void setCurrent(GameState state) {
        if (current != null) {
            current.active = false;
        }
        current = state;
        state.active = true;
        keyHandler = state instanceof KeyHandler ? (KeyHandler) state : null;
        if (GameMidlet.display != null && GameMidlet.display.getCurrent() != canvas) {
            GameMidlet.display.setCurrent(canvas);
        }
        refresh();
    }

    public static void refresh() {
        canvas.repaint();
    }

    public static void reset() {
        keysPressed = 0;
        keyStates = 0;
    }

    public static int toGameAction(int key) {
        return canvas.getGameAction(key);
    }

    private static int actionBit(int key) {
        int action = -9999;
        try {
            action = toGameAction(key);
        } catch (Exception e) {
        }
        if (action == Canvas.UP || key == Canvas.KEY_NUM2) {
            return 1;
        }
        if (action == Canvas.LEFT || key == Canvas.KEY_NUM4) {
            return 2;
        }
        if (action == Canvas.RIGHT || key == Canvas.KEY_NUM6) {
            return 4;
        }
        if (action == Canvas.DOWN || key == Canvas.KEY_NUM8) {
            return 8;
        }
        if (action == Canvas.FIRE || key == Canvas.KEY_NUM5) {
            return 16;
        }
        return 0;
    }

    public void keyPressed(int key) {
        int bit = actionBit(key);
        keysPressed |= bit;
        keyStates |= bit;
    }

    public void keyReleased(int key) {
        int bit = actionBit(key);
        keysPressed &= ~bit;
        keyStates &= ~bit;
    }
}
