/*
 * Runs the game's main canvas: the constructor fixes a 240x260 logical screen, loads a
 * rotate-screen image and a touch keypad image, calls StateManager.init and then starts this
 * object's frame loop and a CanvasTask thread. Each frame of run calls StateManager.update while
 * holding the class lock, which pauseGame also takes, so the two never update state at the same
 * time; it then repaints and paces itself to about 30 frames a second. Hardware keys and taps on
 * the drawn keypad both go through keyPressed and keyReleased into the static bitmask heldKeys,
 * which game code polls with isKeyHeld, consumeKey and anyKeyHeld. cycleChar uses the digit of the
 * last press to do multi-tap text entry into a caller's char buffer.
 */
package com.dorbeno.j2me.engine;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.CanvasCallbacks;

public final class GameCanvas extends Canvas implements CanvasCallbacks, Runnable {
    /**
     * Set true by pauseGame; the next pass of run clears it in its else branch instead of updating
     * a frame.
     */
    public static boolean suspended;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static GameCanvas instance;

    private static Thread mainThread;
    public static MIDletMM midlet = null;
    public static int tick = 0;
    public static String appVersion;
    public static String statusText;
    public static boolean ready;

    private Image touchImage;
    private Image rotateImage;

    /**
     * The initializer runs before the constructor body sets screenHeight, so the constructor
     * assigns keypadTop again to put the keypad right below the 260-pixel game area.
     */
    private int keypadTop = screenHeight;
    private int keypadHeight;
    /**
     * Height of one of the four keypad rows; stays 28 if touch.png fails to load.
     */
    private int keyCellHeight;
    private int selectedColumn;
    private int selectedRow;
    private boolean keyDown;
    /**
     * One bit per key: digits 0 to 9 use 1 << digit, '#' is 1024, '*' is 2048, and codes -1 to -7
     * use 4096 up to 262144.
     */
    private static int heldKeys;
    /**
     * Zero means no key is down; keyPressed sets it 500 ms ahead on the first press and 250 ms
     * ahead on later presses, and keyReleased and clearKeys set it back to zero.
     */
    private static long keyHoldUntil;
    /**
     * Digit of the most recent keyMask call, or -1 for a key that is not a digit; cycleChar uses
     * it as a row index into keypadLetters.
     */
    private static byte pressedDigit;
    private static byte lastDigit;
    /**
     * Slot in the text buffer that cycleChar writes; resetCursor sets it to -1 so the first digit
     * tap moves it to slot 0.
     */
    public static byte cursorPos;
    private static long lastKeyTime;
    private static byte digit0;
    private static byte digit1;
    private static byte digit2;
    private static byte digit3;
    private static byte digit4;
    private static byte digit5;
    private static byte digit6;
    private static byte digit7;
    private static byte digit8;
    private static byte digit9;
    /**
     * Row d holds the characters that digit d cycles through, ending with the digit itself.
     */
    private static char[][] keypadLetters;
    /**
     * While true, paint shows only the rotate image; sizeChanged sets and clears it by width.
     */
    private boolean rotateScreenNeeded;
    /**
     * Set once in the constructor; it makes sizeChanged ignore all later changes and makes any tap
     * destroy the MIDlet.
     */
    private boolean unsupportedSize;

    public GameCanvas(MIDletMM owner)
    {
        this.keyDown = false;
        this.keyCellHeight = 28;
        GameCanvas.midlet = owner;
        GameCanvas.instance = this;
        setFullScreenMode(true);
        screenWidth = 240;
        screenHeight = 260;
        this.keypadTop = screenHeight;
        // Any real width other than 240 sets both flags, so the game is never drawn on such a
        // screen.
        if (240 != getWidth())
        {
            this.rotateScreenNeeded = true;
            this.unsupportedSize = true;
        }

        Display.getDisplay(GameCanvas.midlet);
        GameCanvas.appVersion = GameCanvas.midlet.getAppProperty("MIDlet-Version");

        try
        {
            this.rotateImage = Image.createImage("/RotateScreen.png");
        }
        catch (final Exception exception)
        {
        }
        
        try
        {
            this.touchImage = Image.createImage("/touch.png");
            // The image stacks two copies of the keypad: paint shows the top half normally and the
            // bottom half for a pressed cell, so half the image height is the keypad height and a
            // quarter of that is one row, e.g. a 224-pixel image gives 112 and 28.
            this.keypadHeight = this.touchImage.getHeight() / 2;
            this.keyCellHeight = this.keypadHeight / 4;
        }
        catch (final Exception exception2) { }
        
        // With the fixed 240x260 size this gives a centre of (120, 130).
        GameCanvas.centerX = GameCanvas.screenWidth >> 1;
        GameCanvas.centerY = GameCanvas.screenHeight >> 1;
        // State is set up before either thread starts, so the first update always sees an
        // initialized StateManager.
        StateManager.init();
        final Random random = new Random(System.currentTimeMillis());
        (GameCanvas.mainThread = new Thread(this)).start();
        new Thread(new CanvasTask(this)).start();
    }
    
    public final void clearSuspend() {
        System.gc();
        suspended = false;
    }

    public final void requestPause() {
        pauseGame();
    }

    public static void gcAndYield() {
        System.gc();
        Thread.yield();
    }

    protected final void showNotify() {
        GameCanvas.clearKeys();
        System.gc();
        GameCanvas.suspended = false;
        super.showNotify();
    }

    protected final void hideNotify() {
        // Only when StateManager.state is 5 does hiding the canvas pause the game; other states
        // just wait 100 ms before the superclass call.
        if (StateManager.state == 5) {
        	pauseGame();
        }
        try {
			Thread.sleep(100);
		} catch (Exception e) {}

        super.hideNotify();
    }

    private static void pauseGame() {
        // Raised before taking the lock, so the run loop's suspended branch handles it on its next
        // pass.
        GameCanvas.suspended = true;
        boolean quit;
        synchronized (GameCanvas.class) {
            if (StateManager.state == 5) {
                GameStatePlay.savedSubState = StateManager.subState;
            }
            // One more update runs inside the lock with suspended already true, and if it reports
            // quit the MIDlet is destroyed instead of collecting garbage.
            quit = StateManager.update();
            GameStatePlay.m_byPlayState = 2;
        }
        if (quit) {
            midlet.destroyApp(true);
            return;
        }
        System.gc();
    }

    public final void run() {
		try
		{
			for (;;)
			{
				if (!GameCanvas.suspended)
				{
					final long startTs = System.currentTimeMillis();
					boolean quit;
					// Shares the class lock with pauseGame so an update from the frame loop and
					// one from a pause never overlap.
					synchronized (GameCanvas.class) {
						quit = StateManager.update();
					}
					if (quit) {
						midlet.destroyApp(true);
						return;
					}
					this.repaint();
					this.serviceRepaints();
					
					// about 30 frames per second
					while(System.currentTimeMillis() - startTs < (1000/30))
					{
						Thread.yield();
			        }

					System.out.println("-----------GameStatePlay.m_byPlayState:" + GameStatePlay.m_byPlayState);
					// A frame that took over 3 seconds while m_byPlayState is 1 is handled as an
					// interruption and pauses the game, unless the current frame set
					// longFrameExpected; the flag is reset after every frame.
					if (!StateManager.longFrameExpected && System.currentTimeMillis() - startTs > 3000L && GameStatePlay.m_byPlayState == 1) {
	                    pauseGame();
	                }
					StateManager.longFrameExpected = false;
				}
				else
				{
					// On the pass after a suspension, play state 1 with pauseOnResume set switches
					// to state 6 at once; keys held before the suspension are dropped either way.
					if (GameStatePlay.m_byPlayState == 1 && GameStatePlay.pauseOnResume) {
	                    StateManager.setState((byte)6);
	                    StateManager.applyState();
	                }
					GameCanvas.clearKeys();
					GameCanvas.suspended = false;
				}
			 }
		}
		catch (Exception e)
		{
			// Any exception or OutOfMemoryError ends the loop and with it this thread; nothing
			// restarts it.
			System.out.println("---> Exception Caught:" + e.getMessage());
			e.printStackTrace();
		}
		catch (OutOfMemoryError oome)
		{
			System.out.println("---> OutOfMemory Caught:" + oome.getMessage());
			oome.printStackTrace();
		}
    }
        
    public final void requestRedraw() {
        StateManager.forceRedraw = true;
        this.repaint();
        this.serviceRepaints();
    }
    
    public final void paint(final Graphics graphics) {
        if (this.rotateScreenNeeded) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(255, 255, 255);
            // Anchor 3 is HCENTER plus VCENTER, so the image is centred on the real screen size,
            // not the logical 240x260.
            graphics.drawImage(this.rotateImage, getWidth() / 2, getHeight() / 2, 3);
            return;
        }
        StateManager.draw(graphics, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Clipping to the keypad strip shows only the top half of the touch image.
        graphics.setClip(0, this.keypadTop, 240, this.keypadHeight);
        graphics.drawImage(this.touchImage, 0, this.keypadTop, 0);
        if (this.keyDown) {
            // Columns are 80 pixels wide (240 / 3); for cell 5, row 1 and column 1, the clip
            // starts at x 80 and y keypadTop + keyCellHeight, and drawing the image one keypad
            // height higher places its bottom half inside that clip.
            graphics.setClip(this.selectedColumn * 80, this.keypadTop + this.selectedRow * this.keyCellHeight, 80, this.keyCellHeight);
            graphics.drawImage(this.touchImage, 0, this.keypadTop - this.keypadHeight, 0);
        }
    }
    
    protected final void keyPressed(final int keyCode) {
        final int keyMask = keyMask(keyCode);
        if (keyMask != 0) {
            GameCanvas.heldKeys |= keyMask;
        }
        if (!InputSettings.keyRepeatOff) {
            // The first press after a release sets a 500 ms hold time and returns; each press
            // while that value is still nonzero sets 250 ms instead.
            if (GameCanvas.keyHoldUntil == 0L) {
                GameCanvas.keyHoldUntil = System.currentTimeMillis() + 500L;
                return;
            }
            GameCanvas.keyHoldUntil = System.currentTimeMillis() + 250L;
        }
    }

    protected final void keyReleased(final int keyCode) {
        final int keyMask = keyMask(keyCode);
        GameCanvas.releaseKeys(keyMask);
       	GameCanvas.keyHoldUntil = 0L;
    }
        
    public final void pointerPressed(final int x, final int y)
    {
        if (this.unsupportedSize) {
            midlet.destroyApp(true);
        }
        
        // strip just above the touch keypad acts as the left / right soft keys
        if(y > this.keypadTop - 40 && y < this.keypadTop)
        {
        	if(x < GameCanvas.screenWidth >> 1) {
        		keyPressed(-6);
        	}
        	else {
        		keyPressed(-7);
        	}
        }
        
        // Cells 1 to 9 send the codes of '1' to '9' (49 to 57), cell 10 sends '*', 11 sends '0'
        // and 12 sends '#'; keyDown lets paint highlight the cell that keyAt just recorded.
        switch (this.keyAt(x, y))
        {
            case 0: {
                return;
            }
            case 1: {
                this.keyPressed(49);
                this.keyDown = true;
                return;
            }
            case 2: {
                this.keyPressed(50);
                this.keyDown = true;
                return;
            }
            case 3: {
                this.keyPressed(51);
                this.keyDown = true;
                return;
            }
            case 4: {
                this.keyPressed(52);
                this.keyDown = true;
                return;
            }
            case 5: {
                this.keyPressed(53);
                this.keyDown = true;
                return;
            }
            case 6: {
                this.keyPressed(54);
                this.keyDown = true;
                return;
            }
            case 7: {
                this.keyPressed(55);
                this.keyDown = true;
                return;
            }
            case 8: {
                this.keyPressed(56);
                this.keyDown = true;
                return;
            }
            case 9: {
                this.keyPressed(57);
                this.keyDown = true;
                return;
            }
            case 10: {
                this.keyPressed(42);
                this.keyDown = true;
                return;
            }
            case 11: {
                this.keyPressed(48);
                this.keyDown = true;
                return;
            }
            case 12: {
            	this.keyPressed(35);
            	this.keyDown = true;
            	return;
           	}
            default: {
            	return;
            }
        }
    }
        
    protected final void pointerDragged(final int n, final int n2) {
    }
        
    protected final void pointerReleased(final int x, final int y) {

    	// strip just above the touch keypad acts as the left / right soft keys
        if(y > this.keypadTop - 40 && y < this.keypadTop)
        {
        	if(x < GameCanvas.screenWidth >> 1) {
        		keyReleased(-6);
        	}
        	else {
        		keyReleased(-7);
        	}
        }

    	// The key released is taken from where the finger lifts, which can differ from the cell
    	// that was pressed.
    	switch (this.keyAt(x, y))
        {
            case 1: {
                this.keyReleased(49);
                this.keyDown = false;
                break;
            }
            case 2: {
                this.keyReleased(50);
                this.keyDown = false;
                break;
            }
            case 3: {
                this.keyReleased(51);
                this.keyDown = false;
                break;
            }
            case 4: {
                this.keyReleased(52);
                this.keyDown = false;
                break;
            }
            case 5: {
                this.keyReleased(53);
                this.keyDown = false;
                break;
            }
            case 6: {
                this.keyReleased(54);
                this.keyDown = false;
                break;
            }
            case 7: {
                this.keyReleased(55);
                this.keyDown = false;
                break;
            }
            case 8: {
                this.keyReleased(56);
                this.keyDown = false;
                break;
            }
            case 9: {
                this.keyReleased(57);
                this.keyDown = false;
                break;
            }
            case 10: {
                this.keyReleased(42);
                this.keyDown = false;
                break;
            }
            case 11: {
                this.keyReleased(48);
                this.keyDown = false;
                break;
            }
            case 12: {
            	this.keyReleased(35);
            	this.keyDown = false;
            	break;
           	}
       }

       // Code 53 ('5') is released and the highlight cleared after every lift, even one outside
       // all cells.
       this.keyReleased(53);
       this.keyDown = false;
    }

    // maps a touch point to a keypad cell (1..12, row by row), 0 when outside
    private int keyAt(final int x, final int y)
    {
        for (int row = 0; row < 4; ++row)
        {
            for (int col = 0; col < 3; ++col)
            {
                // Bounds are strict, so a tap exactly on a cell edge, such as x 80 or x 160, hits
                // no cell; e.g. x 100 and y keypadTop + 40 with 28-pixel rows gives column 1, row
                // 1 and returns 5.
                if (x > col * 80 && x < (col + 1) * 80 && y > this.keypadTop + row * this.keyCellHeight && y < this.keypadTop + (row + 1) * this.keyCellHeight)
                {
                    this.selectedColumn = col;
                    this.selectedRow = row;
                    return row * 3 + col + 1;
                }
            }
        }
        return 0;
    }

    private static int keyMask(final int keyCode)
    {
        // Reset first so every key that is not a digit leaves pressedDigit at -1.
        pressedDigit = -1;
        switch (keyCode)
        {
            case -7: {
                return 262144;
            }
            case -6: {
                return 131072;
            }
            case -5: {
                return 65536;
            }
            case -4: {
                return 32768;
            }
            case -3: {
                return 16384;
            }
            case -2: {
                return 8192;
            }
            case -1: {
                return 4096;
            }
            case 42: {
                return 2048;
            }
            case 35: {
                return 1024;
            }
            case 48: {
                // Each digit returns 1 << digit; e.g. '5' (53) gives 32 and sets pressedDigit to
                // 5.
                GameCanvas.pressedDigit = 0;
                return 1;
            }
            case 49: {
             	GameCanvas.pressedDigit = GameCanvas.digit1;
               	return 2;
           }
            case 50: {
            	GameCanvas.pressedDigit = GameCanvas.digit2;
            	return 4;
            }
            case 51: {
            	GameCanvas.pressedDigit = GameCanvas.digit3;
            	return 8;
           	}
            case 52: {
            	GameCanvas.pressedDigit = GameCanvas.digit4;
            	return 16;
           	}
            case 53: {
               	GameCanvas.pressedDigit = GameCanvas.digit5;
                return 32;
            }
            case 54: {
               	GameCanvas.pressedDigit = GameCanvas.digit6;
               	return 64;
            }
            case 55: {
            	GameCanvas.pressedDigit = GameCanvas.digit7;
            	return 128;
           	}
            case 56: {
               	GameCanvas.pressedDigit = GameCanvas.digit8;
               	return 256;
            }
            case 57: {
            	GameCanvas.pressedDigit = GameCanvas.digit9;
            	return 512;
           	}
        }
        return 0;
    }

    public static int getHeldKeys() {
       	return GameCanvas.heldKeys;
    }

    public static void clearKeys() {
       	GameCanvas.heldKeys = 0;
       	GameCanvas.pressedDigit = -1;
       	GameCanvas.keyHoldUntil = 0L;
    }

    public static void releaseKeys(final int n) {
      	// Clears every bit in the mask; bits not in it stay as they were.
      	GameCanvas.heldKeys &= ~n;
    }

    public static boolean isKeyHeld(final int n) {
        if ((GameCanvas.heldKeys & n) != 0x0) {
            return true;
        }
        return false;
    }

    public static boolean anyKeyHeld() {
        if (GameCanvas.heldKeys != 0) {
            return true;
        }
        return false;
    }

    public static boolean consumeKey(final int n) {
        // If any bit of the mask is held, all of its bits are cleared and true is returned, so a
        // caller sees a press once until the key is pressed again.
        if (isKeyHeld(n)) {
            GameCanvas.releaseKeys(n);
            return true;
        }
        return false;
    }

    public static void resetCursor() {
       	GameCanvas.cursorPos = -1;
       	GameCanvas.lastDigit = -1;
    }

    // multi-tap text entry: the same digit within a second cycles the letter in place
    public static void cycleChar(final char[] array)
    {
        // After more than a second since the last tap the previous digit is forgotten, so tapping
        // the same digit starts a new character.
        if (System.currentTimeMillis() > GameCanvas.lastKeyTime + 1000L) {
            GameCanvas.lastDigit = -1;
        }
        if (GameCanvas.cursorPos >= array.length) {
            return;
        }
        // A new digit moves to the next slot but never past the last one, where further new digits
        // overwrite the final character.
        if (GameCanvas.lastDigit != GameCanvas.pressedDigit && GameCanvas.cursorPos < array.length - 1) {
            ++GameCanvas.cursorPos;
        }
        if (GameCanvas.cursorPos >= 0)
        {
        	final byte b2 = GameCanvas.cursorPos;
            char c = array[GameCanvas.cursorPos];
            // A key that is not a digit writes '\0' into the current slot.
            if (GameCanvas.pressedDigit == -1) {
                c = '\0';
            }
            else
            {
                int i = 0;
                char c2;
                while (true)
                {
                    // The current character is looked up in the digit's row and replaced by the
                    // next one, wrapping at the end; a character not in the row becomes the row's
                    // first entry, e.g. for digit 2 'B' becomes 'C', '2' becomes 'A' and 'x'
                    // becomes 'A'.
                    if (i >= GameCanvas.keypadLetters[GameCanvas.pressedDigit].length)
                    {
                        c2 = GameCanvas.keypadLetters[GameCanvas.pressedDigit][0];
                        break;
                    }
                    if (c == GameCanvas.keypadLetters[GameCanvas.pressedDigit][i])
                    {
                        if (++i >= GameCanvas.keypadLetters[GameCanvas.pressedDigit].length) {
                            i = 0;
                        }
                        c2 = GameCanvas.keypadLetters[GameCanvas.pressedDigit][i];
                        break;
                    }
                    ++i;
                }
                c = c2;
            }
            array[b2] = c;
            GameCanvas.lastDigit = GameCanvas.pressedDigit;
            GameCanvas.lastKeyTime = System.currentTimeMillis();
        }
    }

    public static void holdKeys(final int n)
    {
        // Sets bits directly, without changing keyHoldUntil or pressedDigit.
        GameCanvas.heldKeys |= n;
    }

    static {
        Runtime.getRuntime().freeMemory();
        // Each digit field holds its own value, so pressedDigit always equals the digit pressed
        // and indexes the matching keypadLetters row.
        GameCanvas.digit0 = 0;
        GameCanvas.digit1 = 1;
        GameCanvas.digit2 = 2;
        GameCanvas.digit3 = 3;
        GameCanvas.digit4 = 4;
        GameCanvas.digit5 = 5;
        GameCanvas.digit6 = 6;
        GameCanvas.digit7 = 7;
        GameCanvas.digit8 = 8;
        GameCanvas.digit9 = 9;
        GameCanvas.keypadLetters = new char[][] { { ' ', '0' }, { '-', '.', '?', '!', '[', ']', '1' }, { 'A', 'B', 'C', '2' }, { 'D', 'E', 'F', '3' }, { 'G', 'H', 'I', '4' }, { 'J', 'K', 'L', '5' }, { 'M', 'N', 'O', '6' }, { 'P', 'Q', 'R', 'S', '7' }, { 'T', 'U', 'V', '8' }, { 'W', 'X', 'Y', 'Z', '9' } };
        final char[][] array = { { 'Q', 'W', 'E', 'R', 'T', 'Y', 'U', 'I', 'O', 'P' }, { 'A', 'S', 'D', 'F', 'G', 'H', 'J', 'K', 'L', ' ' }, { 'Z', 'X', 'C', 'V', 'B', 'N', 'M', '<', '>', ' ' } };
    }

    protected final void sizeChanged(final int n, final int n2)
    {
        if (this.unsupportedSize) {
            return;
        }
        // A width other than 240 shows the rotate image; going back to 240 resumes normal drawing,
        // but on a screen flagged unsupported the rotate image stays.
        if (n != GameCanvas.screenWidth)
        {
            this.rotateScreenNeeded = true;
            return;
        }
        this.rotateScreenNeeded = false;
    }

}
