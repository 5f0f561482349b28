/*
 * Boots the application, preloads its audio and saved data, and switches between an idle splash,
 * the menu and a match, ticking the current screen once per frame. The constructor shows the menu
 * screen and starts the main loop. loadGame loads audio, options, menu resources and the game
 * screen, then saved progress. setState deactivates the old screen, collects garbage and activates
 * the new one. Challenge, game and options data each live in record 1 of their own record store:
 * saveProgress writes them, and loadProgress and loadGame read them.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.Platform;

import ex.Audio;
import ex.Screen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameApp extends Application {

	/**
	 * Created in loadGame, so setState(STATE_GAME) needs loadGame to have run first.
	 */
	public static GameScreen gameScreen = null;
	private static MenuScreen menuScreen = null;

	/**
	 * Holds one of the STATE_ constants; setState reads the old value to choose which screen to
	 * deactivate before overwriting it.
	 */
	public static int state = 0;
	public static final int STATE_IDLE = 0, STATE_MENU = 1, STATE_GAME = 2;
    
	/**
	 * Frame time summed toward the next blink toggle, in the same units as frameInterval.
	 */
	private int frameAccumulator = 0;
	private int frameInterval = 500;

	/**
	 * Flips every frameInterval of accumulated frame time, giving screens a shared on/off phase
	 * for flashing.
	 */
	public static boolean blinkOn = false;
    
	/**
	 * Loaded as group 0 by loadGame and resume; the trailing numbers are the array positions.
	 */
	private static String[] musicFiles = {
		"/menu.mid",			// 0
		"/congrats.mid",		// 1
		"/worldmap.mid",		// 2
		"/unlock.mid",			// 3
		"/personalbest.mid",	// 4
		"/level_0.mid"			// 5
	};

	private static String[] soundFiles = {
		"/hitball_8khz2.amr",		// 0
		"/wickethit_2_8khz.amr",	// 1
		"/ouch_8khz.amr",			// 2
		"/ouch2_8khz.amr",			// 3
		"/bonusping_8khz.amr",		// 4
		"/superbarfull_8khz.amr",	// 5
		"/ooh_8khz.amr",			// 6
		"/claps_8khz.amr",			// 7
		"/howzat_8khz.amr",			// 8
	};
	
	/**
	 * Creates the store if it is missing, and returns null rather than throwing, so every caller
	 * checks for null.
	 */
	private static synchronized RecordStore openStore(String storeName)
	{
		try {
			return RecordStore.openRecordStore(storeName, true);
		} catch (RecordStoreException err) { }
		
		return null;
	}
	
	/**
	 * Ignores a missing store and any other failure, so callers can delete unconditionally before
	 * writing a fresh record.
	 */
	private static synchronized void deleteStore(String storeName)
	{
		try {
			RecordStore.deleteRecordStore(storeName);
		} catch(RecordStoreNotFoundException err) {
		} catch(RecordStoreException err1) { }
	}
	
	public GameApp() {
		Platform.init();
		Screen.setSize(240, 320);
		
		menuScreen = new MenuScreen();
		
		menuScreen.setBackgroundColor(0x00FFFFFF);
		Screen.show(menuScreen);
		
		menuScreen.setLogo("/plr1logo.png");
		
		Application.startTime = System.currentTimeMillis();
		startMainLoop();
	}
		
	/**
	 * Failures in audio, menu resources and game-screen construction report codes 2, 1 and 3
	 * through showError, but loading carries on past each one.
	 */
	public final void loadGame() {
		
		// Preload all music and sound files
		try {
			Audio.load(0, musicFiles);
			Audio.load(1, soundFiles);
			Application.updateLoading();
		} catch (Exception err) {
			err.printStackTrace();
			Application.showError(2);
		}
		
		RecordStore store = null;
        ByteArrayInputStream bais = null;
        DataInputStream stream = null;
		try {
			// If the store is empty or its record fails to parse, the exception closes the store
			// and the options keep their defaults.
			store = openStore("options");
			if(store != null) {
				try { 
					bais = new ByteArrayInputStream(store.getRecord(1)); 
					MenuScreen.readOptions((stream = new DataInputStream(bais)));
				} catch (Exception err) { store.closeRecordStore(); } finally {
					try { bais.close(); stream.close(); } catch (Exception err2) { }				
				}
				store.closeRecordStore();
			}

		} catch(Exception err3) { }

		try {
			menuScreen.loadResources();
		} catch (Exception err) {
			err.printStackTrace();
			Application.showError(1);
		}
		Application.updateLoading();

		menuScreen.finishLoading();
		
		try {
			gameScreen = new GameScreen();
		} catch (Exception err) {
			err.printStackTrace();
			Application.showError(3);
		}
		loadProgress();		
	}

	public static void reset()
	{
		setState(STATE_MENU);
		menuScreen.showMainMenu();
	}
	
	/**
	 * Clears the status text, lets the outgoing screen release its state, and then sets up the
	 * incoming one.
	 */
	public static void setState(int newState) {
		
		Application.setStatus("");

		// (de-)warm-up
		switch(state) {
		case STATE_MENU:
			menuScreen.deactivate();
			break;
		case STATE_GAME:
			gameScreen.deactivate();
			break;
		}
		// Runs between deactivation and activation, so memory freed by the old screen can be
		// reclaimed before the new one is set up.
		Application.collectGarbage();
		
		state = newState;

		// warm-up
		switch(newState) {
		
		case STATE_IDLE:
			Screen.show(menuScreen);
			break;
			
		case STATE_MENU:
			Screen.show(menuScreen);	
			Audio.play(MenuScreen.music);
			menuScreen.activate();
			break;

		case STATE_GAME:
			gameScreen.prepare();
			// Set after prepare and before activate, so activation sees the match in phase 1.
			GameScreen.match.phase = 1;
			gameScreen.activate();
			Screen.show(gameScreen);	
			break;	
		}
	}	
	
	public final void update() {

		// With frameTime 40 the sum reaches 520 after 13 frames, which passes 500. The blink
		// toggles and 20 carries over, so later toggles keep the same spacing.
		frameAccumulator += Application.frameTime;
        if(frameAccumulator > frameInterval) {
            blinkOn = !blinkOn;
            frameAccumulator -= frameInterval;
        }

        switch (state) {
		
		case STATE_IDLE:
			menuScreen.updateSplash();
			break;
			
		case STATE_MENU:
			menuScreen.update();
			break;
			
		case STATE_GAME:
			gameScreen.update();
			break;
		}
		Screen.refresh();
	}
	
	/**
	 * Saved progress is reloaded only after the initial load has finished, and resume runs only if
	 * the app was paused.
	 */
	public void startApp() {
		
		if(Application.loaded) 
			loadProgress();
		
		if(Application.paused) 
			resume();
	}

	public void pauseApp() {
		pause();
	}

	/**
	 * Audio is stopped only on the first pause; repeated calls just keep the flag set.
	 */
	public final void pause() {
		
		if(!Application.paused) {
			try { Audio.stopAll(); } 
			catch (Exception err) {
				err.printStackTrace();
			}
		}
		
		Application.paused = true;
	}
	
	/**
	 * Reloads both audio groups, because pause stopped all playback.
	 */
	public final void resume() {
		
		if(Application.paused) {
			Application.paused = false;
			Screen.restore();	
			Audio.load(0, musicFiles);
			Audio.load(1, soundFiles);
		}
	}
	
	/**
	 * Stops audio and saves only after loading finished; otherwise just delegates.
	 */
	public void destroyApp(boolean unconditional) {
		try {
			if(Application.loaded) {
				Audio.stopAll();
				saveProgress();			
			}
						
			super.destroyApp(unconditional);
		} catch (Exception err) { err.printStackTrace(); }
	}
	
	/**
	 * The challenge record is always read, but the saved game is read only when no match is in
	 * progress, so a running match is not replaced.
	 */
	private static void loadProgress() {
		
        RecordStore store = null;
        ByteArrayInputStream bais = null;
        DataInputStream stream = null;
		
		try {
			store = openStore("challenge");
			if(store != null) {
				try { 
					bais = new ByteArrayInputStream(store.getRecord(1));
					stream = new DataInputStream(bais);
					
	                GameScreen.challenge.read(stream);
				} catch (Exception err) { store.closeRecordStore(); } finally {
					try { bais.close(); stream.close(); } catch (Exception err2) { }							
				}
				store.closeRecordStore();
			}
		} catch(Exception err3) { }
		
		
		if(!GameScreen.isInProgress()) {
		
			try {
				store = openStore("game");
				if(store != null) {
					try { 
						bais = new ByteArrayInputStream(store.getRecord(1)); 
						GameScreen.readGame((stream = new DataInputStream(bais)));				
					} catch (Exception err) { store.closeRecordStore(); } finally {
						try { bais.close(); stream.close(); } catch (Exception err2) { }							
					}
					store.closeRecordStore();
				}				
			} catch(Exception err3) { }
		}
	}
	
	/**
	 * Deletes and recreates each store before adding its one record. In a freshly created record
	 * store the first record gets ID 1, which is the ID the readers fetch. The game store is
	 * rewritten only while a match is in progress; otherwise it is deleted.
	 */
	public static void saveProgress() {
				
		Application.setStatus("");
		deleteStore("challenge");
        RecordStore store = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream stream = null;
                
		try {

			store = openStore("challenge");
				   
		    if(store != null) {
		        try{
		        	baos = new ByteArrayOutputStream();
		        	stream =  new DataOutputStream(baos);
		        	
		            GameScreen.challenge.write(stream);
		            store.addRecord(baos.toByteArray(), 0, baos.size());
				} catch (Exception err) {
					err.printStackTrace();
				} finally { 
					try { 
						baos.close();
						stream.close(); 
					} catch(Exception err) { } 
					store.closeRecordStore();
				}

		    }
			
		} catch (Exception err) { }	

		if(GameScreen.isInProgress()) {
			
			deleteStore("game");
			try {
				store = openStore("game");
	            
	            if(store != null) {
	                try {
	                    baos = new ByteArrayOutputStream();
	                    stream =  new DataOutputStream(baos);
	                                        
	                    GameScreen.writeGame(stream);
	                    store.addRecord(baos.toByteArray(), 0, baos.size());
	                } finally { 
						try { 
							baos.close();
							stream.close(); 
						} catch (Exception err) { }  
	                }
		            store.closeRecordStore();				
	            }
	            
			} catch (Exception err) { }				
		}
		else
			deleteStore("game");
		
		deleteStore("options");
		try {
			store = openStore("options");
			
            if(store != null) {
                try {
                    baos = new ByteArrayOutputStream();
                    stream =  new DataOutputStream(baos);
                                        
                    MenuScreen.writeOptions(stream);
                    store.addRecord(baos.toByteArray(), 0, baos.size());
                } finally { 
					try { 
						baos.close(); 
						stream.close();
					} catch (Exception err) { }  
                }
	            store.closeRecordStore();				
            }
            
		} catch (Exception err) { }	
	}
}
