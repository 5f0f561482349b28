/*
 * Runs the game's MIDlet lifecycle and keeps its saved data in RMS record stores named "locale",
 * "frontEnd", "hiscore", "career" and "quick". The constructor applies a stored locale, builds the
 * main menu screen and calls backgroundLoad(). load() prepares the high-score table, channel-0
 * music, menu resources and the play screen, and ends with loadAll(), which reads menu settings
 * and high scores. Each store holds one record with ID 1, rewritten by deleting the store,
 * reopening it with create enabled and adding a single record. Pausing captures the playing music
 * track in savedState for resumeSound(), and saveAll() writes nothing until loadAll() has run
 * once.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.util.HiScoreTable;
import com.dorbeno.j2me.lib.util.MultiLingual;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.snd.SoundBank;



import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameApp extends Application
{

    /**
     * Store names by slot index: hasSave() maps 0 to "career", 1 to "quick", 2 to "frontEnd" and 3
     * to "hiscore", and saveAll() picks the game slot with MainMenuScreen.selectedIndex.
     */
    private static String saveSlotNames[] = {
        "career", "quick", "frontEnd", "hiscore"
    };
    /**
     * Built near the end of load(); resumeSound() compares it with the current screen container to
     * decide who restores the music.
     */
    public static GameScreen gameScreen = null;
    public static MainMenuScreen frontEndScreen = null;
    public static HiScoreTable hiscoreTable = null;
    /**
     * Index into musicTracks of the channel-0 track captured by doPause(), or -1 when none is
     * pending; resumeSound() consumes it and sets it back to -1.
     */
    public static int savedState = -1;
    /**
     * When false, resumeSound() does not replay track 1 or 2 ("/win.mid", "/lose.mid"); other
     * captured tracks still play.
     */
    public static boolean resumeAllowed = true;
    /**
     * Channel-0 track list handed to SoundBank; the SoundBank track numbers seen in savedState are
     * indexes into this array.
     */
    private static String musicTracks[] = {
        "/menu.mid", "/win.mid", "/lose.mid", "/bite_edit.mid", "/catch.mid", "/chase.mid", "/fishing2.mid", "/shop.mid", "/killer1.mid", "/killer2.mid", "/killer3.mid", "/killer4.mid", "/fishing0.mid", "/fishing1.mid", "/fishing3.mid", "/dead.mid"
    };
    public static final boolean loopingTracks[] = {
        true, false, false, true, false, true, true, true, false, false, 
        false, false, false
    };
    /**
     * Default names and scores for a fresh table: five names and three rows of five values, passed
     * with the count 3 to HiScoreTable.reset().
     */
    private static final String hiscoreNames[] = {
        "HOOK", "LINE", "REEL", "CAST", "LURE"
    };
    private static final int hiscoreValues[][] = {
        {
            320, 160, 80, 40, 20
        }, {
            147, 88, 37, 24, 16
        }, {
            5005, 2004, 1504, 1003, 753
        }
    };
    public static int startMoney = 100;
    /** Best quick-game score of this session and the best ever; the play screen raises them. */
    public static int sessionBest = 0;
    public static int highScore = 0;
    public static int timeLimit = 625;
    /**
     * Set only at the end of loadAll(); saveAll() returns early while it is false, so stored
     * settings are not overwritten with in-memory values that were never loaded.
     */
    private static boolean dataLoaded = false;

    /**
     * Opens the named store, creating it when absent, and returns null if RMS refuses so callers
     * skip the block; only this call is synchronized, not the read or write that follows.
     */
    private static synchronized RecordStore openStore(String storeName)
    {
        RecordStore store;
        try
        {
            store = RecordStore.openRecordStore(storeName, true);
        }
        catch (RecordStoreException _ex)
        {
            store = null;
        }
        return store;
    }

    /**
     * Removes the store so the next openStore() starts empty; a missing store or any other RMS
     * failure is ignored.
     */
    private static synchronized void deleteStore(String storeName)
    {
        try
        {
            RecordStore.deleteRecordStore(storeName);
        }
        catch (RecordStoreNotFoundException _ex)
        {
            return;
        }
        catch (RecordStoreException _ex)
        {
            return;
        }
    }

    public GameApp()
    {
        try
        {
            RecordStore store;
            // Applies the locale saved by a previous run; if the store is new and empty,
            // getRecord(1) fails and the menus keep the MultiLingual defaults.
            if((store = openStore("locale")) != null)
            {
                ByteArrayInputStream bin = null;
                DataInputStream din = null;
                try
                {
                    byte data[] = store.getRecord(1);
                    bin = new ByteArrayInputStream(data);
                    din = new DataInputStream(bin);
                    MultiLingual.loadLocale(din);
                }
                catch(Exception _ex)
                {
                    // Closing here and again below makes the second close throw, which the outer
                    // empty catch absorbs, so a bad locale record never stops start-up.
                    store.closeRecordStore();
                }
                finally
                {
                	try
                	{
                		// bin is still null when getRecord() failed; the resulting
                		// NullPointerException is swallowed by the empty catch.
                		bin.close();
                		din.close();
                	}
                	catch(Exception e) { }
                }
                store.closeRecordStore();
            }
        }
        catch (Exception _ex) { }
        MultiLingual.load("/ml.bin");
        FixedPoint.startup();
        // 025's canvas width before the first screen is built (lib's is 480): the front end's menus are built at its class init
        BaseScreen.displayWidth = 240;
        frontEndScreen = new MainMenuScreen();
        // All layout is scaled from a 240x320 reference screen (read from the size of the screen just built).
        BaseScreen.setDefaultRes(240, 320);
        frontEndScreen.setBackgroundColour(0xffffff);
        BaseScreen.setCurrent(frontEndScreen);
        frontEndScreen.loadImage("/plr1logo.png");
        backgroundLoad();
    }

    /**
     * Rebuilds the table from the defaults and writes it as the "hiscore" store, discarding any
     * stored scores; exceptions are swallowed.
     */
    public static void saveHiscores()
    {
        hiscoreTable = new HiScoreTable(3);
        hiscoreTable.reset(3, hiscoreNames, hiscoreValues);
        // Deleting first makes the reopened store brand new, so addRecord() gets record ID 1, the
        // ID that loadAll() reads.
        deleteStore("hiscore");
        try
        {
            RecordStore store;
            if((store = openStore("hiscore")) != null)
            {
                ByteArrayOutputStream bout = null;
                DataOutputStream dout = null;
                try
                {
                    bout = new ByteArrayOutputStream();
                    dout = new DataOutputStream(bout);
                    hiscoreTable.save(dout);
                    byte data[] = bout.toByteArray();
                    store.addRecord(data, 0, bout.size());
                }
                catch (Exception ex)
                {
                    // The store is closed before rethrowing so the close after the try is skipped;
                    // the outer catch then swallows the exception.
                    store.closeRecordStore();
                    throw ex;
                }
                finally
                {
                	try
                	{
                		bout.close();
                		dout.close();
                	}
                	catch(Exception e) { }
                }
                store.closeRecordStore();
            }
        }
        catch (Exception _ex) { }
    }

    /**
     * Set-up run after the constructor: prepares scores, music, menu resources and the play
     * screen, then reads saved settings. Each step has its own catch, so one failing step is
     * logged with Application.logError() and the next still runs.
     */
    public final void load()
    {
        // Slot 3 is the "hiscore" store; on a first run the defaults are written out at once.
        if(!hasSave(3))
        {
            try
            {
                saveHiscores();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Application.logError(2);
            }
        } else
        {
            // With a saved table present, the defaults only create the object; loadAll() at the
            // end of this method replaces the values with the stored ones.
            hiscoreTable = new HiScoreTable(3);
            hiscoreTable.reset(3, hiscoreNames, hiscoreValues);
        }
        try
        {
            SoundBank.setChannelSounds(0, musicTracks);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Application.logError(2);
        }
        try
        {
            frontEndScreen.loadResources();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Application.logError(1);
        }
        Application.gc();
        // The menu opens only once the logo has been shown long enough, after its resources are
        // loaded.
        Application.waitForLogoTimeout();
        frontEndScreen.open();
        try
        {
            gameScreen = new GameScreen();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Application.logError(3);
        }
        // Runs after the table exists, since loadAll() loads the stored scores into hiscoreTable.
        loadAll();
    }

    public final void process()
    {
        // Each frame is handed to the front-end screen.
        frontEndScreen.process();
    }

    public void startApp()
    {
        // On a restart after loading has finished, settings and scores are read again from the
        // stores.
        if(Application.loaded)
            loadAll();
        if(Application.applicationPaused)
            unPause();
    }

    public void pauseApp()
    {
        doPause();
    }

    /**
     * Only the first pause records the track, so a repeated pause does not replace savedState with
     * whatever the stopped channel reports.
     */
    public final void doPause()
    {
        if(!Application.applicationPaused)
        {
            savedState = SoundBank.currentSound[0];
            SoundBank.stop(0);
        }
        Application.applicationPaused = true;
    }

    /**
     * Clears the paused flag and shows the pause dialog; music is restored by resumeSound(), not
     * here.
     */
    public final void unPause()
    {
        if(Application.applicationPaused)
        {
            Application.applicationPaused = false;
            BaseScreen.openPauseDialog();
        }
    }

    /**
     * Restores channel-0 music after a pause and clears savedState. On the play screen
     * GameScreen.onResume() takes over; otherwise sound is toggled off and on and the captured
     * track is played again.
     */
    public final void resumeSound()
    {
        SoundBank.setChannelSounds(0, musicTracks);
        boolean restart = true;
        // Tracks 1, 2 and 4 ("/win.mid", "/lose.mid", "/catch.mid") are played with the third
        // argument false and all others with true; for example savedState 5 ("/chase.mid") gives
        // true.
        if(savedState == 1 || savedState == 2 || savedState == 4)
            restart = false;
        if(ScreenStack.currentContainer == gameScreen)
            GameScreen.onResume();
        else
        if(savedState != -1)
        {
            SoundBank.enableSound(false);
            SoundBank.enableSound(true);
            // Reads as (not 1 and not 2) or resumeAllowed: savedState 1 with resumeAllowed false
            // skips playback, while savedState 3 always plays.
            if(savedState != 1 && savedState != 2 || resumeAllowed)
	            SoundBank.play(0, savedState, restart);
        }
        // Cleared on every path so a second call does not replay the same track.
        savedState = -1;
    }

    /**
     * On exit after loading, stops the music and rewrites the locale and menu settings stores,
     * plus the high scores when HiScoreTable.dirty is set. Unlike saveAll(), it writes no
     * game-slot store. Each store write is wrapped in its own catch, so one failed write does not
     * block the others.
     */
    public void destroyApp(boolean unconditional)
    {
        try
        {
            if(Application.loaded)
            {
                SoundBank.stop(0);
                deleteStore("locale");
                try
                {
                    RecordStore store;
                    if((store = openStore("locale")) != null)
                    {
                        ByteArrayOutputStream bout = null;
                        DataOutputStream dout = null;
                        try
                        {
                            bout = new ByteArrayOutputStream();
                            dout = new DataOutputStream(bout);
                            MultiLingual.saveLocale(dout);
                            byte data[] = bout.toByteArray();
                            store.addRecord(data, 0, bout.size());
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
	                            bout.close();
	                            dout.close();
                        	}
                        	catch(Exception e) { }
                        }
                        store.closeRecordStore();
                    }
                }
                catch (Exception _ex) { }
                deleteStore("frontEnd");
                try
                {
                    RecordStore store;
                    if((store = openStore("frontEnd")) != null)
                    {
                        ByteArrayOutputStream bout = null;
                        DataOutputStream dout = null;
                        try
                        {
                            bout = new ByteArrayOutputStream();
                            dout = new DataOutputStream(bout);
                            MainMenuScreen.saveSettings(dout);
                            byte data[] = bout.toByteArray();
                            store.addRecord(data, 0, bout.size());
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
	                            bout.close();
	                            dout.close();
                        	}
                        	catch(Exception e) { }
                        }
                        store.closeRecordStore();
                    }
                }
                catch (Exception _ex) { }
                // Scores are rewritten only when the table reports a change.
                if(HiScoreTable.dirty)
                {
                    deleteStore("hiscore");
                    try
                    {
                        RecordStore store;
                        if((store = openStore("hiscore")) != null)
                        {
                            ByteArrayOutputStream bout = null;
                            DataOutputStream dout = null;
                            try
                            {
                                bout = new ByteArrayOutputStream();
                                dout = new DataOutputStream(bout);
                                hiscoreTable.save(dout);
                                byte data[] = bout.toByteArray();
                                store.addRecord(data, 0, bout.size());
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
	                                bout.close();
	                                dout.close();
                            	}
                            	catch(Exception e) { }
                            }
                            store.closeRecordStore();
                        }
                    }
                    catch (Exception _ex) { }
                }
            }
            super.destroyApp(unconditional);
            return;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Checks whether a store exists without creating it: -1 maps to "frontEnd", 0 to 3 to
     * saveSlotNames. The index is read outside the try, so any other value throws.
     */
    public static boolean hasSave(int slot)
    {
        RecordStore store;
        String name = slot != -1 ? saveSlotNames[slot] : "frontEnd";
        try
        {
            // Opening with create false throws RecordStoreNotFoundException for a missing store,
            // which the catch turns into false.
            if((store = RecordStore.openRecordStore(name, false)) == null)
                return false;
            store.closeRecordStore();
        }
        catch (Exception _ex)
        {
            return false;
        }
        return true;
    }

    public static void deleteQuickSave(int slot)
    {
        // Always removes saveSlotNames[1], the "quick" store.
        deleteStore(saveSlotNames[1]);
    }

    /**
     * Reads menu settings and high scores from record 1 of their stores. openStore() creates a
     * missing store, so a first run leaves an empty "frontEnd" store whose getRecord(1) fails into
     * the catch and is silently ignored.
     */
    public static void loadAll()
    {
        try
        {
            RecordStore store;
            if((store = openStore("frontEnd")) != null)
            {
                ByteArrayInputStream bin = null;
                DataInputStream din = null;
                try
                {
                    // Menu settings are loaded straight into MainMenuScreen's static state.
                    byte data[] = store.getRecord(1);
                    bin = new ByteArrayInputStream(data);
                    din = new DataInputStream(bin);
                    MainMenuScreen.loadSettings(din);
                }
                catch (Exception _ex)
                {
                    store.closeRecordStore();
                }
                finally
                {
                	try
                	{
                		bin.close();
                		din.close();
                	}
                	catch(Exception e) { }
                }
                store.closeRecordStore();
            }
        }
        catch (Exception _ex) { }
        try
        {
            RecordStore store;
            if((store = openStore("hiscore")) != null)
            {
                ByteArrayInputStream bin = null;
                DataInputStream din = null;
                try
                {
                    byte data[] = store.getRecord(1);
                    bin = new ByteArrayInputStream(data);
                    din = new DataInputStream(bin);
                    // hiscoreTable must already exist; if it is null the resulting exception
                    // follows the same double-close path and saveHiscores() creates and writes a
                    // default table.
                    hiscoreTable.load(din);
                }
                catch (Exception _ex)
                {
                    // the second close below then throws, so the defaults get written again
                    store.closeRecordStore();
                }
                finally
                {
                	try
                	{
                		bin.close();
                		din.close();
                	}
                	catch(Exception e) { }
                }
                store.closeRecordStore();
            }
        }
        catch (Exception e)
        {
        	e.printStackTrace();
            saveHiscores();
        }
        // Set even when both reads failed, which unlocks saveAll().
        dataLoaded = true;
    }

    /**
     * Writes locale, menu settings, the running game's slot and, when dirty, the high scores, each
     * into a freshly recreated store. Does nothing before loadAll() has run, and swallows all
     * failures.
     */
    public static void saveAll()
    {
        if(!dataLoaded)
            return;
        try
        {
            deleteStore("locale");
            try
            {
                RecordStore store;
                if((store = openStore("locale")) != null)
                {
                    ByteArrayOutputStream bout = null;
                    DataOutputStream dout = null;
                    try
                    {
                        bout = new ByteArrayOutputStream();
                        dout = new DataOutputStream(bout);
                        MultiLingual.saveLocale(dout);
                        byte data[] = bout.toByteArray();
                        store.addRecord(data, 0, bout.size());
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
                        bout.close();
                        dout.close();
                    	}
                    	catch(Exception e) { }
                    }
                    store.closeRecordStore();
                }
            }
            catch (Exception _ex) { }
            deleteStore("frontEnd");
            try
            {
                RecordStore store;
                if((store = openStore("frontEnd")) != null)
                {
                    ByteArrayOutputStream bout = null;
                    DataOutputStream dout = null;
                    try
                    {
                        bout = new ByteArrayOutputStream();
                        dout = new DataOutputStream(bout);
                        MainMenuScreen.saveSettings(dout);
                        byte data[] = bout.toByteArray();
                        store.addRecord(data, 0, bout.size());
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
                        bout.close();
                        dout.close();
                    	}
                    	catch(Exception e) { }
                    }
                    store.closeRecordStore();
                }
            }
            catch (Exception _ex) { }
            // The game is saved only while a sequence is running and a slot is selected;
            // selectedIndex is used directly as an index into saveSlotNames, so 0 writes "career"
            // and 1 writes "quick".
            if(GameSequence.isRunning() && MainMenuScreen.selectedIndex != -1)
            {
                new StringBuffer().append("").append(saveSlotNames[MainMenuScreen.selectedIndex]);

                deleteStore(saveSlotNames[MainMenuScreen.selectedIndex]);
                try
                {
                    RecordStore store;
                    if((store = openStore(saveSlotNames[MainMenuScreen.selectedIndex])) != null)
                    {
                        ByteArrayOutputStream bout = null;
                        DataOutputStream dout = null;
                        try
                        {
                            bout = new ByteArrayOutputStream();
                            dout = new DataOutputStream(bout);
                            // GameSequence serializes its own state into the slot's single record.
                            GameSequence.save(dout);
                            byte data[] = bout.toByteArray();
                            store.addRecord(data, 0, bout.size());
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
	                            bout.close();
	                            dout.close();
                        	}
                        	catch(Exception e) { }
                        }
                        store.closeRecordStore();
                    }
                }
                catch (Exception _ex) { }
            }
            // The high-score write is the last step, so returning here skips only that write.
            if(!HiScoreTable.dirty)
                return;
            deleteStore("hiscore");
            try
            {
                RecordStore store;
                if((store = openStore("hiscore")) != null)
                {
                    ByteArrayOutputStream bout = null;
                    DataOutputStream dout = null;
                    try
                    {
                        bout = new ByteArrayOutputStream();
                        dout = new DataOutputStream(bout);
                        hiscoreTable.save(dout);
                        byte data[] = bout.toByteArray();
                        store.addRecord(data, 0, bout.size());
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
                        bout.close();
                        dout.close();
                    	}
                    	catch(Exception e) { }
                    }
                    store.closeRecordStore();
                }
            }
            catch (Exception _ex)
            {
            	return;
            }
        }
        catch (Exception _ex) { }
    }

    /**
     * Writes only the current locale, with the same delete, recreate and single-record pattern
     * that the constructor's read expects as record 1.
     */
    public static void saveLocale()
    {
        deleteStore("locale");
        try
        {
            RecordStore store;
            if((store = openStore("locale")) != null)
            {
                ByteArrayOutputStream bout = null;
                DataOutputStream dout = null;
                try
                {
                    bout = new ByteArrayOutputStream();
                    dout = new DataOutputStream(bout);
                    MultiLingual.saveLocale(dout);
                    byte data[] = bout.toByteArray();
                    store.addRecord(data, 0, bout.size());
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
	                    bout.close();
	                    dout.close();
                	}
                	catch(Exception e) { }
                }
                store.closeRecordStore();
            }
        }
        catch (Exception _ex)
        {
        	return;
        }
    }

}
