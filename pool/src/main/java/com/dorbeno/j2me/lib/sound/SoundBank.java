/*
 * Plays sound resources through one MMAPI Player kept in static fields, switching between numbered
 * tracks named by setTracks. loadTrack closes any previous player, then creates, realizes and
 * prefetches a new one, picking the MIME type from the file extension. On channel 1, play treats
 * the last track as a sheet of segments: it seeks to startTimes[index], and stopIfFinished, when
 * called, stops playback once media time reaches endTimes[index]. setTracks must come before play,
 * since loadTrack indexes trackNames, and setTimes must come before channel-1 playback. A priority
 * value and a 500 ms repeat window decide whether a new segment may interrupt the current one.
 */
package com.dorbeno.j2me.lib.sound;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * setTracks creates the single instance; playerUpdate ignores every event, so playback state is
 * only learned by polling the player.
 */
public final class SoundBank implements PlayerListener {
	
	private static long[] startTimes;
	private static long[] endTimes;
	private static String[] trackNames;
	/**
	 * Segment index within the last track; stopAll sets it to -1.
	 */
	private static int playingIndex;
	private static long lastPlayTime;
	/**
	 * Priority of the last started playback; -1 lets any new segment interrupt.
	 */
	private static int priority;
	/**
	 * Index of the track loaded into the player, or -1 after stopAll, setTracks or a load that
	 * found no format or resource.
	 */
	private static int currentIndex;
	private static int trackCount;
	private static int lastIndex;
	private static int volume;
	private static SoundBank instance;
	private static final String[][] formatTable;
	private static Player player;
	private static VolumeControl volumeControl;
	public static int masterVolume;
	private static boolean enabled;
	
	static {
		priority = -1;
		currentIndex = -1;
		trackCount = 0;
		lastIndex = 0;
		volume = 100;
    	instance = null;
    	// Maps a file extension to the MIME type passed to Manager.createPlayer; if a name matched
    	// several rows, the later row would win.
    	formatTable = new String[][] { { ".amr", "audio/amr" }, { ".mid", "audio/midi" } };
    	masterVolume = SoundBank.volume;
    	enabled = true;
    	lastPlayTime = -1L;
    	SoundBank.player = null;
    	SoundBank.volumeControl = null;
    	playingIndex = 0;
	}

	public final void playerUpdate (final Player player, final String eventName, final Object o) {
    }

	public static void setTracks (final String[] trackNames) {
		SoundBank.trackNames = trackNames;
		// For example, five names give trackCount 5 and lastIndex 4, the segment track.
		SoundBank.lastIndex = (SoundBank.trackCount = trackNames.length) - 1;
		if (SoundBank.instance == null) {
			SoundBank.instance = new SoundBank();
		}
		// Forces the next play to load its track even if the index matches the old one.
		SoundBank.currentIndex = -1;
	}
	
	
	/**
	 * makes sure the last track, which holds the timed segments, is loaded
	 */
	public static void update (final int channel, final int data) {
		if (currentIndex != lastIndex) {
			loadTrack(lastIndex);
		}
	}
	
	public static void stopUnless (final boolean b) {
		if (!b) {
			stopAll();
		}
	}
	
	public static void setTimes (final long[] startTimes, final long[] endTimes) {
		SoundBank.startTimes = startTimes;
		SoundBank.endTimes = endTimes;
	}
	
	private static boolean loadTrack (final int currentIndex) {
        if (SoundBank.player != null) {
        	try {
        		SoundBank.player.stop();
        		SoundBank.player.deallocate();
        		SoundBank.player.close();
        		SoundBank.player = null;
            }
            catch (MediaException ex) {}
            catch (Exception ex2) {}
        }
        SoundBank.volumeControl = null;
        // Cleared before loading so an early false return leaves no stale index.
        SoundBank.currentIndex = -1;
        String s = null;
        try {
	    	for (int i = 0; i < SoundBank.formatTable.length; ++i) {
		    	if (SoundBank.trackNames[currentIndex].endsWith(SoundBank.formatTable[i][0])) {
		    		s = SoundBank.formatTable[i][1];
		    	}
		    }
        	// An extension missing from formatTable returns false, so play gives up without
        	// starting anything.
        	if (s == null) {
        		return false;
            }
	    	final InputStream resourceAsStream = Application.instance.getClass().getResourceAsStream(SoundBank.trackNames[currentIndex]);
	    	if (resourceAsStream == null) {
	    		return false;
            }
	    	try {
	    		SoundBank.player = Manager.createPlayer(resourceAsStream, s);
	    	}
	    	catch (Exception ex) {
	    		// The stream is closed here, then the exception is rethrown to the outer catches.
	    		resourceAsStream.close();
	    		throw ex;
	    	}
	    	if (SoundBank.player != null) {
	    		SoundBank.player.realize();
	    		// getControl needs a realized player; the result may be null, which play and
	    		// setVolume check.
	    		SoundBank.volumeControl = (VolumeControl)((Controllable)SoundBank.player).getControl("VolumeControl");
	    		SoundBank.player.prefetch();
	        }
        }
        catch (MediaException ex3) {}
        catch (IOException ex4) {}
        catch (Exception ex5) {}
        
        SoundBank.currentIndex = currentIndex;
        return true;
    }
	
	public static void stopAll () {
		if (SoundBank.player != null) {
			try {
				SoundBank.player.stop();
				SoundBank.player.deallocate();
				SoundBank.player.close();
				SoundBank.player = null;
			}
			catch (MediaException ex) {}
			catch (Exception ex) {}
		}
		SoundBank.player = null;
		SoundBank.volumeControl = null;
		SoundBank.currentIndex = -1;
		SoundBank.playingIndex = -1;
		Application.collectGarbage();
	}
	
	public static int getCurrentIndex () {
		// While the segment track is loaded, callers get the segment index rather than the track
		// index.
		if (SoundBank.currentIndex == SoundBank.lastIndex) {
			return SoundBank.playingIndex;
		}
		return SoundBank.currentIndex;
	}
	
	/**
	 * plays a track; on channel 1 a timed segment of the last track is played instead
	 */
	public static void play (final int channel, final int index, final boolean b, final int priority, final int volume) {
		if (!SoundBank.enabled) {
			return;
        }
        final long currentTimeMillis = System.currentTimeMillis();
        final PrintStream out = System.out;
        String s = "UNKNOWN";
        if (SoundBank.player != null) {
        	// The case values are Player's state constants; the name is only used for the log
        	// line.
        	switch (SoundBank.player.getState()) {
        		case 400: {
        			s = "STARTED";
                    break;
                }
        		case 0: {
        			s = "CLOSED";
                    break;
                }
        		case 100: {
        			s = "UNREALIZED";
                    break;
                }
        		case 200: {
        			s = "REALIZED";
                    break;
                }
        		case 300: {
        			s = "PREFETCHED";
                    break;
                }
            }
        }
        else {
        	s = "NULL";
        }
        out.println(new StringBuffer().append("SoundBank: playing ").append(index).append(" current player state ").append(s).toString());
        try {
        	if (channel == 1) {
        		if (SoundBank.currentIndex != SoundBank.lastIndex) {
        			// The first channel-1 request only loads the segment track, then falls through
        			// to seek and start with no priority check.
        			loadTrack(SoundBank.lastIndex);
                }
        		else {
        			// A request with lower priority than the current playback is dropped.
        			if (priority < SoundBank.priority) {
        				return;
                    }
        			// For example, the same segment asked for 300 ms after its last start is
        			// ignored, while after 600 ms it restarts.
        			if (index == SoundBank.playingIndex && currentTimeMillis - SoundBank.lastPlayTime <= 500L) {
        				return;
                    }
        			SoundBank.player.stop();
                }
            }
        	else if (index != SoundBank.currentIndex) {
        		if (!loadTrack(index)) {
        			return;
                }
            }
        	else {
        		// Same track as loaded: rewinds instead of reloading.
        		SoundBank.player.stop();
        		SoundBank.player.setMediaTime(0L);
            }
        	if (channel == 1) {
        		SoundBank.playingIndex = index;
        		SoundBank.player.setMediaTime(SoundBank.startTimes[index]);
            }
        	// A loop count of -1 repeats without end.
        	SoundBank.player.setLoopCount(b ? -1 : 1);
        	if (SoundBank.volumeControl != null) {
        		int level = SoundBank.masterVolume;
        		if (volume > 0) {
        			// For example, masterVolume 80 and volume 50 give level 40; a volume of 0 or
        			// less uses the master level unscaled.
        			level = level * volume / 100;
                }
        		SoundBank.volumeControl.setLevel(level);
            }
        	SoundBank.player.start();
        	// Priority and time are recorded only once start has returned without throwing.
        	SoundBank.priority = priority;
        	SoundBank.lastPlayTime = currentTimeMillis;
        }
        catch (MediaException ex2) {}
        catch (Exception ex3) {}
    }
	
	
	public static void shutdown () {
		stopAll();
	 }
	
	public static void setVolume (final int channel, final int volume) {
		// Applies the new level to the current player at once, without any per-play scaling.
		SoundBank.masterVolume = volume;
		SoundBank.volume = volume;
		if (SoundBank.volumeControl != null) {
			SoundBank.volumeControl.setLevel(SoundBank.masterVolume);
		}
	}
	
	public static void setEnabled(final boolean b) {
		// Disabling stops current playback, and play returns early while disabled.
		if (!(SoundBank.enabled = b)) {
			stopAll();
		}
	}
	
	public static void stopIfFinished () {
		// Only applies to channel-1 segments; end times share the player's media-time units, the
		// same ones startTimes uses for setMediaTime.
		if (SoundBank.currentIndex == SoundBank.lastIndex && SoundBank.playingIndex != -1) {
			final long n = SoundBank.endTimes[SoundBank.playingIndex];
    		try {
    			final long mediaTime = SoundBank.player.getMediaTime();
    			if (mediaTime >= n) {
    				SoundBank.player.stop();
    				// Resetting priority lets the next segment start whatever its priority.
    				SoundBank.priority = -1;
    			}
    		}
    		catch (MediaException ex) {}
    		catch (Exception ex2) {}
		}
	}
}
