/*
 * Plays one sound at a time through a single Player, on channel 0 only; calls for other channels
 * return at once. playSound loads the sound through loadSound when its index differs from
 * currentSound, and rewinds the open player when it is the same. loadSound closes any old player,
 * picks a MIME type by file extension, then realizes and prefetches. stopSound closes the player
 * and sets currentSound to -1, so the next play loads again. applyPending carries out requests
 * held in volumeTarget and pendingSound.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundManager implements PlayerListener {

    public static Player player;
    public static int volume = 100;
    public static boolean soundEnabled = true;
    public static int savedVolume = volume;
    public static int currentSound = -1;
    public static int lastCommand = 0;
    /**
     * Pairs of file suffix and MIME type; a sound whose name ends with neither suffix is not
     * loaded.
     */
    private static final String[][] soundTypes = {{".amr", "audio/amr"}, {".mid", "audio/midi"}};

    /**
     * All sounds which can be played using this module are kept here
     */
    private static String[] sounds;

    static private int pendingSound = -2;    // -2 = nothing pending, -1 = stop

    public static int volumeTarget = savedVolume;
    public static boolean loopEnabled = false;


    // Load (into mem) and prepare to play any sound specified by index in sounds[] array
    private static boolean loadSound(int sound) {
        if (player != null) {
            try {
                player.stop();
                player.close();
                player.deallocate();
                player = null;
            }
            catch (MediaException x) {
            } catch (Exception e) {
            }
        }
        InputStream is = null;
        try {
            String snd = null;
            // With no break the last matching suffix wins, but the two shown suffixes can't both
            // match.
            for (int i = 0; i < soundTypes.length; i++)
                if (sounds[sound].endsWith(soundTypes[i][0]))
                    snd = soundTypes[i][1];
            if (snd != null) {
                is = Application.instance.getClass().getResourceAsStream(sounds[sound]);
                if (is == null) return false;
                    player = Manager.createPlayer(is, snd);
                    if (player != null) {
                        player.realize();
                        player.prefetch();    // Make sure it's ready to play, doesn't guarantee it will play right away though
                    }
            } else
                return false;
            // Only a successful load records the index here.
            currentSound = sound;
            return true;
        }
        catch (MediaException x) {
        } catch (IOException x) {
        } catch (Exception x) {
        }
        // Reached only when creation threw: the player and stream are released and no sound is
        // recorded, so the next play loads it again.
        if (player != null) {
            player.close();
            player = null;
        }
        if (is != null) {
            try {
                is.close();
            } catch (IOException x) {
            }
        }
        currentSound = -1;
        return false;
    }


    // Stop playing any sound and close all the related resources
    public static void stopSound() {
        if (player != null) {
            try {
                player.stop();
                player.close();
                player = null;
            }
            catch (MediaException ex) {
            }
            catch (Exception e) {
            }
        }
        currentSound = -1;
        Application.gc();
    }


    // Start playing a sound
    public static void playSound(int channel, int sound, boolean loop) {
        // A disabled manager or any other channel returns before any player work.
        if (!soundEnabled) return;
        if (channel != 0) return;
        try {
	        // Replaying the loaded sound rewinds it to time 0 instead of reading the resource
	        // again.
	        if (sound!=currentSound) {
	            if (!loadSound(sound)) return;
	        } else {
	            player.stop();
	            player.setMediaTime(0);
	        }
	        // A loop count of -1 makes the Player repeat without end; 1 plays it once.
	        player.setLoopCount(loop ? -1 : 1);
	        player.start();

        } catch(MediaException me) {
        }
        catch(Exception e) {
        }
    }


    public static void stopChannel(int channel) {
        if (channel != 0) return;
        stopSound();
    }


    private static void setVolume(int channel, int vol) {
        if (channel != 0) return;
        savedVolume = vol;
        volumeTarget = vol;
        volume = vol;
    }


    public static void setEnabled(boolean enable) {
        soundEnabled = enable;
        // Turning sound off also stops what is playing; turning it on starts nothing.
        if (!soundEnabled) stopChannel(0);
    }


    public final void playerUpdate(Player play, String str, Object obj) {
    }


    /**
     * A volume change is copied into all three volume fields; then a pending stop (-1) or sound
     * index runs once, with loopEnabled, and pendingSound returns to -2.
     */
    public static void applyPending() {
        if (volumeTarget != savedVolume) setVolume(0, volumeTarget);
        if (pendingSound == -1) {
            stopChannel(0);
            pendingSound = -2;
        } else if (pendingSound != -2) {
            playSound(0, pendingSound, loopEnabled);
            pendingSound = -2;
        }
    }

}
