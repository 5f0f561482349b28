/*
 * Plays sounds on two channels, music and effects, through Mobile Media API players, keeping all
 * state in static per-channel arrays that the first construction allocates (through loadSounds or
 * setVolume). loadSounds registers a channel's resource names and, for effects, reads their bytes
 * into memory. preparePlayer then opens, realizes and prefetches players on demand and keeps them
 * in a small most-recently-used slot list per channel, evicting the last slot when full. playSound
 * filters requests by priority and a 500 ms repeat window, stops and uncaches the other channel,
 * then prepares, sets the volume on and starts the chosen player. The shared instance listens to
 * each player to clear playing flags, and update applies queued volume changes and pending stop or
 * play commands.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class Effects implements PlayerListener
{
	/**
	 * Channel 0 carries music and channel 1 (CHANNELS - 1) effects; every per-channel array below
	 * is sized by CHANNELS.
	 */
	public static final int CHANNELS = 2;
	public static final int MUSIC = 0;
	public static final int SFX = CHANNELS - 1;
	/**
	 * NO_SOUND and NONE share -1 and both mark an empty current index or cache slot; SET_LOOP (-1)
	 * in pendingCommands asks update to stop a channel, while SET_LOOP - 1 (-2) marks that nothing
	 * is queued.
	 */
	public static final int NO_SOUND = -1;
	public static final int NONE = -1;
	public static final int SET_LOOP = -1;
	public static final String AMR = ".amr";
	public static final String MID = ".mid";
	public static final String WAV = ".wav";
    /**
     * Window in milliseconds during which a repeat request for the sound already current on a
     * channel is ignored.
     */
    private static final int TIME_ALLOWANCE = 500;
	private static Effects instance = null;
	public static boolean enabled = true;
	public static boolean[] channelEnabled;
	public static int[] volumes;
	public static int masterVolume = 100;
	public static int[] priorities;
	public static int[] currentIndices;
	public static boolean[] loopFlags;
	public static boolean[] playing;
	public static long[] lastStartTimes;
	public static String[][] resourceNames;
	/**
	 * Per channel, the sound indices whose players are kept open, most recently used first; the
	 * constructor gives music one slot and effects two.
	 */
	public static int[][] cacheSlots;
	public static int[] soundCounts;
	/**
	 * Effect sound bytes by effect index, filled by loadSounds; an entry stays null when its
	 * resource is missing, reports no available bytes or fails to read.
	 */
	private static Vector cachedData = new Vector();
	private static final String[][] mimeTypes = new String[][]
	{
		{ AMR, "audio/amr" },
		{ MID, "audio/midi" },
		{ WAV, "audio/x-wav" }
	};
	private static Player[][] players;
	private static VolumeControl[][] volumeControls;
	/**
	 * Per-channel command read by update: -1 stops the channel, -2 means nothing is queued, and
	 * any other value is a sound index to play with pendingLoops and pendingPriorities.
	 */
	private static int[] pendingCommands;
	private static int[] pendingPriorities;
	public static int[] targetVolumes;
	public static boolean[] pendingLoops;

	/**
	 * Allocates every per-channel array, so static methods that touch them depend on a first
	 * construction, which loadSounds and setVolume trigger.
	 */
	public Effects()
	{
		volumes = new int[CHANNELS];
		priorities = new int[CHANNELS];
		currentIndices = new int[CHANNELS];
		soundCounts = new int[CHANNELS];
		loopFlags = new boolean[CHANNELS];
		playing = new boolean[CHANNELS];
		channelEnabled = new boolean[CHANNELS];
		resourceNames = new String[CHANNELS][];
		players = new Player[CHANNELS][];
		volumeControls = new VolumeControl[CHANNELS][];
		cacheSlots = new int[CHANNELS][];
		cacheSlots[MUSIC] = new int[1];
		cacheSlots[SFX] = new int[2];
		lastStartTimes = new long[CHANNELS];
		pendingCommands = new int[CHANNELS];
		targetVolumes = new int[CHANNELS];
		pendingPriorities = new int[CHANNELS];
		pendingLoops = new boolean[CHANNELS];
		reset();
	}

    /**
     * Any argument other than 0 reads the effects channel.
     */
    public static final int getCurrentIndex(int arg)
    {
        if (arg == 0)
        	return currentIndices[0];
        else
        	return currentIndices[1];
    }

	/**
	 * Restores per-channel defaults without releasing players. Because targetVolumes takes
	 * masterVolume while volumes take 50, the next update calls setVolume on each channel unless
	 * masterVolume is 50; with the default of 100, both channels move to 100.
	 */
	public static final void reset()
	{
		for (int i = 0; i < CHANNELS; i++)
		{
			channelEnabled[i] = true;
			currentIndices[i] = NONE;
			loopFlags[i] = false;
			playing[i] = false;
			if (i == MUSIC)
				volumes[i] = 50;
			else
				volumes[i] = 50;
			lastStartTimes[i] = 0;
			for (int j = 0; j < cacheSlots[i].length; j++)
				cacheSlots[i][j] = NONE;
			pendingCommands[i] = SET_LOOP - 1;
			targetVolumes[i] = masterVolume;
			pendingLoops[i] = false;
		}
	}

	/**
	 * Replaces the channel's resource names and gives it fresh empty player arrays without closing
	 * players already held there; for effects, each resource is read fully into memory here so
	 * createPlayer can build players from bytes.
	 */
	public static final void loadSounds(int channel, String[] sounds)
	{
		if (instance == null)
			instance = new Effects();
		soundCounts[channel] = sounds.length;
		resourceNames[channel] = sounds;
		players[channel] = new Player[soundCounts[channel]];
		volumeControls[channel] = new VolumeControl[soundCounts[channel]];
		if (channel == SFX)
		{
			cachedData.removeAllElements();
			cachedData.setSize(sounds.length);
			for (int i = 0; i < sounds.length; i++)
			{
				InputStream stream = null;
				try
				{
					stream = Application.instance.getClass().getResourceAsStream(resourceNames[channel][i]);
					if ((stream != null))
					{
						int size = stream.available();
						if (size > 0)
						{
							DataInputStream din = new DataInputStream(stream);
							byte[] buf = new byte[size];
							din.readFully(buf);
							cachedData.setElementAt(buf, i);
						}
					}
				}
				catch (Exception er)
				{
				}
				finally
				{
					try { if (stream != null) stream.close(); } catch (Exception er) { }
				}
			}
		}
	}

	/**
	 * Matches on the name's suffix; an unknown suffix gives null, which makes createPlayer, and so
	 * openPlayer, fail.
	 */
	public static final String getMimeType(String name)
	{
		for (int i = 0; i < mimeTypes.length; i++)
			if (name.endsWith(mimeTypes[i][0]))
				return mimeTypes[i][1];
		return null;
	}

	private static Player createPlayer(int channel, int index)
	{
		String name = resourceNames[channel][index];
		String type;
		if ((type = getMimeType(name)) == null)
			return null;
		InputStream stream = null;
		try
		{
			// Effects are built from the bytes cached by loadSounds; music streams straight from
			// the resource, and on success the stream goes to the player instead of being closed
			// here.
			if (channel == SFX)
			{
				ByteArrayInputStream is = new ByteArrayInputStream((byte[])cachedData.elementAt(index));
				return Manager.createPlayer(is, type);
			}
			else
			{
				stream = Application.instance.getClass().getResourceAsStream(resourceNames[channel][index]);
				if (stream != null)
					return Manager.createPlayer(stream, type);
			}
		}
		catch (MediaException ae) { }
		catch (IOException ae) { }
		catch (Exception er) { }
		// Reached only when no player was returned, so only a stream that never reached a player
		// is closed.
		try { if (stream != null) stream.close(); } catch (Exception er) { }
		return null;
	}

	/**
	 * Creates the player, registers the shared instance as its listener and looks up its
	 * VolumeControl, which may be null; returns whether a player is now stored.
	 */
	public static final boolean openPlayer(int channel, int index)
	{
		try
		{
			players[channel][index] = createPlayer(channel, index);
			if (players[channel][index] != null)
			{
				players[channel][index].addPlayerListener(instance);
				volumeControls[channel][index] = (VolumeControl)players[channel][index].getControl("VolumeControl");
			}
		}
		catch (Exception ae) { }
		if (players[channel][index] != null)
			return true;
		else
			return false;
	}

	/**
	 * Unlike closePlayer, this stops a started player first and clears its VolumeControl entry.
	 */
	public static final void releasePlayer(int channel, int index)
	{
		if (players == null || players[channel][index] == null)
			return;
		try
		{
			volumeControls[channel][index] = null;
			if (players[channel][index] != null)
			{
				players[channel][index].removePlayerListener(instance);
				if (players[channel][index].getState() == Player.STARTED)
					players[channel][index].stop();
				players[channel][index].deallocate();
				players[channel][index].close();
			}
		}
		catch (MediaException e) { }
		catch (Exception ae) { }
		players[channel][index] = null;
	}

	/**
	 * Releases every loaded player, drops the player arrays and the instance, and empties the
	 * effect bytes; a later loadSounds constructs again and so reallocates them.
	 */
	public static final void shutdown()
	{
		if (players != null)
		{
			for (int i = 0; i < CHANNELS; i++)
			{
				for (int j = 0; j < soundCounts[i]; j++)
					releasePlayer(i, j);
				players[i] = null;
				volumeControls[i] = null;
			}
			players = null;
			volumeControls = null;
		}
		instance = null;
		cachedData.removeAllElements();
		reset();
	}

	/**
	 * A sound counts as cached only when it holds a slot and its player is PREFETCHED or STARTED;
	 * a slot whose player is gone or in another state is freed, leaving such a player open for
	 * preparePlayer to reuse.
	 */
	public static final boolean isCached(int channel, int index)
	{
		for (int i = 0; i < cacheSlots[channel].length; i++)
			if (cacheSlots[channel][i] == index)
			{
				if (players[channel][index] == null)
				{
					// player has been destroyed
					cacheSlots[channel][i] = NONE;
					return false;
				}
				else if
				(
					players[channel][index] != null
					&&
					(
						players[channel][index].getState() == Player.PREFETCHED ||
						players[channel][index].getState() == Player.STARTED
					)
				)
				{
					// player is in memory
					return true;
				}
				else // failed to prefetch, remove it from the cache
				{
					System.out.println(" - IS NOT PREFECTED - SCRATCHING ENTRY");
					cacheSlots[channel][i] = NONE;
				}
			}
		return false;
	}

	public static final void addToCache(int channel, int index)
	{
		// find a free slot in the cache
		int max = cacheSlots[channel].length;
		for (int i = 0; i < max; i++)
			if (cacheSlots[channel][i] == NONE)
			{
				cacheSlots[channel][i] = index;
				return;
			}

		// no free slots, need to pop off the slot (player) at the end
		// (longest unused), destroy it, and set that new slot to the
		// incoming index
		closePlayer(channel, cacheSlots[channel][max - 1]);
		cacheSlots[channel][max - 1] = index;
	}

	/**
	 * Closes the players named in every occupied slot and frees the slots; players held outside
	 * the slots are left open.
	 */
	public static final void clearCache(int channel)
	{
		int max = cacheSlots[channel].length;
		for (int i = 0; i < max; i++)
			if (cacheSlots[channel][i] != NONE)
			{
				closePlayer(channel, cacheSlots[channel][i]);
				cacheSlots[channel][i] = NONE;
			}
	}

	/**
	 * Closes without stopping first and leaves the VolumeControl entry in place; an exception
	 * partway leaves the player reference set.
	 */
	public static final void closePlayer(int channel, int index)
	{
		try
		{
			if (players[channel][index] == null)
			{
				return;
			}
			// close the player
			players[channel][index].removePlayerListener(instance);
			players[channel][index].deallocate();
			players[channel][index].close();
			players[channel][index] = null;
		}
		catch (Exception er) { }
	}

	/**
	 * Shifts slots 0 to slot-1 down by one and puts the chosen entry at 0; for [4, 6, 9] and slot
	 * 2 the result is [9, 4, 6].
	 */
	public static final void moveToFront(int channel, int slot)
	{
		int stored = cacheSlots[channel][slot];
		for (int i = slot; i > 0; i--)
			cacheSlots[channel][i] = cacheSlots[channel][i - 1];
		cacheSlots[channel][0] = stored;
	}

	/**
	 * Starts at 1 because an index already at slot 0 needs no move; an index not in the slots is
	 * left alone.
	 */
	public static final void promoteSlot(int channel, int index)
	{
		int max = cacheSlots[channel].length;
		for (int i = 1; i < max; i++)
		{
			if (cacheSlots[channel][i] == index)
			{
				moveToFront(channel, i);
				return;
			}
		}
	}

	/**
	 * Claims a slot before opening, so an eviction can happen even when opening then fails. Errors
	 * from realize or prefetch are swallowed, so true means only that a player object exists; one
	 * that failed to prefetch loses its slot at the next isCached.
	 */
	public static final boolean preparePlayer(int channel, int index)
	{
		if (!enabled)
			return false;
		if (!channelEnabled[channel])
			return false;
		// if player is not cached
		if (!isCached(channel, index))
		{
			addToCache(channel, index);

			// open it if it is not open
			if (players[channel][index] == null)
				if (!openPlayer(channel, index))
					return false;

			// realize it and prefetch the data
			try
			{
					players[channel][index].realize();

				if (volumeControls[channel][index] == null)
					volumeControls[channel][index] = (VolumeControl)players[channel][index].getControl("VolumeControl");
					players[channel][index].prefetch();
			}
			catch (MediaException e) { }
			catch (Exception er) { }
		}
		promoteSlot(channel, index);
		return true;
	}

	public static final void playSound(int channel, int index, boolean loop, int priority, int volume)
	{
		if (!enabled)
			return;
		if (!channelEnabled[channel])
			return;
		long startTime = System.currentTimeMillis();
		boolean started = false;

		// While the channel plays, a lower priority request is dropped and an equal or higher one
		// replaces the sound: an effect playing at 5 ignores a request at 3 but yields to one at
		// 5.
		if
		(
			playing[channel]
			&&
			(
				priority < priorities[channel]
			)
		)
		{
			return;
		}
		// Repeats of the current index within TIME_ALLOWANCE are dropped whether or not it still
		// plays; stopSound resets the index, which lets the next request through.
		if ((index == currentIndices[channel]) && ((startTime - lastStartTimes[channel]) <= TIME_ALLOWANCE))
		{
			return;
		}

		try
		{
			// stop playing the current sound
			if (playing[channel] && currentIndices[channel] != NO_SOUND)
				if
				(
					players[channel][currentIndices[channel]] != null
					&&
					players[channel][currentIndices[channel]].getState() == Player.STARTED
				)
					players[channel][currentIndices[channel]].stop();

			// Every other channel is stopped and has its slotted players closed, so at most one
			// channel sounds at a time.
			for (int i = 0; i < CHANNELS; i++)
				if (i != channel)
				{
					stopSound(i);
					clearCache(i);
				}

			if (preparePlayer(channel, index))
			{
				currentIndices[channel] = index;
				// A loop count of -1 makes the player repeat until stopped.
				players[channel][currentIndices[channel]].setLoopCount(loop ? -1 : 1);
				if (volumeControls[channel][currentIndices[channel]] != null)
				{
					// The stored level is scaled by volume as a percentage when volume is
					// positive: 50 with volume 60 gives 50 * 60 / 100 = 30; zero or negative
					// volume leaves it unscaled.
					int initialVolume = volumes[0];
					if (volume > 0)
					{
						initialVolume *= volume;
						initialVolume /= 100;
					}
					volumeControls[channel][currentIndices[channel]] = (VolumeControl)players[channel][currentIndices[channel]].getControl("VolumeControl");
					volumeControls[channel][currentIndices[channel]].setLevel(initialVolume);
				}
				// start playing the new sound
					players[channel][currentIndices[channel]].start();
					started = true;
			}
		}
		catch (MediaException e) { }
		catch (Exception z) { }

		// This state is set even when preparePlayer returned false, so later requests still face
		// the 500 ms check; the play flag only when the sound started.
		lastStartTimes[channel] = startTime;
		priorities[channel] = priority;

		// set the play flag
		playing[channel] = started;

		loopFlags[channel] = loop;
	}

	/**
	 * Channel -1 stops every channel. A channel is stopped when flagged playing or when its
	 * current player reports STARTED; either way the flag is cleared and the index reset to
	 * NO_SOUND.
	 */
	public static final void stopSound(int channel)
	{
		if (players == null)
			return;
		if (channel == -1)
		{
			for (int i = 0; i < CHANNELS; i++)
				stopSound(i);
		}
		else
		{
			if
			(
				playing[channel] ||
				(
					currentIndices[channel] != NONE
					&&
					players[channel][currentIndices[channel]] != null
					&&
					players[channel][currentIndices[channel]].getState() == Player.STARTED
				)
			)
			{
				try { players[channel][currentIndices[channel]].stop(); }
				catch (MediaException e) { }
				catch (Exception er) { }
			}
			// clear the play flag
			playing[channel] = false;
			currentIndices[channel] = NO_SOUND;
		}
	}

	/**
	 * Also sets masterVolume and matches targetVolumes so update does not apply the level again;
	 * the current player, if it has a control, gets the new level at once.
	 */
	public static final void setVolume(int channel, int v)
	{
		// create the channel arrays if no sounds were loaded yet
		if (instance == null)
			instance = new Effects();

		volumes[channel] = v;
		targetVolumes[channel] = v;
		masterVolume = v;
		if (currentIndices[channel] != NONE)
			if (volumeControls[channel][currentIndices[channel]] != null)
				volumeControls[channel][currentIndices[channel]].setLevel(volumes[channel]);
	}

	/**
	 * Disabling stops every channel through stopSound(-1); enabling only lets later requests
	 * through.
	 */
	public static final void setEnabled(boolean flag)
	{
		enabled = flag;
		if (!enabled)
			stopSound(NO_SOUND);
	}

	public static final void setChannelEnabled(int channel, boolean flag)
	{
		channelEnabled[channel] = flag;
		if (!channelEnabled[channel])
			stopSound(channel);
	}

	/**
	 * Clears the playing flag of the channel whose current player stopped, closed, failed or
	 * reached its end, except that END_OF_MEDIA on a looping channel keeps the flag set.
	 */
	public final void playerUpdate(Player player, String event, Object eventData)
	{
		if (event == PlayerListener.STOPPED || event == PlayerListener.END_OF_MEDIA || event == PlayerListener.CLOSED || event == PlayerListener.ERROR)
			for (int channel = 0; channel < CHANNELS; channel++)
				if (currentIndices[channel] >= 0)
					if (players[channel][currentIndices[channel]] == player)
						if (loopFlags[channel] && event == PlayerListener.END_OF_MEDIA)
						{
							// a looping sound keeps playing
						}
						else
							playing[channel] = false;
	}

	/**
	 * Each call first moves each channel to its target volume, then carries out at most one
	 * pending command and resets it to -2 so it runs once; queued sounds play with volume 100,
	 * leaving the stored level unscaled.
	 */
	public static final void update()
	{
		if (players == null)
			return;
		for (int i = 0; i < CHANNELS; i++)
		{
			if (targetVolumes[i] != volumes[i])
				setVolume(i, targetVolumes[i]);

			// stop pending sounds
			if (pendingCommands[i] == SET_LOOP)
			{
				// A stop command skips the play step for this channel in the same call.
				stopSound(i);
				pendingCommands[i] = SET_LOOP - 1;
				continue;
			}

			// play pending sounds
			if (pendingCommands[i] == SET_LOOP - 1)
				continue;
			playSound(i, pendingCommands[i], pendingLoops[i], pendingPriorities[i], 100);
			pendingCommands[i] = SET_LOOP - 1;
		}
	}
}
