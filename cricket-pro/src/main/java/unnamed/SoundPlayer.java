/*
 * Plays one audio track at a time through com.samsung.util.AudioClip. setSources installs the path
 * list. play loads a track by index only when it differs from currentIndex, first releasing the
 * old clip. setVolume and setEnabled act on the clip already held.
 */
package unnamed;

import com.samsung.util.AudioClip;
import com.dorbeno.j2me.lib.sys.Application;

public final class SoundPlayer {

    // used to hold the sound clip
    private static AudioClip clip = null;  
    public static boolean enabled = true;
    /**
     * Scale 0 to 100, mapped to (volume * 5) / 100; 50 gives 2 and 100 gives 5.
     */
    public static int volume = 50;
    /**
     * -1 means nothing is loaded.
     */
    public static int currentIndex = 0;
    public static boolean looping = false;    
    
    private static final String[][] mimeTypes = new String[][] {
   	 {".xxx", "nothing"}, 
   	{".mmf", "audio/mmf"}, 
   	{".mp3", "audio/mp3"}, 
   	{".mid", "audio/midi"}
	};

    // contains the full path for each sound
    private static String[] sources;
    
    /**
     * Only type 0 is handled. It also forces the next play to load its track.
     */
    public static final void setSources(int type, String[] list) {
        switch (type) {
            case 0:
                sources = list;
                currentIndex = -1;
                break;
        }
    }

    public static final boolean loadTrack(int index) {
        release();

        String mime = null;
        int mimeIndex = -1;
                
        try {
        	for(int m=0;m<mimeTypes.length;m++) {
        		// The last matching extension wins. The clip is built from its row index, not the
        		// MIME string.
        		if(sources[index].endsWith(mimeTypes[m][0])) {
        			mime = mimeTypes[m][1];
        			mimeIndex = m;
        		}
        	}
            if (mime != null) {
                clip = new AudioClip(mimeIndex, sources[index]);
            }
        } catch (Exception exc) {
            clip = null;  // can't load sound
        }

        // Set even when no clip was created, so replaying the same index skips reloading and plays
        // nothing.
        currentIndex = index;

        return true;
    }

    public static final void release() {
        if (clip != null) {
            clip.stop();
            clip = null;
        }

        currentIndex = -1;

        Application.collectGarbage();
    }

    public static final void play(int type, int index, boolean loop, int delay) {
        if (!enabled) return;

        if (type != 0) return;
        try {
            // For the same index, the clip is stopped and restarted from the start.
            if (index != currentIndex) {
        		if(!loadTrack(index)) return;
            }
            else if(clip != null){                
            	clip.stop();
            }
            
            if(clip != null) {
            	try {
                	// A loop asks for 99 repeats; otherwise the clip plays once.
                	clip.play(loop ? 99 : 1, (volume * 5) / 100);
                } catch (Exception e) {
                }
            }

            looping = loop;
        } catch (Exception e) {
            // Can't play - do nothing!
        }
    }

    public static final void stop(int type) {
        switch (type) {
            case 0: release(); break;
        }
    }

    public static final void setVolume(int type, int level) {
        switch (type) {
            case 0: volume = level; 
            	// Applies the new volume by restarting the held clip.
            	if(clip != null) clip.play(looping ? 99 : 1, (volume * 5) / 100);
            	break;
        }
    }

    public static final void setEnabled(boolean value) {
        enabled = value;

        if (!enabled) {
            stop(0);
        }
    }

}
