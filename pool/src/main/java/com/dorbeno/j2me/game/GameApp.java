package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.graphics.GameCanvas;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.Platform;
import com.dorbeno.j2me.lib.ui.SceneCanvas;
import com.dorbeno.j2me.lib.ui.Widget;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameApp extends Application
{
	/**
	 * Each entry names the record store for one save slot, so a slot index must be 0 to 4; -1
	 * means no slot.
	 */
	private static String[] gameModes = {"career", "quick", "multi", "survival", "bonuspool"};
	
	public static GameScreen gameScreen = null;
	private static MainMenuScreen menuScreen = null;
	
	public static int state = 0;
	public static int savedSoundId = -1;
	
	static
	{
		//Unused name and score tables
		String[] names = {"ACE", "BEX", "CODY", "DREW", "EMMA"};
		int[][] scores = {{60000, 50000, 40000, 30000, 20000}, {5000, 4000, 3000, 2000, 1000}, {20000, 15000, 10000, 7500, 5000}};
	}
	
	public GameApp()
	{	
		long[] timesStart = {0, 2027000, 7949000, 13073000, 13686000, 14218000, 14863000, 15342000, 16190000, 16742000, 17344000, 18335000, 19340000, 20740000};
		long[] timesEnd = {1927000, 7849000, 12973000, 13586000, 14118000, 14763000, 15242000, 16090000, 16642000, 17244000, 18235000, 19240000, 20640000, 21149000};
		
		//Initialise the platform and set the base screen size
		Platform.init();
		// Screen scaling is based on a 240 by 320 layout.
		GameCanvas.updateScale(240, 320);
		
		//Create the main menu screen
		menuScreen = new MainMenuScreen();
		
		//Set the background colour to white
		menuScreen.setBgColor(0xFFFFFF);
		
		//Make the menu screen the current canvas
		GameCanvas.setCurrentCanvas(menuScreen);
		
		//Display the logo
		menuScreen.setBackground("/plr1logo.png");
		
		// The start time is set once the menu canvas is in place and before init runs.
		Application.lastFrameTime = System.currentTimeMillis();
		
		startThread();
	}
		
	public final void onLoad()
	{
		//Load the base resources
		try
		{
			// Each load step reports its own error code, 2 here, then loading goes on.
			Application.collectGarbage();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			Application.setColorMode(2);
		}
		
		//Load the resources needed by the main menu
		try
		{
			menuScreen.loadResources();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			Application.setColorMode(1);
		}
		
		//Load saved settings here
		try
		{
			//Open the record store
			RecordStore gameStore = openStore("frontEnd");
	
			if(gameStore != null)
			{
				ByteArrayInputStream baisCfg = null;
				DataInputStream diCfg = null;
		
				try
				{
					//Read the first record from the record store
					byte[] gameRecord = gameStore.getRecord(1);
		
					baisCfg = new ByteArrayInputStream(gameRecord);
					diCfg = new DataInputStream(baisCfg);
		
					//Pass the data input stream to the main menu
					MainMenuScreen.load(diCfg);
				}
				catch(Exception e)
				{
				}
				finally
				{
					try
					{
						//Be sure to close the stream
						baisCfg.close();
						diCfg.close();
					}
					catch(Exception ex)
					{
					}
				}
		
				//Close the record store
				gameStore.closeRecordStore();      
			}
		}
		catch(Exception ex)
		{
		}
		
		//Reset the quick match state
		QuickMatchScreen.resetState();
		
		//Reload the base resources
		Application.collectGarbage();
		
		//Show the title screen
		menuScreen.showTitleScreen();
		
		//Create the game screen
		try
		{
			// The game screen is built after the title screen is showing; a failure reports error
			// 3 and leaves gameScreen null.
			gameScreen = new GameScreen();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			Application.setColorMode(3);
		}
	}
	
	public static void showMenu()
	{
		//Switch to the menu state
		setState(1);
		
		//Call the correct method for a menu without a screen
		menuScreen.onNoScreen();
	}
	
	public static void showScreen(Widget screen)
	{
		//Switch to the menu state
		setState(1);
		
		//Replace the current screen
		menuScreen.replaceScreen(screen);
	}
	
	public static void setState(int newState)
	{
		// The old state's resources are released between these calls, before the state value
		// changes, so the switch below loads only the new state's needs.
		Application.suspendAndSync();
		
		//Unload the previous state
		switch(state)
		{
			//Main menu
			case 1:
				menuScreen.unloadResources();
			break;
			
			//Game screen
			case 2:
				gameScreen.unload();
			break;
		}
		
		Application.collectGarbage();
		
		//Change the state to the new value and load what it needs
		state = newState;
		
		switch(state)
		{
			case 1:
				menuScreen.reloadMenuBackground();
			break;
			
			case 2:
				// Timer and screen state are cleared before the game screen is shown so play
				// starts fresh.
				PoolGame.gameScreen.animDelay = 0;
				PoolGame.screenState = 0;
				
				// The portrait is released before the camera loads for the game.
				QuickMatchScreen.releasePortrait();

				GameScreen.loadCameras();
				menuScreen.replaceScreen(gameScreen);
			break;
		}
	}
	
	public final void onUpdate()
	{	
		menuScreen.onHidden();
	}
	
	public void startApp()
	{
		//Resume only if the game is paused
		if(Application.paused)
		{	
			onPause();
		}
	}
	
	public void pauseApp()
	{
		onIdle();
	}
	
	public final void onIdle()
	{		
		if(!Application.paused && savedSoundId == -1)
		{
			savedSoundId = -1;
		}
		
		Application.paused = true;
	}
	
	public final void onPause()
	{
		if(Application.paused)
		{
			//Unpause the game's thread
			Application.paused = false;
			
			GameCanvas.pause();
		}	
	}
	
	public final void onRender()
	{
		//Only reports the saved sound; nothing is played here
		if(SceneCanvas.currentScreen != gameScreen && savedSoundId != -1)
		{
			System.out.println("Trying to restart sound - " + savedSoundId);
		}
		
		// The saved sound id is always reset, whether or not it was reported.
		savedSoundId = -1;
	}
	
	public void destroyApp(boolean unconditional)
	{		
		try
		{
			//Only save once saving has been enabled
			if(Application.running)
			{
				//Delete the old record store
				deleteStore("frontEnd");
				
				try
				{
					//Open a new record store
					RecordStore gameStore = openStore("frontEnd");
					if(gameStore != null)
					{
						ByteArrayOutputStream baosCfg = null;
						DataOutputStream doCfg = null;
						
						//Store the configuration data in the record store
						try
						{
							baosCfg = new ByteArrayOutputStream();
							doCfg = new DataOutputStream(baosCfg);
							
							//Pass the data output stream to the main menu
							MainMenuScreen.save(doCfg);
							
							// The whole record is built in memory first so the store gets it in
							// one addRecord call.
							byte[] newRecord = baosCfg.toByteArray();
							gameStore.addRecord(newRecord, 0, newRecord.length);
						}
						finally
						{
							try
							{
								//Be sure to close the streams
								baosCfg.close();
								doCfg.close();
							}
							catch(Exception e){}
						}
						
						//Close the record store
						gameStore.closeRecordStore();      
					}
				}
				catch(Exception ex)
				{
				}
				
				//Delete the old record store
				deleteStore("profiledata");
				
				try
				{
					//Open a new record store
					RecordStore gameStore = openStore("profiledata");
					if(gameStore != null)
					{
						ByteArrayOutputStream baosCfg = null;
						DataOutputStream doCfg = null;
						
						//Store the profile data in the record store
						try
						{
							baosCfg = new ByteArrayOutputStream();
							doCfg = new DataOutputStream(baosCfg);
							
							//Pass the data output stream to the quick match
							QuickMatchScreen.saveState(doCfg);
							
							byte[] newRecord = baosCfg.toByteArray();
							gameStore.addRecord(newRecord, 0, newRecord.length);
						}
						finally
						{
							try
							{
								//Be sure to close the streams
								baosCfg.close();
								doCfg.close();
							}
							catch(Exception e){}
						}
						
						//Close the record store
						gameStore.closeRecordStore();      
					}
				}
				catch(Exception ex)
				{
				}
			}
			
			// The parent shutdown still runs when saving is skipped or a store write fails, since
			// each write has its own catch.
			super.destroyApp(unconditional);
		}
		catch(Exception ex)
		{
			//Report the exception and exit
			ex.printStackTrace();
		}
	}
	
	private static void writeState(DataOutputStream dos)
	{
		try
		{
			//Write the game stage
			dos.writeInt(MainMenuScreen.gameStage);
			
			GameScreen.saveState(dos);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public static boolean hasSave(int slot)
	{
		boolean value;
		
		//Try to open the record store - check if a save exists
		try
		{
			// Passing false means a missing store throws rather than being created, so checking
			// for a save never leaves an empty store behind.
			RecordStore gameStore = RecordStore.openRecordStore(gameModes[slot], false);
			
			//If the record store was found, close it
			if(gameStore != null)
			{
				gameStore.closeRecordStore();
				value = true;
			}
			else
				value = false;	
		}
		catch(Exception ex)
		{
			//Record store not found - so a save must not exist
			value = false;
		}
		
		return value;
	}
	
	public static void deleteSave(int slot)
	{
		//Delete the record store
		if(slot != -1)
			deleteStore(gameModes[slot]);
	}
	
	public static void loadSave(int slot)
	{	
		try
		{
			//Check if a slot was given
			if(slot != -1)
			{
				//Open the record store
				RecordStore gameStore = openStore(gameModes[slot]);
			
				if(gameStore != null)
				{
					ByteArrayInputStream baisCfg = null;
					DataInputStream diCfg = null;
			
					//Read the saved game from the record store
					try
					{
						byte[] gameRecord = gameStore.getRecord(1);
					  	
						baisCfg = new ByteArrayInputStream(gameRecord);
						diCfg = new DataInputStream(baisCfg);
						
						try
						{      
							//Load the game stage
							MainMenuScreen.gameStage = diCfg.readInt();
		
							//Check that the game should be continued			
							if(MainMenuScreen.gameStage != 1 && MainMenuScreen.gameStage != 4)
							{
								//Restore the saved game state
								gameScreen.loadState(diCfg);
							}
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
					}
					catch(Exception ex)
					{
					}
					finally
					{
						try
						{
							//Be sure to close the stream
							baisCfg.close();
							diCfg.close();
						}
						catch(Exception ex)
						{
						}
					}
			
					//Close the record store
					gameStore.closeRecordStore();
				}
			}
		}
		catch(Exception ex)
		{
		}
	}
	
	public static void saveAll()
	{	
		// Game progress is saved only for a chosen mode with a running game; settings and profile
		// below are saved either way.
		if(MainMenuScreen.selectedMode != -1 && PoolGame.isRunning())
		{
			//Delete the save game record store
			deleteStore(gameModes[MainMenuScreen.selectedMode]);
		
			try
			{
				RecordStore gameStore = openStore(gameModes[MainMenuScreen.selectedMode]);
		
				if(gameStore != null)
				{
					ByteArrayOutputStream baosCfg = null;
					DataOutputStream doCfg = null;
					
					try
					{
						baosCfg = new ByteArrayOutputStream();
						doCfg = new DataOutputStream(baosCfg);
						
						writeState(doCfg);
			
						//Store the game data in the record store
						byte[] newRecord = baosCfg.toByteArray();
						gameStore.addRecord(newRecord, 0, newRecord.length);
					}
					finally
					{
						try
						{
							//Be sure to close the streams
							baosCfg.close();
							doCfg.close();
						}
						catch(Exception ex){}
					}
					
					//Close the record store
					gameStore.closeRecordStore();
				}
			}
			catch(Exception ex){}
		}
		
		//Delete the old record store
		deleteStore("frontEnd");
		
		try
		{
			//Open a new record store
			RecordStore gameStore = openStore("frontEnd");
			if(gameStore != null)
			{
				ByteArrayOutputStream baosCfg = null;
				DataOutputStream doCfg = null;
			
				//Store the configuration data in the record store
				try
				{
					baosCfg = new ByteArrayOutputStream();
					doCfg = new DataOutputStream(baosCfg);
					
					//Pass the data output stream to the main menu
					MainMenuScreen.save(doCfg);
					
					byte[] newRecord = baosCfg.toByteArray();
					gameStore.addRecord(newRecord, 0, newRecord.length);
				}
				finally
				{
					try
					{
						//Be sure to close the streams
						baosCfg.close();
						doCfg.close();
					}
					catch(Exception e){}
				}
				
				//Close the record store
				gameStore.closeRecordStore();      
			}
		}
		catch(Exception ex){}
		
		//Delete the old record store
		deleteStore("profiledata");
		
		try
		{
			//Open a new record store
			RecordStore gameStore = openStore("profiledata");
			if(gameStore != null)
			{
				ByteArrayOutputStream baosCfg = null;
				DataOutputStream doCfg = null;
				
				//Store the profile data in the record store
				try
				{
					baosCfg = new ByteArrayOutputStream();
					doCfg = new DataOutputStream(baosCfg);
					
					//Pass the data output stream to the quick match
					QuickMatchScreen.saveState(doCfg);
					
					byte[] newRecord = baosCfg.toByteArray();
					gameStore.addRecord(newRecord, 0, newRecord.length);
				}
				finally
				{
					try
					{
						//Be sure to close the streams
						baosCfg.close();
						doCfg.close();
					}
					catch(Exception e){}
				}
				
				//Close the record store
				gameStore.closeRecordStore();      
			}
		}
		catch(Exception ex){}
	}
	
	public static void saveSlot()
	{	
		//Delete the save game record store
		deleteStore(gameModes[MainMenuScreen.selectedMode]);
		
		try
		{
			RecordStore gameStore = openStore(gameModes[MainMenuScreen.selectedMode]);
		
			if(gameStore != null)
			{
				ByteArrayOutputStream baosCfg = null;
				DataOutputStream doCfg = null;
					
				try
				{
					baosCfg = new ByteArrayOutputStream();
					doCfg = new DataOutputStream(baosCfg);
					
					writeState(doCfg);
			
					//Store the game data in the record store
					byte[] newRecord = baosCfg.toByteArray();
					gameStore.addRecord(newRecord, 0, newRecord.length);
				}
				finally
				{
					try
					{
						//Be sure to close the streams
						baosCfg.close();
						doCfg.close();
					}
					catch(Exception ex){}
				}
					
				//Close the record store
				gameStore.closeRecordStore();
			}
		}
		catch(Exception ex){}
	}
	
	private static synchronized RecordStore openStore(String name)
	{
		try
		{
			// Passing true creates the store if needed; any store error gives null, which every
			// caller checks.
			return RecordStore.openRecordStore(name, true);
		}
		catch (RecordStoreException ex)
		{
			return null;
		}
	}
	
	private static synchronized void deleteStore(String name)
	{
		try
		{    
			// Both a missing store and a failed delete are ignored, so the caller always goes on
			// to write a new store.
			RecordStore.deleteRecordStore(name);
		}
		catch (RecordStoreNotFoundException ex)
		{
			//Record store was not found, continue
		}
		catch (RecordStoreException ex)
		{
			//Problem deleting record store, continue
		}
	}
}
