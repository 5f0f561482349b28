/*
 * Shares one full-screen GameCanvas among all screens: the first GameScreenBase constructed
 * creates it and makes it current. The canvas then forwards paint, key and show/hide events to
 * whichever screen setScreen last made currentScreen. Each screen ignores paint and key events
 * until its ready flag is true, then draws through its abstract draw method. Key presses and
 * releases are folded into the static keyState bitmask, from both MIDP game actions and numeric
 * keypad codes, and every pause or resume clears it. Static helpers also keep a small viewport
 * stack and convert design coordinates to screen pixels with 16.16 fixed-point scale factors.
 */
package unnamed;

import com.dorbeno.j2me.*;

import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class GameScreenBase
{
	/**
	 * The screen that receives canvas events; null until the first setScreen.
	 */
	public static GameScreenBase currentScreen;
	/**
	 * Drawing rectangle, initially the full 208 by 208 screen, swapped by pushViewport and
	 * popViewport.
	 */
	public static Rect viewport = new Rect( 0, 0, 208, 208 );
	public static int screenWidth = 208;
	public static int screenHeight = 208;
	
	/**
	 * Holds viewports saved by pushViewport; stackTop is both the entry count and the next free
	 * slot.
	 */
	private static int stackCapacity = 5;	
	private static Rect[] viewportStack = new Rect[stackCapacity];
	private static int stackTop = 0;
	
	/**
	 * 16.16 fixed-point factors from design units to pixels; 0x10000 is 1.0 until setScale runs.
	 */
	public static int scaleX = 0x10000;
	public static int scaleY = 0x10000;

	/**
	 * resume adds one and pause subtracts one, so this counts resumes not yet matched by a pause.
	 */
	public static int activeCount = 0;
	/**
	 * Until true, paint2, keyPressed2 and keyReleased2 return at once and waitReady keeps waiting.
	 */
	public boolean ready = false;
	public int frameCount = 0;
	/**
	 * Bitmask of held keys: 0x1 up, 0x2 left, 0x4 right, 0x8 down, 0x10 fire, and 0x20, 0x40,
	 * 0x80, 0x100 for keypad 1, 3, 7 and 9.
	 */
	public static int keyState = 0;

	/**
	 * Created by the first constructed screen and shared by all later ones.
	 */
	public static GameCanvas canvas = null;
	
	
	/**
	 * Saves the current viewport before replacing it; popViewport restores saved viewports last
	 * in, first out.
	 */
	public static void pushViewport(Rect rect)
	{
		viewportStack[stackTop++] = viewport;
		viewport = rect;
	}
	
	public static void popViewport()
	{
		// Popping with nothing saved leaves viewport unchanged.
		if (stackTop > 0)
		{
			viewport = viewportStack[stackTop - 1];
			viewportStack[--stackTop] = null;
		}
	}

	/**
	 * The new screen is resumed before the old one is paused. Passing the current screen again
	 * resumes and then pauses it, leaving activeCount unchanged. Both calls clear keyState.
	 */
	public static void setScreen(GameScreenBase screen)
	{
		screen.resume();

		if (currentScreen != null)
			currentScreen.pause();

		currentScreen = screen;
	}
	
	public static void repaintCanvas()
	{
		if (canvas != null)
			canvas.repaint();
	}
	
	/**
	 * Returns 0, which matches none of the game actions tested in the key handlers, when
	 * getGameAction throws, e.g. for a key code with no game action or before canvas exists.
	 */
	public static int mapKey(int key)
	{
		try
		{
			return canvas.getGameAction(key);
		}
		catch (Exception ex)
		{
			return 0;
		}
	}

	public GameScreenBase()
	{
		if (canvas == null)
		{
			// The false argument keeps key events flowing to keyPressed and keyReleased instead of
			// suppressing them.
			canvas = new GameCanvas(false)
			{
				{
					setFullScreenMode(true);
					screenWidth = 208;
					screenHeight = 208;
				}

				public final void paint(Graphics g)
				{
					// The emulator can show and paint the canvas before the first setScreen, so
					// paint, showNotify, hideNotify and the key handlers check for null.
					if (currentScreen != null)
						currentScreen.paint2(g);
				}

				public final void keyPressed(int keyCode)
				{
					if (currentScreen != null)
						currentScreen.keyPressed2(keyCode);
				}

				public final void keyReleased(int keyCode)
				{
					if (currentScreen != null)
						currentScreen.keyReleased2(keyCode);
				}

				// Hiding pauses the screen, clearing held keys, before the canvas handles it;
				// showing resumes the screen after the canvas handles it.
				public final void hideNotify()
				{
					if (currentScreen != null) currentScreen.pause();
					super.hideNotify();
				}

				public final void showNotify()
				{
					super.showNotify();
					if (currentScreen != null) currentScreen.resume();
				}
			};

			// Made current only once, when the canvas is first created.
			GameApp2.display.setCurrent(canvas);
		}
	}

	public abstract void draw(Graphics g);

	/**
	 * Blocks the calling thread, polling every 50 ms, until ready becomes true; interrupts are
	 * ignored.
	 */
	public final void waitReady()
	{
		while (!ready)
		{
			try
			{
				Thread.sleep(50L);
			}
			catch (Exception ex)
			{
			}
		}
	}
	
	// Computes 16.16 fixed-point scale factors from the design resolution to the screen.
	public static void setScale(int xVal, int yVal)
	{
		// Gives screen size divided by design size in 16.16: screenWidth 208 and xVal 104 give
		// 0x20000 (2.0). A zero xVal or yVal divides by zero.
		scaleX = (int) (((long) (screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16) << 16) / (xVal < 0 ? -(-xVal << 16) : xVal << 16));
		scaleY = (int) (((long) (screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16) << 16) / (yVal < 0 ? -(-yVal << 16) : yVal << 16));
	}

	/**
	 * Converts value to 16.16, multiplies by scaleX and keeps the whole part: with scaleX 0x20000,
	 * value 56 gives 112.
	 */
	public static int toScreenX(int value)
	{
		int fixed = value < 0 ? -(-value << 16) : value << 16;
		int scaled = ((scaleX ^ fixed) & 0x8000000) != 0
				? -(int) ((long) -scaleX * fixed >> 16)
				: (int) ((long) scaleX * fixed >> 16);

		// Negative results truncate toward zero, so -1.5 in 16.16 gives -1 rather than the -2 a
		// plain shift would give.
		if (scaled < 0)
			return -(-scaled >> 16);

		return scaled >> 16;
	}

	/**
	 * Same conversion as toScreenX, using scaleY.
	 */
	public static int toScreenY(int value)
	{
		int fixed = value < 0 ? -(-value << 16) : value << 16;
		int scaled = ((scaleY ^ fixed) & 0x8000000) != 0
				? -(int) ((long) -scaleY * fixed >> 16)
				: (int) ((long) scaleY * fixed >> 16);

		if (scaled < 0)
			return -(-scaled >> 16);

		return scaled >> 16;
	}

	/**
	 * Exceptions from draw are printed and swallowed, so frameCount still advances for that frame.
	 */
	public void paint2(Graphics g)
	{
		if (!ready)
			return;

		try
		{
			draw(g);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		++frameCount;
	}


	/**
	 * 0 to 9 for the last digit key pressed, -1 otherwise; reset by every press and by resetKeys.
	 */
	public static int lastDigit = -1;

	public void keyPressed2(int keyCode)
	{		
		if (!ready)
			return;

		lastDigit = -1;

		// 0x30 to 0x39 are the keypad digit codes '0' to '9', so key '7' gives 7.
		if (keyCode >= 0x30 && keyCode <= 0x39)
			lastDigit = keyCode - 0x30;


		try
		{
			// The game-action switch and the key-code switch are independent, so a key such as '2'
			// that maps to UP may set 0x1 through both, which ORs the same bit.
			switch (mapKey(keyCode))
			{
			case Canvas.UP:
				keyState |= 0x0001;
				break;
			case Canvas.LEFT:
				keyState |= 0x0002;
				break;
			case Canvas.RIGHT:
				keyState |= 0x0004;
				break;
			case Canvas.DOWN:
				keyState |= 0x0008;
				break;
			case Canvas.FIRE:
				keyState |= 0x0010;
				break;
			}
			// Keypad 2, 4, 6, 8 and 5 act as up, left, right, down and fire even when the device
			// maps them to no game action; 1, 3, 7 and 9 get bits of their own.
			switch (keyCode)
			{
			case 0x32:
				keyState |= 0x0001;
				break;
			case 0x35:
				keyState |= 0x0010;
				break;
			case 0x38:
				keyState |= 0x0008;
				break;
			case 0x34:
				keyState |= 0x0002;
				break;
			case 0x36:
				keyState |= 0x0004;
				break;
			case 0x31:
				keyState |= 0x0020;
				break;
			case 0x33:
				keyState |= 0x0040;
				break;
			case 0x37:
				keyState |= 0x0080;
				break;
			case 0x39:
				keyState |= 0x0100;
				break;

			}
		}
		catch (Exception ex)
		{
		}
		
	}

	/**
	 * Mirrors keyPressed2, clearing the same bits, and also clears 0x200 on key code -6 and 0x400
	 * on -7 or -11.
	 */
	public void keyReleased2(int keyCode)
	{
		if (!ready)
			return;

		if (keyCode == -6)
		{
			keyState &= ~0x200;
		}

		if (keyCode == -7 || keyCode == -11)
		{
			keyState &= ~0x400;
		}


		try
		{
			switch (mapKey(keyCode))
			{

			case Canvas.UP:
				keyState &= ~0x0001;

				break;
			case Canvas.LEFT:
				keyState &= ~0x0002;
				break;
			case Canvas.RIGHT:
				keyState &= ~0x0004;
				break;
			case Canvas.DOWN:
				keyState &= ~0x0008;
				break;
			case Canvas.FIRE:
				keyState &= ~0x0010;
				break;
			}
			switch (keyCode)
			{
			case 0x32:
				keyState &= ~0x0001;
				break;
			case 0x35:
				keyState &= ~0x0010;
				break;
			case 0x38:
				keyState &= ~0x0008;
				break;
			case 0x34:
				keyState &= ~0x0002;
				break;
			case 0x36:
				keyState &= ~0x0004;
				break;
			case 0x31:
				keyState &= ~0x0020;
				break;
			case 0x33:
				keyState &= ~0x0040;
				break;
			case 0x37:
				keyState &= ~0x0080;
				break;
			case 0x39:
				keyState &= ~0x0100;
				break;
			}
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Both clear the key state, so keys held across a screen switch or a hide do not stay set.
	 */
	public final void pause()
	{
		activeCount--;
		resetKeys();
	}
	
	public final void resume()
	{
		activeCount++;
		resetKeys();
	}
	
	public static void resetKeys()
	{
		keyState = 0;
		lastDigit = -1;
	}

}
