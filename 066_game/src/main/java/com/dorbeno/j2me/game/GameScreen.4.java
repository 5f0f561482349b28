/*
 * Runs a match screen as a per-frame state machine and provides the static drawing helpers it
 * uses. update() first sends input to whichever menu is open while busy is set. Otherwise it
 * handles pausing and freezing, advances the shared clocks and runs one step of the current state
 * (0 to 9), moving between states through changeState. Most fields are static, so sprites, scores,
 * the blink clock and the transition progress are shared by every instance. The animCurrent blink
 * window that update() schedules is the same one drawCharacter reads when it decides whether to
 * draw closed eyes.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.audio.Sound;
import com.dorbeno.j2me.lib.gfx.Gradient;
import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gfx.ScreenUtil;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gfx.SpriteSet;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.text.Strings;
import com.dorbeno.j2me.lib.ui.Font;
import com.dorbeno.j2me.lib.ui.menu.InputState;
import com.dorbeno.j2me.lib.ui.menu.Listener;
import com.dorbeno.j2me.lib.ui.view.MenuView;
import com.dorbeno.j2me.lib.ui.view.Screen;
import com.dorbeno.j2me.lib.ui.view.TextPanel;
import com.dorbeno.j2me.game.TextStyle;

import javax.microedition.lcdui.Graphics;

public class GameScreen extends Screen implements Listener {
  /**
   * Starts at -1, which matches no case in update(), so nothing advances until the state is
   * changed elsewhere.
   */
  public int state = -1;
  /**
   * Time spent in the current step; opponentScore is the threshold it is compared against in
   * several states.
   */
  private int animTime = 0;
  private int opponentScore = 0;
  /**
   * Sub-step counter for states 1 and 3; while it equals 1, update() also gives the freeze key to
   * playerDarts.
   */
  public static int frameCounter2 = 0;
  private static int animCurrent = 0;
  /**
   * While set, update() only drives one menu and returns; it also stops new music and panel
   * updates.
   */
  public boolean busy = false;
  /**
   * Toggled by key 65536 in update(); while true, update() returns before any clock advances,
   * which holds play still.
   */
  private boolean assetsLoaded = false;
  /**
   * animating, inputLocked and dialogOpen choose which menu update() drives while busy; dialogOpen
   * is checked first, then animating, then inputLocked, and the pause menu is the fallback.
   */
  private boolean animating = false;
  private boolean dialogOpen = false;
  private boolean inputLocked = false;
  private static Rect textClip;
  public static Rect headerRect = new Rect(0, 0, 0, 0);
  public static Rect touchArea = new Rect(0, 0, 0, 0);
  private static int offsetX;
  private static int offsetY;
  private static int offsetMax;
  private static MenuView pauseMenu = new MenuView();
  private static InputState pauseInput = new InputState(true);
  private static InputState endInput = new InputState(true);
  private static MenuView optionsMenu = new MenuView();
  private static MenuView confirmMenu = new MenuView();
  private static InputState optionsInput = new InputState(true);
  private static InputState confirmInput = new InputState(true);
  private static MenuView dialogMenu = new MenuView();
  public static String[] characterNames = null;
  public static String[] characterTitles = null;
  public static int[] playerCharacters = new int[4];
  private static int[] setsWon = new int[4];
  public static int[] legsWon = new int[4];
  private int state1;
  public BaseDarts                   playerDarts;
  private BaseDarts                  opponentDarts;
  private boolean                    quickMatch;
  /**
   * Indexed by Globals.level; states 7 and 9 compare matchIndex with the entry for the current
   * level.
   */
  public static final int[]          matchesPerLevel  = { 3, 3, 3, 3};
  public static int                  matchIndex;
  private static int                 setsLeft;
  private static int                 legNumber;
  private static SpriteSet           boardSprite2;
  private static Sprite[]            facesAim         = new Sprite[4];
  private static Sprite[]            faces            = new Sprite[4];
  public static Sprite[]             facesSpecial     = new Sprite[4];
  private static Sprite[]            blinkFaces       = new Sprite[4];
  private static Sprite[]            overlays         = new Sprite[4];
  private static Sprite[]            bodyLayers       = new Sprite[4];
  private static Sprite[]            upperBodies      = new Sprite[4];
  private static Sprite[]            upperBodiesAlt   = new Sprite[4];
  public static Sprite               restArm;
  private static Sprite              throwArm;
  private static Sprite              idleArm;
  private static Sprite              aimArm;
  private static Sprite              shadowSprite;
  private static TextPanel           messagePanel;
  private static Sprite              titleSprite;
  /**
   * Fixed-point ranges for random blinks: duration between BLINK_MIN and BLINK_MAX, and the gap
   * before a blink between the two DELAY bounds.
   */
  private static final int           BLINK_MIN        = FixedPoint.parse("0.01");
  private static final int           BLINK_MAX        = FixedPoint.parse("0.1");
  private static final int           BLINK_DELAY_MIN  = FixedPoint.parse("0.25");
  private static final int           BLINK_DELAY_MAX  = FixedPoint.parse("6.0");
  /**
   * A blink is visible while animCurrent lies within [blinkStart, blinkStart + blinkDuration].
   */
  private static int                 blinkStart;
  private static int                 blinkDuration;
  private boolean                    firstFrame       = true;
  private int                        frameCounter     = 0;
  private static int                 paddingPixel     = ScreenUtil.scaleX(100);
  /**
   * Computed once at class initialisation. Example: areaWidth 600, paddingPixel 100, itemCount 3
   * gives (600 - 300) / 3 = 100.
   */
  private static int                 itemSpacing      = (GameScreen.areaWidth - GameScreen.paddingPixel * GameScreen.itemCount) / GameScreen.itemCount;
  private static int                 slideOffset      = 0;
  /**
   * playerCharacters is declared above as a fresh zeroed array, so both currentBoard and
   * currentGroup start at 0.
   */
  private static int                 currentBoard     = GameScreen.playerCharacters[0];
  private static int                 currentGroup     = GameScreen.currentBoard;
  /**
   * -1 means no transition; state 9 sets it to 0 to start one and treats 3 as finished, resetting
   * it to -1 when leaving.
   */
  private static int                 transitionStep   = -1;

  /**
   * Each call either feeds exactly one menu, returns early while play is frozen, or advances the
   * clocks and runs one step of the current state.
   */
  public final void update() {
    if (busy) {
      if (dialogOpen) {
        dialogMenu.update();
        return;
      }
      if (animating) {
        optionsMenu.update();
        return;
      }
      if (inputLocked) {
        confirmMenu.update();
        return;
      }
      pauseMenu.update();
      return;
    }
    // Pausing is refused in states 0, 1 and 9 and while the opponent is throwing; the pause menu
    // takes keys only when not in touch mode.
    if (ScreenUtil.isKeyPressed(32768) && 
        state != 0 && 
        state != 1 && 
        !opponentDarts.throwing && 
        state != 9) {
      Sound.stop(0);
      busy = true;
      pauseInput.enabled = !ScreenUtil.touchMode;
      pauseMenu.open();
      GameApp.onStateChange();
    }
    // The frameCounter2 test comes first, so in state 4 the opponent only gets the key when
    // frameCounter2 is not 1. A press first undoes a zoom; otherwise it toggles the freeze only
    // when the darts object is idle and canPause allows it.
    if (frameCounter2 == 1) {
      if (ScreenUtil.isKeyPressed(65536)) {
        if (playerDarts.zoomState == 1) {
          playerDarts.setZoomed(false);
          playerDarts.zoomState = 0;
        } else if (!playerDarts.isBusy() && playerDarts.canPause()) assetsLoaded = !assetsLoaded;
      }
      if (assetsLoaded) return;
    } else if (state == 4) {
      if (ScreenUtil.isKeyPressed(65536)) {
        if (opponentDarts.zoomState == 1) {
          opponentDarts.setZoomed(false);
          opponentDarts.zoomState = 0;
        } else if (!opponentDarts.isBusy() && opponentDarts.canPause()) assetsLoaded = !assetsLoaded;
      }
      if (assetsLoaded) return;
    }
    // This sits after the freeze check, so blinks also stop while play is frozen.
    animCurrent += Application.frameTime;
    // Schedules the next blink of the characters' eyes.
    if (GameScreen.blinkStart + GameScreen.blinkDuration <= GameScreen.animCurrent) {
      // The delay is added to the current clock, so the next blink starts 0.25 to 6.0 fixed-point
      // units from now.
      GameScreen.blinkStart = GameScreen.animCurrent + randomInRange(GameScreen.BLINK_DELAY_MIN, GameScreen.BLINK_DELAY_MAX);
      GameScreen.blinkDuration = randomInRange(GameScreen.BLINK_MIN, GameScreen.BLINK_MAX);
    }
    int elapsed = Application.frameTime;
    animTime += elapsed;
    switch (state) {
      // The track starts once, after a quarter of the duration; firstFrame blocks a restart.
      // Confirming is accepted only after the full duration, and firstFrame is rearmed when
      // leaving.
      case 0: 
        if (animTime > opponentScore / 4)
          if (firstFrame)
            if (!busy) {
              Sound.stop(1);
              Sound.play(1, 0, false, 1, 100);
              firstFrame = false;
            }
        if (animTime > opponentScore) {
          if (ScreenUtil.isKeyPressed(16) || ScreenUtil.isKeyPressed(2048)) {
            changeState(1);
            firstFrame = true;
            return;
          }
        }
        return;
      // Three timed sub-steps, each one resetting the scroll and zeroing animTime, with a 327680
      // (5 << 16) duration. Step 0 starts track 3, step 1 keeps track 3 playing and then switches
      // to track 4, and step 2 keeps track 4 and then stops it and moves to state 2.
      case 1: 
        if (frameCounter2 == 0) {
          if (animTime > opponentScore) {
            resetScroll();
            ++frameCounter2;
            animTime = 0;
            opponentScore = 327680;
            if (!busy) {
              Sound.stop(0);
              Sound.play(0, 3, true, 0, 100);
            }
          }
        } else if (frameCounter2 == 1) {
          if (animTime > opponentScore) {
            resetScroll();
            ++frameCounter2;
            animTime = 0;
            opponentScore = 327680;
            if (!busy) {
              Sound.stop(0);
              Sound.play(0, 4, true, 0, 100);
            }
          } else if (Sound.currentTrack(0) != 3 && !busy) Sound.play(0, 3, true, 0, 100);
        } else if (frameCounter2 == 2) {
          if (Sound.currentTrack(0) != 4 && !busy) Sound.play(0, 4, true, 0, 100);
          if (animTime > opponentScore) {
            Sound.stop(0);
            changeState(2);
          }
        }
        if (!busy) Globals.updatePanel(messagePanel);
        return;
      case 3: 
        // Only leg 0 shows the intro sequence: one skipped frame, then the player throws until
        // phase 5, then a message is shown and state 4 waits for a confirm. Later legs go straight
        // to state 4.
        if (legNumber == 0) {
          if (frameCounter2 == 0) {
            ++frameCounter2;
            return;
          }
          if (frameCounter2 != 1) {
            if (frameCounter2 == 2) if (ScreenUtil.isKeyPressed(16) || ScreenUtil.isKeyPressed(2048)) {
              changeState(4);
              GameApp.onStateChange();
              return;
            }
            return;
          }
          playerDarts.update(elapsed);
          if (playerDarts.phase != 5) return;
          ++frameCounter2;
          GameApp.onStateChange();
          animCurrent = 0;
          // A non-human player is announced by its character name in upper case. A human player
          // gets a label plus a 1-based number, so index 0 shows "1".
          if (!playerDarts.isHumanPlayer()) {
            showMessage(characterNames[playerCharacters[playerDarts.getPlayerIndex()]].toUpperCase() + 
              " " + Strings.get(113) + 
              "", true, 196608, 0);
            return;
          }
          showMessage("" + Strings.get(114) + 
            " " + (playerDarts.getPlayerIndex() + 1) + 
            " " + Strings.get(113) + 
            "", true, 196608, 0);
          return;
        }
        GameApp.onStateChange();
        changeState(4);
        return;
      case 4: 
        // The opponent object runs each frame until it reports phase 5, which ends the turn.
        opponentDarts.update(elapsed);
        if (opponentDarts.phase != 5) return;
        changeState(5);
        return;
      case 5: 
        if (ScreenUtil.isKeyPressed(16) || ScreenUtil.isKeyPressed(2048)) {
          if (quickMatch) {
            if ((!opponentDarts.isHumanPlayer()) && (state1 == 0)) {
              GameApp.onStateChange();
            }
            GameApp.showMainMenu();
            return;
          }
          // Example: legsWon {2, 0} or a third leg goes to state 6; {1, 1} on leg 2 plays another
          // leg through state 3.
          if ((legNumber >= 3) || (legsWon[0] == 2) || (legsWon[1] == 2)) {
            changeState(6);
            return;
          }
          changeState(3);
        }
        return;
      case 6: 
        // Example: setsLeft 0 with setsWon {0, 2} returns to state 2; with setsWon[0] equal to 1,
        // or any setsLeft above 0, it goes to state 7.
        if ((setsLeft <= 0) && (setsWon[0] != 1) && (setsWon[1] != 1)) {
          changeState(2);
          return;
        }
        changeState(7);
        return;
      case 7: 
        boolean confirmed = (ScreenUtil.isKeyPressed(16)) || (ScreenUtil.isKeyPressed(2048));
        // Only a state1 of 0 continues a run of matches; any other value returns to the main menu
        // on confirm.
        if (state1 == 0) {
          if (matchIndex < matchesPerLevel[Globals.level]) { 
            if (confirmed) {
              int group;
              // Boards are paired into groups, so boards 4 and 5 give group 2, and any value
              // outside 0 to 7 gives -1.
              switch (currentBoard) {
                case 0:
                case 1:
                  group = 0; 
                  break;
                case 2:
                case 3:
                  group = 1; 
                  break;
                case 4:
                case 5:
                  group = 2; 
                  break;
                case 6:
                case 7:
                  group = 3; 
                  break;
                default:
                  group = -1;  
              } 
              currentGroup = group;
              if (matchIndex > 0) prepareGame(matchIndex);
              changeState(9);
            }
          } else { 
            // Reached once matchIndex hits the level's limit (3 on every level). The next level is
            // unlocked, the end music plays, and state 8 is entered on a confirm given after the
            // duration.
            endInput.enabled = true;
            pauseMenu.open();
            Globals.unlockLevel(Globals.level + 1);
            if (Sound.currentTrack(0) != 5) {
              if (!busy)
                Sound.play(0, 5, true, 0, 100);
            }
            if ((confirmed) && (animTime > opponentScore)) {
              GameApp.matchRunning = false;
              changeState(8);
            }
          }
        } else if (confirmed) {
          Sound.stop(0);
          GameApp.onStateChange();
          GameApp.showMainMenu();
        }
        if (!busy) Globals.updatePanel(messagePanel);
        return;
      case 8: 
        if (Sound.currentTrack(0) != 5) {
          if (!busy)
            Sound.play(0, 5, true, 0, 100);
        }
        if (ScreenUtil.isKeyPressed(16) || ScreenUtil.isKeyPressed(2048))
          if (animTime > opponentScore) {
            Sound.stop(0);
            GameApp.onStateChange();
            ScreenUtil.flushKeys();
            // matchesPerLevel has four entries, so the level at index 3 is the last; finishing it
            // shows the ending instead of the menu.
            if (Globals.level + 1 == 4) {
              Globals.gameCompleted = true;
              GameApp.showEnding();
            } else {
              GameApp.onStateChange();
              ScreenUtil.flushKeys();
              GameApp.showMainMenu();
            }
            return;
          }
        return;
      case 2: 
        // A confirm starts the next leg through state 3; the panel keeps updating while not busy.
        if (ScreenUtil.isKeyPressed(16) || ScreenUtil.isKeyPressed(2048)) changeState(3);
        if (!busy) Globals.updatePanel(messagePanel);
        return;
      case 9: 
        // Only a confirm is handled here. With transitionStep at -1, a confirm starts the
        // transition when 0 < matchIndex < limit and otherwise goes to state 0. At 3 it finishes;
        // at 0 to 2 the press does nothing here.
        if (ScreenUtil.isKeyPressed(16) || ScreenUtil.isKeyPressed(2048)) {
          if (matchIndex == 2) {
            if (GameScreen.transitionStep == -1) {
              if ((matchIndex > 0) && (matchIndex < matchesPerLevel[Globals.level])) {
                // Match 2 also waits for the slide. With paddingPixel 100 and itemSpacing 100,
                // slideOffset must reach 200.
                if (GameScreen.slideOffset >= GameScreen.paddingPixel + GameScreen.itemSpacing) {
                  ScreenUtil.flushKeys();
                  transitionStep = 0;
                }
              } else {
                GameApp.onStateChange();
                ScreenUtil.flushKeys();
                transitionStep = -1;
                changeState(0);
                return;
              }
            } else if (GameScreen.transitionStep == 3) {
              GameApp.onStateChange();
              ScreenUtil.flushKeys();
              transitionStep = -1;
              changeState(0);
              return;
            }
          } else if (GameScreen.transitionStep == -1)
            if ((matchIndex > 0) && (matchIndex < matchesPerLevel[Globals.level])) {
              ScreenUtil.flushKeys();
              transitionStep = 0;
            } else {
              GameApp.onStateChange();
              ScreenUtil.flushKeys();
              transitionStep = -1;
              changeState(0);
              return;
            }
          else if (GameScreen.transitionStep == 3) {
            GameApp.onStateChange();
            ScreenUtil.flushKeys();
            transitionStep = -1;
            changeState(0);
          }
        }
        return;
    } 
  }

  /**
   * left is centerX minus half the width; width 41 at centerX 120 gives 100. The filled box is one
   * pixel wider on each side than the text, and the colour-0 outline sits one pixel higher.
   */
  public static void drawCenteredText(Graphics graphics, Font font, String text, int centerX, int y, boolean boxed, int boxColor) {
    short width = font.stringWidth(text);
    int left = centerX - (width >> 1);
    if (boxed) {
      int height = font.height();
      graphics.setColor(boxColor);
      graphics.fillRect(left - 1, y, width + 3, height);
      graphics.setColor(0);
      graphics.drawRect(left - 1, y - 1, width + 2, height);
    }
    font.drawString(graphics, text, (short) left, (short) y, textClip);
  }

  private static void drawCenteredLine(Graphics graphics, Font font, String text, int x, int y) {
  	short width = font.stringWidth(text);
  	// The subtraction binds before the shift, so screenWidth 240 and a 40-pixel string give x 100
  	// across the whole screen.
  	font.drawString(graphics, text, (short) ((ScreenUtil.screenWidth - width >> 1) + 0), (short) y, textClip);
  }

  /**
   * Loads boardSprite2 when the title image is missing. frameCounter then becomes -(frameWidth <<
   * 16), and both sign branches give that value: a width of 50 gives -3276800.
   */
  private void resetScroll() {
    if (titleSprite.image == null) boardSprite2.load();
    if (titleSprite != null) frameCounter = -(titleSprite.frameWidth(0) < 0 ? -(-titleSprite.frameWidth(0) << 16) : titleSprite.frameWidth(0) << 16);
  }

  /**
   * The panel spans the full screen width with a height of scaleY(56) and sits just above the
   * softkey bar; screenHeight 320, a bar 20 high and a height of 56 give y 244.
   */
  private static void setMessage(String message) {
    messagePanel.text.clear();
    messagePanel.text.append(TextStyle.regular, message);
    messagePanel.text.layout();
    messagePanel.text.alignment = 3;
    messagePanel.bounds.width = (short) ScreenUtil.screenWidth;
    messagePanel.bounds.height = (short) ScreenUtil.scaleY(56);
    messagePanel.bounds.x = 0;
    messagePanel.bounds.y = (short) (ScreenUtil.screenHeight - Globals.softkeyBar.frameHeight(0) - messagePanel.bounds.height);
    messagePanel.text.clear();
    messagePanel.text.append(TextStyle.regular, message);
    messagePanel.layout();
  }

  /**
   * Each call moves frameCounter about half way toward target: diff << 15 >> 16 halves it. target
   * is the centred frame x in 16.16 form plus 1966080 (30 << 16). Example: target 3276800 and
   * frameCounter -3276800 give a diff of 6553600, so frameCounter becomes 0.
   */
  private void drawScroll(Graphics graphics, int frame) {
    if (titleSprite != null) {
      int target = (ScreenUtil.screenWidth - titleSprite.frameWidth(frame) >> 1 < 0 ? -(-(ScreenUtil.screenWidth - titleSprite.frameWidth(frame) >> 1) << 16) : ScreenUtil.screenWidth - titleSprite.frameWidth(frame) >> 1 << 16) + 1966080;
      frameCounter += ((target - frameCounter ^ 0x8000) & 0x8000000) != 0 ? -(int) ((long) -(target - frameCounter) << 15 >> 16) : (int) ((long) (target - frameCounter) << 15 >> 16);
      // When Sprite.clipReset is set, the clip is widened to twice the screen size and the flag is
      // cleared.
      if (Sprite.clipReset) {
        graphics.setClip(0, 0, ScreenUtil.screenWidth << 1, ScreenUtil.screenHeight << 1);
        Sprite.clipReset = false;
      }
      // The title frame is right-aligned and sits directly on top of the panel.
      titleSprite.draw(graphics, frame, ScreenUtil.screenWidth - titleSprite.frameWidth(frame), messagePanel.bounds.y - titleSprite.frameHeight(frame));
    }
    Gradient.draw(graphics, messagePanel.bounds.x, messagePanel.bounds.y, messagePanel.bounds.width, messagePanel.bounds.height, 12657443, 6422528, 0);
    messagePanel.paint(graphics);
    graphics.setColor(16777215);
    // One 2-pixel line just above the panel and one over its last two rows frame the gradient.
    graphics.fillRect(messagePanel.bounds.x, messagePanel.bounds.y - 2, messagePanel.bounds.width, 2);
    graphics.fillRect(messagePanel.bounds.x, messagePanel.bounds.y + messagePanel.bounds.height - 2, messagePanel.bounds.width, 2);
  }

  /**
   * The anchor is moved left by scaleX(80) and up by the rest-arm height. All body layers are
   * drawn in order, then the shadow. The pose picks the body, face and arm: 0 idle with blink, 1
   * aim, 2 throw with a special face or blink, and any other value rest with an overlay. Nothing
   * is drawn when the character has no body layers.
   */
  public static void drawCharacter(Graphics graphics, int character, int pose, int x, int y, int frame, boolean special, int faceFrame) {
    x -= ScreenUtil.scaleX(80);
    y -= restArm.frameHeight(0);
    if (bodyLayers[character] != null) {
      for (int layer = 0; layer < bodyLayers[character].frameCount; ++layer) bodyLayers[character].draw(graphics, layer, x, y);
      shadowSprite.draw(graphics, 0, x, y);
      Sprite overlay = null;
      Sprite blink = null;
      Sprite body;
      Sprite face;
      Sprite arm;
      if (pose == 0) {
        body = upperBodies[character];
        face = faces[character];
        arm = idleArm;
        blink = blinkFaces[character];
      } else if (pose == 1) {
        body = upperBodiesAlt[character];
        face = facesAim[character];
        arm = aimArm;
      } else if (pose == 2) {
        body = upperBodies[character];
        if (special) face = facesSpecial[character];
        else {
          face = faces[character];
          blink = blinkFaces[character];
        }
        arm = throwArm;
      } else {
        body = upperBodiesAlt[character];
        face = faces[character];
        arm = restArm;
        overlay = overlays[character];
      }
      // Frames are clamped to [0, frameCount - 1], so frame 7 on a 5-frame sprite draws frame 4
      // and -1 draws frame 0.
      body.draw(graphics, frame < 0 ? 0 : frame > body.frameCount - 1 ? body.frameCount - 1 : frame, x, y);
      face.draw(graphics, faceFrame < 0 ? 0 : faceFrame > face.frameCount - 1 ? face.frameCount - 1 : faceFrame, x, y);
      arm.draw(graphics, frame < 0 ? 0 : frame > arm.frameCount - 1 ? arm.frameCount - 1 : frame, x, y);
      if (blink != null) {
        if (animCurrent >= GameScreen.blinkStart) if (animCurrent <= GameScreen.blinkStart + GameScreen.blinkDuration) {
          blink.draw(graphics, frame < 0 ? 0 : frame > blink.frameCount - 1 ? blink.frameCount - 1 : frame, x, y);
          // Returning here skips only the overlay, and the overlay is set only in the last pose,
          // where blink stays null.
          return;
        }
        if (overlay != null) overlay.draw(graphics, 0, x, y);
      } else if (overlay != null) overlay.draw(graphics, 0, x, y);
    }
  }

  public static void drawTiled(Graphics graphics, Sprite sprite, int frame, int x, int y, int width, int height) {
    ScreenUtil.setClip(x, y, width, height);
    // One extra column and row cover partial tiles; width 100 with 30-pixel frames draws 4 columns
    // (120 pixels), trimmed by the clip.
    int columns = width / sprite.frameWidth(frame) + 1;
    int rows = height / sprite.frameHeight(frame) + 1;
    for (int row = 0; row < rows; row++) {
      for (int column = 0; column < columns; column++) {
        sprite.draw(graphics, frame, x + column * sprite.frameWidth(frame), y + row * sprite.frameHeight(frame));
      }
    }
    // Restores the clip set at the start, so every setClip here is paired with a restore.
    ScreenUtil.restoreClip();
  }
}
