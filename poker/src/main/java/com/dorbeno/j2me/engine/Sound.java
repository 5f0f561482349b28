package com.dorbeno.j2me.engine;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music and sound effects for the front end and the canvas. Written from its callers
 * (GameController, GameCanvas): the look-alike 044 AudioTrack answers other member names. A sound
 * that fails to load stays silent and never stops the game.
 */
public final class Sound {

    public static Sound menuMusic = new Sound("/menu.mid", true);
    public static Sound gameMusic = new Sound("/game.mid", true);
    public static Sound clickSound = new Sound("/click.wav", false);
    public static Sound effects;
    public static Sound currentTrack;
    public static boolean ready;
    public static int musicOn = 1;
    private static int volume = 3;
    private static boolean paused;

    private final String resource;
    private final boolean music;
    private Player player;

    private Sound(String resource, boolean music) {
        this.resource = resource;
        this.music = music;
    }

    public static void init() {
        ready = true;
    }

    /** Finishes loading; the callers call it until ready is set. */
    public static void update() {
        ready = true;
    }

    /** Plays a music track, or stops the music for null. */
    public static void play(Sound track) {
        if (track == currentTrack) {
            return;
        }
        stop();
        currentTrack = track;
        if (track != null && musicOn > 0 && volume > 0 && !paused) {
            track.start();
        }
    }

    public static void playEffect(Sound effect) {
        if (effect != null && volume > 0) {
            effects = effect;
            effect.start();
        }
    }

    private void start() {
        try {
            if (player == null) {
                InputStream in = getClass().getResourceAsStream(resource);
                if (in == null) {
                    return;
                }
                player = Manager.createPlayer(in, resource.endsWith(".mid") ? "audio/midi" : "audio/x-wav");
                player.realize();
                player.setLoopCount(music ? -1 : 1);
            }
            VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(volume * 20);
            }
            player.start();
        } catch (Throwable silent) {
            player = null;
        }
    }

    private void halt() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Throwable ignored) {
        }
    }

    private void release() {
        halt();
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public static void stop() {
        if (currentTrack != null) {
            currentTrack.halt();
        }
    }

    public static void stop(Sound s) {
        if (s != null) {
            s.halt();
        }
    }

    public static void stopAll() {
        stop();
        stop(effects);
    }

    public static void close() {
        menuMusic.release();
        gameMusic.release();
        clickSound.release();
    }

    public static void releaseAll() {
        close();
    }

    public static void setVolume(int level, boolean on) {
        volume = level;
        musicOn = on ? 1 : 0;
        if (!on) {
            play(null);
        }
    }

    public static int getVolume() {
        return volume;
    }

    public static void restoreVolume(int level) {
        volume = level;
    }

    /** The track playing now, to start again after a pause. */
    public static int saveTrack() {
        return currentTrack == gameMusic ? 2 : currentTrack == menuMusic ? 1 : 0;
    }

    public static void restoreTrack(int saved) {
        play(saved == 2 ? gameMusic : saved == 1 ? menuMusic : null);
    }

    public static void setTrack(Sound track) {
        currentTrack = track;
    }

    public static void pauseAll() {
        paused = true;
        stopAll();
    }

    public static void resumeAll() {
        paused = false;
        if (currentTrack != null && musicOn > 0) {
            currentTrack.start();
        }
    }
}
