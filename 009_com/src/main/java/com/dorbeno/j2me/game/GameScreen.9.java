package com.dorbeno.j2me.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.Banner;
import unnamed.BaseCanvas;
import unnamed.Button;
import unnamed.Cache;
import unnamed.Component;
import unnamed.ItemListener;
import unnamed.Menu;
import unnamed.Painter;
import unnamed.SpriteSheet;
import unnamed.TextRenderer;
import unnamed.Vec2;

public final class GameScreen extends BaseCanvas implements ItemListener {
   public static Match state;
   public static boolean paused = false;
   private static int ballStep = 1;
   public static int scrollX = 0;
   public static int scrollY = 0;
   public static int halfUnit = 32768;
   private static Image background;
   private static SpriteSheet clipPlayer;
   private static SpriteSheet background2;
   private static TextRenderer font2 = null;
   private static String[] ballColorNames = new String[]{"white", "yellow", "blue", "red", "purple", "orange", "green", "wine", "black"};
   private static Menu currentMenu = null;
   private static boolean dialogOpen = false;
   private static Button keyState2 = new Button(true);
   private int blinkTimer = 0;
   private static boolean active = false;
   private static int elapsed = 0;
   private static int aiCommand = 0;
   private static int currentCamera = 1;
   private static int counter = 0;
   private static int activeIndex = 0;
   private static int lastMode = -1;
   public static int activeBall = -1;
   public static int difficulty = 1;
   private static int leftPressCount = 0;
   private static int rightPressCount = 0;
   public static byte[] currentReplay;
   private static byte[] currentSnapshot;
   private static int[] ballX = new int[2];
   private static int[] ballY = new int[2];
   private static int[][][] levelTable;
   private static int[] cameraPos;
   private static int[] cameraDir;
   private static int[] faceVisible;
   private static int[] faceShade;
   private static int[] origin;
   private static boolean scrolling;
   private static String fontName;
   private static String messageText;
   private static int leftAction;
   private static int foulCount;
   private static boolean canShoot;
   private static boolean canPlace;
   private static Banner titleBar;
   private static Banner bottomPanel;
   private static int shotTimer;
   private static int bottomTextId;
   public static boolean isNetGame;
   public static boolean bottomVisible;
   private static ProgressRecord currentPanel;
   private static SpriteSheet speakerSprites;

   private static void drawCenteredText(Graphics g, TextRenderer font, String str, int y) {
      short w = font.measureWidth(str);
      font.drawText(g, str, screenWidth - w >> 1, y, viewport);
   }

   /**
    * Chooses soft-key labels for a mode and records the action for each side. A label differing
    * from the one currently shown sets canShoot or canPlace so the change is noticed. Modes with
    * no case clear both labels.
    */
   private static void setButtonLabels(int mode) {
      String leftLabel = null;
      String rightLabel = null;
      switch(mode) {
      case -1:
         rightLabel = "关闭";
         foulCount = 1;
         break;
      case 0:
      case 7:
      case 11:
      case 16:
      default:
         break;
      case 1:
      case 2:
      case 3:
         leftLabel = "浏览";
         leftAction = 5;
         // Only modes 0 and 1 outside custom setup offer the menu; others offer back.
         if(state.mode <= 1 && !Match.customSetup) {
            rightLabel = "菜单";
            foulCount = 4;
         } else {
            rightLabel = "返回";
            foulCount = 2;
         }
         break;
      case 4:
         rightLabel = "菜单";
         foulCount = 4;
         break;
      case 5:
         leftLabel = "确定";
         leftAction = 0;
         if(GameMainScreen.gameMode != 4) {
            rightLabel = "回放";
            foulCount = 3;
         }
         break;
      case 6:
         // Skip is offered unless match type is 3 or 4 and the stage is 0, matching the key
         // handler for mode 6.
         if(Match.matchType != 3 && Match.matchType != 4 || Match.matchStage != 0) {
            leftLabel = "跳过";
            leftAction = 6;
         }

         rightLabel = "菜单";
         foulCount = 4;
         break;
      case 8:
         leftLabel = "击杆";
         leftAction = 0;
         rightLabel = "菜单";
         foulCount = 4;
         break;
      case 9:
      case 10:
         leftLabel = "浏览";
         leftAction = 5;
         rightLabel = "菜单";
         foulCount = 4;
         break;
      case 12:
         leftLabel = "确定";
         leftAction = 0;
         rightLabel = "回放";
         foulCount = 3;
         break;
      case 13:
      case 14:
         leftLabel = "选择";
         leftAction = 0;
         rightLabel = "返回";
         foulCount = 2;
         break;
      case 15:
         leftLabel = "跳过";
         leftAction = 6;
         break;
      }

      if(leftLabel != null && !leftLabel.equals(fontName)) {
         canShoot = true;
      }

      if(rightLabel != null && !rightLabel.equals(messageText)) {
         canPlace = true;
      }

      fontName = leftLabel;
      messageText = rightLabel;
   }

   /**
    * In live mode 6 the scene is painted and, while active is set, frame 0 of clipPlayer is drawn
    * in the top-left corner. Any open dialog is painted last so it covers the scene.
    */
   public final void render(Graphics g) {
      if(state.mode == 6 && !Match.replaying) {
         this.paintScene2(g);
         if(active) {
            clipPlayer.drawFrame(g, 0, scaleXCoord(4), scaleXCoord(4));
         }
      } else {
         this.paintScene2(g);
      }

      if(dialogOpen) {
         GameMainScreen.instance2.paintDialogFrame(g, currentMenu);
         currentMenu.paintItems(g);
      }

   }

   /**
    * Rounds a 16.16 fixed-point product away from zero to a whole unit, then divides by b.
    * Example: a=65536 (1.0), b=3 gives 196608+32768=229376, masked to 196608, divided by 3 is
    * 65536. The result is always a multiple of 65536 divided by b, so the fraction of a is lost.
    */
   private static int fixedDivide(int a, int b) {
      int t;
      // Values of t below 32768, including zero and every negative, take the subtract branch. A
      // small positive t therefore moves below zero and rounds to -65536 before dividing.
      if((t = a * b) < 32768) {
         t -= 32768;
      } else {
         t += 32768;
      }

      int t2;
      // Masks the magnitude rather than the raw value so negative numbers truncate toward zero,
      // not toward minus infinity.
      if(t < 0) {
         t2 = -(-t & -65536);
      } else {
         t2 = t & -65536;
      }

      // Integer division by b; a b of zero throws ArithmeticException, and callers here only pass
      // 3 and 28.
      return t2 / b;
   }

   public final void handleKeyPressed(int keyCode) {
      // Key code -10 is ignored entirely, before the cache lock check or any base-class handling.
      if(keyCode != -10) {
         try {
            // While Cache.locked is set, no key press reaches the base class or game logic.
            if(Cache.locked) {
               return;
            }

            super.handleKeyPressed(keyCode);
            // An open dialog takes every key. The right soft key (-7) closes it and restores the
            // labels for the current mode; any other key goes to the menu and the key state is
            // cleared so the mode switch below does not act on the same press.
            if(dialogOpen) {
               if(keyCode == -7) {
                  dialogOpen = false;
                  setButtonLabels(state.mode);
                  return;
               }

               currentMenu.handleKey(keyState, -1);
               keyState = 0;
               return;
            }

            switch(state.mode) {
            case 1:
               // Counts bit-2 and bit-4 presses. Any bit-1 or bit-8 press resets both counts, so
               // the hint trigger needs more than three of each with no bit-1 or bit-8 press in
               // between.
               if((keyState & 2) != 0) {
                  ++leftPressCount;
               }

               if((keyState & 4) != 0) {
                  ++rightPressCount;
               }

               if((keyState & 9) != 0) {
                  leftPressCount = 0;
                  rightPressCount = 0;
               }

               if(leftPressCount > 3 && rightPressCount > 3) {
                  showControlHints();
                  GameMainScreen.introDone = true;
                  state.hintTimer = 0;
                  rightPressCount = 0;
                  leftPressCount = 0;
               }
               // fall through
            case 2:
            case 3:
               if(keyCode != -6) {
                  if(keyCode == -7) {
                     if(state.mode == 1) {
                        if(Match.customSetup) {
                           setNextState(10);
                           return;
                        }

                        showMainMenu();
                        return;
                     }

                     // Back from modes 2 and 3 steps down one mode, so 3 goes to 2 and 2 goes to
                     // 1.
                     if(state.mode > 1 && state.mode < 4) {
                        setNextState(state.mode - 1);
                     }
                     return;
                  }
                  break;
               }

               setNextState(8);
               return;
            case 4:
               if(keyCode == -7) {
                  showMainMenu();
                  return;
               }
               break;
            case 5:
               if(keyCode == -6) {
                  keyState |= 16;
               }

               if(GameMainScreen.gameMode != 4 && keyCode == -7) {
                  showReplayMenu();
               }
               break;
            case 6:
               // The left soft key in mode 6 is only honoured under the same match condition that
               // shows the skip label in setButtonLabels.
               if(keyCode == -6 && (Match.matchType != 3 && Match.matchType != 4 || Match.matchStage != 0)) {
                  if(currentSnapshot != null) {
                     if(Match.replaying) {
                        setNextState(12);
                     } else {
                        state.changeMode(5);
                     }

                     // The snapshot is loaded after the mode change, so the restored state is not
                     // overwritten by the change itself.
                     state.loadSnapshot(currentSnapshot);
                  }

                  if(GameMainScreen.gameMode == 4) {
                     processInput();
                  }
               }

               if(keyCode == -7) {
                  showMainMenu();
               }
               break;
            case 8:
               // Either the left soft key or a bit-16 key state leaves mode 8 back to the mode
               // saved in previousMode.
               if(keyCode != -6 && (keyState & 16) == 0) {
                  if(keyCode == -7) {
                     showMainMenu();
                     return;
                  }
                  break;
               }

               setNextState(state.previousMode);
               return;
            case 9:
               if((keyState & 2) != 0) {
                  activeIndex = findNearestCamera(activeIndex, ballY, false);
                  break;
               }

               if((keyState & 4) != 0) {
                  activeIndex = findNearestCamera(activeIndex, ballY, true);
                  break;
               }

               if((keyState & 1) != 0) {
                  activeIndex = findNearestCamera(activeIndex, ballX, false);
                  break;
               }

               if((keyState & 8) != 0) {
                  activeIndex = findNearestCamera(activeIndex, ballX, true);
               }
               break;
            case 10:
               if(keyCode == -6) {
                  setNextState(8);
                  return;
               }

               if(keyCode == -7) {
                  showMainMenu();
                  return;
               }
               break;
            case 11:
            case 16:
            default:
               break;
            case 12:
               if(keyCode == -6) {
                  keyState |= 16;
                  return;
               }

               if(keyCode == -7) {
                  showReplayMenu();
               }
               break;
            case 13:
               if((keyState & 2) != 0) {
                  Match.selectedIndex = findNearestCamera(Match.selectedIndex, ballY, false);
                  break;
               }

               if((keyState & 4) != 0) {
                  Match.selectedIndex = findNearestCamera(Match.selectedIndex, ballY, true);
                  break;
               }

               if((keyState & 1) != 0) {
                  Match.selectedIndex = findNearestCamera(Match.selectedIndex, ballX, false);
                  break;
               }

               if((keyState & 8) != 0) {
                  Match.selectedIndex = findNearestCamera(Match.selectedIndex, ballX, true);
                  break;
               }

               if((keyState & 16) != 0) {
                  setNextState(14);
                  break;
               }

               if(keyCode == -7) {
                  setNextState(3);
               }
               break;
            case 14:
               // two-column grid of six slots
               if((keyState & 2) != 0 && Match.slot % 2 != 0) {
                  Match.slot += -1;
                  Match.slot = Match.slot < 0?0:(Match.slot > 4?4:Match.slot);
               }

               if((keyState & 4) != 0 && Match.slot % 2 == 0) {
                  ++Match.slot;
                  Match.slot = Match.slot < 1?1:(Match.slot > 5?5:Match.slot);
               }

               if((keyState & 1) != 0 && Match.slot > 1) {
                  Match.slot += -2;
                  Match.slot = Match.slot < 0?0:(Match.slot > 3?3:Match.slot);
               }

               if((keyState & 8) != 0 && Match.slot < 4) {
                  Match.slot += 2;
                  Match.slot = Match.slot < 2?2:(Match.slot > 5?5:Match.slot);
               }

               if((keyState & 16) != 0) {
                  // Custom setup ends before the setup is exported, so the following modes treat
                  // the match as a normal one.
                  Match.customSetup = false;
                  currentReplay = state.exportSetup();
                  setNextState(4);
                  break;
               }

               if(keyCode == -7) {
                  setNextState(13);
               }
               break;
            case 15:
               if((keyState & 16) == 0 && keyCode != -6) {
                  break;
               }

               clearLine();
               setNextState(activeBall);
               break;
            case 17:
               // Bit 1 increases and bit 8 decreases selectedCount, which is held in 2..8.
               if((keyState & 1) != 0) {
                  Match.selectedCount += 1;
                  Match.selectedCount = Match.selectedCount < 2?2:(Match.selectedCount > 8?8:Match.selectedCount);
               }

               if((keyState & 8) != 0) {
                  Match.selectedCount += -1;
                  Match.selectedCount = Match.selectedCount < 2?2:(Match.selectedCount > 8?8:Match.selectedCount);
               }
               break;
            }

            if(state.mode == 8 && difficulty == 0) {
               // Changes to aiCommand only happen in selection step 1, which is entered by the
               // bit-8 key.
               if((keyState & 2) != 0 && counter == 1) {
                  ++aiCommand;

                  // Wraps aiCommand into the range 1..14. Example: 15 becomes 1 and 0 becomes 14.
                  for(; aiCommand < 1; aiCommand += 14) {
                     ;
                  }

                  for(; aiCommand > 14; aiCommand -= 14) {
                     ;
                  }
               }

               if((keyState & 4) != 0 && counter == 1) {
                  --aiCommand;

                  for(; aiCommand < 1; aiCommand += 14) {
                     ;
                  }

                  for(; aiCommand > 14; aiCommand -= 14) {
                     ;
                  }
               }

               // Confirming copies the chosen entry into currentCamera and leaves selection step
               // 1, so the next bit-8 press starts from the confirmed entry.
               if((keyState & 1) != 0 && counter == 1) {
                  counter = 0;
                  currentCamera = aiCommand;
                  aiCommand = 0;
                  if(GameMainScreen.introDone) {
                     state.hintTimer = 0;
                     showControlHints();
                  }
               }

               if((keyState & 8) != 0) {
                  if(counter == 0) {
                     ++counter;
                     aiCommand = currentCamera;
                     if(GameMainScreen.introDone) {
                        state.hintTimer = 0;
                        showControlHints();
                     }
                  } else if(counter == 1) {
                     int faceCount = 14;
                     int firstFace = 1;
                     int bestDot = 65536;
                     int best = 0;
                     updateCamera(cameraPos, cameraDir);

                     // pick the in-range entry with the smallest dot product against the camera direction
                     for(int face = 1; face < 14; ++face) {
                        Vec2.normalize(faceVisible, levelTable[face][2]);
                        if(face != 1 && face != 8) {
                           // Offsets the entry's point along its normalised direction by 843692 in
                           // 16.16 (about 12.87 units). The sign test on bit 27 chooses which
                           // operand to negate so the product is taken on non-negative values and
                           // the sign is restored afterwards.
                           faceShade[0] = levelTable[face][3][0] + (((faceVisible[0] ^ 843692) & 134217728) != 0?-((int)(((long)(-faceVisible[0]) * 843692L) >> 16)):(int)(((long)faceVisible[0] * 843692L) >> 16));
                           faceShade[1] = levelTable[face][3][1] + (((faceVisible[1] ^ 843692) & 134217728) != 0?-((int)(((long)(-faceVisible[1]) * 843692L) >> 16)):(int)(((long)faceVisible[1] * 843692L) >> 16));
                        } else {
                           faceShade[0] = levelTable[face][3][0] + (((faceVisible[0] ^ 843692) & 134217728) != 0?-((int)(((long)(-faceVisible[0]) * 843692L) >> 16)):(int)(((long)faceVisible[0] * 843692L) >> 16));
                           faceShade[1] = levelTable[face][3][1] + (((faceVisible[1] ^ 843692) & 134217728) != 0?-((int)(((long)(-faceVisible[1]) * 843692L) >> 16)):(int)(((long)faceVisible[1] * 843692L) >> 16));
                           int dx;
                           if((dx = cameraPos[0] - faceShade[0] < 0?-(cameraPos[0] - faceShade[0]):cameraPos[0] - faceShade[0]) > 786432) {
                              continue;
                           }
                        }

                        // The camera direction array is reused as scratch space here, so its
                        // contents after this loop are the last candidate's direction, not the
                        // value updateCamera produced.
                        cameraDir[0] = faceShade[0] - origin[0];
                        cameraDir[1] = faceShade[1] - origin[1];
                        Vec2.normalize(cameraDir, cameraDir);
                        int dotX = ((cameraDir[0] ^ faceVisible[0]) & 134217728) != 0?-((int)(((long)(-cameraDir[0]) * (long)faceVisible[0]) >> 16)):(int)(((long)cameraDir[0] * (long)faceVisible[0]) >> 16);
                        int dotY = ((cameraDir[1] ^ faceVisible[1]) & 134217728) != 0?-((int)(((long)(-cameraDir[1]) * (long)faceVisible[1]) >> 16)):(int)(((long)cameraDir[1] * (long)faceVisible[1]) >> 16);
                        int dot = dotX + dotY;
                        int distX = cameraPos[0] - faceShade[0] < 0?-(cameraPos[0] - faceShade[0]):cameraPos[0] - faceShade[0];
                        int distY = cameraPos[1] - faceShade[1] < 0?-(cameraPos[1] - faceShade[1]):cameraPos[1] - faceShade[1];
                        // Only candidates within 843692 horizontally and 1585471 vertically of the
                        // camera compete. bestDot starts at 65536 (1.0), so a candidate facing
                        // exactly along the camera can never win.
                        if(distX < 843692 && distY < 1585471 && dot < bestDot) {
                           bestDot = dot;
                           best = face;
                        }
                     }

                     int nearest = best;
                     // When no entry qualifies, best stays 0 and aiCommand is left unchanged.
                     if(best != 0) {
                        aiCommand = nearest;
                     }
                  }
               }
            }

            if(difficulty == 0) {
               if(state.mode == 1) {
                  if((keyState & 8) != 0 && elapsed > 0) {
                     --elapsed;
                  }

                  if((keyState & 1) != 0 && elapsed < 2) {
                     ++elapsed;
                  }
               }

               if(state.mode == 2) {
                  if((keyState & 8) != 0) {
                     // 11946 is roughly 0.18 of a unit in 16.16 fixed point per key event.
                     scrollY += -11946;
                  }

                  if((keyState & 1) != 0) {
                     scrollY += 11946;
                  }

                  if((keyState & 2) != 0) {
                     scrollX += -11946;
                  }

                  if((keyState & 4) != 0) {
                     scrollX += 11946;
                  }
               }

               if(state.mode == 3) {
                  if((keyState & 8) != 0) {
                     // Steps of 512 are 1/128 of a unit in 16.16 fixed point. Only the bit-1
                     // branch returns early, so pressing both bits cancels out except for the
                     // skipped code.
                     halfUnit += -512;
                  }

                  if((keyState & 1) != 0) {
                     halfUnit += 512;
                     return;
                  }
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   public final void handleKeyReleased(int keyCode) {
      try {
         super.handleKeyReleased(keyCode);
         if(difficulty == 0) {
            if(state.mode == 2) {
               // Detects a bit that was set before this release and is now clear, meaning that
               // direction key was just let go.
               if(((keyState ^ prevKeyState) & prevKeyState & 8) != 0) {
                  // On release the accumulated scroll value is rounded to whole units and cut to a
                  // third, which damps the motion rather than stopping it.
                  scrollY = fixedDivide(scrollY, 3);
                  scrolling = false;
               }

               if(((keyState ^ prevKeyState) & prevKeyState & 1) != 0) {
                  scrollY = fixedDivide(scrollY, 3);
                  scrolling = false;
               }

               if(((keyState ^ prevKeyState) & prevKeyState & 2) != 0) {
                  scrollX = fixedDivide(scrollX, 3);
                  scrolling = false;
               }

               if(((keyState ^ prevKeyState) & prevKeyState & 4) != 0) {
                  scrollX = fixedDivide(scrollX, 3);
                  scrolling = false;
               }
            }

            if(state.mode == 3 && ((keyState ^ prevKeyState) & prevKeyState & 9) != 0) {
               // Releasing either bit 1 or bit 8 in mode 3 snaps halfUnit to whole units and
               // divides by 28.
               halfUnit = fixedDivide(halfUnit, 28);
               scrolling = false;
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Stores the panel and sprites and hides both message areas. The two reserved parameters are
    * unused.
    */
   public static void init(ProgressRecord panel, SpriteSheet sprites, SpriteSheet arrows, int topFrame, int reserved1, int bottomFrame, int reserved2) {
      currentPanel = panel;
      speakerSprites = sprites;
      isNetGame = false;
      bottomVisible = false;
      bottomTextId = bottomFrame;
      shotTimer = topFrame;
      background2 = arrows;
   }

   public static void showTopText(String text, int frame, int reserved) {
      titleBar.clear();
      titleBar.setText(font2, text);
      titleBar.layout();
      // Showing top text also sets isNetGame, which is the flag paintMessages uses to draw the top
      // area.
      isNetGame = true;
      shotTimer = frame;
   }

   public static void showBottomText(String text, int frame, int reserved) {
      bottomPanel.clear();
      bottomPanel.setText(font2, text);
      bottomPanel.layout();
      bottomVisible = true;
      // The bottom area always uses speaker frame 0 after new text, whatever frame is passed.
      bottomTextId = 0;
   }

   public static void paintMessages(Graphics g) {
      int midY = screenHeight >> 1;
      int leftX = scaleXCoord(4);
      int rightX = screenWidth - speakerSprites.getWidth2(0) - 3 - scaleXCoord(4);
      int bottomTextX = rightX - ((Component) titleBar).bounds.width - (speakerSprites.getWidth2(0) >> 1);
      int topTextX = leftX + speakerSprites.getWidth2(0) + (speakerSprites.getWidth2(0) >> 1);
      int topY = midY - speakerSprites.getHeight2(0) * 3 / 2;
      int bottomY = midY + screenHeight / 6;
      if(isNetGame) {
         Painter.drawSprite(g, speakerSprites, shotTimer, leftX, topY, null);
         ((Component) titleBar).bounds.x = (short)topTextX;
         ((Component) titleBar).bounds.y = (short)(topY + (speakerSprites.getHeight2(0) << 1) / 3 - titleBar.textBounds.height);
         ((Component) titleBar).bounds.y = ((Component) titleBar).bounds.y > 0?((Component) titleBar).bounds.y:(short)0;
         drawPanelFrame(g, titleBar, 5596375, false);
      }

      if(bottomVisible) {
         Painter.drawSprite(g, speakerSprites, bottomTextId, rightX, bottomY, null);
         ((Component) bottomPanel).bounds.x = (short)bottomTextX;
         ((Component) bottomPanel).bounds.y = (short)(bottomY + (speakerSprites.getHeight2(0) << 1) / 3 - bottomPanel.textBounds.height);
         ((Component) bottomPanel).bounds.y = (short)(((Component) bottomPanel).bounds.y > midY?(int)((Component) bottomPanel).bounds.y:midY);
         drawPanelFrame(g, bottomPanel, 14121034, true);
         int arrowSize = scaleXCoord(8);
         // up/down arrows when there is more than one page
         if(currentPanel != null && currentPanel.labelCount > 1) {
            int upX = ((Component) bottomPanel).bounds.x + bottomPanel.textBounds.x + ((Component) bottomPanel).bounds.width / 2;
            int upY = ((Component) bottomPanel).bounds.y + bottomPanel.textBounds.y - arrowSize;
            // Arrows are bright yellow while active is set and a darker yellow otherwise.
            drawTriangle(g, upX - arrowSize / 2, upY, upX + arrowSize / 2, upY, upX, upY - arrowSize, active?16776960:12566272);
            int downX = ((Component) bottomPanel).bounds.x + bottomPanel.textBounds.x + ((Component) bottomPanel).bounds.width / 2;
            int downY = ((Component) bottomPanel).bounds.y + bottomPanel.textBounds.y + bottomPanel.textBounds.height + arrowSize;
            drawTriangle(g, downX - arrowSize / 2, downY, downX + arrowSize / 2, downY, downX, downY + arrowSize, active?16776960:12566272);
         }
      }

   }

   public static void paintTopPanel(Graphics g) {
      int midY = screenHeight >> 1;
      int leftX = scaleXCoord(4);
      int textX = screenWidth - ((Component) titleBar).bounds.width - scaleXCoord(4);
      int topY = midY - speakerSprites.getHeight2(0) * 3 / 2;
      Painter.drawSprite(g, speakerSprites, 0, leftX, topY, null);
      ((Component) titleBar).bounds.x = (short)textX;
      ((Component) titleBar).bounds.y = (short)topY;
      drawPanelFrame(g, titleBar, 5596375, false);
   }

   private static void drawPanelFrame(Graphics g, Banner panel, int color, boolean pointerRight) {
      // Resets the clip to an area twice the screen size once after sprite drawing has changed it,
      // so the frame is not cut off.
      if(SpriteSheet.clipDirty) {
         g.setClip(0, 0, screenWidth << 1, screenHeight << 1);
         SpriteSheet.clipDirty = false;
      }

      g.setColor(color);
      g.fillRoundRect(((Component) panel).bounds.x + panel.textBounds.x - 2, ((Component) panel).bounds.y + panel.textBounds.y - 2, panel.textBounds.width + 2, panel.textBounds.height + 6, 16, 16);
      g.setColor(0);
      g.drawRoundRect(((Component) panel).bounds.x + panel.textBounds.x - 2, ((Component) panel).bounds.y + panel.textBounds.y - 2, panel.textBounds.width + 2, panel.textBounds.height + 6, 16, 16);
      int rightEdge = ((Component) panel).bounds.x + panel.textBounds.x + panel.textBounds.width;
      short leftEdge = ((Component) panel).bounds.x;
      int bottomEdge = ((Component) panel).bounds.y + panel.textBounds.y + panel.textBounds.height + 5;
      if(background2 != null) {
         // The pointer sprite sits under the right edge of the text for the bottom panel (frame 0)
         // and under the left edge for the top panel (frame 1).
         if(pointerRight) {
            background2.drawFrame(g, 0, rightEdge - (background2.getWidth2(0) >> 1), bottomEdge - background2.getHeight2(0));
         } else {
            background2.drawFrame(g, 1, leftEdge - (background2.getWidth2(1) >> 1), bottomEdge - background2.getHeight2(1));
         }
      }

      panel.paint(g);
   }

}
