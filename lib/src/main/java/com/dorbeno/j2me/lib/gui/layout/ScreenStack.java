package com.dorbeno.j2me.lib.gui.layout;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ClipRect;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gfx.ImageSet;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.Transition;
import com.dorbeno.j2me.lib.gui.control.ControlHandler;
import com.dorbeno.j2me.lib.gui.control.GuiContainer;
import com.dorbeno.j2me.lib.gui.control.GuiControl;
import com.dorbeno.j2me.lib.sys.Application;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Used as a menu system to create a structured back and forward menu
 * Handles screen changes and transitions between screens
 */
public abstract class ScreenStack extends BaseScreen implements ControlHandler
{
	/**
	 * Set by the constructor; the static event code calls back through it, so only one stack is
	 * expected to exist.
	 */
	public static ScreenStack instance;

	protected Vector screenStack;

	public static ScreenLayout currentContainer;
	public static ScreenLayout nextScreen;
	public static ScreenLayout gameScreen;				// set by the program to its play screen
	public Image backgroundImage = null;			// optional background image for the menu design
	public int colBackground = 0xFFFFFFFF;			// background colour for the menu design (if no image supplied)
	public int menuButtons = 0;						// flags to indicate which menu buttons are active
	private int lastKeyCode = 0;
	public int menuButtonHeight = 16;				// height that menu buttons are drawn

	public void setBackgroundColour ( int colour )
	{
		colBackground = colour;
	}

	public void loadImage ( String filename )
	{
		backgroundImage = ImageSet.loadImage ( filename );
		if ( backgroundImage != null )
			repaint ();
	}

	public static TextLayout confirmDialog = new TextLayout ();
	public static int confirmYesEvent = 1, confirmNoEvent = 2;

	//--------------------Static fonts to be used by any app controls.
	public static BitmapFont font, fontSmall;
	public static BitmapFont fontSmallTight;
	public static ImageSequence gfxButtonIcons;

	/**
	 * Constructor
	 */
	public ScreenStack ()
		{
		super ( false );
		instance = this;
		screenStack = new Vector ();

		// Off-screen copy of the display; startWipe paints the outgoing screen into it so it can
		// slide away while the new screen shows.
		imgWipeScreen = Image.createImage ( displayWidth, displayHeight );
		}

	public abstract void open ();
	public abstract void setupButtons ( ScreenLayout gui );
	public abstract void controlExecuted ( ScreenLayout gui, GuiControl ctrl );

	public static final int eScreenOpening = 0, eScreenOpen = 1, eScreenForward = 2, eScreenBack = 3;
	public static int screenState = eScreenOpening;

	public void open ( ScreenLayout screen )
		{
		// Drops every stacked screen, so the given screen becomes the only entry and is opened at
		// once with no transition.
		screenStack.setSize ( 0 );
		pushScreen ( screen, false );

		//put the first screen into the opening state
		setScreenState ( eScreenOpening );
		}

	/**
	 * Removes the top entry without closing it or changing currentContainer; an empty stack
	 * throws.
	 */
	public void popPreviousScreen ()
		{
			screenStack.removeElementAt ( screenStack.size () - 1 );
		}

	public void pushScreen ( ScreenLayout newScreen, boolean do_transition )
		{
		nextScreen = newScreen;
		if ( do_transition )
			{
			setScreenState ( eScreenForward );
			}
		else
			{
			setScreenState ( eScreenOpen );
			pushScreenInternal ();
			}
		}

	public void popScreen ( boolean do_transition )
		{
		if ( do_transition )
			{
			setScreenState ( eScreenBack );
			}
		else
			{
			setScreenState ( eScreenOpen );
			popScreenInternal ();
			}
		}

	/**
	 * The first how_many-1 screens are popped at once with no transition; only the last pop can
	 * animate. A how_many of 1 or less pops a single screen.
	 */
	public void popScreens ( int how_many, boolean do_transition )
		{
		for ( int i = 1; i < how_many; i++ )
			popScreenInternal ();

		popScreen ( do_transition );
		}


	/**
	 * Returns whether a screen is still current. When the last screen is popped, open() is called
	 * so the subclass can rebuild a root screen.
	 */
	private boolean popScreenInternal ()
		{
		//reset all pressed buttons to prevent any lingering from previous screen
		//for example, if pressing a menu item takes you to another screen, but then you hold the button down
		//you don't want it to be repeatedly pressed as soon as you arrive on the new screen
		//this also makes sure that pressing a non-animated button, such as "back", doesn't auto repeat when pressed and held
		resetKeys ();

		if ( currentContainer != null )
			{
			currentContainer.close ();
			// Removes by identity, so if the same layout sits in the stack more than once, its
			// lowest copy is removed.
			screenStack.removeElement ( currentContainer );
			if ( screenStack.size () > 0 )
				{
				currentContainer = ( ScreenLayout ) ( screenStack.elementAt ( screenStack.size () - 1 ) );
				setupButtons ( currentContainer );
				currentContainer.open ();
				}
			else
				currentContainer = null;
			}

		if ( currentContainer == null )
			{
			open();
			}

		return ( currentContainer != null );
		}

	/**
	 * Pops screens off the top, closing each, until first or second is on top; that screen is
	 * made current, gets its buttons and is opened. If neither is on the stack, it empties and
	 * open() rebuilds the root screen.
	 */
	public void popScreenUntil ( ScreenLayout first, ScreenLayout second )
		{
		resetKeys ();

		while ( screenStack.size () > 0 )
			{
			ScreenLayout top = ( ScreenLayout ) ( screenStack.elementAt ( screenStack.size () - 1 ) );
			if ( top == first || top == second )
				{
				if ( currentContainer != top )
					{
					if ( currentContainer != null && !screenStack.contains ( currentContainer ) )
						currentContainer.close ();
					currentContainer = top;
					if ( currentContainer.controlHandler == null )
						currentContainer.controlHandler = this;
					if ( currentContainer != gameScreen )
						setupButtons ( currentContainer );
					currentContainer.open ();
					}
				setScreenState ( eScreenOpen );
				return;
				}
			top.close ();
			screenStack.removeElementAt ( screenStack.size () - 1 );
			}

		currentContainer = null;
		open ();
		}

	public ScreenLayout getPreviousScreen ()
	{
		if ( screenStack.size () > 1 )
			return ( ( ScreenLayout ) ( screenStack.elementAt ( screenStack.size() - 2 ) ) );

		return null;
	}

	/**
	 * Takes the target from nextScreen, which pushScreen sets before any transition starts.
	 */
	private void pushScreenInternal ()
		{
			if ( currentContainer != null )
				{
				currentContainer.close ();
				}

			if ( nextScreen == null )
			{
			}
			currentContainer = nextScreen;
			screenStack.addElement ( nextScreen );

			// Keeps a handler that was already assigned; this stack handles the screen only by
			// default.
			if ( currentContainer.controlHandler == null )
				currentContainer.controlHandler = this;

			// Cleared before setupButtons so flags from the previous screen do not carry over.
			menuButtons = 0;

			// The game screen gets no menu buttons.
			if ( nextScreen != gameScreen )
			{
				setupButtons ( nextScreen );
			}

			resetKeys ();
			currentContainer.open ();
			}

	/**
	 * Unlike pushScreen, there is no transition, no button setup and no state change, and the
	 * handler is always replaced.
	 */
	public void pushDialog ( ScreenLayout dialog )
		{
			resetKeys ();

			currentContainer = dialog;
			currentContainer.controlHandler = this;
			currentContainer.open ();
			screenStack.addElement ( currentContainer );
			}

	/**
	 * The revealed screen gets its buttons again but is not reopened, unlike popScreenInternal.
	 */
	public void popDialog ()
		{
		resetKeys ();

		if ( currentContainer != null )
			{
			currentContainer.close ();
			screenStack.removeElement ( currentContainer );

			if ( screenStack.size () > 0 )
				{
				currentContainer = ( ScreenLayout ) ( screenStack.elementAt ( screenStack.size () - 1 ) );
				setupButtons ( currentContainer );
				}
			else
				currentContainer = null;
			}
		}

	private boolean confirmTransition = false;

	public void openConfirmDialog ( String message, int eventYes, int eventNo, boolean no_transition )
		{
			confirmYesEvent = eventYes;
			confirmNoEvent = eventNo;

			// Stored so that closing the dialog animates only if opening it did.
			confirmTransition = !no_transition;

			// A new layout each time, so the identity check in process() matches only the latest
			// dialog.
			confirmDialog = new TextLayout ();
			// Flags 1 and 2 centre the words across and down the dialog area.
			confirmDialog.iLayoutFlags = 3;
			confirmDialog.clipRect.y0 = 0;
			// Leaves room for the soft-key buttons at the bottom.
			confirmDialog.clipRect.h = ( short ) ( displayHeight - menuButtonHeight );
			confirmDialog.formatText ( fontSmall, message );

			pushScreen ( confirmDialog, !no_transition );
		}


	public void handleEvent ( int event )
		{
		switch ( event )
			{
			case eventTransitionFinished:
				switch ( screenState )
					{
					case eScreenOpening:
						setScreenState ( eScreenOpen );
						break;

					case eScreenBack:
                        // The wipe must start before the switch so that imgWipeScreen captures the
                        // outgoing screen.
                        if ( wipeDirection != 0 )
                            startWipe ();

						instance.popScreenInternal ();
						// The new screen goes through the opening state; the next
						// transition-finished event moves it to open.
						setScreenState ( eScreenOpening );
						break;

					case eScreenForward:
                        if ( wipeDirection != 0 )
                            startWipe ();

						instance.pushScreenInternal ();
						setScreenState ( eScreenOpening );
						break;
					}
				break;

			case eventWipeFinished:
					// Clearing wipeDirection means the next push or pop does not wipe unless it is
					// set again.
					wipeDirection = 0;
					wipeInProgress = false;
					setScreenState ( eScreenOpening );
				break;
			}
		}

	public static final int eventTransitionFinished = 1;
	public static final int eventWipeFinished = 2;

	private static Vector taskList = new Vector ();
	private static Vector eventList = new Vector ();

	public static GuiControl ctrlLeftSoftKey = new GuiControl ( true );
	public static GuiControl ctrlRightSoftKey = new GuiControl ( true );

	public static int wipeDirection = 0;
	public static Image imgWipeScreen = null;
	public static GuiControl wipeContainer = new GuiControl ( false );
	public static ClipRect wipeClip = new ClipRect ( 0, 0, displayWidth, displayHeight );
	public static int wipeOffsetX = 0, wipeOffsetY = 0;
	public static boolean wipeInProgress = false;

	public void startWipe ()
	{
		Graphics g = imgWipeScreen.getGraphics ();
		paintInternal ( g );

		wipeContainer.clipRect.x0 = 0;
		wipeContainer.clipRect.y0 = 0;

		// 500 ms wipe; the finish event is timed to match it.
		doTransition ( wipeContainer, wipeDirection, 0, 500 );
		addEvent ( eventWipeFinished, 500 );

		// Bits 4 and 8 move vertically, so the captured image starts one screen height above or
		// below; otherwise bits 1 and 2 give one screen width.
		if ( ( wipeDirection & 12 ) != 0 )
		{
			wipeOffsetX = 0;
			if ( ( wipeDirection & 4 ) != 0 )
				wipeOffsetY = wipeClip.h;
			else
				wipeOffsetY = -wipeClip.h;
		}
		else
		{
			wipeOffsetY = 0;
			if ( ( wipeDirection & 1 ) != 0 )
				wipeOffsetX = wipeClip.w;
			else
				wipeOffsetX = -wipeClip.w;
		}

		wipeInProgress = true;
	}

	int buttonsChanged = 0;
	int controlsAdded = 3;

	final static int cHighButton = 1;
	final static int cWideButton = 4;

	private static ClipRect textClip = new ClipRect ( 0, 0, 0, 0 );
	public void drawButton ( Graphics g, int side, String label, int y0, int h, int translate, int icon )
	{
		//centre font vertically between given heights
		int y = y0 + ( h - fontSmallTight.getFontHeight () ) / 2;
		// The icon is centred in the same band as the label, then both are clamped so they stay on
		// the display.
		int iconY = y0 + ( h - gfxButtonIcons.getRectHeight ( icon ) ) / 2;

		y = y < displayHeight - fontSmallTight.getFontHeight () ? y : displayHeight - fontSmallTight.getFontHeight ();
		iconY = iconY < displayHeight - gfxButtonIcons.getRectHeight ( icon ) ? iconY : displayHeight - gfxButtonIcons.getRectHeight ( icon );

		// Width of the icon column next to the label plus a scaled gap of 4.
		int pad = gfxButtonIcons.getRectWidth ( ScreenStack.cWideButton ) + getScaledX ( 4 );

		//calculate text width
		textClip.w = fontSmallTight.getTextWidth ( label );
		textClip.h = fontSmallTight.getFontHeight ();
		textClip.y0 = ( short ) y;

		int dx;
		if ( side == 0 )
		{
			// translate is 16.16 fixed point, so a 40-pixel label with translate 0x8000 scrolls 20
			// pixels. Negative values are shifted as positive so they round toward zero.
			dx = textClip.w * translate < 0 ? -( -( textClip.w*translate ) >> 16 ) : ( textClip.w*translate ) >> 16;
			textClip.x0 = ( short ) pad;
			// textClip keeps the label inside its slot while it scrolls.
			fontSmallTight.drawText ( g, label, pad - dx, y, textClip );
			int w = gfxButtonIcons.getRectWidth ( icon );
			gfxButtonIcons.drawImage ( g, icon, ( pad - w ) / 2, iconY );
		}
		else
		{
			textClip.x0 = ( short ) ( displayWidth - textClip.w - pad );
			dx = textClip.w * translate < 0 ? -( -( textClip.w*translate ) >> 16 ) : ( textClip.w*translate ) >> 16;
			fontSmallTight.drawText ( g, label, displayWidth - textClip.w - pad + dx, y, textClip );
			int w = gfxButtonIcons.getRectWidth ( icon );
			gfxButtonIcons.drawImage ( g, icon, displayWidth - pad + ( pad - w ) / 2, iconY );
		}
	}



	public void paintInternal ( javax.microedition.lcdui.Graphics g )
		{
		if ( currentContainer == null )
			{
			g.setColor ( colBackground );
			g.fillRect ( 0, 0, displayWidth, displayHeight );
			}

		if ( currentContainer != null )
			currentContainer.paint ( g );
		else if ( backgroundImage != null )
			{
			// The image is centred; an image larger than the display gets negative coordinates and
			// is cropped evenly.
			g.drawImage ( backgroundImage, ( displayWidth - backgroundImage.getWidth () ) / 2, ( displayHeight - backgroundImage.getHeight () ) / 2, Graphics.TOP | Graphics.LEFT );
			}
		}

	public void process ()
		{
		super.process ();

		if ( BaseScreen.pauseDialogShown )
			return;

		// Events run before tasks, so a state change from an expiring event takes effect in the
		// same frame.
		processEvents ();
		processTasks ();

		// Input and screen processing wait until the wipe has finished.
		if ( wipeInProgress )
			return;

		if ( currentContainer == confirmDialog )
		{

			if ( screenState == eScreenOpen )
			{
				//detect key presses

				if ( BaseScreen.keysPressed ( 32784 ) )
				{
					// The dialog is popped before the event is handled, so a handler that pushes a
					// screen does so from the screen under the dialog.
					popScreen ( confirmTransition );
					handleEvent ( confirmYesEvent );
					if ( screenState == eScreenForward )
						screenStack.removeElement ( confirmDialog );
					return;
				}
				else
				if ( BaseScreen.keysPressed ( 65536 ) && confirmNoEvent != -1 ) //support screen that cannot be popped
				{
					popScreen ( confirmTransition );
					handleEvent ( confirmNoEvent );
					if ( screenState == eScreenForward )
						screenStack.removeElement ( confirmDialog );
					return;
				}
			}
		}
		else
		{
			if ( screenState == eScreenOpen )
				{
				if ( ( menuButtons & 1 ) != 0 && BaseScreen.keysPressed ( 65536 ) )
				{
					// Back is handled here and the right soft key is not passed on to the screen.
					popScreen ( true );
					return;
				}

				if ( BaseScreen.keysPressed ( 32768 ) )
				{
					currentContainer.controlHandler.controlExecuted ( currentContainer, ctrlLeftSoftKey );
				}

				if ( BaseScreen.keysPressed ( 65536 ) )
				{
					currentContainer.controlHandler.controlExecuted ( currentContainer, ctrlRightSoftKey );
				}
				}

				if ( currentContainer != null )
					currentContainer.process ();
		}
		}

	/**
	 * Later flags override earlier ones on the same axis. The extra 16 pixels keep the control
	 * fully off screen; flag 0x10 moves it off first and then animates it back into place.
	 */
	public static final void doTransition ( GuiContainer control, int trans_type, int delay, int time )
		{
		int dx = 0, dy = 0;

		if ( ( trans_type & 1 ) != 0 )
			dx = -( control.clipRect.x0 + control.clipRect.w + 16 );

		if ( ( trans_type & 2 ) != 0 )
			dx = displayWidth - control.clipRect.x0 + 16;

		if ( ( trans_type & 4 ) != 0 )
			dy = -( control.clipRect.y0 + control.clipRect.h + 16 );

		if ( ( trans_type & 8 ) != 0 )
			dy = displayHeight - control.clipRect.y0 + 16;

		//exit transition: start from the offset position and move back
		if ( ( trans_type & 0x10 ) != 0 )
			{
			control.clipRect.x0 += dx;
			control.clipRect.y0 += dy;
			dx = -dx;
			dy = -dy;
			}

		Transition trans = new Transition ( delay, time, control, 0, dx, dy );
		startTask ( trans );
		}

	public void setScreenState ( int newState )
	{
		// Starting a forward or back move from the opening state discards that screen's pending
		// animations and transition-finished events; wipe events are kept.
		if ( screenState == eScreenOpening && ( newState == eScreenForward || newState == eScreenBack ) )
		{
			clearTasks ();
			clearEvents ();
		}

		screenState = newState;
	}

	/**
	 * Adds a task to the task list
	 * Calling this method does not activate the task immediately, it can
	 * only be activated when processTasks() is next called.
	 * @param task - Transition to be added
	 */
	public static final void startTask ( Transition task )
		{
		taskList.addElement ( task );
		}

	/**
	 * Removes all tasks from the task list so that none will be activated
	 */
	public static final void clearTasks ()
	{
		taskList.removeAllElements ();
	}

	/**
	 * Removes the given task from the task list so that it will not be activated during processTasks()
	 * @param task - task to be removed
	 */
	public static final void finishTask ( Transition task )
		{
		taskList.removeElement ( task );
		}

	public static final void processTasks ()
		{
		//process tasks
		for ( int i = 0; i < taskList.size (); i++ )
			{
			Transition task = ( Transition ) ( taskList.elementAt ( i ) );
			task.process ();
			}
		}

	/**
	 * Processes all the events in the event list to check if any have expired
	 */
	public static final void processEvents ()
		{
		// Each delay counts down by the last frame time in milliseconds; an event fires once its
		// delay reaches zero or less.
		for ( int i = 0; i < eventList.size (); i++ )
			{
			int entry[] = ( int[] ) ( eventList.elementAt ( i ) );
			entry[ 1 ] -= Application.lastFrameTime;

			if ( entry[ 1 ] <= 0 )
				{
				// handleEvent may add or clear events, so the loop reads the list size again each
				// time.
				instance.handleEvent ( entry[ 0 ] );
				eventList.removeElementAt ( i );
				// Stepping back after removal keeps the next entry from being skipped.
				i--;
				}
			}
		}

	/**
	 * Adds a new event to the event list that will be processed later
	 * @param event - id of the event so that the instance can decide what to do about it
	 * @param delay - amount of time before the event will be processed
	 */
	public static final void addEvent ( int event, int delay )
		{
		int entry[] = new int[] {event, delay};
		eventList.addElement ( entry );
		}


	public static final void clearEvents ()
	{
		for ( int i = 0; i < eventList.size (); i++ )
			{
			int entry[] = ( int[] ) ( eventList.elementAt ( i ) );
			// Only ids below 2 are dropped, which removes eventTransitionFinished and keeps
			// eventWipeFinished.
			if ( entry[ 0 ] < 2 ) //ensures wipe events are preserved
				{
				eventList.removeElementAt ( i );
				i--;
				}
			}
	}
}
