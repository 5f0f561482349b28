/*
 * Runs the game's screens as a stack: nextScreen is staged, pushScreen makes it current and shows
 * it, and popScreen goes back to the element below. A static navigation state (game, menu, dialog,
 * pause) decides how keyPressed2 and handleAction treat soft keys and dialog dismissal. update
 * advances the countdown timers and tweens once per frame, and timers call handleAction when they
 * expire. paint2 draws the current screen, or the centred background when no screen is shown.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameEngine extends BaseCanvas implements Listener {
	public static final int EVENT_SHOW_PAUSE = 1;
	public static GameEngine instance;
	
	//Screen stack
	public Vector screenStack;
	/**
	 * Static, so every screen and helper reads the same current screen. nextScreen must be set
	 * before pushScreen is called.
	 */
	public static Widget2 currentScreen;
	public static Widget2 nextScreen;
	
	public static boolean ready = false;
	public Image background = null;
	public int backgroundColor = 0xFFFFFFFF;
	//0x01: In menu state, right soft key pauses
	//0x02: In menu state, left soft key goes straight to the current screen
	public int flags = 0;
	
	//Dialogs
	public static  TextFlow dialogScreen = new TextFlow();
	/**
	 * The events that handleAction receives when the dialog is confirmed or declined. A
	 * secondaryAction of -1 means the decline key does nothing.
	 */
	public static  int primaryAction = 1;
	public static  int secondaryAction = 2;
	public static  BitmapFont loadingFont;
	public static  BitmapFont mainFont;
	public static  BitmapFont pauseFont;
	
	public static  FrameSet icons;
	public  static short menuY;
	public  static short menuHeight;
	public static int itemHeight = 16;
	public static  final int NAVIGATION_PAUSE = 3, NAVIGATION_DIALOG = 2, NAVIGATION_MENU = 1, NAVIGATION_GAME = 0;

	public static int state = 0;
	private static Vector effects = new Vector();
	/**
	 * Each entry is an int[] of {event, remaining time}.
	 */
	private static Vector timers = new Vector();
	public static Rect scratchRect = new Rect(0, 0, 0, 0);
	public GameEngine() {
		super(false);
		instance = this;
		screenStack = new Vector();
	}

	public abstract void onNoScreen();

	public abstract void onScreenEnter(Widget2 wm);

	public abstract void onItemChanged(Widget2 wm, ClippedView menu);

	/**
	 * The old image is released and collected before the load, so both images are never held at
	 * once.
	 */
	public final void loadBackground(final String file) {
		background = null;
		System.gc();
		this.background = SpriteLoader.loadImage(file);
		initialized = true;
		if (this.background != null) {
			requestRepaint();
		}
	}

	/**
	 * Empties the stack, the effects and the low-numbered timers, then ticks the new screen once
	 * before it is pushed, and returns to game state.
	 */
	public final void switchScreen(final Widget2 screen) {
		screenStack.setSize(0);
		clearEffects();
		removeExpiredTimers();
		nextScreen = screen;
		screen.onTick();
		pushScreen();
		setState(0);
	}

	public final boolean pauseGame() {
		setState(3); 
		return true;
	}

	/**
	 * Returns true while a screen is still shown. When the stack runs out, onNoScreen is called.
	 */
	public final boolean popScreen() {
		keyFlags = 0;
		if (currentScreen != null) {
			currentScreen.onHide();
			currentScreen.owner = null;
			screenStack.removeElement(currentScreen);
			if (screenStack.size() > 0) {
				currentScreen = (Widget2) screenStack
						.elementAt(screenStack.size() - 1);
				onScreenEnter(currentScreen);
				currentScreen.onShow();
			}else currentScreen = null;
		}
		if (currentScreen == null)onNoScreen();
		if (currentScreen != null) return true;
		return false;
	}

	/**
	 * The screen is only staged here. In menu state this moves to dialog state, and the next
	 * EVENT_SHOW_PAUSE pushes the staged screen.
	 */
	public final void onDismiss(final Widget2 screen) {
		nextScreen = screen;
		if (state == NAVIGATION_MENU)
		setState(NAVIGATION_DIALOG);
	}

	public final void pushScreen() {
		if (currentScreen != null) {
			currentScreen.onHide();
		}
		currentScreen = nextScreen;
		try {
			currentScreen.owner = this;
		}catch (Exception ex) {}
		flags = 0;
		onScreenEnter(nextScreen);
		keyFlags = 0;
		currentScreen.onShow();
		// The top of the stack is the last element, which popScreen reads back.
		screenStack.addElement(nextScreen);
	}
	
	/**
	 * With push set, the dialog is shown at once. Otherwise it is staged through onDismiss.
	 */
	public final void showDialog(final String text, final int action1, final int action2, final boolean push)
	{
		primaryAction = action1;
		secondaryAction = action2;
		dialogScreen.clear();
		dialogScreen.flags = 3;
		dialogScreen.bounds.y = menuY;
		dialogScreen.bounds.height = menuHeight;
		dialogScreen.appendText(pauseFont, text);

		if (push) {
			nextScreen = dialogScreen;
			pushScreen();
	    } else onDismiss(dialogScreen);
	}
	/**
	 * Only EVENT_SHOW_PAUSE is handled here. Game moves to menu, dialog pushes the staged screen
	 * and returns to game, and pause pops a screen and returns to game.
	 */
	public void handleAction(final int action) {
		switch (action) {
		case EVENT_SHOW_PAUSE:
			switch (state) {
			case NAVIGATION_GAME:
				setState(NAVIGATION_MENU);
				break;
			case NAVIGATION_DIALOG:
				instance.pushScreen();
				setState(NAVIGATION_GAME);
				break;
			case NAVIGATION_PAUSE:
				instance.popScreen();
				setState(NAVIGATION_GAME);
				break;
			}
			break;
		}
	}
    public final void drawLabelWithIcon(Graphics g, int alignment, String text, int y, int shift, int icon)
    {
        // Centres the icon and the text inside an item row. For example, with itemHeight 16 and an
        // icon 10 high, the icon is drawn at y+3.
        int alignedY = y + (itemHeight - icons.getHeight2(icon)) / 2;
        y += (itemHeight - mainFont.getLineHeight()) / 2;
        int padding = itemHeight;
        scratchRect.width = mainFont.measureWidth(text);
        scratchRect.height = (short)mainFont.getLineHeight();
        scratchRect.y = (short)y;

        if (alignment == 0) {
            // shift scales the text width with rounding toward zero. For example, width 40 and
            // shift 32768 give 20, so the text starts 20 pixels left of padding. The first
            // itemHeight pixels of the row hold the icon.
            int align = (scratchRect.width * shift < 0 ? -(-(scratchRect.width * shift) >> 16) : (scratchRect.width * shift) >> 16);
            scratchRect.x = (short)padding;
            mainFont.drawText(g, text, padding - (align), y, scratchRect);

            icons.drawFrame(g, icon, (padding - icons.getWidth2(icon)) / 2, alignedY);
        } else {
            // Right alignment mirrors the left case: the icon takes the last itemHeight pixels and
            // the text ends just before it.
            scratchRect.x = (short)(screenWidth - scratchRect.width - padding);
            int align = (scratchRect.width * shift < 0 ? -(-(scratchRect.width * shift) >> 16) : (scratchRect.width * shift) >> 16);
            mainFont.drawText(g, text, screenWidth - scratchRect.width - padding + (align), y, scratchRect);

            icons.drawFrame(g, icon, screenWidth - padding + ((padding - icons.getWidth2(icon)) / 2), alignedY);
        }
    }

	public void paint2(Graphics g) {
		if (currentScreen == null) {
			g.setColor(backgroundColor);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}

		if (currentScreen != null)
			currentScreen.paint(g);
		else if (background != null) {
			g.drawImage(background, (screenWidth - background.getWidth()) / 2,
					(screenHeight - background.getHeight()) / 2,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	public void update() {
		updateTimers();
		updateEffects();
	}

	/**
	 * The low three bits pick the exit edge: 0 left, 1 right, 2 top, 3 bottom. Each offset moves
	 * the widget 16 pixels past that edge. For example, x 20 and width 50 with case 0 give tx =
	 * -86. Bit 16 first moves the widget off screen and reverses the offset, so it slides in
	 * instead of out.
	 */
	public static final Tween createTransition(final Widget widget,
			final int flags, final int delay, final int duration) {
		int tx = 0;
		int ty = 0;
		switch (flags & 7) {
		case 0:
			tx = -(widget.bounds.x + widget.bounds.width + 16);
			break;
		case 1:
			tx = screenWidth - widget.bounds.x + 16;
			break;
		case 2:
			ty = -(widget.bounds.y + widget.bounds.height + 16);
			break;
		case 3:
			ty = screenHeight - widget.bounds.y + 16;
			break;
		}
		if ((flags & 16) != 0) {
			widget.bounds.x += tx;
			widget.bounds.y += ty;
			tx = -tx;
			ty = -ty;
		}
		final Tween handle = new Tween(delay, duration, widget, 0, tx, ty);
		addEffect(handle);
		return handle;
	}

	public void setState(final int value) {
		// Leaving game state for dialog or pause drops running tweens and the timers whose event
		// is below 2.
		if (state == 0 && (value == 2 || value == 3)) {
			clearEffects();
			removeExpiredTimers();
		}
		state = value;
	}

	/**
	 * The countdown is reduced by the frame time. An expired timer fires and is removed, and i--
	 * keeps the next entry from being skipped.
	 */
	public static final void updateTimers() {
		for (int i = 0; i < timers.size(); i++) {
			final int[] timer = (int[]) timers.elementAt(i);
			timer[1] -= Application.frameDelta;
			if (timer[1] <= 0) {
				instance.handleAction(timer[0]);
				timers.removeElementAt(i);
				i--;
			}
		}
	}

	public static final void addTimer(final int event, final int delay) {
		final int[] timer = new int[] { event, delay };
		timers.addElement(timer);
	}

	public static final void removeExpiredTimers() {
		for (int i = 0; i < timers.size(); i++) {
			int[] timer;
			// Event codes 0 and 1 are removed, which includes EVENT_SHOW_PAUSE.
			if ((timer = (int[]) timers.elementAt(i))[0] < 2) {
				timers.removeElementAt(i);
				i--;
			}
		}
	}

	public static final void addEffect(final Tween handle) {
		effects.addElement(handle);
	}

	public static final void clearEffects() {
		effects.removeAllElements();
	}

	public static final void removeEffect(final Tween handle) {
		effects.removeElement(handle);
	}

	public static final void updateEffects() {
		for (int i = 0; i < effects.size(); i++) {
			Tween handle;
			(handle = (Tween) effects.elementAt(i)).update();
		}
	}

	public void keyPressed2(int code) {
		if (!paused) {
			// These soft-key shortcuts apply only in menu state and never while the dialog is the
			// current screen.
			if (currentScreen != dialogScreen && state == NAVIGATION_MENU) {
				if ((flags & 1) != 0 && (code == -7 || code == -999)) {
					pauseGame();
					return;
				} else if ((flags & 2) != 0 && code == -6) {
					if (currentScreen != null) {
						keyFlags |= 0x200;
						currentScreen.contains(keyFlags, 0);
					}
					return;
				}
		    }
			// -9999 stays as the action when keyToGameAction throws.
			int action = -9999;
			try {
				action = keyToGameAction(code);
			} catch (Exception ex) {
			}
			// While any of the low three flag bits are set, keys are turned into keyFlags bits:
			// 0x400 for the right soft key, 0x200 for the left soft key, and 0x10 for fire or 5.
			if ((flags & 7) != 0) {
				switch (code) {
				case -7:
				case -999:
					keyFlags |= 0x400;
					break;
				case -6:
					keyFlags |= 0x200;
					break;
				default:
					if (code == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
						keyFlags |= 0x10;
					}
					break;
				}
			}
			// On the dialog, the left soft key or fire confirms and the right soft key declines.
			// The dialog is popped before its action runs.
			if (currentScreen == dialogScreen) {
				if ((keyFlags & (0x200 | 0x10)) != 0) {
					popScreen();
					handleAction(primaryAction);
					return;
				}
				else if ((keyFlags & 0x400) != 0 && secondaryAction != -1) {
					popScreen();
					handleAction(secondaryAction);
					return;
				}
			}		
		}
		// The base handler still runs while paused. The screen then gets the collected keyFlags
		// and lastDigitKey.
		super.keyPressed2(code);
		if (currentScreen != null && !paused) {
			currentScreen.contains(keyFlags, lastDigitKey);
		}
	}
}
