/*
 * Full-screen canvas that runs the game. The constructor records the screen size and centre,
 * initializes Engine, then starts two threads: this class's run loop and a RepaintLoop. The run
 * loop repaints continuously while not paused, re-sends the held key once its repeat deadline
 * passes, and calls destroyApp once Engine.shouldExit() returns true. Key presses become bit masks
 * OR'd into keyModifiers, which game code polls and clears through the static helpers. The same
 * mapping records the last digit key's multi-tap group, which applyMultiTap uses to cycle
 * characters. showNotify/hideNotify and resume/pause route to activate/deactivate, which restart
 * Stage audio or release and null the Stage sounds.
 */
package com.dorbeno.j2me.engine;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    public static MIDletMM midlet = null;
    /**
     * Zero means no auto-repeat is pending; otherwise it is the time in ms after which run
     * re-sends keyHeld to keyPressed.
     */
    private static long repeatDeadline;
    private static Thread gameThread;
    public static int repaintCount = 0;
    private static boolean started = false;
    public static boolean paused;
    private static int keyHeld;
    /**
     * Bit set of currently pressed keys, built from keyCodeToMask values and read or cleared by
     * the static key helpers.
     */
    private static int keyModifiers;
    /**
     * Time of the last multi-tap edit; a tap more than 1000 ms later starts a new character
     * instead of cycling the current one.
     */
    private static long tapTimeout;
    public static int width;
    public static int height;
    public static int centerX;
    public static int centerY;
    public static String appVersion;
    public static String infoText;
    public static boolean optionFlag;
    /**
     * Buffer position edited by multi-tap; resetMultiTap sets it to -1 so the first tap advances
     * it to 0.
     */
    public static byte tapIndex;
    private static byte gSpace;
    private static byte gPunct;
    private static byte gAz;
    private static byte gDef;
    private static byte gGhi;
    private static byte gJkl;
    private static byte gMno;
    private static byte gPqrs;
    private static byte gTuv;
    private static byte gWxyz;
    /**
     * Tap group of the key last passed to keyCodeToMask, or -1 for a non-digit key; prev is the
     * group that the previous multi-tap edit applied.
     */
    private static byte last;
    private static byte prev;
    /** Multi-tap character groups for keypad keys 0-9. */
    private static char[][] tap;
    public static Random random;
    public static GameCanvas me;

    /**
     * Engine.init runs before either thread starts, because both threads call into Engine straight
     * away.
     */
    public GameCanvas(MIDletMM owner)
    {
        midlet = owner;
        me = this;
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        Display.getDisplay(midlet);

        if (!isDoubleBuffered())
        {
            Image.createImage(width, height);
        }

        appVersion = midlet.getAppProperty("MIDlet-Version");
        centerX = width >> 1;
        centerY = height >> 1;
        Engine.init();
        random = new Random(System.currentTimeMillis());
        gameThread = new Thread(this);
        gameThread.start();
        Thread repaintThread = new Thread(new RepaintLoop(this));
        repaintThread.start();
    }

    public final void resume()
    {
        activate();
    }

    public final void pause()
    {
        deactivate();
    }

    public static void gcAndYield()
    {
        System.gc();
        Thread.yield();
    }

    protected final void showNotify()
    {
        clearKeys();
        activate();
        super.showNotify();
    }

    protected final void hideNotify()
    {
        deactivate();

        try
        {
            Thread.sleep(100L);
        }
        catch (Exception ex) {}

        super.hideNotify();
    }

    /**
     * After the first activation it reloads the sounds that deactivate released and nulled; music3
     * restarts only when returning from a pause.
     */
    private void activate()
    {
        if (started)
        {
            Stage.pause();
            Stage.loadSounds();
        }

        if (paused)
        {
            Stage.play(Stage.music3);
        }

        started = true;
        System.gc();
        paused = false;
        Display display = Display.getDisplay(midlet);
        display.setCurrent(this);
        Stage.resume();
    }

    /**
     * paused is set first so the run loop stops repainting before the sound objects are released
     * and set to null.
     */
    private static void deactivate()
    {
        paused = true;
        Stage.pause();
        Stage.stopClip(Stage.lastEffect);
        Stage.music1.release();
        Stage.music2.release();
        Stage.music3.release();
        Stage.cue2.release();
        Stage.cue1.release();
        Stage.cue0.release();
        Stage.clickSound.release();
        Stage.checkSound.release();
        Stage.clackSound.release();
        Stage.dealtSound.release();
        Stage.foldSound.release();
        Stage.pileupSound.release();
        Stage.shuffleSound.release();
        Stage.tillTickSound.release();
        Stage.gunshotSound.release();
        Stage.ringSound.release();
        Stage.music1 = null;
        Stage.music2 = null;
        Stage.music3 = null;
        Stage.cue2 = null;
        Stage.cue1 = null;
        Stage.cue0 = null;
        Stage.clickSound = null;
        Stage.checkSound = null;
        Stage.clackSound = null;
        Stage.dealtSound = null;
        Stage.foldSound = null;
        Stage.pileupSound = null;
        Stage.shuffleSound = null;
        Stage.tillTickSound = null;
        Stage.gunshotSound = null;
        Stage.ringSound = null;
        Engine.shouldExit();
        System.gc();
    }

    /**
     * The only way out of the nested loops is Engine.shouldExit() returning true, which leads to
     * destroyApp(true). While paused, the loop only clears keys and yields; on each paused pass,
     * if Controller.state is 1 and Controller.busy is set, it sets engine state 6 and saves.
     */
    public final void run()
    {
        try
        {
            boolean exit;
            while (true)
            {
                while (true)
                {
                    if (!paused)
                    {
                        long now = System.currentTimeMillis();

                        // Locks on this, like the synchronized key handlers, so keyHeld and
                        // repeatDeadline are read together.
                        synchronized (this)
                        {
                            if (repeatDeadline > 0L && now > repeatDeadline)
                            {
                                // Because repeatDeadline is already non-zero, this call moves it
                                // 250 ms ahead. Example: a press at t=0 sets 500; at about 501 the
                                // key is re-sent and the deadline becomes about 751. The result is
                                // one repeat every 250 ms after an initial 500 ms delay.
                                keyPressed(keyHeld);
                            }
                        }

                        if (!Engine.shouldExit())
                        {
                            repaint();
                            serviceRepaints();
                            Thread.yield();
                            continue;
                        }

                        exit = true;
                    }
                    else
                    {
                        if (Controller.state == 1 && Controller.busy)
                        {
                            Engine.setState((byte)6);
                            Engine.saveState();
                        }

                        clearKeys();
                        Thread.yield();
                        continue;
                    }

                    break;
                }

                break;
            }

            midlet.destroyApp(exit);
        }
        catch (Exception ex)
        {
            System.out.println("---> Exception Caught:" + ex.getMessage());
            ex.printStackTrace();
        }
        catch (OutOfMemoryError err)
        {
            System.out.println("---> OutOfMemory Caught:" + err.getMessage());
            err.printStackTrace();
        }
    }

    /**
     * Marks a redraw as pending, then repaints and waits for the paint to finish.
     */
    public final void requestRepaint()
    {
        Engine.redrawPending = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g)
    {
        Engine.draw(g, width, height);
    }

    /**
     * The mask bit stays set until released or consumed. Auto-repeat is armed only when
     * TextUtil.repeatBlocked is false: 500 ms for a fresh press, 250 ms when a repeat is already
     * running.
     */
    protected final synchronized void keyPressed(int keyCode)
    {
        int mask = keyCodeToMask(keyCode);

        if (mask != 0)
        {
            keyModifiers |= mask;
        }

        if (!TextUtil.repeatBlocked)
        {
            keyHeld = keyCode;

            if (repeatDeadline == 0L)
            {
                repeatDeadline = System.currentTimeMillis() + 500L;
            }
            else
            {
                repeatDeadline = System.currentTimeMillis() + 250L;
            }
        }
    }

    /**
     * Clears only this key's bit, but cancels auto-repeat whichever key was held.
     */
    protected final synchronized void keyReleased(int keyCode)
    {
        int mask = keyCodeToMask(keyCode);
        clearKeyMask(mask);
        repeatDeadline = 0L;
    }

    /**
     * Digit codes 48-57 map to bits 1<<0 through 1<<9, '#' (35) to 1024, '*' (42) to 2048, and
     * codes -1 to -7 to 4096 through 262144. As a side effect, last is set to the digit's tap
     * group, or -1 for any other key.
     */
    private static int keyCodeToMask(int keyCode)
    {
        last = -1;

        switch (keyCode)
        {
            case -7:
                return 262144;

            case -6:
                return 131072;

            case -5:
                return 65536;

            case -4:
                return 32768;

            case -3:
                return 16384;

            case -2:
                return 8192;

            case -1:
                return 4096;

            case 35:
                return 1024;

            case 42:
                return 2048;

            case 48:
                last = 0;
                return 1;

            case 49:
                last = gPunct;
                return 2;

            case 50:
                last = gAz;
                return 4;

            case 51:
                last = gDef;
                return 8;

            case 52:
                last = gGhi;
                return 16;

            case 53:
                last = gJkl;
                return 32;

            case 54:
                last = gMno;
                return 64;

            case 55:
                last = gPqrs;
                return 128;

            case 56:
                last = gTuv;
                return 256;

            case 57:
                last = gWxyz;
                return 512;

            default:
                return 0;
        }
    }

    public static int getPressedKeys()
    {
        return keyModifiers;
    }

    public static void clearKeys()
    {
        keyModifiers = 0;
        last = -1;
        repeatDeadline = 0L;
    }

    public static void clearKeyMask(int mask)
    {
        keyModifiers &= ~mask;
    }

    public static boolean isKeyMaskSet(int mask)
    {
        return (keyModifiers & mask) != 0;
    }

    public static boolean anyKeyHeld()
    {
        return keyModifiers != 0;
    }

    /**
     * Test-and-clear, so a single press is handled only once even if polled repeatedly.
     */
    public static boolean consumeKey(int mask)
    {
        if (isKeyMaskSet(mask))
        {
            clearKeyMask(mask);
            return true;
        }
        else
        {
            return false;
        }
    }

    public static void resetMultiTap()
    {
        tapIndex = -1;
        prev = -1;
    }

    /**
     * If the key differs from the previous tap (or the timeout reset prev), the index moves one
     * position ahead, unless it is already on the last slot. The character there is then replaced
     * by the next one in the key's group, wrapping at the end. A character not in the group
     * becomes the group's first entry. Example: 'C' with key 2 pressed again within 1 s becomes
     * '2', and '2' wraps back to 'A'. A non-digit key writes 0.
     */
    public static void applyMultiTap(char[] chars)
    {
        if (System.currentTimeMillis() > tapTimeout + 1000L)
        {
            prev = -1;
        }

        if (tapIndex < chars.length)
        {
            if (prev != last && tapIndex < chars.length - 1)
            {
                ++tapIndex;
            }

            if (tapIndex < 0)
            {
                ;
            }
            else
            {
                char current = chars[tapIndex];

                char replacement;
                if (last != -1)
                {
                    int pos = 0;

                    while (true)
                    {
                        if (pos >= tap[last].length)
                        {
                            replacement = tap[last][0];
                            break;
                        }

                        if (current == tap[last][pos])
                        {
                            ++pos;

                            if (pos >= tap[last].length)
                            {
                                pos = 0;
                            }

                            replacement = tap[last][pos];
                            break;
                        }

                        ++pos;
                    }
                }
                else
                {
                    replacement = 0;
                }

                chars[tapIndex] = replacement;
                prev = last;
                tapTimeout = System.currentTimeMillis();
            }
        }
    }

    /**
     * Sets a key bit without a device press, for code that injects input.
     */
    public static void addKeyMask(int mask)
    {
        keyModifiers |= mask;
    }

    /**
     * Group indices equal their digit, so tap[last] is the row for that digit key. Each row ends
     * with the digit itself.
     */
    static
    {
        Runtime.getRuntime().freeMemory();
        gSpace = 0;
        gPunct = 1;
        gAz = 2;
        gDef = 3;
        gGhi = 4;
        gJkl = 5;
        gMno = 6;
        gPqrs = 7;
        gTuv = 8;
        gWxyz = 9;
        tap = new char[][]
        {
            {' ', '0'},
            {'-', '.', '?', '!', '[', ']', '1'},
            {'A', 'B', 'C', '2'},
            {'D', 'E', 'F', '3'},
            {'G', 'H', 'I', '4'},
            {'J', 'K', 'L', '5'},
            {'M', 'N', 'O', '6'},
            {'P', 'Q', 'R', 'S', '7'},
            {'T', 'U', 'V', '8'},
            {'W', 'X', 'Y', 'Z', '9'}
        };
    }
}
