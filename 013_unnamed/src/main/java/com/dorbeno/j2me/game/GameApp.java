/*
 * Boots the game, holds its shared static state, and saves it to and loads it from the record
 * store. The constructor reads the saved locale, loads strings and math tables, creates the score
 * tables and the `Draw` screen, starts the thread and resets the round state. `init` builds the
 * game and menu objects and applies the saved front-end settings. `setState` moves between states,
 * calling each state's leave hook before the next state's enter hook. Each save deletes its store
 * and writes one record; each load reads record 1 of the same store. Storage failures are caught
 * silently, so callers never see them.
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

import unnamed.Container;
import unnamed.Draw;
import unnamed.FixedMath;
import unnamed.GameState;
import unnamed.MainCanvas;
import unnamed.MenuScreen;
import unnamed.ScoreTable;
import unnamed.Strings;
import unnamed.VersusMenu;

public class GameApp extends Application
{
  public static GameState gameState;
  public static Draw draw;
  public static MenuScreen menuScreen;
  public static VersusMenu versusMenu;
  public static ScoreTable quickplayScores;
  public static ScoreTable challengeScores;
  /**
   * Two-element array, allocated in the static block.
   */
  public static int[] pairBuffer;
  /**
   * Eight per-round values, zeroed by `resetRound` and `resetAll`.
   */
  public static int[] roundValues;
  public static int scoreA;
  public static int scoreB;
  public static int phase;
  public static int roundA;
  public static int roundB;
  public static int roundC;
  public static int roundD;
  public static int bonusA;
  public static int bonusB;
  /**
   * Current app state as used by `setState`: 0, 1 or 2.
   */
  public static int state;
  /**
   * One entry per slot, 0 meaning disabled; any other value counts as enabled in
   * `countEnabledSlots`.
   */
  public static int[] slotEnabled;
  public static boolean ready;
  public static boolean dirty;
  public static boolean sfx;
  public static boolean music;
  public static boolean vibrate;
  public static boolean flag;
  public static boolean flag2;
  /**
   * Set to 1 by `onIdle` and back to 0 by `onPaused`, so repeated idle calls do nothing until the
   * app resumes.
   */
  public int pauseFlag = 0;

  /**
   * Opens the named store, creating it if it does not exist. Returns null instead of throwing, so
   * every caller checks for null. Because it creates stores, opening one only to read it still
   * leaves an empty store behind when none existed.
   */
  public static final synchronized RecordStore openStore(String name)
  {
    try {
      return RecordStore.openRecordStore(name, true);
    } catch (RecordStoreException e) {
    }
    return null;
  }

  /**
   * Removes the named store. A missing store or any other store error is ignored, so the save
   * methods can always call this first.
   */
  public static final synchronized void deleteStore(String name)
  {
    try {
      RecordStore.deleteRecordStore(name);
      return;
    } catch (RecordStoreNotFoundException e) {
    } catch (RecordStoreException e) {
    }
  }

  /**
   * Opens without creating, so a missing store throws and yields false. A store that is found is
   * closed again at once so the open is balanced. Only existence is checked, not whether it holds
   * a record.
   */
  public static final synchronized boolean storeExists(String name) {
    try {
      RecordStore store = RecordStore.openRecordStore(name, false);
      if (store == null) {
        return false;
      }
      store.closeRecordStore();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * The saved locale is applied before the string table is loaded from the resource. When there is
   * no saved record, `getRecord(1)` throws and the default locale stays.
   */
  public GameApp()
  {
    try
    {
      RecordStore store = openStore("locale");
      if (store != null)
      {
        ByteArrayInputStream stream = null;
        DataInputStream in = null;
        try
        {
          byte[] record = store.getRecord(1);
          stream = new ByteArrayInputStream(record);
          in = new DataInputStream(stream);
          Strings.readLocale(in);
        }
        catch (Exception e)
        {
          store.closeRecordStore();
        }
        finally
        {
          // If `getRecord` failed, `stream` and `in` are still null here; the exception this
          // raises is absorbed by the empty catch below.
          try
          {
            stream.close();
            in.close();
          }
          catch (Exception e) {
          }
        }
        // Any exception from this close, or from the reading above, is absorbed by the outer
        // catch, so a bad locale record never stops start-up.
        store.closeRecordStore();
      }
    }
    catch (Exception e) {
    }
    Strings.load("/ml.bin");
    MainCanvas.setViewScale(240, 320);
    FixedMath.loadTables();
    quickplayScores = new ScoreTable(8);
    challengeScores = new ScoreTable(8);
    draw = new Draw();
    draw.color = 16777215;
    MainCanvas.show(draw);
    // The throttle timestamp is set before the thread starts, so the first timing check does not
    // measure from zero.
    lastThrottle = System.currentTimeMillis();
    startThread();
    // Leaves the round values and counters at zero and the slots at their defaults before any
    // screen uses them.
    resetAll();
  }

  /**
   * Swaps in two empty 8-entry tables. The stored high scores keep their contents until a save
   * method overwrites them.
   */
  public static final void resetScores()
  {
    quickplayScores = null;
    challengeScores = null;
    quickplayScores = new ScoreTable(8);
    challengeScores = new ScoreTable(8);
  }

  /**
   * Each object is built in its own try block, so one failing constructor does not stop the others
   * from being built. The code passed to `setColorMode` shows which stage failed: 1 for resources,
   * 3 for the game objects.
   */
  public final void init()
  {
    try
    {
      draw.loadResources();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      setColorMode(1);
    }
    printMemory();
    try
    {
      gameState = new GameState();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      setColorMode(3);
    }
    try
    {
      menuScreen = new MenuScreen();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      setColorMode(3);
    }
    try
    {
      versusMenu = new VersusMenu();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      setColorMode(3);
    }
    Draw.currentMode = Draw.defaultMode;
    draw.active = false;
    // Sets the state directly instead of through `setState`, so no leave or enter hook runs during
    // start-up.
    state = 0;
    try
    {
      RecordStore store = openStore("frontEnd");
      if (store != null)
      {
        ByteArrayInputStream stream = null;
        DataInputStream in = null;
        try
        {
          byte[] record = store.getRecord(1);
          stream = new ByteArrayInputStream(record);
          in = new DataInputStream(stream);
          // Settings are read into `draw`, which the constructor must already have created.
          draw.readSettings(in);
        }
        catch (Exception e)
        {
          store.closeRecordStore();
        }
        finally
        {
          try
          {
            stream.close();
            in.close();
          }
          catch (Exception e) {
          }
        }
        store.closeRecordStore();
      }
    }
    catch (Exception e) {
    }
    // Runs even when no saved settings were read, so the defaults in `draw` still get applied.
    try {
      Draw.applySettings();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Switching to state 1 runs the enter hook first, and only then is the menu shown.
   */
  public static final void enterFrontEnd()
  {
    setState(1);
    draw.showMenu();
  }

  /**
   * The state change runs first so that `onEnter` cannot replace the screen set on the next line.
   */
  public static final void showScreen(Container screen)
  {
    setState(1);
    draw.setScreen(screen);
  }

  // 0 = none, 1 = front end, 2 = in game
  public static final void setState(int newState)
  {
    // Runs the leave hook of the state being left. For example, going from 2 to 1 calls
    // `gameState.stop()`, collects garbage, stores 1 and then calls `draw.onEnter()`. The same
    // value also runs both hooks, as in 1 to 1, and a value outside 0–2 is stored with no hook
    // run.
    switch (state)
    {
    case 0:
      break;
    case 1:
      draw.onLeave();
      break;
    case 2:
      gameState.stop();
    }

    // Collects garbage after the old state is torn down and before the new one allocates.
    collectGarbage();
    state = newState;
    switch (state)
    {
    case 0:
      break;
    case 1:
      draw.onEnter();
      break;
    case 2:
      // The game is started before it becomes the shown screen.
      gameState.start();
      draw.setScreen(gameState);
    }
  }

  /**
   * Each update tick is passed straight to `draw`.
   */
  public final void update()
  {
    draw.tick();
  }

  public final void startApp()
    throws MIDletStateChangeException
  {
    // Resumes only if the app was marked as paused; otherwise starting does nothing more.
    if (paused) {
      onPaused();
    }
  }

  public final void pauseApp() {
    onIdle();
  }

  /**
   * Guarded by `pauseFlag`, so the body runs once per pause. A pause request is queued only while
   * a level is loaded (`currentLevel` above -1). Held keys are cleared so no key stays stuck after
   * resuming.
   */
  public final void onIdle() {
    if (this.pauseFlag == 1) {
      return;
    }
    this.pauseFlag = 1;
    if (GameState.currentLevel > -1) {
      GameState.pausePending = true;
    }
    if (!paused) {
      paused = true;
    }
    MainCanvas.clearKeys();
  }

  /**
   * Re-arms `onIdle`. The dialog is shown only if the app had actually been paused.
   */
  public final void onPaused() {
    this.pauseFlag = 0;
    if (paused) {
      paused = false;
      MainCanvas.showDialog();
    }
  }

  public final void destroyApp(boolean unconditional)
  {
    try {
      // Saves only after start-up has run, since `draw` must exist to write the settings.
      if (started) {
        saveAll();
      }
      super.destroyApp(unconditional);
    }
    catch (Exception e)
    {
      // Exceptions are printed and not rethrown, so `destroyApp` itself never fails.
      e.printStackTrace();
    }
  }

  /**
   * Writes the locale and the front-end settings that the constructor and `init` read back. Each
   * block is handled on its own, so a failure in the first one does not skip the second.
   */
  public static final void saveAll()
  {
    // Deleting first makes the new store empty, so the record added below gets ID 1, the ID the
    // loaders read.
    deleteStore("locale");
    try
    {
      RecordStore store = openStore("locale");
      if (store != null)
      {
        ByteArrayOutputStream stream = null;
        DataOutputStream out = null;
        try
        {
          stream = new ByteArrayOutputStream();
          out = new DataOutputStream(stream);
          Strings.writeLocale(out);
          // Only `size()` bytes are stored, the whole serialized buffer.
          store.addRecord(stream.toByteArray(), 0, stream.size());
        }
        finally
        {
          try
          {
            stream.close();
            out.close();
          }
          catch (Exception e)
          {
          }
        }
        store.closeRecordStore();
      }
    } catch (Exception e) {
    }
    // The front-end settings are replaced the same way: delete, recreate, then write one record.
    deleteStore("frontEnd");
    try
    {
      RecordStore store = openStore("frontEnd");
      if (store != null)
      {
        ByteArrayOutputStream stream = null;
        DataOutputStream out = null;
        try
        {
          stream = new ByteArrayOutputStream();
          out = new DataOutputStream(stream);
          draw.writeSettings(out);
          store.addRecord(stream.toByteArray(), 0, stream.size());
        }
        finally
        {
          try
          {
            stream.close();
            out.close();
          }
          catch (Exception e)
          {
          }
        }
        store.closeRecordStore();
      }
    } catch (Exception e) {
    }
  }

  /**
   * Restores the default layout, the same one the static block sets: slot 0 off and slots 1 to 3
   * on.
   */
  public static final void resetSlots()
  {
    slotEnabled[0] = 0;
    slotEnabled[1] = 1;
    slotEnabled[2] = 1;
    slotEnabled[3] = 1;
  }

  /**
   * The slot must be between 0 and 3, or an array index exception is thrown.
   */
  public static final void disableSlot(int slot)
  {
    slotEnabled[slot] = 0;
  }

  public static final void disableAllSlots()
  {
    slotEnabled[0] = 0;
    slotEnabled[1] = 0;
    slotEnabled[2] = 0;
    slotEnabled[3] = 0;
  }

  /**
   * Starts from 4 and subtracts one for each zero entry. For example, the default `{0,1,1,1}`
   * gives 3. The count can drop below 0, and so need the clamp, only if the array holds more than
   * four zero entries.
   */
  public static final int countEnabledSlots()
  {
    int i = 4;
    for (int j = 0; j < slotEnabled.length; j++) {
      if (slotEnabled[j] == 0) {
        i--;
      }
    }
    if (i < 0) {
      i = 0;
    }
    return i;
  }

  /**
   * Clears the eight round values and the six counters. `phase`, `bonusA` and `bonusB` are left
   * unchanged.
   */
  public static final void resetRound()
  {
    roundValues[0] = 0;
    roundValues[1] = 0;
    roundValues[2] = 0;
    roundValues[3] = 0;
    roundValues[4] = 0;
    roundValues[5] = 0;
    roundValues[6] = 0;
    roundValues[7] = 0;
    scoreA = 0;
    scoreB = 0;
    roundD = 0;
    roundB = 0;
    roundA = 0;
    roundC = 0;
  }

  /**
   * Clears the same six counters as `resetRound` but leaves `roundValues` as it is.
   */
  public static final void resetCounters()
  {
    scoreA = 0;
    scoreB = 0;
    roundD = 0;
    roundB = 0;
    roundA = 0;
    roundC = 0;
  }

  /**
   * Leaves the round values and counters at zero and puts the slots back to their default on/off
   * pattern.
   */
  public static final void resetAll()
  {
    resetRound();
    roundValues[0] = 0;
    roundValues[1] = 0;
    roundValues[2] = 0;
    roundValues[3] = 0;
    roundValues[4] = 0;
    roundValues[5] = 0;
    roundValues[6] = 0;
    roundValues[7] = 0;
    resetSlots();
  }

  /**
   * True as soon as the store exists, even if it holds no record.
   */
  public static final boolean hasSavedGame()
  {
    return storeExists("gameScreen");
  }

  /**
   * Has the same effect as `clearGame`.
   */
  public static final void deleteGame()
  {
    deleteStore("gameScreen");
  }

  /**
   * Hands record 1 to `GameState.readGame`. If that fails, the game state is left however far the
   * reader got.
   */
  public static final void loadGame()
  {
    try
    {
      RecordStore store = openStore("gameScreen");
      if (store != null)
      {
        ByteArrayInputStream stream = null;
        DataInputStream in = null;
        try
        {
          byte[] record = store.getRecord(1);
          stream = new ByteArrayInputStream(record);
          in = new DataInputStream(stream);
          GameState.readGame(in);
        }
        catch (Exception e)
        {
          store.closeRecordStore();
        }
        finally
        {
          try
          {
            stream.close();
            in.close();
          }
          catch (Exception e)
          {
          }
        }
        store.closeRecordStore();
      }
    } catch (Exception e) {
    }
  }

  /**
   * Serializes the game into a fresh store so that the single record has the ID 1 that `loadGame`
   * expects.
   */
  public static final void saveGame() {
    deleteStore("gameScreen");
    try
    {
      RecordStore store = openStore("gameScreen");
      if (store != null)
      {
        ByteArrayOutputStream stream = null;
        DataOutputStream out = null;
        try
        {
          stream = new ByteArrayOutputStream();
          out = new DataOutputStream(stream);
          GameState.writeGame(out);
          store.addRecord(stream.toByteArray(), 0, stream.size());
        }
        finally
        {
          try
          {
            stream.close();
            out.close();
          }
          catch (Exception e)
          {
          }
        }
        store.closeRecordStore();
      }
    } catch (Exception e) {
    }
  }

  /**
   * Works like `loadGame` but reads the quick-play save into `GameState.readQuick`.
   */
  public static final void loadQuick() {
    try {
      RecordStore store = openStore("saveQuick");
      if (store != null)
      {
        ByteArrayInputStream stream = null;
        DataInputStream in = null;
        try
        {
          byte[] record = store.getRecord(1);
          stream = new ByteArrayInputStream(record);
          in = new DataInputStream(stream);
          GameState.readQuick(in);
        }
        catch (Exception e)
        {
          store.closeRecordStore();
        }
        finally
        {
          try
          {
            stream.close();
            in.close();
          }
          catch (Exception e) {
          }
        }
        store.closeRecordStore();
      }
    } catch (Exception e) {
    }
  }

  /**
   * Replaces the quick-play save with one new record from `GameState.writeQuick`.
   */
  public static final void saveQuick() {
    deleteStore("saveQuick");
    try
    {
      RecordStore store = openStore("saveQuick");
      if (store != null)
      {
        ByteArrayOutputStream stream = null;
        DataOutputStream out = null;
        try
        {
          stream = new ByteArrayOutputStream();
          out = new DataOutputStream(stream);
          GameState.writeQuick(out);
          store.addRecord(stream.toByteArray(), 0, stream.size());
        }
        finally
        {
          try
          {
            stream.close();
            out.close();
          }
          catch (Exception e)
          {
          }
        }
        store.closeRecordStore();
      }
    } catch (Exception e) {
    }
  }

  /**
   * Works like `loadGame` but reads the challenge save into `GameState.readChallenge`.
   */
  public static final void loadChallenge() {
    try
    {
      RecordStore store = openStore("saveChallenge");
      if (store != null)
      {
        ByteArrayInputStream stream = null;
        DataInputStream in = null;
        try
        {
          byte[] record = store.getRecord(1);
          stream = new ByteArrayInputStream(record);
          in = new DataInputStream(stream);
          GameState.readChallenge(in);
        }
        catch (Exception e)
        {
          store.closeRecordStore();
        }
        finally
        {
          try
          {
            stream.close();
            in.close();
          }
          catch (Exception e) {
          }
        }
        store.closeRecordStore();
      }
    } catch (Exception e) {
    }
  }

  /**
   * Replaces the challenge save with one new record from `GameState.writeChallenge`.
   */
  public static final void saveChallenge() {
    deleteStore("saveChallenge");
    try
    {
      RecordStore store = openStore("saveChallenge");
      if (store != null)
      {
        ByteArrayOutputStream stream = null;
        DataOutputStream out = null;
        try
        {
          stream = new ByteArrayOutputStream();
          out = new DataOutputStream(stream);
          GameState.writeChallenge(out);
          store.addRecord(stream.toByteArray(), 0, stream.size());
        }
        finally
        {
          try
          {
            stream.close();
            out.close();
          }
          catch (Exception e)
          {
          }
        }
        store.closeRecordStore();
      }
    } catch (Exception e) {
    }
  }

  /**
   * Fills the two score tables from their own stores. The two blocks are independent, so a failure
   * in one still lets the other load.
   */
  public static final void loadHighscores() {
    try
    {
      RecordStore store = openStore("highscoreQuickplay");
      if (store != null)
      {
        ByteArrayInputStream stream = null;
        DataInputStream in = null;
        try
        {
          byte[] record = store.getRecord(1);
          stream = new ByteArrayInputStream(record);
          in = new DataInputStream(stream);
          quickplayScores.read(in);
        }
        catch (Exception e)
        {
          store.closeRecordStore();
        }
        finally
        {
          try
          {
            stream.close();
            in.close();
          }
          catch (Exception e) {
          }
        }
        store.closeRecordStore();
      }
    } catch (Exception e) {
    }
    // The challenge table is filled in its own block, so it loads even if the quick-play block
    // failed.
    try
    {
      RecordStore store = openStore("highscoreChallenge");
      if (store != null)
      {
        ByteArrayInputStream stream = null;
        DataInputStream in = null;
        try
        {
          byte[] record = store.getRecord(1);
          stream = new ByteArrayInputStream(record);
          in = new DataInputStream(stream);
          challengeScores.read(in);
        }
        catch (Exception e)
        {
          store.closeRecordStore();
        }
        finally
        {
          try
          {
            stream.close();
            in.close();
          }
          catch (Exception e)
          {
          }
        }
        store.closeRecordStore();
      }
    } catch (Exception e) {
    }
  }

  /**
   * Rewrites only the quick-play table's store.
   */
  public static final void saveQuickplayScores() {
    deleteStore("highscoreQuickplay");
    try
    {
      RecordStore store = openStore("highscoreQuickplay");
      if (store != null)
      {
        ByteArrayOutputStream stream = null;
        DataOutputStream out = null;
        try
        {
          stream = new ByteArrayOutputStream();
          out = new DataOutputStream(stream);
          quickplayScores.write(out);
          store.addRecord(stream.toByteArray(), 0, stream.size());
        }
        finally
        {
          try
          {
            stream.close();
            out.close();
          }
          catch (Exception e)
          {
          }
        }
        store.closeRecordStore();
      }
    } catch (Exception e) {
    }
  }

  /**
   * Rewrites only the challenge table's store.
   */
  public static final void saveChallengeScores() {
    deleteStore("highscoreChallenge");
    try
    {
      RecordStore store = openStore("highscoreChallenge");
      if (store != null)
      {
        ByteArrayOutputStream stream = null;
        DataOutputStream out = null;
        try
        {
          stream = new ByteArrayOutputStream();
          out = new DataOutputStream(stream);
          challengeScores.write(out);
          store.addRecord(stream.toByteArray(), 0, stream.size());
        }
        finally
        {
          try
          {
            stream.close();
            out.close();
          }
          catch (Exception e)
          {
          }
        }
        store.closeRecordStore();
      }
    } catch (Exception e) {
    }
  }

  /**
   * Rewrites both score stores, one after the other. A failure in the first one does not stop the
   * second.
   */
  public static final void saveHighscores() {
    deleteStore("highscoreQuickplay");
    try
    {
      RecordStore store = openStore("highscoreQuickplay");
      if (store != null)
      {
        ByteArrayOutputStream stream = null;
        DataOutputStream out = null;
        try
        {
          stream = new ByteArrayOutputStream();
          out = new DataOutputStream(stream);
          quickplayScores.write(out);
          store.addRecord(stream.toByteArray(), 0, stream.size());
        }
        finally
        {
          try
          {
            stream.close();
            out.close();
          }
          catch (Exception e)
          {
          }
        }
        store.closeRecordStore();
      }
    } catch (Exception e) {
    }
    deleteStore("highscoreChallenge");
    try
    {
      RecordStore store = openStore("highscoreChallenge");
      if (store != null)
      {
        ByteArrayOutputStream stream = null;
        DataOutputStream out = null;
        try
        {
          stream = new ByteArrayOutputStream();
          out = new DataOutputStream(stream);
          challengeScores.write(out);
          store.addRecord(stream.toByteArray(), 0, stream.size());
        }
        finally
        {
          try
          {
            stream.close();
            out.close();
          }
          catch (Exception e)
          {
          }
        }
        store.closeRecordStore();
      }
    } catch (Exception e) {
    }
  }

  /**
   * Has the same effect as `deleteGame`.
   */
  public static final void clearGame() {
    deleteStore("gameScreen");
  }

  static {
    // Start-up defaults. `phase` begins at 1, and `slotEnabled` starts with the same layout that
    // `resetSlots` restores.
    gameState = null;
    draw = null;
    menuScreen = null;
    versusMenu = null;
    quickplayScores = null;
    challengeScores = null;
    pairBuffer = new int[2];
    roundValues = new int[8];
    scoreA = 0;
    scoreB = 0;
    phase = 1;
    roundA = 0;
    roundB = 0;
    roundC = 0;
    roundD = 0;
    bonusA = 0;
    bonusB = 0;
    state = 0;
    slotEnabled = new int[] { 0, 1, 1, 1 };

    ready = false;
    dirty = false;
    sfx = false;
    music = false;
    vibrate = false;
    flag = false;
    flag2 = false;
  }
}
