/*
 * Plays one music track at a time through MMAPI on channel 0; every method that takes a channel
 * does nothing for any other value. Callers record requests with queueTrack, queueStop and
 * setDefaultVolume, and applyPending carries them out in one place: volume first, then the stop or
 * the play. A new track tears down the old Player and builds a new one from a bundled resource,
 * choosing the type by file extension; replaying the current track rewinds it instead.
 */
package com.dorbeno.j2me;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager
  implements PlayerListener
{
  /**
   * Created on the first setTrackList call and registered as each player's listener.
   */
  private static SoundManager instance = null;
  
  public static boolean enabled = true;
  
  /**
   * Passed to VolumeControl.setLevel, which takes 0 to 100.
   */
  public static int volume = 50;
  
  private static Player player;
  
  /**
   * -1 when no player is loaded; playTrack compares against it to choose between reloading and
   * rewinding.
   */
  public static int currentTrack = -1;
  
  private static VolumeControl volumeControl;
  
  /**
   * A name that matches several extensions takes the type of the last match.
   */
  private static final String[][] mimeTypes = { { ".amr", "audio/amr" }, { ".mid", "audio/midi" } };
  
  private static String[] trackNames;
  
  // -1 requests a stop, -2 means nothing is pending
  private static int pendingTrack = -2;
  
  /**
   * Starts equal to volume, so the first applyPending does not change the level.
   */
  public static int pendingVolume = volume;
  
  public static boolean pendingLoop;
  
  public static void setTrackList(int channel, String[] names)
  {
    if (channel != 0) {
      return;
    }
    trackNames = names;
    if (instance == null) {
      instance = new SoundManager();
    }
    // Resetting currentTrack forces the next play to reload from the new list, even for the same
    // index.
    currentTrack = -1;
  }
  
  private static boolean loadTrack(int track)
  {
    // Any old player is stopped and closed before the new one is made; errors during teardown are
    // ignored.
    if (player != null) {
      try
      {
        player.removePlayerListener(instance);
        player.stop();
        player.deallocate();
        player.close();
        player = null;
      }
      catch (MediaException localMediaException) {}catch (Exception localException) {}
    }
    volumeControl = null;
    String mimeType = null;
    InputStream stream = null;
    try
    {
      for (int i = 0; i < mimeTypes.length; i++) {
        if (trackNames[track].endsWith(mimeTypes[i][0])) {
          mimeType = mimeTypes[i][1];
        }
      }
      // The == test works because mimeType can only hold the same literals as the table, so MIDI tracks
      // are rejected and only .amr plays.
      if (mimeType == "audio/midi") {
        return false;
      }
      if (mimeType == "audio/x-wav") {
        return false;
      }
      if (mimeType == null) {
        return false;
      }
      // The resource is looked up relative to GameApp2's class.
      stream = GameApp2.instance.getClass().getResourceAsStream(trackNames[track]);
      if (stream == null) {
        return false;
      }
      player = Manager.createPlayer(stream, mimeType);
      if (player != null)
      {
        player.addPlayerListener(instance);
        // realize and prefetch run here so the player is ready before playTrack starts it.
        player.realize();
        player.prefetch();
        // volumeControl stays null if the player offers none, and every use checks for that.
        volumeControl = ((VolumeControl)((Controllable)player).getControl("VolumeControl"));
      }
    }
    catch (MediaException localMediaException)
    {
      // Clears any half-built player and closes the stream, and resets currentTrack so the next
      // play tries a fresh load.
      releaseFailedLoad(stream);
      return false;
    }
    catch (Exception localException)
    {
      releaseFailedLoad(stream);
      return false;
    }
    currentTrack = track;
    return true;
  }
  
  private static void releaseFailedLoad(InputStream stream)
  {
    if (player != null)
    {
      player.close();
      player = null;
    }
    volumeControl = null;
    currentTrack = -1;
    if (stream != null) {
      try
      {
        stream.close();
      }
      catch (Exception localException) {}
    }
  }
  
  public static void stop()
  {
    if (player != null) {
      try
      {
        player.removePlayerListener(instance);
        player.stop();
        player.deallocate();
        player.close();
        player = null;
      }
      catch (MediaException localMediaException) {}catch (Exception localException) {}
    }
    volumeControl = null;
    currentTrack = -1;
    GameApp2.lastTimeMillis = System.currentTimeMillis();
  }
  
  private static void playTrack(int channel, int track, boolean loop)
  {
    if ((!enabled) || (channel != 0)) {
      return;
    }
    try
    {
      // A different index loads a new player; the same index rewinds the existing one to the
      // start.
      if (track != currentTrack)
      {
        if (!loadTrack(track)) {
          return;
        }
      }
      else
      {
        player.stop();
        player.setMediaTime(0L);
      }
      // A loop count of -1 repeats without end and 1 plays once; the stored volume is reapplied
      // after each start.
      player.setLoopCount(loop ? -1 : 1);
      player.start();
      if (volumeControl != null) {
        volumeControl.setLevel(volume);
      }
    }
    catch (MediaException localMediaException) {}catch (Exception localException) {}
  }
  
  private static void stopMusic(int channel)
  {
    if (channel != 0) {
      return;
    }
    stop();
  }
  
  private static void setVolume(int channel, int level)
  {
    if (channel != 0) {
      return;
    }
    volume = level;
    if (volumeControl != null) {
      volumeControl.setLevel(volume);
    }
  }
  
  public static void setEnabled(boolean on)
  {
    // Disabling stops the current music. Enabling does not restart it, and playTrack does nothing
    // while disabled.
    enabled = on;
    if (!enabled) {
      stopMusic(0);
    }
  }
  
  /**
   * Player events are ignored.
   */
  public final void playerUpdate(Player paramPlayer, String paramString, Object paramObject) {}
  
  public static void queueStop(int channel)
  {
    if (channel != 0) {
      return;
    }
    pendingTrack = -1;
  }
  
  public static void queueTrack(int channel, int track, boolean loop)
  {
    if (channel != 0) {
      return;
    }
    pendingTrack = track;
    pendingLoop = loop;
  }
  
  public static void setDefaultVolume(int channel, int level)
  {
    if (channel != 0) {
      return;
    }
    pendingVolume = level;
  }
  
  public static void applyPending()
  {
    // The volume is applied whenever it differs, even when no track is pending.
    if (pendingVolume != volume) {
      setVolume(0, pendingVolume);
    }
    if (pendingTrack == -1)
    {
      stopMusic(0);
    }
    else
    {
      if (pendingTrack == -2) {
        return;
      }
      playTrack(0, pendingTrack, pendingLoop);
    }
    // Resetting to -2 keeps a later call from restarting the same track.
    pendingTrack = -2;
  }
}
