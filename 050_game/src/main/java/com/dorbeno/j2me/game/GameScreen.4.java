package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.core.Input;
import com.dorbeno.j2me.lib.core.SoundBank;
import com.dorbeno.j2me.lib.core.Sprite;
import com.dorbeno.j2me.lib.sound.Music;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.Fixed;
import com.dorbeno.j2me.lib.text.Strings;
import com.dorbeno.j2me.lib.ui.Font;
import com.dorbeno.j2me.lib.ui.view.View;
import com.dorbeno.j2me.lib.ui.view.ViewListener;
import com.dorbeno.j2me.lib.ui.widget.Menu;
import com.dorbeno.j2me.lib.ui.widget.Screen;
import com.dorbeno.j2me.lib.ui.widget.TextBox;
import javax.microedition.lcdui.Image;

/**
 * Fishing game screen. Almost all of its state is static, so it is shared by every instance.
 */
public class GameScreen extends Screen
    implements ViewListener {
  public static FishSwarm gameState;
  private static SoundBank audio;
  public static Font titleFont;
  public static Font textFont = null;
  private static Sprite gameIconImage;
  private static Sprite imageCache;
  private static Sprite rightLabel;
  private static Sprite fishSprite;
  private static Sprite reelImage;
  private static Sprite bubbleImage;
  private static Sprite headerSprite;
  private static Sprite cpuLowSprite;
  private static Sprite bulletCache;
  private static Sprite cpuHighSprite;
  public static TextBox messageBox = new TextBox();
  private static TextBox enemyBuffer = new TextBox();
  private static TextBox hudInset = new TextBox();
  private static TextBox infoBox = new TextBox();
  public static Menu currentFish = null;
  private static Menu cursor = new Menu();
  private static View camera = new View(true);
  private static View cameraTarget;
  public static int gameMode;
  private static int lastInput;
  public boolean paused;
  private static int frameCounter;
  private static int bonusCounter2;
  public static String playerName;
  public static boolean debugMode;
  private int actionTimer = 0;
  private static int flashTimer;
  private static int attackDelay;
  private static int respawnTime;
  private static int delay;
  private static int frameCounter2;
  private static int boundPadding;
  private static int animTick2;
  private static int accel;
  private static int friction;
  private static int bounce;
  private static int groundLevel;
  private static int groundY;
  private static int lerpLimit;
  private static int drift;
  private static int minDistance;
  private static int cameraWidth;
  private static int cameraHeight;
  private static int fixedOne;
  private static int fixedHalf;
  private int hitCooldown = 0;
  private int pulsePeriod = 500;
  private static boolean blinkOn;
  private int flashElapsed = 0;
  private int flashPeriod = 150;
  private static boolean blinkOn2;
  public static GameAssets layers;
  public static int elapsedMillis;
  private static boolean confirmed;
  private int posX;
  private int endAngle;
  private int accelX;
  private int accelY;
  private int jumpPower;
  private int endHeight;
  private int animTick;
  private static int boost;
  private static int catchStage;
  private static int comboCount;
  private static int animFrame2;
  private static int animTimer2;
  private static int hintCount;
  private static int[] fishAngles;
  public static int difficulty;
  private static boolean bossActive;
  private static int[] angleIndices;
  private static int fullCircle;
  public static boolean awaitingInput;
  private static final int minZoom;
  private static final int maxZoom;
  private boolean dragging;
  private boolean actionHeld;
  private boolean hasBackground;
  private int backgroundY;
  private static final int minScale;
  private static final int snapDistance;
  private static final int dragThreshold;
  private static final int edgeMargin;
  private long startTimeMillis;
  public static int animStep;
  private static int aimX;
  private int aimY;
  public static int[] anchor;
  static int[] bodyPos;
  private static int[] velocity;
  private static int[] anchorPos;
  private static int animFrame;
  private static int animTimer;
  private int[] collisionFlags;
  private int[] hitboxX;
  private static int diagScaleY;
  private int barWidth;
  private static int barFill;
  public static String hint;
  public static int currentLanguage;
  private static String nameBuffer;
  private static int chunkIndex;
  private static Image backdrop;

  // Per-frame update: music, debug menu, name entry and the fishing state machine.
  public final void update2() {
    if (Application.suspended) {
      return;
    }
    int fishTrack = 12;
    int playing;
    // While track 4 plays in state 8, music is left alone. Tracks 8-10 are stopped only while
    // catchStage is negative, and level music replaces them only in state 7.
    if ((playing = Music.currentTrack) != 4 || gameState.state != 8) {
      if ((playing == 8 || playing == 9 || playing == 10) && catchStage < 0) {
        Music.stop(0);
      }
      if (playing != 8 && playing != 9 && playing != 10 || gameState.state == 7) {
        if (gameMode == 0) {
          switch (gameState.state) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 11:
            case 12:
            case 13:
            case 15: {
              int wanted = -1;
              // Levels 0-3 map to tracks 12, 13, 6 and 14. Any other level leaves wanted at -1.
              if (ChaseScene.currentLevel == 0) {
                wanted = 12;
              }
              if (ChaseScene.currentLevel == 1) {
                wanted = 13;
              }
              if (ChaseScene.currentLevel == 2) {
                wanted = 6;
              }
              if (ChaseScene.currentLevel == 3) {
                wanted = 14;
              }
              if (playing != wanted) {
                Music.play(0, wanted, true);
              }
              break;
            }
            case 6:
            case 7:
            case 9:
              if (gameState.hookedFish >= 0 && playing != 3) {
                Music.play(0, 3, true);
              }
              break;
            case 8:
              if (gameState.hookedFish >= 0) {
                // During state 8 the boss fish gets track 3, and any other fish gets track 12.
                if (gameState.hookedFish == FishSwarm.bossFish) {
                  fishTrack = 3;
                }
                if (playing != fishTrack) {
                  Music.play(0, fishTrack, true);
                }
              }
              break;
            case 10:
              Music.stop(0);
              break;
            default:
              break;
          }
        } else {
          Music.stop(0);
        }
      }
    }

    debugMenu: {
      if (debugMode) {
        if (gameState.state == 1 && gameMode == 0) {
          if (Input.pressed(32768) && GameCore.gameType != 0) {
            gameMode = 2;
            frameCounter = 0;
            lastInput = 0;
            showStatusMessage();
            break debugMenu;
          }
        }
        if (Input.pressed(65536) && isPlaying()) {
          if (gameMode == 0) {
            this.startMenu();
            break debugMenu;
          }
          if (gameMode == 1 && awaitingInput) {
            awaitingInput = false;
            gameMode = 0;
            this.paused = false;
            this.startMenu();
            break debugMenu;
          }
        }
        if (gameMode == 1) {
          if (this.paused) {
            if (Input.pressed(32768)) {
              resetGame(false);
            } else if (Input.pressed(65536)) {
              gameMode = 0;
              this.paused = false;
            }
          } else {
            currentFish.update();
            Input.clear();
          }
        } else if (gameMode == 2) {
          // The status list only reacts after the debounce in lastInput. The selection is clamped
          // to the frames of gameIconImage.
          if (lastInput >= 16384) {
            if (Input.pressed(1)) {
              frameCounter = GameScreen.gameIconImage.frameCount - 1 < frameCounter + 1
                  ? GameScreen.gameIconImage.frameCount - 1 : frameCounter + 1;
              showStatusMessage();
            } else if (Input.pressed(8)) {
              frameCounter = 0 > frameCounter - 1 ? 0 : frameCounter - 1;
              showStatusMessage();
            } else {
              if (!Input.pressed(16) && !Input.pressed(32768)) {
                break debugMenu;
              }
              Input.clear();
              switch (frameCounter) {
                case 0:
                  gameMode = 0;
                  break;
                case 1:
                  gameMode = 4;
                  hudInset.clear();
                  // Builds the score screen shown in gameMode 4, which goes back to the list on
                  // key 65536.
                  hudInset.append(titleFont, "" + Strings.get(108) + ":\n");
                  hudInset.append(textFont, "" + playerName + "\n");
                  hudInset.append(textFont, "" + FishSwarm.playerScore + "\n\n");
                  hudInset.append(textFont, "" + "CPU" + "\n");
                  hudInset.append(textFont, "" + FishSwarm.cpuScore + "\n");
                  hudInset.layout();
                  break;
                default:
                  break;
              }
            }
          }
        } else if (gameMode == 4) {
          if (Input.pressed(65536)) {
            gameMode = 2;
          }
        }
      }
    }

    gameState.update();
    if (isRunning()) {
      // lastInput only accumulates while isRunning() holds and is capped at 16384, which is 0.25
      // in 16.16. The status list in gameMode 2 ignores keys until it reaches that cap. It is
      // reset to 0 on entry.
      lastInput = lastInput + Application.deltaFixed < 16384 ? lastInput + Application.deltaFixed : 16384;
      return;
    }
    hitCooldown += Application.deltaMillis;
    // Subtracting the period instead of zeroing keeps the 500 ms blink from drifting when frames
    // are long.
    if (hitCooldown > pulsePeriod) {
      blinkOn = !blinkOn;
      hitCooldown -= pulsePeriod;
    }
    flashElapsed += Application.deltaMillis;
    // Same as the slow blink, with a 150 ms period.
    if (flashElapsed > flashPeriod) {
      blinkOn2 = !blinkOn2;
      flashElapsed -= flashPeriod;
    }
    // The round clock only runs in play states and after name entry has set debugMode. It stops at
    // 0, and at 0 it forces state 10.
    if (elapsedMillis > 0) {
      if (gameState.state != 10 && gameState.state != -1 && gameState.state != 0 && gameState.state != 11
          && gameState.state != 7 && gameState.state != 8 && debugMode) {
        elapsedMillis = 0 > elapsedMillis - Application.deltaMillis ? 0 : elapsedMillis - Application.deltaMillis;
      }
    } else {
      hasBackground = false;
      if (gameState.state != 10) {
        gameState.forceState(10);
      }
    }

    // frame delta in 16.16 fixed point
    int delta = Application.deltaFixed;
    if (FishSwarm.pauseLevel == 0) {
      if (Input.pressed(4096) && Input.shortcutsEnabled) {
        elapsedMillis = 0;
        animStep = -1;
        gameState.forceState(10);
      }
      if (!debugMode) {
        if (Input.pressed(16)) {
          int end;
          // Trims trailing spaces but always keeps the first character. "AB  " becomes "AB", and
          // an all-space buffer leaves one space. An empty buffer gives "".
          for (end = nameBuffer.length() - 1; end > 0 && nameBuffer.charAt(end) == ' '; end--) {}
          playerName = "" + nameBuffer.substring(0, end + 1);
          debugMode = true;
          backdrop = null;
        }
        if (Input.pressed(1)) {
          char current;
          char next;
          // Up cycles space, then A through Z, then back to space. Any character from space to '@'
          // jumps straight to A.
          if ((current = nameBuffer.charAt(chunkIndex)) >= ' ' && current < 'A') {
            next = 'A';
          } else if (current < 'Z') {
            next = (char) (current + 1);
          } else {
            next = ' ';
          }
          char[] chars;
          (chars = nameBuffer.toCharArray())[chunkIndex] = next;
          nameBuffer = String.valueOf(chars);
          playerName = "" + nameBuffer;
        }
        if (Input.pressed(8)) {
          char current;
          // Down cycles space to Z, then Z down to A, then back to space. Characters below space
          // are left unchanged.
          if ((current = nameBuffer.charAt(chunkIndex)) == ' ') {
            current = 'Z';
          } else if (current > ' ' && --current < 'A') {
            current = ' ';
          }
          char[] chars;
          (chars = nameBuffer.toCharArray())[chunkIndex] = current;
          nameBuffer = String.valueOf(chars);
          playerName = "" + nameBuffer;
        }
        if (Input.pressed(2) && chunkIndex > 0) {
          chunkIndex--;
        }
        if (Input.pressed(4) && chunkIndex < nameBuffer.length() - 1) {
          chunkIndex++;
        }
        Input.clear();
      } else {
        if (gameState.state != 0 && gameState.state != 11 && gameState.state != 10 && gameState.state != 8
            && hint != null) {
          // Here currentLanguage holds the hint's remaining milliseconds. Once it is no longer
          // positive, the hint is dropped.
          if (currentLanguage > 0) {
            currentLanguage -= Application.deltaMillis;
          } else {
            currentLanguage = 0;
            hint = null;
          }
        }

        switch (gameState.state) {
          case 0:
            if (Input.held(16)) {
              if (GameCore.gameType == 0) {
                gameState.setState(11);
              } else {
                gameState.setState(1);
                appendStatusText(GameSequence.getSequenceTitle(ChaseScene.currentLevel));
              }
              GameApp.instance.showMenu(false);
            }
            break;
          case 1:
            updateCamera();
            anchorPos[0] = anchor[0];
            if (Input.held(8)) {
              // The first held frame restarts the charge and aimX. hasBackground marks that a
              // charge exists, so that a release starts the cast.
              if (!hasBackground) {
                backgroundY = 0;
                aimX = groundY;
              }
              hasBackground = true;
              // Charges backgroundY by 1.0 times the frame delta. For example, a delta of 0x4000
              // adds 16384. The cap of 65536 is reached once the deltas sum to 1.0.
              backgroundY += ((0x10000 ^ delta) & 0x8000000) != 0 ? -(int) (-65536L * delta >> 16)
                  : (int) (65536L * delta >> 16);
              if (backgroundY > 65536) {
                backgroundY = 65536;
              }
              // The cast scrolls back by minDistance scaled by the frame delta while the button is
              // held.
              decreaseScroll(((minDistance ^ delta) & 0x8000000) != 0 ? -(int) ((long) -minDistance * delta >> 16)
                  : (int) ((long) minDistance * delta >> 16));
              break;
            }
            if (Input.released(8) && hasBackground) {
              gameState.setState(2);
            }
            break;
          case 2:
            // Both anchor axes jump by 20.0 times delta, and state 3 follows on the very next
            // line. This state therefore lasts a single frame.
            anchorPos[1] -= ((0x140000 ^ delta) & 0x8000000) != 0 ? -(int) (-1310720L * delta >> 16)
                : (int) (1310720L * delta >> 16);
            anchorPos[2] += ((0x140000 ^ delta) & 0x8000000) != 0 ? -(int) (-1310720L * delta >> 16)
                : (int) (1310720L * delta >> 16);
            bodyPos[0] = anchor[0];
            bodyPos[1] = anchorPos[1];
            bodyPos[2] = anchorPos[2];
            gameState.setState(3);
            break;
          case 3: {
            int dy = minZoom - anchorPos[1];
            int dz = maxZoom - anchorPos[2];
            // Halves the remaining gap each frame: 8.0, 4.0, 2.0, 1.0. The loop leaves for state 4
            // once either integer gap is 1 or less.
            anchorPos[1] += dy >> 1;
            anchorPos[2] += dz >> 1;
            bodyPos[0] = anchorPos[0];
            bodyPos[1] = anchorPos[1];
            bodyPos[2] = anchorPos[2];
            aimX = (aimX += ((cameraHeight ^ delta) & 0x8000000) != 0 ? -(int) ((long) -cameraHeight * delta >> 16)
                : (int) ((long) cameraHeight * delta >> 16)) < lerpLimit ? aimX : lerpLimit;
            if (Math.abs(dy < 0 ? -(-dy >> 16) : dy >> 16) > 1
                && Math.abs(dz < 0 ? -(-dz >> 16) : dz >> 16) > 1) {
              break;
            }
            gameState.setState(4);
            bodyPos[0] = anchorPos[0];
            bodyPos[1] = anchorPos[1];
            bodyPos[2] = anchorPos[2];
            velocity[0] = 0;
            // power is angleIndices[0] / 4 in 16.16. For example, 2 becomes 0x8000. It picks the
            // launch speed, and the charge in backgroundY then blends the vertical speed from
            // minScale toward it.
            int power = (int) (((long) (angleIndices[0] < 0 ? -(-angleIndices[0] << 16)
                : angleIndices[0] << 16) << 16) / 262144L);
            int speed = Fixed.lerp(power, snapDistance, dragThreshold);
            velocity[1] = Fixed.lerp(backgroundY, minScale, speed);
            velocity[2] = 131072;
            break;
          }
          case 4: {
            int speed = cameraWidth;
            // Near the edge, scroll speed scales by remaining / edgeMargin, clamped to [0.125,
            // 1.0]. Half the margin left gives half speed, and flight never drops below an eighth
            // of cameraWidth.
            if (groundY - aimX < edgeMargin) {
              int ratio;
              int factor = (ratio = (int) (((long) (groundY - aimX) << 16) / edgeMargin)) < 8192 ? 8192
                  : ratio > 65536 ? 65536 : ratio;
              speed = ((speed ^ factor) & 0x8000000) != 0 ? -(int) ((long) -speed * factor >> 16)
                  : (int) ((long) speed * factor >> 16);
            }
            increaseScroll(((speed ^ delta) & 0x8000000) != 0 ? -(int) ((long) -speed * delta >> 16)
                : (int) ((long) speed * delta >> 16));
            bodyPos[0] = bodyPos[0] + (((velocity[0] ^ delta) & 0x8000000) != 0
                ? -(int) ((long) -velocity[0] * delta >> 16) : (int) ((long) velocity[0] * delta >> 16));
            bodyPos[1] = bodyPos[1] + (((velocity[1] ^ delta) & 0x8000000) != 0
                ? -(int) ((long) -velocity[1] * delta >> 16) : (int) ((long) velocity[1] * delta >> 16));
            bodyPos[2] = bodyPos[2] + (((velocity[2] ^ delta) & 0x8000000) != 0
                ? -(int) ((long) -velocity[2] * delta >> 16) : (int) ((long) velocity[2] * delta >> 16));
            // Gravity removes 10.0 of vertical speed per unit of delta. Launch speed is 2.0.
            velocity[2] -= ((0xa0000 ^ delta) & 0x8000000) != 0 ? -(int) (-655360L * delta >> 16)
                : (int) (655360L * delta >> 16);
            // On landing, the splash is spawned at the projected point before height and
            // velocities are zeroed.
            if (bodyPos[2] <= 0) {
              projectToScreen(hitboxX, bodyPos);
              layers.spawn(0, hitboxX[0], hitboxX[1]);
              bodyPos[2] = 0;
              velocity[0] = 0;
              velocity[1] = 0;
              velocity[2] = 0;
              hasBackground = false;
              gameState.setState(5);
            }
            break;
          }
          case 5: {
            updateCamera();
            int speed = ((getHandleAngle() ^ delta) & 0x8000000) != 0 ? -(int) ((long) -getHandleAngle() * delta >> 16)
                : (int) ((long) getHandleAngle() * delta >> 16);
            if (gameState.hookedFish == -1) {
              if (Input.held(16)) {
                velocity[1] = -speed;
              }
              boolean moved = false;
              if (Input.pressed(2)) {
                velocity[0] = -speed;
                moved = true;
              } else if (Input.pressed(4)) {
                velocity[0] = speed;
                moved = true;
              }
              // Every second press of any direction calls updateRecruitment. In state 6 the
              // threshold is random in [0, 2].
              if (Input.pressed(2) || Input.pressed(4) || Input.pressed(8) || Input.pressed(16)) {
                if (hintCount > 0) {
                  updateRecruitment();
                  hintCount = 0;
                } else {
                  hintCount++;
                }
              }
              if (moved) {
                long now = System.currentTimeMillis();
                // Spawns are throttled to one per 350 ms. A value of 0 means none yet, and a start
                // time later than now restarts the throttle if the clock moved back.
                if (startTimeMillis == 0L || startTimeMillis > now || now - startTimeMillis > 350L) {
                  startTimeMillis = now;
                  projectToScreen(collisionFlags, bodyPos);
                  layers.spawn(1, collisionFlags[0], collisionFlags[1]);
                }
              }
            } else if (Input.pressed(8)) {
              projectToScreen(collisionFlags, bodyPos);
              layers.spawn(2, collisionFlags[0], collisionFlags[1]);
              // When canReel fails, the fish is released at the body position and state 13 waits
              // for button 16 to return to state 5.
              if (gameState.canReel()) {
                gameState.placeAt(bodyPos, 0, true);
                gameState.setState(6);
              } else {
                gameState.release(gameState.hookedFish);
                gameState.placeAt(bodyPos, 0, true);
                gameState.setState(13);
                messageBox.clear();
                messageBox.append(titleFont, "" + Strings.get(133) + "\n");
                messageBox.append(textFont, "" + Strings.get(132) + "");
                messageBox.layout();
              }
            }
            if (!Input.pressed(2) && !Input.pressed(4)) {
              updateCountdown();
            }
            // In this state velocities are added per frame without delta scaling. They are then
            // damped by 0.95 each frame.
            bodyPos[0] = bodyPos[0] + velocity[0];
            bodyPos[1] = bodyPos[1] + velocity[1];
            bodyPos[2] = bodyPos[2] + velocity[2];
            if (bodyPos[0] < FishSwarm.minX) {
              bodyPos[0] = FishSwarm.minX;
            }
            if (bodyPos[0] > FishSwarm.maxX) {
              bodyPos[0] = FishSwarm.maxX;
            }
            int damping = Fixed.parse("0.95");
            velocity[0] = ((velocity[0] ^ damping) & 0x8000000) != 0 ? -(int) ((long) -velocity[0] * damping >> 16)
                : (int) ((long) velocity[0] * damping >> 16);
            velocity[1] = ((velocity[1] ^ damping) & 0x8000000) != 0 ? -(int) ((long) -velocity[1] * damping >> 16)
                : (int) ((long) velocity[1] * damping >> 16);
            velocity[2] = ((velocity[2] ^ damping) & 0x8000000) != 0 ? -(int) ((long) -velocity[2] * damping >> 16)
                : (int) ((long) velocity[2] * damping >> 16);
            // Once the body rises above the anchor line, the cast ends: any hooked fish is
            // released and state 9 shows an empty message.
            if (bodyPos[1] < anchor[1]) {
              if (gameState.hookedFish != -1) {
                gameState.release(gameState.hookedFish);
              }
              gameState.setState(9);
              messageBox.clear();
              messageBox.layout();
            }
            break;
          }
          case 6: {
            bodyPos[0] = FishSwarm.positions[gameState.hookedFish][0];
            bodyPos[1] = FishSwarm.positions[gameState.hookedFish][1];
            if (Input.held(16)) {
              int pull = ((getHandleAngle() ^ delta) & 0x8000000) != 0 ? -(int) ((long) -getHandleAngle() * delta >> 16)
                  : (int) ((long) getHandleAngle() * delta >> 16);
              // Reel amount is pull times (1.0 - tension). A tension of 0x4000 leaves 75% of the
              // pull, and a tension of 65536 reels nothing.
              int reel = ((pull ^ (65536 - gameState.tension())) & 0x8000000) != 0
                  ? -(int) ((long) -pull * (65536 - gameState.tension()) >> 16)
                  : (int) ((long) pull * (65536 - gameState.tension()) >> 16);
              gameState.reel(reel);
              if (gameState.isLanded()) {
                comboCount = 0;
                catchStage = -1;
                messageBox.clear();
                gameState.forceState(7);
                // Returning here skips gameState.lateUpdate, the reel animation, the meter easing
                // and layers.update for this frame. The landing animation in state 7 starts on the
                // next call.
                return;
              }
              dragging = true;
            }
            if (Input.held(8)) {
              dragging = false;
            }
            if (Input.held(2)) {
              // Left and right set the sideways velocity and move the anchor by accel per unit
              // delta. The anchor is clamped to plus or minus friction.
              velocity[0] = ((-getHandleAngle() ^ delta) & 0x8000000) != 0 ? -(int) ((long) getHandleAngle() * delta >> 16)
                  : (int) ((long) -getHandleAngle() * delta >> 16);
              anchorPos[0] -= ((accel ^ delta) & 0x8000000) != 0 ? -(int) ((long) -accel * delta >> 16)
                  : (int) ((long) accel * delta >> 16);
              if (anchorPos[0] < -friction) {
                anchorPos[0] = -friction;
              }
              dragging = true;
            } else if (Input.held(4)) {
              velocity[0] = ((getHandleAngle() ^ delta) & 0x8000000) != 0 ? -(int) ((long) -getHandleAngle() * delta >> 16)
                  : (int) ((long) getHandleAngle() * delta >> 16);
              anchorPos[0] += ((accel ^ delta) & 0x8000000) != 0 ? -(int) ((long) -accel * delta >> 16)
                  : (int) ((long) accel * delta >> 16);
              if (anchorPos[0] > friction) {
                anchorPos[0] = friction;
              }
              dragging = true;
            }
            if (Input.pressed(2) || Input.pressed(4) || Input.pressed(8) || Input.pressed(16)) {
              if (hintCount > FishSwarm.random(0, 2)) {
                updateRecruitment();
                hintCount = 0;
              } else {
                hintCount++;
              }
            }
            if (!Input.pressed(2) && !Input.pressed(4)) {
              updateCountdown();
            }
            bodyPos[0] = bodyPos[0] + velocity[0];
            bodyPos[1] = bodyPos[1] + velocity[1];
            bodyPos[2] = bodyPos[2] + velocity[2];
            projectToScreen(hitboxX, bodyPos);
            if (!gameState.isFighting()) {
              if (Input.held(8)) {
                decreaseScroll(((drift ^ Application.deltaFixed) & 0x8000000) != 0
                    ? -(int) ((long) -drift * Application.deltaFixed >> 16)
                    : (int) ((long) drift * Application.deltaFixed >> 16));
              } else if (Input.held(1)) {
                increaseScroll(((drift ^ Application.deltaFixed) & 0x8000000) != 0
                    ? -(int) ((long) -drift * Application.deltaFixed >> 16)
                    : (int) ((long) drift * Application.deltaFixed >> 16));
              }
            } else {
              aimX = Fixed.lerp(gameState.tension(), groundY, groundLevel);
              // The depth is clamped at 0, so a body above the line gets the full blend toward
              // groundLevel.
              int depth;
              if ((depth = bodyPos[1] - anchor[1]) < 1179648) {
                if (depth < 0) {
                  depth = 0;
                }
                // Within 18.0 of the anchor line, aimX is pulled further toward groundLevel as
                // depth shrinks. The blend is (18 - depth) / 18, so a depth of 9.0 gives 0.5.
                aimX = Fixed.lerp((int) (((long) (1179648 - depth) << 16) / 1179648L), aimX, groundLevel);
              }
            }
            if (gameState.isFighting()) {
              // Target tilt grows with fish size: sizes 0-1 get 4.0-5.0, sizes 2-3 get 7.0-10.0,
              // and sizes 4-5 get 10.0-15.0. Other sizes keep the previous aimY.
              switch (gameState.sizes[gameState.hookedFish]) {
                case 0:
                case 1:
                  aimY = FishSwarm.random(262144, 327680);
                  break;
                case 2:
                case 3:
                  aimY = FishSwarm.random(458752, 655360);
                  break;
                case 4:
                case 5:
                  aimY = FishSwarm.random(655360, 983040);
                  break;
                default:
                  break;
              }
              // Targets above 10.0 are capped at 10.0 when the body is high. Between -3.0 and 10.0
              // they are blended by (height + 3) / 13, so a height of 3.5 gives 0.5.
              if (aimY > 655360) {
                int height;
                if ((height = bodyPos[1]) > 655360) {
                  aimY = 655360;
                } else if (height > -196608) {
                  aimY = Fixed.lerp((int) (((long) (height - -196608) << 16) / 851968L), aimY, 655360);
                }
              }
            } else {
              aimY = 0;
            }
            updateCamera();
            break;
          }
          case 7: {
            int aimSpeed = Fixed.parse("30");
            int tiltSpeed = Fixed.parse("30");
            int anchorSpeed = Fixed.parse("50");
            int offsetSpeed = Fixed.parse("50");
            int heightSpeed = Fixed.parse("50");
            int depthSpeed = Fixed.parse("40");
            int offset = bodyPos[0] - anchor[0];
            if (animTick == 0) {
              aimX = clampStep(aimX, posX,
                  ((aimSpeed ^ delta) & 0x8000000) != 0 ? -(int) ((long) -aimSpeed * delta >> 16)
                  : (int) ((long) aimSpeed * delta >> 16));
              anchor[0] = moveTowards(anchor[0], accelX,
                  ((anchorSpeed ^ delta) & 0x8000000) != 0 ? -(int) ((long) -anchorSpeed * delta >> 16)
                  : (int) ((long) anchorSpeed * delta >> 16), 327680, 8192);
              bodyPos[1] = clampStep(bodyPos[1], jumpPower,
                  ((heightSpeed ^ delta) & 0x8000000) != 0 ? -(int) ((long) -heightSpeed * delta >> 16)
                  : (int) ((long) heightSpeed * delta >> 16));
              int newOffset = clampStep(offset, accelY,
                  ((offsetSpeed ^ delta) & 0x8000000) != 0 ? -(int) ((long) -offsetSpeed * delta >> 16)
                  : (int) ((long) offsetSpeed * delta >> 16));
              // The body is kept at an offset from the anchor so that it follows the anchor's
              // movement.
              bodyPos[0] = anchor[0] + newOffset;
              // Phase 1 begins only on exact equality of all four values. The stepping helpers
              // must land exactly on their targets, or the animation stalls here.
              if (aimX == posX && anchor[0] == accelX && newOffset == accelY && bodyPos[1] == jumpPower) {
                animTick = 1;
              }
              break;
            }
            if (animTick == 1) {
              aimY = moveTowards(aimY, endAngle,
                  ((tiltSpeed ^ delta) & 0x8000000) != 0 ? -(int) ((long) -tiltSpeed * delta >> 16)
                  : (int) ((long) tiltSpeed * delta >> 16), 1048576, 8192);
              bodyPos[2] = moveTowards(bodyPos[2], endHeight,
                  ((depthSpeed ^ delta) & 0x8000000) != 0 ? -(int) ((long) -depthSpeed * delta >> 16)
                  : (int) ((long) depthSpeed * delta >> 16), 327680, 8192);
              // Track 4 is started non-looping here. The music block above leaves it alone while
              // the state is 8.
              if (aimY == endAngle && bodyPos[2] == endHeight) {
                if (GameCore.gameType == 0) {
                  FishSwarm.recordCatch();
                }
                Music.play(0, 4, false);
                gameState.setState(8);
              }
            }
            break;
          }
          case 8: {
            if (gameState.hookedFish == FishSwarm.bossFish) {
              gameState.fishPositions[gameState.hookedFish][0] = bodyPos[0];
              gameState.fishPositions[gameState.hookedFish][1] = bodyPos[1];
              gameState.fishPositions[gameState.hookedFish][2] = bodyPos[2];
              // The boss escape window is counted in frames, not milliseconds: 360 frames. Each
              // left/right press adds 2 to barFill. Filling the bar to barWidth releases the boss
              // and clears bossFish.
              if (fullCircle <= 0) {
                fullCircle = 360;
                gameState.setState(1);
                prepareRound();
                break;
              }
              fullCircle--;
              if (!Input.pressed(2) && !Input.pressed(4)) {
                if (barFill > 0) {}
                break;
              }
              if (barFill < barWidth) {
                barFill += 2;
                break;
              }
              gameState.release(gameState.hookedFish);
              FishSwarm.bossFish = -1;
              gameState.placeAt(bodyPos, 0, true);
              barFill = 0;
              resetCamera();
              gameState.setState(1);
              break;
            }
            gameState.fishPositions[gameState.hookedFish][0] = bodyPos[0];
            gameState.fishPositions[gameState.hookedFish][1] = bodyPos[1];
            gameState.fishPositions[gameState.hookedFish][2] = bodyPos[2];
            // actionTimer counts frames. Button 16 continues only after it reaches zero.
            actionTimer--;
            if (Input.held(16) && actionTimer <= 0) {
              if (GameCore.gameType == 0 && isRoundOver()) {
                gameState.forceState(10);
              } else {
                gameState.setState(1);
              }
              difficulty = 0;
            }
            break;
          }
          case 9:
            if (Input.held(16)) {
              gameState.setState(1);
            }
            break;
          case 10:
            animStep = -1;
            if (Input.pressed(16)) {
              // When the CPU score is at least the player's, the first press only sets bossActive
              // and the second press restarts. At the final level, the second press ends the
              // session and changes to screen 1.
              if (GameCore.gameType == 1) {
                if (FishSwarm.cpuScore >= FishSwarm.playerScore) {
                  if (!bossActive) {
                    bossActive = true;
                    break;
                  }
                  resetAll();
                  resetGame(false);
                  break;
                }
                if (ChaseScene.currentLevel < 3) {
                  ChaseScene.load(0);
                  ChaseScene.state = ChaseScene.nextState = ChaseScene.initialState;
                  resetAll();
                  GameApp.instance.showMenu(false);
                  break;
                }
                if (!bossActive) {
                  bossActive = true;
                  break;
                }
                bossActive = false;
                resetAll();
                ChaseScene.altBoatCount = 3;
                ChaseScene.savedLevelAlt = 0;
                ChaseScene.nextState = 0;
                GameSequence.inProgress = false;
                GameApp.stopSession();
                GameApp.clearSession();
                GameApp.changeScreen(1);
                resetGame(false);
                break;
              }
              if (isRoundOver()) {
                // confirmed decides whether a finished round restarts or calls exitLevel.
                if (confirmed) {
                  confirmed = false;
                  resetGame(false);
                  break;
                }
                exitLevel();
                break;
              }
              resetGame(false);
            }
            break;
          case 11:
            if (Input.held(16)) {
              gameState.forceState(1);
            }
            break;
          case 12:
            if (Input.held(16)) {
              gameState.setState(1);
            }
            updateCountdown();
          // Case 12 has no break and continues into case 15.
          case 15:
            if (Input.held(16)) {
              gameState.setState(1);
            }
            break;
          case 13:
            if (Input.pressed(16)) {
              gameState.setState(5);
            }
            updateCountdown();
            break;
          default:
            break;
        }

        if (catchStage >= 0 && GameCore.gameType == 1 && !isRunning()) {
          // The angle advances by boost per unit delta only in gameType 1, once catchStage is
          // non-negative.
          fishAngles[0] += ((boost ^ Application.deltaFixed) & 0x8000000) != 0
              ? -(int) ((long) -boost * Application.deltaFixed >> 16)
              : (int) ((long) boost * Application.deltaFixed >> 16);
        }
      }
    }

    gameState.lateUpdate();
    actionHeld = Input.held(16) && (gameState.state == 5 || gameState.state == 6)
        || gameState.isBiting() && gameState.biteStrength < 65536;
    // The reel sprite advances one frame every 30 ms while the action is held or the fish is
    // biting below full strength, and wraps at frameCount.
    if (actionHeld && (animTimer -= Application.deltaMillis) < 0) {
      animTimer = 30;
      if (++animFrame >= GameScreen.reelImage.frameCount) {
        animFrame = 0;
      }
    }
    if (actionHeld && gameState.state == 5) {
      long now = System.currentTimeMillis();
      if (startTimeMillis == 0L || startTimeMillis > now || now - startTimeMillis > 350L) {
        startTimeMillis = now;
        projectToScreen(collisionFlags, bodyPos);
        layers.spawn(1, collisionFlags[0], collisionFlags[1]);
      }
    }

    if (gameState.state != 6) {
      // Maps anchor[0] in [-frameCounter2, frameCounter2] to [0, 1.0]. For example, anchor[0] = 0
      // gives 0x8000. frameCounter2 must be non-zero, or the long division throws
      // ArithmeticException.
      fixedHalf = (fixedHalf = (int) (((long) (anchor[0] + frameCounter2) << 16) / (frameCounter2 << 1))) < 0 ? 0
          : fixedHalf > 65536 ? 65536 : fixedHalf;
      fixedOne = fixedHalf;
    } else if (fixedOne < fixedHalf) {
      fixedOne = (fixedOne += ((bounce ^ delta) & 0x8000000) != 0 ? -(int) ((long) -bounce * delta >> 16)
          : (int) ((long) bounce * delta >> 16)) < fixedHalf ? fixedOne : fixedHalf;
    } else if (fixedOne > fixedHalf) {
      fixedOne = (fixedOne -= ((bounce ^ delta) & 0x8000000) != 0 ? -(int) ((long) -bounce * delta >> 16)
          : (int) ((long) bounce * delta >> 16)) > fixedHalf ? fixedOne : fixedHalf;
    }

    if (animFrame2 > 0) {
      if (gameState.state != 14) {
        // rate is 50 * animTimer2 + 25 per unit delta. In state 14 it is 500 instead, and with no
        // animFrame2 it is 25.
        int rate = 50 * animTimer2 + 25;
        diagScaleY += (((rate < 0 ? -(-rate << 16) : rate << 16) ^ Application.deltaFixed) & 0x8000000) != 0
            ? -(int) ((long) -(rate < 0 ? -(-rate << 16) : rate << 16) * Application.deltaFixed >> 16)
            : (int) ((long) (rate < 0 ? -(-rate << 16) : rate << 16) * Application.deltaFixed >> 16);
      } else {
        diagScaleY += ((Fixed.parse("500") ^ Application.deltaFixed) & 0x8000000) != 0
            ? -(int) ((long) -Fixed.parse("500") * Application.deltaFixed >> 16)
            : (int) ((long) Fixed.parse("500") * Application.deltaFixed >> 16);
      }
    } else {
      diagScaleY += ((Fixed.parse("25") ^ Application.deltaFixed) & 0x8000000) != 0
          ? -(int) ((long) -Fixed.parse("25") * Application.deltaFixed >> 16)
          : (int) ((long) Fixed.parse("25") * Application.deltaFixed >> 16);
    }
    // Masking to 24 bits wraps the value at 256.0 in 16.16, so it never overflows.
    diagScaleY &= 0xffffff;
    layers.update();
  }

}
