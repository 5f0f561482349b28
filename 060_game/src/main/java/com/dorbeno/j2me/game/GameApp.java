/*
 * Runs the MIDlet: static fields hold the single front end and game screen, and state picks which
 * of them setState hands control to (1 front end, 2 game screen). The constructor restores the
 * "locale" record and sets up the front end. a() then loads the sound banks, builds GameScreen and
 * calls loadFrontEnd, which must come after GameScreen exists because it calls gameScreen.c_4().
 * pauseApp and destroyApp write back through saveAll, which rebuilds the "locale" and "frontEnd"
 * record stores and, when GameScreen.g_3 is 1, a store named by f.a_13[f.a_11]. Each store is
 * deleted and reopened before it is written, so it holds one record, which is read back as record
 * 1.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameApp extends Application {

	/**
	 * Stays null until a() builds it; setState for state 2, g and loadFrontEnd call into it, so
	 * they depend on a() having run.
	 */
	public static GameScreen gameScreen = null;
	
	public static f frontEnd = null;

	//0 none, 1 front end, 2 game screen
	public static int state = 0;
	
	//1.0 in 16.16 fixed point
	public static int fixedScale = 0x10000;
	public static boolean optionA=true;
	
	public static boolean optionB=false;
	
	/**
	 * a() passes musicFiles to snd.a.a with 0 and soundFiles with 1; e() later calls snd.a.a_3
	 * with the same two numbers.
	 */
	public static final String[] musicFiles={
		"/menu.mid","/char_select.mid",
		"/lose.mid",
		"/playertheme1.mid","/playertheme2.mid",
		"/victory.mid"
	};
	
	public static final String[] soundFiles={
		
	"/combined.amr",
	
	};
	
	
	public static boolean optionC=true;
	
	/**
	 * The true flag makes RMS create the store when it is absent. Any RecordStoreException yields
	 * null, so every caller checks for null before use. Synchronized on the class, as is
	 * deleteRecordStore.
	 */
	public static final synchronized RecordStore openRecordStore(String id)
	{
		RecordStore rc;
		try
		{
			rc =  RecordStore.openRecordStore(id, true);
		}
		catch (RecordStoreException e1)
		{
			return null;
		}
		return rc;
	}
	
	
	/**
	 * Deleting an absent store, or any other RMS failure, returns quietly. Save paths call this
	 * before openRecordStore, so the new store is empty and the single record added gets id 1, the
	 * id the load paths pass to getRecord.
	 */
	public static final synchronized void deleteRecordStore(String id)
	{
		try
		{
			RecordStore.deleteRecordStore(id);
		}
		catch (RecordStoreNotFoundException e1)
		{
			return;
		}
		catch (RecordStoreException e1)
		{
			return;
		}
	}

	/**
	 * Any failure while reading the saved record, including a missing store or record, is caught,
	 * so construction goes on to /ml.bin and the front end.
	 */
	public GameApp()
	{
		// restore the saved locale settings
		try
		{
			RecordStore rc=openRecordStore("locale");
			if ( rc != null )
			{
				byte buffer[]=null;
				ByteArrayInputStream bais = null;
				DataInputStream dis = null;
				
				try
				{
					buffer = rc.getRecord(1);
					
					bais = new ByteArrayInputStream(buffer);
					dis = new DataInputStream(bais);
					com.dorbeno.j2me.lib.util.a.a(dis);
				}
				catch(Exception e)
				{
					rc.closeRecordStore();
				}
				finally
				{
					try
					{
						bais.close();
						dis.close();
					}
					catch(Exception e)
					{
					}
				}
				rc.closeRecordStore();
			}
		}
		catch ( Exception e )
		{
			
		}

		com.dorbeno.j2me.lib.util.a.a("/ml.bin");
		com.dorbeno.j2me.lib.gfx.d.a(240, 320);
		com.dorbeno.j2me.lib.sys.b.a();
		// main view object
		frontEnd = new f();
		
		frontEnd.i=0xffffff;
		
		/*Front end layer object(s)*/
		com.dorbeno.j2me.lib.gfx.d.a(frontEnd);
		frontEnd.a("/plr1logo.png");
		Application.a_4 =  System.currentTimeMillis();
		
		m();
	}
	/**
	 * Startup steps run in a fixed order: sound banks, front end, GameScreen, then loadFrontEnd. A
	 * failing step prints its stack trace and passes its own code to b: 2 for the music load, 1
	 * for the front end, 3 for GameScreen.
	 */
	public final void a() {
		
        k();
        
        // load music and sound banks
        com.dorbeno.j2me.lib.snd.a.a( 0, musicFiles);
        com.dorbeno.j2me.lib.snd.a.a( 1, soundFiles);
        try {
            com.dorbeno.j2me.lib.snd.a.a(0,musicFiles);
            

            k();
        } catch (Exception e) {
            e.printStackTrace();
            b(2);
        }
		k();
		
		
		try {
			frontEnd.a();
		} catch (Exception e) {
			e.printStackTrace();
			b(1);
		}
		
		k();
		
		frontEnd.c();
		
		/*GameScreen object(s)*/
		
		try {
			gameScreen = new GameScreen();	
		} catch (Exception e) {
			e.printStackTrace();
			b(3);
		}
		
		// Must follow GameScreen construction, since loadFrontEnd starts by calling
		// gameScreen.c_4().
		loadFrontEnd();
		
}
	////////////////////////////////////////////////////////////////////////////////////////////////
	// / COMMON
	// //////////////////////////////////////////////////////////////////////////////////////////
	

	public static final void showFrontEnd()
	{
		setState(1);
		frontEnd.f();
	}


	public static final void showFrontEndPage()
	{
		setState(1);
		frontEnd.b(f.a_18);
	}

	/**
	 * Switching runs n(), then the leave hook of the old state (frontEnd.d or gameScreen.n), then
	 * q(), and only then stores the new state and runs its enter hook. From state 0 nothing is
	 * left, and entering 0 adds nothing, so setState(0) runs just the first half.
	 */
	public static final void setState(int newState)
	{
		n();
		switch ( GameApp.state )
		{
			case 1:
				frontEnd.d();
				break;
			case 2:
				gameScreen.n();
				break;
			default:
				break;
		}
		q();
		
		GameApp.state = newState;
		
		switch ( GameApp.state )
		{
			case 0:
				break;
				
			case 1:
				com.dorbeno.j2me.lib.snd.a.a( f.b_9 );
				frontEnd.e();
				
				break;
				
			// The game screen is started with m() before frontEnd.b receives it.
			case 2:
				gameScreen.m();
				
				frontEnd.b(gameScreen);
				break;
				
				
				
			default:
				break;
		}
	}

	public final void d()
	{
		frontEnd.n();
	}

	/**
	 * d_2 and e_2 are inherited flags. e_2 is set by e() when the MIDlet pauses and cleared by
	 * f(), so a resume after a pause runs f()'s body once.
	 */
	public final void startApp() throws MIDletStateChangeException {
		
		if(d_2)
			loadFrontEnd();
		
		if(e_2)
			f();
	}
	public final void pauseApp() {
		
		e();
	}
	
	/**
	 * Only the first pause since the last f() calls snd.a.a_3 for banks 1 and 0 and saves. Further
	 * calls while e_2 is still true just keep it set.
	 */
	public final void e()
	{
		if(!e_2)
		{
			com.dorbeno.j2me.lib.snd.a.a_3(1);
			com.dorbeno.j2me.lib.snd.a.a_3(0);
			
			saveAll();
		}
		e_2=true;
	}
	public final void f()
	{
		if(e_2){
			e_2=false;
		com.dorbeno.j2me.lib.gfx.d.w();
		}
	}
	/**
	 * In state 2 the call goes to gameScreen.l(). In state 1 the sound calls run only when f.b_9
	 * is true, and state 0 does nothing.
	 */
	public final void g()
	{
		if(state==2)
	    {
	    	gameScreen.l();
	    }
		else
		{
			if(state==1&&f.b_9)
			{
				com.dorbeno.j2me.lib.snd.a.a(false);
				com.dorbeno.j2me.lib.snd.a.a(true);
				com.dorbeno.j2me.lib.snd.a.a(0, 0, true, 0);
			}
		}
	}
	
	/**
	 * Sound shutdown and saving happen only when d_2 is set. An exception from either is printed,
	 * and super.destroyApp is then not reached.
	 */
	public final void destroyApp(boolean cond) {
		
		try
		{
			if(d_2)
			{
				com.dorbeno.j2me.lib.snd.a.a();
				saveAll();
			}
			super.destroyApp(cond);
		}
		catch(Exception e){e.printStackTrace();}
	}
	/**
	 * Restores the front end from record 1 of "frontEnd" only when gameScreen.c_4() is false.
	 * Every path returns without reporting whether anything was read.
	 */
	public final static void loadFrontEnd()
	{
		if(!gameScreen.c_4())
		{
			try
			{
				RecordStore rc=openRecordStore("frontEnd");
			
				if ( rc != null )
				{
				byte buffer[]=null;
				ByteArrayInputStream bais = null;
				DataInputStream dis = null;
				
				try
				{
					buffer = rc.getRecord(1);
					
					bais = new ByteArrayInputStream(buffer);
					dis = new DataInputStream(bais);
					frontEnd.a(dis);
				}
				catch(Exception e)
				{
					rc.closeRecordStore();
				}
				finally
				{
					try
					{
						bais.close();
						dis.close();
					}
					catch(Exception e)
					{
					}
				}
				rc.closeRecordStore();
			}
				return;
			}
			catch ( Exception e )
			{
				return;
			}
		}
	}
	
	/**
	 * n() is skipped when gameScreen.a_4 is 9 or no GameScreen exists. Each store is written in
	 * its own try block, so a failure on "locale" or on the game-slot store does not stop the
	 * "frontEnd" write.
	 */
	public final static void saveAll()
	{
		if ( gameScreen != null && gameScreen.a_4!=9 )
		{
			n();
		}
		
		try
		{
			deleteRecordStore("locale");
			try
			{
				RecordStore rc;
				if ( ( rc = openRecordStore("locale" ) ) != null )
				{
					ByteArrayOutputStream baos = null;
					DataOutputStream os = null;
					try
					{
						baos = new ByteArrayOutputStream();
						com.dorbeno.j2me.lib.util.a.a(os = new DataOutputStream(baos));
						rc.addRecord(baos.toByteArray(), 0, baos.size());
					}
					finally
					{
						try
						{
							baos.close();
							os.close();
						}
						catch(Exception e)
						{
						}
					}
					rc.closeRecordStore();
				}
			}
			catch ( Exception e )
			{
				
			}
			
			// With GameScreen.g_3 at 1, the slot store f.a_13[f.a_11] is rewritten from
			// gameScreen.a(dos) when c_4() is true, and only deleted otherwise.
			if(GameScreen.g_3==1)
			{
				if(gameScreen.c_4())
				{
					deleteRecordStore(f.a_13[f.a_11]);
					try
					{
						RecordStore rc;
						if ( ( rc = openRecordStore(f.a_13[f.a_11]) ) != null )
						{
							ByteArrayOutputStream baos = null;
							DataOutputStream dos = null;
							
							try
							{
								 baos = new ByteArrayOutputStream();
								 dos = new DataOutputStream(baos);
								gameScreen.a(dos);
								try
								{
									rc.addRecord(baos.toByteArray(), 0, baos.size());
								}
								catch(RecordStoreException e)
								{
									rc.closeRecordStore();
									throw e;
								}
							}
							finally
							{
								try
								{
									baos.close();
									dos.close();
								}
								catch(Exception e)
								{
									
								}
							}
							rc.closeRecordStore();
						}
					}
					catch ( Exception e )
					{
						
					}
			
				}
				else
				{
					deleteRecordStore(f.a_13[f.a_11]);
				}
			}
			
			deleteRecordStore("frontEnd");
			try
			{
				RecordStore rc;
				if ( ( rc = openRecordStore("frontEnd") ) != null )
				{
					ByteArrayOutputStream baos = null;
					DataOutputStream dos = null;
					
					try
					{
						baos = new ByteArrayOutputStream();
						dos = new DataOutputStream(baos);
						frontEnd.a(dos);
						try
						{
							rc.addRecord(baos.toByteArray(), 0, baos.size());
						}
						catch(RecordStoreException e)
						{
							rc.closeRecordStore();
							throw e;
						}
					}
					finally
					{
						try
						{
							baos.close();
							dos.close();
						}
						catch(Exception e)
						{
							
						}
					}
					
					rc.closeRecordStore();
				}
				
			}
			catch ( Exception e )
			{
				
			}
		}
		catch(Exception e)
		{
			
		}
}
/**
 * Does the same "locale" and "frontEnd" writes as saveAll, without calling n() and without
 * touching the game-slot store.
 */
public final static void saveSettings()
{
	deleteRecordStore("locale");
	try
	{
		RecordStore rc;
		if ( ( rc = openRecordStore("locale" ) ) != null )
		{
			ByteArrayOutputStream baos = null;
			DataOutputStream os = null;
			try
			{
				baos = new ByteArrayOutputStream();
				com.dorbeno.j2me.lib.util.a.a(os = new DataOutputStream(baos));
				rc.addRecord(baos.toByteArray(), 0, baos.size());
			}
			finally
			{
				try
				{
					baos.close();
					os.close();
				}
				catch(Exception e)
				{
				}
				
			}
			rc.closeRecordStore();
		}
	}
	catch ( Exception e )
	{
		
	}
	
	deleteRecordStore("frontEnd");
	try
	{
		RecordStore rc;
		if ( ( rc = openRecordStore("frontEnd") ) != null )
		{
			ByteArrayOutputStream baos = null;
			DataOutputStream dos = null;
			
			try
			{
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);
				frontEnd.a(dos);
				try
				{
					rc.addRecord(baos.toByteArray(), 0, baos.size());
				}
				catch(RecordStoreException e)
				{
					rc.closeRecordStore();
					throw e;
				}
			}
			finally
			{
				try
				{
					baos.close();
					dos.close();
				}
				catch(Exception e)
				{
					
				}
			}
			
			rc.closeRecordStore();
		}
		
	}
	catch ( Exception e )
	{
		
	}
}
}
