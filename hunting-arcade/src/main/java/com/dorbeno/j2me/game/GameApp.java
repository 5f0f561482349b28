/*
 * Runs the application's startup, pause, resume and shutdown, and keeps game-wide state in static
 * fields that other classes read. The constructor restores the saved locale, loads the string
 * table, shows the title screen with its logo and calls backgroundLoad. load then builds the high
 * score table, the music list, the title resources and the front-end settings, waits out the logo
 * and creates the GameScreen. Settings persist in three record stores, locale, hiscore and
 * frontEnd. Each holds a single record, read as record 1 and rewritten by deleting the store and
 * adding one record. Pausing stops sound and saves, and destroying saves when loaded is set.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.util.HiScoreTable;
import com.dorbeno.j2me.lib.util.MultiLingual;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameApp extends Application {
  // Engine state
  public static GameScreen game = null;
  public static MainMenu titleScreen = null;
  public static HiScoreTable hiScores = null;

  /**
   * Sound index stored by doPause for resumeSound to restart; -1 means there is nothing to
   * restart.
   */
  public static int savedMusic = -1;
  /**
   * Registered as channel 0's sounds in load and again by resumeSound.
   */
  public static final String[] musicTracks = {
    "/menu.mid", "/shop.mid",
    "/combined.amr"
  };
  /**
   * Five placeholder names, matching the five scores in each row of scoreLevels; both are passed
   * to hiScores.reset.
   */
  private static final String[] playerNames = {
    "AAA", "BBB", "CCC", "DDD", "EEE"
  };
  /**
   * Default scores for hiScores.reset: sixteen rows, each with five descending scores from 1000 to
   * 200.
   */
  private static final int[][] scoreLevels = {
    { 1000, 800, 600, 400, 200 },
    { 1000, 800, 600, 400, 200 },
    { 1000, 800, 600, 400, 200 },
    { 1000, 800, 600, 400, 200 },
    { 1000, 800, 600, 400, 200 },
    { 1000, 800, 600, 400, 200 },
    { 1000, 800, 600, 400, 200 },
    { 1000, 800, 600, 400, 200 },
    { 1000, 800, 600, 400, 200 },
    { 1000, 800, 600, 400, 200 },
    { 1000, 800, 600, 400, 200 },
    { 1000, 800, 600, 400, 200 },
    { 1000, 800, 600, 400, 200 },
    { 1000, 800, 600, 400, 200 },
    { 1000, 800, 600, 400, 200 },
    { 1000, 800, 600, 400, 200 },
  };

  public static boolean resetPending = true;
  public static boolean gameOver = false;
  public static boolean bonusActive = false;
  public static boolean hasBonus = false;
  public static boolean demoMode = false;

  public static int levelIndex = 0;
  public static int stage = 0;
  public static int selectedWeapon = 0;

  /**
   * Ammo per weapon: three entries, each set to 15 by the constructor.
   */
  public static int[] weaponAmmo;

  public static int kills = 0;
  /**
   * The Best defaults of 1000 match the top default score. loadHiScores overwrites them from the
   * tables, and resetProgress(true) restores these values.
   */
  public static int rifleDailyScore = 100;
  public static int rifleBestScore = 1000;
  public static int shotgunDailyScore = 100;
  public static int shotgunBestScore = 1000;
  public static int crossbowDailyScore = 100;
  public static int crossbowBestScore = 1000;
  /**
   * Set while autoSave runs, so a nested call returns at once instead of writing the stores a
   * second time.
   */
  static boolean saving = false;
  // Read by GameScreen: the weapon picker and touch state of a round.
  public static boolean inLevelSelect = false;
  public static boolean selectionLocked = false;
  public static int defaultLevel = 0;
  public static int lockedSlots = 0;
  public static boolean touchMode = false;
  public static boolean timePaused = false;

  /**
   * Opens the named store and creates it if it is missing. Any RecordStoreException yields null,
   * and callers then skip the read or write.
   */
  public static final synchronized RecordStore openStore(String s) {
    try {
      return RecordStore.openRecordStore(s, true);
    } catch (RecordStoreException _ex) {
      return null;
    }
  }

  /**
   * Deletes the named store. A missing store or any other store error is ignored, so the
   * delete-then-add saves below go ahead either way.
   */
  public static final synchronized void deleteStore(String s) {
    try {
      RecordStore.deleteRecordStore(s);
      return;
    } catch (RecordStoreNotFoundException _ex) {
      return;
    } catch (RecordStoreException _ex) {
      return;
    }
  }

  public GameApp() {
    weaponAmmo = new int[3];
    weaponAmmo[0] = 15;
    weaponAmmo[1] = 15;
    weaponAmmo[2] = 15;
    printMemoryStatus("START");
    // The locale record is read before MultiLingual.load. A missing store or record leaves the
    // locale as it is, and the error is swallowed.
    RecordStore recordstore = null;
    try {
      if ((recordstore = openStore("locale")) != null) {
        ByteArrayInputStream bytearrayinputstream = null;
        DataInputStream datainputstream = null;
        try {
          byte[] record = recordstore.getRecord(1);
          bytearrayinputstream = new ByteArrayInputStream(record);
          datainputstream = new DataInputStream(bytearrayinputstream);
          MultiLingual.loadLocale(datainputstream);
        } catch (Exception _ex) {
          recordstore.closeRecordStore();
        } finally {
          try {
            bytearrayinputstream.close();
            datainputstream.close();
          } catch (Exception _ex) {}
        }
        recordstore.closeRecordStore();
      }
    } catch (Exception _ex) {}
    MultiLingual.load("/ml.bin");
    com.dorbeno.j2me.lib.sys.FixedPoint.startup();
    // The display size is fixed at 240 by 320 before the title screen is built.
    BaseScreen.displayWidth = 240; BaseScreen.displayHeight = 320;
    // Title screen init
    titleScreen = new MainMenu();
    titleScreen.setBackgroundColour(0xffffff);
    BaseScreen.setCurrent(titleScreen);
    titleScreen.loadImage("/plr1logo.png");
    // Marks when the logo appeared; load calls waitForLogoTimeout before it swaps in the title
    // background.
    logoTime = System.currentTimeMillis();
    backgroundLoad();
  }

  // Load resources and saved settings
  public final void load() {
    // Each stage has its own try, so a failure is logged with logError and the remaining stages
    // still run. hiScores is created first because loadHiScores at the end reads from it.
    try {
      // Three tables, reset to the placeholder names and scoreLevels, so defaults exist even if no
      // saved record loads.
      hiScores = new HiScoreTable(3);
      hiScores.reset(3, playerNames, scoreLevels);
    } catch (Exception exception) {
      exception.printStackTrace();
      logError(2);
    }
    try {
      SoundBank.setChannelSounds(0, musicTracks);
    } catch (Exception exception) {
      exception.printStackTrace();
      logError(2);
    }
    try {
      titleScreen.loadResources();
    } catch (Exception exception) {
      exception.printStackTrace();
      logError(1);
    }
    RecordStore recordstore = null;
    try {
      // Front-end settings come from record 1 of frontEnd; on any error the title screen keeps its
      // current settings.
      if ((recordstore = openStore("frontEnd")) != null) {
        ByteArrayInputStream bytearrayinputstream = null;
        DataInputStream datainputstream = null;
        try {
          byte[] record = recordstore.getRecord(1);
          bytearrayinputstream = new ByteArrayInputStream(record);
          datainputstream = new DataInputStream(bytearrayinputstream);
          titleScreen.loadSettings(datainputstream);
        } catch (Exception _ex) {
          recordstore.closeRecordStore();
        } finally {
          try {
            bytearrayinputstream.close();
            datainputstream.close();
          } catch (Exception _ex) {}
        }
        recordstore.closeRecordStore();
      }
    } catch (Exception _ex) {}
    // The logo stays until waitForLogoTimeout returns; only then is the title background shown and
    // the game screen built.
    waitForLogoTimeout();
    titleScreen.showTitleBackground();
    try {
      // The same instance goes into ScreenStack.gameScreen and into game, which resumeSound
      // compares with the current container.
      ScreenStack.gameScreen = game = new GameScreen();
    } catch (Exception exception) {
      exception.printStackTrace();
      logError(3);
    }
    loadHiScores();
  }

  public final void process() {
    titleScreen.process();
  }

  public final void startApp() throws MIDletStateChangeException {
    // Once loaded, every start re-reads the high scores; a start after a pause then goes through
    // unPause.
    if (loaded)
      loadHiScores();
    if (applicationPaused)
      unPause();
  }

  public final void pauseApp() {
    doPause();
  }

  public final void doPause() {
    // The guard stops a second pause from overwriting savedMusic with the sound state after both
    // channels were stopped.
    if (!applicationPaused) {
      savedMusic = SoundBank.getCurrentSound();
      SoundBank.stop(1);
      SoundBank.stop(0);
      // The save waits for loaded, because autoSave writes through titleScreen and hiScores.
      if (loaded)
        autoSave();
    }
    applicationPaused = true;
  }

  public final void unPause() {
    if (applicationPaused) {
      // Resuming opens the pause dialog rather than going straight back to play.
      applicationPaused = false;
      BaseScreen.openPauseDialog();
    }
  }

  public final void resumeSound() {
    // The channel 0 list is registered again before anything plays.
    SoundBank.setChannelSounds(0, musicTracks);
    // While the game screen is current, only a repaint is forced and no music restarts. Otherwise
    // sound is switched off and on, and the saved track is played again.
    if (ScreenStack.currentContainer == game)
      BaseScreen.forcePaint();
    else if (savedMusic != -1) {
      SoundBank.enableSound(false);
      SoundBank.enableSound(true);
      SoundBank.play(0, savedMusic, true, 0);
    }
    // Cleared in both branches so that a later call does not restart the same track.
    savedMusic = -1;
  }

  public final void destroyApp(boolean flag) {
    try {
      // Sound shutdown and the final save happen only once loaded is set. If either throws, the
      // exception is printed and super.destroyApp is skipped.
      if (loaded) {
        SoundBank.shutdown();
        autoSave();
      }
      super.destroyApp(flag);
      return;
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  /**
   * The top entry of tables 0, 1 and 2 is cached in rifleBestScore, shotgunBestScore and crossbowBestScore. A failed
   * read inside is swallowed. An exception outside it resets the table to defaults.
   */
  public static final void loadHiScores() {
    try {
      RecordStore recordstore = null;
      if ((recordstore = openStore("hiscore")) != null) {
        ByteArrayInputStream bytearrayinputstream = null;
        DataInputStream datainputstream = null;
        try {
          byte[] record = recordstore.getRecord(1);
          bytearrayinputstream = new ByteArrayInputStream(record);
          datainputstream = new DataInputStream(bytearrayinputstream);
          hiScores.load(datainputstream);
        } catch (Exception _ex) {
          recordstore.closeRecordStore();
        } finally {
          try {
            bytearrayinputstream.close();
            datainputstream.close();
          } catch (Exception _ex) {}
        }
        recordstore.closeRecordStore();
      }
      // These lines also run after a failed record read, and then cache the top score of whatever
      // the table holds at that moment.
      rifleBestScore = hiScores.getScore(0, 0);
      shotgunBestScore = hiScores.getScore(1, 0);
      crossbowBestScore = hiScores.getScore(2, 0);
      return;
    } catch (Exception _ex) {
      hiScores.reset(3, playerNames, scoreLevels);
    }
  }

  public static final void autoSave() {
    if (saving)
      return;
    saving = true;
    try {
      // Memory is collected first. Then each store is deleted and re-created with one new record,
      // so the next read of record 1 finds the latest data.
      gc();
      deleteStore("locale");
      try {
        RecordStore recordstore = null;
        if ((recordstore = openStore("locale")) != null) {
          ByteArrayOutputStream bytearrayoutputstream = null;
          DataOutputStream dataoutputstream = null;
          try {
            bytearrayoutputstream = new ByteArrayOutputStream();
            dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            // If writing fails, no record is added and the store stays empty, so the next read of
            // record 1 fails and the current locale is kept.
            MultiLingual.saveLocale(dataoutputstream);
            recordstore.addRecord(bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.size());
          } catch (Exception _ex) {
            recordstore.closeRecordStore();
          } finally {
            try {
              bytearrayoutputstream.close();
              dataoutputstream.close();
            } catch (Exception _ex) {}
          }
          recordstore.closeRecordStore();
        }
      } catch (Exception _ex) {}
      // The high score store is rewritten only when HiScoreTable.dirty is set; save clears it.
      if (HiScoreTable.dirty) {
        deleteStore("hiscore");
        try {
          RecordStore recordstore = null;
          if ((recordstore = openStore("hiscore")) != null) {
            ByteArrayOutputStream bytearrayoutputstream = null;
            DataOutputStream dataoutputstream = null;
            try {
              bytearrayoutputstream = new ByteArrayOutputStream();
              dataoutputstream = new DataOutputStream(bytearrayoutputstream);
              hiScores.save(dataoutputstream);
              recordstore.addRecord(bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.size());
            } catch (Exception _ex) {
              recordstore.closeRecordStore();
            } finally {
              try {
                bytearrayoutputstream.close();
                dataoutputstream.close();
              } catch (Exception _ex) {}
            }
            recordstore.closeRecordStore();
          }
        } catch (Exception _ex) {}
      }
      // Front-end settings are saved on every call, like the locale.
      deleteStore("frontEnd");
      try {
        RecordStore recordstore = null;
        if ((recordstore = openStore("frontEnd")) != null) {
          ByteArrayOutputStream bytearrayoutputstream = null;
          DataOutputStream dataoutputstream = null;
          try {
            bytearrayoutputstream = new ByteArrayOutputStream();
            dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            titleScreen.saveSettings(dataoutputstream);
            recordstore.addRecord(bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.size());
          } catch (Exception _ex) {
            recordstore.closeRecordStore();
          } finally {
            try {
              bytearrayoutputstream.close();
              dataoutputstream.close();
            } catch (Exception _ex) {}
          }
          recordstore.closeRecordStore();
        }
      } catch (Exception _ex) {}
    } catch (Exception exception) {
      System.out.println("Exception in auto save");
      exception.printStackTrace();
    }
    // Reached after any Exception too, because the outer catch absorbs it, so the flag is cleared
    // for the next call.
    saving = false;
  }

  /**
   * With flag true, the high scores and best values also go back to their field defaults. The
   * default table is written at once, without checking HiScoreTable.dirty.
   */
  public static final void resetProgress(boolean flag) {
    // Round state is cleared in every case; the flag decides only whether the scores are wiped.
    resetPending = true;
    gameOver = false;
    bonusActive = false;
    hasBonus = false;
    levelIndex = 0;
    stage = 0;
    BaseScreen.lastInputState = 0;
    if (flag) {
      hiScores.reset(3, playerNames, scoreLevels);
      BaseScreen.quickPressRelease = 0;
      rifleDailyScore = 100;
      rifleBestScore = 1000;
      shotgunDailyScore = 100;
      shotgunBestScore = 1000;
      crossbowDailyScore = 100;
      crossbowBestScore = 1000;
      // The store is deleted and rewritten at once, so a restart before the next autoSave still
      // sees the cleared table.
      deleteStore("hiscore");
      try {
        RecordStore recordstore = null;
        if ((recordstore = openStore("hiscore")) != null) {
          ByteArrayOutputStream bytearrayoutputstream = null;
          DataOutputStream dataoutputstream = null;
          try {
            bytearrayoutputstream = new ByteArrayOutputStream();
            dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            hiScores.save(dataoutputstream);
            recordstore.addRecord(bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.size());
          } catch (Exception _ex) {
            recordstore.closeRecordStore();
          } finally {
            try {
              bytearrayoutputstream.close();
              dataoutputstream.close();
            } catch (Exception _ex) {}
          }
          recordstore.closeRecordStore();
        }
      } catch (Exception _ex) {}
    }
    // Cheats are turned off whichever way the flag is set.
    BaseScreen.cheatsEnabled = false;
  }
}
