/*
 * Runs the game on a full-screen MIDP canvas. The constructor records the screen size and centre,
 * initialises SceneManager, and starts two threads: this canvas's own run loop and a GameLoop.
 * While not paused, the run loop fires synthetic key repeats, advances SceneManager.update, paints
 * synchronously and waits out a roughly 33 ms tick; when update returns true the MIDlet is
 * destroyed. Key events are folded into a static bitmask that game code polls and consumes, and a
 * shared paused flag, toggled by the visibility callbacks and by resume/pause, suspends or reloads
 * audio.
 */
package com.dorbeno.j2me.engine;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;


public final class GameCanvas extends Canvas
    implements Runnable
{

    public GameCanvas(MIDletMM midletmm)
    {
        midlet = midletmm;
        instance = this;
        super.setFullScreenMode(true);
        centerX = width = super.getWidth();
        centerY = height = super.getHeight();
        Display.getDisplay(midletmm);
        version = midlet.getAppProperty("MIDlet-Version");
        // Halving after width and height are stored leaves centerX and centerY at the screen
        // midpoint, so a 240x320 screen gives 120 and 160.
        centerX >>= 1;
        centerY >>= 1;
        // SceneManager must be initialised before either thread starts, because run calls
        // SceneManager.update right away.
        SceneManager.init();
        random = new Random(System.currentTimeMillis());
        gameThread = new Thread(this);
        gameThread.start();
        Thread thread = new Thread(new GameLoop(this));
        thread.start();
    }

    public final void resume()
    {
        activate();
    }

    public final void pause()
    {
        deactivate();
    }

    /**
     * Stops music and the last sound effect and releases every audio resource, then collects
     * garbage and yields.
     */
    public static void cleanup()
    {
        AudioTrack.suspendMusic();
        AudioTrack.stopPlayback(AudioTrack.lastSfx);
        AudioTrack.releaseAll();
        System.gc();
        Thread.yield();
    }

    protected final void showNotify()
    {
        // Clears keys before reactivating so that nothing held while hidden stays latched.
        clearKeys();
        System.out.println("Phone start");
        activate();
        super.showNotify();
    }

    protected final void hideNotify()
    {
        System.out.println("Phone pause");
        deactivate();
        try
        {
            Thread.sleep(100L);
        }
        catch(Exception exception) { }
        super.hideNotify();
    }

    /**
     * On the first activation started is still false, so players are not reloaded. Only a later
     * activation reloads them after deactivate has released them. Returning from a pause in game
     * mode 1 also starts musicTrack3.
     */
    private static void activate()
    {
        if(started)
            AudioTrack.reloadPlayers();
        if(paused && GameState.gameMode == 1)
            AudioTrack.play(AudioTrack.musicTrack3);
        started = true;
        System.gc();
        paused = false;
        AudioTrack.resumeMusic();
    }

    private static void deactivate()
    {
        paused = true;
        // Saves the scene state before audio is released and one more scene update runs, so the
        // game can later resume from it.
        GameState.resumeState = SceneManager.state;
        AudioTrack.suspendMusic();
        AudioTrack.stopPlayback(AudioTrack.lastSfx);
        AudioTrack.releasePlayers();
        SceneManager.update();
        System.gc();
    }

    public final void run()
    {
        while(true) 
            try
            {
                // While paused the loop spins without any delay. In game mode 1 during play, each
                // pass forces and applies scene state 6 and drops all key input.
                if(paused)
                {
                    if(GameState.gameMode == 1 && GameState.inGame)
                    {
                        SceneManager.setState((byte)6);
                        SceneManager.applyState();
                    }
                    clearKeys();
                }
                else
                {
                    long l = System.currentTimeMillis();
                    // keyReleased zeroes repeatDeadline under the same lock, so a release cannot
                    // clear the deadline between this check and the synthetic press.
                    synchronized(this)
                    {
                        // A held key first repeats 500 ms after the press; each synthetic press
                        // then sets the deadline 250 ms ahead. For a press at t=0, a tick at 520
                        // fires a repeat and the deadline becomes 770.
                        if(repeatDeadline > 0L && l > repeatDeadline)
                            keyPressed(repeatKey);
                    }
                    if(SceneManager.update())
                    {
                        midlet.destroyApp(true);
                        break;
                    }
                    repaint();
                    serviceRepaints();
                    // Yields until 33 ms have passed since the tick began, giving about 30 ticks
                    // per second. A tick that already took longer gets no wait.
                    for(; System.currentTimeMillis() - l < 33L; Thread.yield());
                }
            }
            catch(Exception exception)
            {
                System.out.println((new StringBuffer()).append("---> Exception Caught:").append(exception.getMessage()).toString());
                exception.printStackTrace();
                break;
            }
            catch(OutOfMemoryError outofmemoryerror)
            {
                System.out.println((new StringBuffer()).append("---> OutOfMemory Caught:").append(outofmemoryerror.getMessage()).toString());
                outofmemoryerror.printStackTrace();
                break;
            }
    }

    public final void refresh()
    {
        // Sets fullRedraw so the next paint redraws everything, then forces that paint to happen
        // synchronously.
        SceneManager.fullRedraw = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g)
    {
        SceneManager.paint(g, width, height);
    }

    protected final void keyPressed(int i)
    {
        // An unknown key code gives mask 0 and leaves keyState unchanged, but it still becomes the
        // repeat key.
        int j = keyToMask(i);
        if(j != 0)
            keyState |= j;
        if(!InputState.noKeyRepeat)
        {
            repeatKey = i;
            if(repeatDeadline == 0L)
            {
                repeatDeadline = System.currentTimeMillis() + 500L;
            } else
            {
                repeatDeadline = System.currentTimeMillis() + 250L;
            }
        }
    }

    protected final void keyReleased(int i)
    {
        synchronized(this)
        {
            int j = keyToMask(i);
            releaseKey(j);
            repeatDeadline = 0L;
        }
    }

    /**
     * Digits '0' to '9' map to bits 1 through 512 and set currentKeyGroup to the digit. '#' maps
     * to 1024, '*' to 2048, and codes -1 to -7 map to 4096 through 0x40000. Every other key leaves
     * currentKeyGroup at -1, and a release also rewrites it.
     */
    private static int keyToMask(int i)
    {
        currentKeyGroup = -1;
        switch(i)
        {
        case 48: // '0'
            currentKeyGroup = keyGroup0;
            return 1;

        case 49: // '1'
            currentKeyGroup = keyGroup1;
            return 2;

        case 50: // '2'
            currentKeyGroup = keyGroup2;
            return 4;

        case 51: // '3'
            currentKeyGroup = keyGroup3;
            return 8;

        case 52: // '4'
            currentKeyGroup = keyGroup4;
            return 16;

        case 53: // '5'
            currentKeyGroup = keyGroup5;
            return 32;

        case 54: // '6'
            currentKeyGroup = keyGroup6;
            return 64;

        case 55: // '7'
            currentKeyGroup = keyGroup7;
            return 128;

        case 56: // '8'
            currentKeyGroup = keyGroup8;
            return 256;

        case 57: // '9'
            currentKeyGroup = keyGroup9;
            return 512;

        case 42: // '*'
            return 2048;

        case 35: // '#'
            return 1024;

        case -1: 
            return 4096;

        case -2: 
            return 8192;

        case -3: 
            return 16384;

        case -4: 
            return 32768;

        case -5: 
            return 65536;

        case -6: 
            return 131072;

        case -7: 
            return 0x40000;

        default:
            return 0;
        }
    }

    public static int getKeyState()
    {
        return keyState;
    }

    public static void clearKeys()
    {
        keyState = 0;
        currentKeyGroup = -1;
        repeatDeadline = 0L;
    }

    public static void releaseKey(int i)
    {
        keyState &= ~i;
    }

    public static boolean isKeyDown(int i)
    {
        if((keyState & i) != 0)
            return true;
        return false;
    }

    public static boolean anyKeyDown()
    {
        if(keyState != 0)
            return true;
        return false;
    }

    /**
     * Tests and clears the bit, so a held key counts once until it is pressed again or repeated.
     */
    public static boolean consumeKey(int i)
    {
        if(isKeyDown(i))
        {
            releaseKey(i);
            return true;
        } else
        {
            return false;
        }
    }

    public static void resetCharInput()
    {
        // Starting at -1 makes the first cycleKeyChar advance the cursor to index 0.
        charIndex = -1;
        lastKeyGroup = -1;
    }

    // Multi-tap text entry: repeated presses of the same key cycle through its characters
    public static void cycleKeyChar(char ac[])
    {
        // After more than one second without input, the next press starts a new character, even on
        // the same key.
        if(System.currentTimeMillis() > lastCharTime + 1000L)
            lastKeyGroup = -1;
        if(charIndex >= ac.length)
            return;
        // The cursor advances only on a different key group or after a timeout, and never past the
        // last slot. With three slots and charIndex 2, a new key overwrites ac[2].
        if(lastKeyGroup != currentKeyGroup && charIndex < ac.length - 1)
            charIndex++;
        if(charIndex < 0)
            return;
        char c = ac[charIndex];
        char c1 = '\0';
        // Finds the slot's current character in the key's list and takes the next one, wrapping
        // around. If it is absent, the first character is used. On key 2, 'C' becomes '2' and '2'
        // becomes 'A'. With no key group, c1 stays '\0'.
        if(currentKeyGroup != -1)
        {
            label0:
            for(int i = 0; i < keyChars[currentKeyGroup].length; i++)
                if(c != keyChars[currentKeyGroup][i])
                    continue;
                else
                {
                    i++;
                    if(i >= keyChars[currentKeyGroup].length)
                        i = 0;
                    c1 = keyChars[currentKeyGroup][i];
                    break label0;
                }

            if(c1 == 0)
                c1 = keyChars[currentKeyGroup][0];
        }
        ac[charIndex] = c1;
        lastKeyGroup = currentKeyGroup;
        lastCharTime = System.currentTimeMillis();
    }

    public static void pressKey(int i)
    {
        keyState |= i;
    }

    public static MIDletMM midlet = null;
    public static Random random;
    private static boolean started = false;
    public static boolean paused;
    /**
     * Bitmask of held keys, with bits assigned by keyToMask.
     */
    private static int keyState;
    private static int repeatKey;
    /**
     * A value of zero means no repeat is pending.
     */
    private static long repeatDeadline;
    private static long lastCharTime;
    private static byte currentKeyGroup;
    private static byte lastKeyGroup;
    /**
     * Cursor into the buffer being edited, -1 before the first character.
     */
    public static byte charIndex;
    private static byte keyGroup0 = 0;
    private static byte keyGroup1 = 1;
    private static byte keyGroup2 = 2;
    private static byte keyGroup3 = 3;
    private static byte keyGroup4 = 4;
    private static byte keyGroup5 = 5;
    private static byte keyGroup6 = 6;
    private static byte keyGroup7 = 7;
    private static byte keyGroup8 = 8;
    private static byte keyGroup9 = 9;
    /**
     * Row n holds the characters cycled by digit key n, in order.
     */
    private static char keyChars[][] = {
        {
            ' ', '0'
        }, {
            '-', '.', '?', '!', '[', ']', '1'
        }, {
            'A', 'B', 'C', '2'
        }, {
            'D', 'E', 'F', '3'
        }, {
            'G', 'H', 'I', '4'
        }, {
            'J', 'K', 'L', '5'
        }, {
            'M', 'N', 'O', '6'
        }, {
            'P', 'Q', 'R', 'S', '7'
        }, {
            'T', 'U', 'V', '8'
        }, {
            'W', 'X', 'Y', 'Z', '9'
        }
    };
    public static int width;
    public static int height;
    public static int centerX;
    public static int centerY;
    public static GameCanvas instance;
    private static Thread gameThread;
    public static int tickCount = 0;
    public static String version;
    public static String label;
    public static boolean isReady;

    static 
    {
        long l = Runtime.getRuntime().freeMemory();
        char keyChars2[][] = {
            {
                'Q', 'W', 'E', 'R', 'T', 'Y', 'U', 'I', 'O', 'P'
            }, {
                'A', 'S', 'D', 'F', 'G', 'H', 'J', 'K', 'L', ' '
            }, {
                'Z', 'X', 'C', 'V', 'B', 'N', 'M', '<', '>', ' '
            }
        };
    }
}
