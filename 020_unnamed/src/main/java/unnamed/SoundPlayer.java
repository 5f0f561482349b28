/*
 * Plays one MIDP media Player at a time from resources named in init, and picks each MIME type by
 * file extension. The last track is special: type 1 requests play segments of it, seeking to
 * startTimes and stopping once checkLoopEnd sees endTimes reached. For that, setTimes must be
 * called and checkLoopEnd polled while it plays. A segment request is ignored when its priority is
 * below the last start's, or when the same segment restarts within 500 ms. play, loadTrack and
 * stop update player, volumeControl, currentIndex and playingIndex together.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener
{
	/* AUDIO PLAYER CONFIGURATION */
	
	private static final String [][] mimeTypes =
	{
		{".amr", "audio/amr"},
		{".mid", "audio/midi"},
	};
	
	
	/*** PRIVATE VARS *******************************************************************************/
	
	private static String[]	trackNames;
	
	private static long[] startTimes;
	private static long[] endTimes;
	/**
	 * Index of the segment of the last track now playing, or -1; it selects entries of startTimes
	 * and endTimes.
	 */
	private static int playingIndex;
	private static long lastPlayTime = -1;
	/**
	 * Priority of the last started play, reset to -1 when checkLoopEnd ends a segment.
	 */
	private static int priority = -1;
	
	private static VolumeControl volumeControl;
	
	private static SoundPlayer instance = null;
	
	public static int currentIndex = -1;
	public static int count = 0;
	public static int lastIndex = 0;
	
	public static Player player;
	
	public static boolean enabled = true;
	public static int maxVolume = 100;
	public static int volume = maxVolume;
	
	
	/*** INIT ***************************************************************************************/
	
	public static final void init(int soundCount, String[] trackNames)
	{
		SoundPlayer.trackNames = trackNames;
		count = SoundPlayer.trackNames.length;
		// lastIndex names the segmented track that type 1 calls use.
		lastIndex = count - 1;
		
		if (instance == null)
			instance = new SoundPlayer();
		
		currentIndex = -1;
	}
	
	
	/*** PLAYBACK OPTIONS ***************************************************************************/
	
	public static final void skipTrack(int trackType, int trackIndex)
	{
		// type 1 plays a segment of the last track
		if (trackType == 1)
		{
			if (SoundPlayer.currentIndex != SoundPlayer.lastIndex)
			{
				SoundPlayer.loadTrack(SoundPlayer.lastIndex);
			}
		}
		else
		{
			SoundPlayer.loadTrack(trackIndex);
		}
	}
	
	public static final void setPaused(int trackType, boolean isPaused)
	{
		if (isPaused == false)
		{
			stop();
		}
	}
	
	public static final void setTimes(long[] startTimes, long[] endTimes)
	{
		SoundPlayer.startTimes = startTimes;
		SoundPlayer.endTimes = endTimes;
	}
	
	public static final boolean loadTrack(int trackIndex)
	{
		// unload previous track
		if (player != null) {
			// The old player is stopped, deallocated and closed before a new one replaces it.
			try {
				player.stop();
				player.deallocate();
				player.close();
				player = null;
			} catch (MediaException me) {
			} catch (Exception e) {}
		}
		volumeControl = null;

		boolean loaded = false;
		try {
			// get mime type
			String mimeType = null;
			// The last matching extension wins, and a name ending in neither .amr nor .mid returns
			// false.
			for (int i = 0; i < mimeTypes.length; ++i)
			if (trackNames[trackIndex].endsWith(mimeTypes[i][0]))
			mimeType = mimeTypes[i][1];
			if (mimeType == null) return false;

			// get named track
			InputStream is = Application.instance.getClass()
			.getResourceAsStream(trackNames[trackIndex]);
			// A missing resource also returns false.
			if (is == null) return false;

			player = Manager.createPlayer(is, mimeType);

			if (player != null) {
				// VolumeControl is fetched after realize, because JSR-135 players hand out
				// controls only once realized; prefetch then readies playback.
				player.realize();
				volumeControl = (VolumeControl) ((Controllable)player).getControl("VolumeControl");
				player.prefetch();
			}
			loaded = true;

		} catch (MediaException me) {
		} catch (IOException ie) {
		} catch (Exception e) {}

		// When player creation threw, the track is left unloaded so a later play loads it again.
		if (!loaded) {
			if (player != null)
				player.close();
			player = null;
			volumeControl = null;
			currentIndex = -1;
			return false;
		}
		currentIndex = trackIndex;

		return true;
	}
	
	
	/*** PLAYBACK CONTROL ***************************************************************************/
	
	public static final void stop()
	{
		if (player != null) {
			try {
				player.stop();
				player.deallocate();
				player.close();
				player = null;
			} catch (MediaException me) {
			} catch (Exception e) {}
		}
		player = null;
		volumeControl = null;

		// Resetting both indices makes the next play reload the track and turns checkLoopEnd off.
		currentIndex = -1;
		playingIndex = -1;
		Application.onSoundStopped();
	}
	
	public static final int getCurrentTrack()
	{
		// While the segmented track is loaded this reports the segment index, otherwise the loaded
		// track, or -1 when none is loaded.
		return currentIndex == lastIndex ? playingIndex : currentIndex;
	}
	
	public static final void play(int trackType, int trackIndex, boolean looping, int priority, int newVolume)
	{
		if (enabled == false)
			return;
		
		long time = System.currentTimeMillis();

		try
		{
			// type 1 plays a segment of the last track
			if (trackType == 1)
			{
				// Loading the segmented track here skips the priority and 500 ms checks for this
				// call.
				if (currentIndex != lastIndex)
				{
					SoundPlayer.loadTrack(lastIndex);
				}
				else
				{
					// A priority below the last start's is dropped, as is the same segment again
					// within 500 ms of its start.
					if (priority < SoundPlayer.priority)
						return;
					
					if (trackIndex == playingIndex && time - lastPlayTime <= 500)
						return;
					
					player.stop();
				}
			}
			else if (trackIndex != currentIndex)
			{
				if (SoundPlayer.loadTrack(trackIndex) == false)
					return;
			}
			else
			{
				// Replaying the loaded track restarts it from 0.
				player.stop();
				player.setMediaTime(0L);
			}
			
			if (trackType == 1)
			{
				playingIndex = trackIndex;
				player.setMediaTime(startTimes[trackIndex]);
			}
			
			// A loop count of -1 repeats without end.
			player.setLoopCount(looping ? -1 : 1);

			if (volumeControl != null)
			{
				int volume = SoundPlayer.volume;
				
				// A positive newVolume is a percentage of volume, so volume 80 with newVolume 50
				// sets 40, and zero or less keeps volume.
				if (newVolume > 0)
				{
					volume *= newVolume;
					volume /= 100;
				}

				volumeControl.setLevel(volume);
			}
			
			player.start();
			SoundPlayer.priority = priority;
			lastPlayTime = time;
		}
		catch (MediaException me) {}
		catch (Exception e) {}
	}
	
	
	/*** STOP REQUEST ***/
	
	public static final void onStopRequest(int trackId)
	{
		stop();
	}
	
	
	/*** SETTERS ************************************************************************************/
	
	public static final void setVolume(int p, int volume) 
	{
		// Only p 0 is handled; the level also becomes maxVolume and applies at once to a loaded
		// player.
		if (p != 0)
			return;

		SoundPlayer.volume = volume;
		maxVolume = volume;
		if (volumeControl != null)
			volumeControl.setLevel(volume);
	}
	
	public static final void setEnabled(boolean value)
	{
		enabled = value;
		
		if (enabled == false)
		{
			onStopRequest(0);
		}
	}
	
	
	/*** MEDIA PLAYER CALLBACK **********************************************************************/

	public final void playerUpdate(Player player, String event, Object eventData)
	{
	}
	
	
	/*** LOOP CHECK *********************************************************************************/
	
	public static final void checkLoopEnd()
	{
		// Only acts while a segment of the last track plays. The stop leaves the media time where
		// it is, and the next play seeks again.
		if (currentIndex == lastIndex && playingIndex != -1)
		{
			long endTime = endTimes[playingIndex];
			
			try
			{
				long time = player.getMediaTime();

				if (time >= endTime)
				{
					player.stop();
					priority = -1;
				}
			}
			catch (MediaException me) {}
			catch (Exception e) {}
		}
	}
}
