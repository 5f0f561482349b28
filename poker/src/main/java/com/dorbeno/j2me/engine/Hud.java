package com.dorbeno.j2me.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.Drawable;
import unnamed.ImageBank;
import unnamed.ScaledCanvas;
import unnamed.Sprite;

public final class Hud implements Drawable {
private static byte meterMax = (byte)ScaledCanvas.mapY(16);
private static byte meterStep = (byte)ScaledCanvas.mapY(4);
public static byte state;
private static long delayUntil;
private static MenuEntry screenList;
public static boolean active;
public static ImageBank spareFile;
public static Sprite spareBgTable;
public static Sprite spareTable;
private static byte pendingIndex;
private static char[][] messageLines;
private static byte[] messageData;
private static long messageExpire;
public static boolean messageShown;
private static byte messageCount;
private static byte blinkCount;
private static byte highlightIndex;
private static long blinkTime;
private static int yieldCount;
public static ImageBank menuFile;
public static ImageBank hudFile;
private static int hudX;
private static int hudOffset;
private static int hudY;
public static byte level;
private static int nextAction;
private static boolean resumeFlag;
public static byte[] sideQuestFlags;
public static boolean paused;
public static boolean exitPending;
public static byte pendingGameType;
public static byte meterValue;
public static byte lastSavedType;
private static Vector pendingSounds;
public static final int[] chipValues;
private static byte[] defaultSaveData;
public static final short[][][] seatPositions;
private static String[][] resourceNames;
private static ImageBank bgFile;
private static ImageBank tablesFile;
private static Sprite bgTable;
private static Sprite tablesTable;
private static String[] gameModeNames;
// key sequence that unlocks the cheat keys
private static char[] cheatCodes;
private static int cheatIndex;
public static boolean cheatEnabled;
// entries with bit 28 set are key flags, the others are delays in milliseconds
private static int[][] soundSequences;
public static final byte[][][] layoutData;

public static void startSession() {
   GameState.started = true;
   if(loadCareer()) {
      resumeFlag = false;
      state = 5;
      nextAction = 2;
   } else {
      GameController.fading = false;
      level = 1;
      resumeFlag = true;
      nextAction = 0;
      state = 5;
      setLevel(level);
   }
}

public static void beginRound() {
   Object sessionRecord = null;
   byte[] saveData = defaultSaveData;
   clearMessages();
   GameState.history = bgTable;
   GameState.savedTables = tablesTable;
   GameState.startGame((GameState.gameType != 2 || !resumeFlag) && !GameState.locked, saveData);
   GameState.prepareRound(true, false);
   active = false;
   GameState.frozen = false;
   state = 1;
   GameController.setCursor(1);
}

public static void unpause() {
   GameState.frozen = false;
   state = 1;
}

public static int update() {
   int keyFlags;
   char[] promptText;
   if(cheatIndex >= cheatCodes.length) {
      if(GameCanvas.anyKeyHeld()) {
         applyCheat();
      }
   } else if(GameCanvas.consumeKey(cheatCodes[cheatIndex])) {
      ++cheatIndex;
   }

   keyFlags = GameCanvas.getPressedKeys();
   switch(state) {
   default:
      break;
   case 1:
      if(messageShown) {
         long now = System.currentTimeMillis();
         if(blinkCount > 0 && now >= blinkTime) {
            --blinkCount;
            if((blinkCount & 1) == 1) {
               blinkTime = now + 50L;
            } else {
               blinkTime = now + 150L;
            }
         }

         if(messageExpire >= 0L && messageExpire < now) {
            clearMessages();
         }
      }

      if(GameState.screen == 2) {
         if(GameState.gameType == 2) {
            if(GameState.hasCareer) {
               resumeFlag = true;
               state = 5;
            } else {
               state = 3;
            }
         } else {
            state = 3;
            releaseAll();
            System.gc();
         }
      } else {
         if(GameState.screen == 8 && screenList != null) {
            screenList = null;
         }

         if(paused && GameCanvas.consumeKey(327712)) {
            GameCanvas.clearKeys();
            paused = false;
            clearMessages();
         }

         if(cheatIndex >= cheatCodes.length) {
            if(GameCanvas.anyKeyHeld()) {
               applyCheat();
            }
         } else if(GameCanvas.consumeKey(cheatCodes[cheatIndex])) {
            ++cheatIndex;
         }

         active = true;
         if(screenList != null) {
            if(GameState.inGame) {
               if(!GameCanvas.isKeyHeld(131072)) {
                  GameCanvas.clearKeys();
               }

               boolean ready;
               if(delayUntil >= 0L) {
                  long now = System.currentTimeMillis();
                  if(now < delayUntil) {
                     ready = false;
                  } else {
                     delayUntil = -1L;
                     ready = true;
                  }
               } else {
                  ready = true;
               }

               if(ready) {
                  int queued;
                  if(pendingSounds.size() > 0) {
                     Integer entry = (Integer)pendingSounds.firstElement();
                     pendingSounds.removeElementAt(0);
                     queued = entry.intValue();
                  } else {
                     queued = -1;
                  }
                  int command = queued;
                  if(queued > 0) {
                     if((command & 0x10000000) != 0) {
                        GameCanvas.pressKey(command & 0xfffffff);
                     } else {
                        delayUntil = System.currentTimeMillis() + command;
                     }
                  }
               }

               keyFlags = GameCanvas.getPressedKeys();
            }

            if(GameState.screen == 20) {
               if(GameCanvas.consumeKey(327712)) {
                  screenList = null;
                  GameState.players[0].endHand();
                  GameState.setPhase(1);
               } else {
                  screenList.handleKey(16400, 32832, keyFlags);
               }
            } else if(GameState.screen == 9) {
               if((keyFlags & 0xc050) != 0) {
                  GameState.players[0].hand.getCard(screenList.selectedIndex).selected = false;
                  screenList.handleKey(16400, 32832, keyFlags);
                  GameState.players[0].hand.getCard(screenList.selectedIndex).selected = true;
                  GameState.players[0].hand.selectedSlot = (byte)screenList.selectedIndex;
                  GameState.players[0].hand.flashDelay = 0;
               } else if(GameCanvas.consumeKey(327712)) {
                  GameState.players[0].hand.removeCard(screenList.selectedIndex);
                  screenList = null;
                  GameState.players[0].hand.selectedSlot = -2;
               } else if(GameState.players[0].hand.flashDelay < meterMax) {
                  GameState.players[0].hand.flashDelay = (byte)(GameState.players[0].hand.flashDelay + meterStep);
               }
            } else if(!GameState.players[0].inPlay && !GameState.busy) {
               if((keyFlags & 0x52120) != 0) {
                  GameCanvas.clearKeys();
                  GameState.busy = true;
                  yieldCount = 0;
                  screenList = null;

                  while(GameState.screen != 8 && GameState.screen != 7) {
                     Thread.yield();
                     GameState.update();
                     ++yieldCount;
                  }

                  GameState.busy = false;
                  GameController.done = true;
               }
            } else if(GameState.prompt != null) {
               if(GameController.isNoInputPressed()) {
                  GameState.roundDone = true;
                  GameState.prompt = null;

                  while((screenList = screenList.detach()) != null) {
                     ;
                  }

                  GameController.setCursor(1);
                  clearMessages();
               } else if(GameController.isConfirmPressed()) {
                  GameState.prompt = null;
                  screenList = screenList.detach();
                  GameController.setCursor(2);
                  clearMessages();
               } else {
                  if((promptText = GameState.nextChar(keyFlags)) != null) {
                     GameState.prompt.setText(0, promptText);
                  }
               }
            } else {
               screenList.handleKey(16400, 32832, keyFlags);
               if(GameController.isNoInputPressed()) {
                  GameCanvas.clearKeys();
                  GameState.choice = screenList.selectedIndex;
                  if(GameState.choice < 2) {
                     screenList = screenList.detach();
                     GameController.setCursor(1);
                  }
               }
            }
         }

         if(active) {
            if(GameCanvas.consumeKey(131072)) {
               Player.saveStats(GameState.players[0]);
               state = 2;
               GameCanvas.clearKeys();
               GameState.frozen = true;
            }
         }

         if(!GameState.frozen) {
            GameState.update();
         }
      }
      break;
   case 3:
      if(!GameState.inGame) {
         state = 0;
      } else if(pendingGameType >= 0) {
         state = 8;
         GameState.gameType = pendingGameType;
         pendingGameType = -1;
         GameController.pendingSlot = -1;
         GameController.showDialog(null, GameController.text.getChars(7), 0, (byte)5, (byte)-1, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth >> 1, 1);
      } else {
         state = 0;
      }
      break;
   case 4:
      if(GameCanvas.consumeKey(327712)) {
         state = 0;
      }
      break;
   case 5:
      if(cheatEnabled && GameCanvas.consumeKey(1)) {
         paused = false;
         setLevel(level + 1);
         return state;
      }

      switch(nextAction) {
      case 3:
         GameState.shutdown();
         System.gc();
         Thread.yield();
         return state;
      default:
         return state;
      }
   }

   return state;
}

public static void releaseAll() {
   if(screenList != null) {
      while((screenList = screenList.detach()) != null) {
         ;
      }
   }

   GameState.reset();
   if(GameState.players != null) {
      GameState.shutdown();
   }

   System.gc();
}

public static void queueSounds(int index) {
   int[] sequence = soundSequences[index];

   for(int pos = 0; pos < sequence.length; ++pos) {
      int entry = sequence[pos];
      pendingSounds.addElement(new Integer(entry));
   }

}

public static void loadTables(int tableIndex) {
   String tableName = resourceNames[0][2];
   String bgPath = resourceNames[0][0];
   String bgName = resourceNames[0][1];
   bgFile = new ImageBank(bgPath, true);
   bgTable = bgFile.getSprite(bgName);
   tablesFile = new ImageBank("/tables.is", true);
   tablesTable = tablesFile.getSprite(tableName);
}

private static void setLevel(int newLevel) {
   level = (byte)newLevel;
   GameController.fading = false;
   nextAction = 0;
}

public static MenuEntry pushScreen(int screen, int mode) {
   if(mode > 0) {
      GameController.setCursor(mode);
   }

   screenList = MenuEntry.load(GameController.text, screen, MenuEntry.slotTable[screen], screenList);
   return screenList;
}

public static MenuEntry pushMessages(char[][] lines, int unused) {
   GameController.setCursor(2);
   screenList = MenuEntry.fromLines(lines, screenList, 1);
   return screenList;
}

public static MenuEntry pushText(char[] text, int unused) {
   GameController.setCursor(3);
   screenList = MenuEntry.fromLines(null, screenList, 0);
   screenList.setText(0, text);
   return screenList;
}

public static void showPrompt(int index, char[] first, char[] second) {
   pendingIndex = (byte)index;
   showMessageLines(first, second, -1L);
}

private static void showTextMessage(String first, String second, long duration) {
   char[] firstChars = null;
   char[] secondChars = null;
   if(first != null) {
      firstChars = first.toCharArray();
   }

   if(second != null) {
      secondChars = second.toCharArray();
   }

   showMessageLines(firstChars, secondChars, 3000L);
}

private static void setMessageTimer(long duration) {
   messageShown = true;
   if(duration > 0L) {
      messageExpire = System.currentTimeMillis() + duration;
   } else {
      messageExpire = -1L;
   }

}

public static void showMessageLines(char[] first, char[] second, long duration) {
   if(messageCount > 0) {
      clearMessages();
   }

   messageLines[0] = first;
   messageLines[1] = second;
   messageCount = (byte)(second != null?2:1);
   setMessageTimer(duration);
}

public static void showMessageBlocks(char[][] lines, byte[] data, long duration) {
   if(messageCount > 0) {
      clearMessages();
   }

   messageData = data;

   int count;
   for(count = 0; count < lines.length; ++count) {
      messageLines[count] = lines[count];
   }

   messageCount = (byte)count;
   setMessageTimer(-1L);
}

public static void clearMessages() {
   pendingIndex = -1;

   for(int line = 0; line < messageLines.length; ++line) {
      messageLines[line] = null;
   }

   messageCount = 0;
   messageShown = false;
   blinkCount = 0;
   messageData = null;
}

public static void pauseGame() {
   if(!paused) {
      if(pendingIndex >= 0) {
         while(messageCount < 3) {
            ++messageCount;
         }
      }

      if(GameState.inGame) {
         blinkCount = 6;
         highlightIndex = messageCount;
         blinkTime = System.currentTimeMillis() + 3000L;
      }

      setMessageTimer(-1L);
      paused = true;
   }

}

public static boolean isPaused() {
   return paused;
}

public static void render(Graphics g) {
   switch(state) {
   case 1:
      GameState.draw(g);
      byte margin = 2;
      int stackY = GameCanvas.screenHeight - GameController.bodyFont.lineHeight - margin;
      int slot = GameController.getCursorAction(0);
      int hudShift = 0;
      if(slot >= 0) {
         int frameIndex = hudFile.current.getFrameImageIndex(slot, hudFile.current.getSequenceLength(slot) - 1);
         hudShift = frameIndex + hudOffset - GameController.pressTimers[0];
      } else {
         hudFile.current.paintSequence(g, 21, 0, GameCanvas.screenHeight - 1, 36);
      }

      GameController.paintOverlay(g);
      GameState.players[0].stack.draw(g, hudX, stackY - hudShift);
      GameState.drawText(g, GameState.players[0].stack.text, hudY, GameState.textY, -1, 2, 20);
      boolean blinkOn = (blinkCount & 1) == 0;
      if(messageShown) {
         int textX = 10;
         int anchor = 20;
         if(pendingIndex >= 0) {
            int iconFrame = pendingIndex + 7;
            hudFile.current.paintSequence(g, iconFrame, 0, 0, 20);
            textX = hudFile.current.getMaxExtentX(iconFrame);
         }

         int lineHeight = GameController.bodyFont.lineHeight;
         if(messageLines[0] != null && (highlightIndex != 0 || blinkOn) && GameCanvas.screenWidth > 128) {
            GameController.bodyFont.drawChars(g, messageLines[0], textX, 0, 20);
         }

         if(messageLines[1] != null && (1 != highlightIndex || blinkOn)) {
            GameController.bodyFont.drawChars(g, messageLines[1], textX, lineHeight, 20);
         }

         if(textX > 10) {
            textX = GameCanvas.screenWidth - 1;
            anchor = 24;
         }

         for(int line = 2; line < messageCount; ++line) {
            if(messageLines[line] != null && (line != highlightIndex || blinkOn)) {
               GameController.bodyFont.drawChars(g, messageLines[line], textX, line * lineHeight, anchor);
            }
         }
      } else if(!GameState.inGame) {
         char[] message = GameState.nextMessage();
         if(message != null) {
            GameController.bodyFont.drawChars(g, message, 10, 0, 20);
         }
      }

      GameController.paintOverlay(g);
      GameState.paint(g);
      if(screenList != null) {
         screenList.paintCurrent(g, GameController.bodyFont, GameCanvas.centerX, GameCanvas.screenHeight - GameController.bodyFont.maxHeight, 17);
      }
      break;
   default:
      break;
   }
}

public static String gameModeName(int mode, boolean pro) {
   String name;
   if(mode != 1 || !pro) {
      name = gameModeNames[mode];
   } else {
      name = "GAME_TOURN_PM";
   }

   return name;
}

public static void saveGame() {
   ByteArrayOutputStream bytes = new ByteArrayOutputStream();
   DataOutputStream out = new DataOutputStream(bytes);
   GameState.writeState(out);
   String recordName = gameModeName(GameState.gameType, GameController.fullMode);
   RecordStoreUtil.saveRecord(recordName, 1, bytes.toByteArray());
}

public static boolean loadGame() {
   String recordName = gameModeName(GameState.gameType, GameController.fullMode);
   byte[] data = RecordStoreUtil.loadRecord(recordName, 1);
   if(data == null) {
      return false;
   } else {
      ByteArrayInputStream bytes = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(bytes);
      return GameState.readState(in);
   }
}

public static boolean hasSave(int mode, boolean pro) {
   String recordName = gameModeName(mode, pro);
   boolean exists = RecordStoreUtil.recordExists(recordName);
   if(mode == 2 && !exists) {
      exists = RecordStoreUtil.recordExists("CAREER");
   }

   return exists;
}

public static void deleteSave(boolean includeCareer) {
   String recordName = gameModeName(GameState.gameType, GameController.fullMode);
   RecordStoreUtil.deleteRecord(recordName);
   if(GameState.gameType == 2 && includeCareer) {
      RecordStoreUtil.deleteRecord("CAREER");
   }

}

private static boolean loadCareer() {
   byte[] data = RecordStoreUtil.loadRecord("CAREER", 1);
   if(data == null) {
      return false;
   } else {
      ByteArrayInputStream bytes = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(bytes);

      try {
         if(in.readByte() != 42) {
            return false;
         }

         level = in.readByte();
         in.readInt();

         for(int flag = 0; flag < sideQuestFlags.length; ++flag) {
            sideQuestFlags[flag] = in.readByte();
         }

         in.readByte();
         in.readByte();
         in.readByte();
         GameState.started = in.readBoolean();
      } catch (Exception ex) {
         return false;
      }

      if(level <= 0) {
         return false;
      } else {
         return true;
      }
   }
}

private static void applyCheat() {
   if(GameCanvas.isKeyHeld(1)) {
      cheatEnabled = !cheatEnabled;
      showTextMessage(cheatEnabled?"CHEAT ENABLED":"CHEAT DISABLED", "LEVEL SKIP", 3000L);
   } else if(GameCanvas.isKeyHeld(2)) {
      showTextMessage("CHEAT (THIS ROUND):", "PLAYERS ALL-IN", 3000L);
      GameState.allInCheat = 1;
   } else if(GameCanvas.isKeyHeld(4)) {
      if(GameState.allInCheat > 0) {
         GameState.allInCheat = 0;
      } else {
         GameState.allInCheat = 10000;
      }

      showTextMessage(GameState.allInCheat > 0?"CHEAT ENABLED":"CHEAT DISABLED", "PLAYERS ALL-IN", 3000L);
   } else if(GameCanvas.isKeyHeld(8)) {
      GameState.alwaysWin = !GameState.alwaysWin;
      showTextMessage(GameState.alwaysWin?"CHEAT ENABLED":"CHEAT DISABLED", "ALWAYS WIN", 3000L);
   } else if(GameCanvas.isKeyHeld(16)) {
      GameState.viewAi = !GameState.viewAi;
      showTextMessage(GameState.viewAi?"CHEAT ENABLED":"CHEAT DISABLED", "VIEW PLAYER AI INFO", 3000L);
   } else if(GameCanvas.isKeyHeld(32)) {
      GameState.showHands = !GameState.showHands;
      showTextMessage(GameState.showHands?"CHEAT ENABLED":"CHEAT DISABLED", "SHOW ALL HANDS", 3000L);
   } else if(GameCanvas.isKeyHeld(64)) {
      GameState.players[0].stack.setAmount(100);
      showTextMessage("CHEAT ENABLED", "LOW CHIPS", 3000L);
   } else if(GameCanvas.isKeyHeld(128)) {
      sideQuestFlags[0] = 2;
      sideQuestFlags[1] = 2;
      showTextMessage("CHEAT ENABLED", "ALL SIDE QUESTS COMPLETE", 3000L);
   } else if(GameCanvas.isKeyHeld(256)) {
      sideQuestFlags[4] = 1;
      sideQuestFlags[2] = 1;
      GameState.cheatValue = 80;
      GameState.players[4].stack.setAmount(100000);
      showTextMessage("CHEAT ENABLED", "CUSTOM", 3000L);
   }

   GameCanvas.clearKeys();
   cheatIndex = 0;
}

   static {
      short[] seatCounts = new short[]{2, 2, 3};
      short[] xPositions = new short[]{(short)ScaledCanvas.mapX(240), (short)ScaledCanvas.mapX(258), (short)ScaledCanvas.mapX(254)};
      short[] yPositions = new short[]{(short)ScaledCanvas.mapY(148), (short)ScaledCanvas.mapY(150), (short)ScaledCanvas.mapY(155)};
      int[] seatOrder = new int[]{0, 2, 4, 1, 3};
      hudX = ScaledCanvas.mapX(5);
      hudOffset = ScaledCanvas.mapX(5);
      hudY = ScaledCanvas.mapX(8);
      byte[] slotMap = new byte[]{-1, 0, -1, 1, -1, -1, -1};
      sideQuestFlags = new byte[6];
      pendingGameType = -1;
      meterValue = -1;
      pendingSounds = new Vector(8);
      byte[][] levelRanges = new byte[][]{{(byte)0, (byte)1, (byte)0, (byte)0, (byte)12}, {(byte)2, (byte)3, (byte)0, (byte)18, (byte)22}, {(byte)4, (byte)5, (byte)0, (byte)23, (byte)27}, {(byte)6, (byte)7, (byte)0, (byte)30, (byte)34}, {(byte)8, (byte)9, (byte)0, (byte)39, (byte)48}, {(byte)10, (byte)11, (byte)0, (byte)51, (byte)53}, {(byte)12, (byte)13, (byte)0, (byte)57, (byte)61}, {(byte)14, (byte)15, (byte)0, (byte)64, (byte)67}, {(byte)16, (byte)17, (byte)0, (byte)69, (byte)73}, {(byte)18, (byte)19, (byte)0, (byte)75, (byte)80}};
      chipValues = new int[]{500, 1000, 2000, 5000, 10000, 20000, 50000, 100000, 250000, 500000, 1000000};
      defaultSaveData = new byte[]{(byte)0, (byte)0, (byte)5, (byte)0, (byte)1, (byte)-1, (byte)-1, (byte)-1, (byte)-1};
      seatPositions = new short[][][]{{{50, 214}, {165, 200}, {300, 200}, {420, 214}}, {{0, 0}, {120, 208}, {240, 200}, {360, 208}}, {{0, 0}, {120, 208}, {240, 200}, {360, 208}}, {{0, 0}, {120, 208}, {240, 200}, {360, 208}}, {{75, 214}, {200, 200}, {300, 200}, {405, 214}}, {{0, 0}, {120, 208}, {240, 200}, {360, 208}}, {{0, 0}, {120, 208}, {240, 200}, {360, 208}}, {{0, 0}, {120, 208}, {240, 200}, {360, 208}}, {{0, 0}, {120, 208}, {240, 200}, {360, 208}}, {{75, 214}, {200, 200}, {300, 200}, {405, 214}}};
      short[][] roundLimits = new short[][]{{(short)70}, {(short)65}, {(short)0}, {(short)50}, {(short)0}, {(short)0}, {(short)0}};
      resourceNames = new String[][]{{"/background1.is", "bg-pool", "table1"}, {"/background1.is", "bg-pool", "table1"}, {"/background1.is", "bg-pool", "table1"}, {"/background1.is", "bg-pool", "table1"}, {"/background1.is", "bg-pool", "table1"}, {"/background1.is", "bg-pool", "table1"}, {"/background1.is", "bg-pool", "table1"}, {"/background1.is", "bg-pool", "table1"}, {"/background1.is", "bg-pool", "table1"}, {"/background1.is", "bg-pool", "table1"}};
      gameModeNames = new String[]{"GAME_QUICK", "GAME_TOURN", "GAME_CAREER"};
      cheatCodes = new char[]{'\u0001', '\u0800', '@', '@', '\u0400'};
      cheatIndex = 0;
      cheatEnabled = false;
      state = 0;
      messageLines = new char[5][];
      soundSequences = new int[][]{{1000, 268500992}, {500, 268468224, 1000, 268500992, 500, 268468224, 1000, 268500992}, {500, 268468224, 1000, 268500992, 500, 268468224, 1000, 268500992}, {1000, 268468224, 500, 268468224, 1000, 268500992}};
      layoutData = new byte[][][]{{{2, 3, 0, 1}, {2, 12, 0, 0}, {2, 10, 0, 6, 1, 0, 3, 3, 3, 9}},
              {{2, 10, 0, 11}, {2, 8, 0, 10}, {2, 12, 0, 12, 1, 11, 3, 10, 3, 8}},
              {{2, 12, 3, 10, 0, 0, 1, 10}, {1, 7, 2, 5, 3, 0, 3, 1}, {0, 11, 1, 5, 2, 10, 3, 7, 0, 3}},
              {{2, 12, 3, 10, 0, 0, 1, 10}, {1, 7, 2, 5, 2, 3, 1, 12}, {0, 11, 1, 5, 2, 10, 3, 6, 0, 3}},
              {{3, 12, 3, 8, 1, 3}, {1, 7, 2, 5, 2, 0}, {0, 12, 2, 5, 3, 2, 3, 7, 3, 3}},
              {{3, 12, 3, 8, 1, 3}, {1, 7, 2, 5, 2, 0}, {0, 12, 2, 5, 3, 2, 3, 7, 3, 3}},
              {{3, 12, 3, 8, 1, 3}, {1, 7, 2, 5, 2, 0}, {0, 12, 2, 5, 3, 2, 3, 7, 3, 3}},
              {{2, 10, 0, 11}, {2, 8, 0, 10}, {2, 12, 0, 11, 1, 10, 3, 9, 2, 8}},
              {{2, 12, 3, 8, 0, 0, 1, 2}, new byte[0], {0, 11, 1, 5, 2, 10, 3, 9, 0, 3}},
              {{2, 12, 3, 10, 0, 0, 1, 10}, {1, 7, 2, 5, 2, 3, 1, 12}, {0, 11, 1, 5, 3, 6, 3, 10, 1, 10}},
              {{3, 12, 3, 8, 1, 3}, {1, 7, 2, 5, 2, 0}, {2, 12, 1, 9, 2, 8, 3, 1, 3, 0}},
              {{2, 12, 3, 8, 0, 0}, new byte[0], {2, 7, 3, 0, 1, 0, 3, 7, 3, 3}},
              {{3, 12, 3, 8, 1, 3}, {1, 7, 2, 5, 2, 0}, {0, 12, 2, 5, 3, 2, 3, 7, 3, 3}},
              {{1, 10, 0, 2, 2, 5, 0, 1}, new byte[0], {0, 12, 2, 9, 3, 7, 0, 3, 0, 0}},
              {{1, 12, 0, 2, 2, 3, 2, 0}, new byte[0], {0, 12, 2, 12, 3, 11, 2, 1, 0, 0}},
              {{1, 10, 0, 2, 2, 5, 0, 1}, new byte[0], {0, 12, 2, 9, 3, 7, 0, 3, 0, 0}},
              {{2, 12, 3, 8, 0, 0, 1, 2}, new byte[0], {0, 11, 1, 5, 2, 10, 3, 9, 0, 3}},
              {new byte[0], new byte[0], {0, 3, 3, 2, 2, 1, 1, 0, 0, 12}}};
   }
}
