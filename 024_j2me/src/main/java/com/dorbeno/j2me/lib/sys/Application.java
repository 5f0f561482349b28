/*
 * Runs a game loop on top of a MIDlet. The constructor stores itself in instance and looks up its
 * Display. run(), on the thread that startThread creates, loads content, shows the display and
 * schedules a LoopTask every 20 ms. runFrame measures the time since the last tick and calls tick
 * between DisplayUtil.beginFrame and endFrame. Timing and pause state live in public static fields
 * that other code reads and sets directly, and subclasses supply loadContent, tick, idle and
 * pausedTick.
 */
package com.dorbeno.j2me.lib.sys;

import com.dorbeno.j2me.lib.display.DisplayUtil;
import com.dorbeno.j2me.lib.graphics.text.GameFonts;

import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class Application extends MIDlet implements Runnable {

    public static Application instance = null;
    public static Display display = null;
    public static boolean started = false;
    public static boolean paused = false;
    /**
     * Set by pauseEngine so the next runFrame measures from its own start, which keeps the pause
     * from counting as one long frame.
     */
    public static boolean timingReset = false;

    public static boolean frozen = false;

    static {
        Runtime.getRuntime().freeMemory();
    }

    /**
     * Stays zero until setStageColor accepts a non-zero stage, and from then on the font colour no
     * longer changes.
     */
    private static int splashStage = 0;
    public static long lastFrameTime;
    private static long lastTickTime = System.currentTimeMillis();
    /**
     * Milliseconds since the previous tick, clamped to 10..100 in runFrame; it starts at the 20 ms
     * timer period.
     */
    public static int frameDelta = 20;
    public static int lagAmount = 0;
    public static boolean ready = false;

    private Timer timer = new Timer();

    public abstract void loadContent();

    public abstract void tick();

    public abstract void idle();

    public abstract void pausedTick();

    public static void collectGarbage() {
        System.gc();
        long freeMem = Runtime.getRuntime().freeMemory();
    }

    /**
     * Sleeps out the rest of a 2500 ms frame measured from lastFrameTime: if 1000 ms have passed
     * it sleeps 1500, and if 2500 or more have passed it returns at once.
     */
    public static void waitFrame() {

        long frameTime = 2500L;
        long elapsedTime = System.currentTimeMillis() - lastFrameTime;
        long waitAmount = frameTime - elapsedTime;

        if (waitAmount > 0) {
            try {
                Thread.sleep(waitAmount);
            } catch (Exception ignored) {
            }
        }

        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Only the first call with a non-zero stage changes the colour, because stage 0 leaves
     * splashStage at 0 and a later call still applies; stages outside 1..4 give 0xff7f7f.
     */
    public static void setStageColor(int stage) {
        if (splashStage == 0) {
            splashStage = stage;
            int color = 0xff7f7f;
            switch (stage) {
                case 1:
                    color = 0xff0000;
                    break;
                case 2:
                    color = 0xff00ff;
                    break;
                case 3:
                    color = 0xffff00;
                    break;
                case 4:
                    color = 0x00ff00;
                    break;
            }
            GameFonts.font.setColor(color);
        }
    }


    /**
     * Runs run() on a new thread; an Error while creating or starting that thread ends the
     * application through quit.
     */
    protected final void startThread() {
        try {
            Runnable runner = this;
            Thread mainThread = new Thread(runner);
            mainThread.start();
        } catch (Error e) {
            quit();
        }
    }

    /**
     * Unless frozen, marks timing for reset and sleeps 50 ms on each side of a repaint request.
     */
    public static void pauseEngine() {
        if (!frozen) {
            timingReset = true;
            try {
                Thread.sleep(50);
            } catch (Exception e) {
            }
            DisplayUtil.repaint();
            try {
                Thread.sleep(50);
            } catch (Exception e) {
            }
        }
    }


    public Application() {
        instance = this;

        display = Display.getDisplay(this);
        collectGarbage();

    }

    /**
     * started is set only after content loads and the display shows, and lastTickTime is reset so
     * the first frameDelta leaves out loading time.
     */
    public final void run() {
        loadContent();
        DisplayUtil.show();

        started = true;
        lastTickTime = System.currentTimeMillis();
        timer.schedule(new LoopTask(this), 0, 20);
    }

    public final void runFrame() {
        if (DisplayUtil.screenCount > 0) {
            if (paused) {
                pausedTick();
            }
        }
        // While paused the clock is kept current, so resuming does not yield one frame that spans
        // the whole pause.
        if (paused) {
            lastTickTime = System.currentTimeMillis();
            return;
        }
        if (DisplayUtil.screenCount == 0) {
            idle();
            return;
        }
        long currentTime = System.currentTimeMillis();

        if (timingReset) {

            timingReset = false;
            lastTickTime = currentTime;
        }

        frameDelta = (int) (currentTime - lastTickTime);
        lastTickTime = currentTime;


        // Example: 250 ms since the last tick clamps to 100, giving lagAmount 6600; 4 ms clamps to
        // 10, giving 660.
        frameDelta = FixedMath.clamp(frameDelta, 10, 100);

        lagAmount = frameDelta * 66;

        // With time stopped the frame still runs and repaints, but tick sees no elapsed time.
        if (DisplayUtil.timeStopped) {
            frameDelta = 0;
            lagAmount = 0;
        }

        DisplayUtil.beginFrame();
        // Exceptions from tick are printed and swallowed so endFrame and repaint still run.
        try {
            tick();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        DisplayUtil.endFrame();

        DisplayUtil.repaint();
    }

    public void destroyApp(boolean unconditional) {

        System.out.println("destroy APP");
        try {
            timer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * destroyApp(true) cancels the timer before the platform is told the MIDlet has ended and
     * instance is cleared.
     */
    public static final void quit() {
        try {
            instance.destroyApp(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        instance.notifyDestroyed();

        instance = null;
    }

    public static final void requestGc() {
        System.gc();
    }
}
