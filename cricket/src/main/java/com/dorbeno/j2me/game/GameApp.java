/*
 * Boots the cricket game, holds the shared screens, score tables and app state in static fields,
 * and runs each frame by state. It also saves and loads scores, options and a match in progress
 * through record stores. The constructor sets up the menu screen, the fixed-point tables and the
 * scale, then calls startLoop. init then builds the score tables, registers the sound tracks,
 * reads options, and loads the screen, the game and the saved data. setState moves between
 * screens, and update runs the current one. When the app goes idle it stops the sound and saves,
 * and when it comes back it queues the remembered music track again. Each store holds a single
 * record, which is rewritten by deleting the store and adding the record again.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.GameApp2;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import com.dorbeno.j2me.Canvas2;
import unnamed.CricketGame2;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import unnamed.GameData;
import unnamed.GameScreenBase;
import com.dorbeno.j2me.HiScoreTable;
import com.dorbeno.j2me.HiScoreTableQM;
import com.dorbeno.j2me.Widget;
import com.dorbeno.j2me.Session;
import com.dorbeno.j2me.SoundManager;

public class GameApp extends GameApp2
{
	/**
	 * Reference canvas size that the constructor passes to GameScreenBase.setScale.
	 */
	public static final int MIN_CANVAS_WIDTH = 176;
	public static final int MIN_CANVAS_HEIGHT = 220;
	
	/**
	 * Stays null until init builds it; if the CricketGame2 constructor throws, it stays null,
	 * which is why update checks it before use.
	 */
	public static CricketGame2 game = null;
	public static GameData screen = null;
	/**
	 * hiScores is saved in the "hiscore" store, survivalScores in "hiscore2" and hiScoresQM in
	 * "hiscoreQM"; each is loaded and saved with its own store.
	 */
	public static HiScoreTable hiScores = null;
	public static HiScoreTableQM survivalScores = null;
	public static HiScoreTable hiScoresQM = null;
	
	public static final int STATE_BOOT = 0;
	public static final int STATE_MENU = 1;
	public static final int STATE_IN_GAME = 2;
	
	/**
	 * Holds one of the STATE_ constants; setState changes it and update switches on it.
	 */
	public static int state = STATE_BOOT;
	/**
	 * -1 means no track is remembered. onIdle stores SoundManager.currentTrack here, and
	 * onPausedTick queues that track again unless the value is -1.
	 */
	private static int savedSoundState = -1;
	
	/**
	 * Registered under sound slot 0; an index into this array is the track number given to
	 * queueTrack, so track 0 is "/menu.mid", the one setState queues for the menu.
	 */
	public static final String[] menuMusicFiles = { "/menu.mid", "/congrats.mid", "/worldmap.mid", "/unlock.mid", "/personalbest.mid", "/level_0.mid", "/level_1.mid", "/level_2.mid", "/level_3.mid", "/level_4.mid" };
	 
	/**
	 * Registered under sound slot 1.
	 */
	public static final String[] sfxFiles = { "/hitball_8khz2.amr", "/wickethit_2_8khz.amr", "/ouch_8khz.amr", "/ouch2_8khz.amr", "/bonusping_8khz.amr", "/superbarfull_8khz.amr", "/ooh_8khz.amr", "/claps_8khz.amr", "/howzat_8khz.amr" };
	
	/**
	 * 0 means no theme has been chosen yet; setTheme only acts while it is still 0.
	 */
	public static int themeMode = 0;
	
	/**
	 * Set by setState and cleared at the start of the next update.
	 */
	public static boolean transitioning = false;
	
    /**
     * Creates the store if it does not exist, and returns null instead of throwing, so every
     * caller checks for null before use.
     */
    public static synchronized RecordStore openStore(final String name) {
        try {
            return RecordStore.openRecordStore(name, true);
        }
        catch (RecordStoreException _ex) {
            return null;
        }
    }
    
    /**
     * A missing store is ignored, so deleting before each save is harmless on the first run. A
     * freshly created store gives its first record ID 1, which is the ID the loaders read.
     */
    public static synchronized void deleteStore(final String name) {
        try {
            RecordStore.deleteRecordStore(name);
        }
        catch (RecordStoreNotFoundException _ex) {
        }
        catch (RecordStoreException _ex2) {}
    }
	
	public GameApp()
		{
		screen = new GameData();
		
		((Canvas2)screen).backgroundColor = 0xffffff;
		
		GameScreenBase.setScreen( screen );
		
		screen.setBackdrop( "/plr1logo.png" );
		
		// The fixed-point tables must be started before the scale is set and the loop starts.
		FixedPoint.startup( getClass().getResourceAsStream( "/math.bin" ) );
		GameScreenBase.setScale( MIN_CANVAS_WIDTH, MIN_CANVAS_HEIGHT );
		startLoop();
		}
	
	// sound bank slots for music and effects
	private static final int soundMenuID = 0;
	/**
	 * Sound bank slot numbers, used with the track lists above.
	 */
	private static final int soundSfxID = 1;
	
	/**
	 * init calls this from its failure handlers: 2 when sound or logo setup fails, 1 when
	 * screen.load fails, 3 when the game cannot be built. Only the first call changes the colour.
	 * For example, setTheme(2) followed by setTheme(1) leaves the background at 0xff00ff. A theme
	 * value with no case keeps 0xff7f7f.
	 */
	public static void setTheme( final int theme )
		{
		if( GameApp.themeMode == 0 )
			{
			GameApp.themeMode = theme;
			int col = 0xff7f7f;
			switch( theme )
				{
				case 1:
					col = 0xff0000;
					break;
				case 2:
					col = 0xff00ff;
					break;
				case 3:
					col = 0xffff00;
					break;
				}
			
			((Canvas2)screen).backgroundColor = col;
			}
		}
	
	/**
	 * Sets up in a fixed order: score tables reset to defaults, then sound, options, screen, game,
	 * and last the saved scores and match. Options are read before screen.load, and the game is
	 * built before loadHiScores, which may load a saved match into it.
	 */
	public final void init()
		{
		hiScores = new HiScoreTable();
		hiScores.reset();
				
		survivalScores = new HiScoreTableQM();
		survivalScores.reset();
				
		hiScoresQM = new HiScoreTable();
		hiScoresQM.reset();
		
		try
			{
			SoundManager.setTrackList( soundMenuID, menuMusicFiles );
			SoundManager.setTrackList( soundSfxID, sfxFiles );
			Application.waitForLogoTimeout();
			}
		catch( Exception e )
			{
			e.printStackTrace();
			setTheme( 2 );
			}
			
		// load saved options
			{
			// If the store has no record, getRecord throws and the settings already in GameData
			// stay as they are. The streams are then still null, and the exception from their
			// close calls is swallowed in the finally block.
			RecordStore rs = openStore( "options" );
			if( rs != null )
					{
			    try
					{
					    ByteArrayInputStream bais = null;
					    DataInputStream dis = null;
					    try
							{
							    byte bufferIn[] = rs.getRecord(1);
							    bais = new ByteArrayInputStream(bufferIn);
							    dis = new DataInputStream(bais);
							    GameData.loadSettings(dis);
							}
					    catch (Exception _ex)
							{
							} 
					    finally
							{
							    try
								{
								    bais.close();
								    dis.close();
								}
							    catch (Exception _ex)
								{
								}
							}
					    rs.closeRecordStore();
					    } catch (Exception recordstoreexception)
						{
						} 
					}
			}
		
		try
			{
			screen.load();
			}
		catch( Exception e )
			{
			e.printStackTrace();
			setTheme( 1 );
			}
		
		// A second wait, after options and the screen have loaded, before the screen is shown.
		Application.waitForLogoTimeout();
		
		screen.onShow();

		try
			{
			game = new CricketGame2();
			}
		catch( Exception e )
			{
			e.printStackTrace();
			setTheme( 3 );
			}
		
		loadHiScores();
		
		// running is checked by startApp and destroyApp to tell whether init has finished.
		running = true;
		}
	
	public static void showMainMenu()
		{
		setState( STATE_MENU );
		screen.restoreMenu();
		}
	
	public static void showScreen( final Widget scene )
		{
		setState( STATE_MENU );
		screen.showScreen( scene );
		}
		
	/**
	 * Calls screen.onResume when leaving the menu state and screen.onPause when entering it, and
	 * runs collectGarbage between the two. Entering the game waits for it to be ready, refreshes
	 * the portrait only when Session is not dirty, and loads resources before making the game the
	 * active screen.
	 */
	public static void setState( final int newState )
		{
		transitioning = true;
		
		switch( state )
			{
			case STATE_MENU:
				screen.onResume();
				break;
			}
		
		collectGarbage();
			
		state = newState;
		
		switch( state )
			{
			case STATE_BOOT:
				GameScreenBase.setScreen( screen );
				break;
			case STATE_MENU:
				GameScreenBase.setScreen( screen );
				SoundManager.queueTrack( 0, 0, true );
				screen.onPause();
				break;
			case STATE_IN_GAME:
				game.waitReady();
				if( Session.dirty == false ) Session.refreshPortrait();
				
				// Sets the in-game menu selection to its second entry.
				CricketGame2.menu.selected = 1;
				game.loadResources();
				GameScreenBase.setScreen( game );
				
				CricketGame2.showPlayerHint();
				break;
			}
		}
	
	/**
	 * Called once per frame. Pending sound changes are applied before the state's own work.
	 */
	public final void update()
		{
		if( transitioning ) transitioning = false;
		
		SoundManager.applyPending();
		
		switch( state )
			{
			case STATE_BOOT:
				screen.updateTitle();
				break;
			case STATE_MENU:
				screen.tick();
				break;
			case STATE_IN_GAME:
				if( game != null )
					{
					game.update();
					GameScreenBase.repaintCanvas();
					}
				break;
			}
		}
	
	/**
	 * Reloads the scores only when init has already run. When the app was idled, it then calls
	 * onPausedTick to restore sound.
	 */
	public final void startApp()
		{
		if( running )
			{
			loadHiScores();
			}
		
		if( paused )
			{
			onPausedTick();
			}
		}

	public final void pauseApp()
		{
		onIdle();
		}
	
	/**
	 * Reads the current track before SoundManager.stop, so the track can be queued again later.
	 */
	public final void onIdle()
		{
		try
			{
			savedSoundState = SoundManager.currentTrack;
			SoundManager.stop();

			saveHiScores();
			}
		catch( Exception e )
			{
			e.printStackTrace();
			}
		
		paused = true;
		}
	
	/**
	 * Clears the paused flag and sets CricketGame2.paused so the match comes back paused. It
	 * registers both track lists again and, if a track was remembered, queues it to loop.
	 */
	public final void onPausedTick()
		{
		paused = false;
		
		CricketGame2.paused = true;
		SoundManager.setTrackList( soundMenuID, menuMusicFiles );
		SoundManager.setTrackList( soundSfxID, sfxFiles );
		
		if( savedSoundState != -1 )
			{
			SoundManager.queueTrack( GameApp.soundMenuID, savedSoundState, true );
			}
		}
	
	/**
	 * Saves only when init finished, because the score tables do not exist before that.
	 */
	public final void destroyApp( final boolean unconditional )
		{
		try
			{
			if( running )
				{
				SoundManager.stop();
				saveHiScores();
				}
			
			super.destroyApp( unconditional );
			}
		catch( Exception e )
			{
			e.printStackTrace();
			}
		}
	
	/**
	 * Reads record 1 of each store into its matching object. A missing store or record, or a bad
	 * read, leaves that object unchanged and moves on to the next store.
	 */
	public static void loadHiScores()
		{
		try
			{
			RecordStore rs = openStore( "hiscore" );
			if( rs != null )
					{
			    try
					{
					    ByteArrayInputStream bais = null;
					    DataInputStream dis = null;
					    try
							{
							    byte bufferIn[] = rs.getRecord(1);
							    bais = new ByteArrayInputStream(bufferIn);
							    dis = new DataInputStream(bais);
							    hiScores.load(dis);
							}
					    catch (Exception _ex)
							{
							} 
					    finally
							{
							    try
								{
								    bais.close();
								    dis.close();
								}
							    catch (Exception _ex)
								{
								}
							}
					    rs.closeRecordStore();
					    } catch (Exception recordstoreexception)
						{
						} 
					}
			}
		catch( Exception e )
			{
			}
		
		try
			{
			RecordStore rs = openStore( "hiscore2" );
			if( rs != null )
					{
			    try
					{
					    ByteArrayInputStream bais = null;
					    DataInputStream dis = null;
					    try
							{
							    byte bufferIn[] = rs.getRecord(1);
							    bais = new ByteArrayInputStream(bufferIn);
							    dis = new DataInputStream(bais);
							    survivalScores.load(dis);
							}
					    catch (Exception _ex)
							{
							} 
					    finally
							{
							    try
								{
								    bais.close();
								    dis.close();
								}
							    catch (Exception _ex)
								{
								}
							}
					    rs.closeRecordStore();
					    } catch (Exception recordstoreexception)
						{
						} 
					}
			}
		catch( Exception e )
			{
			}
		
		try
			{
			RecordStore rs = openStore( "hiscoreQM" );
			if( rs != null )
					{
			    try
					{
					    ByteArrayInputStream bais = null;
					    DataInputStream dis = null;
					    try
							{
							    byte bufferIn[] = rs.getRecord(1);
							    bais = new ByteArrayInputStream(bufferIn);
							    dis = new DataInputStream(bais);
							    hiScoresQM.load(dis);
							}
					    catch (Exception _ex)
							{
							} 
					    finally
							{
							    try
								{
								    bais.close();
								    dis.close();
								}
							    catch (Exception _ex)
								{
								}
							}
					    rs.closeRecordStore();
					    } catch (Exception recordstoreexception)
						{
						} 
					}
			}
		catch( Exception e )
			{
			}
		
		// finally, load a saved match only when none is in play
		if( CricketGame2.isBallInPlay() == false )
			{
			try
				{
				RecordStore rs = openStore("game");
				if( rs != null )
						{
				    try
						{
						    ByteArrayInputStream bais = null;
						    DataInputStream dis = null;
						    try
								{
								    byte bufferIn[] = rs.getRecord(1);
								    bais = new ByteArrayInputStream(bufferIn);
								    dis = new DataInputStream(bais);
								    GameApp.game.load( dis );
								}
						    catch (Exception _ex)
								{
								} 
						    finally
								{
								    try
									{
								    	bais.close();
								    	dis.close();
									}
							    catch (Exception _ex)
								{
								}
							}
									
						    rs.closeRecordStore();
						    } catch (Exception recordstoreexception)
							{
							} 
						}
				}
			catch( Exception e )
				{
				}
			}
		}

	/**
	 * Each store is deleted and then created again, so its only record gets ID 1 to match the
	 * loaders. A failure in one store is swallowed by its outer catch, and the next store is still
	 * written.
	 */
	public static void saveHiScores()
		{
		// only save games that are in progress
		if( CricketGame2.isBallInPlay() )
			{
			// empty the record store
			deleteStore( "game" );
			
			try
				{
				RecordStore rs = openStore( "game" );
				if( rs != null )
						{
					ByteArrayOutputStream baos = null;
					DataOutputStream dos = null;
					try
						{
						baos = new ByteArrayOutputStream();
						dos = new DataOutputStream(baos);
						// Saving goes through the static CricketGame2.save, while loading uses the
						// instance method game.load.
						CricketGame2.save( dos );
						byte bufferOut[] = baos.toByteArray();
						rs.addRecord(bufferOut, 0, bufferOut.length);
						} 
					catch (Exception e)
						{
						// The store is closed here because the rethrow skips the closeRecordStore
						// after the finally block.
						rs.closeRecordStore();
						throw e;
						}
					finally
						{
						try
							{
					    	baos.close();
					    	dos.close();
							}
					    catch (Exception _ex)
							{
							}
						}
					rs.closeRecordStore();
					}
				}
			catch( Exception e )
				{
				}
			}
		else
			{
			// clear any saved match
			deleteStore("game");
			}
		
		deleteStore( "hiscore" );
		
		try
			{
			RecordStore rs = openStore( "hiscore" );
			if( rs != null )
					{
				ByteArrayOutputStream baos = null;
				DataOutputStream dos = null;
				try
					{
					baos = new ByteArrayOutputStream();
					dos = new DataOutputStream(baos);
					hiScores.save(dos);
					byte bufferOut[] = baos.toByteArray();
					rs.addRecord(bufferOut, 0, bufferOut.length);
					} 
				catch (Exception e)
					{
					rs.closeRecordStore();
					throw e;
					}
				finally
					{
					try
						{
				    	baos.close();
				    	dos.close();
						}
				    catch (Exception _ex)
						{
						}
					}
				rs.closeRecordStore();
				}
			}
		catch( Exception e )
			{
			}
		
		deleteStore( "hiscore2" );
		
		try
			{
			RecordStore rs = openStore( "hiscore2" );
			if( rs != null )
					{
				ByteArrayOutputStream baos = null;
				DataOutputStream dos = null;
				try
					{
					baos = new ByteArrayOutputStream();
					dos = new DataOutputStream(baos);
					survivalScores.save(dos);
					byte bufferOut[] = baos.toByteArray();
					rs.addRecord(bufferOut, 0, bufferOut.length);
					} 
				catch (Exception e)
					{
					rs.closeRecordStore();
					throw e;
					}
				finally
					{
					try
						{
				    	baos.close();
				    	dos.close();
						}
				    catch (Exception _ex)
						{
						}
					}
				rs.closeRecordStore();
				}
			}
		catch( Exception e )
			{
			}
		
		deleteStore( "hiscoreQM" );
		
		try
			{
			RecordStore rs = openStore( "hiscoreQM" );
			if( rs != null )
					{
				ByteArrayOutputStream baos = null;
				DataOutputStream dos = null;
				try
					{
					baos = new ByteArrayOutputStream();
					dos = new DataOutputStream(baos);
					hiScoresQM.save(dos);
					byte bufferOut[] = baos.toByteArray();
					rs.addRecord(bufferOut, 0, bufferOut.length);
					} 
				catch (Exception e)
					{
					rs.closeRecordStore();
					throw e;
					}
				finally
					{
					try
						{
				    	baos.close();
				    	dos.close();
						}
				    catch (Exception _ex)
						{
						}
					}
				rs.closeRecordStore();
				}
			}
		catch( Exception e )
			{
			}
		
		
		// Options are written last, after the match and all three score tables.
		deleteStore( "options" );
		
		try
			{
            RecordStore rs = openStore( "options" );
            if( rs != null )
                    {
                ByteArrayOutputStream baos = null;
                DataOutputStream dos = null;
                try
                    {
                    baos = new ByteArrayOutputStream();
                    dos = new DataOutputStream(baos);
                    GameData.saveSettings(dos);
                    byte bufferOut[] = baos.toByteArray();
                    rs.addRecord(bufferOut, 0, bufferOut.length);
                    } 
                catch (Exception e)
                    {
                    rs.closeRecordStore();
                    throw e;
                    }
                finally
                    {
                    try
                        {
                        baos.close();
                        dos.close();
                        }
                    catch (Exception _ex)
                        {
                        }
                    }
                rs.closeRecordStore();
                }
			}
		catch( Exception e )
			{
			}
		}
	}
