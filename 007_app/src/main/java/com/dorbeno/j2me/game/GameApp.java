/*
 * Runs the game application's life cycle. The constructor shows a splash screen and starts the
 * thread. init loads sounds, saved options, splash resources and the game screen, then restores
 * progress. The static state (0 splash, 1 title, 2 game) chooses what update advances each frame,
 * and switchState moves between states after pausing the screen being left. Progress lives in
 * three record stores, "challenge", "game" and "options", each holding one record that
 * saveProgress deletes and rewrites and the loaders read back as record 1.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;

import app.render.Display;
import app.render.SoundManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameApp extends Application {

	// static variables
	public static CricketGameScreen world = null;
	/**
	 * Serves both the splash state and the title state, so states 0 and 1 render the same screen.
	 */
	private static GameCanvasScreen splash = null;	
	// 0 = splash, 1 = title, 2 = game
	public static int state = 0;
			
	// blink timer
	private int elapsed = 0, blinkInterval = 500;
	/**
	 * Flipped by update each time elapsed passes blinkInterval; with 200 ms frames, elapsed
	 * reaches 600 after three frames, the flag toggles and 100 ms carries over.
	 */
	public static boolean blinkOn = false;

						
	// resource paths
	// sound sources
	static private String[] midiPaths = { "/menu.mid", "/congrats.mid", "/worldmap.mid", "/unlock.mid", "/personalbest.mid", 
		"/level_0.mid" };
	/**
	 * Loaded onto channel 1 in init and again on every resume, so indexes into this array identify
	 * the effects.
	 */
	static private String[] sfxPaths = { "/hitball_8khz2.amr", "/wickethit_2_8khz.amr", "/ouch_8khz.amr", "/ouch2_8khz.amr", "/bonusping_8khz.amr",
		"/superbarfull_8khz.amr", "/ooh_8khz.amr", "/claps_8khz.amr", "/howzat_8khz.amr" };
				
	
	/**
	 * Creates the store if absent and turns any failure into null, which every caller tests before
	 * reading or writing.
	 */
	private static synchronized RecordStore openRecordStore( String storeName )
	{
		try {
			return RecordStore.openRecordStore( storeName, true );
		} catch( RecordStoreException ex ) {
		}
		return null;
	}

	/**
	 * Swallows a missing store, so saves can clear a store before writing without first checking
	 * that it exists.
	 */
	private static synchronized void deleteRecordStore( String storeName )
	{
		try {
			RecordStore.deleteRecordStore( storeName );
		} catch( RecordStoreNotFoundException ex ) {
		} catch( RecordStoreException ex ) {
		}
	}


	public GameApp()
	{
		// Initialisation code
		com.dorbeno.j2me.lib.sys.Device.init();		
		// The screen size is fixed here rather than read from the device.
		Display.setSize( 240, 320 );    

		// Create new Splash screen
		splash = new GameCanvasScreen();
		splash.setBackground( 0x00ffffff );

		Display.setCurrent( splash );  
		
		splash.setLogo( "/plr1logo.png" );
		lastTime = System.currentTimeMillis();
		startThread();
	}

	
	/**
	 * Each load failure calls fatalError with its own code: 2 for sounds, 1 for splash resources
	 * and 3 for the game screen.
	 */
	public final void init()
	{
		try {
			// Load MIDI tracks to Media Channel 0
			SoundManager.load( 0, midiPaths );
			// Load Short SFX to Media Channel 1
			SoundManager.load( 1, sfxPaths );         
			Application.collectGarbage();
		} catch( Exception _ex ) {
			Exception ex = _ex;
			ex.printStackTrace();
		
			fatalError( 2 );
		}
		
		final String rsGameOptions = "options";
		RecordStore rs = null;
		try
		{
			// A freshly created store numbers its first record 1, and saveProgress always
			// recreates this store before adding, so record 1 is the only settings record.
			if(( rs = openRecordStore(rsGameOptions)) != null )
			{
				ByteArrayInputStream bais = null;
				DataInputStream dis = null;
				try
				{
					final byte[] data = rs.getRecord( 1 );
					bais = new ByteArrayInputStream( data );
					dis = new DataInputStream( bais );
					GameCanvasScreen.loadSettings( dis );
				}
				catch( final Exception exception )
				{
					rs.closeRecordStore();
				}
				finally
				{
					try
					{
						// If getRecord threw, bais is still null here and the resulting exception
						// is absorbed by the empty catch.
						bais.close(); dis.close();
					}
					catch( final Exception exception2 ) {}
				}
				rs.closeRecordStore();
			}
    	}
		catch( final Exception exception )
		{
		} // rms
		

		try {
			splash.loadResources();
		} catch( Exception _ex ) {
			Exception ex = _ex;
			ex.printStackTrace();
			fatalError( 1 );
		}
		
		Application.collectGarbage();

		// The title is shown before the game screen is built, so the player sees it while that
		// construction runs.
		splash.showTitle();

		try {
			world = new CricketGameScreen();
		} catch( Exception _ex ) {
			Exception ex = _ex;
			ex.printStackTrace();
			fatalError( 3 );
		}
		
		// Must come after world is built, since restoring reads and writes CricketGameScreen
		// state.
		loadProgress();
	}

	
	/**
	 * Pauses both screens whatever the current state, then returns to the title.
	 */
	public static void restart()
	{
		world.pause();
		splash.pauseGame();

		switchState( 1 );
		splash.updateScreen();
	}
	
	
	public static void switchState( int newstate )
	{
		Application.setMessage( "" );
		// Switches on the old state so only the screen being left is paused; the splash state has
		// nothing to pause.
		switch( state )
		{
			case 1:     splash.pauseGame(); break;
			case 2:     world.pause(); break;
		}
		Application.clearInput();
				
		state = newstate;
		switch( state )
		{
			case 0:     Display.setCurrent( splash ); break;
			case 1:     Display.setCurrent( splash ); SoundManager.setEnabled( GameCanvasScreen.soundOn ); splash.resumeGame(); break;
			// The match is prepared and pendingAction set before start, so the game screen begins
			// with those values in place.
			case 2:     world.prepareMatch(); CricketGameScreen.mainMenu.pendingAction = 1; world.start(); Display.setCurrent( world ); break;
		}
	}

	
	/**
	 * Advances the blink timer, then only the current state's screen, then draws once per frame.
	 */
	public final void update()
	{
		elapsed += Application.frameTime;
		if( elapsed > blinkInterval )
		{
			blinkOn = !blinkOn;
			elapsed -= blinkInterval;
		}
		
		switch( state )
		{
			case 0: splash.showSplash(); break;
			case 1: splash.updateTransition(); break;
			case 2: world.tick(); break;
		}
  
		Display.render();
	}

						
	public void startApp()
	{
		// On first launch initialized is false and init loads progress itself; later calls reload
		// it from the stores.
		if ( Application.initialized )
			loadProgress();
		if ( paused )
			resume();
	}

	
	public void pauseApp()
	{
		pause();
	}

	
	public final void pause()
	{
		// Sound is stopped only when moving from running to paused, so repeated pause calls do
		// nothing extra.
		if ( !paused )
		{
			try {
				SoundManager.stopAll(); 
			} catch( Exception _ex ) {
				Exception ex = _ex;
				ex.printStackTrace();
			}
		}

		paused = true;
	}
	
	
	public final void resume()
	{
		if ( paused )
		{
			paused = false;
			Display.refresh();

			// Both sound lists are reloaded because pause stopped all playback.
			SoundManager.load( 0, midiPaths );
			SoundManager.load( 1, sfxPaths );         
		}
	}
	
	
	public void destroyApp( boolean unconditional )
	{
		try {
			// Saving is skipped before initialisation so defaults never overwrite stored progress.
			if ( initialized )
			{
				SoundManager.stopAll();   
				saveProgress();
			}

			super.destroyApp( unconditional ); 
		} catch( Exception _ex ) {
			Exception ex = _ex;
			ex.printStackTrace();
		}
	}


	private static void loadProgress()
	{
		// load current match progress
		RecordStore rs = null;
		try
		{
			// The challenge record is read first; the game record is read only if afterwards no
			// match is in progress.
			if(( rs = openRecordStore("challenge")) != null )
			{
				ByteArrayInputStream bais = null;
				DataInputStream dis = null;
				try
				{
					final byte[] data = rs.getRecord( 1 );
					bais = new ByteArrayInputStream( data );
					dis = new DataInputStream( bais );
					CricketGameScreen.match.loadState( dis );
				}
				catch( final Exception exception )
				{
					rs.closeRecordStore();
				}
				finally
				{
					try
					{
						// A failed read leaves the streams null; the resulting exception is
						// silently caught.
						bais.close(); dis.close();
					}
					catch( final Exception exception2 ) {}
				}
				rs.closeRecordStore();
			}
    	}
		catch( final Exception exception )
		{
		} // rms
		
		// restore game
		if( !CricketGameScreen.isInMatch() )
		{
			// load game state
			try
			{
				if(( rs = openRecordStore("game")) != null )
				{
					ByteArrayInputStream bais = null;
					DataInputStream dis = null;
					try
					{
						final byte[] data = rs.getRecord( 1 );
						bais = new ByteArrayInputStream( data );
						dis = new DataInputStream( bais );
						CricketGameScreen.loadState( dis );
					}
					catch( final Exception exception )
					{
						rs.closeRecordStore();
					}
					finally
					{
						try
						{
							bais.close(); dis.close();
						}
						catch( final Exception exception2 ) {}
					}
					rs.closeRecordStore();
				}
	    	}
			catch( final Exception exception )
			{
			} // rms

	    }
	}


	/**
	 * Stores are deleted before being reopened so that each new record gets id 1, which the
	 * loaders expect.
	 */
	public static void saveProgress()
	{
		Application.setMessage( "" );
		// remove current match progress
		deleteRecordStore("challenge");
		
		// save current match progress
		RecordStore rs = null;
		try
		{
			if(( rs = openRecordStore("challenge")) != null )
			{
				ByteArrayOutputStream baos = null;
				DataOutputStream dos = null;
				try
				{
					baos = new ByteArrayOutputStream();
					dos = new DataOutputStream( baos );
					CricketGameScreen.match.saveState( dos );
					
					final byte[] data = baos.toByteArray();
					rs.addRecord( data, 0, data.length );
				}
				catch( final Exception exception )
				{
					rs.closeRecordStore();
				}
				finally
				{
					try
					{
						baos.close(); dos.close();
					}
					catch( final Exception exception2 ) {}
				}
				rs.closeRecordStore();
			}
    	}
		catch( final Exception exception )
		{
		} // rms
		
		
		// save current game state
		if( CricketGameScreen.isInMatch() )
		{
			// The game record is rewritten only while a match is in progress; otherwise the store
			// is just removed.
			deleteRecordStore("game");
			// save game state
			try
			{
				if(( rs = openRecordStore("game")) != null )
				{
					ByteArrayOutputStream baos = null;
					DataOutputStream dos = null;
					try
					{
						baos = new ByteArrayOutputStream();
						dos = new DataOutputStream( baos );
						CricketGameScreen.saveState( dos );
						
						final byte[] data = baos.toByteArray();
						rs.addRecord( data, 0, data.length );
					}
					catch( final Exception exception )
					{
						rs.closeRecordStore();
					}
					finally
					{
						try
						{
							baos.close(); dos.close();
						}
						catch( final Exception exception2 ) {}
					}
					rs.closeRecordStore();
				}
	    	}
			catch( final Exception exception )
			{
			} // rms
			
	    }
		else
		{
			// remove possible game state
			deleteRecordStore("game");
		}
		
		// save options
		final String rsGameOptions = "options";
		// Options are always written last, whether or not a match is in progress.
		deleteRecordStore(rsGameOptions);
		try
		{    		
			if(( rs = openRecordStore(rsGameOptions)) != null )
			{
				ByteArrayOutputStream baos = null;
				DataOutputStream dos = null;
				try
				{
					baos = new ByteArrayOutputStream();
					dos = new DataOutputStream( baos );
					GameCanvasScreen.saveSettings( dos );
					
					final byte[] data = baos.toByteArray();
					rs.addRecord( data, 0, data.length );
				}
				finally
				{
					try
					{
						baos.close(); dos.close();
					}
					catch( final Exception exception2 ) {}
				}
				rs.closeRecordStore();				
			}
    	}
		catch( final Exception exception )
		{
		} // rms
		
	}




}
