/*
 * Serves as the game's MIDlet and its store of global state: static fields hold the screens, game
 * logic, high-score tables, unlock arrays and current arcade selections that other classes read
 * and write. The constructor restores the saved locale, loads the strings, builds the front end
 * and calls startThread, and load() then builds the remaining screens and restores the front-end
 * settings. setApplicationState switches between the splash, menu and game states by releasing
 * what the old state holds before the new state acquires anything. Every load method reads record
 * 1 of a named record store and passes it to a reader in the owning class as a DataInputStream.
 * Every save method deletes the store, recreates it and adds a single record.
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

import unnamed.FixedMath;
import unnamed.LocationScreen;
import unnamed.RecordBuckets;
import unnamed.GameScreen;
import unnamed.ScreenManager;
import com.dorbeno.j2me.lib.util.MultiLingual;
import unnamed.Screen;
import unnamed.CharacterSelectScreen;
import unnamed.FrontEnd;
import unnamed.Screen2;
import unnamed.VersusMenu;

public class GameApp extends Application
{
    /**
     * gameScreen, gameLogic, mapScreen, characterSelectScreen and customizerScreen stay null until
     * load() builds them, and they also stay null if their constructor throws there.
     */
    public static GameScreen gameScreen = null;
    /**
     * Built in the constructor, so it is the only screen that exists before load() runs; process,
     * openMenu and setApplicationState all depend on it.
     */
    public static FrontEnd frontEnd = null;
    public static GameLogic gameLogic = null;
    public static LocationScreen mapScreen = null;
    public static VersusMenu characterSelectScreen = null;
    public static CharacterSelectScreen customizerScreen = null;
    /**
     * Both tables are built with 8 in the constructor and rebuilt by resetHiscoreTables, and
     * loadScores and the score save methods fill and persist them.
     */
    public static RecordBuckets highscoreQuickplay = null;
    public static RecordBuckets highscoreChallenge = null;
    public static int[] playerIndices = new int[2];
    /**
     * Eight entries, zeroed by resetArcade and again by loadDefaultSettings; softResetArcade
     * leaves them as they are.
     */
    public static int[] blingUnlocked = new int[8];
    /**
     * This field and the five selection fields that follow are set back to 0 by both resetArcade
     * and softResetArcade.
     */
    public static int iLocation = 0;
    public static int iCurrentLevel = 0;
    public static int iPlayerScore = 0;
    public static int iOpponentScore = 0;
    public static int iGameTime = 0;
    public static int iVibration = 1;
    public static int iCurrentHeadgear = 0;
    public static int iCurrentEyewear = 0;
    public static int iCurrentTop = 0;
    public static int iCurrentBling = 0;
    public static int iChallengeLoadAvailable = 0;
    public static int iQuickLoadAvailable = 0;
    /**
     * The switch statements in setApplicationState use the literals 0, 1 and 2, which match these
     * three constants.
     */
    public static final int eStateSplashScreen = 0;
    public static final int eStateMenu = 1;
    public static final int eStateGame = 2;
    /**
     * Starts at 0 and is set back to 0 directly in load(); any other change goes through
     * setApplicationState.
     */
    public static int applicationState = 0;
    /**
     * Starts at -1, which is outside the values of the eTune constants below.
     */
    public static int lastTunePlaying = -1;
    public static final int eTuneMenu = 0;
    public static final int eTuneGame = 1;
    /**
     * One entry per level, where 0 means unlocked: unlockLevel writes 0 and getLevelsLocked counts
     * the zeros. The initial contents match initLockedLevels, so only level 0 is open.
     */
    public static int[] locked = {
        0, 1, 1, 1
    };
    public static boolean bAlwaysDraw = false;
    public static boolean bAlwaysWin = false;
    public static boolean bAlwaysLose = false;
    public static boolean bUnlockAllLevels = false;
    public static boolean bUnlockAllBling = false;
    public static boolean bShortMatch = false;
    /**
     * Set to true by pauseApp after doPause has run.
     */
    public static boolean bShowPauseMenu = false;
    public static boolean bGameInProgress = false;
    /**
     * Is 1 between doPause and unPause and 0 otherwise, so a second doPause returns early without
     * redoing the pause steps.
     */
    public int pauseFlag;
    
    /**
     * Opens the store and creates it if it is missing, so a first read finds an empty store rather
     * than an exception. Any RecordStoreException becomes a null return, which every caller here
     * checks. The method is synchronized on the class together with RS_delete and RS_exists, so
     * these three calls do not interleave.
     */
    public static synchronized RecordStore RS_open(String aName)
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(aName, true);
        } catch (RecordStoreException ex)
        {
            return null;
        }
        return rs;
    }
    
    /**
     * Both exceptions are absorbed, so deleting a store that was never created is harmless. The
     * save methods rely on this when they delete before they write.
     */
    public static synchronized void RS_delete(String aName)
    {
        try
        {
            RecordStore.deleteRecordStore(aName);
        } catch (RecordStoreNotFoundException exception)
        {
        } catch (RecordStoreException exception)
        {

        }
    }

    /**
     * Passing false means a missing store throws instead of being created, so this check never
     * leaves a new empty store behind. A store that is found is closed again before true is
     * returned.
     */
    public static synchronized boolean RS_exists(String aName)
    {
        RecordStore rs = null;
        try
        {
            if ((rs = RecordStore.openRecordStore(aName, false)) == null)
            {
                return false;
            }
            rs.closeRecordStore();
            return true;
        } catch (Exception ex)
        {
            return false;
        }
    }
    
    /**
     * The order matters here. Stored locale settings are read before MultiLingual.load runs, so the
     * choice is already in place when the string file is loaded. The frontEnd is made the current
     * screen before initApplication, and the default unlock state is applied last.
     */
    public GameApp()
    {
        this.pauseFlag = 0;
        RecordStore rs = null;
        try
        {
            // On a first run RS_open creates an empty locale store, getRecord(1) throws, the
            // exception is caught, and loadLocale is never called.
            if ((rs = RS_open("locale")) != null)
            {
                ByteArrayInputStream bais = null;
                DataInputStream input = null;
                try
                {
                    byte[] data = rs.getRecord(1);
                    bais = new ByteArrayInputStream(data);
                    input = new DataInputStream(bais);
                    MultiLingual.loadLocale(input);
                } catch (Exception exception)
                {
                    rs.closeRecordStore();
                }
                finally
                {
                    try
                    {
                        bais.close();
                        input.close();
                    } catch (Exception exception1)
                    {
                    }
                }
                rs.closeRecordStore();
            }
        } catch (Exception exception2)
        {
        }
        MultiLingual.load("/ml.bin");
        Screen2.setScale(240, 320);
        FixedMath.loadTables();
        // Uses the same size 8 as resetHiscoreTables; the stored scores are only read later, when
        // loadScores runs.
        GameApp.highscoreQuickplay = new RecordBuckets(8);
        GameApp.highscoreChallenge = new RecordBuckets(8);
        GameApp.frontEnd = new FrontEnd();
        ((ScreenManager) GameApp.frontEnd).backgroundColor = 16777215;
        Screen2.setScreen(GameApp.frontEnd);
        Application.logoTime = System.currentTimeMillis();
        this.startThread();
        // Resets the arcade selections and bling and relocks levels 1 to 3, leaving locked as
        // {0,1,1,1}.
        GameApp.loadDefaultSettings();
    }
    
    /**
     * Replaces both tables with empty ones built with 8. The stored score records are not touched
     * until saveScores, saveQuickScores or saveChallengeScores overwrites them.
     */
    public static void resetHiscoreTables()
    {
        GameApp.highscoreQuickplay = null;
        GameApp.highscoreChallenge = null;
        GameApp.highscoreQuickplay = new RecordBuckets(8);
        GameApp.highscoreChallenge = new RecordBuckets(8);
    }
    
    /**
     * Each object is built in its own try block, so if one construction fails it is printed and
     * logged, its field stays null, and the rest of load() still runs. Stored front-end settings
     * are read only after all screens exist, and FrontEnd.onLoaded runs last, after those settings
     * are in place.
     */
    public void load()
    {
        try
        {
            GameApp.frontEnd.loadResources();
        } catch (Exception e)
        {
            e.printStackTrace();
            Application.logError(1);
        }
        Application.printMemoryStatus();
        try
        {
            GameApp.gameLogic = new GameLogic();
        } catch (Exception ex)
        {
            ex.printStackTrace();
            Application.logError(3);
        }
        try
        {
            GameApp.gameScreen = new GameScreen();
        } catch (Exception ex2)
        {
            ex2.printStackTrace();
            Application.logError(3);
        }
        try
        {
            GameApp.mapScreen = new LocationScreen();
        } catch (Exception ex3)
        {
            ex3.printStackTrace();
            Application.logError(3);
        }
        try
        {
            GameApp.characterSelectScreen = new VersusMenu();
            GameApp.customizerScreen = new CharacterSelectScreen();
        } catch (Exception ex4)
        {
            ex4.printStackTrace();
            Application.logError(3);
        }
        this.autoLoad();
        // Quick mode is set as the game mode before the stored front-end settings are read below.
        GameScreen.gameMode = FrontEnd.modeQuick;
        GameApp.frontEnd.inputLocked = false;
        // Assigned directly rather than through setApplicationState, so no release or restore step
        // runs here.
        GameApp.applicationState = 0;
        RecordStore rs = null;
        try
        {
            // Follows the same pattern as the constructor's locale read: a missing or empty store
            // is created or skipped, and loadSettings is never called.
            if ((rs = RS_open("frontEnd")) != null)
            {
                ByteArrayInputStream bais = null;
                DataInputStream input = null;
                try
                {
                    byte[] data = rs.getRecord(1);
                    bais = new ByteArrayInputStream(data);
                    input = new DataInputStream(bais);
                    FrontEnd.loadSettings(input);
                } catch (Exception exception)
                {
                    rs.closeRecordStore();
                }
                finally
                {
                    try
                    {
                        bais.close();
                        input.close();
                    } catch (Exception exception1)
                    {
                    }
                }
                rs.closeRecordStore();
            }
        } catch (Exception exception2)
        {
        }
        try
        {
            // A failure here is printed but not passed to Application.logError, unlike the
            // construction failures above.
            FrontEnd.onLoaded();
        } catch (Exception exception3)
        {
            exception3.printStackTrace();
        }
    }
    
    /**
     * Switches to the menu state first, so front-end resources are restored before onStackEmpty
     * runs.
     */
    public static void openMenu()
    {
        setApplicationState(1);
        GameApp.frontEnd.onStackEmpty();
    }

    /**
     * Same as openMenu, except the given screen replaces the front end's current screen.
     */
    public static void openMenuScreen(Screen aScreen)
    {
        setApplicationState(1);
        GameApp.frontEnd.replaceScreen(aScreen);
    }
    
    /**
     * Runs a leave step for the old state, then Application.gc, then an enter step for the new
     * state. Example, menu to game: frontEnd.releaseResources, gc, gameScreen.loadImages, then
     * gameScreen becomes the current screen. Leaving or entering state 0 does nothing extra.
     * Calling with the state already in force still runs both steps, so 1 to 1 releases and then
     * restores the front-end resources. State 2 needs gameScreen, which load() creates.
     */
    public static void setApplicationState(int aState)
    {
        switch (GameApp.applicationState)
        {
            case 1:
                GameApp.frontEnd.releaseResources();
                break;

            case 2:
                GameApp.gameScreen.updateLogic();
                break;
        }
        // Runs after the old state has released its resources and before the new state loads any.
        Application.gc();
        GameApp.applicationState = aState;
        switch (GameApp.applicationState)
        {
            case 0:
                break;
                
            case 1:
                GameApp.frontEnd.restoreResources();
                break;
                
            case 2:
                GameApp.gameScreen.loadImages();
                GameApp.frontEnd.replaceScreen(GameApp.gameScreen);
                break;
        }
    }
    
    /**
     * Passes all per-call work to frontEnd.update; frontEnd exists from the constructor onward.
     */
    public void process()
    {
        GameApp.frontEnd.update();
    }

    /**
     * autoLoad runs only once Application.loaded is set, and unPause only if the application is
     * marked as paused, so a first start with neither flag set does nothing here.
     */
    public void startApp() throws MIDletStateChangeException
    {
        if (Application.loaded)
        {
            this.autoLoad();
        }
        if (Application.applicationPaused)
        {
            this.unPause();
        }
    }

    /**
     * bShowPauseMenu is set after doPause, so it is set even when doPause returned early because
     * pauseFlag was already 1.
     */
    public void pauseApp()
    {
        this.doPause();
        GameApp.bShowPauseMenu = true;
    }
    
    /**
     * Sets GameScreen.chasing only when GameScreen.activeIndex is 0 or more, and sets
     * Application.applicationPaused if it is not already set.
     */
    public void doPause()
    {
        if (this.pauseFlag == 1)
        {
            return;
        }
        this.pauseFlag = 1;
        if (GameScreen.activeIndex > -1)
        {
            GameScreen.chasing = true;
        }
        if (!Application.applicationPaused)
        {
            Application.applicationPaused = true;
        }
    }

    /**
     * Clears pauseFlag unconditionally so a later doPause can run again. Screen2.pause and the
     * flag reset happen only if the application was actually marked as paused.
     */
    public void unPause()
    {
        this.pauseFlag = 0;
        if (Application.applicationPaused)
        {
            Application.applicationPaused = false;
            Screen2.pause();
        }
    }

    public void resumeSound()
    {
    }
    
    /**
     * Settings are saved only when Application.loaded is set. An exception from autoSave or
     * super.destroyApp is printed, not rethrown.
     */
    public void destroyApp(final boolean b)
    {
        try
        {
            if (Application.loaded)
            {
                this.autoSave();
            }
            super.destroyApp(b);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    public static void loadGame(final DataInputStream dataInputStream)
    {
    }

    public static void saveGame(final DataOutputStream dataOutputStream)
    {
    }
    
    public static void autoLoad()
    {
    }
    
    /**
     * Writes the locale and then the front-end settings, the two records that the constructor and
     * load() read back. Each store has its own try block, so a failure while saving the locale
     * does not stop the front-end save.
     */
    public static void autoSave()
    {
        RS_delete("locale");
        try
        {
            RecordStore rs = null;
            if ((rs = RS_open("locale")) != null)
            {
                ByteArrayOutputStream bos = null;
                DataOutputStream output = null;
                try
                {
                    bos = new ByteArrayOutputStream();
                    output = new DataOutputStream(bos);
                    MultiLingual.saveLocale(output);
                    // The store was just deleted and recreated, so this first record gets ID 1,
                    // the ID every load method asks for.
                    rs.addRecord(bos.toByteArray(), 0, bos.size());
                } finally
                {
                    try
                    {
                        bos.close();
                        output.close();
                        rs.closeRecordStore();
                    } catch (Exception exception1)
                    {}
                }
            }
        } catch (Exception exception2)
        {
        }
        RS_delete("frontEnd");
        try
        {
            RecordStore rs = null;
            if ((rs = RS_open("frontEnd")) != null)
            {
                ByteArrayOutputStream bos = null;
                DataOutputStream output = null;
                try
                {
                    bos = new ByteArrayOutputStream();
                    output = new DataOutputStream(bos);
                    FrontEnd.saveSettings(output);
                    rs.addRecord(bos.toByteArray(), 0, bos.size());
                } finally
                {
                    try
                    {
                        bos.close();
                        output.close();
                        rs.closeRecordStore();
                    } catch (Exception exception1)
                    {}
                }
            }
        } catch (Exception exception2) {}
    }
    
    /**
     * Leaves level 0 open and levels 1 to 3 locked, the same values locked starts with.
     */
    public static void initLockedLevels()
    {
        GameApp.locked[0] = 0;
        GameApp.locked[1] = 1;
        GameApp.locked[2] = 1;
        GameApp.locked[3] = 1;
    }
    
    /**
     * Not range-checked: valid codes are 0 to 3, and any other code throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void unlockLevel(int aLevelCode)
    {
        GameApp.locked[aLevelCode] = 0;
    }
    
    public static void unlockAllLevels()
    {
        GameApp.locked[0] = 0;
        GameApp.locked[1] = 0;
        GameApp.locked[2] = 0;
        GameApp.locked[3] = 0;
    }
    
    /**
     * Starts at 4 and subtracts one for each unlocked entry. Example: {0,1,1,1} gives 4 - 1 = 3,
     * and all zeros gives 4 - 4 = 0. The clamp keeps the result from going below 0.
     */
    public static int getLevelsLocked()
    {
        int amount = 4;
        for (int i = 0; i < GameApp.locked.length; ++i)
        {
            if (GameApp.locked[i] == 0)
            {
                --amount;
            }
        }
        if (amount < 0)
        {
            amount = 0;
        }
        return amount;
    }
    
    /**
     * Clears all eight bling flags and the current location, level and outfit selections;
     * softResetArcade below does the same but keeps the bling flags.
     */
    public static void resetArcade()
    {
        GameApp.blingUnlocked[0] = 0;
        GameApp.blingUnlocked[1] = 0;
        GameApp.blingUnlocked[2] = 0;
        GameApp.blingUnlocked[3] = 0;
        GameApp.blingUnlocked[4] = 0;
        GameApp.blingUnlocked[5] = 0;
        GameApp.blingUnlocked[6] = 0;
        GameApp.blingUnlocked[7] = 0;
        GameApp.iLocation = 0;
        GameApp.iCurrentLevel = 0;
        GameApp.iCurrentBling = 0;
        GameApp.iCurrentEyewear = 0;
        GameApp.iCurrentHeadgear = 0;
        GameApp.iCurrentTop = 0;
    }
    
    public static void softResetArcade()
    {
        GameApp.iLocation = 0;
        GameApp.iCurrentLevel = 0;
        GameApp.iCurrentBling = 0;
        GameApp.iCurrentEyewear = 0;
        GameApp.iCurrentHeadgear = 0;
        GameApp.iCurrentTop = 0;
    }
    
    /**
     * Affects only memory: the high-score tables and all record stores are left as they are.
     */
    public static void loadDefaultSettings()
    {
        resetArcade();
        for (int i = 0; i < GameApp.blingUnlocked.length; ++i)
        {
            GameApp.blingUnlocked[i] = 0;
        }
        initLockedLevels();
    }
    
    /**
     * Uses RS_exists, which does not create the store, unlike the RS_open used by loadGame.
     */
    public static boolean gameExists()
    {
        return RS_exists("gameScreen");
    }
    
    /**
     * Removes the same store as killGameScreen.
     */
    public static void deleteGame()
    {
        RS_delete("gameScreen");
    }
    
    /**
     * Reads record 1 of the gameScreen store through GameScreen.readLocation, which must read
     * fields in the same order GameScreen.writeLocation writes them in saveGameProgress. RS_open
     * creates the store if it is missing, so after this call gameExists returns true even when no
     * save was ever written.
     */
    public static void loadGame()
    {
        RecordStore rs = null;
        try
        {
            if ((rs = RS_open("gameScreen")) != null)
            {
                ByteArrayInputStream bais = null;
                DataInputStream input = null;
                try
                {
                    byte[] data = rs.getRecord(1);
                    bais = new ByteArrayInputStream(data);
                    input = new DataInputStream(bais);
                    GameScreen.readLocation(input);
                } catch (Exception exception)
                {
                    rs.closeRecordStore();
                }
                finally
                {
                    try
                    {
                        bais.close();
                        input.close();
                    } catch (Exception exception1)
                    {}
                }
                rs.closeRecordStore();
            }
        } catch (Exception exception2) {}
    }
    
    /**
     * The old store is deleted first, so the single record added below is the ID 1 that loadGame
     * reads.
     */
    public static void saveGameProgress()
    {
        RS_delete("gameScreen");
        try
        {
            RecordStore rs = null;
            if ((rs = RS_open("gameScreen")) != null)
            {
                ByteArrayOutputStream bos = null;
                DataOutputStream output = null;
                try
                {
                    bos = new ByteArrayOutputStream();
                    output = new DataOutputStream(bos);
                    GameScreen.writeLocation(output);
                    rs.addRecord(bos.toByteArray(), 0, bos.size());
                } finally
                {
                    try
                    {
                        bos.close();
                        output.close();
                        rs.closeRecordStore();
                    } catch (Exception exception1)
                    {}
                }
            }
        } catch (Exception exception2) {}
    }
    
    /**
     * Pairs with saveQuickGame through the saveQuick store; readQuickSave must match the field
     * order of writeQuickSave.
     */
    public static void loadQuickGame()
    {
        RecordStore rs = null;
        try
        {
            if ((rs = RS_open("saveQuick")) != null)
            {
                ByteArrayInputStream bais = null;
                DataInputStream input = null;
                try
                {
                    byte[] data = rs.getRecord(1);
                    bais = new ByteArrayInputStream(data);
                    input = new DataInputStream(bais);
                    GameScreen.readQuickSave(input);
                } catch (Exception exception)
                {
                    rs.closeRecordStore();
                }
                finally
                {
                    try
                    {
                        bais.close();
                        input.close();
                    } catch (Exception exception1)
                    {}
                }
                rs.closeRecordStore();
            }
        } catch (Exception exception2) {}
    }
    
    /**
     * Deletes and recreates saveQuick so that loadQuickGame finds this save as record 1.
     */
    public static void saveQuickGame()
    {
        RS_delete("saveQuick");
        try
        {
            RecordStore rs = null;
            if ((rs = RS_open("saveQuick")) != null)
            {
                ByteArrayOutputStream bos = null;
                DataOutputStream output = null;
                try
                {
                    bos = new ByteArrayOutputStream();
                    output = new DataOutputStream(bos);
                    GameScreen.writeQuickSave(output);
                    rs.addRecord(bos.toByteArray(), 0, bos.size());
                } finally
                {
                    try
                    {
                        bos.close();
                        output.close();
                        rs.closeRecordStore();
                    } catch (Exception exception1)
                    {}
                }
            }
        } catch (Exception exception2) {}
    }
    
    /**
     * Pairs with saveChallengeGame through the saveChallenge store; readChallengeSave must match
     * the field order of writeChallengeSave.
     */
    public static void loadChallengeGame()
    {
        RecordStore rs = null;
        try
        {
            if ((rs = RS_open("saveChallenge")) != null)
            {
                ByteArrayInputStream bais = null;
                DataInputStream input = null;
                try
                {
                    byte[] data = rs.getRecord(1);
                    bais = new ByteArrayInputStream(data);
                    input = new DataInputStream(bais);
                    GameScreen.readChallengeSave(input);
                } catch (Exception exception)
                {
                    rs.closeRecordStore();
                }
                finally
                {
                    try
                    {
                        bais.close();
                        input.close();
                    } catch (Exception exception1)
                    {}
                }
                rs.closeRecordStore();
            }
        } catch (Exception exception2) {}
    }
    
    /**
     * Deletes and recreates saveChallenge so that loadChallengeGame finds this save as record 1.
     */
    public static void saveChallengeGame()
    {
        RS_delete("saveChallenge");
        try
        {
            RecordStore rs = null;
            if ((rs = RS_open("saveChallenge")) != null)
            {
                ByteArrayOutputStream bos = null;
                DataOutputStream output = null;
                try
                {
                    bos = new ByteArrayOutputStream();
                    output = new DataOutputStream(bos);
                    GameScreen.writeChallengeSave(output);
                    rs.addRecord(bos.toByteArray(), 0, bos.size());
                } finally
                {
                    try
                    {
                        bos.close();
                        output.close();
                        rs.closeRecordStore();
                    } catch (Exception exception1)
                    {}
                }
            }
        } catch (Exception exception2) {}
    }
    
    /**
     * The two tables load in separate try blocks, so a missing or unreadable quickplay record does
     * not stop the challenge table from loading. Both tables must exist already, which the
     * constructor ensures.
     */
    public static void loadScores()
    {
        RecordStore rs = null;
        try
        {
            if ((rs = RS_open("highscoreQuickplay")) != null)
            {
                ByteArrayInputStream bais = null;
                DataInputStream input = null;
                try
                {
                    byte[] data = rs.getRecord(1);
                    bais = new ByteArrayInputStream(data);
                    input = new DataInputStream(bais);
                    GameApp.highscoreQuickplay.load(input);
                } catch (Exception exception)
                {
                    rs.closeRecordStore();
                }
                finally
                {
                    try
                    {
                        bais.close();
                        input.close();
                    } catch (Exception exception1)
                    {}
                }
                rs.closeRecordStore();
            }
        } catch (Exception exception2) {}
        try
        {
            // rs is reused from the quickplay read and is reassigned here before the second store
            // is opened.
            rs = null;
            if ((rs = RS_open("highscoreChallenge")) != null)
            {
                ByteArrayInputStream bais = null;
                DataInputStream input = null;
                try
                {
                    byte[] data = rs.getRecord(1);
                    bais = new ByteArrayInputStream(data);
                    input = new DataInputStream(bais);
                    GameApp.highscoreChallenge.load(input);
                } catch (Exception exception)
                {
                    rs.closeRecordStore();
                }
                finally
                {
                    try
                    {
                        bais.close();
                        input.close();
                    } catch (Exception exception1)
                    {}
                }
                rs.closeRecordStore();
            }
        } catch (Exception exception2) {}
    }
    
    /**
     * Writes only the quickplay table, leaving the challenge store as it is.
     */
    public static void saveQuickScores()
    {
        RS_delete("highscoreQuickplay");
        try
        {
            RecordStore rs = null;
            if ((rs = RS_open("highscoreQuickplay")) != null)
            {
                ByteArrayOutputStream bos = null;
                DataOutputStream output = null;
                try
                {
                    bos = new ByteArrayOutputStream();
                    output = new DataOutputStream(bos);
                    GameApp.highscoreQuickplay.save(output);
                    rs.addRecord(bos.toByteArray(), 0, bos.size());
                } finally
                {
                    try
                    {
                        bos.close();
                        output.close();
                        rs.closeRecordStore();
                    } catch (Exception exception1)
                    {}
                }
            }
        } catch (Exception exception2) {}
    }
    
    /**
     * Writes only the challenge table, leaving the quickplay store as it is.
     */
    public static void saveChallengeScores()
    {
        RS_delete("highscoreChallenge");
        try
        {
            RecordStore rs = null;
            if ((rs = RS_open("highscoreChallenge")) != null)
            {
                ByteArrayOutputStream bos = null;
                DataOutputStream output = null;
                try
                {
                    bos = new ByteArrayOutputStream();
                    output = new DataOutputStream(bos);
                    GameApp.highscoreChallenge.save(output);
                    rs.addRecord(bos.toByteArray(), 0, bos.size());
                } finally
                {
                    try
                    {
                        bos.close();
                        output.close();
                        rs.closeRecordStore();
                    } catch (Exception exception1)
                    {}
                }
            }
        } catch (Exception exception2) {}
    }
    
    /**
     * Has the same effect as calling saveQuickScores and then saveChallengeScores; each store has
     * its own try block, so a failure on the first does not stop the second.
     */
    public static void saveScores()
    {
        RS_delete("highscoreQuickplay");
        try
        {
            RecordStore rs = null;
            if ((rs = RS_open("highscoreQuickplay")) != null)
            {
                ByteArrayOutputStream bos = null;
                DataOutputStream output = null;
                try
                {
                    bos = new ByteArrayOutputStream();
                    output = new DataOutputStream(bos);
                    GameApp.highscoreQuickplay.save(output);
                    rs.addRecord(bos.toByteArray(), 0, bos.size());
                } finally
                {
                    try
                    {
                        bos.close();
                        output.close();
                        rs.closeRecordStore();
                    } catch (Exception exception1)
                    {}
                }
            }
        } catch (Exception e) {}
        RS_delete("highscoreChallenge");
        try
        {
            RecordStore rs = null;
            if ((rs = RS_open("highscoreChallenge")) != null)
            {
                ByteArrayOutputStream bos = null;
                DataOutputStream output = null;
                try
                {
                    bos = new ByteArrayOutputStream();
                    output = new DataOutputStream(bos);
                    GameApp.highscoreChallenge.save(output);
                    rs.addRecord(bos.toByteArray(), 0, bos.size());
                } finally
                {
                    try
                    {
                        bos.close();
                        output.close();
                        rs.closeRecordStore();
                    } catch (Exception exception1)
                    {}
                }
            }
        } catch (Exception e) {}
    }
    
    /**
     * Removes the gameScreen store, just as deleteGame does.
     */
    public static void killGameScreen()
    {
        RS_delete("gameScreen");
    }
}
