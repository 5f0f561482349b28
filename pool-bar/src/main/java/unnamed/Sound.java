package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound channels (0 music, 1 effects), each holding the players of one list of files. A file
 * that is missing or cannot be played leaves an empty slot and stays silent.
 */
public final class Sound {
    public static int volume = 100;
    /**
     * Track playing on the music channel; -1 when nothing plays.
     */
    public static int currentTrack = -1;

    private static boolean enabled = true;
    private static Player[][] players = new Player[2][];
    private static int[] playingIndex = {-1, -1};

    public static void load(int channel, String[] files) {
        players[channel] = new Player[files.length];
        for (int i = 0; i < files.length; i++) {
            try {
                InputStream in = Sound.class.getResourceAsStream(files[i]);
                if (in != null) {
                    Player p = Manager.createPlayer(in, files[i].endsWith(".mid") ? "audio/midi" : "audio/amr");
                    p.realize();
                    players[channel][i] = p;
                }
            } catch (Exception e) {
                players[channel][i] = null;
            }
        }
    }

    public static void setEnabled(boolean on) {
        enabled = on;
        if (!on) {
            stopAll();
        }
    }

    public static void playTrack(int channel, int index, boolean loop) {
        if (channel == 0) {
            currentTrack = index;
        }
        if (!enabled || players[channel] == null || index < 0 || index >= players[channel].length) {
            return;
        }
        stop(channel);
        Player p = players[channel][index];
        if (p == null) {
            return;
        }
        try {
            p.setLoopCount(loop ? -1 : 1);
            applyVolume(p);
            p.start();
            playingIndex[channel] = index;
        } catch (Exception e) {
        }
    }

    public static void setVolume(int channel, int value) {
        volume = value;
        if (players[channel] != null && playingIndex[channel] >= 0) {
            applyVolume(players[channel][playingIndex[channel]]);
        }
    }

    private static void applyVolume(Player p) {
        try {
            VolumeControl vc = (VolumeControl)p.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(volume);
            }
        } catch (Exception e) {
        }
    }

    public static void stop(int channel) {
        if (channel == 0) {
            currentTrack = -1;
        }
        int index = playingIndex[channel];
        playingIndex[channel] = -1;
        if (index >= 0 && players[channel] != null && players[channel][index] != null) {
            try {
                players[channel][index].stop();
            } catch (Exception e) {
            }
        }
    }

    public static void stopAll() {
        for (int channel = 0; channel < players.length; channel++) {
            stop(channel);
        }
    }
}
