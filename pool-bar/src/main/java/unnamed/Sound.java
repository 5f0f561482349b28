/*
 * Plays music tracks through one MMAPI Player at a time, all held in static state. load must run
 * first: it stores the resource names and creates the single listener instance that each player is
 * registered with. playTrack either loads the track through loadTrack or rewinds the one already
 * loaded, then applies the stored volume and starts it. stopAll and stop(0) release the player.
 * The volume is applied again when the player reports STARTED, and restoreState reapplies a saved
 * volume and carries out a pending stop or track.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class Sound implements PlayerListener {

    private static Player player;
    private static int defaultVolume;
    private static VolumeControl volumeControl;
    private static Sound instance;
    private static boolean soundEnabled;
    public static int volume;
    public static int currentTrack;
    private static int trackCount;
    private static final String[][] mimeTypes;
    private static String[] trackNames;
    private static int pendingTrack;
    private static int savedVolume;

    static {
        defaultVolume = 100;
        instance = null;
        soundEnabled = true;
        volume = defaultVolume;
        currentTrack = -1;
        trackCount = 0;
        // Each row pairs a file extension with the MIME type given to Manager.createPlayer; a name
        // that ends in neither extension cannot be played.
        mimeTypes = new String[][]{{".amr", "audio/amr"}, {".mid", "audio/midi"}};
        // For restoreState, -2 means nothing is pending, -1 means a pending stop, and any other
        // value is a track index to play.
        pendingTrack = -2;
        savedVolume = volume;
    }

    /**
     * Must run before any playTrack, because loadTrack reads trackNames and registers instance as
     * the listener; calling it again replaces the list and forgets the current track.
     */
    public static void load(int unused, String[] tracks) {
        trackNames = tracks;
        trackCount = tracks.length;
        if (instance == null) {
            instance = new Sound();
        }
        currentTrack = -1;
    }

    /**
     * Any previous player is released first, so only one exists at a time. An unknown extension or
     * a missing resource returns false with currentTrack reset, as no track is loaded.
     */
    private static boolean loadTrack(int index) {
        if (player != null) {
            try {
                player.removePlayerListener(instance);
                player.stop();
                player.close();
            } catch (MediaException ex) {
            } catch (Exception ex) {}
            player = null;
        }
        volumeControl = null;
        currentTrack = -1;
        boolean loaded = false;
        try {
            String mime = null;
            // The loop does not stop at the first match, so if a name matched more than one row,
            // the last matching row would win.
            for (int i = 0; i < mimeTypes.length; i++) {
                if (trackNames[index].endsWith(mimeTypes[i][0])) {
                    mime = mimeTypes[i][1];
                }
            }
            if (mime == null) {
                return false;
            }
            InputStream is = Cache.instance.getClass().getResourceAsStream(trackNames[index]);
            if (is == null) {
                return false;
            }
            try {
                // If createPlayer throws, the stream is closed here and the exception is rethrown
                // to the outer catches, which leave loaded false.
                player = Manager.createPlayer(is, mime);
            } catch (Exception ex) {
                is.close();
                throw ex;
            }
            if (player != null) {
                player.addPlayerListener(instance);
                // getControl is called only after realize, and prefetch readies the media so that
                // start can begin sooner.
                player.realize();
                volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
                player.prefetch();
            }
            loaded = true;
        } catch (MediaException ex) {
        } catch (IOException ex) {
        } catch (Exception ex) {
        }
        // A player that failed to load is dropped, so a later play loads the track again.
        if (!loaded) {
            if (player != null) {
                player.close();
            }
            player = null;
            volumeControl = null;
            currentTrack = -1;
            return false;
        }
        currentTrack = index;
        return true;
    }

    public static void stopAll() {
        if (player != null) {
            try {
                player.removePlayerListener(instance);
                player.stop();
                player.close();
                player = null;
            } catch (MediaException ex) {
            } catch (Exception ex) {}
        }
        volumeControl = null;
        currentTrack = -1;
        Cache.freeMemory();
    }

    public static void playTrack(int unused, int index, boolean loop) {
        if (!soundEnabled) {
            return;
        }
        try {
            // The track is reloaded only when the index differs or there is no player; replaying
            // the current track just stops it and rewinds it to 0, keeping the prefetched player.
            if (index != currentTrack || player == null) {
                if (!loadTrack(index)) {
                    return;
                }
            } else {
                player.stop();
                player.setMediaTime(0L);
            }
            // MMAPI takes -1 as endless looping and 1 as a single play.
            player.setLoopCount(loop ? -1 : 1);
            if (volumeControl != null) {
                volumeControl.setLevel(volume);
            }
            player.start();
            return;
        } catch (MediaException ex) {
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Any nonzero value is ignored; only stop(0) releases the player.
     */
    public static void stop(int value) {
        if (value != 0) {
            return;
        }
        stopAll();
    }

    public static void setVolume(int unused, int level) {
        volume = level;
        savedVolume = level;
        defaultVolume = level;
        // MMAPI clamps the applied level to 0..100, but volume keeps the value as it was given.
        if (volumeControl != null) {
            volumeControl.setLevel(volume);
        }
    }

    public static void setEnabled(boolean enabled) {
        soundEnabled = enabled;
        if (!enabled) {
            stop(0);
        }
    }

    public final void playerUpdate(Player player2, String event, Object data) {
        // The level is set again once playback has actually begun, in addition to the set made
        // just before start.
        if (event == PlayerListener.STARTED && volumeControl != null) {
            volumeControl.setLevel(volume);
        }
    }

    public static void restoreState() {
        // Reapplies savedVolume when it differs from volume, which also updates the live control.
        if (savedVolume != volume) {
            setVolume(0, savedVolume);
        }
        if (pendingTrack == -1) {
            stop(0);
            pendingTrack = -2;
        } else if (pendingTrack != -2) {
            playTrack(0, pendingTrack, false);
            pendingTrack = -2;
        }
    }
}
