/*
 * Base for the game's screen controller: it keeps a stack of Screens, with the one shown in the
 * static currentScreen2, and sends drawing and input to it. onDismiss and replaceScreen go through
 * activateNext, which stops the old screen, calls onShow, clears keys, starts the new screen and
 * pushes it. popScreen removes the current screen and restarts the one below, calling onStackEmpty
 * when none remain. update runs the timers each frame, then either serves the modal dialog's two
 * soft keys or forwards left and right commands and input to the current screen.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ScreenManager extends Screen2 implements GameEventListener
{
	/**
	 * Set by each constructor call, so it refers to the most recently built manager; updateTimers
	 * reports through it.
	 */
	public static ScreenManager instance;
	public Vector screenStack;
	public static Screen currentScreen2;
	public static Screen nextScreen;
	public Image background;
	public int backgroundColor;
	public int screenStyle;
	public int bottomMargin;
	public static Panel dialog;
	public static int softKeyLeft;
	public static int softKeyRight;
	public static BitmapFontMetrics smallFont;
	public static BitmapFontMetrics mainFont;
	public static BitmapFontMetrics titleFont;
	public static GlyphSheet symbols;
	/**
	 * Each element is an int[] of {code passed to onKey, remaining time}.
	 */
	private static Vector timers;
	public static Command leftCommand;
	public static Command rightCommand;
	public static Image screenBuffer;
	public static Command fireCommand;
	public static Rect screenRect;
	public static int pendingCode;
	public static int pendingArg;
	public static boolean inputLocked;
	public abstract void onStackEmpty();
	public abstract void onShow(Screen screen);
	public abstract void onEvent(Screen screen, Command command);

	static
	{
		dialog = new Panel();
		softKeyLeft = 1;
		softKeyRight = 2;
		timers = new Vector();
		leftCommand = new Command(true);
		rightCommand = new Command(true);
		fireCommand = new Command(false);
		screenRect = new Rect(0, 0, Screen2.screenWidth, Screen2.screenHeight);
		new Rect(0, 0, 0, 0);
	}
	
	public ScreenManager()
	{
		this.background = null;
		this.backgroundColor = -1;
		this.screenStyle = 0;
		this.bottomMargin = 16;
		instance = this;
		this.screenStack = new Vector();
		screenBuffer = Image.createImage(screenWidth, screenHeight);
	}

	public final void setBackground(String imgFile)
	{
		this.background = ResourceBank.loadImage(imgFile);
		if (this.background != null)
			this.repaint();
	}

	public final void replaceScreen(Screen screen)
	{
		// With the stack cleared, back() from the new screen finds nothing below and reaches
		// onStackEmpty.
		this.screenStack.setSize(0);
		this.onDismiss(screen);
	}

	public final void onDismiss(Screen screen)
	{
		nextScreen = screen;
		this.activateNext();
	}

	public final void back()
	{
		this.popScreen();
	}

	private boolean popScreen()
	{
		this.clearKeys();
		if (currentScreen2 != null)
		{
			currentScreen2.stop();
			// Vector.removeElement drops only the first matching entry.
			this.screenStack.removeElement(currentScreen2);
			if (this.screenStack.size() > 0)
			{
				currentScreen2 = (Screen)this.screenStack.elementAt(this.screenStack.size() - 1);
				this.onShow(currentScreen2);
				currentScreen2.start();
			}
			else
				currentScreen2 = null;
		}
		// Also runs when no screen was showing at all.
		if (currentScreen2 == null)
			this.onStackEmpty();
		if (currentScreen2 != null)
			return true;
		else
			return false;
	}

	private void activateNext()
	{
		if (currentScreen2 != null)
			currentScreen2.stop();
		currentScreen2 = nextScreen;
		// A screen's currentScreen field receives its left and right commands; a screen without
		// one is given this manager.
		if (currentScreen2.currentScreen == null)
			currentScreen2.currentScreen = this;
		this.screenStyle = 0;
		this.onShow(nextScreen);
		this.clearKeys();
		currentScreen2.start();
		// Pushed after start, so while the new screen starts the stack still ends with the
		// previous one.
		this.screenStack.addElement(nextScreen);
	}

	public final void showDialog(String text, int leftKey, int rightKey, boolean autoDismiss)
	{
		softKeyLeft = leftKey;
		softKeyRight = rightKey;
		dialog.reset();
		dialog.mode = 3;
		((Panel)dialog).bounds.height = (short)(screenHeight - this.bottomMargin);
		dialog.addText(mainFont, text);
		// The dialog is pushed like any screen; update recognises it by identity and pops it on a
		// soft key.
		this.onDismiss(dialog);
	}

	public void onKey(int handlerKey)
	{
	}

	public static void drawSoftKeyLabel(Graphics g, int side, int y, int commandId)
	{
		// The frame heights cancel, so pad equals toScreenY(4)/2 and the label sits that far below
		// y.
		int pad = (symbols.frameHeight(1) + toScreenY(4) - symbols.frameHeight(1)) / 2;
		int c = y + pad;
		// Soft-key area width: frame 4's width plus toScreenX(4). Side 0 centers the label in that
		// area at the left edge; any other side centers it at the right edge.
		int wallRunSpeed = symbols.frameWidth(4) + toScreenX(4);
		if (side == 0)
		{
			short speed = symbols.frameWidth(commandId);
			symbols.drawFrame(g, commandId, (wallRunSpeed - speed) / 2, c);
		}
		else
		{
			short bounces = symbols.frameWidth(commandId);
			symbols.drawFrame(g, commandId, screenWidth - wallRunSpeed + (wallRunSpeed - bounces) / 2, c);
		}
	}

	public void render(Graphics g)
	{
		// The background color and image are drawn only when no screen is showing; a current
		// screen draws itself and returns early.
		if (currentScreen2 == null)
		{
			g.setColor(this.backgroundColor);
			g.fillRect(0, 0, Screen2.screenWidth, Screen2.screenHeight);
		}
		if (currentScreen2 != null)
		{
			currentScreen2.render(g);
			return;
		}
		if (this.background != null)
		{
			int x = (screenWidth - this.background.getWidth()) / 2;
			int y = (screenHeight - this.background.getHeight()) / 2;
			// Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y are the image's top-left
			// corner.
			g.drawImage(this.background, x, y, 20);
		}
	}

	public void update()
	{
		super.update();
		if (!menuOpen)
		{
			ScreenManager.updateTimers();
			if (!inputLocked)
			{
				if (currentScreen2 == dialog)
				{
					if (isPressed(32784))
					{
						// The dialog is popped before onKey, so the handler sees the screen
						// beneath it as current.
						this.popScreen();
						this.onKey(softKeyLeft);
						return;
					}
					// When softKeyRight is -1 the right key does nothing and the dialog stays
					// open.
					if (isPressed(65536) && softKeyRight != -1)
					{
						this.popScreen();
						this.onKey(softKeyRight);
					}
					return;
				}
				else
				{
					// Bit 1 of screenStyle makes the right key act as back before any command is
					// sent; activateNext resets screenStyle to 0 for each new screen.
					if ((this.screenStyle & 1) != 0 && isPressed(65536))
					{
						this.back();
						return;
					}
					if (isPressed(32768) && currentScreen2 != null)
						currentScreen2.currentScreen.onEvent(currentScreen2, leftCommand);
					if (isPressed(65536) && currentScreen2 != null)
						currentScreen2.currentScreen.onEvent(currentScreen2, rightCommand);
					if (currentScreen2 != null)
						currentScreen2.handleInput();
					return;
				}
			}
		}
	}

	public static final void updateTimers()
	{
		for (int i = 0; i < timers.size(); i++)
		{
			int[] timer = (int[])timers.elementAt(i);
			int[] t = timer;
			// Counts down by the last frame time; at zero or below, the stored code goes to onKey
			// on the current instance.
			timer[1] -= Application.lastFrameTime;
			if (t[1] <= 0)
			{
				instance.onKey(t[0]);
				timers.removeElementAt(i);
				// Steps back so the element shifted into slot i is not skipped.
				i--;
			}
		}
	}
}
