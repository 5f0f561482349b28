/*
 * Wraps one MIDP media Player per sound resource and keeps static state about which sound is
 * current. loadSounds builds the fixed set; playMusic makes a sound current and starts it, and
 * playerUpdate restarts the current sound when its player ends or stops, unless a start is pending
 * or it is still marked started. Volume flows from setVolume, which maps a 0 to 3 setting onto a 0
 * to 100 level, through applyVolume to every player, while syncVolume adopts a level changed on a
 * player itself. The sound select effect is the only non-looping sound that startSound will play,
 * and soundFinished and pendingSound track it.
 */
package com.dorbeno.j2me.engine;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundFx implements PlayerListener
{
    /**
     * Zero means muted: startSound returns at once, and playMusic only sets pendingStart.
     */
    public static int volumeSetting;

    /**
     * The last level passed to applyVolume, on the 0 to 100 scale of VolumeControl.
     */
    public static int masterVolume;

    private Player player;

    /**
     * Copied from the constructor's isMusic flag; startSound plays a non-looping sound only if it
     * is the sound select effect.
     */
    private boolean looping;

    private String resourceName;

    public static SoundFx menuMusic, nightclubMusic, countryClubMusic,
            penthouseMusic, cruiseShipMusic, winSound, loseSound;

    private static SoundFx characterSelectMusic;

    public static SoundFx soundSelectSound, currentSound, pendingSound;

    /**
     * True once startSound has started the current sound, and cleared when it is stopped;
     * playerUpdate skips its restart while this is set.
     */
    public static boolean soundStarted;

    private static boolean soundFinished; // set while the sound select effect is playing

    /**
     * Set when playMusic runs muted or resumeMusic stops the current sound; while it is set,
     * playerUpdate does not restart the sound.
     */
    public static boolean pendingStart;

    /**
     * The stored setting is mapped to a level before being applied; for example, setting 2 gives
     * 75 on every player.
     */
    public static void setVolume(int level)
    {
        volumeSetting = level;

        switch (level)
        {

        case 1:
            level = 30;
            break; // low

        case 2:
            level = 75;
            break; // medium

        case 3:
            level = 100;
            break; // high

        default:
            level = 100;// if all else fails ...
            break;

        case 0: // mute
            level = 0;
            break;
        }

        applyVolume(level);
    }

    public final String toString()
    {
        return resourceName;
    }

    /**
     * The second argument is the loop count, where -1 repeats forever and 1 plays once. This must
     * run before applyVolume or stopAll, which dereference every field.
     */
    public static void loadSounds()
    {
        menuMusic = new SoundFx("/menu.mid", -1, true);
        nightclubMusic = new SoundFx("/nightclub.mid", -1, true);
        countryClubMusic = new SoundFx("/countryclub.mid", -1, true);
        penthouseMusic = new SoundFx("/penthouse.mid", -1, true);
        cruiseShipMusic = new SoundFx("/cruiseship.mid", -1, true);
        winSound = new SoundFx("/win.mid", 1, true);
        loseSound = new SoundFx("/lose.mid", 1, true);
        characterSelectMusic = new SoundFx("/character_select.mid", -1, true);
        soundSelectSound = new SoundFx("/soundselect.mid", 1, false);
    }

    public SoundFx() {
    	
    }
    
    /**
     * Chooses the MIME type from the file extension, then realizes and prefetches the player so
     * that start needs no further loading; any failure is printed, the stream is closed, and the
     * player may stay null.
     */
    private SoundFx(String fileName, int type, boolean isMusic)
    {
        InputStream s = null;
        resourceName = fileName;
        try
        {
            s = (getClass().getResourceAsStream(fileName));

            if (fileName.endsWith(".mid"))
                this.player = Manager.createPlayer(s, "audio/midi");
            else if (fileName.endsWith(".wav"))
                this.player = Manager.createPlayer(s, "audio/x-wav");
            else if (fileName.endsWith(".amr"))
                this.player = Manager.createPlayer(s, "audio/amr");

            looping = isMusic;
                player.setLoopCount(type);

            player.addPlayerListener(this);
            player.realize();
            player.prefetch();

            s.close();
        }
        catch (Exception ex)
        {
            System.out.println(ex + "\nError >>> Unable to create SoundFX object.  '"
                            + fileName + "'");
            if (s != null)
            {
                try
                {
                    s.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * Releases the player's resources before closing it and nulls it, so a second call returns
     * early.
     */
    public final void close()
    {
        if (player == null)
            return;

        player.deallocate();
        player.close();
        player = null;
    }

    // called when the Player issues an event
    public final void playerUpdate(Player player, String event, Object eventData)
    {
        try
        {
            // An end or stop of any player while a sound is current restarts the current sound,
            // and every such event clears soundFinished, ending the sound select effect's
            // tracking.
            if (currentSound != null && ((event == PlayerListener.END_OF_MEDIA) || (event == PlayerListener.STOPPED)))
            {
                soundFinished = false;
                if (pendingStart || soundStarted)
                    return;
                startSound(currentSound);

            }
            else if (event == PlayerListener.END_OF_MEDIA
                            || (event == PlayerListener.STOPPED))
            {
                soundFinished = false;
            }
            else if (event == PlayerListener.VOLUME_CHANGED)
            {
                // A volume change made on a player is adopted for all players.
                syncVolume(player);
            }

        }
        catch (Exception ex)
        {
            System.out.println("EX in playerUpdate" + ex.toString());
        }

    }

    /**
     * Stops the current sound and any sound select effect still playing before switching. A null
     * sound therefore stops everything and leaves nothing current. The same sound already in the
     * STARTED state is left alone, except for the sound select effect, which restarts.
     */
    public static void playMusic(SoundFx sound)
    {
        if (Device.silenced)
            return;

        // If already playing the same sound then return
        if (sound != null && currentSound == sound && sound != soundSelectSound &&
                        currentSound.player.getState() == Player.STARTED)
            return;

        if (currentSound != null)
            stopSound(currentSound);

        if (soundFinished)
            stopSound(pendingSound);

        currentSound = sound;

        if (sound == null)
            return;

        if (volumeSetting != 0)
            startSound(currentSound);
        else
            pendingStart = true;

        soundFinished = false;
    }

    public static void resumeMusic()
    {

        // Stops the current sound and marks a start as pending; it does not start anything itself.
        if (volumeSetting == 0)
            return;

        if (currentSound == null)
            return;

        stopSound(currentSound);
        pendingStart = true;
    }

    public static boolean isSoundFinished()
    {
        return soundFinished;
    }

    /**
     * arg counts the stops that succeeded, so the printed index names the first failing field in
     * the order listed, and the remaining players are not stopped.
     */
    public static void stopAll()
    {
        int arg = 0;
        try
        {
            menuMusic.player.stop();
            arg = 1;
            nightclubMusic.player.stop();
            arg = 2;
            countryClubMusic.player.stop();
            arg = 3;
            penthouseMusic.player.stop();
            arg = 4;
            cruiseShipMusic.player.stop();
            arg = 5;
            winSound.player.stop();
            arg = 6;
            loseSound.player.stop();
            arg = 7;
            characterSelectMusic.player.stop();
            arg = 8;
            soundSelectSound.player.stop();

        }
        catch (Exception ex)
        {
            System.out.println("stopAll() Exception at " + arg + "  "
                            + ex.toString());
        }

        soundFinished = false;
        soundStarted = false;
    }

    /*
     * Starts the player of the given sound. Non-looping sounds other than
     * the sound select effect are not played.
     */
    public static void startSound(SoundFx sound)
    {
        if (volumeSetting == 0)
            return;

        try
        {
            if (!sound.looping)
            {
                if (sound != soundSelectSound)
                    return;

                // Marks the sound select effect as playing; playMusic stops pendingSound while
                // this is true.
                soundFinished = true;
                soundStarted = false;
                pendingSound = sound;
            }

            syncVolume(sound.player);

            sound.player.start();
            // Only the current sound sets soundStarted, so other sounds never block a restart in
            // playerUpdate.
            if (sound.equals(currentSound))
            {
                soundStarted = true;
            }
        }
        catch (Exception e)
        {
            System.out.println("error in play sound :: "
                            + (sound != null ? sound.resourceName : "null")
                            + "  " + e.getMessage());
        }
    }

    public static void stopSound(SoundFx sound)
    {
        if (sound == null)
            return;

        try
        {
            sound.player.stop();

            if (sound.equals(currentSound))
                soundStarted = false;
        }

        catch (Exception e)
        {
            System.out.println("error in stop sound :: "
                            + (sound != null ? sound.resourceName : "null")
                            + "  " + e.getMessage());
        }
    }

    /**
     * Uses the same arg counter as stopAll: a failure prints the index of the first field that
     * could not be set and skips the rest.
     */
    public static void applyVolume(int level)
    {
        masterVolume = level;
        int arg = 0;
        try
        {
            menuMusic.setPlayerVolume(level);
            arg = 1;
            nightclubMusic.setPlayerVolume(level);
            arg = 2;
            countryClubMusic.setPlayerVolume(level);
            arg = 3;
            penthouseMusic.setPlayerVolume(level);
            arg = 4;
            cruiseShipMusic.setPlayerVolume(level);
            arg = 5;
            winSound.setPlayerVolume(level);
            arg = 6;
            loseSound.setPlayerVolume(level);
            arg = 7;
            characterSelectMusic.setPlayerVolume(level);
            arg = 8;
            soundSelectSound.setPlayerVolume(level);

        }
        catch (Exception ex)
        {
            System.out.println("ERROR AT: " + arg);
        }
    }

    /*
     * Sets the volume for a single player
     */
    private void setPlayerVolume(int level)
    {
        VolumeControl volObj;

        // A player without a VolumeControl keeps its own level.
        if (player == null)
            return;

        if ((volObj = (VolumeControl)((Controllable)player).getControl("VolumeControl")) != null)
            volObj.setLevel(level);
    }

    // Adopts the player's current volume level if it differs from the master volume.
    private static void syncVolume(Player player)
    {

        // Example: with a master volume of 75 and a player reporting 50, level 50 is applied
        // everywhere; the thresholds then give 50 > 0 for 30 and 50 > 30 for 75, and 50 > 75
        // fails, leaving 75. A level of 0 leaves 0.
        int level = masterVolume;

        int volLevel = 0;
        VolumeControl volObj = null;

        if ((volObj = (VolumeControl)((Controllable)player).getControl("VolumeControl")) != null &&
                        (volLevel = volObj.getLevel()) != level)
            level = volLevel;

        applyVolume(level);

        volumeSetting = 0;
        if (level > volumeSetting) volumeSetting = 30;
    
        if (level > volumeSetting) volumeSetting = 75;
   
        if (level > volumeSetting) volumeSetting = 100;
    }
}
