/*
 * An abstract base for a screen that shows one Widget at a time from a stack, driving pushes and
 * pops through a small transition state machine, timed callbacks and Tween overlays. requestScreen
 * and goBack only set transitionState; the change itself happens when processState(1) runs, either
 * from a timer firing in tick or from a menu action code. tick counts timers down by
 * GameApp2.deltaTime and then updates the overlays. Key presses are mapped into keyState bits,
 * which close the shared menu screen, trigger back, or pass to the active widget. Most state is
 * static, and current points to the instance constructed last.
 */
package com.dorbeno.j2me;

import unnamed.*;

import com.dorbeno.j2me.game.GameApp;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Canvas2 extends GameScreenBase implements Screen
{
	public static Canvas2 current;
	
	/**
	 * Widgets pushed by activatePending, with activeScreen on top; showScreen empties it.
	 */
	public Vector screenStack;
	
	public static Widget activeScreen;
	public static Widget pendingScreen;
	
	/**
	 * Set by switchScreen so that the next popScreen calls update even when a screen remains.
	 */
	public static boolean popPending = false;
	
	public Image backdrop = null;
	public int backgroundColor = 0xffffffff;
	
	/**
	 * Bits that enable keys: bit 1 allows back on the right soft or back key, bit 2 the left soft
	 * key, and any of the low three bits makes keyPressed2 rebuild keyState. activatePending
	 * clears it before onEnter.
	 */
	public int inputMask = 0;
	public int holdFrames = 16;
	
	public static TextBlock menuScreen = new TextBlock();
	
	/**
	 * Codes passed to processState when the menu is accepted or cancelled; a rightAction of -1
	 * disables cancel.
	 */
	public static int leftAction = 1;
	public static int rightAction = 2;
	
	public static BitmapFont titleFont;
	public static BitmapFont bodyFont;
	
	// set once every cup is won; the menus and credits then show the completed game
	public static boolean gameCompleted = false;
	
	public static ImageSequence barImage;
	public static ImageSequence iconImage;
	
	public abstract void onEnter(Widget nextScreen);
	public abstract void onEnter(Widget nextScreen, Button imageBounds);
	public abstract void update();
	
	// 0: entering, 1: ready for input, 2: push pending, 3: pop pending
	public static int transitionState = 0;
	
	/**
	 * Tweens updated on every tick; cleared by showScreen and when a push or pop starts from state
	 * 0.
	 */
	private static Vector overlays = new Vector();
	/**
	 * Each timer is an int[2] holding the code given to processState and the remaining time, which
	 * GameApp2.deltaTime counts down.
	 */
	private static Vector timers = new Vector();
	
	public final void setBackdrop(String setName)
	{
		backdrop = AnimationSet.loadImage(setName);
		ready = true;
		if(backdrop != null)
			repaintCanvas();
	}
	
	public Canvas2()
	{
		current = this;
		
		screenStack = new Vector();
	}
	
	public final void showScreen(Widget widget)
	{
		// Replaces the whole history: the stack is emptied, the widget is activated at once rather
		// than through a transition, and the state returns to entering.
		screenStack.setSize(0);
		
		clearEffects();
		pruneTimers();
		
		pendingScreen = widget;
		widget.layout2();
		activatePending();
		
		setState(0);
	}
	
	public final boolean goBack()
	{
		setState(3);
		
		return true;
	}
	
	public final boolean popScreen()
	{
		// Releases the top widget and re-enters the one beneath it. update runs when nothing is
		// left or when switchScreen asked for it, and the return value says whether any screen is
		// still shown.
		keyState = 0;
		
		if(activeScreen != null)
		{
			activeScreen.release();
			activeScreen.screen = null;
			screenStack.removeElement(activeScreen);
			
			if(screenStack.size() > 0)
			{
				activeScreen = (Widget) screenStack.elementAt(screenStack.size() - 1);
				
				onEnter(activeScreen);
				activeScreen.refresh();
			}
			else
				activeScreen = null;
		}
		
		if(activeScreen == null || popPending)
			update();
		
		popPending = false;
		
		if(activeScreen != null)
			return true;
		else
			return false;
	}
	
	public final void requestScreen(Widget next)
	{
		pendingScreen = next;
		setState(2);
	}
	
	public final void activatePending()
	{
		// inputMask is reset before onEnter so the subclass sets which keys the new screen
		// accepts. The previous screen is released but stays on the stack, so popScreen can return
		// to it.
		inputMask = 0;
		
		onEnter(pendingScreen);
		
		keyState = 0;
		
		if(activeScreen != null)
		{
			activeScreen.release();
		}
		
		activeScreen = pendingScreen;
		activeScreen.screen = this;
		activeScreen.refresh();
		
		screenStack.addElement(pendingScreen);
	}
	
	public final void switchScreen(Widget next)
	{
		popPending = true;
		
		// Outside GameApp state 1 the switch goes through GameApp.showScreen; otherwise the widget
		// is pushed at once.
		if(GameApp.state != 1)
		{
			GameApp.showScreen(next);
			return;
		}
		
		pendingScreen = next;
		activatePending();
	}
	
	public final void showMenu(String caption, int accept, int cancel, boolean expedite)
	{
		leftAction = accept;
		rightAction = cancel;
		menuScreen.clear();
		menuScreen.alignFlags = 3;
		menuScreen.bounds.height = screenHeight;
		
		menuScreen.addText(titleFont, caption);
		
		// expedite pushes the menu now; otherwise the menu waits for processState(1) like any
		// other requested screen.
		if(expedite)
		{
			pendingScreen = menuScreen;
			activatePending();
		}
		else
			requestScreen(menuScreen);
	}
	
	public void processState(int state)
	{
		Canvas2 screen = this;
		int next;
		
		switch(state)
		{
			case 1:
				// Only state 1 is handled. Entering becomes ready, a pending push or pop is
				// carried out and the state returns to entering, and a screen already ready stays
				// as it is.
				switch(transitionState)
				{
					case 0:
						next = 1;
						break;
					case 2:
						current.activatePending();
						next = 0;
						break;
					case 3:
						current.popScreen();
						next = 0;
						break;
					default:
						return;
				}
				screen.setState(next);
				break;
		}
	}
	
	public static void drawTitleBar(Graphics g, int side, String caption, int y, int frame)
	{
		Rect clip = new Rect(0, 0, screenWidth, screenHeight);
		// Both sides centre text and icon vertically against the height of bar frame 1: a 20-pixel
		// bar and a 12-pixel line put the text at y + 4.
		int textY = y + (barImage.regions[1].height - bodyFont.getLineHeight()) / 2;
		int iconY = y + (barImage.regions[1].height - iconImage.regions[frame].height) / 2;
		int barWidth = barImage.regions[1].width;
		
		// Side 0 puts the bar at the left with the caption just right of it. Any other side puts
		// bar frame 1 at the right edge, with the caption ending where the bar starts. Either way
		// the icon is centred in the bar.
		if(side == 0)
		{
			barImage.draw(g, 0, 0, y);
			bodyFont.measure(caption);
			int textX = barWidth;
			bodyFont.drawText(g, caption, textX, textY, clip);
			
			int width = iconImage.regions[frame].width;
			int iconX = (barWidth - width) / 2;
			iconImage.draw(g, frame, iconX, iconY);
		}
		else
		{
			barImage.draw(g, 1, screenWidth - barWidth, y);
			int width = bodyFont.measure(caption).width;
			int textX = screenWidth - width - barWidth;
			bodyFont.drawText(g, caption, textX, textY, clip);
			
			width = iconImage.regions[frame].width;
			int iconX = screenWidth - barWidth + (barWidth - width) / 2;
			iconImage.draw(g, frame, iconX, iconY);
		}
	}
	
	public void draw(Graphics g)
	{
		// With no active screen, the background colour is filled and any backdrop is centred on
		// it; otherwise the widget paints the whole frame itself.
		if(activeScreen == null)
		{
			g.setColor(backgroundColor);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
		
		if(activeScreen != null)
		{
			activeScreen.paint(g);
		}
		else
			if(backdrop != null)
				g.drawImage(backdrop, (screenWidth - backdrop.getWidth()) / 2, (screenHeight - backdrop.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
	}
	
	public void tick()
	{
		updateTimers();
		updateEffects();
	}
	
	public static final void addSlide(MapWidget clip, int config, int period, int delay)
	{
		int dx = 0;
		int dy = 0;
		
		// The low three bits pick an exit direction and move the widget 16 pixels past that screen
		// edge: with config 0, x 10 and width 50 give dx -76, which leaves its right edge at -16.
		// Values 4 to 7 give no movement.
		switch(config & 7)
		{
			case 0:
				dx = -(clip.bounds.x + clip.bounds.width + 16);
				break;
			case 1:
				dx = screenWidth - clip.bounds.x + 16;
				break;
			case 2:
				dy = -(clip.bounds.y + clip.bounds.height + 16);
				break;
			case 3:
				dy = screenHeight - clip.bounds.y + 16;
				break;
		}
		
		// Reverse direction: start offset and slide back into place
		if((config & 0x10) != 0)
		{
			clip.bounds.x += dx;
			clip.bounds.y += dy;
			
			dx = -dx;
			dy = -dy;
		}
		
		addEffect(new Tween(period, delay, clip, 0, dx, dy));
	}
	
	public void setState(int state)
	{
		switch(state)
		{
			// A push or pop that starts from state 0 drops running effects and any timers with
			// codes below 2.
			case 2:
			case 3:
				if(transitionState == 0)
				{
					clearEffects();
					pruneTimers();
				}
				break;
		}
		
		transitionState = state;
	}
	
	public static final void updateTimers()
	{
		int[] t;
		
		// After a removal, i steps back so the next timer isn't skipped. The size is read again on
		// each pass, so timers that processState adds during the loop are counted down in the same
		// pass.
		for(int i = 0; i < timers.size(); i++)
		{
			t = (int[]) timers.elementAt(i);
			
			t[1] -= GameApp2.deltaTime;
			
			if(t[1] <= 0)
			{
				current.processState(t[0]);
				timers.removeElementAt(i);
				i--;
			}
		}
	}
	
	public static final void addTimer(int code, int delay)
	{
		int[] handle = new int[2];
		
		handle[0] = code;
		handle[1] = delay;
		
		timers.addElement(handle);
	}
	
	public static final void pruneTimers()
	{
		int[] t;
		
		for(int i = 0; i < timers.size(); i++)
		{
			t = (int[]) timers.elementAt(i);
			
			// Codes 0 and 1 are dropped; higher codes survive screen changes.
			if(t[0] < 2)
			{
				timers.removeElementAt(i);
				i--;
			}
		}
	}
	
	public static final void addEffect(Tween t)
	{
		overlays.addElement(t);
	}
	
	public static final void clearEffects()
	{
		overlays.removeAllElements();
	}
	
	public static final void removeEffect(Tween t)
	{
		overlays.removeElement(t);
	}
	
	public static final void updateEffects()
	{
		Tween t;
		
		for(int i = 0; i < overlays.size(); i++)
		{
			t = (Tween) overlays.elementAt(i);
			t.update();
		}
	}
	
	// Key codes: -6/-7 soft keys, -11 back, 53 is '5', game action 8 is FIRE
	public void keyPressed2(int code)
	{
		// While the screen is ready and the menu isn't showing, back and the left soft key are
		// handled here and end processing.
		if((activeScreen != menuScreen) && (transitionState == 1))
		{
			if(((inputMask & 1) != 0) && ((code == -7) || (code == -11)))
			{
				goBack();
				return;
			}
			
			if(((inputMask & 2) != 0) && (code == -6))
			{
				if(activeScreen != null)
				{
					keyState = 512;
					activeScreen.handleEvent(keyState, 0);
				}
				return;
			}
		}
		
		int action = -9999;
		
		// mapKey failures are ignored; action then stays -9999, which matches no game action.
		try
		{
			action = mapKey(code);
		}
		catch(Exception e)
		{
		}
		
		if((inputMask & 7) != 0)
		{
			keyState = 0;
			
			if(code == -6)
			{
				keyState |= 512;
			}
			else if((code == -7) || (code == -11))
				keyState |= 1024;
			else if((code == Canvas.KEY_NUM5) || (action == Canvas.FIRE))
				keyState |= 16;
		}
		
		if(activeScreen == menuScreen)
		{
			// 0x210 means the left soft key or fire, which accepts the menu; 0x400 means the right
			// soft or back key. The menu is popped before its action code runs.
			if((keyState & 0x210) != 0)
			{
				popScreen();
				processState(leftAction);
				return;
			}
			else if((keyState & 0x400) != 0 && rightAction != -1)
			{
				popScreen();
				processState(rightAction);
				return;
			}
		}
		
		super.keyPressed2(code);
		
		if(activeScreen != null)
			activeScreen.handleEvent(keyState, lastDigit);
	}
	
}
