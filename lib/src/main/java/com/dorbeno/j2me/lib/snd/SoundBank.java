/*
 * Plays sounds on two channels, 0 and 1, through MIDP media Players held in static arrays indexed
 * by channel and sound. setChannelSounds must run first for a channel: it creates the shared
 * instance and its arrays, and for channel 1 it reads every file into memory, while channel 0
 * reopens its resource stream for each player. play prefetches a sound through a small
 * most-recently-used slot list, stops and frees the other channel, then starts the player.
 * serialStop, serialPlay and serialSetVolume only queue requests, which process applies, and
 * playerUpdate marks a channel idle when its player stops.
 */
package com.dorbeno.j2me.lib.snd;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * One instance, held in the static field instance, is registered as the listener on every player
 * that loadSound creates.
 */
public class SoundBank implements PlayerListener
{
	/**
	 * Indexed [channel][sound]; a null entry means no player currently exists for that sound.
	 */
	private static Player[][] players;

	/**
	 * Volume control for each player, fetched in doPrefetch; it is null when the player offers
	 * none or after unloadSound.
	 */
	private static VolumeControl[][] volumes;

	private static SoundBank instance = null;

	public static boolean soundEnbaled = true;

	public static boolean[] channelEnabled;

	public static int[] volume_level;

	public static int MICKHYvolume = 100;

	/**
	 * Priority of the last play request; while playing is true, a request with a lower priority is
	 * dropped.
	 */
	public static int[] currentPriority;

	/**
	 * Index of the sound the channel last started, or -1 when there is none.
	 */
	public static int[] currentSound;

	public static boolean[] looping;

	public static boolean[] playing;

	/**
	 * Time of the last play attempt in milliseconds, used by the 500 ms double-trigger check.
	 */
	public static long[] lastSoundFired;

	public static boolean paused = false;

	public static String[][] strAudioFiles;

	/**
	 * Sound indices currently prefetched on each channel, with the most recently used at position
	 * 0 and -1 marking a free slot.
	 */
	public static int[][] prefetched;

	public static int[] numSounds;

	public static int maxPrefetchedSounds = 0;

	/**
	 * Byte arrays of channel 1's files, one element per sound index.
	 */
	private static Vector vecData = new Vector();

	private static final String[][] strAudioMimeTypes = {
			{ ".amr", "audio/amr" }, { ".mid", "audio/midi" },
			{ ".wav", "audio/x-wav" } };

	/*
	 * in order to set the appropriate volume I'm gonna set up a serial mechanism
	 * similar to midi serial
	 */
	private static final int midiStop = -1;

	private static final int midiDoNothing = -2;

	/**
	 * Pending request for process: a track index, midiStop, or midiDoNothing when nothing is
	 * queued.
	 */
	private static int[] nextMidiTrack;

	private static int[] nextMidiPriority;

	/**
	 * Volume queued for process; while it differs from volume_level, process applies it through
	 * setVolume.
	 */
	public static int[] nextVolume;

	public static boolean[] isNextLooping;

	/**
	 * Sizes the prefetch lists at one slot for channel 0 and five for channel 1, which caps how
	 * many players each channel keeps prefetched.
	 */
	public SoundBank()
	{
		volume_level = new int[2];
		currentPriority = new int[2];
		currentSound = new int[2];
		numSounds = new int[2];
		looping = new boolean[2];
		playing = new boolean[2];
		channelEnabled = new boolean[2];
		strAudioFiles = new String[2][];
		players = new Player[2][];
		volumes = new VolumeControl[2][];
		prefetched = new int[2][];

		prefetched[0] = new int[1];
		prefetched[1] = new int[5];

		lastSoundFired = new long[2];
		nextMidiTrack = new int[2];
		nextVolume = new int[2];
		nextMidiPriority = new int[2];
		isNextLooping = new boolean[2];

		init();
	}

	/**
	 * Returns channel 0's current sound while that channel is enabled, otherwise channel 1's.
	 */
	public static int getCurrentSound()
	{
		return (channelEnabled[0] ? currentSound[0] : currentSound[1]);
	}

	/**
	 * Resets the playback flags and frees every prefetch slot without touching any player. A
	 * volume_level that is already nonzero survives, so shutdown keeps the volume that was set.
	 */
	public static void init()
	{
		try
		{
			for (int channel = 0; channel < 2; channel++)
			{
				channelEnabled[channel] = true;
				currentSound[channel] = -1;
				looping[channel] = false;
				playing[channel] = false;

				if (volume_level[channel] == 0)
				{
					volume_level[channel] = (channel == 0 ? 100 : 100);
				}

				lastSoundFired[channel] = 0;

				for (int i = 0; i < prefetched[channel].length; i++)
				{
					prefetched[channel][i] = -1;
				}

				nextMidiTrack[channel] = midiDoNothing;
				nextVolume[channel] = MICKHYvolume;
				isNextLooping[channel] = false;
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Must run before any method that reads the per-channel arrays, because the SoundBank
	 * constructor it may call allocates them.
	 */
	public static void setChannelSounds(int channel, String[] audioFiles)
	{
		if (instance == null)
		{
			instance = new SoundBank();
		}

		numSounds[channel] = audioFiles.length;
		strAudioFiles[channel] = audioFiles;

		if (numSounds[channel] <= 0)
		{
		}

		players[channel] = new Player[numSounds[channel]];
		volumes[channel] = new VolumeControl[numSounds[channel]];

		// the sounds of channel 1 are read into memory up front

		if (channel == 1)
		{
			// The cache is cleared and resized to the file count so that setElementAt can fill
			// index i; a file that cannot be read leaves a null element.
			vecData.removeAllElements();
			vecData.setSize(audioFiles.length);
			for (int i = 0; i < audioFiles.length; i++)
			{
				InputStream is = null;
				try
				{

					is = Application.instance
							.getClass().getResourceAsStream(
									strAudioFiles[channel][i]);

					if (is != null)
					{

						// Reads as many bytes as available() reports and stores them at the
						// sound's index.
						int available = is.available();

						if (available > 0)
						{
							DataInputStream dis = new DataInputStream(is);

							byte[] bytearray = new byte[available];

							dis.readFully(bytearray);

							vecData.setElementAt(bytearray, i);
						}
					}
				} catch (Exception e)
				{
				} finally
				{
					try { if (is != null) is.close(); } catch (Exception e) {}
				}
			}
		}
	}

	/**
	 * Measures how many of a channel's sounds can be prefetched together. It creates, realizes and
	 * prefetches each player in turn while keeping the earlier ones alive, counts those left in
	 * PREFETCHED, then closes them all and leaves every entry null.
	 */
	public static int enumeratePrefetchSlots(int channel)
	{
		for (int i = 0; i < numSounds[channel]; i++)
		{
			try
			{
				players[channel][i] = createPlayer(channel, i);

				players[channel][i].realize();
				players[channel][i].prefetch();
			} catch (Exception e)
			{
			}

			for (int j = 0; j <= i; j++)
			{
				if (players[channel][j] == null)
				{
					break;
				}

				// This inner loop only breaks and has no effect on the count below.
				if (players[channel][j].getState() != Player.PREFETCHED)
				{
					break;
				}
			}
		}

		int prefectched_count = 0;

		for (int k = 0; k < numSounds[channel]; k++)
		{
			if (players[channel][k] == null)
			{
				continue;
			}
			if (players[channel][k].getState() == Player.PREFETCHED)
			{
				prefectched_count++;
			}
			players[channel][k].close();
			players[channel][k] = null;
		}

		return prefectched_count;
	}

	/**
	 * Returns null for any extension missing from the table, and createPlayer then gives up on
	 * that file.
	 */
	public static String getMimeType(String file)
	{
		for (int j = 0; j < strAudioMimeTypes.length; j++)
		{
			if (file.endsWith(strAudioMimeTypes[j][0]))
			{
				return strAudioMimeTypes[j][1];
			}
		}

		return null;
	}

	/**
	 * Returns null for an unknown extension, a missing resource or any exception during creation.
	 * Channel 1 builds its player from the bytes cached by setChannelSounds.
	 */
	private static Player createPlayer(int channel, int i)
	{
		String fileName = strAudioFiles[channel][i];

		Player player = null;

		String strMimeType = getMimeType(fileName);

		if (strMimeType == null)
		{
			return null;
		}

		try
		{
			if (channel == 1)
			{
				player = Manager.createPlayer(new ByteArrayInputStream(
						((byte[]) vecData.elementAt(i))), strMimeType);

			}
			else
			{
				InputStream is = Application.instance
						.getClass().getResourceAsStream(fileName);

				if (is != null)
				{
					player = Manager.createPlayer(is, strMimeType);
				}
				else
				{
					return null;
				}
			}
		} catch (MediaException pe)
		{
		} catch (IOException ioe)
		{
		} catch (Exception e)
		{
		}

		return player;

	}

	/**
	 * Creates the player without realizing it and registers the shared listener; the result says
	 * whether a player now exists.
	 */
	public static boolean loadSound(int channel, int i)
	{
		try
		{
			players[channel][i] = createPlayer(channel, i);

			if (players[channel][i] != null)
				players[channel][i].addPlayerListener(instance);
		} catch (Exception e)
		{
		}

		return (players[channel][i] != null);
	}

	/**
	 * Moves the player down its lifecycle: a STARTED player is stopped to PREFETCHED, then
	 * deallocated to REALIZED, then closed. The entry is set to null even if one of these steps
	 * throws.
	 */
	public static void unloadSound(int channel, int i)
	{
		if (players == null || players[channel][i] == null)
			return;

		try
		{
			volumes[channel][i] = null;
			if (players[channel][i] != null)
			{
				if (players[channel][i].getState() != Player.CLOSED)
					players[channel][i].removePlayerListener(instance);

				if (players[channel][i].getState() == Player.STARTED)
				{
					players[channel][i].stop();
				}

				if (players[channel][i].getState() == Player.PREFETCHED)
				{
					players[channel][i].deallocate();
				}

				if (players[channel][i].getState() == Player.REALIZED
						|| players[channel][i].getState() == Player.UNREALIZED)
				{
					players[channel][i].close();
				}
			}
		} catch (MediaException pe)
		{
			pe.printStackTrace();
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		players[channel][i] = null;
	}

	/**
	 * Unloads every player, drops the arrays and the instance, clears the channel 1 cache and then
	 * resets the flags through init, so setChannelSounds must be called again before playing.
	 */
	public static void shutdown()
	{
		try
		{
			if (players != null)
			{
				for (int channel = 0; channel < 2; channel++)
				{
					if (numSounds == null)
					{
					}

					for (int i = 0; i < numSounds[channel]; i++)
					{
						unloadSound(channel, i);
					}

					if (players == null)
					{
					}

					players[channel] = null;
				}

				players = null;
			}

			instance = null;

			if (vecData == null)
			{
			}

			vecData.removeAllElements();
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}

		init();
	}

	/**
	 * Returns true only when a slot lists idx and its player is PREFETCHED or STARTED; a slot
	 * whose player is gone or in another state is freed to -1.
	 */
	public static boolean isPrefetched(int channel, int idx)
	{
		// check our prefetched list
		for (int p = 0; p < prefetched[channel].length; p++)
		{
			if (prefetched[channel][p] == idx)
			{
				// is there anything there ?

				if (players[channel][idx] == null)
				{
					prefetched[channel][p] = -1;
					return false;
				}
				else
				{
					// is it prefetched ?
					if (players[channel][idx] != null
							&& (players[channel][idx].getState() == Player.PREFETCHED || players[channel][idx]
									.getState() == Player.STARTED))
					{
						return true;
					}
					else
					{
						System.out
								.println(" - IS NOT PREFECTED - SCRATCHING ENTRY");
						prefetched[channel][p] = -1;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Takes the first free slot; when every slot is taken, it evicts the last one, which
	 * touchPrefetch leaves as the least recently used. With channel 1 slots [3,7,1,4,2], booking 9
	 * deallocates player 2 to give [3,7,1,4,9], and touchPrefetch then makes it [9,3,7,1,4].
	 */
	public static void bookPrefetchSlot(int channel, int next_idx)
	{
		// make sure there is a space in the prefetch array
		int length = prefetched[channel].length;
		for (int p = 0; p < length; p++)
		{
			if (prefetched[channel][p] == -1)
			{
				prefetched[channel][p] = next_idx;

				return;
			}
		}

		// not enough space - time to deallocate
		int old = prefetched[channel][length - 1];

		deallocate(channel, old);

		prefetched[channel][length - 1] = next_idx;
	}

	/**
	 * Frees every player listed in the channel's slots and marks each slot free; play calls this
	 * for the channel it is not using.
	 */
	public static void deallocate(int channel)
	{
		int length = prefetched[channel].length;
		for (int p = 0; p < length; p++)
		{
			if (prefetched[channel][p] == -1)
			{
				continue;
			}

			deallocate(channel, prefetched[channel][p]);

			prefetched[channel][p] = -1;
		}
	}

	/**
	 * Detaches the listener, releases and closes one player and sets its entry to null. An
	 * exception is swallowed and can leave the entry set.
	 */
	public static void deallocate(int channel, int old)
	{
		try
		{
			// some timing code to monitor performance
			long time = System.currentTimeMillis();

			if (players[channel][old] == null)
				return;

			players[channel][old].removePlayerListener(instance);
			players[channel][old].deallocate();
			players[channel][old].close();

			players[channel][old] = null;

			long time_deallocate = (System.currentTimeMillis() - time);

		} catch (Exception e)
		{
		}
	}

	/**
	 * Moves the entry at slot position idx to the front and shifts the earlier ones back by one,
	 * so [a,b,c] with idx 2 becomes [c,a,b]. Here idx is a slot position, not a sound index.
	 */
	public static void moveToTop(int channel, int idx)
	{
		int top = prefetched[channel][idx];

		for (int i = idx; i > 0; i--)
		{
			prefetched[channel][i] = prefetched[channel][i - 1];
		}

		prefetched[channel][0] = top;
	}

	/**
	 * The search starts at position 1 because a sound already at the front needs no move; a sound
	 * missing from the list is left alone.
	 */
	public static void touchPrefetch(int channel, int idx)
	{
		for (int p = 1; p < prefetched[channel].length; p++)
		{
			if (prefetched[channel][p] == idx)
			{
				moveToTop(channel, p);

				return;
			}
		}
	}

	/**
	 * Returns false when sound or the channel is disabled, or when no player can be created.
	 * Otherwise it returns true, even if realize or prefetch threw, because those exceptions are
	 * swallowed.
	 */
	public static boolean doPrefetch(int channel, int idx)
	{
		if (!soundEnbaled)
		{
			return false;
		}

		if (!channelEnabled[channel])
		{
			return false;
		}

		if (!isPrefetched(channel, idx))
		{
			// book a space in the prefetched list

			bookPrefetchSlot(channel, idx);

			// do we need to load the player ?
			if (players[channel][idx] == null)
			{
				long time = System.currentTimeMillis();

				boolean ok = loadSound(channel, idx);

				long time_load = (System.currentTimeMillis() - time);

				if (!ok)
					return false;
			}

			try
			{
				long time = System.currentTimeMillis();
				// Under MMAPI rules a player must be realized before getControl can return its
				// controls.
				players[channel][idx].realize();

				long time_realise = (System.currentTimeMillis() - time);

				if (volumes[channel][idx] == null)
				{
					volumes[channel][idx] = (VolumeControl) (((Controllable) players[channel][idx])
							.getControl("VolumeControl"));
				}

				if (volumes[channel][idx] == null)
				{
				}

				players[channel][idx].prefetch();

				long time_prefetch = (System.currentTimeMillis() - time)
						- time_realise;

			} catch (MediaException pe)
			{
			} catch (Exception e)
			{
			}
		}

		touchPrefetch(channel, idx);

		return true;
	}

	/**
	 * Plays at priority 0 and the channel's set volume.
	 */
	public static void play(int channel, int idx, boolean _looping)
	{
		play(channel, idx, _looping, 0);
	}

	/**
	 * Plays at the channel's set volume.
	 */
	public static void play(int channel, int idx, boolean _looping, int _priority)
	{
		play(channel, idx, _looping, _priority, volume_level[channel]);
	}

	/**
	 * Drops the request when sound or the channel is off, when the channel is playing a sound
	 * whose priority is above the request's, or when the same index fired within 500 ms. A play at
	 * 1000 ms followed by the same index at 1400 ms is ignored, while one at 1600 ms plays.
	 */
	public static void play(int channel, int idx, boolean _looping,
			int _priority, int _volume)
	{
		if (idx >= 0)
		{
			if (idx >= numSounds[channel])
			{

			}
		}

		if (!soundEnbaled)
		{
			return;
		}

		if (!channelEnabled[channel])
		{
			return;
		}

		long time = System.currentTimeMillis();

		if (playing[channel])
		{
			// a sound is currently playing - are we going to override it ?

			if (_priority < currentPriority[channel])
			{
				return;
			}
		}

		// double trigger?
		if (idx == currentSound[channel]
				&& (time - lastSoundFired[channel] <= 500L))
		{
			// we are triggering the same sound twice within 0.5 seconds
			// TODO: need to revisit this since user may trigger same sound
			// again purposefully
			return;
		}

		boolean started = false;
		try
		{
			if ((playing[channel]) && (currentSound[channel] != -1))
			{
				if (players[channel][currentSound[channel]] != null)
				{
					if (players[channel][currentSound[channel]].getState() == Player.STARTED)
					{
						players[channel][currentSound[channel]].stop();
					}
				}
				else
				{
					// if the current player is not initialized
					// call stop() to make sure the "playing"
					// flag is consistent
					stop(channel);
				}
			}

			// Only one channel sounds at a time: the other channel is stopped and all of its
			// prefetched players are freed before this one starts.
			for (int i = 0; i < 2; i++)
			{
				if (i != channel)
				{
					stop(i);
					deallocate(i);
				}
			}

			if (doPrefetch(channel, idx))
			{
				currentSound[channel] = idx;

				// re-enable this is we loop around
				players[channel][currentSound[channel]]
						.setLoopCount(_looping ? -1 : 1);

				// the volume control may be missing for this player
				if (volumes[channel][currentSound[channel]] != null)
				{
					// The level starts from channel 0's volume_level and is scaled by _volume
					// percent when _volume is positive. A level of 80 with _volume 50 gives
					// 80*50/100 = 40, while _volume 0 leaves 80.
					int desiredVolume = volume_level[0];

					if (_volume > 0)
					{
						desiredVolume *= _volume;

						desiredVolume /= 100;
					}

					volumes[channel][currentSound[channel]] = (VolumeControl) (((Controllable) players[channel][currentSound[channel]])
							.getControl("VolumeControl"));

					volumes[channel][currentSound[channel]]
							.setLevel(desiredVolume);
				}

				players[channel][currentSound[channel]].start();
				started = true;
			}
		} catch (MediaException pe)
		{
		} catch (Exception e)
		{
		}

		// These flags are set even when doPrefetch failed or start threw; playing is true only
		// when the sound started.
		lastSoundFired[channel] = time;

		currentPriority[channel] = _priority;

		playing[channel] = started;

		looping[channel] = _looping;

		paused = false;
	}

	/**
	 * Channel -1 stops both channels. The player is stopped when playing is set or when it reports
	 * STARTED; the flags are cleared in every case, and the player keeps its prefetch slot.
	 */
	public static void stop(int channel)
	{
		if (players == null)
			return;

		if (channel == -1)
		{
			for (channel = 0; channel < 2; channel++)
			{
				stop(channel);
			}
		}
		else
		{
			if ((playing[channel])
					|| (currentSound[channel] != -1
							&& players[channel][currentSound[channel]] != null && players[channel][currentSound[channel]]
							.getState() == Player.STARTED))
			{
				try
				{
					players[channel][currentSound[channel]].stop();
				} catch (MediaException pe)
				{
				} catch (Exception e)
				{
				}
			}

			playing[channel] = false;

			currentSound[channel] = -1;
		}

		paused = false;
	}

	/**
	 * Also sets nextVolume so that process does not apply the same level again; the current
	 * player's control, if there is one, changes at once.
	 */
	public static void setVolume(int channel, int vol)
	{
		if (instance == null)
		{
			instance = new SoundBank();
		}

		volume_level[channel] = vol;

		nextVolume[channel] = vol;

		MICKHYvolume = vol;

		if (currentSound[channel] != -1
				&& volumes[channel][currentSound[channel]] != null)
		{
			volumes[channel][currentSound[channel]]
					.setLevel(volume_level[channel]);
		}
	}

	public static void enableSound(boolean enabled)
	{
		soundEnbaled = enabled;

		if (!soundEnbaled)
		{
			// currently playing sound - stop playing it
			stop(-1);
		}
	}

	public static void enableChannel(int channel, boolean enabled)
	{
		channelEnabled[channel] = enabled;

		if (!channelEnabled[channel])
		{
			// currently playing sound on this channel - stop playing
			stop(channel);
		}
	}

	/**
	 * Events are compared by reference to the PlayerListener constants. On STARTED, every
	 * channel's current player gets its channel's volume_level again. On a stop, end, close or
	 * error event from a channel's current player, that channel becomes idle, except that
	 * END_OF_MEDIA on a looping channel is ignored because the player repeats.
	 */
	public void playerUpdate(Player player, String event, Object eventData)
	{
		if (event == PlayerListener.STARTED)
		{
			for (int channel = 0; channel < 2; channel++)
			{
				if (currentSound[channel] == -1
						|| volumes[channel][currentSound[channel]] == null)
				{
					continue;
				}

				// apply the channel volume to the current player
				volumes[channel][currentSound[channel]]
						.setLevel(volume_level[channel]);
			}
		}
		if (event == PlayerListener.STOPPED
				|| event == PlayerListener.END_OF_MEDIA
				|| event == PlayerListener.CLOSED || event == PlayerListener.ERROR)
		{
			for (int channel = 0; channel < 2; channel++)
			{
				if (currentSound[channel] < 0)
					continue;
				if (players[channel][currentSound[channel]] == player)
				{
					if (looping[channel])
					{
						if (event != PlayerListener.END_OF_MEDIA)
						{
							playing[channel] = false;
							currentSound[channel] = -1;
						}
					}
					else
					{
						playing[channel] = false;
						currentSound[channel] = -1;
					}
				}
			}
		}
	}

	public static void serialStop(int channel)
	{
		nextMidiTrack[channel] = midiStop;
	}

	/**
	 * The queued play is started by process at volume 100, so its level equals channel 0's
	 * volume_level.
	 */
	public static void serialPlay(int channel, int track, boolean _looping,
			int _priority)
	{
		nextMidiTrack[channel] = track;

		isNextLooping[channel] = _looping;

		nextMidiPriority[channel] = _priority;
	}

	/**
	 * Applies the current volume_level to the control at once; the new value reaches volume_level
	 * only when process calls setVolume.
	 */
	public static void serialSetVolume(int channel, int vol)
	{
		nextVolume[channel] = vol;

		MICKHYvolume = vol;

		try
		{
			if (currentSound[channel] != -1
					&& volumes[channel][currentSound[channel]] != null)
			{
				volumes[channel][currentSound[channel]]
						.setLevel(volume_level[channel]);
			}
		} catch (Exception e)
		{
		}

		System.out.println("serialsetVolume=" + nextVolume[channel] + "__"
				+ (vol) + "__" + (channel));
	}

	/**
	 * Does nothing until the players array exists. For each channel it applies a queued volume,
	 * then at most one queued stop or play, and resets the track request to midiDoNothing so the
	 * request runs once.
	 */
	public static void process()
	{
		if (players == null)
			return;

		int totalPlayerCount = 0;

		for (int channel = 0; channel < 2; channel++)
		{
			if (nextVolume[channel] != volume_level[channel])
			{
				setVolume(channel, nextVolume[channel]);
			}

			if (nextMidiTrack[channel] == midiStop)
			{
				stop(channel);
				nextMidiTrack[channel] = midiDoNothing;
			}
			else if (nextMidiTrack[channel] != midiDoNothing)
			{
				play(channel, nextMidiTrack[channel],
						isNextLooping[channel], nextMidiPriority[channel],
						100);

				nextMidiTrack[channel] = midiDoNothing;
			}

			int playerCount = 0;

			// loop through array players
			// A channel the game never gave sounds to (fishing uses channel 0 only) has no players.
			for (int i = 0; players[channel] != null && i < players[channel].length; i++)
			{
				if (players[channel][i] != null)
				{
					playerCount++;
				}
			}

			totalPlayerCount += playerCount;
		}
	}
}
