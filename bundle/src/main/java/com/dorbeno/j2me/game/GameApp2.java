/*
 * Runs the game's top-level lifecycle on top of Application2. The constructor restores the saved
 * locale, loads language data, shows the logo and starts the worker thread. That thread's run()
 * calls load(), which sets up sound, restores options, initializes the menu and creates the game
 * scene. A static state picks what update() advances each tick: 0 the logo, 1 the menu screen, 2
 * the game scene. Pausing stops playback, resuming sets the sound channels up again, and stopTimer
 * saves locale and options before the timer is cancelled.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import com.dorbeno.j2me.lib.util.MultiLingual;
import unnamed.MenuScreen;
import unnamed.MainCanvas;
import unnamed.MenuPage;
import app.game.SoundManager;
import unnamed.Startup;
import unnamed.GameScene;

public class GameApp2 extends Application2
{
	/**
	 * Created last in load(), so it is null before load runs and stays null if its constructor
	 * throws; setState(2), loadGame and saveGame all use it.
	 */
	public static GameScene gameScene = null;
	public static MenuScreen mainScreen = null;
	/**
	 * Written by the constructor and by setState; update() dispatches on it, and setState reads it
	 * to choose which screen to leave.
	 */
	public static int state = 0;
	
	public static final String[] musicTracks = {
		"/menu.mid",
		"/win.mid",
		"/lose.mid",
		"/bite_edit.mid",
		"/catch.mid",
		"/fishing2.mid",
		"/sailing.mid",
		"/shop.mid"
	};
	
	public static final String[] noTracks = new String[0];
	
	public static boolean musicStopped = false;
	
	public GameApp2()
	{
		RecordStore store = null;
		
		try
		{
			// openStore creates the store if it is missing, so on a first run getRecord(1) throws
			// and the locale stays as MultiLingual already has it; every failure in this block is
			// swallowed.
			if( ( store = openStore( "locale" ) ) != null )
			{
				ByteArrayInputStream bis = null;
				DataInputStream dis = null;
				
				try
				{
					bis = new ByteArrayInputStream( store.getRecord( 1 ) );
					dis = new DataInputStream( bis );
					MultiLingual.loadLocale( dis );
				}
				catch( Exception e ) { store.closeRecordStore(); }
				finally
				{
					try
					{
						bis.close();
						dis.close();
					}
					catch( Exception e ) { }
				}
				
				store.closeRecordStore();
			}
		}
		catch( Exception e ) { }
		
		MultiLingual.load( "/ml.bin" );
		
		// The pack may start the game again in the same run: it opens on its logo again.
		state = 0;
		mainScreen = new MenuScreen();
		mainScreen.backgroundColor = 0xFFFFFF;
		
		MainCanvas.setScreen( mainScreen );
		mainScreen.loadLogo( "/plr1logo.png" );
		
		// This sets the baseline that waitForLogoTimeout measures its wait from.
		Application2.logoTime = System.currentTimeMillis();
		
		Startup.init();
		MainCanvas.setSize( 240, 320 );
		
		// The new thread runs run(), which calls load(); the constructor returns without waiting,
		// so everything load() uses must be set up above this call.
		startThread();
	}
	
	public final void load()
	{
		try
		{
			// A failure here records error 2 through showError and loading goes on.
			SoundManager.initialize( 0, musicTracks );
			SoundManager.initialize( 1, noTracks );
			Application2.printMemory();
		}
		catch( Exception e )
		{
			e.printStackTrace();
			Application2.showError( 2 );
		}
		
		RecordStore store = null;
		
		try
		{
			if( ( store = openStore( "options" ) ) != null )
			{
				ByteArrayInputStream bis = null;
				DataInputStream dis = null;
				
				try
				{
					bis = new ByteArrayInputStream( store.getRecord( 1 ) );
					dis = new DataInputStream( bis );
					// Saved options are applied before mainScreen.init(); the store is read the
					// same way as the locale in the constructor.
					mainScreen.loadOptions( dis );
				}
				catch( Exception e ) { store.closeRecordStore(); }
				finally
				{
					try
					{
						bis.close();
						dis.close();
					}
					catch( Exception e ) { }
				}
				
				store.closeRecordStore();
			}
		}
		catch( Exception e ) { }
		
		try
		{
			mainScreen.init();
		}
		catch( Exception e )
		{
			e.printStackTrace();
			Application2.showError( 1 );
		}
		
		Application2.printMemory();
		
		mainScreen.start();
		
		try
		{
			gameScene = new GameScene();
		}
		catch( Exception e )
		{
			e.printStackTrace();
			Application2.showError( 3 );
		}
	}
	
	protected void initScene()
	{
		throw new AbstractMethodError();
	}
	
	public static final void enterMenu()
	{
		setState( 1 );
		mainScreen.showMainMenu();
	}
	
	public static final void showScreen( MenuPage screen )
	{
		setState( 1 );
		mainScreen.showPage( screen );
	}
	
	/**
	 * The parameter hides the static field, so GameApp2.state still holds the old state until the
	 * assignment below. Steps run in order: prepareSwitch, onLeave of the old screen, garbage
	 * collection, then entry into the new state; for example setState(2) from the menu calls
	 * mainScreen.onLeave and then resets and enters the game scene. Entering state 0 only sets the
	 * canvas screen.
	 */
	public static final void setState( int state )
	{
		Application2.prepareSwitch();
		
		switch( GameApp2.state )
		{
			case 1: mainScreen.onLeave(); break;
			case 2: gameScene.onLeave(); break;
		}
		
		Application2.collectGarbage();
		GameApp2.state = state;
		
		switch( GameApp2.state )
		{
			case 0:
			{
				MainCanvas.setScreen( mainScreen );
				break;
			}

			case 1:
			{
				MainCanvas.setScreen( mainScreen );
				SoundManager.setEnabled( MenuScreen.soundEnabled );
				SoundManager.setChannelEnabled( 0, true );
				SoundManager.setChannelEnabled( 1, false );
				mainScreen.onEnter();
				
				break;
			}

			case 2:
			{
				// The scene is reset and its session mode set to 1 before onEnter, and the canvas
				// switches to it only after it has been entered.
				gameScene.reset();

				GameScene.session.mode = 1;
				gameScene.onEnter();

				MainCanvas.setScreen( gameScene );

				GameScene.playMusic();
				
				break;
			}
		}
	}
	
	/**
	 * Called from Application2.tick only while the app is not paused and the canvas is shown; the
	 * redraw follows whichever update ran.
	 */
	public final void update()
	{
		switch( state )
		{
			case 0: mainScreen.updateLogo(); break;
			case 1: mainScreen.update(); break;
			case 2: gameScene.update(); break;
		}
		
		MainCanvas.redraw();
	}
	
	public final void resumeIfPaused()
	{
		if( Application2.paused )
		{
			doResume();
		}
	}
	
	public final void onPause()
	{
		doPause();
	}
	
	/**
	 * musicStopped is set on every pause and cleared only by doResume.
	 */
	public final void doPause()
	{
		// Sound is stopped only on the first pause after a resume
		if( !musicStopped && !Application2.paused )
		{
			try
			{
				SoundManager.stopPlayback();
			}
			catch( Exception e ) { e.printStackTrace(); }
		}
		
		Application2.paused = true;
		musicStopped = true;
		
		if( gameScene != null )
		{
			MainCanvas.clearKeys();
		}
	}
	
	public final void doResume()
	{
		if( Application2.paused )
		{
			musicStopped = false;
			Application2.paused = false;
			
			MainCanvas.onResume();
			
			// doPause stopped playback, so both channels are set up again from the track lists.
			SoundManager.initialize( 0, musicTracks );
			SoundManager.initialize( 1, noTracks );
		}
	}
	
	public final void restartMusic()
	{
		// Nothing is played when sound is off, or when the canvas shows neither the game scene nor
		// the menu screen.
		if( !MenuScreen.soundEnabled )
		{
			return;
		}
		
		if( MainCanvas.currentScreen == gameScene )
		{
			GameScene.playMusic();
		}
		else if( MainCanvas.currentScreen == mainScreen )
		{
			SoundManager.setEnabled( false );
			SoundManager.setEnabled( true );
			
			SoundManager.queueTrack( 0, 0, true );
		}
	}
	
	public final void stopTimer( boolean run )
	{
		try
		{
			// running becomes true only after load() finishes, so settings are saved only once
			// loading is done; the timer is cancelled in either case.
			if( Application2.running )
			{
				SoundManager.stopPlayback();
				saveSettings();
			}
			
			super.stopTimer( run );
		}
		catch( Exception e ) { e.printStackTrace(); }
	}
	
	/**
	 * Creates the store when it does not exist and returns null on failure, which every caller
	 * here checks before reading or writing.
	 */
	public static final synchronized RecordStore openStore( String name )
	{
		try
		{
			return RecordStore.openRecordStore( name, true );
		}
		catch( RecordStoreException e ) { return null; }
	}
	
	public static final synchronized void deleteStore( String name )
	{
		try
		{
			RecordStore.deleteRecordStore( name );
		}
		catch( RecordStoreNotFoundException e ) { }
		catch( RecordStoreException e ) { }
	}
	
	public static final void loadGame( int slot )
	{
		Application2.prepareSwitch();
		
		RecordStore store = null;
		
		try
		{
			// Each slot has its own store, e.g. slot 2 uses "game2"; gameScene.load gets the bytes
			// of record 1.
			if( ( store = openStore( "game" + slot ) ) != null )
			{
				ByteArrayInputStream bis = null;
				DataInputStream dis = null;
				
				try
				{
					bis = new ByteArrayInputStream( store.getRecord( 1 ) );
					dis = new DataInputStream( bis );
					gameScene.load( dis );
				}
				catch( Exception e ) { store.closeRecordStore(); }
				finally
				{
					try
					{
						bis.close();
						dis.close();
					}
					catch( Exception e ) { }
				}
				
				store.closeRecordStore();
			}
		}
		catch( Exception e ) { }
	}
	
	public static final void saveGame( int slot )
	{
		Application2.prepareSwitch();
		// The saved data is kept at record id 1, which is what loadGame reads, and the old
		// record is replaced only once the new data is ready.
		
		RecordStore store = null;
		
		try
		{
			if( ( store = openStore( "game" + slot ) ) != null )
			{
				ByteArrayOutputStream bos = null;
				DataOutputStream dos = null;
				
				try
				{
					bos = new ByteArrayOutputStream();
					dos = new DataOutputStream( bos );
					// If save() throws, the stored record is left untouched and the exception is
					// swallowed by the outer catch.
					gameScene.save( dos );
					
					// The first addRecord on an empty store gets id 1, so later saves overwrite
					// that same record.
					if( store.getNumRecords() > 0 )
					{
						store.setRecord( 1, bos.toByteArray(), 0, bos.size() );
					}
					else
					{
						store.addRecord( bos.toByteArray(), 0, bos.size() );
					}
				}
				finally
				{
					try
					{
						bos.close();
						dos.close();
					}
					catch( Exception e ) { }
				}
				
				store.closeRecordStore();
			}
		}
		catch( Exception e ) { }
	}
	
	public static final void saveSettings()
	{
		Application2.prepareSwitch();
		// Deleting and recreating the store makes the addRecord below produce record 1 again, the
		// record the constructor reads back.
		deleteStore( "locale" );
		
		RecordStore store = null;
		
		try
		{
			if( ( store = openStore( "locale" ) ) != null )
			{
				ByteArrayOutputStream bos = null;
				DataOutputStream dos = null;
				
				try
				{
					bos = new ByteArrayOutputStream();
					MultiLingual.saveLocale( dos = new DataOutputStream( bos ) );
					
					store.addRecord( bos.toByteArray(), 0, bos.size() );
				}
				finally
				{
					try
					{
						bos.close();
						dos.close();
					}
					catch( Exception e ) { }
				}
				
				store.closeRecordStore();
			}
		}
		catch( Exception e ) { }
		
		// Options go to their own store, the one load() reads; a failure while saving the locale
		// does not stop this part.
		deleteStore( "options" );
		
		store = null;
		
		try
		{
			if( ( store = openStore( "options" ) ) != null )
			{
				ByteArrayOutputStream bos = null;
				DataOutputStream dos = null;
				
				try
				{
					bos = new ByteArrayOutputStream();
					dos = new DataOutputStream( bos );
					mainScreen.saveOptions( dos );
					
					store.addRecord( bos.toByteArray(), 0, bos.size() );
				}
				finally
				{
					try
					{
						bos.close();
						dos.close();
					}
					catch( Exception e ) { }
				}
				
				store.closeRecordStore();
			}
		}
		catch( Exception e ) { }
	}
}
