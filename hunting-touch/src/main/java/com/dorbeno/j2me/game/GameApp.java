/*
 * Entry MIDlet for the game: the constructor restores the saved locale from record storage, loads
 * the string table, shows a logo screen and hands the rest of startup to a loader thread that runs
 * initialize. initialize builds the high-score table with defaults, registers the music list,
 * builds the menus, applies saved front-end state, creates the game engine and finally loads saved
 * high scores over the defaults. After that, tick forwards each frame to the front-end screen. The
 * pause hooks record and stop the current music track and replay it on restore. The save methods
 * rewrite up to three record stores ("locale", "hiscore", "frontEnd"), each holding a single
 * serialized record.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.util.MultiLingual;
import unnamed.FrontEnd;
import unnamed.GameEngine;
import unnamed.GameScreen;
import com.dorbeno.j2me.lib.util.HiScoreTable;
import unnamed.Screen;
import com.dorbeno.j2me.lib.snd.SoundBank;

public class GameApp extends Application
{
    static final String[] modeNames = new String[] { "career", "quick" };

    /**
     * Created in initialize. It stays null if the GameEngine constructor throws; onRestore
     * compares it with Screen.active.
     */
    public static GameEngine game = null;
    /**
     * Built in the constructor before the loader thread starts, because initialize, tick and both
     * save methods all go through it.
     */
    public static FrontEnd scene = null;

    public static HiScoreTable hiScores = null;

    /**
     * -1 means there is no track to restore. onResume stores channel 0's current sound here, and
     * onRestore uses it and then clears it.
     */
    public static int savedTrack = -1;

    /**
     * Sound list for channel 0. It is set in initialize and set again in onRestore before
     * savedTrack is replayed.
     */
    public static final String[] musicFiles = new String[] {
        "/menu.mid",
        "/shop.mid",
        "/combined.amr"
    };

    static final String[] musicFilesQualcomm = new String[] {
        "/combined.amr",
    };

    /**
     * Creates the store if it does not exist. Any RecordStoreException gives null, and every
     * caller skips its work on null.
     */
    public static final synchronized RecordStore openStore(final String name)
    {
        try {
            return RecordStore.openRecordStore(name, true);
        }
        catch (RecordStoreException e)
        {
            return null;
        }
    }

    /**
     * Deleting a store that does not exist, or failing to delete it, is ignored, so callers can
     * always delete before recreating.
     */
    public static final synchronized void deleteStore(final String name)
    {
        try
        {
            RecordStore.deleteRecordStore(name);
        }
        catch (RecordStoreNotFoundException e)
        {
        }
        catch (RecordStoreException e)
        {
        }
    }

    public GameApp()
    {

        logMessage("START");

        try
        {
            // A missing store, missing record or unreadable data only skips or cuts short
            // loadLocale; startup carries on either way.
            RecordStore settings = openStore("locale");
            if (settings != null)
            {
                ByteArrayInputStream bytes = null;
                DataInputStream stream = null;
                try
                {
                    // Record 1 is the only record. The save methods delete and recreate the store
                    // before addRecord, and the first record added to a new store gets ID 1.
                    byte[] data = settings.getRecord(1);
                    bytes = new ByteArrayInputStream(data);
                    stream = new DataInputStream(bytes);
                    MultiLingual.loadLocale(stream);
                }
                catch (Exception e)
                {
                    settings.closeRecordStore();
                }
                finally
                {
                    try
                    {
                        bytes.close();
                        stream.close();
                    }
                    catch (Exception e) { }
                }
                settings.closeRecordStore();
            }
        }
        catch (Exception e) { }

        MultiLingual.load("/ml.bin");
        FixedPoint.startup();

        GameScreen.setScale(320, 480);

        scene = new FrontEnd();
        scene.backgroundColor = 0xFFFFFF;
        GameScreen.show(scene);
        // The logo stays on screen while initialize runs on the loader thread.
        scene.loadImage("/plr1logo.png");

        // waitSplash in Application measures its 2.5 s minimum display time from this moment.
        splashStartTime = System.currentTimeMillis();

        // run() calls initialize on the new thread, so the constructor returns quickly and the
        // logo can paint.
        startThread();
    }

    /**
     * Five default names, one for each column of defaultScores.
     */
    private static final String[] playerNames = {
        "MATT", "FRANZ", "MARK", "STEVE", "CHRIS" };

    /**
     * Six rows of five scores, matching the 6 passed to HiScoreTable. loadHiScores also reuses
     * these rows when it falls back to defaults.
     */
    private static final int[][] defaultScores = {
        { 1000, 800, 600, 400, 200 },
        { 1000, 800, 600, 400, 200 },
        { 1000, 800, 600, 400, 200 },
        { 1000, 800, 600, 400, 200 },
        { 1000, 800, 600, 400, 200 },
        { 1000, 800, 600, 400, 200 },
    };

    /**
     * Runs once on the loader thread from run(). Each stage is caught on its own so one failure
     * still lets the rest load; logError records only the first code.
     */
    public final void initialize()
    {
        try
        {
            // Defaults go in before any saved table is read, so the table is usable even when no
            // saved record exists.
            hiScores = new HiScoreTable(6);
            hiScores.reset(6, playerNames, defaultScores);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            logError(2);
        }

        try
        {
            SoundBank.setChannelSounds(0, musicFiles);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            logError(2);
        }

        try
        {
            scene.initMenus();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            logError(1);
        }

        try
        {
            // Saved front-end state is applied only after initMenus has built the menus.
            RecordStore mainMenu = openStore("frontEnd");
            if (mainMenu != null)
            {
                ByteArrayInputStream bytes = null;
                DataInputStream stream = null;
                try
                {
                    byte[] data = mainMenu.getRecord(1);
                    bytes = new ByteArrayInputStream(data);
                    stream = new DataInputStream(bytes);
                    scene.loadState(stream);
                }
                catch (Exception e)
                {
                    mainMenu.closeRecordStore();
                }
                finally
                {
                    try
                    {
                        bytes.close();
                        stream.close();
                    }
                    catch (Exception e) { }
                }
                mainMenu.closeRecordStore();
            }
        }
        catch (Exception e) { }

        printMemoryStatus();

        scene.onStartGame();

        try
        {
            game = new GameEngine();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            logError(3);
        }

        // Runs last, so a stored table replaces the defaults set at the top of this method.
        loadHiScores();
    }

    public final void tick()
    {
        scene.updateGame();
    }

    public final void startApp() throws MIDletStateChangeException { }

    public final void pauseApp() { }

    /**
     * Called from step when no screen is visible, or after a frame gap over 4 s. Only the first
     * call of a pause records the playing track and stops channel 0; later calls while still
     * paused leave savedTrack alone. Setting paused makes step idle until a screen is visible
     * again.
     */
    public final void onResume()
    {
        if (!paused)
        {
            savedTrack = SoundBank.currentSound[0];
            SoundBank.stop(0);
        }
        paused = true;

        // Keys held when focus was lost are dropped so they do not act on return.
        GameScreen.clearKeys();
    }

    /**
     * Called by step once a screen is visible while paused. It clears the pause and opens the
     * menu, so play waits for the player instead of resuming at once.
     */
    public final void onPause()
    {
        if (paused)
        {
            paused = false;

            GameScreen.openMenu();
        }
    }

    public final void onRestore()
    {
        SoundBank.setChannelSounds(0, musicFiles);

        // While gameplay is the active screen, the round is ended instead of replaying music.
        if (Screen.active == game)
        {
            game.forceEnd();
        }
        else if (savedTrack != -1)
        {
            // Channel 0 is switched off and back on before the saved track is played.
            SoundBank.enableChannel(0, false);
            SoundBank.enableChannel(0, true);

            SoundBank.play(0, savedTrack, true, 0);
        }
        // Cleared so a later restore without a new pause replays nothing.
        savedTrack = -1;
    }

    public final void destroyApp(boolean forced)
    {
        try
        {
            // running becomes true only after initialize finishes, so nothing is saved if the app
            // is destroyed during loading.
            if (running)
            {
                SoundBank.stop(0);

                saveAll();
            }
            // The base implementation sets destroyed, which stops the frame loop at its next step.
            super.destroyApp(forced);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads record 1 of "hiscore" into hiScores. With no store, the defaults from initialize stay
     * in place.
     */
    public static final void loadHiScores()
    {
        try
        {
            RecordStore store = openStore("hiscore");
            if (store != null)
            {
                ByteArrayInputStream bytes = null;
                DataInputStream stream = null;
                try
                {
                    byte[] data = store.getRecord(1);
                    bytes = new ByteArrayInputStream(data);
                    stream = new DataInputStream(bytes);
                    hiScores.load(stream);
                }
                catch (Exception e)
                {
                    store.closeRecordStore();
                }
                finally
                {
                    try
                    {
                        bytes.close();
                        stream.close();
                    }
                    catch (Exception e) { }
                }
                store.closeRecordStore();
            }
        }
        catch (Exception e)
        {
            // Reached only when an exception escapes the inner handling; the table then goes back
            // to the defaults.
            hiScores.reset(6, playerNames, defaultScores);
        }
    }

    /**
     * Each store is deleted and recreated so that its single record gets ID 1, the ID the load
     * code reads. A failure inside one block is rethrown to that block's empty catch, which skips
     * only that store; the stores after it are still written.
     */
    public static final void saveGame()
    {
        deleteStore("locale");
        try
        {
            RecordStore settings = openStore("locale");
            if (settings != null)
            {
                ByteArrayOutputStream bytes = null;
                DataOutputStream stream = null;
                try
                {
                    bytes = new ByteArrayOutputStream();
                    stream = new DataOutputStream(bytes);
                    MultiLingual.saveLocale(stream);
                    settings.addRecord(bytes.toByteArray(), 0, bytes.size());
                }
                catch (Exception ex)
                {
                    settings.closeRecordStore();
                    // Closes the store and then leaves this block through the outer catch, which
                    // swallows the exception.
                    throw ex;
                }
                finally
                {
                    try
                    {
                        bytes.close();
                        stream.close();
                    }
                    catch (Exception e) { }
                }
                settings.closeRecordStore();
            }
        }
        catch (Exception e) { }

        // The hiscore store is rewritten only when HiScoreTable.dirty is set; otherwise the stored
        // table is left as it was.
        if (HiScoreTable.dirty)
        {
            deleteStore("hiscore");
            try
            {
                RecordStore store = openStore("hiscore");
                if (store != null)
                {
                    ByteArrayOutputStream bytes = null;
                    DataOutputStream stream = null;
                    try
                    {
                        bytes = new ByteArrayOutputStream();
                        stream = new DataOutputStream(bytes);
                        hiScores.save(stream);
                        store.addRecord(bytes.toByteArray(), 0, bytes.size());
                    }
                    catch (Exception ex)
                    {
                        store.closeRecordStore();
                        throw ex;
                    }
                    finally
                    {
                        try
                        {
                            bytes.close();
                            stream.close();
                        }
                        catch (Exception e) { }
                    }
                    store.closeRecordStore();
                }
            }
            catch (Exception e) { }
        }

        deleteStore("frontEnd");
        try
        {
            RecordStore mainMenu = openStore("frontEnd");
            if (mainMenu != null)
            {
                ByteArrayOutputStream bytes = null;
                DataOutputStream stream = null;
                try
                {
                    bytes = new ByteArrayOutputStream();
                    stream = new DataOutputStream(bytes);
                    scene.saveState(stream);
                    mainMenu.addRecord(bytes.toByteArray(), 0, bytes.size());
                }
                catch (Exception ex)
                {
                    mainMenu.closeRecordStore();
                    throw ex;
                }
                finally
                {
                    try
                    {
                        bytes.close();
                        stream.close();
                    }
                    catch (Exception e) { }
                }
                mainMenu.closeRecordStore();
            }
        }
        catch (Exception e) { }
    }

    /**
     * Writes the same three stores as saveGame, but saves the front-end state before the high
     * scores. destroyApp calls it on exit.
     */
    public static final void saveAll()
    {
        deleteStore("locale");
        try
        {
            RecordStore settings = openStore("locale");
            if (settings != null)
            {
                ByteArrayOutputStream bytes = null;
                DataOutputStream stream = null;
                try
                {
                    bytes = new ByteArrayOutputStream();
                    stream = new DataOutputStream(bytes);
                    MultiLingual.saveLocale(stream);
                    settings.addRecord(bytes.toByteArray(), 0, bytes.size());
                }
                catch (Exception ex)
                {
                    settings.closeRecordStore();
                    throw ex;
                }
                finally
                {
                    try
                    {
                        bytes.close();
                        stream.close();
                    }
                    catch (Exception e) { }
                }
                settings.closeRecordStore();
            }
        }
        catch (Exception e) { }

        deleteStore("frontEnd");
        try
        {
            RecordStore mainMenu = openStore("frontEnd");
            if (mainMenu != null)
            {
                ByteArrayOutputStream bytes = null;
                DataOutputStream stream = null;
                try
                {
                    bytes = new ByteArrayOutputStream();
                    stream = new DataOutputStream(bytes);
                    scene.saveState(stream);
                    mainMenu.addRecord(bytes.toByteArray(), 0, bytes.size());
                }
                catch (Exception ex)
                {
                    mainMenu.closeRecordStore();
                    throw ex;
                }
                finally
                {
                    try
                    {
                        bytes.close();
                        stream.close();
                    }
                    catch (Exception e) { }
                }
                mainMenu.closeRecordStore();
            }
        }
        catch (Exception e) { }

        if (HiScoreTable.dirty)
        {
            deleteStore("hiscore");
            try
            {
                RecordStore store = openStore("hiscore");
                if (store != null)
                {
                    ByteArrayOutputStream bytes = null;
                    DataOutputStream stream = null;
                    try
                    {
                        bytes = new ByteArrayOutputStream();
                        stream = new DataOutputStream(bytes);
                        hiScores.save(stream);
                        store.addRecord(bytes.toByteArray(), 0, bytes.size());
                    }
                    catch (Exception ex)
                    {
                        store.closeRecordStore();
                        throw ex;
                    }
                    finally
                    {
                        try
                        {
                            bytes.close();
                            stream.close();
                        }
                        catch (Exception e) { }
                    }
                    store.closeRecordStore();
                }
            }
            catch (Exception e) { }
        }
    }
}
