/*
 * Acts as the game's application entry point. The constructor restores the saved locale, loads
 * strings, sets up a 240x320 display with the front end showing a logo, and starts the loader.
 * loadAll then builds the high-score table, front-end resources, profile and game. setState
 * switches between the front end (1) and the game (2), calling the outgoing side's leave hook and
 * the incoming side's enter steps. Persistence uses RMS record stores that each hold one
 * serialised record: writers delete the store, reopen it and add one record, and readers fetch
 * record 1. Replays instead live in stores pre-filled with placeholder records that are
 * overwritten in place by slot.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.Platform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.Display;
import unnamed.Panel;
import unnamed.Screen;
import unnamed.Util;

public class GameApp extends Application {
   /**
    * Store names for per-mode saves, indexed by mode number, so valid modes are 0 to 4 and -1
    * means no mode.
    */
   private static String[] saveStoreNames = new String[]{"career", "quick", "multi", "survival", "bonuspool"};
   public static Game gameState = null;
   private static FrontEnd frontEnd = null;
   public static HiScoreTable hiScoreTable = null;
   /**
    * Current top-level state as handled by setState: 1 is the front end, 2 is the game, and 0 has
    * no enter or leave actions.
    */
   public static int state = 0;
   /**
    * -1 means no sound id is held; pause and resetSound leave it at -1.
    */
   public static int soundId = -1;
   private static final String[] defaultNames = new String[]{"MIKE", "MAT", "SHAUN", "GEOFF", "JO"};
   /**
    * Three rows of five descending scores, each paired position by position with the five default
    * names by setDefaults.
    */
   private static final int[][] defaultScores = new int[][]{{60000, 50000, 40000, 30000, 20000}, {5000, 4000, 3000, 2000, 1000}, {20000, 15000, 10000, 7500, 5000}};

   /**
    * Opens the named store, creating it if absent, and returns null instead of throwing, so every
    * caller checks for null before use.
    */
   private static synchronized RecordStore openStore(String name) {
      try {
         return RecordStore.openRecordStore(name, true);
      } catch (RecordStoreException e) {
         return null;
      }
   }

   /**
    * Accepts null so error paths can close whichever of two stores opened without checking each.
    */
   private static synchronized void closeStore(RecordStore store) {
      try {
         if(store != null) {
            store.closeRecordStore();
         }
      } catch (RecordStoreException e) {
      }
   }

   /**
    * A missing store is ignored, so writers can delete unconditionally before recreating a store
    * with a fresh single record.
    */
   private static synchronized void deleteStore(String name) {
      try {
         RecordStore.deleteRecordStore(name);
      } catch (RecordStoreNotFoundException e) {
      } catch (RecordStoreException e) {
      }

   }

   /**
    * Opens without creating, so a missing store surfaces as an exception here and yields false
    * rather than creating an empty store as a side effect.
    */
   private static synchronized boolean storeExists(String name) {
      try {
         RecordStore store = null;
         if((store = RecordStore.openRecordStore(name, false)) == null) {
            return false;
         } else {
            store.closeRecordStore();
            return true;
         }
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Order matters: the stored locale is applied before the string table is loaded, and the front
    * end must exist and be the current screen before its logo loads and the loader starts.
    */
   public GameApp() {
      // Not used.
      long[] segmentStarts = new long[]{0L, 2027000L, 7949000L, 13073000L, 13686000L, 14218000L, 14863000L, 15342000L, 16190000L, 16742000L, 17344000L, 18335000L, 19340000L, 20740000L};
      long[] segmentEnds = new long[]{1927000L, 7849000L, 12973000L, 13586000L, 14118000L, 14763000L, 15242000L, 16090000L, 16642000L, 17244000L, 18235000L, 19240000L, 20640000L, 21149000L};

      try {
         RecordStore store;
         // On first run openStore creates an empty store, so getRecord(1) throws and the default
         // locale stays in effect.
         if((store = openStore("locale")) != null) {
            ByteArrayInputStream input = null;
            DataInputStream data = null;

            try {
               try {
                  byte[] record = store.getRecord(1);
                  input = new ByteArrayInputStream(record);
                  data = new DataInputStream(input);
                  Util.readLocale(data);
               } catch (Exception e) {
                  store.closeRecordStore();
               }
            } finally {
               try {
                  input.close();
                  data.close();
               } catch (Exception e) {
                  ;
               }

            }

            store.closeRecordStore();
         }
      } catch (Exception e) {
         ;
      }

      // Loaded after the locale is read so the strings are read under the restored locale
      // settings.
      Util.loadStrings("/ml.bin");
      Platform.init();
      Display.setSize(240, 320);
      frontEnd = new FrontEnd();
      frontEnd.setBackgroundColor(16777215);
      Display.setScreen(frontEnd);
      frontEnd.loadImage("/plr1logo.png");
      // Taken just before the loader starts, so it marks the start of loading.
      startTime = System.currentTimeMillis();
      startLoader();
   }

   /**
    * Runs the loading steps in order, with each risky step guarded separately so one failure
    * reports its own code (2 for scores or progress, 1 for front-end resources, 3 for the game)
    * and loading continues.
    */
   public final void loadAll() {
      try {
         // Defaults are installed first so the table is usable even when the saved high scores
         // cannot be read later in loadHiScores.
         hiScoreTable = new HiScoreTable(4);
         hiScoreTable.setDefaults(3, defaultNames, defaultScores);
      } catch (Exception e) {
         e.printStackTrace();
         reportError(2);
      }

      try {
         updateProgress();
      } catch (Exception e) {
         e.printStackTrace();
         reportError(2);
      }

      try {
         frontEnd.loadResources();
      } catch (Exception e) {
         e.printStackTrace();
         reportError(1);
      }

      try {
         RecordStore store;
         // Front-end settings are restored only after its resources are loaded and before
         // Profile.init and prepare run.
         if((store = openStore("frontEnd")) != null) {
            ByteArrayInputStream input = null;
            DataInputStream data = null;

            try {
               try {
                  byte[] record = store.getRecord(1);
                  input = new ByteArrayInputStream(record);
                  data = new DataInputStream(input);
                  FrontEnd.load(data);
               } catch (Exception e) {
                  store.closeRecordStore();
               }
            } finally {
               try {
                  input.close();
                  data.close();
               } catch (Exception e) {
                  ;
               }

            }

            store.closeRecordStore();
         }
      } catch (Exception e) {
         ;
      }

      Profile.init();
      updateProgress();
      frontEnd.prepare();

      try {
         gameState = new Game();
      } catch (Exception e) {
         e.printStackTrace();
         reportError(3);
      }

      // Must come last, because it reads into hiScoreTable and may recreate the replay stores.
      loadHiScores();
   }

   /**
    * Entering state 1 first runs the front end's enter step before the main menu is shown.
    */
   public static void showMenu() {
      setState(1);
      frontEnd.showMainMenu();
   }

   /**
    * Like showMenu, but shows an arbitrary panel inside the front-end state.
    */
   public static void showScreen(Panel screen) {
      setState(1);
      frontEnd.showPanel(screen);
   }

   /**
    * Leave hooks run between beginStateChange and endStateChange; state is updated only
    * afterwards, so the switch below sees the new value while the first switch saw the old one.
    */
   public static void setState(int newState) {
      beginStateChange();
      // Leaves the outgoing state: 1 calls the front end's static leave hook, 2 the game's, and 0
      // or any other value does nothing.
      switch(state) {
         case 1:
            FrontEnd.onLeave();
            break;
         case 2:
            gameState.onLeave();
            break;
         default:
            break;
      }

      endStateChange();
      state = newState;
      // Enters the new state; re-entering the same state still runs both the leave and enter
      // steps.
      switch(newState) {
         case 0:
            return;
         case 1:
            frontEnd.onEnter();
            return;
         case 2:
            // Starting a game rewinds replay playback to position 0, zeroes the replay tick and
            // resets the profile session before the game is prepared, reset and shown as the
            // active panel.
            Replay.playback.position = 0;
            Replay.tick = 0;
            Profile.resetSession();
            Game.prepare();
            Game.reset();
            frontEnd.showPanel(gameState);
            break;
         default:
            break;
      }
   }

   /**
    * Each application update is delegated to the front end's tick.
    */
   public final void update() {
      frontEnd.tick();
   }

   /**
    * After loading has finished, a restart rereads the high scores from their store before
    * resuming a paused app.
    */
   public void startApp() {
      if(loaded) {
         loadHiScores();
      }

      if(paused) {
         this.resume();
      }

   }

   public void pauseApp() {
      this.pause();
   }

   public final void pause() {
      if(!paused && soundId == -1) {
         soundId = -1;
      }

      paused = true;
   }

   public final void resume() {
      if(paused) {
         paused = false;
         Display.onResume();
      }

   }

   /**
    * Only prints a diagnostic when a sound id is held while the game panel is not active; in every
    * case the id ends at -1.
    */
   public final void resetSound() {
      if(Screen.activePanel != gameState && soundId != -1) {
         System.out.println("Trying to restart sound - " + soundId);
      }

      soundId = -1;
   }

   /**
    * Persists state only once loading has completed: locale, front-end settings and profile are
    * always rewritten, and high scores only when changed. The mode save written by saveAll is not
    * written here. Any exception is printed and the platform shutdown is skipped.
    */
   public void destroyApp(boolean unconditional) {
      try {
         if(loaded) {
            // Each block deletes and recreates its store so the store ends with a single record,
            // which the loaders read back as record 1.
            deleteStore("locale");

            try {
               RecordStore store;
               if((store = openStore("locale")) != null) {
                  ByteArrayOutputStream output = null;
                  DataOutputStream data = null;

                  try {
                     output = new ByteArrayOutputStream();
                     data = new DataOutputStream(output);
                     Util.writeLocale(data);
                     store.addRecord(output.toByteArray(), 0, output.size());
                  } finally {
                     try {
                        output.close();
                        data.close();
                     } catch (Exception e) {
                        ;
                     }

                  }

                  store.closeRecordStore();
               }
            } catch (Exception e) {
               ;
            }

            deleteStore("frontEnd");

            try {
               RecordStore store;
               if((store = openStore("frontEnd")) != null) {
                  ByteArrayOutputStream output = null;
                  DataOutputStream data = null;

                  try {
                     output = new ByteArrayOutputStream();
                     data = new DataOutputStream(output);
                     FrontEnd.save(data);
                     store.addRecord(output.toByteArray(), 0, output.size());
                  } finally {
                     try {
                        output.close();
                        data.close();
                     } catch (Exception e) {
                        ;
                     }

                  }

                  store.closeRecordStore();
               }
            } catch (Exception e) {
               ;
            }

            deleteStore("profiledata");

            try {
               RecordStore store;
               if((store = openStore("profiledata")) != null) {
                  ByteArrayOutputStream output = null;
                  DataOutputStream data = null;

                  try {
                     output = new ByteArrayOutputStream();
                     Profile.save(data = new DataOutputStream(output));
                     store.addRecord(output.toByteArray(), 0, output.size());
                  } finally {
                     try {
                        output.close();
                        data.close();
                     } catch (Exception e) {
                        ;
                     }

                  }

                  store.closeRecordStore();
               }
            } catch (Exception e) {
               ;
            }

            // Skips the rewrite when no high score changed, leaving the existing store as is.
            if(HiScoreTable.changed) {
               deleteStore("hiscore");

               try {
                  RecordStore store;
                  if((store = openStore("hiscore")) != null) {
                     ByteArrayOutputStream output = null;
                     DataOutputStream data = null;

                     try {
                        output = new ByteArrayOutputStream();
                        data = new DataOutputStream(output);
                        hiScoreTable.save(data);
                        store.addRecord(output.toByteArray(), 0, output.size());
                     } finally {
                        try {
                           output.close();
                           data.close();
                        } catch (Exception e) {
                           ;
                        }

                     }

                     store.closeRecordStore();
                  }
               } catch (Exception e) {
                  ;
               }
            }
         }

         // Reached only if no exception escaped the save blocks above.
         super.destroyApp(unconditional);
         return;
      } catch (Exception e) {
         e.printStackTrace();
         return;
      }
   }

   /**
    * Writes the mode number followed by that mode's payload: ModeData for modes 1 and 4, the game
    * state otherwise. loadSave reads the same layout back. The payload is built in a separate
    * buffer and copied to output in one write.
    */
   private static void writeModeSave(DataOutputStream output) {
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream data = new DataOutputStream(buffer);
         data.writeInt(FrontEnd.mode);
         if(FrontEnd.mode != 1 && FrontEnd.mode != 4) {
            Game.save(data);
         } else {
            ModeData.save(data);
         }
         data.flush();
         output.write(buffer.toByteArray());
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Opens without creating, so a missing store throws and gives false; an index outside 0 to 4
    * also throws and gives false.
    */
   public static boolean hasSave(int mode) {
      try {
         RecordStore store = null;
         if((store = RecordStore.openRecordStore(saveStoreNames[mode], false)) == null) {
            return false;
         } else {
            store.closeRecordStore();
            return true;
         }
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * -1 is the no-mode value and is skipped; other values index saveStoreNames.
    */
   public static void deleteSave(int mode) {
      if(mode != -1) {
         deleteStore(saveStoreNames[mode]);
      }
   }

   /**
    * Reads back what writeModeSave wrote. The leading int is stored into FrontEnd.mode before
    * dispatch, so the mode is updated even when the payload read fails.
    */
   public static void loadSave(int mode) {
      if(mode != -1) {
         try {
            RecordStore store;
            if((store = openStore(saveStoreNames[mode])) != null) {
               ByteArrayInputStream input = null;
               DataInputStream data = null;

               try {
                  try {
                     byte[] record = store.getRecord(1);
                     input = new ByteArrayInputStream(record);
                     data = new DataInputStream(input);

                     try {
                        // Example: a stored mode of 4 restores ModeData, while a stored mode of 2
                        // restores the game state.
                        if((FrontEnd.mode = data.readInt()) != 1 && FrontEnd.mode != 4) {
                           gameState.load(data);
                        } else {
                           ModeData.load(data);
                        }
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  } catch (Exception e) {
                     store.closeRecordStore();
                  }
               } finally {
                  try {
                     input.close();
                     data.close();
                  } catch (Exception e) {
                     ;
                  }

               }

               store.closeRecordStore();
            }
         } catch (Exception e) {
            ;
         }

      }
   }

   /**
    * Loads the stored high scores over the defaults. On any outer failure the defaults are
    * reinstalled, and the replay stores are recreated if either one is missing.
    */
   private static void loadHiScores() {
      try {
         RecordStore store;
         // On first run the store is created empty, the read fails, and the table ends with the
         // defaults.
         if((store = openStore("hiscore")) != null) {
            ByteArrayInputStream input = null;
            DataInputStream data = null;

            try {
               try {
                  byte[] record = store.getRecord(1);
                  input = new ByteArrayInputStream(record);
                  data = new DataInputStream(input);
                  hiScoreTable.load(data);
               } catch (Exception e) {
                  store.closeRecordStore();
               }
            } finally {
               try {
                  input.close();
                  data.close();
               } catch (Exception e) {
                  ;
               }

            }

            store.closeRecordStore();
         }
      } catch (Exception e) {
         e.printStackTrace();
         hiScoreTable.setDefaults(3, defaultNames, defaultScores);
      }

      // Both stores must exist because saveReplay overwrites records in each by slot.
      if(!storeExists("replay") || !storeExists("replay_names")) {
         resetReplays();
      }

   }

   // Recreates the replay stores filled with placeholder records.
   private static void resetReplays() {
      try {
         deleteStore("replay");
         deleteStore("replay_names");
      } catch (Exception e) {
         ;
      }

      try {
         RecordStore replays = openStore("replay");
         RecordStore names = openStore("replay_names");
         String filler = "" + Util.placeholder(40) + "";

         // Five name records with IDs 1 to 5 and twelve replay records with IDs 1 to 12, so
         // saveReplay can overwrite any of those IDs with setRecord.
         for(int i = 0; i < 5; ++i) {
            names.addRecord(filler.getBytes(), 0, filler.length());
         }

         for(int i = 0; i < 12; ++i) {
            replays.addRecord(filler.getBytes(), 0, filler.length());
         }

         replays.closeRecordStore();
         names.closeRecordStore();
      } catch (Exception e) {
         ;
      }

   }

   // Returns 0 on success, 1 if the store is full, 2 on other errors and 3 if there is no replay.
   public static int saveReplay(String name, int slot) {
      if(Replay.data != null) {
         RecordStore replays = openStore("replay");
         RecordStore names = openStore("replay_names");
         if(replays != null && names != null) {
            try {
               byte[] bytes = Replay.toBytes();
               replays.setRecord(slot + 1, bytes, 0, bytes.length);
               // Only slots 0 to 4 have a name record, matching the five records created in
               // resetReplays.
               if(slot < 5) {
                  names.setRecord(slot + 1, name.getBytes(), 0, name.length());
               }

               replays.closeRecordStore();
               names.closeRecordStore();
               return 0;
            } catch (RecordStoreFullException e) {
               closeStore(replays);
               closeStore(names);
               return 1;
            } catch (Exception e) {
               closeStore(replays);
               closeStore(names);
               return 2;
            }
         } else {
            closeStore(replays);
            closeStore(names);
            return 2;
         }
      } else {
         return 3;
      }
   }

   /**
    * Replaces the current replay with the one stored at zero-based slot, read from record slot +
    * 1. Returns false if an exception reaches the outer handler, for example when the store could
    * not be opened and store is null.
    */
   public static boolean loadReplay(int slot) {
      RecordStore store = openStore("replay");

      try {
         ByteArrayInputStream input = null;
         DataInputStream data = null;

         try {
            try {
               byte[] record = store.getRecord(slot + 1);
               input = new ByteArrayInputStream(record);
               data = new DataInputStream(input);
               Replay.load(data);
            } catch (Exception e) {
               store.closeRecordStore();
            }
         } finally {
            try {
               input.close();
               data.close();
            } catch (Exception e) {
               ;
            }

         }

         store.closeRecordStore();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Loads a replay bundled as a resource at path. Returns false when the resource is missing or
    * Replay.load throws, and closes the stream either way.
    */
   public static boolean loadResource(String path) {
      InputStream resource;
      if((resource = instance.getClass().getResourceAsStream(path)) == null) {
         return false;
      } else {
         DataInputStream data = new DataInputStream(resource);

         try {
            Replay.load(data);
            return true;
         } catch (Exception e) {
            e.printStackTrace();
            return false;
         } finally {
            try {
               data.close();
            } catch (Exception e) {
               ;
            }
         }
      }
   }

   /**
    * Returns the name records in record-ID order, with record i stored at index i - 1. Returns
    * null when the store cannot be opened, is empty, or a read fails.
    */
   public static String[] loadReplayNames() {
      RecordStore store;
      if((store = openStore("replay_names")) != null) {
         try {
            if(store.getNumRecords() <= 0) {
               store.closeRecordStore();
               return null;
            } else {
               String[] names = new String[store.getNumRecords()];

               // The loop relies on the record IDs running from 1 up to the record count without
               // gaps, as resetReplays creates them.
               for(int i = 1; i <= store.getNumRecords(); ++i) {
                  byte[] record = store.getRecord(i);
                  names[i - 1] = new String(record);
               }

               closeStore(store);
               return names;
            }
         } catch (Exception e) {
            closeStore(store);
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * Saves in order: locale, then the current mode's save when applicable, then high scores if
    * changed, then front-end settings and profile. Each is rewritten as a single-record store, and
    * a failure in one block does not stop the later ones.
    */
   public static void saveAll() {
      deleteStore("locale");

      try {
         RecordStore store;
         if((store = openStore("locale")) != null) {
            ByteArrayOutputStream output = null;
            DataOutputStream data = null;

            try {
               output = new ByteArrayOutputStream();
               data = new DataOutputStream(output);
               Util.writeLocale(data);
               store.addRecord(output.toByteArray(), 0, output.size());
            } finally {
               try {
                  output.close();
                  data.close();
               } catch (Exception e) {
                  ;
               }

            }

            store.closeRecordStore();
         }
      } catch (Exception e) {
         ;
      }

      // A mode save is written only when a mode is selected and either a replay is recording or
      // the mode data is not finished. Checking for -1 first keeps it from being used as an array
      // index.
      if((FrontEnd.selectedMode != -1) && (Replay.isRecording() || !ModeData.finished)) {
         deleteStore(saveStoreNames[FrontEnd.selectedMode]);

         try {
            RecordStore store;
            if((store = openStore(saveStoreNames[FrontEnd.selectedMode])) != null) {
               ByteArrayOutputStream output = null;
               DataOutputStream data = null;

               try {
                  output = new ByteArrayOutputStream();
                  data = new DataOutputStream(output);
                  writeModeSave(data);
                  store.addRecord(output.toByteArray(), 0, output.size());
               } finally {
                  try {
                     output.close();
                     data.close();
                  } catch (Exception e) {
                     ;
                  }

               }

               store.closeRecordStore();
            }
         } catch (Exception e) {
            ;
         }
      }

      // Skipped when no high score changed, leaving the stored table untouched.
      if(HiScoreTable.changed) {
         deleteStore("hiscore");

         try {
            RecordStore store;
            if((store = openStore("hiscore")) != null) {
               ByteArrayOutputStream output = null;
               DataOutputStream data = null;

               try {
                  output = new ByteArrayOutputStream();
                  data = new DataOutputStream(output);
                  hiScoreTable.save(data);
                  store.addRecord(output.toByteArray(), 0, output.size());
               } finally {
                  try {
                     output.close();
                     data.close();
                  } catch (Exception e) {
                     ;
                  }

               }

               store.closeRecordStore();
            }
         } catch (Exception e) {
            ;
         }
      }

      deleteStore("frontEnd");

      try {
         RecordStore store;
         if((store = openStore("frontEnd")) != null) {
            ByteArrayOutputStream output = null;
            DataOutputStream data = null;

            try {
               output = new ByteArrayOutputStream();
               data = new DataOutputStream(output);
               FrontEnd.save(data);
               store.addRecord(output.toByteArray(), 0, output.size());
            } finally {
               try {
                  output.close();
                  data.close();
               } catch (Exception e) {
                  ;
               }

            }

            store.closeRecordStore();
         }
      } catch (Exception e) {
         ;
      }

      deleteStore("profiledata");

      try {
         RecordStore store;
         if((store = openStore("profiledata")) != null) {
            ByteArrayOutputStream output = null;
            DataOutputStream data = null;

            try {
               output = new ByteArrayOutputStream();
               Profile.save(data = new DataOutputStream(output));
               store.addRecord(output.toByteArray(), 0, output.size());
            } finally {
               try {
                  output.close();
                  data.close();
               } catch (Exception e) {
                  ;
               }

            }

            store.closeRecordStore();
         }
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Unlike saveAll, this writes unconditionally, so FrontEnd.selectedMode must be a valid index
    * from 0 to 4.
    */
   public static void saveMode() {
      deleteStore(saveStoreNames[FrontEnd.selectedMode]);

      try {
         RecordStore store;
         if((store = openStore(saveStoreNames[FrontEnd.selectedMode])) != null) {
            ByteArrayOutputStream output = null;
            DataOutputStream data = null;

            try {
               output = new ByteArrayOutputStream();
               data = new DataOutputStream(output);
               writeModeSave(data);
               store.addRecord(output.toByteArray(), 0, output.size());
            } finally {
               try {
                  output.close();
                  data.close();
               } catch (Exception e) {
                  ;
               }

            }

            store.closeRecordStore();
         }
      } catch (Exception e) {
         ;
      }

   }
}
