/*
 * Runs a full-screen game loop on its own thread, repainting about every 30 ms through
 * GameLogic.render until GameLogic.shouldExit makes it destroy the MIDlet. Key events are folded
 * into a static bitmask that game code polls, consumes or clears. Numeric keys also pick a keypad
 * row that cycleChar uses for multi-tap text entry. Hiding the canvas saves the current level into
 * GameLogic.savedState and marks the game suspended; showing it rebuilds that level, and the loop
 * recovers play only after a resume key is seen. When the width is not 240, paint shows a
 * rotate-screen image instead of the game.
 */
package com.dorbeno.j2me.engine;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameConstants;

public final class GameCanvas 
extends Canvas  implements GameConstants, Runnable   {   
	
	/**
	 * Set by the constructor, so it refers to the most recently built canvas.
	 */
	public static GameCanvas instance;

	private static Thread			mainThread;						
	public  static boolean 			paused;				
	private static boolean 			initialized = false;					
	

	public static int loopCount = 0;
	
	/**
	 * Captured once at construction; sizeChanged compares new widths against screenWidth to decide
	 * between rotation and restore.
	 */
	public static int								screenWidth,
													screenHeight;
	public static int								centerX, centerY;

	public static String	version;
	public static String title;
	public static Random 			random;

	public static MIDletMM midlet = null;
	private Image  			rotateImage;
	
	static {
		Runtime.getRuntime().freeMemory();
	}
	/**
	 * Set by hideScreen; run clears it only when a resume key is held, and showScreen skips
	 * LevelManager.load while it stays true.
	 */
	private static boolean suspended = false;
	/**
	 * Zero means no repeat is pending; otherwise it is the absolute time in milliseconds at which
	 * run re-fires keyPressed for lastKeyCode.
	 */
	private static long keyRepeatTime;
	private static int lastKeyCode;
	
	public static boolean showOverlay=false;
	
	/**
	 * All statics are set and GameLogic.init runs before the loop and repaint threads start, so
	 * the first pass of run and paint already sees screen sizes, centers and the random generator.
	 */
	public GameCanvas (MIDletMM _midlet) {
	
		midlet = _midlet;
		instance = this;

		setFullScreenMode(true);
	
		screenWidth = getWidth();
		screenHeight = getHeight();	
		
		// 2D rotation - landscape mode
		if (240 != getWidth()) {
			needsRotation = true;
			sizeLocked = true;
		}
	
		Display.getDisplay(midlet);

		// get graphics
		Image.createImage(screenWidth, screenHeight);
		
		version = midlet.getAppProperty("MIDlet-Version");
		
		try {
			// If the image cannot be loaded the failure is swallowed and rotateImage stays null.
			rotateImage = Image.createImage("/RotateScreen.png");
		} catch (Exception e) {}
				

		// Halved by shifting: a 240-pixel width gives centerX 120.
		centerX = screenWidth >> 1;
		centerY = screenHeight >> 1;
		
		GameLogic.init();
 
		random = new Random(System.currentTimeMillis());
		
		mainThread = new Thread(this);
		mainThread.start();	
		
		Thread t = new Thread(new RepaintTask(this));
		t.start();
		
	}	
	
	public final void resumeGame() {
		showScreen();
	} // startApp
	
	public final void pauseGame() {
		hideScreen();
	} // pauseApp
	
	
	public static void collectGarbage() {
		System.gc();
		Thread.yield();
	}
	
	/**
	 * Clears keys first so key bits from before the canvas was shown are not read as new presses.
	 */
	protected final void showNotify() {
		clearAllKeys();
		showScreen();
		super.showNotify();
	}

	protected final void hideNotify() {
		hideScreen();
		try {
			Thread.sleep(100);
		} catch (Exception e) {};
		super.hideNotify();	
	}
	
	
	// called by MIDlet when resuming
	private void showScreen() {
		if (suspended) {
			GameLogic.restore();
		}

		if (initialized) {
			LevelManager.release();			
			LevelManager.reset();
			LevelManager.setLevel(GameLogic.savedState);			
		}
		initialized = true;
	    System.gc();

		paused = false;
	    Display.getDisplay(midlet).setCurrent(this);		
	    
	    if (!suspended) {
	    	LevelManager.load();
	    }
	} // showScreen
	
	
	// called by MIDlet when pausing/suspending
	private static void hideScreen() {
		suspended = true;
		paused = true;
		if (GameLogic.mode == 5) {
			GameSettings.savedMode = GameLogic.lastMode;
		}
        GameLogic.savedState = LevelManager.currentLevel();

        LevelManager.release();			
	    LevelManager.select(LevelManager.pendingLevel);
	    LevelManager.update();
	    GameLogic.shouldExit();
	    GameSettings.state = 2;
		System.gc();
	}
	
	/**
	 * Loops until GameLogic.shouldExit is true. Any Exception or OutOfMemoryError is logged and
	 * ends the loop, which stops the thread.
	 */
	public final void run() {
		try {
			for (;;) {				
				// 65568 is 65536 | 32, the bits for key code -5 and KEY_NUM5; isKeyHeld is true
				// when either bit is set.
				if (suspended && isKeyHeld(65568)) {
					GameLogic.recover();
					suspended = false;
					clearAllKeys();
				}
				// While the rotate prompt is showing, key bits are discarded on every pass.
				if (needsRotation) {
					clearAllKeys();
				}
				if (paused) {
					// While paused in settings state 1 with ready set, event 6 is sent and flushed
					// on every pass.
					if (GameSettings.state == 1 && GameSettings.ready) {						
						GameLogic.sendEvent((byte) 6);
						GameLogic.flush();
					}
					clearAllKeys();
					Thread.yield();
				}	
				else
				{
					long elapsedTime = System.currentTimeMillis();
					// A key still down after its repeat time is pressed again; that call moves the
					// next repeat 250 ms ahead.
					if (keyRepeatTime > 0 && elapsedTime > keyRepeatTime) {
						keyPressed(lastKeyCode);
					}
					if (GameLogic.shouldExit()) {
						midlet.destroyApp(true);
						break;
					}
					else {
						repaint();
						serviceRepaints();
						Thread.sleep(30L);
					}
					Thread.yield();
				}
			}
		} catch (Exception e) {
			System.out.println(new StringBuffer()
					.append("---> Exception Caught:").append(e.getMessage())
					.toString());
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			System.out.println(new StringBuffer()
					.append("---> OutOfMemory Caught:").append(e.getMessage())
					.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Marks the logic dirty and repaints synchronously, so the frame is drawn before refresh
	 * returns.
	 */
	public final void refresh() {
		GameLogic.dirty = true;
		
		repaint();
		serviceRepaints();
	}
	
	public static boolean needsRotation = false;
	public final void paint(Graphics g) {
		{
			if (needsRotation) {
				g.setColor(0, 0, 0);
		 		g.fillRect(0, 0, getWidth(), getHeight());				
		 		g.setColor(255, 255, 255);
				g.drawImage(rotateImage, getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
			}
			else {
				GameLogic.render(g, screenWidth, screenHeight);
			}
		}
		
	} // paint
	
	/**
	 * The key bit is set even when InputState.blocked is true; blocking only stops repeat
	 * scheduling. The first press schedules a repeat 500 ms later and each repeat schedules the
	 * next 250 ms later, until keyReleased resets the time to 0.
	 */
	protected final void keyPressed(int keyCode) {
		int key;
		if ((key = keyToMask(keyCode)) != 0)
			keyState |= key;
		if (InputState.blocked)
			return;
		lastKeyCode = keyCode;
	    if (keyRepeatTime == 0) {
	    	keyRepeatTime = System.currentTimeMillis() + 500;
	    }
	    else {
	    	keyRepeatTime = System.currentTimeMillis() + 250;
	    }
	}	
	
	protected final void keyReleased(int key) {
		clearKeys(keyToMask(key));	
		keyRepeatTime = 0;
    }

	  /**
	   * currentGroup is the digit of the latest key mapped by keyToMask (from either keyPressed or
	   * keyReleased), or -1 for non-digit keys; lastGroup is the digit used by the last cycleChar
	   * edit.
	   */
	  private static byte currentGroup,
						  lastGroup;
	  public static byte charIndex;
	  private static byte digit0 = 0,
					      digit1 = 1,
					      digit2 = 2,
					      digit3 = 3,
					      digit4 = 4,
					      digit5 = 5,
					      digit6 = 6,
					      digit7 = 7,
					      digit8 = 8,
					      digit9 = 9;

	  // characters cycled through by each numeric key during text entry
	  private static char[][] keypadChars = {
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
 
	  /**
	   * Digits 0 to 9 use bits 0 to 9 (1 to 512), pound 1024, star 2048, and codes -1 to -8 use
	   * bits 12 to 19 (4096 to 524288).
	   */
	  private static int keyState;
	  
	  private static long lastKeyTime;
	  
	    // maps a key code to its key-state bit and records the keypad group for text entry
	    private static int keyToMask(int key) {
	    	// Reset first so that any key other than a digit leaves no keypad group.
	    	currentGroup = -1;
	        switch (key) {
	            case KEY_NUM0:
		            currentGroup = digit0;
		    		return 1;
	            case KEY_NUM1:
		            currentGroup = digit1;
		    		return 2;
	            case KEY_NUM2:
		            currentGroup = digit2;
		    		return 4;
	            case KEY_NUM3:
		            currentGroup = digit3;
		    		return 8;
	            case KEY_NUM4:
		            currentGroup = digit4;
		    		return 16;
	            case KEY_NUM5:
		            currentGroup = digit5;
		    		return 32;
	            case KEY_NUM6:
		            currentGroup = digit6;
		    		return 64;
	            case KEY_NUM7:
		            currentGroup = digit7;
		    		return 128;
	            case KEY_NUM8:
		            currentGroup = digit8;
		    		return 256;
	            case KEY_NUM9:
		            currentGroup = digit9;
		    		return 512;
	            case KEY_STAR:
		    		return 2048;
	            case KEY_POUND:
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
		    		return 262144;
	            case -8:
		    		return 524288;
	            default:
	                return 0;
		    }
	    }
	    
	    public static int getKeyState(){
	        return keyState;
	    }
	    
		public static void clearAllKeys () {
			keyState = 0;
			currentGroup = -1;
			keyRepeatTime = 0;
		}
	    
		public static void clearKeys (int state) {
			keyState &= ~state;
		}
		
		public static boolean isKeyHeld (int state) {
			return ((keyState & state) != 0);
		}
		
		
		public static boolean anyKeyHeld() {
			return keyState != 0;
		}
		
		/**
		 * Returns true and clears the bits when any of them is held, so a caller acts on a press
		 * once.
		 */
		public static boolean consumeKey (int state) {
			if (isKeyHeld(state)) {
				clearKeys(state);
				return true;
			}
			else {
				return false;
			}
		}
		
		/**
		 * charIndex -1 makes the first cycleChar call advance to position 0.
		 */
		public static void resetCharInput() {
			charIndex = -1;
			lastGroup = -1;
		}
		
		/**
		 * Edits text in place at charIndex using the keypad row of currentGroup. On a fresh
		 * position, pressing 2 writes 'A', and pressing it again within a second writes 'B', then
		 * 'C', then '2', then wraps to 'A'. A different key, or the same key after a one-second
		 * pause, first moves to the next position.
		 */
		public static void cycleChar (char[] text) {
			if (System.currentTimeMillis() > (lastKeyTime+1000)) {
				lastGroup = -1;
			}
			// Does nothing once charIndex is at or past the end of text.
			if (charIndex >= text.length)
				return;
			// Never advances past the last slot, so further keys keep editing the final character.
			if (lastGroup != currentGroup && charIndex < text.length - 1) {
				charIndex++;
			}
			if (charIndex >= 0) {
				byte chari = charIndex;				
				char ch = text[chari];
				if (currentGroup != -1) {
					for (int j = 0; j < keypadChars[currentGroup].length; j++) {
						if (text[chari] == keypadChars[currentGroup][j]) {
							if (++j >= keypadChars[currentGroup].length) {
								j = 0;
							}
							ch = keypadChars[currentGroup][j];
							break;		    				
						}
						else {
							// If the current character is not in the row, the loop ends with the
							// row's first character.
							ch = keypadChars[currentGroup][0];
						}
					}
				}
				else {
					// A non-digit key writes character 0 at the current position.
					ch = (char)0;
				}
				text[chari] = ch;
				lastGroup = currentGroup;
				lastKeyTime = System.currentTimeMillis();	    			
			}
		}

		public static void setKeys (int state) {
			keyState |= state;
		}

	private boolean sizeLocked;
	/**
	 * After sizeLocked is set, size changes are ignored. A new width shows the rotate prompt and
	 * parks the level as hideScreen does. The startup width clears the prompt and reloads the
	 * saved level.
	 */
	protected final void sizeChanged (int w, int h) {
		if (sizeLocked)
			return;			
		
		if (w != screenWidth) {
			needsRotation = true;	
			GameSettings.savedMode = GameLogic.lastMode;
	        GameLogic.savedState = LevelManager.currentLevel();
	        LevelManager.release();			
		    LevelManager.select(LevelManager.pendingLevel);
		    LevelManager.update();
		    GameLogic.shouldExit();
		    GameSettings.state = 2;
		}
		else {
			needsRotation = false;
			LevelManager.release();		
			LevelManager.reset();
			LevelManager.setLevel(GameLogic.savedState);
			LevelManager.loadLevel(LevelManager.lastLevel);
			LevelManager.load();
		}
	}
		
	
}
