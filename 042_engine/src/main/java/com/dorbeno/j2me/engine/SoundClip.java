/*
 * Loads the game's music and sound effects through the Mobile Media API and plays them, keeping
 * every clip in a static field. loadSounds must run before setVolume, because setVolume pushes one
 * volume level to each clip. play, pause and resume manage a single current clip. startClip and
 * stopClip update the shared effectActive, effectPlaying and lastEffect flags. playerUpdate is
 * registered on each started player, and it restarts the current clip when that clip ends or
 * stops, unless playback is paused or still marked active.
 */
package com.dorbeno.j2me.engine;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import unnamed.Assert;

/**
*	 music and sound effects
*/
public final class SoundClip implements PlayerListener
{
	/**
	 * level holds the volume mode while music is enabled and 0 when it is not; a zero level blocks
	 * music clips as well as pause and resume.
	 */
	public static int level = 0,volumePercent;
	/**
	 * Holds the last volume mode passed to setVolume; a mode of 0 makes startClip skip sound
	 * effects.
	 */
	private static int mode;

	public static SoundClip music1, music2,music3,cue0,cue1,cue2;
	public static SoundClip clickSound,checkSound,clackSound,dealtSound,foldSound,pileupSound,shuffleSound,tillTickSound,gunshotSound,ringSound;
	public static SoundClip currentEffect, lastEffect;

	/**
	 * True while the current clip has been started and has not been stopped through stopClip.
	 */
	public static boolean effectActive;
	/**
	 * effectPlaying marks a started non-music clip until its end or stop event arrives; paused
	 * records a pause, or a play made while level is 0.
	 */
	private static boolean effectPlaying, paused;
	private boolean music;


	private Player player;


	/**
	 * Maps volume modes 1, 2 and 3 to 30, 75 and 100 percent, and any other mode to 0, then
	 * applies the result to every clip field; each of those fields must be non-null, so loadSounds
	 * has to run first.
	 */
	public static void setVolume( int vol, boolean mus )
	{
		mode = vol;

		level = mus ? mode : 0;

		int percent = 0;
		switch( vol )
		{
			case 1:
				percent = 30;
				break;
			case 2:
				percent = 75;
				break;
			case 3:
				percent = 100;
				break;
			default:
				break;
		}

		volumePercent = percent;

		clickSound.setVolumeLevel(volumePercent);
		
		music1.setVolumeLevel( volumePercent );
		music2.setVolumeLevel( volumePercent );
		music3.setVolumeLevel( volumePercent );
		
		cue2.setVolumeLevel( volumePercent );
		cue1.setVolumeLevel( volumePercent );
		cue0.setVolumeLevel( volumePercent );
		
		checkSound.setVolumeLevel(volumePercent);
		clackSound.setVolumeLevel(volumePercent);
		dealtSound.setVolumeLevel(volumePercent);
		foldSound.setVolumeLevel(volumePercent);
		
		gunshotSound.setVolumeLevel(volumePercent);		
		pileupSound.setVolumeLevel(volumePercent);
		ringSound.setVolumeLevel(volumePercent);
		shuffleSound.setVolumeLevel(volumePercent);
		tillTickSound.setVolumeLevel(volumePercent);
	}

	public static void loadSounds()
	{
		// Pack entries 3 to 5 are music that loops indefinitely with a loop count of -1, and
		// entries 0 to 2 play once as non-music, so volume mode 0 silences them; all six are
		// decoded as MIDI.
		music1 = new SoundClip( "/audio.pak", 5, -1, true, 0 );
		
		music2 = new SoundClip( "/audio.pak", 4, -1, true, 0 );
		music3 = new SoundClip( "/audio.pak", 3, -1, true, 0 );
		cue2 = new SoundClip( "/audio.pak", 2, 1, false, 0 );
		cue1 = new SoundClip( "/audio.pak", 1, 1, false, 0 );
		cue0 = new SoundClip( "/audio.pak", 0, 1, false, 0 );
		
		clickSound = new SoundClip( "/snd_click.amr", 1, false );
		checkSound = new SoundClip( "/snd_check.amr", 1, false );
		clackSound = new SoundClip( "/snd_clack.amr", 1, false );
		dealtSound = new SoundClip( "/snd_dealt.amr", 1, false );
		foldSound = new SoundClip( "/snd_fold.amr", 1, false);
		pileupSound = new SoundClip( "/snd_pileup.amr", 1, false );
		shuffleSound = new SoundClip( "/snd_shuffle.amr", 1, false );
		tillTickSound = new SoundClip( "/snd_tilltick.amr", 1, false );
		
		gunshotSound = new SoundClip("/snd_gunshot.wav",1,false);
		ringSound = new SoundClip("/snd_ring.wav",1,false);
	}

	public SoundClip()
	{
	}

	/**
	 * Picks the content type from the .mid, .wav or .amr extension and plays once; any failure is
	 * swallowed after the stream is closed, which can leave player null, a case that release and
	 * setVolumeLevel check for.
	 */
	private SoundClip( String r, int type, boolean audio )
	{
		InputStream is = null;
		try
		{
			is = getClass().getResourceAsStream( r );
			
			if( r.endsWith( ".mid" ) )
				player = Manager.createPlayer( is, "audio/midi" );
			else if( r.endsWith( ".wav" ) ) 
				player = Manager.createPlayer( is, "audio/x-wav" );
			else if( r.endsWith( ".amr" ) ) 
				player = Manager.createPlayer( is, "audio/amr" );

			music = false;
			player.setLoopCount( 1 );
			player.prefetch();                 // retrieve resources
			player.realize();
			is.close();
			
		}
		catch ( Exception e )
		{
			try { if( is != null ) is.close(); } catch( Exception ex ) {}
		}
	}

	
	 /**
	  * Reads entry midiNum of the pack file, decodes it as MIDI, WAV or AMR for type 0, 1 or 2,
	  * and takes its loop count from cnt and its music flag from mus.
	  */
	 private SoundClip( String r, int midiNum, int cnt, boolean mus, int type )
	 {
		 InputStream is = null;
		 try
		 {
			 is = PakFile.openEntry( r, midiNum, JBackJack.midlet );

			 Assert.notNull( is );
			 
			 if( type == 0 )
				 player = Manager.createPlayer( is, "audio/midi" );
			 else if( type == 1 )
				 player = Manager.createPlayer( is, "audio/x-wav" );
			 else if( type == 2 )
				 player = Manager.createPlayer( is, "audio/amr" );

			 music = mus;
			 player.setLoopCount( cnt );
			 player.prefetch();                 // retrieve resources
			 player.realize();
			 is.close();             
		 }
		 catch ( Exception e )
		 {
			 try { if( is != null ) is.close(); } catch( Exception ex ) {}
		 }
	 }


	public final void release()
	{
		// A second release does nothing, because player is cleared after close.
		if( player == null ) return;

		player.deallocate();
		player.close();
		player = null;
	}
	
	public final void playerUpdate( Player player, String event, Object eventData )
	{	
		try
		{
			
			// On end or stop, the current clip restarts unless paused or effectActive is set;
			// stopClip on the current clip clears effectActive, so a later STOPPED event restarts
			// that clip when playback is not paused.
			if( currentEffect != null && ( event == PlayerListener.END_OF_MEDIA || event == PlayerListener.STOPPED ) )
			{
				effectPlaying = false;			
				if( paused || effectActive )
				 return;	

				startClip( currentEffect );

			} 
			else 
			{
				if( event == PlayerListener.END_OF_MEDIA || event == PlayerListener.STOPPED )
					effectPlaying = false;
					
			}
		}
		catch( Exception ex ) {}
	}
	

	public static void play( SoundClip toPlay )
	{
		// Before switching, stops the previous current clip and also the last started effect if
		// one is still flagged as playing.
		if( currentEffect != null )
			stopClip( currentEffect ); 				

		if( effectPlaying)
			stopClip( lastEffect );

		currentEffect = toPlay;

		// A null argument only stops playback and clears the current clip.
		if( currentEffect == null ) return;

		// With level 0 nothing starts, and the clip is marked paused so it can be resumed later.
		if( level != 0 )
			startClip( currentEffect );
		else 
			paused = true;

		effectPlaying = false;
	}

	public static void pause()
	{
		// Does nothing while music is off or when no current clip exists; resume applies the same
		// checks.
		if( level == 0 ) return;

		if( currentEffect == null ) return;
		
		stopClip( currentEffect );
		paused = true;

	}

	public static void resume()
	{
		if( level == 0 ) return;

		if( currentEffect == null ) return;

		startClip( currentEffect ); 
		paused = false;
	}




	public static void startClip( SoundClip clip )
	{
		// Music clips need a nonzero level, and effects need a nonzero mode.
		if( level == 0 && clip.music ) return;

		// sound effects are off when mode is 0
		if( ( mode == 0 ) && !clip.music  ) return;

		try
		{
			// Any failure here, including a clip that has no player, is caught and ignored.
			clip.player.start();
			// The listener is removed before being added, so repeated starts register it once.
			clip.player.removePlayerListener( clip );
			clip.player.addPlayerListener( clip );
			if( !clip.music )
			{
				effectPlaying = true;
				lastEffect = clip;
			}

			if( clip.equals( currentEffect ) )
				effectActive = true;
		}
		catch( Exception ex )
		{
		}

	}



	public static void stopClip( SoundClip clip )
	{
		if( clip == null ) return;

		try
		{
			clip.player.stop();

			// Only stopping the current clip clears effectActive.
			if( clip.equals( currentEffect ) )
				effectActive = false;
		}
		catch( Exception ex )
		{
		}

	}


	public final void setVolumeLevel( int percent )
	{
			if( player == null ) return;
			// Changes nothing when the player exposes no VolumeControl.
			VolumeControl vc = ( VolumeControl ) ( ( Controllable ) player ).getControl( "VolumeControl" );
			if( vc != null )
				vc.setLevel( percent );
	}




	

}
