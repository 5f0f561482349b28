/*
 * Runs the game's top-level flow one frame at a time: updateState reads keys and moves the static
 * `state` number, and render paints what that state shows. State 1 drives and draws the card table
 * through TextUtil, and state 5 steps a `phase` counter through an intro scene, table setup, table
 * release and an outro scene for the current level. A story level goes startGame or setStage →
 * phase 0 loads the intro → phase 2 calls loadStage and enterGame, which switches to state 1 → a
 * won career table sets state 5 again, where phase 3 loads the outro → phase 4 advances to the
 * next level. All fields are static and shared with TextUtil, Engine, GameCanvas and Stage, so
 * updateState and render are meant to be called from one game loop. The class also keeps the
 * on-screen message lines, a stack of OptionList panels, scripted key playback from timedEvents,
 * and the career and per-mode records in RecordStoreHelper.
 */
package com.dorbeno.j2me.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.ImageSequence;
import unnamed.ResourceReader;
import unnamed.ScaleUtil;

public final class Controller {
   /**
    * Key masks matched against GameCanvas key state; they are assigned in the static block.
    */
   private static final int BACK_KEY;
   private static final int FIRE_KEY;
   private static final int RIGHT_KEY;
   /**
    * The card picker's slideOffset grows by slideStep each frame until it reaches maxSlideLimit;
    * both come from ScaleUtil.scaleY of 16 and 4.
    */
   private static byte maxSlideLimit;
   private static byte slideStep;
   /**
    * Read by render and returned by updateState; the values set here are 0, 1, 2, 3, 4, 5 and 8,
    * and only 1 and 5 draw anything in render.
    */
   public static byte state;
   /**
    * Absolute time in ms before which scripted playback takes no new timedEvents entry; -1 means
    * no pause is pending.
    */
   private static long pauseUntil;
   /**
    * Top of a stack of OptionList panels: each is created with the previous top, and release()
    * returns the one beneath it, so null means no panel is open.
    */
   private static OptionList activePanel;
   /**
    * Cleared by enterGame and set on each state-1 frame that gets past the tableState checks;
    * RIGHT_KEY only opens the cutscene while it is true.
    */
   public static boolean inputEnabled;
   public static ResourceReader sprites;
   public static ImageSequence textFont;
   public static ImageSequence menuFont;
   /**
    * Message type from showMessage; when it is 0 or more, render draws icon frame titleIndex+7 and
    * queueMessage pads the lines, and -1 means no icon.
    */
   private static byte titleIndex;
   /**
    * Absolute ms time after which updateState clears the messages; -1 keeps them until something
    * else clears them.
    */
   private static long messageDeadline;
   public static boolean messageShowing;
   /**
    * Number of messageLines slots in use, at most 5.
    */
   private static byte messageCount;
   /**
    * Slot of messageLines that is hidden while blinkCounter is odd.
    */
   private static byte highlightSlot;
   /**
    * Counted down by updateState each time messageTimeout passes; 0 stops the blinking.
    */
   private static byte blinkCounter;
   /**
    * Time at which blinkCounter takes its next step.
    */
   private static long messageTimeout;
   /**
    * Number of TextUtil.update calls made during the last fast-forward.
    */
   private static int idleSteps;
   public static ResourceReader bgLoader;
   public static ResourceReader resources;
   private static int panelX;
   private static int titleOffset;
   private static int hudY;
   public static byte level;
   /**
    * Sub-step of state 5: 0 loads the intro, 1 plays it, 2 builds the table, 3 loads the outro, 4
    * plays the outro.
    */
   private static int phase;
   /**
    * Set for a fresh career start and after a won career table; together with gameMode 2 it makes
    * enterGame write the career record.
    */
   private static boolean careerPending;
   private static Stage activeMenu;
   /**
    * Byte stored in the career record between unlockFlags and savedRank; loadCareer restores it.
    */
   private static byte savedState;
   /**
    * Six bytes written to and read from the career record in this order; cheats set entries 0, 1,
    * 2 and 4.
    */
   public static byte[] unlockFlags;
   public static int savedRank;
   public static int savedStage;
   public static boolean loading;
   /**
    * Index 1 holds the action passed to startDialog and is read back when that dialog is closed
    * with option 1.
    */
   private static byte[] messageArgs;
   public static boolean dialogOpen;
   /**
    * Five line slots; render draws slot k at y = k × font line height.
    */
   private static char[][] messageLines;
   /**
    * Byte data attached by showLinesWithData; clearMessages drops it.
    */
   private static byte[] pendingData;
   /**
    * Game mode saved when tableState 20 switches to mode 3; state 3 restores it, and -1 means
    * nothing is saved.
    */
   public static byte savedPhase;
   public static byte savedSlot;
   /**
    * FIFO of Integer entries, of which scripted playback takes one each time the previous pause
    * has ended.
    */
   private static Vector timedEvents;
   /**
    * One row per level; columns 3 and 4 give the first dialogScript line for the intro (variant 0)
    * and the outro (variant 1).
    */
   private static byte[][] stageSchedule;
   /**
    * Two keys per level, indexed by stageSlot = (level-1)*2 + variant.
    */
   private static String[] stageSceneKeys;
   public static final int[] chipThresholds;
   /**
    * One 9-byte row per level handed to enterGame in phase 2; its length of 10 also ends the story
    * in phase 4.
    */
   private static byte[][] stageLayouts;
   private static byte[] defaultLayout;
   public static final short[][][] tablePositions;
   /**
    * Rows of {resource file, pool name, table image name}, indexed by level-1 in loadStage and by
    * overlay asset number minus one in applyStageFlags.
    */
   private static String[][] backgroundAssets;
   /**
    * {resource file, image name} per stageSlot, loaded as the cutscene background on the first
    * 0x40000 step.
    */
   private static String[][] shotAssets;
   /**
    * One row per stageSlot and one entry per background step; bit 0x80 selects an overlay,
    * otherwise render passes the value to backgroundImage.draw.
    */
   private static short[][] stepFlags;
   /**
    * One entry per dialogScript line; a value above 0 prefixes speakerNames[value] to that line.
    */
   private static int[] speakerIds;
   private static String[] speakerNames;
   private static ResourceReader backgroundLoader;
   private static ResourceReader overlayLoader;
   private static ResourceReader tablesLoader;
   private static ImageSequence backgroundImage;
   private static ImageSequence overlayImage;
   private static ImageSequence tablesImage;
   /**
    * Non-null only while a scene sequence plays; it is disposed after the last scene.
    */
   private static IntroPlayer introPlayer;
   /**
    * Index of the playing scene within introPlayer.scenes.
    */
   private static int stageIndex;
   private static Script dialogScript;
   private static DialogBox dialogBox;
   /**
    * 0 for lines shown through bit 0x20000 and 260 for bit 0x10000, scaled by ScaleUtil.scaleY
    * when painted.
    */
   private static int dialogOffsetY;
   /**
    * Next dialogScript line to show; it starts at the stageSchedule value and advances by one per
    * line shown.
    */
   private static int lineIndex;
   /**
    * Current step in the stepFlags row for stageSlot; -1 means no cutscene background is loaded
    * yet for this scene.
    */
   private static int frameIndex;
   private static int stageSlot;
   /**
    * Passed to introPlayer.update; it is 2500 at scene load, then computeDelay of each shown
    * line's length.
    */
   private static int delayFrames;
   private static String[] gameModeNames;
   /**
    * Key codes that must be consumed in this order; cheatIndex counts how many have been matched
    * so far.
    */
   private static char[] cheatCodes;
   private static int cheatIndex;
   public static boolean cheatsEnabled;
   /**
    * Four scripts for queueDelays, each mixing pause lengths in ms with key masks that have bit 28
    * set.
    */
   private static int[][] stageDelays;
   public static final byte[][][] npcLayouts;
   public static byte[][] bonusStages;
   /**
    * Maps a dialog action to the table state set when the player accepts it; -1 sets none.
    */
   private static byte[] actionCodes;
   public static final short[][][] stageRoutes;

   /**
    * Sets the career flag and tries the stored career: with a valid record, level comes from it
    * and phase 2 goes straight to the table; without one, play starts at level 1 in phase 0 so the
    * intro scene plays first. Both paths enter state 5.
    */
   public static void startGame() {
      TextUtil.careerFlag = true;
      if(loadCareer()) {
         careerPending = false;
         state = 5;
         phase = 2;
      } else {
         Engine.ready = false;
         level = 1;
         careerPending = true;
         phase = 0;
         state = 5;
         setStage(level);
      }

   }

   /**
    * Enters a table with defaultLayout through enterGame(null).
    */
   public static void continueGame() {
      enterGame((byte[])null);
   }

   /**
    * Stops audio, clears messages, hands the loaded stage images to TextUtil, writes the career
    * record when required, then builds the table from data and switches to state 1 with soft key
    * group 1.
    */
   private static void enterGame(byte[] data) {
      if(data == null) {
         data = defaultLayout;
      }

      Stage.stopAll();
      clearMessages();
      TextUtil.backgroundImage = backgroundImage;
      TextUtil.tableImage = tablesImage;
      // The record is written only when (gameMode is 2 and careerPending) or modeSwitched; for
      // example, gameMode 0 with modeSwitched false skips it.
      boolean skipCareerSave = (TextUtil.gameMode != 2 || !careerPending) && !TextUtil.modeSwitched;
      int none;
      if(!skipCareerSave) {
         // Written as the int that loadCareer reads and discards.
         none = -1;
         ByteArrayOutputStream data_i = new ByteArrayOutputStream();
         DataOutputStream dis = new DataOutputStream(data_i);

         // career record: marker 42, level, unused int, unlock flags, progress bytes, career flag
         try {
            dis.writeByte(42);
            dis.writeByte(level);
            dis.writeInt(none);

            for(int dos = 0; dos < 6; ++dos) {
               dis.writeByte(unlockFlags[dos]);
            }

            dis.writeByte(savedState);
            // writeByte keeps only the low 8 bits of savedRank and savedStage, so values above 127
            // read back negative in loadCareer.
            dis.writeByte(savedRank);
            dis.writeByte(savedStage);
            dis.writeBoolean(TextUtil.careerFlag);
         } catch (Exception ignored) {
            ;
         }

         // Record 1 of store CAREER; this layout must match loadCareer's reads byte for byte.
         RecordStoreHelper.writeRecord("CAREER", 1, data_i.toByteArray());
      }

      // TextUtil receives the save-skip flag along with the layout row.
      TextUtil.setupTable(skipCareerSave, data);
      TextUtil.resetTable(true, false);
      inputEnabled = false;
      TextUtil.paused = false;
      state = 1;
      Engine.setSoftKeys(1);
   }

   /**
    * Leaves the pause flag set by the RIGHT_KEY cutscene and returns to table play.
    */
   public static void resumePlay() {
      TextUtil.paused = false;
      state = 1;
   }

   /**
    * Advances one frame of the current state and returns the resulting state. A few branches
    * return early so the frame skips the TextUtil.update at the end of state 1.
    */
   public static int updateState() {
      // cheat codes: the keys of cheatCodes pressed in order unlock the cheat keys
      if(cheatIndex >= cheatCodes.length) {
         // Once all of cheatCodes has been matched, the next held key picks a cheat; a wrong key
         // leaves cheatIndex unchanged because only the expected code is consumed.
         if(GameCanvas.anyKeyHeld()) {
            applyCheat();
         }
      } else if(GameCanvas.consumeKey(cheatCodes[cheatIndex])) {
         ++cheatIndex;
      }

      // Read once here and again after scripted keys are injected during playback.
      int pressedKeys = GameCanvas.getPressedKeys();
      switch(state) {
      case 1:
         if(messageShowing) {
            long now = System.currentTimeMillis();
            // Blink trace: queueMessage sets blinkCounter to 6 and waits 3000 ms; the counter then
            // steps 5 (hidden for 50 ms), 4 (shown for 150 ms), and so on down to 0, so the line
            // flashes three times and ends visible.
            if(blinkCounter > 0 && now >= messageTimeout) {
               if((--blinkCounter & 1) == 1) {
                  messageTimeout = now + 50L;
               } else {
                  messageTimeout = now + 150L;
               }
            }

            if(messageDeadline >= 0L && messageDeadline < now) {
               clearMessages();
            }
         }

         // tableState 2 ends the table: modes other than 2 go to results and free the table, a won
         // career table returns to state 5 with phase still 3 from enterGame, and a lost one goes
         // to results.
         if(TextUtil.tableState == 2) {
            if(TextUtil.gameMode != 2) {
               state = 3;
               clearDialogs();
               System.gc();
            } else if(TextUtil.playerWon) {
               careerPending = true;
               state = 5;
               if(!TextUtil.playerWon) {
                  if(activeMenu == null) {
                     activeMenu = Stage.careerTune;
                     int volume = FixedDecimal.multiply(FixedDecimal.fromLong(Stage.volume), FixedDecimal.fromString("0.90")).intPart();
                     activeMenu.setVolume(volume);
                  }

                  Stage.play(activeMenu);
               }
            } else {
               state = 3;
            }
            break;
         }

         // Table state 8 drops the panel reference without releasing it.
         if(TextUtil.tableState == 8 && activePanel != null) {
            activePanel = null;
         }

         // Fire dismisses the wait line added by queueMessage and, if the round is over, continues
         // it.
         if(loading && !dialogOpen && GameCanvas.consumeKey(FIRE_KEY)) {
            GameCanvas.clearKeys();
            loading = false;
            clearMessages();
            if(TextUtil.roundOver) {
               TextUtil.continueRound();
            }
         }

         if(cheatIndex >= cheatCodes.length) {
            if(GameCanvas.anyKeyHeld()) {
               applyCheat();
            }
         } else if(GameCanvas.consumeKey(cheatCodes[cheatIndex])) {
            ++cheatIndex;
         }

         inputEnabled = true;
         if(activePanel != null) {
            int removedFlag;
            // After a round, panels work in two ways: an open dialog waits for fire, otherwise
            // timedEvents plays back scripted keys and pauses.
            if(TextUtil.roundOver) {
               if(dialogOpen) {
                  if(GameCanvas.consumeKey(FIRE_KEY)) {
                     removedFlag = activePanel.selected;
                     activePanel = null;
                     Engine.setSoftKeys(1);
                     GameCanvas.clearKeys();
                     loading = false;
                     dialogOpen = false;
                     TextUtil.selectionCursor.reset();
                     // Option 1 carries out the stored action: for example, action 9 maps through
                     // actionCodes to table state 19, while actions 0–6 map to -1 and leave the
                     // table state alone. Either way resolveAction is told whether the player
                     // accepted.
                     if(removedFlag == 1) {
                        TextUtil.pendingAction = messageArgs[1];
                        byte action = actionCodes[TextUtil.pendingAction];
                        if(action >= 0) {
                           TextUtil.setTableState(action);
                        }

                        TextUtil.resolveAction(0);
                     } else {
                        TextUtil.resolveAction(-1);
                     }

                     // Returning here skips TextUtil.update for this frame.
                     return state;
                  }

                  activePanel.handleKey(16400, 32832, pressedKeys);
               } else {
                  // Keys are cleared every frame unless mask 131072 is held, so only keys injected
                  // below reach the table.
                  if(!GameCanvas.isKeyMaskSet(131072)) {
                     GameCanvas.clearKeys();
                  }

                  byte stage;
                  if(pauseUntil >= 0L) {
                     long now = System.currentTimeMillis();
                     if(now < pauseUntil) {
                        stage = 0;
                     } else {
                        pauseUntil = -1L;
                        stage = 1;
                     }
                  } else {
                     stage = 1;
                  }

                  // A stage of 1 means the previous pause is over and the next event may be taken.
                  if(stage != 0) {
                     int delayValue;
                     if(timedEvents.size() > 0) {
                        Integer next = (Integer)timedEvents.firstElement();
                        timedEvents.removeElementAt(0);
                        delayValue = next.intValue();
                     } else {
                        delayValue = -1;
                     }

                     // values with bit 28 set are key masks to inject, others are pauses in ms
                     if(delayValue > 0) {
                        // For example, 268500992 has bit 28 set and injects mask 65536, and 1000
                        // pauses for 1000 ms; a zero or negative entry, or an empty queue (-1),
                        // does nothing.
                        if((delayValue & 268435456) != 0) {
                           GameCanvas.addKeyMask(delayValue & 268435455);
                        } else {
                           pauseUntil = System.currentTimeMillis() + delayValue;
                        }
                     }
                  }

                  // Re-read so that a mask injected above is handled by the branches below in the
                  // same frame.
                  pressedKeys = GameCanvas.getPressedKeys();
               }
            }

            if(TextUtil.tableState == 20) {
               if(GameCanvas.consumeKey(FIRE_KEY)) {
                  removedFlag = activePanel.selected;
                  activePanel = null;
                  TextUtil.selectionCursor.reset();
                  boolean leaving = false;
                  // Option 0 remembers the current mode and player slot, switches to mode 3 and
                  // opens text 8 centred on screen; any other option resumes player 0 at table
                  // state 1.
                  if(removedFlag == 0) {
                     Engine.selectedSlot = TextUtil.playerSlot;
                     savedPhase = TextUtil.gameMode;
                     savedSlot = TextUtil.playerSlot;
                     TextUtil.setTableState(2);
                     TextUtil.modeSwitched = true;
                     TextUtil.gameMode = 3;
                     Engine.menuSelection = -1;
                     leaving = true;
                     Engine.openDialog(null, Engine.texts.get(8), 0, (byte)5, (byte)-1, GameCanvas.height >> 1, GameCanvas.width >> 1, 1);
                     System.gc();
                  }

                  // State 8 with break skips TextUtil.update for this frame.
                  if(leaving) {
                     state = 8;
                     break;
                  }

                  TextUtil.players[0].resume();
                  TextUtil.setTableState(1);
               } else {
                  activePanel.handleKey(16400, 32832, pressedKeys);
               }
            } else if(TextUtil.tableState == 9) {
               // Navigation clears the highlight on the old card, moves the panel, highlights the
               // new card and restarts the slide; fire picks the card and sets selectedIndex to
               // -2.
               if((pressedKeys & 0xc050) != 0) {
                  TextUtil.players[0].cardPicker.itemAt(activePanel.selected).highlighted = 0;
                  activePanel.handleKey(16400, 32832, pressedKeys);
                  TextUtil.players[0].cardPicker.itemAt(activePanel.selected).highlighted = 1;
                  TextUtil.players[0].cardPicker.selectedIndex = (byte)activePanel.selected;
                  TextUtil.players[0].cardPicker.slideOffset = 0;
               } else if(GameCanvas.consumeKey(FIRE_KEY)) {
                  TextUtil.players[0].cardPicker.pick(activePanel.selected);
                  activePanel = null;
                  TextUtil.players[0].cardPicker.selectedIndex = -2;
               } else if(TextUtil.players[0].cardPicker.slideOffset < maxSlideLimit) {
                  TextUtil.players[0].cardPicker.slideOffset += slideStep;
               }
            } else if(!TextUtil.players[0].turnActive && !TextUtil.fastForward) {
               // While it is not player 0's turn, one of these keys fast-forwards: TextUtil.update
               // runs in a loop inside this call until table state 8 or 7, and Thread.yield gives
               // other threads time between steps.
               if((pressedKeys & 0x52120) != 0) {
                  GameCanvas.clearKeys();
                  TextUtil.fastForward = true;
                  idleSteps = 0;
                  activePanel = null;

                  for(; TextUtil.tableState != 8 && TextUtil.tableState != 7; ++idleSteps) {
                     Thread.yield();
                     TextUtil.update();
                  }

                  TextUtil.fastForward = false;
               }
            } else if(TextUtil.textEntry != null) {
               if(Engine.confirmPressed()) {
                  TextUtil.inputConfirmed = true;
                  TextUtil.textEntry = null;

                  // Confirm accepts the typed text and pops every panel; back pops only the top
                  // one.
                  while((activePanel = activePanel.release()) != null) {
                     ;
                  }

                  Engine.setSoftKeys(1);
                  clearMessages();
               } else if(Engine.backPressed()) {
                  TextUtil.textEntry = null;
                  activePanel = activePanel.release();
                  Engine.setSoftKeys(2);
                  clearMessages();
               } else {
                  // Any other key goes to TextUtil.readTextInput, and a non-null result replaces
                  // the entry's text.
                  char[] typed;
                  if((typed = TextUtil.readTextInput(pressedKeys)) != null) {
                     TextUtil.textEntry.setText(0, typed);
                  }
               }
            } else {
               activePanel.handleKey(16400, 32832, pressedKeys);
               if(Engine.confirmPressed()) {
                  GameCanvas.clearKeys();
                  TextUtil.menuChoice = activePanel.selected;
                  // Menu choices 0 and 1 close the panel; higher choices leave it open for
                  // TextUtil to handle.
                  if(TextUtil.menuChoice < 2) {
                     activePanel = activePanel.release();
                     Engine.setSoftKeys(1);
                  }
               }
            }
         }

         // RIGHT_KEY shows the cutscene for player 0 and pauses the table; state 2 has no case in
         // this switch, so later calls only run the cheat check until state changes elsewhere.
         if(inputEnabled && GameCanvas.consumeKey(RIGHT_KEY)) {
            Cutscene.show(TextUtil.players[0]);
            state = 2;
            GameCanvas.clearKeys();
            TextUtil.paused = true;
         }

         if(!TextUtil.paused) {
            TextUtil.update();
         }
         break;
      case 3:
         // Until the round is over, the result dialog is requested on each call; afterwards, state
         // returns to 0 unless a mode saved in savedPhase must be restored through state 8.
         if(!TextUtil.roundOver) {
            Engine.openDialog(Engine.texts.get(420), Engine.resultText(), 3, (byte)4, (byte)-1, Engine.dialogY, Engine.dialogX, Engine.dialogStyle);
         } else if(savedPhase < 0) {
            state = 0;
         } else {
            state = 8;
            TextUtil.gameMode = savedPhase;
            savedPhase = -1;
            Engine.menuSelection = -1;
            Engine.openDialog(null, Engine.texts.get(7), 0, (byte)5, (byte)-1, GameCanvas.height >> 1, GameCanvas.width >> 1, 1);
         }
         break;
      case 4:
         // State 4 waits for fire, then returns to state 0.
         if(GameCanvas.consumeKey(FIRE_KEY)) {
            state = 0;
         }
         break;
      case 5:
         // With the level-skip cheat on, BACK_KEY jumps to the next level's intro.
         if(cheatsEnabled && GameCanvas.consumeKey(BACK_KEY)) {
            loading = false;
            setStage(level + 1);
            return state;
         }

         switch(phase) {
         case 0:
            // Without an intro scene, the sequence goes straight to building the table.
            if(loadIntroScene(0)) {
               phase = 1;
            } else {
               phase = 2;
            }
            break;
         case 1:
         case 4:
            if(GameCanvas.consumeKey(FIRE_KEY) && loading) {
               loading = false;
            }

            // Mask 32832 clears any pending pause.
            if(GameCanvas.consumeKey(32832)) {
               pauseUntil = -1L;
            }

            boolean playing = false;
            if(!loading) {
               if(introPlayer != null) {
                  playing = true;
                  int flags;
                  // 983040 masks bits 16–19; if any is set, the scene step carries dialog or
                  // background changes for applyStageFlags.
                  if(((flags = introPlayer.update(delayFrames)) & 983040) != 0) {
                     applyStageFlags(flags);
                  }

                  // Bit 0 of the update result ends the current scene; with cheats on, mask 8448
                  // skips it as well.
                  if(((flags & 1) != 0) || (cheatsEnabled && GameCanvas.consumeKey(8448))) {
                     ++stageIndex;
                     // After the last scene, the player, dialog and background are released so the
                     // next phase starts with free memory.
                     if(stageIndex >= introPlayer.scenes.length) {
                        dialogBox = null;
                        introPlayer.dispose();
                        introPlayer = null;
                        backgroundLoader = null;
                        backgroundImage = null;
                        frameIndex = -1;
                        playing = false;
                     } else {
                        introPlayer.startScene(stageIndex);
                        if(((flags = introPlayer.sceneFlags()) & 983040) != 0) {
                           applyStageFlags(flags);
                        }
                     }
                  }
               }

               if(!playing) {
                  // Phase 1 moves on to the table; phase 4 ends the story at level 10 or later
                  // with state 3, otherwise it starts the next level.
                  if(phase == 1) {
                     System.gc();
                     Thread.yield();
                     phase = 2;
                  } else if(level >= stageLayouts.length) {
                     state = 3;
                  } else {
                     setStage(level + 1);
                  }
               }
            }
            break;
         case 2:
            // enterGame sets state 1, so phase 3 runs only when a won career table sets state 5
            // again.
            loadStage(level);
            enterGame(stageLayouts[level - 1]);
            System.gc();
            Thread.yield();
            phase = 3;
            break;
         case 3:
            // The table is freed before the outro loads; without an outro, play moves straight to
            // the next level.
            TextUtil.releaseTable();
            System.gc();
            Thread.yield();
            if(loadIntroScene(1)) {
               phase = 4;
            } else {
               setStage(level + 1);
            }
         }
         break;
      default:
         break;
      }

      return state;
   }

   /**
    * Pops every panel, stops the round, frees the table if players exist, then asks for garbage
    * collection.
    */
   public static void clearDialogs() {
      if(activePanel != null) {
         while((activePanel = activePanel.release()) != null) {
            ;
         }
      }

      TextUtil.stopRound();
      if(TextUtil.players != null) {
         TextUtil.releaseTable();
      }

      System.gc();
   }

   /**
    * Appends stageDelays[index] to the end of timedEvents without clearing it; index must be 0–3.
    */
   public static void queueDelays(int index) {
      int[] delays = stageDelays[index];

      for(int j = 0; j < delays.length; ++j) {
         int value = delays[j];
         timedEvents.addElement(new Integer(value));
      }

   }

   /**
    * Takes a 1-based stage number: stage 1 reads row 0, loads pool "bg-pool" from
    * "/background1.is", and loads image "table1" from "/tables.is".
    */
   public static void loadStage(int stage) {
      --stage;
      String background = backgroundAssets[stage][2];
      String name = backgroundAssets[stage][0];
      String bgPool = backgroundAssets[stage][1];
      backgroundLoader = new ResourceReader(name, true);
      backgroundImage = backgroundLoader.image(bgPool);
      tablesLoader = new ResourceReader("/tables.is", true);
      tablesImage = tablesLoader.image(background);
   }

   /**
    * Phase 0 makes the next state-5 update load the new level's intro; the caller's state is left
    * unchanged.
    */
   private static void setStage(int level) {
      Controller.level = (byte)level;
      Engine.ready = false;
      phase = 0;
   }

   /**
    * Frees the previous background and overlay, then loads scene stageSlot. For level 3 with
    * variant 1: slot 5 gives "game3outro" and lineIndex stageSchedule[2][4] = 27. It returns false
    * only when the slot is negative.
    */
   private static boolean loadIntroScene(int variant) {
      delayFrames = 2500;
      if(backgroundLoader != null) {
         backgroundLoader.unload();
         backgroundLoader.close();
         backgroundLoader = null;
         backgroundImage = null;
      }

      if(overlayLoader != null) {
         overlayLoader.unload();
         overlayLoader.close();
         overlayLoader = null;
      }

      System.gc();
      Thread.yield();
      stageSlot = ((level - 1) << 1) + variant;
      if(stageSlot >= 0) {
         String sceneKey = stageSceneKeys[stageSlot];
         introPlayer = new IntroPlayer();
         introPlayer.load(sceneKey);
         stageIndex = 0;
         introPlayer.startScene(stageIndex);
         // The dialog script is loaded once from the current language's file and reused for every
         // level.
         if(dialogScript == null) {
            String isClient = Engine.languageFiles[Engine.language][2];
            dialogScript = Script.load(GameCanvas.midlet, isClient, 0, 91);
         }

         lineIndex = stageSchedule[level - 1][variant + 3];
         frameIndex = -1;
         int flags = introPlayer.sceneFlags();
         if((flags & 983040) != 0) {
            applyStageFlags(flags);
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Turns a line length into a display delay of 200000/length, clamped to 1250–2750: length 100
    * gives 2000, length 50 gives 4000 → 2750, length 200 gives 1000 → 1250.
    */
   private static int computeDelay(int divisor) {
      int delay = 200000 / divisor;
      if(delay < 1250) {
         delay = 1250;
      }

      if(delay > 2750) {
         delay = 2750;
      }

      return delay;
   }

   /**
    * Applies the bits of one scene step: 0x20000 shows the next dialog line at the top, 0x10000
    * shows it lower, and 0x40000 advances the cutscene background. Once dialogScript has no more
    * lines, the dialog bits change nothing.
    */
   private static void applyStageFlags(int flags) {
      String text;
      if((flags & 131072) != 0) {
         if(lineIndex < dialogScript.lines.length) {
            int speakerIndex;
            if((speakerIndex = speakerIds[lineIndex]) > 0) {
               text = new StringBuffer().append(speakerNames[speakerIndex]).append(dialogScript.line(lineIndex++)).toString();
            } else {
               text = dialogScript.line(lineIndex++);
            }

            // Longer lines give shorter delays within the clamp, and this value drives
            // introPlayer.update until the next line.
            delayFrames = computeDelay(text.length());
            dialogBox = new DialogBox(text, null, 240, -1, Engine.font, 0, 0, 0, 1024);
            dialogOffsetY = 0;
         }
      } else if((flags & 65536) != 0 && lineIndex < dialogScript.lines.length) {
         int speakerIndex;
         if((speakerIndex = speakerIds[lineIndex]) > 0) {
            text = new StringBuffer().append(speakerNames[speakerIndex]).append(dialogScript.line(lineIndex++)).toString();
         } else {
            text = dialogScript.line(lineIndex++);
         }

         delayFrames = computeDelay(text.length());
         dialogBox = new DialogBox(text, null, 240, -1, Engine.font, 0, 0, 0, 1024);
         dialogOffsetY = 260;
      }

      // The first background step of a scene loads its shot image; each later step only advances
      // frameIndex, which must stay within the stepFlags row.
      if((flags & 262144) != 0) {
         overlayImage = null;
         String backgroundName;
         short flag;
         if(frameIndex < 0) {
            String tableIds = shotAssets[stageSlot][0];
            backgroundName = shotAssets[stageSlot][1];
            if(backgroundLoader == null) {
               backgroundLoader = new ResourceReader(tableIds, false);
            }

            backgroundImage = backgroundLoader.image(backgroundName);
            backgroundImage.prepare();
            frameIndex = 0;
         } else {
            ++frameIndex;
         }

         // bit 0x80 marks a step that also shows a stage background as overlay
         if(((flag = stepFlags[stageSlot][frameIndex]) & 128) != 0) {
            // For example, 134 gives asset 6 and uses backgroundAssets[5]; the overlay stays until
            // the next step sets it back to null.
            int assetIndex = flag & 127;
            backgroundName = backgroundAssets[assetIndex - 1][0];
            String poolName = backgroundAssets[assetIndex - 1][1];
            if(overlayLoader == null) {
               overlayLoader = new ResourceReader(backgroundName, true);
            }

            overlayImage = overlayLoader.image(poolName);
         }
      }

   }

   /**
    * Pushes a new OptionList built from Engine.texts above the current panel; a group of 0 or less
    * keeps the current soft keys.
    */
   public static OptionList pushPanel(int type, int queueGroup) {
      if(queueGroup > 0) {
         Engine.setSoftKeys(queueGroup);
      }

      return activePanel = OptionList.create(Engine.texts, type, OptionList.extraTable[type], activePanel);
   }

   /**
    * Pushes a text panel with soft key group 2; the group argument is not read.
    */
   public static OptionList pushMessages(char[][] lines, int group) {
      Engine.setSoftKeys(2);
      return activePanel = OptionList.createFromText(lines, activePanel, 1);
   }

   /**
    * Pushes a single-label panel with soft key group 3; the group argument is not read.
    */
   public static OptionList pushMessage(char[] line, int group) {
      Engine.setSoftKeys(3);
      (activePanel = OptionList.createFromText(null, activePanel, 0)).setLabel(0, line);
      return activePanel;
   }

   /**
    * Shows one or two lines with no timeout under the icon for this type; types 4, 3 and 0 also
    * play a sound, and other types play none.
    */
   public static void showMessage(int type, char[] line1, char[] line2) {
      titleIndex = (byte)type;
      showLines(line1, line2, -1L);
      if(type == 4) {
         Stage.playEffect(Stage.alertSound);
      } else if(type == 3) {
         Stage.playEffect(Stage.warningSound);
      } else if(type == 0) {
         Stage.playEffect(Stage.infoSound);
      }

   }

   /**
    * Converts the strings to char arrays and shows them with a 3000 ms timeout.
    */
   private static void showText(String s1, String s2, long duration) {
      char[] s1c = null;
      char[] s2c = null;
      if(s1 != null) {
         s1c = s1.toCharArray();
      }

      if(s2 != null) {
         s2c = s2.toCharArray();
      }

      showLines(s1c, s2c, 3000L);
   }

   /**
    * A timeout of 0 or less keeps the message until it is cleared.
    */
   private static void setMessageTimeout(long timeout) {
      messageShowing = true;
      if(timeout > 0L) {
         messageDeadline = System.currentTimeMillis() + timeout;
      } else {
         messageDeadline = -1L;
      }

   }

   /**
    * Replaces any current lines; one line counts as 1 and two as 2, even if line1 is null.
    */
   public static void showLines(char[] line1, char[] line2, long duration) {
      if(messageCount > 0) {
         clearMessages();
      }

      messageLines[0] = line1;
      messageLines[1] = line2;
      messageCount = (byte)(line2 != null?2:1);
      setMessageTimeout(duration);
   }

   /**
    * Copies up to five lines into the slots; more than five would run past messageLines.
    */
   public static void showLinesWithData(char[][] lines, byte[] data, long duration) {
      if(messageCount > 0) {
         clearMessages();
      }

      pendingData = data;

      int count;
      for(count = 0; count < lines.length; ++count) {
         messageLines[count] = lines[count];
      }

      messageCount = (byte)count;
      setMessageTimeout(-1L);
   }

   /**
    * Resets every message field, including the title icon, blinking and attached data.
    */
   public static void clearMessages() {
      titleIndex = -1;

      for(int i = 0; i < messageLines.length; ++i) {
         messageLines[i] = null;
      }

      messageCount = 0;
      messageShowing = false;
      blinkCounter = 0;
      pendingData = null;
   }

   /**
    * Adds the wait line (text 2) below the current lines and sets loading until fire clears it; it
    * does nothing while loading is already set.
    */
   public static void queueMessage() {
      if(!loading) {
         if(titleIndex >= 0) {
            // With a title icon, the wait line goes to slot 3 so it sits below the slots drawn
            // beside the icon.
            while(messageCount < 3) {
               ++messageCount;
            }
         }

         // After a round, the new line blinks: counting starts 3000 ms later, and highlightSlot
         // marks this slot.
         if(TextUtil.roundOver) {
            blinkCounter = 6;
            highlightSlot = messageCount;
            messageTimeout = System.currentTimeMillis() + 3000L;
         }

         messageLines[messageCount++] = Engine.texts.get(2);
         setMessageTimeout(-1L);
         loading = true;
      }
   }

   public static boolean isLoading() {
      return loading;
   }

   /**
    * Only action is used: it is stored for the close handler in updateState, and a panel of type 3
    * opens with soft keys 2.
    */
   public static void startDialog(int type, int param, int option, int action) {
      messageArgs[0] = -1;
      messageArgs[1] = (byte)action;
      pushPanel(3, 2);
      dialogOpen = true;
      loading = true;
   }

   /**
    * Paints the current state; states other than 1 and 5 draw nothing here.
    */
   public static void render(Graphics graphics) {
      Graphics g = graphics;
      switch(state) {
      case 1:
         TextUtil.paint(graphics);
         g = graphics;
         // Bottom edge for the chip display, one font line plus 2 above the screen bottom.
         int barHeight = GameCanvas.height - Engine.font.lineHeight - 2;
         int anchorFrame = Engine.softKeyFrame(0);
         int bottomLimit = 0;
         int result;
         // With a soft key frame, the chip display is raised by the last part's offset; without
         // one, frame 21 is drawn at the bottom-left (anchor 36 = BOTTOM|LEFT).
         if(anchorFrame >= 0) {
            int lastPart = resources.frames.partCount(anchorFrame) - 1;
            result = resources.frames.partOffset(anchorFrame, lastPart);
            bottomLimit = result + titleOffset - Engine.softKeyOffsets[0];
         } else {
            resources.frames.drawFrame(g, 21, 0, GameCanvas.height - 1, 36);
         }

         Engine.paintSoftKeys(g);
         TextUtil.players[0].chips.paint(g, panelX, barHeight - bottomLimit);
         TextUtil.drawValue(g, TextUtil.players[0].chips.amount, hudY, TextUtil.hudFont, -1, 2, 20);
         int slot;
         if(messageShowing) {
            boolean blinkOn = (blinkCounter & 1) == 0;
            int margin = 10;
            result = 20;
            if(titleIndex >= 0) {
               slot = titleIndex + 7;
               ResourceReader player = resources;
               // The title icon appears only on screens wider than 176, and the text then starts
               // after the icon's width.
               if(GameCanvas.width > 176) {
                  player.frames.drawFrame(g, slot, 0, 0, 20);
                  margin = player.frames.frameWidth(slot);
               }
            }

            anchorFrame = Engine.font.lineHeight;
            if(messageLines[0] != null && ((highlightSlot != 0 || blinkOn) && GameCanvas.width > 128)) {
               Engine.font.drawChars(g, messageLines[0], margin, 0, 20);
            }

            if(messageLines[1] != null && (1 != highlightSlot || blinkOn)) {
               Engine.font.drawChars(g, messageLines[1], margin, anchorFrame, 20);
            }

            // with a title icon shown, further lines are right-aligned
            if(margin > 10) {
               // Anchor 24 is TOP|RIGHT in place of 20, TOP|LEFT.
               margin = GameCanvas.width - 1;
               result = 24;
            }

            for(slot = 2; slot < messageCount; ++slot) {
               if(messageLines[slot] != null && (slot != highlightSlot || blinkOn)) {
                  Engine.font.drawChars(g, messageLines[slot], margin, slot * anchorFrame, result);
               }
            }
         } else if(!TextUtil.roundOver) {
            char[] status;
            if((status = TextUtil.statusText()) != null) {
               Engine.font.drawChars(g, status, 10, 0, 20);
            }
         }

         Engine.paintSoftKeys(g);
         TextUtil.paintOverlay(graphics);
         if(activePanel != null) {
            // Anchor 17 is TOP|HCENTER, so the panel label is centred along the bottom line.
            activePanel.paintLabel(graphics, Engine.font, GameCanvas.centerX, GameCanvas.height - Engine.font.height, 17);
            return;
         }
         break;
      case 5:
         switch(phase) {
         case 1:
         case 4:
            g = graphics;
            graphics.setColor(0);
            g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
            graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
            // An overlay replaces the shot background; otherwise the step value picks what
            // backgroundImage draws.
            if(overlayImage != null) {
               overlayImage.draw(graphics, 0, 0, 0);
            } else if(backgroundImage != null) {
               backgroundImage.draw(graphics, stepFlags[stageSlot][frameIndex], 0, 60);
            }

            // Player and dialog positions go through ScaleUtil so the layout fits the screen size.
            introPlayer.paint(graphics, ScaleUtil.scaleX(120), ScaleUtil.scaleY(260), false);
            if(dialogBox != null) {
               dialogBox.paint(graphics, 0, ScaleUtil.scaleY(dialogOffsetY));
            }

            if(loading) {
               graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
               Engine.font.drawLine(graphics, Engine.texts.get(2), 0, GameCanvas.height - Engine.font.height);
            }
         case 2:
         case 3:
         default:
            return;
         }
      }
   }

   /**
    * Record store name for a mode: tournament mode 1 with the flag uses its own store, and other
    * modes index gameModeNames, so only modes 0–2 are valid.
    */
   public static String modeName(int mode, boolean tournament) {
      String name;
      if(mode == 1 && tournament) {
         name = "GAME_TOURN_PM";
      } else {
         name = gameModeNames[mode];
      }

      return name;
   }

   /**
    * Writes the table state through TextUtil.save into record 1 of the current mode's store.
    */
   public static void saveGame() {
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(data);
      TextUtil.save(dos);
      String name = modeName(TextUtil.gameMode, Engine.altTournament);
      RecordStoreHelper.writeRecord(name, 1, data.toByteArray());
   }

   /**
    * Returns false when the mode has no record; otherwise the result of TextUtil.load.
    */
   public static boolean loadGame() {
      String name = modeName(TextUtil.gameMode, Engine.altTournament);
      byte[] data = RecordStoreHelper.readRecord(name, 1);
      if(data == null) {
         return false;
      } else {
         ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
         DataInputStream dis = new DataInputStream(inputStream);
         return TextUtil.load(dis);
      }
   }

   /**
    * The store name comes from the current game mode, not from slot; slot 2 also counts an
    * existing CAREER store.
    */
   public static boolean hasSave(int slot, boolean tournament) {
      String name = modeName(TextUtil.gameMode, tournament);
      boolean exists = RecordStoreHelper.canOpen(name);
      if(slot == 2 && !exists) {
         exists = RecordStoreHelper.canOpen("CAREER");
      }

      return exists;
   }

   /**
    * Deletes the current mode's store; in mode 2 with withCareer set, it also deletes CAREER.
    */
   public static void deleteSave(boolean withCareer) {
      String name = modeName(TextUtil.gameMode, Engine.altTournament);
      RecordStoreHelper.deleteStore(name);
      if(TextUtil.gameMode == 2 && withCareer) {
         RecordStoreHelper.deleteStore("CAREER");
      }

   }

   /**
    * Reads the record written by enterGame in the same order, restoring level, unlockFlags, the
    * three progress bytes and the career flag.
    */
   private static boolean loadCareer() {
      byte[] data = RecordStoreHelper.readRecord("CAREER", 1);
      if(data == null) {
         return false;
      } else {
         ByteArrayInputStream dis = new ByteArrayInputStream(data);
         DataInputStream dis2 = new DataInputStream(dis);

         try {
            // A first byte other than 42, or a read error, rejects the record; fields read before
            // a failure keep their new values.
            if(dis2.readByte() != 42) {
               return false;
            }

            level = dis2.readByte();
            dis2.readInt();

            for(int i = 0; i < 6; ++i) {
               unlockFlags[i] = dis2.readByte();
            }

            savedState = dis2.readByte();
            savedRank = dis2.readByte();
            savedStage = dis2.readByte();
            TextUtil.careerFlag = dis2.readBoolean();
         } catch (Exception ignored) {
            return false;
         }

         // A level of 0 or below counts as no career.
         return level > 0;
      }
   }

   /**
    * Tests the held masks from 1 up to 256 and applies only the first that matches. Keys and
    * cheatIndex are reset even if none matched, so the code sequence must be entered again.
    */
   private static void applyCheat() {
      if(GameCanvas.isKeyMaskSet(1)) {
         cheatsEnabled = !cheatsEnabled;
         showText(new StringBuffer().append("CHEAT ").append(cheatsEnabled?"ENABLED":"DISABLED").toString(), "LEVEL SKIP", 3000L);
      } else if(GameCanvas.isKeyMaskSet(2)) {
         showText("CHEAT (THIS ROUND):", "PLAYERS ALL-IN", 3000L);
         TextUtil.allInRounds = 1;
      } else if(GameCanvas.isKeyMaskSet(4)) {
         // Mask 4 switches between no all-in rounds and 10000 of them, while mask 2 sets exactly
         // one.
         if(TextUtil.allInRounds > 0) {
            TextUtil.allInRounds = 0;
         } else {
            TextUtil.allInRounds = 10000;
         }

         showText(new StringBuffer().append("CHEAT ").append(TextUtil.allInRounds > 0?"ENABLED":"DISABLED").toString(), "PLAYERS ALL-IN", 3000L);
      } else if(GameCanvas.isKeyMaskSet(8)) {
         TextUtil.alwaysWin = !TextUtil.alwaysWin;
         showText(new StringBuffer().append("CHEAT ").append(TextUtil.alwaysWin?"ENABLED":"DISABLED").toString(), "ALWAYS WIN", 3000L);
      } else if(GameCanvas.isKeyMaskSet(16)) {
         TextUtil.showAiInfo = !TextUtil.showAiInfo;
         showText(new StringBuffer().append("CHEAT ").append(TextUtil.showAiInfo?"ENABLED":"DISABLED").toString(), "VIEW PLAYER AI INFO", 3000L);
      } else if(GameCanvas.isKeyMaskSet(32)) {
         TextUtil.showAllHands = !TextUtil.showAllHands;
         showText(new StringBuffer().append("CHEAT ").append(TextUtil.showAllHands?"ENABLED":"DISABLED").toString(), "SHOW ALL HANDS", 3000L);
      } else if(GameCanvas.isKeyMaskSet(64)) {
         TextUtil.players[0].chips.setAmount(100);
         showText("CHEAT ENABLED", "LOW CHIPS", 3000L);
      } else if(GameCanvas.isKeyMaskSet(128)) {
         unlockFlags[0] = 2;
         unlockFlags[1] = 2;
         showText("CHEAT ENABLED", "ALL SIDE QUESTS COMPLETE", 3000L);
      } else if(GameCanvas.isKeyMaskSet(256)) {
         unlockFlags[4] = 1;
         unlockFlags[2] = 1;
         TextUtil.customLevel = 80;
         TextUtil.players[4].chips.setAmount(100000);
         showText("CHEAT ENABLED", "CUSTOM", 3000L);
      }

      GameCanvas.clearKeys();
      cheatIndex = 0;
   }

   static {
      // Key masks compared with GameCanvas state; FIRE_KEY and RIGHT_KEY are tested through
      // consumeKey.
      BACK_KEY = 1;
      FIRE_KEY = 327712;
      RIGHT_KEY = 131072;
      // Layout sizes scaled from fixed design values by ScaleUtil.
      maxSlideLimit = (byte)ScaleUtil.scaleY(16);
      slideStep = (byte)ScaleUtil.scaleY(4);
      panelX = ScaleUtil.scaleX(5);
      titleOffset = ScaleUtil.scaleX(5);
      hudY = ScaleUtil.scaleX(8);
      unlockFlags = new byte[6];
      savedRank = 0;
      savedStage = 0;
      messageArgs = new byte[2];
      // -1 means no saved mode or slot.
      savedPhase = -1;
      savedSlot = -1;
      timedEvents = new Vector(8);
      // Ten rows, one per level; only columns 3 and 4 are read here.
      stageSchedule = new byte[][]{{0, 1, 0, 0, 12}, {2, 3, 0, 18, 22}, {4, 5, 0, 23, 27}, {6, 7, 0, 30, 34}, {8, 9, 0, 39, 48}, {10, 11, 0, 51, 53}, {12, 13, 0, 57, 61}, {14, 15, 0, 64, 67}, {16, 17, 0, 69, 73}, {18, 19, 0, 75, 80}};
      stageSceneKeys = new String[]{"game1intro", "game1outro", "game2intro", "game2outro", "game3intro", "game3outro", "game4intro", "game4outro", "game5intro", "game5outro", "game6intro", "game6outro", "game7intro", "game7outro", "game8intro", "game8outro", "game9intro", "game9outro", "game10intro", "game10outro"};
      chipThresholds = new int[]{500, 1000, 2000, 5000, 10000, 20000, 50000, 100000, 250000, 500000, 1000000};
      // Entries of -1 pad each row to 9 bytes.
      stageLayouts = new byte[][]{new byte[]{0, 0, 3, 0, 0, 0, 1, -1, -1}, new byte[]{0, 0, 2, 0, 0, 7, -1, -1, -1}, new byte[]{0, 0, 4, 0, 2, 1, 6, 8, -1}, new byte[]{0, 0, 2, 0, 2, 7, -1, -1, -1}, new byte[]{0, 0, 5, 0, 3, 10, 12, 9, 2}, new byte[]{0, 0, 2, 0, 5, 3, -1, -1, -1}, new byte[]{0, 0, 4, 0, 6, 12, 13, 4, -1}, new byte[]{0, 0, 2, 0, 6, 7, -1, -1, -1}, new byte[]{0, 0, 4, 0, 8, 11, 5, 14, -1}, new byte[]{0, 0, 5, 0, 10, 10, 12, 9, 2}};
      defaultLayout = new byte[]{0, 0, 5, 0, 1, -1, -1, -1, -1};
      tablePositions = new short[10][][];
      tablePositions[0] = new short[][]{{50, 214}, {165, 200}, {300, 200}, {420, 214}};
      tablePositions[1] = new short[][]{{0, 0}, {120, 208}, {240, 200}, {360, 208}};
      tablePositions[2] = new short[][]{{0, 0}, {120, 208}, {240, 200}, {360, 208}};
      tablePositions[3] = new short[][]{{0, 0}, {120, 208}, {240, 200}, {360, 208}};
      tablePositions[4] = new short[][]{{75, 214}, {200, 200}, {300, 200}, {405, 214}};
      tablePositions[5] = new short[][]{{0, 0}, {120, 208}, {240, 200}, {360, 208}};
      tablePositions[6] = new short[][]{{0, 0}, {120, 208}, {240, 200}, {360, 208}};
      tablePositions[7] = new short[][]{{0, 0}, {120, 208}, {240, 200}, {360, 208}};
      tablePositions[8] = new short[][]{{0, 0}, {120, 208}, {240, 200}, {360, 208}};
      tablePositions[9] = new short[][]{{75, 214}, {200, 200}, {300, 200}, {405, 214}};
      backgroundAssets = new String[][]{{"/background1.is", "bg-pool", "table1"}, {"/background1.is", "bg-pool", "table1"}, {"/background1.is", "bg-pool", "table1"}, {"/background1.is", "bg-pool", "table1"}, {"/background1.is", "bg-pool", "table1"}, {"/background1.is", "bg-pool", "table1"}, {"/background1.is", "bg-pool", "table1"}, {"/background1.is", "bg-pool", "table1"}, {"/background1.is", "bg-pool", "table1"}, {"/background1.is", "bg-pool", "table1"}};
      shotAssets = new String[][]{{"/cs-shared.is", "game1intro-shot"}, {"/cs-shared.is", "game1intro-shot"}, {"/cs-shared.is", "game2intro-shot"}, {"/cs-shared.is", "game2intro-shot"}, {"/cs-shared.is", "game1intro-shot"}, {"/cs-shared.is", "game3outro-shot"}, {"/cs-shared.is", "game2intro-shot"}, {"/cs-shared.is", "game10outro-shot"}, {"/cs-shared.is", "game5intro-shot"}, {"/cs-shared.is", "game5outro-shot"}, {"/cs-shared.is", "game6outro-shot"}, {"/cs-shared.is", "game6outro-shot"}, {"/cs-shared.is", "game7intro-shot"}, {"/cs-shared.is", "game7intro-shot"}, {"/cs-shared.is", "game2intro-shot"}, {"/cs-shared.is", "game2intro-shot"}, {"/cs-shared.is", "game9intro-shot"}, {"/cs-shared.is", "game9intro-shot"}, {"/cs-shared.is", "game10outro-shot"}, {"/cs-shared.is", "game10outro-shot"}};
      // For example, 129 has bit 0x80 and selects overlay asset 1, while 1 is handed to draw as it
      // stands.
      stepFlags = new short[][]{{0, 0, 1, 1, 1, 1, 1}, {0, 1, 1, 0}, {0, 1, 1}, {1}, {0, 1, 129}, {0, 0}, {0, 1, 1}, {2, 2}, {0, 1, 1, 1, 1}, {0, 134}, {134, 134}, {134, 0, 134, 134}, {0, 1}, {1}, {1, 1}, {1}, {0, 1, 1, 1}, {137}, {1, 0, 0}, {0, 1, 2, 2, 2}};
      speakerIds = new int[]{0, 0, 0, 0, 0, 0, 1, 2, 3, 0, 0, 0, 3, 2, 0, 0, 0, 0, 0, 0, 4, 4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 4, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 5, 5, 6, 6, 0, 6, 2, 7, 0, 7, 0, 7, 7, 0, 7, 0, 4, 0, 4, 0, 0, 0, 0, 0, 8, 8, 0, 0, 9, 5, 0, 5, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0};
      speakerNames = new String[]{"CONRAD: ", "CLOUDI: ", "SNAKE: ", "THUG: ", "REECE: ", "BELASCO: ", "GRIGOR: ", "MICHAELS: ", "PAPA JOE: ", "MOETTI: "};
      gameModeNames = new String[]{"GAME_QUICK", "GAME_TOURN", "GAME_CAREER"};
      // Five codes that must be consumed in this order.
      cheatCodes = new char[]{1, 2048, '@', '@', 1024};
      cheatIndex = 0;
      cheatsEnabled = false;
      state = 0;
      // Five slots, the most that showLinesWithData can fill.
      messageLines = new char[5][];
      // In each row, entries with bit 28 set inject the low bits as a key mask, and the others are
      // pauses in ms.
      stageDelays = new int[][]{{1000, 268500992}, {500, 268468224, 1000, 268500992, 500, 268468224, 1000, 268500992}, {500, 268468224, 1000, 268500992, 500, 268468224, 1000, 268500992}, {1000, 268468224, 500, 268468224, 1000, 268500992}};
      npcLayouts = new byte[][][]{{{2, 3, 0, 1}, {2, 12, 0, 0}, {2, 10, 0, 6, 1, 0, 3, 3, 3, 9}}, {{2, 10, 0, 11}, {2, 8, 0, 10}, {2, 12, 0, 12, 1, 11, 3, 10, 3, 8}}, {{2, 12, 3, 10, 0, 0, 1, 10}, {1, 7, 2, 5, 3, 0, 3, 1}, {0, 11, 1, 5, 2, 10, 3, 7, 0, 3}}, {{2, 12, 3, 10, 0, 0, 1, 10}, {1, 7, 2, 5, 2, 3, 1, 12}, {0, 11, 1, 5, 2, 10, 3, 6, 0, 3}}, {{3, 12, 3, 8, 1, 3}, {1, 7, 2, 5, 2, 0}, {0, 12, 2, 5, 3, 2, 3, 7, 3, 3}}, {{3, 12, 3, 8, 1, 3}, {1, 7, 2, 5, 2, 0}, {0, 12, 2, 5, 3, 2, 3, 7, 3, 3}}, {{3, 12, 3, 8, 1, 3}, {1, 7, 2, 5, 2, 0}, {0, 12, 2, 5, 3, 2, 3, 7, 3, 3}}, {{2, 10, 0, 11}, {2, 8, 0, 10}, {2, 12, 0, 11, 1, 10, 3, 9, 2, 8}}, {{2, 12, 3, 8, 0, 0, 1, 2}, new byte[0], {0, 11, 1, 5, 2, 10, 3, 9, 0, 3}}, {{2, 12, 3, 10, 0, 0, 1, 10}, {1, 7, 2, 5, 2, 3, 1, 12}, {0, 11, 1, 5, 3, 6, 3, 10, 1, 10}}, {{3, 12, 3, 8, 1, 3}, {1, 7, 2, 5, 2, 0}, {2, 12, 1, 9, 2, 8, 3, 1, 3, 0}}, {{2, 12, 3, 8, 0, 0}, new byte[0], {2, 7, 3, 0, 1, 0, 3, 7, 3, 3}}, {{3, 12, 3, 8, 1, 3}, {1, 7, 2, 5, 2, 0}, {0, 12, 2, 5, 3, 2, 3, 7, 3, 3}}, {{1, 10, 0, 2, 2, 5, 0, 1}, new byte[0], {0, 12, 2, 9, 3, 7, 0, 3, 0, 0}}, {{1, 12, 0, 2, 2, 3, 2, 0}, new byte[0], {0, 12, 2, 12, 3, 11, 2, 1, 0, 0}}, {{1, 10, 0, 2, 2, 5, 0, 1}, new byte[0], {0, 12, 2, 9, 3, 7, 0, 3, 0, 0}}, {{2, 12, 3, 8, 0, 0, 1, 2}, new byte[0], {0, 11, 1, 5, 2, 10, 3, 9, 0, 3}}, {new byte[0], new byte[0], {0, 3, 3, 2, 2, 1, 1, 0, 0, 12}}};
      bonusStages = new byte[][]{{13, 17}, {14, 15, 16, 17}};
      actionCodes = new byte[]{-1, -1, -1, -1, -1, -1, -1, 17, 17, 19, 17, 17, 17};
      stageRoutes = new short[][][]{{{1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {11, 12}, {13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26}, {36, 37, 38, 39, 47, 48, 49, 50, 27}, {28, 29, 30}, {31}, {32, 51}, {52, 53}, {40, 41, 42, 43, 44}, {45}, {46}, {33, 34, 35}, {54, 55}, {56, 57, 58, 59, 60, 61}, {62, 63, 64, 65, 66}, {67, 68, 69, 70, 71, 72, 73}}, {{4170, 7}, {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {11, 12}, {13, 14, 15, 16, 17, 18, 19, 20, 79, 80, 81, 82, 83, 22, 23, 24, 25, 26}, {36, 37, 38, 39, 47, 48, 49, 50, 27}, {28, 29, 30}, {31}, {32, 51}, {52, 53, 40, 41, 42, 43}, {44}, {45}, {46}, {33, 34, 35}, {54, 55}, {56, 57, 58, 59, 60, 61}, {62, 63, 64, 65, 66}, {67, 68, 69, 70, 71, 72, 73}}, {{4170, 8}, {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {119, 12}, {13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26}, {36, 37, 38, 39, 47, 48, 49, 50, 27}, {28, 29, 30}, {31}, {32, 51}, {52, 53, 40, 41, 42, 43}, {44}, {45}, {46}, {33, 34, 35}, {54, 55}, {56, 57, 58, 59, 60, 61}, {62, 63, 64, 65, 66}, {120, 68, 69, 70, 71, 72, 73}}, {{4217, 9}, {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {119, 12}, {13, 14, 15, 16, 17, 18, 19, 20, 21, 135, 136, 137, 138}, {36, 37, 38, 39, 140, 48, 49, 141, 27}, {28, 29, 30}, {31}, {32, 51}, {52, 53, 139, 41, 42, 43}, {44}, {45}, {46}, {33, 34, 35}, {54, 55}, {56, 57, 58, 59, 60, 61}, {142, 123}, {124}, {125, 126}, new short[0], new short[0], new short[0], {143, 144}, {129, 130, 145, 146, 147, 132, 148, 71, 72, 73}, {133, 134}}, {{4170, 10}, {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {88, 12}, {13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26}, {36, 37, 38, 39, 47, 48, 49, 50, 27}, {28, 29, 30}, {31}, {32, 51}, {52, 53, 40, 41, 42, 43}, {44}, {45}, {46}, {33, 34, 35}, {54, 55}, {56, 57, 58, 59, 60, 90}, {115}, {62, 63, 64, 65, 66, 92, 68, 69, 70, 71, 72, 73}}, {{4170, 11}, {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {88, 12}, {13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26}, {89}, {36}, {37, 38, 39, 47, 48, 49, 50, 27}, {28, 29, 30}, {31}, {32, 51}, {52, 53, 40, 41, 42, 43}, {44}, {45}, {46}, {33, 34, 35}, {54, 55}, {56, 57, 58, 59, 60, 90, 91}, {62, 63, 64, 65, 66}, {92, 68, 69, 70, 71, 72, 73}}, {{4170, 12}, {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {88, 12}, {13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26}, {36, 37, 38, 47, 48, 49, 50, 27}, {28, 29, 30}, {31}, {32, 104}, {105}, {106}, {52, 53, 40, 41, 42, 43}, {44}, {45}, {46}, {33, 34, 35}, {54, 55}, {56, 57, 58, 59, 60, 90, 107}, {62, 63, 64, 65, 66}, {92, 68, 69, 70, 71, 72, 73}}, {{75, 76}, {77, 78}}, {{75, 116}, {117}, {118}}, {{122, 123}, new short[0], {124}, {125, 126}, new short[0], new short[0], {127}, new short[0], new short[0], {128}, {129, 130, 131, 132, 133, 134}}, {{99}, {100, 112}, {113}, {114}}, {{75, 84}, {85}, {86}, {87}}, {{99}, {100}, {101}, {102}, new short[0], {103}}};
   }
}
