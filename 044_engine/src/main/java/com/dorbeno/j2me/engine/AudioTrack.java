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
public final class AudioTrack
    implements PlayerListener
{

    /**
     * The level always reaches the players, but music plays only when the flag is set; with it
     * clear volume is 0 and background tracks stay silent.
     */
    public static void setVolume(int i, boolean flag)
    {
        masterVolume = i;
        if(flag)
            volume = i;
        else
            volume = 0;
        setVolumeLevel(i);
    }

    public static void loadAll()
    {
        // Load music tracks
        musicTrack5 = new AudioTrack("/audio.pak", 5, -1, true, 0);
        musicTrack4 = new AudioTrack("/audio.pak", 4, -1, true, 0);
        musicTrack3 = new AudioTrack("/audio.pak", 3, -1, true, 0);
        musicTrack2 = new AudioTrack("/audio.pak", 2, 1, false, 0);
        musicTrack1 = new AudioTrack("/audio.pak", 1, 1, false, 0);
        musicTrack0 = new AudioTrack("/audio.pak", 0, 1, false, 0);

        // Load sound effects
        clickSound = new AudioTrack("/snd_click.amr", 1, false);
        checkSound = new AudioTrack("/snd_check.amr", 1, false);
        clackSound = new AudioTrack("/snd_clack.amr", 1, false);
        dealtSound = new AudioTrack("/snd_dealt.amr", 1, false);
        foldSound = new AudioTrack("/snd_fold.amr", 1, false);
        pileupSound = new AudioTrack("/snd_pileup.amr", 1, false);
        shuffleSound = new AudioTrack("/snd_shuffle.amr", 1, false);
        tillTickSound = new AudioTrack("/snd_tilltick.amr", 1, false);
        gunshotSound = new AudioTrack("/snd_gunshot.wav", 1, false);
        ringSound = new AudioTrack("/snd_ring.wav", 1, false);

        // Apply previous volume settings if they exist
        if(savedVolume != -1)
            setVolumeLevel(savedVolume);
    }

    public static AudioTrack getDefaultTrack(int i)
    {
       return musicTrack4;
    }

    public static void releaseAll()
    {
        // Close and release music tracks
        musicTrack5.closePlayer();
        musicTrack4.closePlayer();
        musicTrack3.closePlayer();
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
        musicTrack4 = null;
        musicTrack3 = null;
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

    public AudioTrack()
    {
    }

    // Sound effect loaded straight from a resource; always plays once, never as background music
    private AudioTrack(String s, int i, boolean flag)
    {
        try
        {
            InputStream inputstream = getClass().getResourceAsStream(s);
            if(s.endsWith(".mid"))
                player = Manager.createPlayer(inputstream, "audio/midi");
            else
            if(s.endsWith(".wav"))
                player = Manager.createPlayer(inputstream, "audio/x-wav");
            else
            if(s.endsWith(".amr"))
                player = Manager.createPlayer(inputstream, "audio/amr");
            background = false;
            player.setLoopCount(1);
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
    private AudioTrack(String s, int i, int j, boolean flag, int k)
    {
        resourcePath = s;
        resourceIndex = i;
        loopCount = j;
        loadFromPak = flag;
        mediaType = 0;
        loadPlayer(s, i, j, flag, 0);
    }

    private void loadPlayer(String s, int i, int j, boolean flag, int k)
    {
        try
        {
            InputStream inputstream = PakLoader.openEntry(s, i, GameCanvas.midlet);
            unnamed.PakStream.prepare(inputstream);
            // Media type 0 is MIDI, 1 WAV and 2 AMR.
            if(k == 0)
                player = Manager.createPlayer(inputstream, "audio/midi");
            else
            if(k == 1)
                player = Manager.createPlayer(inputstream, "audio/x-wav");
            else
            if(k == 2)
                player = Manager.createPlayer(inputstream, "audio/amr");
            background = flag;
            player.setLoopCount(j);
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
        player.deallocate();
        player.close();
        player = null;
    }

    public final void playerUpdate(Player player1, String s, Object obj)
    {
        try
        {
            // When a sound effect ends, paused music resumes; when music itself stops on its own
            // and was not suspended, it is restarted.
            if(currentMusic != null && (s == "endOfMedia" || s == "stopped"))
            {
                if(sfxPlaying)
                    resumeMusic();
                else
                if(!musicSuspended && !musicActive)
                    startPlayback(currentMusic);
                sfxPlaying = false;
                return;
            }
            if(s == "endOfMedia" || s == "stopped")
                sfxPlaying = false;
        }
        catch(Exception exception) { }
    }

    public static void play(AudioTrack audiotrack)
    {
        if(currentMusic != null)
            stopPlayback(currentMusic);
        if(sfxPlaying)
            stopPlayback(lastSfx);
        currentMusic = audiotrack;
        if(audiotrack == null)
            return;
        if(volume != 0)
            startPlayback(currentMusic);
        else
            musicSuspended = true;
        sfxPlaying = false;
    }

    public static void suspendMusic()
    {
        if(volume == 0)
            return;
        if(currentMusic == null)
            return;
        stopPlayback(currentMusic);
        musicSuspended = true;
    }

    /**
     * Only the looping tracks 5, 3 and 4 are closed on pause; reloadPlayers must rebuild the same
     * one before it plays again.
     */
    public static void releasePlayers()
    {
        if(currentMusic == null)
            return;
        if(currentMusic.equals(musicTrack5))
        {
            musicTrack5.player.close();
            musicTrack5.player = null;
            needsReload = true;
            return;
        }
        if(currentMusic.equals(musicTrack3))
        {
            musicTrack3.player.close();
            musicTrack3.player = null;
            needsReload = true;
            return;
        }
        if(currentMusic.equals(musicTrack4))
        {
            musicTrack4.player.close();
            musicTrack4.player = null;
            needsReload = true;
        }
    }

    public static void reloadPlayers()
    {
        if(!needsReload)
            return;
        if(currentMusic == null)
        {
            needsReload = false;
            return;
        }
        if(currentMusic.equals(musicTrack5))
        {
            musicTrack5.loadPlayer(musicTrack5.resourcePath, musicTrack5.resourceIndex, musicTrack5.loopCount, musicTrack5.loadFromPak, musicTrack5.mediaType);
            musicTrack5.setLevel(savedVolume);
        } else
        if(currentMusic.equals(musicTrack3))
        {
            musicTrack3.loadPlayer(musicTrack3.resourcePath, musicTrack3.resourceIndex, musicTrack3.loopCount, musicTrack3.loadFromPak, musicTrack3.mediaType);
            musicTrack3.setLevel(savedVolume);
        } else
        if(currentMusic.equals(musicTrack4))
        {
            musicTrack4.loadPlayer(musicTrack4.resourcePath, musicTrack4.resourceIndex, musicTrack4.loopCount, musicTrack4.loadFromPak, musicTrack4.mediaType);
            musicTrack4.setLevel(savedVolume);
        }
        needsReload = false;
    }

    public static void resumeMusic()
    {

        if(volume == 0)
            return;
        if(currentMusic == null)
        {
            return;
        } else
        {
            startPlayback(currentMusic);
            musicSuspended = false;
            return;
        }
    }

    public static void startPlayback(AudioTrack audiotrack)
    {
        // Nothing starts while the canvas is paused.
        if(GameCanvas.paused)
            return;
        // Background tracks obey the music switch, sound effects the master level.
        if(volume == 0 && audiotrack.background)
            return;
        if(masterVolume == 0 && !audiotrack.background)
            return;
        try
        {
            // A sound effect suspends the music first; the listener resumes it when the effect
            // ends.
            if(!audiotrack.background)
                suspendMusic();
            audiotrack.player.start();
            audiotrack.player.addPlayerListener(audiotrack);
            if(!audiotrack.background)
            {
                sfxPlaying = true;
                lastSfx = audiotrack;
            }
            if(audiotrack.equals(currentMusic))
                musicActive = true;
        }
        catch(Exception exception) { }
    }

    public static void stopPlayback(AudioTrack audiotrack)
    {
        if(audiotrack == null)
            return;
        try
        {
            audiotrack.player.stop();
            if(audiotrack.equals(currentMusic))
                musicActive = false;
            audiotrack.player.deallocate();
        }
        catch(Exception exception) { }
    }

    /**
     * Level steps 1, 2 and 3 map to player volume 30, 75 and 100; any other value gives 0. Every
     * track must be loaded before this is called.
     */
    private static void setVolumeLevel(int i)
    {
        int j = 0;
        switch(i)
        {
        case 2: // '\002'
            j = 75;
            break;

        case 1: // '\001'
            j = 30;
            break;

        case 3: // '\003'
            j = 100;
            break;
        }
        savedVolume = j;
        clickSound.setLevel(j);
        musicTrack5.setLevel(j);
        musicTrack4.setLevel(j);
        musicTrack3.setLevel(j);
        musicTrack2.setLevel(j);
        musicTrack1.setLevel(j);
        musicTrack0.setLevel(j);
        checkSound.setLevel(j);
        clackSound.setLevel(j);
        dealtSound.setLevel(j);
        foldSound.setLevel(j);
        gunshotSound.setLevel(j);
        pileupSound.setLevel(j);
        ringSound.setLevel(j);
        shuffleSound.setLevel(j);
        tillTickSound.setLevel(j);
    }

    public final void setLevel(int i)
    {
        // Some devices offer no VolumeControl, so the level is set only when one is returned.
        VolumeControl volumecontrol = (VolumeControl)player.getControl("VolumeControl");
        if(volumecontrol != null)
            volumecontrol.setLevel(i);
    }

    public static int measureText(String s)
    {
        return TextRenderer.combine(TextRenderer.fromInt(savedVolume), TextRenderer.fromString(s)).toInt();
    }

    public static int volume;
    private static int masterVolume;
    private Player player;
    private boolean background;

    public static AudioTrack musicTrack5;
    private static AudioTrack musicTrack4;
    public static AudioTrack musicTrack3;
    public static AudioTrack musicTrack2;
    public static AudioTrack musicTrack1;
    private static AudioTrack musicTrack0;

    public static AudioTrack clickSound;
    private static AudioTrack shuffleSound;
    public static AudioTrack dealtSound;
    public static AudioTrack clackSound;
    public static AudioTrack pileupSound;
    private static AudioTrack foldSound;
    private static AudioTrack checkSound;
    private static AudioTrack gunshotSound;
    private static AudioTrack ringSound;
    private static AudioTrack tillTickSound;

    private String resourcePath;
    private int resourceIndex;
    private int loopCount;
    private boolean loadFromPak;
    private int mediaType;

    public static AudioTrack currentMusic;
    public static boolean musicActive;
    private static boolean sfxPlaying;
    private static boolean musicSuspended;
    /**
     * -1 means no level has been set yet, so loadAll skips reapplying it.
     */
    private static int savedVolume = -1;
    public static AudioTrack lastSfx;
    private static boolean needsReload = false;
}
