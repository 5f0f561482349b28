/*
 * An abstract MIDlet base that publishes the one running instance and its Display in statics and
 * drives the game loop. run calls initialize, sets started, then has a Timer fire a GameTicker
 * every 50 ms starting at once. destroyApp cancels that timer, and exitGame calls destroyApp,
 * tells the platform the MIDlet is done and clears instance. The static block seeds the
 * frame-timing fields: a five-slot history, a frameDelta of 20 and elapsed 0.
 */
package game.engine;

import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class GameMidlet extends MIDlet implements Runnable {
    public static GameMidlet instance = null;
    public static Display display = null;
    public static boolean started = false;
    public static boolean paused = false;
    static long[] frameTimes;
    static int frameIndex;
    public static long lastTime;
    public static int frameDelta;
    public static int elapsed;
    private Timer timer;

    public abstract void initialize();

    public abstract void update();

    public abstract void startApp() throws MIDletStateChangeException;

    public abstract void pauseApp();

    public abstract void pause();

    public abstract void resume();

    public GameMidlet() {
        this.timer = new Timer();
        // Statics let exitGame and other code reach the MIDlet without a reference; a second
        // construction overwrites both.
        instance = this;
        display = Display.getDisplay(this);
    }

    /**
     * initialize finishes before started is set and before the first tick; ticks are 50 ms apart,
     * 20 per second nominal.
     */
    public final void run() {
        this.initialize();
        started = true;
        this.timer.schedule(new GameTicker(this), 0L, 50L);
    }

    public void destroyApp(boolean unconditional) {
        try {
            // Errors from cancel are dropped so destroyApp never throws.
            this.timer.cancel();
        } catch (Exception e) {
        }

    }

    /**
     * Clears instance, so a second call throws NullPointerException.
     */
    public static final void exitGame() {
        try {
            instance.destroyApp(true);
        } catch (Exception e) {
        }

        instance.notifyDestroyed();
        instance = null;
    }

    static {
        Runtime runtime = Runtime.getRuntime();
        runtime.freeMemory();
        frameTimes = new long[5];
        // -1 makes GameTicker seed the frame history on the first game tick.
        frameIndex = -1;
        lastTime = System.currentTimeMillis();
        frameDelta = 20;
        elapsed = 0;
    }
}
