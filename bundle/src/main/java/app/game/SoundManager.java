/*
 * Plays one audio resource at a time through a single MMAPI Player and picks its MIME type from
 * the file name's extension. queueTrack, requestStop and setVolume only record a request. update
 * applies the latest request, so nothing is heard until update runs. update also restarts a
 * looping track once its player has dropped back to a stopped state.
 */
package app.game;

import com.dorbeno.j2me.lib.sys.Application2;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener {
  /**
   * Index into resourceNames of the track held by player, or -1 when none is held.
   */
  public static int currentIndex = -1;

  private static boolean enabled = true;

  private static int volume = 100;

  private static int savedVolume = 100;

  /**
   * Each pair maps a file-name suffix to the MIME type passed to Manager.createPlayer.
   */
  private static final String[][] extensionMimeTypes = {
      {".amr", "audio/amr"},
      {".mid", "audio/midi"}
  };

  private static String[] resourceNames;

  private static Player player;

  private static VolumeControl volumeControl;

  private static final int COMMAND_NONE = -2;

  private static final int COMMAND_STOP = -1;

  /**
   * Holds COMMAND_NONE, COMMAND_STOP or a track index of zero or more, waiting for the next
   * update.
   */
  private static int pendingCommand = COMMAND_NONE;

  /**
   * Last track index that update started, kept so that update can restart it when looping.
   */
  private static int currentCommand = -1;

  private static boolean looping;

  public static int requestedVolume = volume;

  public static void initialize(final int storeType, final String[] soundNames) {
    // Only store type 0 is set up, and any other type leaves resourceNames unchanged.
    if (storeType != 0) {
      return;
    }

    resourceNames = soundNames;

    if (instance == null) {
      instance = new SoundManager();
    }

    currentIndex = -1;
  }

  private static boolean loadTrack(final int index) {
    if (player != null) {
      try {
        player.stop();
        player.close();
        player.deallocate();
        player = null;
      } catch (final javax.microedition.media.MediaException _exception) {
      } catch (final Exception _ignored) { }
    }

    volumeControl = null;

    try {
      String detectedMimeType = null;

      int i = 0;
      // The loop does not stop at a match, so the last matching suffix wins. For example, "a.mid"
      // gives "audio/midi".
      while (i < extensionMimeTypes.length) {
        if (resourceNames[index].endsWith(extensionMimeTypes[i][0])) {
          detectedMimeType = extensionMimeTypes[i][1];
        }
        i++;
      }

      if (detectedMimeType == null) {
        return false;
      }

      final InputStream resourceStream = Application2.instance.getClass().getResourceAsStream(resourceNames[index]);

      if (resourceStream == null) {
        return false;
      }
      player = Manager.createPlayer(resourceStream, detectedMimeType);
      if (player != null) {
        player.realize();
        // The control can be null when the player offers none, which is why every later use checks
        // for null.
        volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
        player.prefetch();
      }
    } catch (final javax.microedition.media.MediaException _ignored) {
    } catch (final IOException _exception) {
    } catch (final Exception _ignored) { }

    // Only a track whose player was created is recorded in currentIndex, so a track that failed
    // to load is loaded again when it is next requested.
    if (player == null) {
      currentIndex = -1;
      return false;
    }
    currentIndex = index;
    return true;
  }

  public static void stopPlayback() {
    if (player != null) {
      try {
        player.stop();
        player.close();
        player = null;
      } catch (final javax.microedition.media.MediaException _exception) {
      } catch (final Exception _ignored) { }
    }

    volumeControl = null;
    currentIndex = -1;
    Application2.collectGarbage();
  }

  private static void playTrack(final int storeType, final int index, final boolean repeat) {
    if (!enabled) {
      return;
    }

    try {
      // Asking again for the loaded track rewinds the existing player rather than creating a new
      // one.
      if (index != currentIndex) {
        if (!loadTrack(index)) {
          return;
        }
      } else {
        player.stop();
        player.setMediaTime(0L);
      }

      // A loop count of 1 plays the track once, and repeats come from update.
      player.setLoopCount(1);

      if (volumeControl != null) {
        // The current volume is set on every start, because a newly created player has its own
        // level.
        volumeControl.setLevel(volume);
      }
      player.start();
    } catch (final javax.microedition.media.MediaException _ignored) {
    } catch (final Exception _ignored) { }
  }

  public static void halt(final int i) {
    stopPlayback();
  }

  public static void setEnabled(final boolean on) {
    // While the sound manager is disabled, playTrack returns at once, so queued tracks are used up
    // by update without being played.
    enabled = on;
    if (!on) {
      stopPlayback();
    }
  }

  public final void playerUpdate(final Player p, final String event, final Object eventData) {
  }

  private static SoundManager instance = null;

  /**
   * Only channel 0 has a player (initialize sets up store type 0 only); switching it off stops
   * what it plays.
   */
  public static void setChannelEnabled(final int i, final boolean on) {
    if (i == 0 && !on) {
      stopPlayback();
    }
  }

  public static void requestStop(final int i) {
    pendingCommand = COMMAND_STOP;
  }

  public static void queueTrack(final int i, final int trackIndex, final boolean loop) {
    // A later request replaces an earlier one. For example, queueTrack then requestStop before
    // update results only in a stop.
    pendingCommand = trackIndex;
    looping = loop;
  }

  public static void setVolume(final int i, final int newVolume) {
    requestedVolume = newVolume;
  }

  public static void update() {
    if (requestedVolume != volume) {
      volume = requestedVolume;
      // savedVolume follows every applied change.
      savedVolume = volume;
      if (volumeControl != null) {
        volumeControl.setLevel(volume);
      }
    }

    if (pendingCommand == COMMAND_STOP) {
      stopPlayback();
      pendingCommand = COMMAND_NONE;
    } else if (pendingCommand != COMMAND_NONE) {
      currentCommand = pendingCommand;
      playTrack(0, pendingCommand, looping);
      pendingCommand = COMMAND_NONE;
    }

    // A player back in the prefetched (300) or realized (200) state has stopped; restart it when looping unless it is track 4
    if (player != null && looping) {
      final int state = player.getState();
      // The same index is still loaded here, so playTrack takes the rewind path and starts the
      // track again.
      if (state == Player.PREFETCHED) {
        if (currentCommand != 4) {
          playTrack(0, currentCommand, looping);
        }
      } else if (state == Player.REALIZED) {
        if (currentCommand != 4) {
          // stopPlayback sets currentIndex to -1, so playTrack reloads the track from its
          // resource.
          stopPlayback();
          playTrack(0, currentCommand, looping);
        }
      }
    }
  }
}
