/*
 * Plays audio through MMAPI players on two channels, background music and sound effects, all held
 * in static arrays indexed by channel. loadSources must run first: it creates the singleton, which
 * allocates those arrays, records each channel's file names, and reads every effects file into
 * memory. requestPlay, requestStop and setVolume only record what is wanted; applyPending later
 * syncs volume levels and stops or starts players, using preparePlayer to keep a short
 * most-recently-used list of open players per channel. Starting a sound on one channel stops and
 * closes the other channel's players. The singleton also listens to its players, so playerUpdate
 * clears a channel's playing flag when its sound stops.
 */
package game;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays sounds on two channels: background music and sound effects.
 * Play, stop and volume requests are queued and applied by applyPending().
 */
public final class SoundManager implements PlayerListener
{
    // singleton instance
    private static SoundManager instance = null;
    
    // soundChannels
    
    public static final int BKG_CHANNEL = 0;
    /**
     * With BKG_CHANNEL these are the only valid channel indexes, since every per-channel array has
     * mxChannels entries.
     */
    public static final int SFX_CHANNEL = 1;

    // The players for the sounds
    private static Player players[][];

    // The volume control for each player.
    private static VolumeControl volumeControls[][];


        //--------------
        //-- Channels --
        //--------------
        
    // max supported channels
    private static final int mxChannels = 2;

    // sound level (1-100%)
    private static int levels[];

    // priority of playing sound
    private static int priorities[];

    // What is playing in this channel?
    // (-1) = not playing.
    public static int playingSlot[];

    // number of sound sources / channel
    private static int sourceCount[];

    // loop sound?
    private static boolean loopFlags[];

    // Is channel playing ?
    private static boolean playingFlags[];

    // Is channel enabled ?
    private static boolean channelEnabled[];

    // soundFileName
    private static String sourceFileName[][];

    // Which players are in use (opened)
    private static int recentSlots[][];
    // time the playing sound started
    private static long startTimes[];


        //-------------
        //-- Pending --
        //-------------
        
    // Commands (sound source index), -1 for stop or -2 for no command
    private static int pendingCommands[];
    /**
     * Priority passed with the latest requestPlay; applyPending compares it with priorities to
     * decide whether the request may replace the sound already playing.
     */
    private static int pendingParams[];
    /**
     * Requested volume per channel; applyPending copies it into levels whenever the two differ and
     * then sets the playing sound's volume control.
     */
    public static int volumes[];
    /**
     * Loop flag of the latest requestPlay; it becomes loopFlags once applyPending has handled the
     * request.
     */
    private static boolean pendingLoops[];
    
    //------------------------------------------------------------------------

        //----------------
        //-- Properties --
        //----------------

    // Is sound system enabled ?
    private static boolean enabled = true;

    // default volume
    private static int defaultVolume = 100;

    //-----------------------------------------
    
    private static Vector cachedData = new Vector();

    /**
     * Extension to MIME type pairs; createPlayer takes the first pair whose extension ends the
     * file name, and a name that matches none gets no player.
     */
    private static final String[][] mimeTypes = new String[][]
    {
        // amr
        { ".amr", "audio/amr" },
        // mid
        { ".mid", "audio/midi" },
        // wav
        { ".wav", "audio/x-wav" },
    };

    //-----------------------------------------

    /**
     * Construtor: Singleton
     */
    public SoundManager()
    {
        //------------------------------------------------------------------------
        // Initialize private members
        
        // Size of channels = max supported channels

        levels = new int[mxChannels];
            // Every construction replaces all the static arrays, so players and recent-slot data
            // from before are dropped; loadSources constructs only when no instance exists.
            priorities = new int[mxChannels];
        playingSlot = new int[mxChannels];

        sourceCount = new int[mxChannels];
            loopFlags = new boolean[mxChannels];
        playingFlags = new boolean[mxChannels];
            channelEnabled = new boolean[mxChannels];
        sourceFileName = new String[mxChannels][];

        players = new Player[mxChannels][];
        volumeControls = new VolumeControl[mxChannels][];
        
        recentSlots = new int[mxChannels][];
        // Music keeps a single recent entry, so preparing a different music source closes the
        // previous music player.
        recentSlots[BKG_CHANNEL] = new int[1]; //mantem o som de pé na memória
        // Effects keep up to five players open; a sixth distinct source closes the least recently
        // prepared one.
        recentSlots[SFX_CHANNEL] = new int[5]; //mantem os sons na memória

        startTimes = new long[mxChannels];

        // The pending arrays get their real starting values from resetChannels below.
        pendingCommands = new int[mxChannels];
            volumes = new int[mxChannels];
            pendingParams = new int[mxChannels];
            pendingLoops = new boolean[mxChannels];
        
        //------------------------------------------------------------------------
        // Reset all channels
        resetChannels();
    }

    /**
     * Puts every channel back to enabled, idle, level 100, no recent players and no pending
     * command; it needs the arrays allocated by the constructor and leaves players and sourceCount
     * untouched.
     */
    private static void resetChannels()
    {
        for(int soundChannelId = 0; soundChannelId < mxChannels; ++soundChannelId)
        {
            channelEnabled[soundChannelId] = true;
            playingSlot[soundChannelId] = -1;
                loopFlags[soundChannelId] = false;
            playingFlags[soundChannelId] = false;
            levels[soundChannelId] = 100;
            startTimes[soundChannelId] = 0;

            // One entry for the music channel and five for effects, as allocated in the
            // constructor.
            int maxRecent = recentSlots[soundChannelId].length;
            for(int maxRecentId = 0; maxRecentId < maxRecent; ++maxRecentId)
            {
                recentSlots[soundChannelId][maxRecentId]= -1; //nro de slot
            }
            // Pending command values: -2 means nothing to do, -1 means stop, and zero or more is
            // the index of the source to play.
            pendingCommands[soundChannelId]= -2; //command padrão = sem comando
                // volumes takes defaultVolume, which setVolume may have changed, while levels is
                // 100; after setVolume(0, 40) and a reset, the next applyPending sees 40 against
                // 100 and applies 40 again.
                volumes[soundChannelId]= defaultVolume;
                pendingLoops[soundChannelId]= false;
        }
    }

    //########################################
    //-- Public Methods

    // Load the sound sources
    public static void loadSources(int soundChannelId, String sourceFileNamesList[])
    {
        // The first load creates the singleton and with it all per-channel arrays; later loads
        // reuse them.
        if(instance == null)
        {
            instance = new SoundManager();
        }

        // The given array is kept as the channel's file name list, and the player and volume
        // control arrays are replaced by empty ones of the same length.
        sourceCount[soundChannelId] = sourceFileNamesList.length;
        sourceFileName[soundChannelId] = sourceFileNamesList;
        players[soundChannelId] = new Player[sourceCount[soundChannelId]];
        volumeControls[soundChannelId] = new VolumeControl[sourceCount[soundChannelId]];
        
        // Only effects are cached; music is opened from its resource stream each time createPlayer
        // runs for it.
        if(soundChannelId == SFX_CHANNEL)
        {
            InputStream stream = null;
            // Clearing and then resizing leaves one null entry per effects file, to be filled in
            // by index below.
            cachedData.removeAllElements();
            cachedData.setSize(sourceFileName[SFX_CHANNEL].length);
            //Carrega na memória os sons
            for(int sfxChannelId=0; sfxChannelId <sourceFileName[SFX_CHANNEL].length; ++sfxChannelId)
            {
                try
                {
                    // Each effects file is read fully into memory, in order. A file that is
                    // missing or reports zero available bytes leaves its entry null, so cached
                    // entries keep the indexes of sourceFileName.
                    if( (stream = Application.ref.getClass().getResourceAsStream(SoundManager.sourceFileName[SoundManager.SFX_CHANNEL][sfxChannelId])) != null)
                    {
                        int length = 0;
                        // The count from available() is taken as the whole file size, and an array
                        // of exactly that size is filled by readFully.
                        if((length = stream.available()) > 0)
                        {
                            DataInputStream data  = new DataInputStream(stream);

                            byte tmp_bytes[] = new byte [length];
                            data.readFully(tmp_bytes);

                            cachedData.setElementAt (tmp_bytes, sfxChannelId);
                        }
                    }
                }//try
                catch(Exception e){}
                finally
                {
                    // Each file's stream is closed in the same loop pass, whether reading worked
                    // or threw.
                    if(stream != null)
                    {
                        try { stream.close(); } catch(IOException ioe) {}
                        stream = null;
                    }
                }
            }
        }
    }

    /**
     * Private methods.
     */
    private static Player createPlayer(int soundChannelId, int sfxChannelId)
    {
        // Builds an unstarted player for one source, or returns null when the name has no known
        // extension or creation fails.
        String fileName = sourceFileName[soundChannelId][sfxChannelId];
        Player player = null;

        // Find the MIME type.
        String mimeType = null;
        String lowerCaseFileName = fileName;

        // Example: a name ending in ".mid" skips the ".amr" pair and stops at the second pair with
        // "audio/midi".
        for (int i = 0; i < mimeTypes.length; ++i)
        {
            if (lowerCaseFileName.endsWith(mimeTypes[i][0]))
            {
                mimeType = mimeTypes[i][1];

                break;
            }
            
        }//endFor

        if (mimeType == null)
        {
            return null;
        }

        // Create player.
        try
        {
            // A null cached entry makes the ByteArrayInputStream constructor throw, which the last
            // catch absorbs, so the method returns null.
            if(soundChannelId == SFX_CHANNEL)
            {
                // effects are played from the data cached in memory
                player = Manager.createPlayer(new ByteArrayInputStream( (byte[])cachedData.elementAt(sfxChannelId) ), mimeType);
            }
            else
            {
                // The music stream is handed to the player, which reads from it, so it is not
                // closed here.
                InputStream stream = null;
                if( (stream = Application.ref.getClass().getResourceAsStream(fileName)) != null)
                {
                    player = Manager.createPlayer(stream, mimeType);
                }
            }//endIf
        } //try allItems
        catch (MediaException me)
        {
            // player stays null on failure
        }
        catch (IOException ae)
        {
        }
        catch (Exception ex)
        {
        }

        return player;
    }


    /**
     * Creates the player for one source, registers the singleton as its listener so playerUpdate
     * receives its events, and stores its volume control, which may be null; the player is left
     * unrealized for preparePlayer to realize and prefetch.
     */
    private static boolean openPlayer(int soundChannelId, int sfxChannelId)
    {
        // Open player.
        try
        {
            players[soundChannelId][sfxChannelId] = createPlayer(soundChannelId, sfxChannelId);

            if (players[soundChannelId][sfxChannelId] != null)
            {
                // Player opened, add a 'updatelistener'.
                players[soundChannelId][sfxChannelId].addPlayerListener(instance);

                // Get the current volume control
                volumeControls[soundChannelId][sfxChannelId] = (VolumeControl)((Controllable) players[soundChannelId][sfxChannelId]).getControl("VolumeControl");
            }
        }//try
        catch (Exception any)
        {
        }

        // Check opening was successful.
        if (players[soundChannelId][sfxChannelId] != null)
        {
            // Success only means a player object exists; realizing it can still fail later.
            return true;
        }

        return false;
    }

    /**
     * Stops, deallocates and closes every player, drops the player and control arrays, the
     * singleton and the cached effects data, then resets the channels; applyPending does nothing
     * afterwards until loadSources runs again.
     */
    public static void releaseAll()
    {
        // Stop sound.
        if(players != null)
        {
            for(int soundChannelId = 0; soundChannelId < mxChannels; ++soundChannelId)
            {
                for(int sfxChannelId = 0; sfxChannelId < sourceCount[soundChannelId]; ++sfxChannelId)
                {
                    if(players != null && players[soundChannelId][sfxChannelId] != null)
                    {
                        try
                        {
                            volumeControls[soundChannelId][sfxChannelId] = null;

                            if(players[soundChannelId][sfxChannelId] != null)
                            {
                                players[soundChannelId][sfxChannelId].removePlayerListener(instance);

                                // Only a started player is stopped; deallocate and close are
                                // called in every state.
                                if(players[soundChannelId][sfxChannelId].getState() == Player.STARTED)
                                {
                                    players[soundChannelId][sfxChannelId].stop();
                                }
                                players[soundChannelId][sfxChannelId].deallocate();
                                players[soundChannelId][sfxChannelId].close();
                            }
                        }
                        catch (MediaException me)
                        {
                        }
                        catch (Exception any)
                        {
                        }

                        // The slot is cleared even when stopping or closing threw.
                        players[soundChannelId][sfxChannelId] = null;
                    } //endIf
                }//endFor
                players[soundChannelId] = null;
                volumeControls[soundChannelId] = null;
            } //endFor
            
            players = null;
            volumeControls = null;
        } //endIf
        instance = null;
        cachedData.removeAllElements();
        resetChannels();
    }

    /**
     * Detaches the listener, deallocates and closes one player and clears its slot; the volume
     * control entry is left as it was.
     */
    private static void closePlayer(int soundChannelId, int sfxChannelId)
    {
        try
        {
            long t1 = System.currentTimeMillis();

            if (players[soundChannelId][sfxChannelId] != null)
            {
                // Remove the 'updatelistener'
                players[soundChannelId][sfxChannelId].removePlayerListener(instance);

                players[soundChannelId][sfxChannelId].deallocate();
                players[soundChannelId][sfxChannelId].close();
                players[soundChannelId][sfxChannelId] = null;
            }

            long t2 = System.currentTimeMillis();
        }//try
        catch(Exception any)
        {
        }
    }


    /**
     * Makes sure the source has a realized, prefetched player and moves it to the front of the
     * channel's recent list; returns false when sound or the channel is disabled or no player can
     * be created, and true otherwise, even if realize or prefetch threw.
     */
    public static boolean preparePlayer(int soundChannelId, int sfxChannelId)
    {
        // Have I loaded this source before on this channel ?
        boolean found = false;

        if (enabled)
        {
            if (channelEnabled[soundChannelId])
            {
                // Example with effects: recent list [3, 1, 4, -1, -1] and a request for 4 whose
                // player is prefetched finds it, skips preparation, and the move at the end gives
                // [4, 3, 1, -1, -1].
                int maxRecentSources = recentSlots[soundChannelId].length;
                for(int recentSlotId = 0; recentSlotId < maxRecentSources; ++recentSlotId)
                {
                    // Found sound source in already loaded
                    if(recentSlots[soundChannelId][recentSlotId] == sfxChannelId)
                    {
                        if(players[soundChannelId][sfxChannelId] != null)
                        {
                            // A prefetched or started player is reused as it is, with no
                            // reloading.
                            if(players[soundChannelId][sfxChannelId] != null && players[soundChannelId][sfxChannelId].getState() == Player.PREFETCHED
                                || players[soundChannelId][sfxChannelId].getState() == Player.STARTED )
                            {
                              found = true;
                              break;
                            }
                            else
                            {
                              System.out.println(" - IS NOT PREFECTED - SCRATCHING ENTRY");
                              // The entry is cleared but the player kept, so the preparation below
                              // realizes and prefetches that same player again.
                              recentSlots[soundChannelId][recentSlotId] = -1;
                            }//endIf
                        }
                        else
                        {
                            // The entry points at a closed player, so it is cleared and the
                            // free-entry search below can reuse it.
                            recentSlots[soundChannelId][recentSlotId] = -1; //Reset
                            break;
                        }//endIf
                    }//endIf
                }//endFor
                
                //not found => prepare for playing
                if(found == false)
                {
                    // Add sound source to recently loaded list
                    int i;
                    // The source takes the first free entry; the list's order is fixed by the move
                    // to the front at the end.
                    for (i = 0; i < maxRecentSources; ++i)
                    {
                        if (recentSlots[soundChannelId][i] == -1)
                        {
                            recentSlots[soundChannelId][i] = sfxChannelId;
                            break;
                        }
                    }//endFor

                    // No free entry: closes older player and reuses its entry
                    if (i == maxRecentSources)
                    {
                        // The last entry is the least recently prepared, since every prepared
                        // source is moved to the front; example: full list [4, 3, 1, 0, 2] and a
                        // request for 7 closes player 2, gives [4, 3, 1, 0, 7], and the move makes
                        // it [7, 4, 3, 1, 0].
                        closePlayer(soundChannelId, recentSlots[soundChannelId][maxRecentSources - 1]);
                        recentSlots[soundChannelId][maxRecentSources - 1] = sfxChannelId;
                    }

                    // Create new source if didn't load before
                    if (players[soundChannelId][sfxChannelId] == null)
                    {
                        long t1 = System.currentTimeMillis();
                        long mem1 = 0;

                        // A player kept after a cleared entry skips creation and is only prepared
                        // again.
                        boolean playerCreated = openPlayer(soundChannelId, sfxChannelId);

                        long t2 = System.currentTimeMillis();

                        if (!playerCreated)
                        {
                            return false;
                        }
                    }//endIf

                    try
                    {
                        long t1 = System.currentTimeMillis();
                        long mem1 = 0;

                        //Preload Source
                        players[soundChannelId][sfxChannelId].realize();

                        long t2 = System.currentTimeMillis();

                        // get volume control for player
                        // get the current volume control
                        // null
                        if(volumeControls[soundChannelId][sfxChannelId] == null)
                        {
                            // The control is fetched only when openPlayer could not store one.
                            volumeControls[soundChannelId][sfxChannelId] = (VolumeControl) ((Controllable) players[soundChannelId][sfxChannelId]).getControl("VolumeControl");
                        }

                        //put player to prefetch state
                        players[soundChannelId][sfxChannelId].prefetch();

                        long t3 = System.currentTimeMillis();
                    }//try
                    catch (MediaException me)
                    {
                    }
                    catch (Exception ex)
                    {
                    }
                }//endIf found

                // Bring the entry to the top
                for(int recentSlotId = 1; recentSlotId < maxRecentSources; ++recentSlotId)
                {
                    // The search starts at 1 because an entry already at index 0 needs no move;
                    // the entries ahead of the match shift down one place.
                    if(recentSlots[soundChannelId][recentSlotId] == sfxChannelId)
                    {
                        int topEntry = recentSlots[soundChannelId][recentSlotId];
                        for(int i = recentSlotId; i > 0; --i)
                        {
                            recentSlots[soundChannelId][i] = recentSlots[soundChannelId][i - 1];
                        }

                        recentSlots[soundChannelId][0] = topEntry;
                        break;
                    }
                }//endFor
                return true;
            }//endIf channelEnabled
        }//endIf enabled

        return false;
    }//preparePlayer

    //########################################
    //-- Private Methods

    private static void stopChannel(int soundChannelId)
    {
        // Nothing can be stopped before loadSources or after releaseAll.
        if(players == null)
        {
            return;
        }

        // A channel of -1 stands for every channel.
        if(soundChannelId == -1)
        {
            for(int i = 0; i < mxChannels; ++i)
            {
                stopChannel(i);
            }
            return;
        }

        // Stop sound.
        if(playingFlags[soundChannelId] == true ||
        ((playingSlot[soundChannelId] != -1) &&
        (players[soundChannelId][playingSlot[soundChannelId]] != null) &&
        (players[soundChannelId][playingSlot[soundChannelId]].getState() == Player.STARTED)) )
        {
            try
            {
                // The stop is tried when the channel is flagged as playing or its current player
                // reports started.
                players[soundChannelId][playingSlot[soundChannelId]].stop();
            }
            catch (MediaException me)
            {
            }
            catch (Exception any)
            {
            }
        }//endIf

        // The channel is marked idle even if stopping failed.
        playingFlags[soundChannelId] = false;
        playingSlot[soundChannelId] = -1;
    }

    //########################################
    //-- Public Methods
    
    public static void setEnabled(boolean _enabled)
    {
        // Turning sound off stops every channel at once; turning it on restarts nothing, so new
        // play requests are needed.
        enabled = _enabled;

        if(!enabled)
        {
            stopChannel(-1);
        }
    }

    /**
     * Same as setEnabled but for one channel; a disabled channel is skipped by preparePlayer and
     * applyPending.
     */
    public static void setChannelEnabled(int soundChannelId, boolean _enabled)
    {
        channelEnabled[soundChannelId] = _enabled;

        if(!channelEnabled[soundChannelId])
        {
            stopChannel(soundChannelId);
        }
    }

    //########################################
    // PlayerListener methods
    public final void playerUpdate(Player player, String event, Object eventData)
    {
        // Events are compared by reference with the PlayerListener constants; a started event
        // re-applies the stored level to the playing sound of each channel, not only to the player
        // that started.
        if (event == PlayerListener.STARTED)
        {
            // Apply the sound level to the playing sound.
            for(int soundChannelId = 0; soundChannelId < mxChannels; ++soundChannelId)
            {
                if(playingSlot[soundChannelId] != -1 && volumeControls[soundChannelId][playingSlot[soundChannelId]] != null)
                {
                    volumeControls[soundChannelId][playingSlot[soundChannelId]].setLevel(levels[soundChannelId]);
                }
            }//-- for
        }

        // Only the channel whose current player sent the event is affected.
        if (event == PlayerListener.STOPPED || event == PlayerListener.END_OF_MEDIA || event == PlayerListener.CLOSED || event == PlayerListener.ERROR)
        {
            // Player stopped
            for(int soundChannelId = 0; soundChannelId < mxChannels; ++soundChannelId)
            {
                if(playingSlot[soundChannelId] >= 0 && players[soundChannelId][playingSlot[soundChannelId]] == player)
                {
                    // playing and loopFlg -> see the next 'EOM' event
                    if(!loopFlags[soundChannelId] || event != PlayerListener.END_OF_MEDIA)
                    {
                        // A looping sound reaching its end keeps its playing flag because the
                        // player starts over; any stop, close, error, or end of a non-looping
                        // sound clears it.
                        playingFlags[soundChannelId] = false;
                    }
                } //endIf
            }
        }
    }

    // Stop current sound of channel
    public static void requestStop(int channelID)
    {
        // Only the latest command per channel is kept, so this overrides an earlier requestPlay
        // not yet applied, and a later requestPlay overrides it.
        pendingCommands[channelID] = -1;
    }

    // Request playing a sound on the channel
    public static void requestPlay(int channelID, int sourceID, boolean loop, int parm)
    {
        // Nothing starts here; applyPending reads the command, loop flag and priority later.
        pendingCommands[channelID] = sourceID;
        pendingLoops[channelID] = loop;
        pendingParams[channelID] = parm; //prioridade
    }

    /**
     * Stores the requested volume and the default used by resetChannels; the level set here comes
     * from levels, which still holds the previous value, so with levels 100 setVolume(0, 40) sets
     * 100 now and applyPending then sees 40 against 100 and applies 40.
     */
    public static void setVolume(int soundChannelId, int value)
    {
        volumes[soundChannelId] = value;

        defaultVolume = value;

        // apply the channel level to the current playing sound
        try
        {
            if(playingSlot[soundChannelId] != -1 && volumeControls[soundChannelId][playingSlot[soundChannelId]] != null)
            {
                volumeControls[soundChannelId][playingSlot[soundChannelId]].setLevel(levels[soundChannelId]);
            }
        }
        catch(Exception any)
        {
        }//try

        System.out.println("serial"+"setVolume=" + volumes[soundChannelId]+"__"+ value +"__"+soundChannelId);
    }

    // Apply pending volume and play/stop requests
    public static void applyPending()
    {
        // No players exist before loadSources or after releaseAll, so pending requests wait.
        if (players == null)
        {
            return;
        }
        
        // Each channel first gets its volume synced, then its pending command handled.
        for(int soundChannelId = 0; soundChannelId < mxChannels; ++soundChannelId)
        {
            //put-->volume
            if(volumes[soundChannelId] != levels[soundChannelId])
            {
                int newLevel = volumes[soundChannelId];

                if(instance == null)
                {
                    // Creating the instance reallocates every static array and resets the
                    // channels.
                    instance = new SoundManager();
                }

                levels[soundChannelId] = newLevel;
                defaultVolume = newLevel;

                // Only the channel's current sound gets the new level; other players take it when
                // playerUpdate sees them start.
                if(playingSlot[soundChannelId] != -1 && volumeControls[soundChannelId][playingSlot[soundChannelId]] != null)
                {
                    volumeControls[soundChannelId][playingSlot[soundChannelId]].setLevel(levels[soundChannelId]);
                }
            }

            //get-->Play
            // Stop/Start sound.
            if(pendingCommands[soundChannelId] == -1) //-- stop all
            {
                // A stop is handled even when sound or the channel is disabled, and then the
                // command is cleared.
                stopChannel(soundChannelId);
                pendingCommands[soundChannelId] = -2;
            }
            else
            {
                // Start playing the current sound.
                if(pendingCommands[soundChannelId] != -2)
                {
                    int requestedSlot = pendingCommands[soundChannelId];
                    // A looping request plays forever (loop count -1); otherwise it plays once.
                    boolean loopRequested = pendingLoops[soundChannelId];
                    int priorityOfSound = pendingParams[soundChannelId];
                    
                    if(enabled)
                    {
                        // enabled?
                        if(channelEnabled[soundChannelId])
                        {
                            // A request starts only when the channel is idle or its priority is at
                            // least the current one; example: while a priority 5 sound plays, a
                            // priority 3 request is dropped and a priority 5 request goes ahead.
                            long currentTime = System.currentTimeMillis();

                            // not played yet or play new sound
                            if((!playingFlags[soundChannelId]) || (priorityOfSound >= priorities[soundChannelId]) )
                            {
                                // other sound, or same sound requested again after more than 500 ms
                                if( (requestedSlot != playingSlot[soundChannelId]) || (currentTime - startTimes[soundChannelId] > 500) )
                                {
                                    // Repeating the current source within 500 ms is ignored;
                                    // example: started at 1000 ms, a repeat at 1300 ms (300 ms
                                    // later) is dropped, one at 1600 ms (600 ms later) restarts
                                    // it.
                                    boolean started = false;
                                    // Notify player.
                                    try
                                    {
                                        // The channel's current sound is stopped before its player
                                        // is reused or replaced.
                                        if(playingFlags[soundChannelId]
                                        && (playingSlot[soundChannelId] != -1)
                                        && players[soundChannelId][playingSlot[soundChannelId]] != null
                                        && players[soundChannelId][playingSlot[soundChannelId]].getState() == Player.STARTED)
                                        {
                                            players[soundChannelId][playingSlot[soundChannelId]].stop();
                                        } //endIf

                                        //-- STOP AND RELEASE ALL DIFFERENT
                                        for(int iChannel=0; iChannel<mxChannels; ++iChannel)
                                        {
                                            // Each other channel is stopped and all its recent
                                            // players closed, so starting a sound on one channel
                                            // ends whatever the other channel was playing, and
                                            // that channel's next sound needs a new player.
                                            if(iChannel!=soundChannelId)
                                            {
                                                stopChannel(iChannel);

                                                int maxRecent = recentSlots[iChannel].length;
                                                for(int maxRecentId = 0; maxRecentId < maxRecent; ++maxRecentId)
                                                {
                                                    if(recentSlots[iChannel][maxRecentId] != -1)
                                                    {
                                                        closePlayer(iChannel, recentSlots[iChannel][maxRecentId]);
                                                        recentSlots[iChannel][maxRecentId]= -1; //nro de slot
                                                    }
                                                }
                                            }//endIf
                                        }//endFor

                                        // prepare for playing
                                        if (preparePlayer(soundChannelId, requestedSlot))
                                        {
                                            //Referencia
                                            playingSlot[soundChannelId] = requestedSlot;

                                            // loop is played infinite
                                            players[soundChannelId][playingSlot[soundChannelId]].setLoopCount((loopRequested) ? (-1) : 1);

                                            // Restart from the beginning
                                            players[soundChannelId][playingSlot[soundChannelId]].setMediaTime(0);

                                            // The control is fetched again from the player before
                                            // the level is set.
                                            if (volumeControls[soundChannelId][playingSlot[soundChannelId]] != null)
                                            {
                                                // Reset volume
                                                // Get the current volume control
                                                volumeControls[soundChannelId][playingSlot[soundChannelId]] = (VolumeControl)((Controllable)players[soundChannelId][playingSlot[soundChannelId]]).getControl("VolumeControl");
                                                volumeControls[soundChannelId][playingSlot[soundChannelId]].setLevel(volumes[0]);
                                            }

                                            // Start the tune
                                            players[soundChannelId][playingSlot[soundChannelId]].start();
                                            // started becomes true only when start returns; any
                                            // exception leaves it false.
                                            started = true;
                                        } //endIf preparePlayer
                                    }//try
                                    catch (MediaException me)
                                    {
                                    }
                                    catch (Exception any)
                                    {
                                    }
                                    
                                    // update information
                                    startTimes[soundChannelId] = currentTime;
                                    // Time, priority and loop flag are recorded even if the start
                                    // failed, but a false playing flag lets the next request
                                    // through regardless of priority.
                                    priorities[soundChannelId] = priorityOfSound;
                                    playingFlags[soundChannelId] = started;
                                    loopFlags[soundChannelId] = loopRequested;
                                }//endIf 
                            }//endIf
                        }//endIf
                    }//endIf
                    // The command is consumed whether it started, was refused or sound was
                    // disabled, so a refused request is not retried.
                    pendingCommands[soundChannelId] = -2;
                }//endIf
            }
        }//for channels
    }//applyPending - player

}//class
