/*
 * Plays one sound at a time on channel 0 through a single MMAPI Player, and calls for any other
 * channel do nothing. play() rewinds and restarts the held player when the same index is asked for
 * again. Otherwise loadSound closes the old player and builds a new one from a classpath resource,
 * with its content type chosen by file suffix. Volume setters only record values in the static
 * fields, and resume() replays or stops according to pendingSound.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener
{
	// File extension to content type
	private static final String[][] mimeTypes =
	{
	{ ".amr", "audio/amr" },
	{ ".mid", "audio/midi" } };

	private static String[] soundFiles;

	public static Player player;

	/**
	 * -2 means nothing is pending, -1 means resume() should stop playback, and any other value is
	 * a sound index to replay.
	 */
	private static int pendingSound = -2;

	public static int maxVolume = 100;

	public static int mediaState = 0;

	public static boolean soundEnabled = true;

	public static int volume = maxVolume;

	/**
	 * -1 means no player is loaded. play() compares against this to decide between reuse and a
	 * reload.
	 */
	public static int currentSound = -1;

	public static int savedVolume = volume;

	/**
	 * Loop flag that resume() uses when it replays pendingSound.
	 */
	public static boolean looping;

	/**
	 * Closes any current player first, so only one Player is held at a time. Returns false for an
	 * unknown file suffix, a missing resource or a media failure; a media failure is swallowed,
	 * releases the resource and leaves no sound recorded as current.
	 */
	private static boolean loadSound(int index)
	{
		if (player != null)
		{
			try
			{
				player.stop();
				player.close();
				player.deallocate();
				player = null;
			}
			catch (MediaException e)
			{
				;
			}
			catch (Exception e)
			{
				;
			}
		}

		InputStream stream = null;
		try
		{
			String contentType = null;

			// Every suffix is checked, and the last match sets the type.
			for (int i = 0; i < mimeTypes.length; ++i)
			{
				if (soundFiles[index].endsWith(mimeTypes[i][0]))
				{
					contentType = mimeTypes[i][1];
				}
			}

			if (contentType == null)
			{
				return false;
			}

			if ((stream = ((Object) Application.instance).getClass().getResourceAsStream(soundFiles[index])) == null)
			{
				return false;
			}

			player = Manager.createPlayer(stream, contentType);
			if (player != null)
			{
				// Realizing and prefetching here moves loading cost out of start().
				player.realize();
				player.prefetch();
			}

			currentSound = index;
			return true;
		}
		catch (MediaException e)
		{
			;
		}
		catch (IOException e)
		{
			;
		}
		catch (Exception e)
		{
			;
		}

		// Reached only after an exception: it drops the half-built player and stream.
		if (player != null)
		{
			player.close();
			player = null;
		}
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (IOException e)
			{
				;
			}
		}
		currentSound = -1;
		return false;
	}

	/**
	 * Unlike loadSound's teardown, this does not call deallocate, and it resets currentSound even
	 * if closing throws.
	 */
	private static void stopAndRelease()
	{
		if (player != null)
		{
			try
			{
				player.stop();
				player.close();
				player = null;
			}
			catch (MediaException e)
			{
				;
			}
			catch (Exception e)
			{
				;
			}
		}

		currentSound = -1;
		Application.gc();
	}

	public static void play(int channel, int index, boolean loop)
	{
		if (soundEnabled)
		{
			if (channel == 0)
			{
				try
				{
					if (index != currentSound)
					{
						if (!loadSound(index))
						{
							return;
						}
					}
					else
					{
						// Rewinding lets a repeated request restart the same sound. Stopping first
						// matters because MMAPI rejects setLoopCount on a started player.
						player.stop();
						player.setMediaTime(0L);
					}

					// In MMAPI a loop count of -1 repeats without end, and 1 plays once.
					player.setLoopCount(loop ? -1 : 1);
					player.start();
				}
				catch (MediaException e)
				{
					;
				}
				catch (Exception e)
				{
					;
				}

			}
		}
	}

	public static void stopAll(int channel)
	{
		if (channel == 0)
		{
			stopAndRelease();
		}
	}

	/**
	 * Writes the value to volume, savedVolume and maxVolume together; the Player's own volume is
	 * not touched here.
	 */
	private static void setVolume(int channel, int value)
	{
		if (channel == 0)
		{
			volume = value;
			savedVolume = volume;
			maxVolume = volume;
		}
	}

	/**
	 * Disabling also stops and releases the current player. Enabling does not replay anything.
	 */
	public static void setSoundEnabled(boolean enabled)
	{
		soundEnabled = enabled;
		if (!soundEnabled)
		{
			stopAll(0);
		}
	}

	@Override
	public final void playerUpdate(Player source, String event, Object data)
	{
	}

	/**
	 * Restores savedVolume if it differs, then acts on pendingSound once and resets it to -2, so a
	 * second call does nothing.
	 */
	public static void resume()
	{
		if (savedVolume != volume)
		{
			setVolume(0, savedVolume);
		}

		if (pendingSound == -1)
		{
			stopAll(0);
			pendingSound = -2;
		}
		else if (pendingSound != -2)
		{
			play(0, pendingSound, looping);
			pendingSound = -2;
		}
	}
}
