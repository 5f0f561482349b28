/*
 * Loads the game's music tracks and sound effects into MMAPI players and controls them through
 * shared static state. init builds every player; setVolume and restoreVolume push a level to all
 * of them; play picks the current music track, and playEffect starts either music or an effect.
 * Starting an effect suspends the music, and each Sound, registered as its own player's listener,
 * resumes it when the effect ends. pauseAll closes the current looping track's player and
 * releaseAll rebuilds it, so the two are called as a pair around a pause.
 */
package com.dorbeno.j2me.engine;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Wraps one MMAPI Player; static fields hold every loaded track and the shared music and
 * sound-effect state.
 */
public final class Sound
    implements PlayerListener
{

    /**
     * The level always reaches the players, but music plays only when musicEnabled is set; with
     * it clear volume is 0 and background tracks stay silent.
     */
    public static void setVolume(int level, boolean musicEnabled)
    {
        masterVolume = level;
        if(musicEnabled)
            musicOn = level;
        else
            musicOn = 0;
        restoreVolume(level);
    }

    /**
     * Creates every player, and it must run before setVolume, restoreVolume or close, which use
     * every track field without null checks.
     */
    public static void init()
    {
        // Load music tracks
        musicTrack5 = new Sound("/audio.pak", 5, -1, true, 0);
        menuMusic = new Sound("/audio.pak", 4, -1, true, 0);
        gameMusic = new Sound("/audio.pak", 3, -1, true, 0);
        musicTrack2 = new Sound("/audio.pak", 2, 1, false, 0);
        musicTrack1 = new Sound("/audio.pak", 1, 1, false, 0);
        musicTrack0 = new Sound("/audio.pak", 0, 1, false, 0);

        // Load sound effects
        clickSound = new Sound("/snd_click.amr", 1, false);
        checkSound = new Sound("/snd_check.amr", 1, false);
        clackSound = new Sound("/snd_clack.amr", 1, false);
        dealtSound = new Sound("/snd_dealt.amr", 1, false);
        foldSound = new Sound("/snd_fold.amr", 1, false);
        pileupSound = new Sound("/snd_pileup.amr", 1, false);
        shuffleSound = new Sound("/snd_shuffle.amr", 1, false);
        tillTickSound = new Sound("/snd_tilltick.amr", 1, false);
        gunshotSound = new Sound("/snd_gunshot.wav", 1, false);
        ringSound = new Sound("/snd_ring.wav", 1, false);

        // Apply previous volume settings if they exist
        if(savedVolume != -1)
            restoreVolume(savedVolume == 100 ? 3 : savedVolume == 75 ? 2 : savedVolume == 30 ? 1 : 0);
    }

    public static Sound getDefaultTrack(int i)
    {
       // Returns menuMusic for every value of i.
       return menuMusic;
    }

    /**
     * Each player is released first and then each reference is cleared, so tracks cannot be played
     * again until init runs.
     */
    public static void close()
    {
        // Close and release music tracks
        musicTrack5.closePlayer();
        menuMusic.closePlayer();
        gameMusic.closePlayer();
        musicTrack2.closePlayer();
        musicTrack1.closePlayer();
        musicTrack0.closePlayer();

        // Close and release sound effects
        clickSound.closePlayer();
        checkSound.closePlayer();
        clackSound.closePlayer();
        dealtSound.closePlayer();
        foldSound.closePlayer();
        pileupSound.closePlayer();
        shuffleSound.closePlayer();
        tillTickSound.closePlayer();
        gunshotSound.closePlayer();
        ringSound.closePlayer();

        // Clear references
        musicTrack5 = null;
        menuMusic = null;
        gameMusic = null;
        musicTrack2 = null;
        musicTrack1 = null;
        musicTrack0 = null;

        clickSound = null;
        checkSound = null;
        clackSound = null;
        dealtSound = null;
        foldSound = null;
        pileupSound = null;
        shuffleSound = null;
        tillTickSound = null;
        gunshotSound = null;
        ringSound = null;
    }

    /**
     * Builds a Sound with no player or source details.
     */
    public Sound()
    {
    }

    // Sound effect loaded straight from a resource; always plays once, never as background music
    private Sound(String path, int index, boolean asBackground)
    {
        try
        {
            // Only .mid, .wav and .amr paths get a player.
            InputStream inputstream = getClass().getResourceAsStream(path);
            if(path.endsWith(".mid"))
                player = Manager.createPlayer(inputstream, "audio/midi");
            else
            if(path.endsWith(".wav"))
                player = Manager.createPlayer(inputstream, "audio/x-wav");
            else
            if(path.endsWith(".amr"))
                player = Manager.createPlayer(inputstream, "audio/amr");
            // The asBackground argument is not used, so these sounds are always gated by
            // masterVolume and always suspend the music.
            background = false;
            player.setLoopCount(1);
            // Realizing and prefetching at load time means start has less work to do when the
            // effect is first played.
            player.realize();
            player.prefetch();
            inputstream.close();
        }
        catch(Exception exception) { }
    }

    /**
     * Source details are kept so loadPlayer can rebuild this track after its player is closed on
     * pause.
     */
    private Sound(String path, int index, int loops, boolean asBackground, int type)
    {
        // These source details are what releaseAll passes back to loadPlayer.
        resourcePath = path;
        resourceIndex = index;
        loopCount = loops;
        isBackground = asBackground;
        // The type argument is not stored, and 0 is passed on, so every track built here is
        // created as MIDI.
        mediaType = 0;
        loadPlayer(path, index, loops, asBackground, 0);
    }

    private void loadPlayer(String path, int index, int loops, boolean asBackground, int type)
    {
        try
        {
            // The index selects an entry inside the packed file, and the little-endian int read
            // next is skipped before the media data.
            InputStream inputstream = ResourceLoader.loadResource(path, index, GameCanvas.midlet);
            unnamed.Offset.readLittleEndianInt(inputstream);
            // Media type 0 is MIDI, 1 WAV and 2 AMR.
            if(type == 0)
                player = Manager.createPlayer(inputstream, "audio/midi");
            else
            if(type == 1)
                player = Manager.createPlayer(inputstream, "audio/x-wav");
            else
            if(type == 2)
                player = Manager.createPlayer(inputstream, "audio/amr");
            background = asBackground;
            player.setLoopCount(loops);
            // MMAPI prefetch realizes an unrealized player first, so the realize that follows has
            // nothing left to do.
            player.prefetch();
            player.realize();
            inputstream.close();
        }
        catch(Exception exception) { }
    }

    private void closePlayer()
    {
        if(player == null)
            return;
        // The field is set to null after closing, so a second call returns at the guard.
        player.deallocate();
        player.close();
        player = null;
    }

    /**
     * Each Sound listens to its own player, but the state it reads is static, so the effect ending
     * and the music stopping both go through this shared logic.
     */
    public final void playerUpdate(Player player1, String event, Object eventData)
    {
        try
        {
            // When a sound effect ends, paused music resumes; when music itself stops on its own
            // and was not suspended, it is restarted.
            if(currentTrack != null && (event == PlayerListener.END_OF_MEDIA || event == PlayerListener.STOPPED))
            {
                if(sfxPlaying)
                    resumeAll();
                else
                if(!musicSuspended && !musicActive)
                    playEffect(currentTrack);
                sfxPlaying = false;
                return;
            }
            // When no music track is current, an ended effect only clears the effect flag.
            if(event == PlayerListener.END_OF_MEDIA || event == PlayerListener.STOPPED)
                sfxPlaying = false;
        }
        catch(Exception exception) { }
    }

    /**
     * With music switched off the new track is still made current but not started, and
     * musicSuspended records that it is waiting.
     */
    public static void play(Sound audiotrack)
    {
        if(currentTrack != null)
            stop(currentTrack);
        if(sfxPlaying)
            stop(effects);
        currentTrack = audiotrack;
        if(audiotrack == null)
            return;
        if(musicOn != 0)
            playEffect(currentTrack);
        else
            musicSuspended = true;
        // Any playing effect was stopped above, so the flag is cleared.
        sfxPlaying = false;
    }

    /**
     * Called before each effect. Setting musicSuspended stops the listener from restarting the
     * music as if it had ended on its own.
     */
    public static void stopAll()
    {
        if(musicOn == 0)
            return;
        if(currentTrack == null)
            return;
        stop(currentTrack);
        musicSuspended = true;
    }

    /**
     * Only the looping tracks 5, 3 and 4 are closed on pause; releaseAll must rebuild the same
     * one before it plays again.
     */
    public static void pauseAll()
    {
        // Object equality is identity here, since Sound does not override equals.
        if(currentTrack == null || currentTrack.player == null)
            return;
        if(currentTrack.equals(musicTrack5))
        {
            musicTrack5.player.close();
            musicTrack5.player = null;
            needsReload = true;
            return;
        }
        if(currentTrack.equals(gameMusic))
        {
            gameMusic.player.close();
            gameMusic.player = null;
            needsReload = true;
            return;
        }
        if(currentTrack.equals(menuMusic))
        {
            menuMusic.player.close();
            menuMusic.player = null;
            needsReload = true;
        }
    }

    /**
     * Rebuilds only the track that pauseAll closed and reapplies savedVolume, but does not start
     * it; resumeAll or play does that.
     */
    public static void releaseAll()
    {
        if(!needsReload)
            return;
        // With no current track there is nothing to rebuild, so only the flag is cleared.
        if(currentTrack == null)
        {
            needsReload = false;
            return;
        }
        if(currentTrack.equals(musicTrack5))
        {
            musicTrack5.loadPlayer(musicTrack5.resourcePath, musicTrack5.resourceIndex, musicTrack5.loopCount, musicTrack5.isBackground, musicTrack5.mediaType);
            musicTrack5.setLevel(savedVolume);
        } else
        if(currentTrack.equals(gameMusic))
        {
            gameMusic.loadPlayer(gameMusic.resourcePath, gameMusic.resourceIndex, gameMusic.loopCount, gameMusic.isBackground, gameMusic.mediaType);
            gameMusic.setLevel(savedVolume);
        } else
        if(currentTrack.equals(menuMusic))
        {
            menuMusic.loadPlayer(menuMusic.resourcePath, menuMusic.resourceIndex, menuMusic.loopCount, menuMusic.isBackground, menuMusic.mediaType);
            menuMusic.setLevel(savedVolume);
        }
        needsReload = false;
    }

    /**
     * Restarts the current music track and clears the suspension set by stopAll or play.
     */
    public static void resumeAll()
    {

        if(musicOn == 0)
            return;
        if(currentTrack == null)
        {
            return;
        } else
        {
            playEffect(currentTrack);
            musicSuspended = false;
            return;
        }
    }

    public static void playEffect(Sound audiotrack)
    {
        // Nothing starts while the canvas is paused.
        if(GameCanvas.paused)
            return;
        // Background tracks obey the music switch, sound effects the master level.
        if(musicOn == 0 && audiotrack.background)
            return;
        if(masterVolume == 0 && !audiotrack.background)
            return;
        try
        {
            // A sound effect suspends the music first; the listener resumes it when the effect
            // ends.
            if(!audiotrack.background)
                stopAll();
            // The listener is added after start, and each later start adds it again.
            audiotrack.player.start();
            audiotrack.player.addPlayerListener(audiotrack);
            if(!audiotrack.background)
            {
                sfxPlaying = true;
                effects = audiotrack;
            }
            // musicActive marks the current track as started; stop clears it.
            if(audiotrack.equals(currentTrack))
                musicActive = true;
        }
        catch(Exception exception) { }
    }

    /**
     * Deallocating after stop releases the prefetched resources. A null player, as after pauseAll,
     * throws inside the try and leaves musicActive unchanged.
     */
    public static void stop(Sound audiotrack)
    {
        if(audiotrack == null)
            return;
        try
        {
            audiotrack.player.stop();
            if(audiotrack.equals(currentTrack))
                musicActive = false;
            audiotrack.player.deallocate();
        }
        catch(Exception exception) { }
    }

    /**
     * Level steps 1, 2 and 3 map to player volume 30, 75 and 100; any other value gives 0. Every
     * track must be loaded before this is called.
     */
    public static void restoreVolume(int step)
    {
        // For example, step 2 sets savedVolume to 75 and gives every track a player level of 75.
        // Step 0 or any unknown step silences them all.
        int volume = 0;
        switch(step)
        {
        case 2: // '\002'
            volume = 75;
            break;

        case 1: // '\001'
            volume = 30;
            break;

        case 3: // '\003'
            volume = 100;
            break;
        }
        savedVolume = volume;
        clickSound.setLevel(volume);
        musicTrack5.setLevel(volume);
        menuMusic.setLevel(volume);
        gameMusic.setLevel(volume);
        musicTrack2.setLevel(volume);
        musicTrack1.setLevel(volume);
        musicTrack0.setLevel(volume);
        checkSound.setLevel(volume);
        clackSound.setLevel(volume);
        dealtSound.setLevel(volume);
        foldSound.setLevel(volume);
        gunshotSound.setLevel(volume);
        pileupSound.setLevel(volume);
        ringSound.setLevel(volume);
        shuffleSound.setLevel(volume);
        tillTickSound.setLevel(volume);
    }

    public final void setLevel(int level)
    {
        // Some devices offer no VolumeControl, so the level is set only when one is returned.
        if(player == null)
            return;
        VolumeControl volumecontrol = (VolumeControl)player.getControl("VolumeControl");
        if(volumecontrol != null)
            volumecontrol.setLevel(level);
    }

    public static int measureText(String s)
    {
        // Multiplies savedVolume, converted with FixedPoint.fromLong, by s as parsed by
        // FixedPoint, and returns the integerPart of the product.
        return FixedPoint.multiply(FixedPoint.fromLong(savedVolume), FixedPoint.parse(s)).integerPart();
    }

    /**
     * Zero means background music is off; otherwise it holds the same level as masterVolume.
     */
    public static int musicOn;
    /**
     * Last level given to setVolume; zero blocks sound effects in playEffect.
     */
    private static int masterVolume;
    private Player player;
    /**
     * Chooses which switch gates playback and whether starting this sound suspends the music.
     */
    private boolean background;

    public static Sound musicTrack5;
    public static Sound menuMusic;
    public static Sound gameMusic;
    public static Sound musicTrack2;
    public static Sound musicTrack1;
    private static Sound musicTrack0;

    public static Sound clickSound;
    private static Sound shuffleSound;
    public static Sound dealtSound;
    public static Sound clackSound;
    public static Sound pileupSound;
    private static Sound foldSound;
    private static Sound checkSound;
    private static Sound gunshotSound;
    private static Sound ringSound;
    private static Sound tillTickSound;

    private String resourcePath;
    private int resourceIndex;
    private int loopCount;
    private boolean isBackground;
    private int mediaType;

    /**
     * The music track that play selected and that the listener and resumeAll restart.
     */
    public static Sound currentTrack;
    /**
     * True from the start of the current track until stop is called on it.
     */
    public static boolean musicActive;
    /**
     * Set when an effect starts, and read by the listener to decide whether to resume the music.
     */
    private static boolean sfxPlaying;
    /**
     * True while the music is held back, either by an effect or because music was off when play
     * was called.
     */
    private static boolean musicSuspended;
    /**
     * -1 means no level has been set yet, so init skips reapplying it.
     */
    private static int savedVolume = -1;
    /**
     * The last effect started; play stops it before switching tracks.
     */
    public static Sound effects;
    /**
     * Set by pauseAll when it closes a player, and cleared by releaseAll.
     */
    private static boolean needsReload = false;

    // written from poker's callers (no part holds them): the load flag, the level getVolume keeps
    // for restoreVolume, and the track kept over a pause
    public static boolean ready;
    /**
     * Only sets the ready flag.
     */
    public static void update() { ready = true; }
    public static int getVolume() { return masterVolume; }
    /**
     * Encodes gameMusic as 2 and menuMusic as 1; any other current track, or none, gives 0.
     */
    public static int saveTrack() { return currentTrack == gameMusic ? 2 : currentTrack == menuMusic ? 1 : 0; }
    /**
     * Reverses saveTrack; a saved 0 plays null, which stops the current track and any effect and
     * leaves no track current.
     */
    public static void restoreTrack(int saved) { play(saved == 2 ? gameMusic : saved == 1 ? menuMusic : null); }
    /**
     * Replaces the current track without stopping the old one or starting the new one.
     */
    public static void setTrack(Sound track) { currentTrack = track; }
}
